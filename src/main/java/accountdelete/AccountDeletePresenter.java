/*
 * Presenter contract for the account-deletion screen, typed against AccountDeleteView through
 * ViewCallback. Besides dismissing and setting up the top bar, it hands out Analytics and accepts
 * a ViewListener for keyboard, data-ready and edit-field events.
 */
package accountdelete;

import android.view.View;

import app.ui.base.Callback;
import app.ui.base.ViewCallback;

import app.analytics.Analytics;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AccountDeletePresenter extends ViewCallback<AccountDeleteView> {

    Analytics getNavigator();

    void dismiss();

    void setupTopBar(TopBarView topBarView, Callback callback);

    void setKeyboardListener(ViewListener viewListener);

    interface ViewListener {

        void onHideKeyboard(View rootView);

        void onShowKeyboard(View rootView);

        void onDataReady();

        void onEditStateChanged(boolean focus, boolean isEnabled);
    }
}
