// Framework library stand-in.
package com.lanretro.lib.msg;

import java.util.*;

public class Settings extends LinkedHashMap<String, Object> {

    public Settings(Map<String, Object> values) {
        super(values);
    }
}
