/*
 * Status module that hands its settings, ingested source and transmitted sink to
 * ApplicationStatusModule and adds no behavior of its own.
 */
package com.lanretro.dx.icdx.http.forwarder;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {

    public StatusModule(Settings settings, Source<Message> ingested, Sink<Message> transmitted) {
        super(settings, ingested, transmitted);
    }

}
