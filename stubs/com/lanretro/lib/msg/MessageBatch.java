// Framework library stand-in.
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.util.*;

public class MessageBatch extends Message {

    public MessageBatch(byte[] json) {
        super(json, Map.of());
    }

    public Collection<Map<String, Object>> decode() {
        return Json.read((byte[]) data);
    }
}
