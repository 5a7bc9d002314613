package tasks;

import app.rx.schedulers.DebugLogger;

/**
 * A Runnable for executors whose work may throw: the error is logged and goes no further, so one
 * failing task cannot stop the executor.
 */
public abstract class Task implements Runnable {

    public abstract void runTask() throws Throwable;

    @Override
    public final void run() {
        try {
            runTask();
        } catch (Throwable error) {
            DebugLogger.getInstance().logException(error);
        }
    }
}
