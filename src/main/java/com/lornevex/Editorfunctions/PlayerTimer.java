/*
 * Repeats a main-thread tick by reposting one Runnable; start records the base time and stop
 * removes pending posts.
 */
package com.lornevex.Editorfunctions;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Once started, tells its listener on the main thread every 100 ms how long it has run, until it
 * is stopped.
 */
public class PlayerTimer {

    public interface Listener {
        void onTick(long timeMillis);
    }

    private static final long INTERVAL_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private long startedAt;

    /**
     * Reposts itself after each call; calling start twice runs two chains, and stop ends both
     * because removeCallbacks drops every pending post of tick.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            listener.onTick(SystemClock.uptimeMillis() - startedAt);
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    /**
     * Needed before the first tick, which calls the listener without a null check.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
