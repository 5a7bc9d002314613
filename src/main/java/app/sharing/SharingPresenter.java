/*
 * Contract for the sharing screen's presenter. It is bound to a SharingScreenView through
 * ViewCallback, receives the start mode and a listener that shows messages, and reacts to share
 * taps, refresh and destruction.
 */
package app.sharing;

import app.analytics.Analytics;
import app.ui.base.ViewCallback;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

public interface SharingPresenter extends ViewCallback<SharingScreenView> {
    void setCallback(Listener listener);
    void setShareSource(SharingActivity.StartMode mode);
    void onShareClick();

    Analytics getResourceProvider();

    interface Listener {
        void showMessage(String message);
    }

    void onDestroy();

    // Loads the client again and fills the view.
    void refresh();
}
