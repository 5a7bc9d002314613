/*
 * Static helpers that each assign one collaborator to a GuidesPresenter field: Analytics goes to
 * analyticsProvider, WebContentHelper to guidesProvider and DebugLogger to loggingProvider.
 */
package guides2;

import app.analytics.Analytics;

import app.rx.schedulers.DebugLogger;

import app.webview.WebContentHelper;

public final class GuideDataSetter {
    public static void setHandler(GuidesPresenter instance, Analytics analytics) {
        instance.analyticsProvider = analytics;
    }

    public static void setGestureListener(GuidesPresenter instance, WebContentHelper webContentHelper) {
        instance.guidesProvider = webContentHelper;
    }

    public static void setTouchListener(GuidesPresenter instance, DebugLogger debugLogger) {
        instance.loggingProvider = debugLogger;
    }
}
