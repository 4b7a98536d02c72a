// Framework library stand-in.
package com.lanretro.lib.app;

import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Settings;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.*;

public abstract class SimpleModule {

    private static final Logger logger = LoggerFactory.getLogger(SimpleModule.class);
    private static final Map<String, AtomicLong> statistics = new ConcurrentSkipListMap<>();

    protected final Settings settings;
    private final Thread thread = new Thread(this::runModule, getClass().getSimpleName());
    private volatile boolean failed;

    public SimpleModule(Settings settings) {
        this.settings = settings;
    }

    public static String appUuid(Settings settings) {
        return FlexMap.over(settings).getRequiredString("app_uuid");
    }

    public void init() throws Exception {
    }

    protected abstract void run() throws Exception;

    private void runModule() {
        try {
            run();
        } catch (Throwable e) {
            failed = true;
            logger.error("{} failed: {}", thread.getName(), e.getMessage());
        }
    }

    public void start() {
        thread.start();
    }

    public void join() throws InterruptedException {
        thread.join();
    }

    public boolean failed() {
        return failed;
    }

    public Map<String, AtomicLong> statistics() {
        return statistics;
    }
}
