// Framework library stand-in.
package com.lanretro.lib.msg;

import java.util.*;

public class MessageList extends Message implements Iterable<Message> {

    public MessageList(List<Message> messages) {
        super(messages, Map.of());
    }

    public int size() {
        return ((List<?>) data).size();
    }

    @SuppressWarnings("unchecked")
    public Iterator<Message> iterator() {
        return ((List<Message>) data).iterator();
    }
}
