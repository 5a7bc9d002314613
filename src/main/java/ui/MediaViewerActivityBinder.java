package ui;

import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;

/**
 * Sets the presenter and the view of the media viewer screen.
 */
public final class MediaViewerActivityBinder {
    private MediaViewerActivityBinder() {
    }

    public static void setPresenter(MediaViewerActivity activity, ImageViewerContract presenter) {
        activity.presenter = presenter;
    }

    public static void setView(MediaViewerActivity activity, ImageViewerView view) {
        activity.view = view;
    }
}
