/*
 * Serves DebugLogger from NetworkModule as a Provider; each get returns DebugLogger.getInstance()
 * through the module.
 */
package app.di2;

import app.rx.schedulers.DebugLogger;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class NetworkClientFactory implements Provider<DebugLogger> {
    private final NetworkModule module;

    private NetworkClientFactory(NetworkModule module) {
        this.module = module;
    }

    public static NetworkClientFactory create(NetworkModule module) {
        return new NetworkClientFactory(module);
    }

    @Override
    public DebugLogger get() {
        // A null instance throws NullPointerException here rather than being passed on.
        return Preconditions.checkNotNullFromProvides(module.provideDebugLogger());
    }
}
