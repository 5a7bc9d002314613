/*
 * Serves SessionManager from MapModule as a Provider; each get returns
 * SessionManager.getInstance() through the module.
 */
package app.di2;

import app.session.SessionManager;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MapProviderFactory implements Provider<SessionManager> {
    private final MapModule module;

    private MapProviderFactory(MapModule module) {
        this.module = module;
    }

    public static MapProviderFactory create(MapModule module) {
        return new MapProviderFactory(module);
    }

    @Override
    public SessionManager get() {
        // A null instance throws NullPointerException here rather than being passed on.
        return Preconditions.checkNotNullFromProvides(module.provideSessionManager());
    }
}
