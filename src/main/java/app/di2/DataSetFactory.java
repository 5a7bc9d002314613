/*
 * Serves LocationState from DataSetModule as a Provider; each get returns
 * LocationState.getInstance() through the module.
 */
package app.di2;

import app.location.nearby.LocationState;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DataSetFactory implements Provider<LocationState> {
    private final DataSetModule module;

    private DataSetFactory(DataSetModule module) {
        this.module = module;
    }

    public static DataSetFactory create(DataSetModule module) {
        return new DataSetFactory(module);
    }

    @Override
    public LocationState get() {
        // A null instance throws NullPointerException here rather than being passed on.
        return Preconditions.checkNotNullFromProvides(module.provideLocationState());
    }
}
