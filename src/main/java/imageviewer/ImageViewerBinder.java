/*
 * Writes dependencies straight into the fields of an ImageViewerPresenter, one static setter per
 * field; the private constructor keeps the class from being instantiated.
 */
package imageviewer;

import app.analytics.Analytics;
import app.rx.schedulers.DebugLogger;

import media.ImageContentProvider;

import ui.ImageViewerPresenter;

/**
 * Static setters that fill the injected fields of the media viewer presenter.
 */
public final class ImageViewerBinder {
    private ImageViewerBinder() {
    }

    /**
     * Each setter overwrites only its own field, so a second call keeps the last value.
     */
    public static void setAnalytics(ImageViewerPresenter presenter, Analytics analytics) {
        presenter.analyticsProvider = analytics;
    }

    public static void setLogger(ImageViewerPresenter presenter, DebugLogger logger) {
        presenter.loggingProvider = logger;
    }

    public static void setContentProvider(ImageViewerPresenter presenter, ImageContentProvider provider) {
        presenter.contentProvider = provider;
    }
}
