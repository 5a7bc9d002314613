package addresses.presenter;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;

import app.analytics.Analytics;

import ui.dialog.BaseDialogFragment;

/**
 * Presenter contract for the favorite-address screen. It is typed to FavoriteView2 through
 * setView, and its host hooks come in through setOwnListener.
 */
public interface FavoritePresenter {

    void setScreenVisible(boolean visible);
    void setView(FavoriteView2 view);
    void onViewCreate();
    void onViewDestroyed();
    void setOwnListener(FavoritePresenterCallback listener);
    boolean isSearchOpened();
    void addShortcutIfNeeded(ShortcutManager shortcutManager);

    AddressMode returnMode();
    void setMode(AddressMode mode);

    void restoreMode();
    boolean returnAddressSaved();
    void showTopBar();
    void hideSearch();
    boolean hasUnsavedChanges();
    void back();
    void showConfirmDialog();
    Analytics analytics();
    void logFavoritesOpen();
    void logOnAddFavorite();

    /**
     * Actions the presenter needs from its host, such as keyboard control, dialogs and building
     * the Intent of a favourite's launcher shortcut from its id.
     */
    interface FavoritePresenterCallback {

        void onShowKeyboard(View view);
        void onHideKeyboard(View view);
        void showDialog(BaseDialogFragment dialog, String tag);
        void onFavoritesChanged();
        Intent createShortcutIntent(long data);
        void call();

    }

}
