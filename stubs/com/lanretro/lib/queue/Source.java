// Framework library stand-in.
package com.lanretro.lib.queue;

public interface Source<T> {

    T take() throws InterruptedException;
}
