/*
 * Exposes search configuration as static getters. Each getter reads one fixed key from the
 * AddressCache singleton on every call, so the next call sees a changed value without any reload
 * step. Numbers, strings and lists come from getDoubleValue, getIntValue, getStringValue or
 * getStringList. The is… flags use hasKey, so they depend on whether the key is present and not on
 * a stored true or false. Four getters are package-private and are visible only inside
 * address.search.
 */
package address.search;

import java.util.ArrayList;

import app.cache.AddressCache;

public class SearchSettings {
    public static double getYandexSearchLatOffset() {
        return AddressCache.getInstance().getDoubleValue("yandex_search_lat_offset");
    }

    public static double getYandexSearchLonOffset() {
        return AddressCache.getInstance().getDoubleValue("yandex_search_lon_offset");
    }

    /**
     * Package-private, so only address.search classes such as SearchChain.searchAllaLin can read
     * the 2GIS key.
     */
    static String getTwogisApiKey() {
        return AddressCache.getInstance().getStringValue("twogis_search_api_key");
    }

    /**
     * The four polygon corner getters feed SearchCoordinates, which turns a corner with a 0
     * coordinate into null.
     */
    public static double getTwogisPolygonPoint1Lat() {
        return AddressCache.getInstance().getDoubleValue("twogis_polygon_point1_lat");
    }

    public static double getTwogisPolygonPoint1Lon() {
        return AddressCache.getInstance().getDoubleValue("twogis_polygon_point1_lon");
    }

    static int getTwogisRegionId() {
        return AddressCache.getInstance().getIntValue("twogis_region_id");
    }

    public static String getTwogisRegionName() {
        return AddressCache.getInstance().getStringValue("twogis_region_name");
    }

    /**
     * The key being present is enough to make this true.
     */
    public static boolean isTwogisShowRegion() {
        return AddressCache.getInstance().hasKey("twogis_show_region");
    }

    public static double getTwogisPolygonPoint2Lat() {
        return AddressCache.getInstance().getDoubleValue("twogis_polygon_point2_lat");
    }

    public static double getTwogisPolygonPoint2Lon() {
        return AddressCache.getInstance().getDoubleValue("twogis_polygon_point2_lon");
    }

    public static String getTmAddress() {
        return AddressCache.getInstance().getStringValue("tm_address");
    }

    static int getGeocodingSource() {
        return AddressCache.getInstance().getIntValue("geocoding_source");
    }

    public static double getGeoserviceGeocodingRadius() {
        return AddressCache.getInstance().getDoubleValue("geoservice_geocoding_radius");
    }

    static int getMaxSearchedItemsCount() {
        return AddressCache.getInstance().getIntValue("max_searched_items_count");
    }

    public static double getMinSearchingMeters() {
        return AddressCache.getInstance().getDoubleValue("min_searching_meters");
    }

    public static int getMinCharsForSearch() {
        return AddressCache.getInstance().getIntValue("min_chars_for_search");
    }

    public static ArrayList<String> getPriorityCityList() {
        return AddressCache.getInstance().getStringList("priority_city_list");
    }

    public static String getYandexSearchApiKey() {
        return AddressCache.getInstance().getStringValue("yandex_search_api_key");
    }

    /**
     * Map latitude and longitude come back as strings, unlike the double polygon coordinates, so
     * callers must parse them.
     */
    public static String getMapLatitude() {
        return AddressCache.getInstance().getStringValue("map_latitude");
    }

    public static String getMapLongitude() {
        return AddressCache.getInstance().getStringValue("map_longitude");
    }

    public static boolean isGeocodingDirectToTm() {
        return AddressCache.getInstance().hasKey("geocoding_direct_to_tm");
    }

    public static boolean isFilterAddressesBySelectedCity() {
        return AddressCache.getInstance().hasKey("filter_addresses_by_selected_city");
    }

    public static boolean isSendGeocodingPreferredLanguage() {
        return AddressCache.getInstance().hasKey("send_geocoding_preferred_language");
    }

    public static boolean isStrictSearchInGoogle() {
        return AddressCache.getInstance().hasKey("strict_search_in_google");
    }
}
