package modules;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import map.MapServiceHelper;

public final class MapServiceHelperFactory implements Provider<MapServiceHelper> {
    private final MapServiceModule module;

    private MapServiceHelperFactory(MapServiceModule module) {
        this.module = module;
    }

    public static MapServiceHelperFactory create(MapServiceModule module) {
        return new MapServiceHelperFactory(module);
    }

    @Override
    public MapServiceHelper get() {
        return Preconditions.checkNotNullFromProvides(module.provideMapServiceHelper());
    }
}
