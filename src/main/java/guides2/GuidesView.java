package guides2;

import androidx.appcompat.app.c_2;
import androidx.fragment.app.m_2;

import app.ui.base.ViewCallback;

/**
 * Callback contract for the guides flow, typed on the GuideScreen it drives.
 */
public interface GuidesView extends ViewCallback<GuideScreen> {
    enum GuidesMode { AUTO, MANUAL, UNKNOWN}

    interface ScreenHost {
        void onClose();
        m_2 getFragment();
    }
    void setMode(GuidesMode guideMode);

    void dismiss();
    void setLoadingVisible(boolean visible);

     void hideProgress();
    GuidesMode getMode();

    void setScreenHost(ScreenHost host);
    /**
     * Expects a fragment manager of type c_2, while ScreenHost returns an m_2, so the two are not
     * interchangeable.
     */
    void showScreen(c_2 fragmentManager, Class<Object> screen);
    void refresh();
}
