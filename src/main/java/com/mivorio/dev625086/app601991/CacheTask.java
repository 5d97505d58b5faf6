package com.mivorio.dev625086.app601991;

/**
 * Cancellation token for a load or save of a cache index, cancelled from another thread.
 */
public class CacheTask {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
