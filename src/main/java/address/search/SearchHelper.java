/*
 * Static helpers used by AddressSearcher. One group builds the city context from priority settings
 * or selected cities and decides whether a typed query names its parsed city. Another chooses
 * search coordinates, falling back from device location to a selected city and then to map
 * settings. The rest format parsed or structured addresses into query text. getRecentSearches
 * feeds getSearchText, matchesCity and the geocoder city filters, and every call reads settings
 * again with nothing cached.
 */
package address.search;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import address.model.HeuristicAddress;
import address.model.StructuredAddress;
import city.City;
import app.events.VirtualServiceManager;
import app.location.nearby.LocationState;
import app.map.MapSettings;

class SearchHelper {

    /**
     * A matched city wins; failing that, the comma-joined history is used when the city filter is
     * on; otherwise the result is null. Only text in brackets is checked, so for "S 5 (C)" with
     * parsed city "C" and a non-empty history the result is "C".
     */
    static String getSearchText(String query, HeuristicAddress parsedQuery) {
        String searchText = null;
        List<String> citiesHistory = getRecentSearches();
        String bracketInfo = extractBracketed(query);
        String matchedCity = getMatchedCity(parsedQuery, bracketInfo);

        // Если пользователь набрал город — ищем по указанному городу
        if (!TextUtils.isEmpty(matchedCity)) {
            searchText = matchedCity;
        }
        // иначе ищем по истории городов
        else if (SearchSettings.isFilterAddressesBySelectedCity())
            searchText = TextUtils.join(",", citiesHistory);

        return searchText;
    }

    // Проверяем, что пользователь набрал город в поисковой строке
    static String getMatchedCity(HeuristicAddress parsedQuery, String query) {
        // Returns "" rather than null when there is no match, so callers can use
        // TextUtils.isEmpty.
        if (matchesCity(parsedQuery, query))
            return parsedQuery.getCity();
        return "";
    }

    // Если пользователь набрал название города в скобках, извлекаем его
    static String extractBracketed(String query) {
        String bracketInfo = "";
        // Splitting on either bracket puts the first bracketed text at index 1: "S 5 (C)" gives
        // ["S 5 ", "C"]. Trailing empty strings are dropped, so "S (" gives one element and "".
        // The query must not be null.
        if (query.contains("(")) {
            String[] details = query.split("[()]");
            if (details.length > 1)
                bracketInfo = details[1];
        }
        return bracketInfo;
    }

    // Определяем координаты для поиска
    static Location resolveLocation(HeuristicAddress address) {
        Location location = LocationState.getInstance().getLocation();
        // The device fix is used unless it is missing or either coordinate is exactly 0.
        if (location == null || location.getLongitude() == 0 || location.getLatitude() == 0) {
            double lat, lon;
            HeuristicAddress addr = address;
            // The parsed city is matched case-insensitively against the selected cities, and the
            // first match with both coordinates non-zero is used.
            if (addr != null && !TextUtils.isEmpty(addr.getCity())) {
                List<City> cityList = VirtualServiceManager.getInstance().getSelectedAddresses(true);
                String city = addr.getCity();
                for (City c : cityList) {
                    if (c != null && c.getName().equalsIgnoreCase(city)) {
                        City.Coordinates coord = c.getCoordinates();
                        if (coord != null && coord.getLatitude() != 0 && coord.getLongitude() != 0) {
                            lat = coord.getLatitude();
                            lon = coord.getLongitude();
                            return makeLocation(lat, lon);
                        }
                    }
                }
            }
            // Map settings are the last resort, and their coordinates are not checked for zero.
            MapSettings mapSettings = MapSettings.getInstance();
            lat = mapSettings.getLatitude();
            lon = mapSettings.getLongitude();
            return makeLocation(lat, lon);
        }
        return location;
    }

    // Задаем координаты
    private static Location makeLocation(double lat, double lon) {
        // An empty provider name is used, because only latitude and longitude are read from this
        // Location.
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    static ArrayList<String> getRecentSearches() {
        ArrayList<String> citiesHistory = new ArrayList<>();
        // The priority list from settings wins over the selected cities when it is non-empty.
        ArrayList<String> priorityHistory = SearchSettings.getPriorityCityList();
        if (priorityHistory != null && !priorityHistory.isEmpty()) {
            City activeCity = VirtualServiceManager.getInstance().getActiveAddress();
            String activeCityName = null;
            if (activeCity != null)
                activeCityName = activeCity.getName();
            if (!AddressSorter.containsIgnoreCase(priorityHistory, activeCityName) && activeCityName != null && !activeCityName.isEmpty()) {
                // Reverse, append, reverse puts the active city first: [A,B] becomes [B,A], then
                // [B,A,X], then [X,A,B]. The list object returned by settings is changed in place.
                Collections.reverse(priorityHistory);
                priorityHistory.add(activeCityName);
                Collections.reverse(priorityHistory);
            }
            citiesHistory = priorityHistory;
        } else {
            // Without priority cities, the names of the selected cities are used in their given
            // order.
            List<City> cities = VirtualServiceManager.getInstance().getSelectedAddresses(true);
            if (cities != null && !cities.isEmpty()) {
                for (City city : cities) {
                    citiesHistory.add(city.getName());
                }
            }
        }
        return citiesHistory;
    }

    static double getSearchRadius(SearchFacade.SearchProvider provider) {
        // Providers other than TM_GEO_SERVICE keep the minimum searching distance. TM_GEO_SERVICE
        // uses the geoservice radius times 1000, so 5 gives 5000.
        double radius = SearchSettings.getMinSearchingMeters();
        double searchRadiusGeoService = SearchSettings.getGeoserviceGeocodingRadius() * 1000;
        switch (provider) {
            case TM_GEO_SERVICE:
                radius = searchRadiusGeoService;
                break;
        }
        return radius;
    }

    // Получить полный адрес для поиска
    static String formatAddress(StructuredAddress address) {
        if (address == null) return "";
        String text = address.getCity();
        String street = address.getStreet();
        // Ignored words are removed from the city only when a street follows; a city alone is
        // returned untouched.
        if (!TextUtils.isEmpty(street))
            text = AddressParser.removeIgnoredWords(text) + " " + street;
        return text;
    }

    // Получить полный адрес для поиска
    static String formatFullAddress(HeuristicAddress address) {
        if (address == null) return "";
        String fullAddress = "";
        // The part is appended with no separator: street "S", house "5" and part "P" give "S 5P".
        if (!TextUtils.isEmpty(address.getHouse()))
            fullAddress = address.getStreet() + " " + address.getHouse();
        else
            fullAddress = address.getStreet();
        return fullAddress + address.getPart();
    }

    static String emptyIfNull(String s) {
        // Both null and "" come back as "", so callers never pass null on.
        if (TextUtils.isEmpty(s)) return "";
        return s;
    }

    static boolean matchesCity(HeuristicAddress parsedQuery, String query) {
        // All four conditions must hold: the query is non-empty, the parsed city is non-empty, the
        // query contains the city case-insensitively, and the history is non-empty. History
        // entries are not compared with the city.
        List<String> citiesHistory = getRecentSearches();
        return !TextUtils.isEmpty(query)
                && parsedQuery != null
                && !TextUtils.isEmpty(parsedQuery.getCity())
                && (citiesHistory != null && query.toUpperCase().contains(parsedQuery.getCity().toUpperCase()))
                && citiesHistory.isEmpty() == false;
    }
}
