package analytics;

import analytics3.AnalyticsProvider;

import app.analytics.Analytics;

/**
 * The analytics calls of the crew list; getInstance() gives the app's Analytics.
 */
public interface AnalyticsProxy extends AnalyticsProvider {
    static AnalyticsProxy getInstance() {
        return Analytics.getInstance();
    }

    void logPriceChecked();

    void logScreenName(String screenName);

    void logTariffChanged();
}
