package de.elvivio.http;

import java.util.concurrent.Future;

/** A running request. After cancel() its handler is not called. */
public class HttpTask {

    private volatile boolean cancelled;
    private volatile Future<?> future;

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
        if (future != null) {
            future.cancel(true);
        }
    }
}
