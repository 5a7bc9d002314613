package modules;

import map.MapServiceHelper;

/**
 * Supplies the application's MapServiceHelper to the component.
 */
public final class MapServiceModule {
    public MapServiceHelper provideMapServiceHelper() {
        return MapServiceHelper.getInstance();
    }
}
