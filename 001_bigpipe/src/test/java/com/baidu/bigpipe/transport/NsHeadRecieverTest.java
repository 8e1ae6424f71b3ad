/*
 * Connects two loopback SocketChannels and feeds frames made of an NSHead plus a body into one
 * end. The tests check that NsHeadReciever reads them from the other end. On a non-blocking
 * channel, recieve keeps state in a ReadContext across calls. blockRecieve reads a whole body from
 * a blocking socket or returns null when the stream ends first.
 */
package com.baidu.bigpipe.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.bigpipe.transport.pub.context.ReadContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NsHeadRecieverTest {

    private final NsHeadReciever reciever = new NsHeadReciever();
    private SocketChannel writer;
    private SocketChannel reader;

    @Before
    public void connect() throws Exception {
        // Only the listening channel is closed here; the accepted reader and the writer stay open
        // for the test.
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            writer = SocketChannel.open(server.getLocalAddress());
            reader = server.accept();
        }
    }

    @After
    public void close() throws Exception {
        writer.close();
        reader.close();
    }

    /**
     * copyOf pads the head bytes with zeros up to HEAD_LEN plus the body length, and the body is
     * copied in after the head. A 10-byte body such as "hello pipe" gives a frame of HEAD_LEN + 10
     * bytes.
     */
    private static byte[] frame(byte[] body) {
        NSHead head = NSHead.factory("test");
        head.setBodyLen(body.length);
        byte[] frame = Arrays.copyOf(head.toBytes(), NSHead.HEAD_LEN + body.length);
        System.arraycopy(body, 0, frame, NSHead.HEAD_LEN, body.length);
        return frame;
    }

    private void write(byte[] frame, int from, int to) throws Exception {
        writer.write(ByteBuffer.wrap(frame, from, to - from));
        // The pause gives the bytes time to arrive before a non-blocking read, which would
        // otherwise see nothing.
        Thread.sleep(50);
    }

    @Test
    public void recieveWaitsForTheWholeBodyOfASplitFrame() throws Exception {
        byte[] body = "hello pipe".getBytes();
        byte[] frame = frame(body);
        reader.configureBlocking(false);
        ReadContext rc = new ReadContext();

        // The frame arrives in three writes, split at bytes 20 and 40. After each of the first two
        // reads the context must still be incomplete.
        write(frame, 0, 20);
        reciever.recieve(reader, rc);
        assertFalse(rc.isComplete());
        write(frame, 20, 40);
        reciever.recieve(reader, rc);
        assertFalse(rc.isComplete());
        write(frame, 40, frame.length);
        reciever.recieve(reader, rc);

        assertTrue(rc.isComplete());
        // When complete, the context's buffer holds only the body, so it is flipped to read back
        // exactly those bytes.
        rc.getBuf().flip();
        byte[] read = new byte[rc.getBuf().remaining()];
        rc.getBuf().get(read);
        assertArrayEquals(body, read);
    }

    @Test
    public void recieveMarksTheEndOfStream() throws Exception {
        reader.configureBlocking(false);
        ReadContext rc = new ReadContext();
        // Only 10 bytes of a frame with an 8-byte body are sent before the writer closes. recieve
        // must flag end of stream without completing.
        write(frame(new byte[8]), 0, 10);
        writer.close();
        Thread.sleep(50);
        reciever.recieve(reader, rc);
        assertTrue(rc.isEOF());
        assertFalse(rc.isComplete());
    }

    @Test
    public void blockRecieveReturnsTheBodyOrNullAtTheEnd() throws Exception {
        byte[] body = "split body".getBytes();
        byte[] frame = frame(body);
        // reader was never made non-blocking in this test, so its socket can be read with blocking
        // calls.
        Socket socket = reader.socket();
        write(frame, 0, 30);
        write(frame, 30, frame.length);
        assertArrayEquals(body, reciever.blockRecieve(socket).array());

        write(frame, 0, 30);
        writer.close();
        // After a partial frame, the closed stream makes blockRecieve return null instead of a
        // short body.
        assertNull(reciever.blockRecieve(socket));
    }
}
