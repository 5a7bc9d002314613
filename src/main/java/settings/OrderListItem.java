package settings;

import app.analytics.Analytics;
import app.events.VirtualServiceManager;
import app.rx.schedulers.DebugLogger;

/**
 * Presenter contract of the settings screen (SettingsPresenter); the screen shows the presenter's
 * messages through ProviderType.
 */
public interface OrderListItem {
    void onStart();

    void onDestroy();

    // Fills every settings item of the view.
    void showSettings();

    void attachView(SettingsView view);

    VirtualServiceManager getGroupProvider();

    DebugLogger getLogger();

    Analytics getAnalytics();

    void trackSettingsOpened();

    void setListener(ProviderType listener);

    ProviderType getListener();

    void inject();

    interface ProviderType {
        void showMessage(int messageId);
    }
}
