package tracking;

import app.analytics.Analytics;

/**
 * Starts event tracking; Analytics.getInstance() returns null until init() has run.
 */
public final class Tracking {
    private Tracking() {
    }

    public static void init() {
        Analytics.init();
    }
}
