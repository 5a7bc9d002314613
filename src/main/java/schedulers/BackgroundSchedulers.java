package schedulers;

import io.reactivex.Scheduler;

/**
 * The scheduler for background work (IoScheduler's io pool).
 */
public final class BackgroundSchedulers {
    private BackgroundSchedulers() {
    }

    public static Scheduler io() {
        return IoScheduler.io();
    }
}
