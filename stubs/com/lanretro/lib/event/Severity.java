// Framework library stand-in.
package com.lanretro.lib.event;

public enum Severity {
    Info(1);

    public final int value;

    Severity(int value) {
        this.value = value;
    }
}
