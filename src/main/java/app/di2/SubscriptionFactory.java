/*
 * Hands the component the RequirementsManager from RequirementsModule through the Provider
 * interface; create wraps one module, and each get asks that module again.
 */
package app.di2;

import app.requirements.RequirementsManager;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import modules.RequirementsModule;

public final class SubscriptionFactory implements Provider<RequirementsManager> {
    private final RequirementsModule module;

    private SubscriptionFactory(RequirementsModule module) {
        this.module = module;
    }

    public static SubscriptionFactory create(RequirementsModule module) {
        return new SubscriptionFactory(module);
    }

    @Override
    public RequirementsManager get() {
        // A null from the module throws NullPointerException here instead of reaching the caller.
        return Preconditions.checkNotNullFromProvides(module.provideRequirementsManager());
    }
}
