// Framework library stand-in.
package com.lanretro.lib.util;

public class UserAgent {

    public static String get() {
        return "icdx-http-forwarder/1.0";
    }
}
