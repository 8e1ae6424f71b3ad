package com.baidu.bigpipe.driver.converter.pub;

/**
 * The message converter used to transform a object to byte array.
 * <p>
 * This is commonly used in publishing.
 * 
 */
public interface MessageConverter {

    /**
     * Transform the message to byte arrays
     * 
     * @param message
     * @return
     */
    byte[] convert(Object message);
}
