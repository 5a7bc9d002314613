/*
 * Static setters that write analytics, language and logging dependencies into fields of a
 * ResultFilters instance. Each is a plain assignment with no null check and no required order.
 */
package priravan;

import app.analytics.Analytics;

import app.rx.schedulers.DebugLogger;

import language.LanguageManager;

public final class MenuInjector {
    public static void setMenuCallback(ResultFilters _this, Analytics menuCallback) {
        _this.analyticsProvider = menuCallback;
    }

    public static void setMenuPresenter(ResultFilters _this, LanguageManager menuPresenter) {
        _this.languageProvider = menuPresenter;
    }

    public static void setMenuInteractor(ResultFilters _this, DebugLogger menuInteractor) {
        _this.loggingProvider = menuInteractor;
    }
}
