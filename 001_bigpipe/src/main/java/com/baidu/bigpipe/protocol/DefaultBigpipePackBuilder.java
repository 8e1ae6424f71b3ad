/*
 * Packs messages into one little-endian buffer. The first 4 bytes are kept for the body length,
 * and each add writes a 4-byte length prefix followed by the message bytes. toByteArray fills in
 * the length and copies out the used part, and reset rewinds the buffer for reuse. A separate list
 * keeps the added arrays themselves, not copies, until reset.
 */
package com.baidu.bigpipe.protocol;

import com.baidu.bigpipe.driver.converter.pub.MessageConverter;
import com.baidu.bigpipe.driver.converter.pub.MessageConverterHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

public class DefaultBigpipePackBuilder implements BigpipePackBuilder {

    private static final int INT_SIZE = 4;

    private final List<byte[]> packedList = new LinkedList<byte[]>();

    /**
     * Default buffer capacity. A single message can be at most this minus 8 bytes: the 4-byte
     * header plus its own 4-byte prefix.
     */
    private static final int BUFF_LIMIT = 2096128;

    private int maxBuffer = BUFF_LIMIT;

    private ByteBuffer bodyBuf;

    /**
     * Current pack body length(not include log id header length)
     */
    private int currentLength = 0;

    /**
     * Values of zero or less are ignored. This does not resize a buffer that is already allocated,
     * so reset caps a larger value at its capacity.
     */
    public void setMaxBuffer(int maxBuffer) {
        if (maxBuffer > 0)
            this.maxBuffer = maxBuffer;
    }

    public DefaultBigpipePackBuilder() {
        bodyBuf = ByteBuffer.allocate(this.maxBuffer);
        bodyBuf.order(ByteOrder.LITTLE_ENDIAN);
        bodyBuf.position(INT_SIZE);
    }

    protected DefaultBigpipePackBuilder(int buffSize) {
        this.maxBuffer = buffSize;
        bodyBuf = ByteBuffer.allocate(this.maxBuffer);
        bodyBuf.order(ByteOrder.LITTLE_ENDIAN);
        bodyBuf.position(INT_SIZE);
    }

    private boolean checkRemaing(byte[] buf) {
        // Example: with 100 bytes remaining, a 96-byte message fits, but a 97-byte one needs 101
        // bytes and is refused.
        if (bodyBuf.remaining() >= buf.length + INT_SIZE) {
            return true;
        }
        return false;
    }

    @Override
    public boolean add(byte[] buf) {

        if (buf == null) {
            throw new RuntimeException("message is null");
        }

        if (checkRemaing(buf)) {
            // put
            bodyBuf.putInt(buf.length);
            bodyBuf.put(buf);
            packedList.add(buf);
            currentLength = currentLength + buf.length + INT_SIZE;
            return true;
        }

        // Nothing is written, so the pack stays unchanged, and a smaller message may still fit.
        return false;
    }

    @Override
    public void reset() {
        // Old bytes are not cleared; later adds overwrite them from offset 4.
        bodyBuf.position(INT_SIZE);
        bodyBuf.limit(Math.min(this.maxBuffer, bodyBuf.capacity()));
        packedList.clear();
        currentLength = 0;
    }

    @Override
    public boolean hasMessages() {
        return !packedList.isEmpty();
    }

    @Override
    public List<byte[]> getPackedMessage() {
        return this.packedList;
    }

    protected int getCurrentLen() {
        return bodyBuf.limit();
    }

    @Override
    public boolean add(Object object, MessageConverter messageConverter) {
        byte[] message = MessageConverterHelper.convert(object, messageConverter);
        return add(message);
    }

    @Override
    public byte[] toByteArray() {
        // Pack = {4bytes of body length} + {pack body}
        int totalLength = INT_SIZE + currentLength;
        byte[] pack = new byte[totalLength];

        // 只是简单的将bodyBuf.array()中4字节写入，然后将在4位置开始写入pack
        bodyBuf.putInt(0, currentLength);
        System.arraycopy(bodyBuf.array(), 0, pack, 0, totalLength);

        return pack;
    }
}
