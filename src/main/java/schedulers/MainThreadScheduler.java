/*
 * Exposes one HandlerScheduler on the main Looper, posting messages that are not asynchronous. It
 * is registered through RxAndroidPlugins' init hook. Every accessor routes through
 * onMainThreadScheduler, so an installed override handler is applied on each call.
 */
package schedulers;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;

import java.util.concurrent.Callable;

public final class MainThreadScheduler {
    /**
     * The Callable defers to the holder class, so the Handler is created only when
     * RxAndroidPlugins invokes it.
     */
    private static final Scheduler mainScheduler = RxAndroidPlugins.initMainThreadScheduler(new Callable<Scheduler>() {
        @Override
        public Scheduler call() throws Exception {
            return MainHolder.scheduler;
        }
    });

    public static Scheduler mainThread() {
        return RxAndroidPlugins.onMainThreadScheduler(mainScheduler);
    }

    public static Scheduler getScheduler() {
        return mainThread();
    }

    public static Scheduler get() {
        return mainThread();
    }

    public static Scheduler mainThreadScheduler() {
        return mainThread();
    }

    private static final class MainHolder {
        static final Scheduler scheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()), false);
    }
}
