package velvadex;

import app.cache.AddressCache;

/**
 * Enabled when the key is present, whatever its stored value.
 */
public class RoadEventSettings {

    public boolean isVelvaDexEnabled() {
        return AddressCache.getInstance().hasKey("use_road_events");
    }
}
