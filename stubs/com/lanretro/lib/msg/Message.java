// Framework library stand-in.
package com.lanretro.lib.msg;

import java.util.Map;

public class Message {

    public final Object data;
    public final Map<String, Object> meta;

    public Message(Object data, Map<String, Object> meta) {
        this.data = data;
        this.meta = meta;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap() {
        return (Map<String, Object>) data;
    }
}
