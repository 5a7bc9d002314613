/*
 * Static accessors that read named keys from the AddressCache singleton on every call, with
 * nothing stored in this class. Most return the cached string or int value for their key; the two
 * feature flags depend only on whether their key is present.
 */
package app.map2;

import app.cache.AddressCache;

public class MapSettings {

    public static String getCustomMapSource() {
        // Passed unchanged as the URL template for CustomMapFactory.
        return AddressCache.getInstance().getStringValue("custom_map_source");
    }

    public static int getMapZoom() {
        return AddressCache.getInstance().getIntValue("map_zoom");
    }

    /**
     * Coordinates come back as strings; callers parse them.
     */
    public static String getMapLatitude() {
        return AddressCache.getInstance().getStringValue("map_latitude");
    }

    public static String getMapLongitude() {
        return AddressCache.getInstance().getStringValue("map_longitude");
    }

    public static int getMapType() {
        return AddressCache.getInstance().getIntValue("map_type");
    }

    public static int getMaxZoom() {
        return AddressCache.getInstance().getIntValue("map_max_zoom");
    }

    public static int getMinZoom() {
        return AddressCache.getInstance().getIntValue("map_min_zoom");
    }

    public static int getTaxiServiceRadius() {
        return AddressCache.getInstance().getIntValue("radius_of_taxi_service");
    }

    /**
     * The flag's value is never read: the key being present, as hasKey reports it, turns the
     * feature on.
     */
    public static boolean isOfflineMapLibraryEnabled() {
        return AddressCache.getInstance().hasKey("use_offline_map_library");
    }

    public static boolean isMapZoomLimitsEnabled() {
        return AddressCache.getInstance().hasKey("use_map_zoom_limits");
    }
}
