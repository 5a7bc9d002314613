/*
 * Operations the about presenter calls on its view: filling in the app name, icon, version and
 * limited-mode text, wiring the top bar, update handler and action buttons, and showing a dialog.
 */
package about;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

import app.ui.base.Callback;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AboutView {
    /**
     * Four action callbacks, each followed by the boolean that goes with it, so argument order
     * must be kept.
     */
    void setActionButtons(Function0<Unit> firstAction, boolean firstFlag, Function0<Unit> secondAction, boolean secondFlag, Function0<Unit> thirdAction, boolean thirdFlag, Function0<Unit> fourthAction, boolean fourthFlag);

    void setTopBar(TopBarView topBarView, Callback callback);

    void setAppName(String name);

    void setIcon(Bitmap bitmap);

    void setLimitedMode(String text);

    void setTaxophoneVersion(String version);

    void setUpdateHandler(Function0<Unit> handler);

    void showDialog(String title, String message, Function0<Unit> action);
}
