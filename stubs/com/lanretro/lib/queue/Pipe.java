// Framework library stand-in.
package com.lanretro.lib.queue;

import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;

public class Pipe<T> implements Source<T>, Sink<T> {

    private final LinkedBlockingQueue<Optional<T>> queue = new LinkedBlockingQueue<>();

    public void put(T item) throws InterruptedException {
        queue.put(Optional.of(item));
    }

    public void close() throws InterruptedException {
        queue.put(Optional.empty());
    }

    public T take() throws InterruptedException {
        return queue.take().orElse(null);
    }
}
