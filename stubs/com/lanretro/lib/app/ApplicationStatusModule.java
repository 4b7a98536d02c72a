// Framework library stand-in.
package com.lanretro.lib.app;

import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.*;
import com.lanretro.lib.queue.*;

import java.util.*;

import org.slf4j.*;

public class ApplicationStatusModule extends SimpleModule {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationStatusModule.class);

    private final Source<Message> ingested;
    private final Sink<Message> transmitted;
    private volatile long ingestedCount;

    public ApplicationStatusModule(Settings settings, Source<Message> ingested, Sink<Message> transmitted) {
        super(settings);
        this.ingested = ingested;
        this.transmitted = transmitted;
    }

    protected void run() throws InterruptedException {
        long interval = FlexMap.over(settings).getInt("status_interval", 60) * 1000L;
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                report();
            }
        }, interval, interval);
        for (Message msg = ingested.take(); msg != null; msg = ingested.take()) {
            ingestedCount++;
            transmitted.put(msg);
        }
        transmitted.close();
        timer.cancel();
    }

    public void report() {
        logger.info("Application {}: {} message(s) ingested, statistics {}", appUuid(settings), ingestedCount, statistics());
    }
}
