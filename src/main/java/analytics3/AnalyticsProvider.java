package analytics3;

import android.content.Context;
import android.os.Bundle;

/**
 * The analytics calls that presenters make; app.analytics.Analytics is the one implementation.
 */
public interface AnalyticsProvider {
    void logCustomEvent(String name, Bundle params);

    void logRideRated();

    void trackScreen(Context context, String screenName, Class<?> screenClass, Bundle params);
}
