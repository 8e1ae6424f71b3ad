/*
 * recieve fills a ReadContext step by step from a non-blocking channel and may return midway,
 * resuming on the next call from the state kept in the context. blockRecieve reads a whole frame
 * from a blocking stream. Both size the body from body_len and return only the body.
 */
package com.baidu.bigpipe.transport;

import com.baidu.bigpipe.transport.pub.context.ReadContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

/**
 * Reads nshead frames: the 36-byte header, then exactly body_len bytes of body.
 */
public class NsHeadReciever implements Receiver {

    /**
     * body_len is the last field of the header.
     */
    private static final int BODY_LEN_OFFSET = NSHead.HEAD_LEN - 4;

    private static int bodyLen(ByteBuffer header) {
        // An absolute getInt at offset 32 ignores the buffer's position, which sits at the end
        // after a full read.
        return header.order(ByteOrder.LITTLE_ENDIAN).getInt(BODY_LEN_OFFSET);
    }

    @Override
    public void recieve(SocketChannel channel, ReadContext readContext) throws IOException {
        if (readContext.getBuf() == null) {
            readContext.setBuf(ByteBuffer.allocate(NSHead.HEAD_LEN));
            readContext.setHeader(true);
        }
        while (!readContext.isComplete()) {
            ByteBuffer buf = readContext.getBuf();
            int n = channel.read(buf);
            if (n == SOCKET_EOF) {
                readContext.setEnd(true);
                return;
            }
            if (buf.hasRemaining()) {
                // Zero bytes read with room left means no data yet; returning keeps the partial
                // buffer in readContext for the next call.
                if (n == 0) {
                    return;
                }
                continue;
            }
            if (readContext.isHeader()) {
                readContext.setHeader(false);
                readContext.setBuf(ByteBuffer.allocate(bodyLen(buf)));
                // A body_len of 0 allocates an empty buffer, so the frame is complete right after
                // its header.
                readContext.setComplete(!readContext.getBuf().hasRemaining());
            } else {
                readContext.setComplete(true);
            }
        }
    }

    @Override
    public ByteBuffer blockRecieve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] header = new byte[NSHead.HEAD_LEN];
        // A stream that ends inside the header or the body yields null, and the bytes read so far
        // are dropped.
        if (!readFully(in, header)) {
            return null;
        }
        byte[] body = new byte[bodyLen(ByteBuffer.wrap(header))];
        if (!readFully(in, body)) {
            return null;
        }
        return ByteBuffer.wrap(body);
    }

    /**
     * False when the stream ends before the array is full.
     */
    private static boolean readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            // A blocking read returns at least one byte or end of stream, so this loop makes
            // progress on every pass.
            int n = in.read(buf, off, buf.length - off);
            if (n == SOCKET_EOF) {
                return false;
            }
            off += n;
        }
        return true;
    }
}
