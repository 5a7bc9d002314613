package features;

import app.cache.AddressCache;

/**
 * Address-related switches of the service, read from AddressCache by key like SearchSettings;
 * a flag is on when its key is set, and off while no settings are loaded.
 */
public class AddressFeatureFlags {
    public static boolean isPreferredFilterOn() {
        return AddressCache.getInstance().hasKey("preferred_filter_on");
    }

    public static boolean isExcludeFilterOn() {
        return AddressCache.getInstance().hasKey("exclude_filter_on");
    }

    public static boolean isTitleFilterOn() {
        return AddressCache.getInstance().hasKey("title_filter_on");
    }

    public static boolean isDepartureWithoutLocationAllowed() {
        return AddressCache.getInstance().hasKey("departure_without_location_allowed");
    }

    public static boolean isStopWithoutLocationAllowed() {
        return AddressCache.getInstance().hasKey("stop_without_location_allowed");
    }

    public static boolean isEmptyAddressAllowed() {
        return AddressCache.getInstance().hasKey("empty_address_allowed");
    }

    public static boolean isFreeAddressAllowed() {
        return AddressCache.getInstance().hasKey("free_address_allowed");
    }

    public static boolean isFreeArrivalAllowed() {
        return AddressCache.getInstance().hasKey("free_arrival_allowed");
    }

    public static boolean isEstimateFinal() {
        return AddressCache.getInstance().hasKey("estimate_final");
    }

    public static boolean isMiles() {
        return AddressCache.getInstance().hasKey("distance_in_miles");
    }

    /**
     * A String.format pattern for distances, or null when none is configured.
     */
    public static String getDistanceFormat() {
        return AddressCache.getInstance().getStringValue("distance_format");
    }
}
