package com.baidu.bigpipe.protocol;

import com.baidu.bigpipe.driver.converter.pub.MessageConverter;

import java.util.List;

/**
 * Big pipe pack builder, pack multi messages into one byte array.
 * <p>
 * The message pack format as follows
 * 
 * <pre>
 * |-----|----------------------------|-----{4bytes}-|------|----------------------------|-----{4bytes}-|..
 * |0...1............PackLength(pack body length)...3|0..n. |3=|{0...1...2...3...4...5...}|0..n..|................
 * |-----|----------------------------|---------------------|----------------------------|----------------....
 * 	 log id header
 * </pre>
 * 
 * <strong>IMPORTANT!</strong> Log it is part of pack in bigpipe
 * 
 */
public interface BigpipePackBuilder {

    /**
     * Append a message into pack builder.
     * <p>
     * Note that the add message will not work if current pack is full.
     * 
     * @param obj the message
     * @param converter how to convert the object to bytes
     * @return true append successed.
     */
    boolean add(Object obj, MessageConverter converter);

    /**
     * Convert the buffer to byte array.<br/>
     * <strong>Very important!</strong> Must be synchronized
     * 
     * @return
     */
    byte[] toByteArray();

    /**
     * Reset the pack and make it available.
     */
    void reset();

    /**
     * Whether the pack have elements.
     * 
     * @return
     */
    boolean hasMessages();

    /**
     * Get the packed list of message.
     * <p>
     * A big pipe pack contain many messages.
     * 
     * @return
     */
    List<byte[]> getPackedMessage();

    /**
     * 
     * Add message in byte arrays.
     * 
     * @param buf message in byte array
     * @return true append successed.
     */
    boolean add(byte[] buf);
}
