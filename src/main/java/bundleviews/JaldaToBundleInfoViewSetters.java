package bundleviews;

import app.time.TimeManager;

import language.LanguageManager;

import ru.zenrenix.taxophone.ui.bundles_history.views.JaldaToBundleInfoView2;

/**
 * Static setters that fill the injected fields of the bundle info view.
 */
public final class JaldaToBundleInfoViewSetters {
    private JaldaToBundleInfoViewSetters() {
    }

    public static void setTimeManager(JaldaToBundleInfoView2 view, TimeManager manager) {
        view.timeProvider = manager;
    }

    public static void setLanguageManager(JaldaToBundleInfoView2 view, LanguageManager manager) {
        view.localeProvider = manager;
    }
}
