// Stand-in for the maker's com.utility library: JSON to object parsing with Gson.
package com.utility;

import com.google.gson.Gson;

public class DataUtils {
    public static <T> T parserObject(String json, Class<T> cls) {
        return new Gson().fromJson(json, cls);
    }
}
