package com.baidu.bigpipe.driver.converter.pub;

/**
 * Turns an object into message bytes; a byte array is taken as it is.
 */
public final class MessageConverterHelper {

    private MessageConverterHelper() {
    }

    public static byte[] convert(Object object, MessageConverter converter) {
        if (object instanceof byte[]) {
            return (byte[]) object;
        }
        return converter.convert(object);
    }
}
