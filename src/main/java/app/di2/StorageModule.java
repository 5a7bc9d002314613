package app.di2;

import app.analytics.Analytics;

/**
 * Supplies the application's Analytics to the component.
 */
public final class StorageModule {
    public Analytics provideAnalytics() {
        return Analytics.getInstance();
    }
}
