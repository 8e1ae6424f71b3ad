package com.baidu.bigpipe.transport;

import com.baidu.bigpipe.transport.conf.SocketConf;

import java.nio.ByteBuffer;

/**
 * 所谓传输策略，就是根据不同的协议，构建不同的请求。
 */
public interface TransportStrategy {

    /**
     * 根据传入的命令字节构建完整的请求包。
     *
     * @param buf
     * @return 准备写入channel的ByteBuffer
     */
    ByteBuffer buildSimpleCommand(byte[] buf);

    /**
     * 获取当前策略提供者的名称，例如nshead的provider
     */
    String getProvider();

    /**
     * Apply a new socket conf to this transport strategy.
     *
     * @param conf
     */
    void applySocketConf(SocketConf conf);
}
