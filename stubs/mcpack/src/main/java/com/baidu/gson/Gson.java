/*
 * Stand-in for the maker's own Gson build, which can't be had. It hands on to Google's Gson.
 */
package com.baidu.gson;

import com.google.gson.JsonElement;

public class Gson {

    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public <T> T fromJson(JsonElement json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public JsonElement toJsonTree(Object src) {
        return gson.toJsonTree(src);
    }
}
