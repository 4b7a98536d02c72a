// Framework library stand-in.
package com.lanretro.lib.util;

public class Strings {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
