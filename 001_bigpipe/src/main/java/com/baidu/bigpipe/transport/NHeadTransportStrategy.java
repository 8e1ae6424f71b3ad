/*
 * Frames a serialized command for sending: an NSHead header, then a little-endian 4-byte command
 * length, then the command bytes. An Adler-32 checksum over the length and command bytes is stored
 * in the header's reserved field.
 */
package com.baidu.bigpipe.transport;

import com.baidu.bigpipe.transport.conf.SocketConf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Adler32;

/**
 * 配置Socket及NSHead共用的通用协议。
 */
public class NHeadTransportStrategy implements TransportStrategy {
    protected String provider = "baidu4j-bigpipe";
    /**
     * Reused by every call and reset at the end of buildSimpleCommand, so each frame's checksum
     * starts from a fresh sum.
     */
    protected final Adler32 checksum = new Adler32();
    final static int INT_SIZE = 4;
    protected SocketConf socketConf;

    @Override
    public ByteBuffer buildSimpleCommand(byte[] buf) {
        NSHead head = NSHead.factory(provider);
        head.setBodyLen(buf.length + INT_SIZE);
        // For a 10-byte command the body length is 14 and the array holds HEAD_LEN + 14 bytes. The
        // header bytes are copied in last because the reserved field needs the checksum first.
        byte[] pack = new byte[buf.length + INT_SIZE + NSHead.HEAD_LEN];
        ByteBuffer bbf = ByteBuffer.wrap(pack);
        bbf.order(ByteOrder.LITTLE_ENDIAN);
        bbf.position(NSHead.HEAD_LEN);
        bbf.putInt(buf.length);
        bbf.put(buf);
        checksum.update(pack, NSHead.HEAD_LEN, buf.length + INT_SIZE);
        head.setReserved((int) (checksum.getValue() & 0xffffffff));
        checksum.reset();
        System.arraycopy(head.toBytes(), 0, pack, 0, NSHead.HEAD_LEN);
        // Flip sets limit to the full frame and position to 0, which is the range callers write.
        bbf.flip();
        return bbf;
    }

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public void applySocketConf(SocketConf conf) {
        this.socketConf = conf;
    }
}
