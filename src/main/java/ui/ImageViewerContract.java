package ui;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.Analytics;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Presenter of the media viewer (ImageViewerPresenter): picks photos from the device's images;
 * the host screen is told through Listener.
 */
public interface ImageViewerContract {
    void onViewCreated(ImageViewerView view);

    void onViewDestroyed();

    // Sets the top bar for the current selection.
    void onStart();

    TopBarView.ActionClickListener createActionAction();

    // Loads the images, or first asks the host for the storage permission.
    void onEmptyListActionClicked();

    void onClearSelectionClicked();

    void onPreviewClicked();

    void onPreviewClosed();

    void requestPermission(AppCompatActivity activity);

    // Whether an image is opened over the grid.
    boolean onBackClicked();

    void setListener(Listener listener);

    // A photo path: the viewer opens on that photo only.
    void setQuery(String query);

    boolean isPhotoPreviewMode();

    boolean hasSelectedImages();

    Analytics getAnalytics();

    interface Listener {
        // The selection is confirmed: the host closes.
        void onClose();

        // The storage permission is needed: the host lets the presenter ask for it.
        void onAttach();

        void showTitle(String title);

        void updateBackButton(order_map.ThemeColor buttonType);
    }
}
