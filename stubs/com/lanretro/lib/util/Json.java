// Framework library stand-in.
package com.lanretro.lib.util;

import tools.jackson.databind.ObjectMapper;

public class Json {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static byte[] toBytes(Object value) {
        return mapper.writeValueAsBytes(value);
    }

    public static Object read(byte[] json) {
        return mapper.readValue(json, Object.class);
    }
}
