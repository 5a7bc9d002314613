/*
 * Hands the component the AuthManager from AuthManagerModule through the Provider interface;
 * create wraps one module, and each get asks it again.
 */
package app.di2;

import auth.AuthManager;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import modules.AuthManagerModule;

public final class ProfileSyncFactory implements Provider<AuthManager> {
    private final AuthManagerModule module;

    private ProfileSyncFactory(AuthManagerModule module) {
        this.module = module;
    }

    public static ProfileSyncFactory create(AuthManagerModule module) {
        return new ProfileSyncFactory(module);
    }

    @Override
    public AuthManager get() {
        // A null from the module throws NullPointerException here instead of reaching the caller.
        return Preconditions.checkNotNullFromProvides(module.provideAuthManager());
    }
}
