// Framework library stand-in.
package com.lanretro.lib.util;

import java.net.*;

public class Localhost {

    private static final InetAddress localhost = localhost();
    public static final String hostname = localhost.getHostName();
    public static final String address = localhost.getHostAddress();

    private static InetAddress localhost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }
}
