/*
 * Interface extending ViewCallback over GuideScreen that adds mode, loading, progress, dismiss and
 * refresh controls. It also adds a ScreenHost that supplies a FragmentManager and receives close
 * events, held through a setter and a getter.
 */
package guides2;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.ui.base.ViewCallback;

public interface GuidesView extends ViewCallback<GuideScreen> {
    enum GuidesMode { AUTO, MANUAL, UNKNOWN}

    interface ScreenHost {
        void onClose();
        FragmentManager getFragment();
    }
    void setMode(GuidesMode guideMode);

    void dismiss();
    void setLoadingVisible(boolean visible);

     void hideProgress();
    GuidesMode getMode();

    void setScreenHost(ScreenHost host);

    ScreenHost getScreenHost();

    /**
     * Reports the screen shown by the given activity.
     */
    void showScreen(AppCompatActivity fragmentManager, Class<?> screen);
    void refresh();
}
