package about;

import android.graphics.Bitmap;

import callbacks.a_2;

import kotlin.Unit;

import app.ui.base.Callback;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AboutView {
    /**
     * Four actions, each paired with the flag passed alongside it, in fixed order; callers must
     * keep the pairs aligned.
     */
    void setActionButtons(a_2<Unit> firstAction, boolean firstFlag, a_2<Unit> secondAction, boolean secondFlag, a_2<Unit> thirdAction, boolean thirdFlag, a_2<Unit> fourthAction, boolean fourthFlag);

    void setTopBar(TopBarView topBarView, Callback callback);

    void setAppName(String name);

    void setIcon(Bitmap bitmap);

    void setLimitedMode(String text);

    void setTaxophoneVersion(String version);

    /**
     * Handler run when an update is requested.
     */
    void setUpdateHandler(a_2<Unit> handler);

    void showDialog(String title, String message, a_2<Unit> action);
}
