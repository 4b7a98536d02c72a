// Framework library stand-in.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.*;
import com.lanretro.lib.queue.Source;

import java.util.*;

public abstract class ForwarderModule extends SimpleModule {

    private final Source<Message> source;

    public ForwarderModule(Settings settings, Source<Message> source) {
        super(settings);
        this.source = source;
    }

    protected abstract void forward(MessageBatch msg) throws InterruptedException;

    protected abstract void forward(MessageList msg) throws InterruptedException;

    protected abstract void forward(Map<String, Object> data, Map<String, Object> meta) throws InterruptedException;

    protected abstract void forward(Collection<Map<String, Object>> data, Map<String, Object> meta) throws InterruptedException;

    @SuppressWarnings("unchecked")
    protected void run() throws InterruptedException {
        for (Message msg = source.take(); msg != null; msg = source.take()) {
            if (msg instanceof MessageBatch) {
                forward((MessageBatch) msg);
            } else if (msg instanceof MessageList) {
                forward((MessageList) msg);
            } else if (msg.data instanceof Collection) {
                forward((Collection<Map<String, Object>>) msg.data, msg.meta);
            } else {
                forward(msg.toMap(), msg.meta);
            }
        }
    }
}
