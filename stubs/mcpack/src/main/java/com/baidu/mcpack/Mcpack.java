/*
 * Stand-in for the maker's mcpack library, which can't be had. It writes the JSON tree as text in
 * the given charset and reads it back; it is not the binary mcpack format.
 */
package com.baidu.mcpack;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;

public class Mcpack {

    public byte[] toMcpack(String encoding, JsonElement element) throws McpackException {
        try {
            return element.toString().getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new McpackException(e);
        }
    }

    public JsonElement toJsonElement(String encoding, byte[] bytes) throws McpackException {
        try {
            return JsonParser.parseString(new String(bytes, encoding));
        } catch (UnsupportedEncodingException | JsonParseException e) {
            throw new McpackException(e);
        }
    }
}
