// Framework library stand-in.
package com.lanretro.lib.flex;

import com.lanretro.lib.util.Strings;

import java.util.Map;

public record FlexMap(Map<String, Object> map) {

    public static FlexMap over(Map<String, Object> map) {
        return new FlexMap(map);
    }

    public String getString(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public String getRequiredString(String key) {
        String value = getString(key);
        if (Strings.isEmpty(value)) {
            throw new IllegalArgumentException("Missing required setting: " + key);
        }
        return value;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
