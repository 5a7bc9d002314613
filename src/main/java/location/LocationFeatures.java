/*
 * Reads two location switches from AddressCache: GPS use is on when its key merely exists, and the
 * API version is an int value.
 */
package location;

import app.cache.AddressCache;

public class LocationFeatures {

    public static boolean isGpsLocationEnabled() {
        AddressCache cache = AddressCache.getInstance();
        return cache.hasKey("get_location_by_gps");
    }

    public static int getLocationApiVersion() {
        AddressCache cache = AddressCache.getInstance();
        return cache.getIntValue("android_location_api");
    }
}
