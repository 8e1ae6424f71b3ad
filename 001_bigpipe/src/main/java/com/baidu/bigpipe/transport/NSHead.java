/*
 * Builds the header written ahead of each body. factory fills the provider and magic number, the
 * setters fill the body length, reserved and magic fields, and toBytes lays them out in wire
 * order. id, version and logId have no setters and stay 0.
 */
package com.baidu.bigpipe.transport;

import com.baidu.bigpipe.protocol.McpackCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The 36-byte little-endian nshead header: id (2), version (2), log_id (4), provider (16),
 * magic_num (4), reserved (4), body_len (4).
 */
public class NSHead {

    public static final int HEAD_LEN = 36;

    private short id;
    private short version;
    private int logId;
    private final byte[] provider = new byte[16];
    private int magicNum = McpackCommand.NSHEAD_MAGICNUM;
    private int reserved;
    private int bodyLen;

    /**
     * A header for the given provider, cut to 16 bytes, with the standard magic number.
     */
    public static NSHead factory(String provider) {
        NSHead head = new NSHead();
        byte[] p = provider.getBytes(StandardCharsets.UTF_8);
        // Copies at most 16 bytes: a shorter name leaves the rest of the array as zero bytes, and
        // a longer one is cut.
        System.arraycopy(p, 0, head.provider, 0, Math.min(p.length, head.provider.length));
        return head;
    }

    public long getBodyLen() {
        // Masks to an unsigned value, so a stored -1 reads back as 4294967295.
        return bodyLen & 0xffffffffL;
    }

    public void setBodyLen(int bodyLen) {
        this.bodyLen = bodyLen;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public void setMagicNum(int magicNum) {
        this.magicNum = magicNum;
    }

    public byte[] toBytes() {
        // 2+2+4+16+4+4+4 = 36 bytes, which fills the buffer exactly; the order of the puts is the
        // wire order.
        ByteBuffer buf = ByteBuffer.allocate(HEAD_LEN).order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort(id).putShort(version).putInt(logId).put(provider);
        buf.putInt(magicNum).putInt(reserved).putInt(bodyLen);
        return buf.array();
    }
}
