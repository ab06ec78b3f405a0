package com.lornevex.Editorfunctions;

/**
 * A decoder's counters, written on the playback thread and read on others.
 */
public final class DecoderCounters {

    /**
     * Passes through the lock that the writers hold, so that a reader on another thread sees
     * their latest values.
     */
    public synchronized void ensureUpdated() {
    }
}
