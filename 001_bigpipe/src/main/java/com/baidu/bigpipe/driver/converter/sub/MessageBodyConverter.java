package com.baidu.bigpipe.driver.converter.sub;

/**
 * A message bodys converter.
 * <p>
 * Used to transform binary byte arrayss to object or anything.
 * <p>
 * Used in subscribing
 * 
 * <T> the type of object or anything been transformed to.
 * 
 */
public interface MessageBodyConverter<T> {

    /**
     * Turns one received message body into a T.
     */
    T bin2Object(byte[] bodyBin);
}
