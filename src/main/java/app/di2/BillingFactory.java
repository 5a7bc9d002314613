/*
 * Adapts ImageContentModule to a javax.inject Provider of ImageContentProvider. create fixes the
 * module, and each get asks it again with no caching. A null result from
 * provideImageContentProvider throws NullPointerException.
 */
package app.di2;

import dagger.internal.Preconditions;
import media.ImageContentProvider;
import javax.inject.Provider;
import modules.ImageContentModule;

public final class BillingFactory implements Provider<ImageContentProvider> {
    private final ImageContentModule module;

    private BillingFactory(ImageContentModule module) {
        this.module = module;
    }

    public static BillingFactory create(ImageContentModule module) {
        return new BillingFactory(module);
    }

    @Override
    public ImageContentProvider get() {
        return Preconditions.checkNotNullFromProvides(module.provideImageContentProvider());
    }
}
