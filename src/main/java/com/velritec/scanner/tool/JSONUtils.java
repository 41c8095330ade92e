package com.velritec.scanner.tool;

import com.google.gson.Gson;

/**
 * JSON to and from Java objects, with Gson.
 */
public class JSONUtils {
    private static final Gson gson = new Gson();

    public static <T> T jsonToBean(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
