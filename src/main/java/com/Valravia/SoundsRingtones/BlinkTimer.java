package com.Valravia.SoundsRingtones;

import android.os.Handler;

/**
 * Runs a task every interval while running is set; the caller posts runnable and sets running to
 * start it, and removes runnable and clears running to stop it.
 */
public class BlinkTimer {
    public final Handler handler = new Handler();
    public long interval = 500L;
    public volatile boolean running;
    public final Runnable runnable;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
