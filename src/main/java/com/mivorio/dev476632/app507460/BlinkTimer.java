/*
 * Calls a caller-supplied tick repeatedly by having a Runnable repost itself to the main-thread
 * Handler, gated by the running flag that start and stop flip. The first tick fires one interval
 * after start, not at once, and stop both clears the flag and drops the pending post.
 */
package com.mivorio.dev476632.app507460;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start and stop (blinks a view). */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // Checked before ticking, so a loop run that was already dequeued when stop cleared
            // the flag does nothing and does not repost.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Guards against a second start queueing another loop, which would double the tick rate.
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
