// Framework library stand-in.
package com.lanretro.lib.queue;

public interface Sink<T> {

    void put(T item) throws InterruptedException;

    void close() throws InterruptedException;
}
