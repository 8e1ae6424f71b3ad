package com.baidu.bigpipe.common.support;

import com.google.gson.Gson;

/**
 * Parses the JSON text of meta nodes into concept objects.
 */
public final class JsonUtils {

    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static <T> T json2Object(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
