package com.baidu.bigpipe.driver.converter.sub;

import java.nio.charset.StandardCharsets;

/**
 * Reads a message body as UTF-8 text.
 */
public class StringMessageBodyConverter implements MessageBodyConverter<String> {

    @Override
    public String bin2Object(byte[] bodyBin) {
        return new String(bodyBin, StandardCharsets.UTF_8);
    }
}
