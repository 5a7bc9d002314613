/*
 * Contract for a main menu view that shows, hides and refreshes the menu, exposes an AuthManager
 * and an Analytics instance, and binds a top bar; through ViewCallback it also works with an
 * InfoPanelView.
 */
package app.ui.main_menu;

import androidx.annotation.Nullable;

import app.analytics.Analytics;

import app.ui.base.Callback;
import app.ui.base.ViewCallback;

import auth.AuthManager;

import callbacks.UnitCallback;

import kotlin.Unit;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface MainMenuView extends ViewCallback<InfoPanelView> {
    void showMenu();

    void hideMenu();

    AuthManager getMenuState();

    Analytics getMenuModel();

    void refreshMenu();

    void setMenuListener(MainMenuListener listener);

    void bindTopBar(TopBarView topBar, Callback onTopBarStateChanged);

    interface MainMenuListener {
        void onMenuClosed();

        void onHideTomMenu(@Nullable UnitCallback<Unit> callback);

        /**
         * Convenience overload that passes a null callback.
         */
        default void onHideTomMenu() {
            onHideTomMenu(null);
        }

        void showMessage(int messageId);
    }
}
