package com.baidu.bigpipe.driver.converter.pub;

import java.nio.charset.StandardCharsets;

/**
 * Writes the text of the message in UTF-8.
 */
public class StringMessageConverter implements MessageConverter {

    @Override
    public byte[] convert(Object message) {
        return String.valueOf(message).getBytes(StandardCharsets.UTF_8);
    }
}
