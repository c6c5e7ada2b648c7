package com.selberia.radioIndramayu;

import android.os.Handler;

/**
 * Runs an action every delayMillis while running; its runnable reposts itself.
 */
public class Blinker {
    public final Handler handler = new Handler();
    public final long delayMillis = 500L;
    public final Runnable runnable;
    public boolean running;

    public Blinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, delayMillis);
            }
        };
    }
}
