/*
 * Presenter contract for a top bar menu bound to a TopBarView2 view. Callers register a
 * TopBarMenuCallback to be told of photo and language events.
 */
package priravan;

import app.ui.base.Callback;

import app.ui.base.ViewCallback;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface TopBarMenuPresenter extends ViewCallback<TopBarView2> {
    void bindCallback(TopBarMenuCallback callback);

    void bindTopBar(TopBarView bar, Callback listener);

    void hideTopBar();

    void openScreen(androidx.appcompat.app.AppCompatActivity activity, Class<?> clazz);

    interface TopBarMenuCallback {
        void onPhotoTaken();

        void onLanguageChanged();
    }
}
