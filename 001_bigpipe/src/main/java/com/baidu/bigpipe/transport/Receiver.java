package com.baidu.bigpipe.transport;

import com.baidu.bigpipe.transport.pub.context.ReadContext;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * 接收器，提供非阻塞和阻塞两种读取方式。
 */
public interface Receiver {

    /**
     * 当在接收缓冲区读入-1 时，标记socket已经到达EOF。
     */
    static final int SOCKET_EOF = -1;

    /**
     * 非阻塞读取。 底层只管尽量读取多的数据，交给上层来解析。
     *
     * @param channel
     * @param readContext
     * @throws IOException
     */
    void recieve(SocketChannel channel, ReadContext readContext) throws IOException;

    /**
     * 阻塞读，仅供阻塞连接使用。
     *
     * @param socket 阻塞建立的socket
     * @throws IOException 可能的传输问题
     */
    ByteBuffer blockRecieve(Socket socket) throws IOException;
}
