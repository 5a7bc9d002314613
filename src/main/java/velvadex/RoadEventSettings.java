package velvadex;

import app.cache.AddressCache;

/**
 * Enabled when the company's use_road_events setting is true (hasKey reads its value; absent reads as off).
 */
public class RoadEventSettings {

    public boolean isVelvaDexEnabled() {
        return AddressCache.getInstance().hasKey("use_road_events");
    }
}
