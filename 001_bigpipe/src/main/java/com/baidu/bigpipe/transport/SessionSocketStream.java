package com.baidu.bigpipe.transport;

import java.io.IOException;

/**
 * 发送接收流具备客户端会话检查功能。
 */
public interface SessionSocketStream {

    /**
     * 连接session
     *
     * @param pipeRuntime
     * @param pipeletInfo
     * @throws IOException 传输出现问题时
     */
    void connectSession(PipeRuntime pipeRuntime, PipeletInfo pipeletInfo) throws IOException;
}
