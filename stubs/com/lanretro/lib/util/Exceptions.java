// Framework library stand-in.
package com.lanretro.lib.util;

public class Exceptions {

    public static String friendlyMessage(Exception exception) {
        return exception.getClass().getSimpleName() + ": " + exception.getMessage();
    }
}
