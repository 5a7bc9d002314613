/*
 * Supplies an Android Context for dependency injection by reading it from a ContextHolder on every
 * get(). The static provideContext applies Dagger's provides-method non-null check, so a null
 * context from the holder fails there.
 */
package app.context;

import dagger.internal.Preconditions;

import android.content.Context;

import javax.inject.Provider;


public final class ContextFactory implements Provider<Context> {
    private final ContextHolder module;

    public ContextFactory(ContextHolder module) {
        this.module = module;
    }

    public static ContextFactory create(ContextHolder module) {
        return new ContextFactory(module);
    }

    public static Context provideContext(ContextHolder module) {
        return Preconditions.checkNotNullFromProvides(module.getContext());
    }

    @Override
    public Context get() {
        return provideContext(module);
    }
}
