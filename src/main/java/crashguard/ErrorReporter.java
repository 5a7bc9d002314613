package crashguard;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import app.rx.schedulers.DebugLogger;

/**
 * Keeps failing code from failing again: once an owner (an object or a class) reported an error,
 * it counts as disabled for the rest of the run.
 */
public final class ErrorReporter {
    private static final Set<Object> disabled = Collections.newSetFromMap(new WeakHashMap<>());

    private ErrorReporter() {
    }

    public static synchronized boolean isDisabled(Object owner) {
        return disabled.contains(owner);
    }

    public static synchronized void report(Throwable error, Object owner) {
        disabled.add(owner);
        DebugLogger.getInstance().logException(error);
    }
}
