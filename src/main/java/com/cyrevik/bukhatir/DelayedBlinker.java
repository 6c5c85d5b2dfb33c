package com.cyrevik.bukhatir;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink on the main thread every interval while running is set. The owner starts it by
 * posting task and stops it by removing task.
 */
final class DelayedBlinker {
    boolean running;
    final long interval = 500L;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;

    DelayedBlinker(final Runnable blink) {
        task = new Runnable() {
            @Override
            public final void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
