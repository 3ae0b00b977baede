/*
 * A Handler on the looper of the creating thread runs the task every 500 ms, the first run half a
 * second after start. The tick reposts itself, and stop cancels the pending post, so running only
 * keeps a second start from doubling the loop.
 */
package net.mivorio.dev341420.app419979;

import android.os.Handler;

/** Runs a task on the main thread twice a second between start() and stop(). */
public class BlinkHelper {

    private static final int PERIOD_MS = 500;

    private final Handler handler = new Handler();
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The task runs before the repost, so a task that throws ends the loop.
            task.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkHelper(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; does nothing while it already blinks. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
