// Framework library stand-in.
package com.lanretro.lib.stats;

import com.lanretro.lib.msg.Settings;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ForwarderStatistics {

    private final AtomicLong successful = new AtomicLong();
    private final AtomicLong unsuccessful = new AtomicLong();

    public ForwarderStatistics(Settings settings) {
    }

    public void successful() {
        successful(1);
    }

    public void successful(int count) {
        successful.addAndGet(count);
    }

    public void unsuccessful() {
        unsuccessful(1);
    }

    public void unsuccessful(int count) {
        unsuccessful.addAndGet(count);
    }

    public void register(Map<String, AtomicLong> statistics) {
        statistics.put("successful", successful);
        statistics.put("unsuccessful", unsuccessful);
    }
}
