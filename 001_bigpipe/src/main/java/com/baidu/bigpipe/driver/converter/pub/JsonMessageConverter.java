package com.baidu.bigpipe.driver.converter.pub;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

/**
 * Writes the object as JSON text in UTF-8.
 */
public class JsonMessageConverter implements MessageConverter {

    private final Gson gson = new Gson();

    @Override
    public byte[] convert(Object message) {
        return gson.toJson(message).getBytes(StandardCharsets.UTF_8);
    }
}
