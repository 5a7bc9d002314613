package modules;

import media.ImageContentProvider;

/**
 * Supplies the application's ImageContentProvider to the component.
 */
public final class ImageContentModule {
    public ImageContentProvider provideImageContentProvider() {
        return ImageContentProvider.getInstance();
    }
}
