package ui;

import android.graphics.Bitmap;

import app.ui.base.Callback;
import gallery.ImageSelectionAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The media viewer screen: a grid of the device's images, one image opened over it, and the top
 * bar action that confirms the selection.
 */
public interface ImageViewerView {
    void setupTopBar(TopBarView topBarView, Callback listener, TopBarView.ActionClickListener actionClickListener);

    // A null bitmap closes the opened image.
    void showSingleImage(Bitmap bitmap);

    void showError(String text);

    void hideError();

    boolean isSingleImageShown();

    void setEmptyListVisible(boolean visible);

    void showImages(ImageSelectionAdapter adapter, int columnCount);

    void setActionButtonVisible(boolean visible);
}
