// Framework library stand-in.
package com.lanretro.lib.util;

import tools.jackson.databind.ObjectMapper;

public class Json {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static byte[] toBytes(Object value) {
        return mapper.writeValueAsBytes(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T read(byte[] json) {
        return (T) mapper.readValue(json, Object.class);
    }
}
