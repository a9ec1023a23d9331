package com.syvivel.adekberjilbabungu;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running is set. The caller posts task to
 * start and removes it to stop; task reposts itself.
 */
public class Blinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    final Runnable task;

    Blinker(final Runnable blink) {
        this.task = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (Blinker.this.running) {
                    Blinker.this.handler.postDelayed(this, Blinker.this.interval);
                }
            }
        };
    }
}
