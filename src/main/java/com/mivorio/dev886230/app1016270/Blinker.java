package com.mivorio.dev886230.app1016270;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). Starting a running
 * blinker and stopping a stopped one are both harmless.
 */
public class Blinker {
    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
