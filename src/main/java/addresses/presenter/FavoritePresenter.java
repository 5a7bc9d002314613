package addresses.presenter;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;

import app.analytics.Analytics;

import app.ui.base.ViewCallback;

import ui.dialog.BaseDialogFragment;

/**
 * Presenter contract for the favorite-address screen. It is typed to FavoriteView2 through
 * ViewCallback, and its host hooks come in through setCallbacks.
 */
public interface FavoritePresenter extends ViewCallback<FavoriteView2> {

    AddressMode getMode();
    void setMode(AddressMode mode);

    void refresh();

    void closeScreen();
    void dismiss();
    void showProgress();
    void hideProgress();
    void onBackPressed();
    boolean isSearchVisible();
    boolean isLoading();
    boolean isNetworkAvailable();
    void updateList();
    void finish();
    void setEditable(boolean editable);
    void setCallbacks(FavoritePresenterCallback callbacks);
    void setShortcutManager(ShortcutManager shortcutManager);
    Analytics getDialogs();

    /**
     * Actions the presenter needs from its host, such as keyboard control and building an Intent
     * from a long value.
     */
    interface FavoritePresenterCallback {

        void onShowKeyboard(View view);
        void onHideKeyboard(View view);
        void onAddressPicked(BaseDialogFragment dialog, String newName);
        void onNewAddress();
        Intent createIntent(long data);
        void call();

    }

}
