/*
 * Combines several address sources into search strategies: the local address base, text search, a
 * geocoder, AllaLinRequest and SearchGeocoder. Each strategy runs one primary source and then
 * either appends a second source's results or uses that source only when the first returns an
 * empty, non-null list. Free-text queries are first parsed with AddressParser against the current
 * city name, and SearchHelper supplies city lists, coordinates and radius. AddressSorter then
 * narrows the results by type, depending on whether a house number was parsed. The class holds no
 * instance state, and its static limits are fixed once from SearchSettings when the class loads.
 */
package address.search;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import address.model.HeuristicAddress;
import address.model.StructuredAddress;
import address.model.SuggestedAddress;
import address.search2.LocalAddressSearch2;
import app.address3.TextAddressSearch;
import gis.AllaLinRequest;
import gis.AllaLinSearch;
import geo.yandex.SearchGeocoder;
import map.MapServiceHelper;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

class AddressSearcher {

    /**
     * Capped at 100 and sent as text to AllaLinRequest; a setting of 30 gives "30", while 250
     * gives "100". Being static final, it does not follow later changes to the setting.
     */
    static private final String maxResults = String.valueOf(Math.min(SearchSettings.getMaxSearchedItemsCount(), 100)); // Для обычного поиска стоит ограничение в 100 адресов
    /**
     * Ten times the setting with no cap, so 30 gives "300"; every TextAddressSearch call here uses
     * this limit.
     */
    static private final String expandedMaxResults = String.valueOf(SearchSettings.getMaxSearchedItemsCount() * 10); // Расширенное количество адресов

    // Определить какой метод геокодера использовать
    public final static String geocoderMethod = TaxophoneApiParamsKeeper.geocoderSearchMethod();

    // Максимальное количество результатов геокодера
    private int getMaxResultCount() {
        // Never below 100 because of the outer max, and the int cast truncates: a setting of 50
        // gives 75 and so 100; 67 gives 100.5, truncated to 100; 80 gives 120.
        return Math.max((int) (SearchSettings.getMaxSearchedItemsCount() * 1.5)
                , 100);
    }

    // Формируем список городов для фильтрации или поиска
    private String getCityList() {
        // Null means the geocoder gets no city filter; when the filter setting is on, the cities
        // from getRecentSearches are sent comma-joined, for example "A,B".
        return (SearchSettings.isFilterAddressesBySelectedCity())
                ? TextUtils.join(",", SearchHelper.getRecentSearches())
                : null;
    }

    // Текст запроса: улица и дом, либо запрос без названия города
    private String buildQueryText(HeuristicAddress parsedQuery, String fullQuery) {
        // Street and house are joined by one space only when a house exists, so street "S" with
        // house "5" gives "S 5".
        String queryText = parsedQuery.getStreet() + (TextUtils.isEmpty(parsedQuery.getHouse()) ? "" : " " + parsedQuery.getHouse());
        // With no house, the raw query minus the city name replaces street-only text, so words the
        // parser did not take as a street still reach the search.
        if (parsedQuery.isHouseEmpty()) {
            queryText = parsedQuery.removeCityName(fullQuery);
        }
        return queryText;
    }

    // Находим уточненный адрес с помощью геокодера
    private ArrayList<SuggestedAddress> searchWithGeocoder(String query, String locale) {

        String cityName = AddressParser.getCurrentCityName();
        AddressParser.PatternSet patterns = AddressParser.createPatternSet();
        HeuristicAddress parsed = AddressParser.parseAddress(query, patterns, cityName);

        // Falls back from device location to a selected city's coordinates or map settings, so
        // location is never null here.
        Location location = SearchHelper.resolveLocation(parsed);
        // Holds the parsed city name only when the full query contains it and the city history is
        // non-empty; otherwise it is "".
        String bracketed = SearchHelper.getMatchedCity(parsed, query);

        // A matched city goes as the second argument and suppresses the history city list; without
        // one, getCityList supplies the filter. The house-dependent flags switch on only when the
        // parse found a house.
        ArrayList<SuggestedAddress> geocoderResults = app.geocoder.AddressSearcher.searchAddresses(
                                                    SearchHelper.formatFullAddress(parsed),
                                                    // По скобкам ищем город, по которому фильтруем
                                                    !TextUtils.isEmpty(bracketed) ? bracketed : null,
                                                    // Если пользователь указал в запросе какой-то город, то не фильтруем по вашему городу
                                                    !TextUtils.isEmpty(bracketed) ? null : getCityList()
                                                        ,true
                                                        ,!TextUtils.isEmpty(parsed.getHouse())
                                                        ,true
                                                        ,false
                                                        ,getMaxResultCount()
                                                        ,location.getLatitude(), location.getLongitude()
                                                        ,SearchHelper.getSearchRadius(SearchFacade.SearchProvider.TM_GEO_SERVICE)
                                                        ,!TextUtils.isEmpty(parsed.getHouse())
                                                        ,geocoderMethod);

        // Only a null result triggers the text-search fallback; an empty list from the geocoder is
        // returned as it is.
        if (geocoderResults != null) {
            return geocoderResults;
        }

        // The fallback passes exist=true and no structured address, so searchPoints parses the
        // query again.
        return searchPoints(query, null, true, locale);
    }

    // Находим уточненный адрес
    private ArrayList<SuggestedAddress> searchByAddress(StructuredAddress address, Location location, String locale) {

        List<String> citiesHistory = SearchHelper.getRecentSearches();

        // The city-history filter is sent only when the structured address has no house; the
        // result limit here is a fixed 100 rather than getMaxResultCount.
        ArrayList<SuggestedAddress> results = app.geocoder.AddressSearcher.searchAddresses(SearchHelper.formatAddress(address),
                                                            SearchHelper.emptyIfNull(address.getHouse()),
                                                            // Если не введен номер дома, то фильтруем по выбранным городам пользователя
                                                            TextUtils.isEmpty(address.getHouse()) ? TextUtils.join(",", citiesHistory) : null
                                                            ,false
                                                            ,true
                                                            ,false
                                                            ,false
                                                            ,100
                                                            ,location.getLatitude(), location.getLongitude()
                                                            ,SearchHelper.getSearchRadius(SearchFacade.SearchProvider.TM_GEO_SERVICE)
                                                            ,!TextUtils.isEmpty(address.getStreet())
                                                            ,geocoderMethod);

        // As in searchWithGeocoder, only null falls back, here to a structured text search with
        // exist=true.
        if (results != null) {
            return results;
        }

        return searchPoints(null, address, true, locale);
    }



    // Поиск в локальной базе и через геокодер
    ArrayList<SuggestedAddress> searchCombined(String pattern, StructuredAddress address) {
        // Both sources always run, with SearchGeocoder results appended after the local ones;
        // searchLocal must return a non-null list for this to work.
        ArrayList<SuggestedAddress> results = searchLocal(pattern, address);
        results.addAll(searchSuggestions(pattern, address));
        return results;
    }

    // Поиск сначала в локальной базе, если пустой результат то через searchRankedMatches
    ArrayList<SuggestedAddress> searchWithMunicipalFallback(String pattern, StructuredAddress address, double radius) {
        // The radius parameter is not read. AllaLin results are added only when the local result
        // is non-null and empty; a null local result is returned unchanged.
        ArrayList<SuggestedAddress> results = searchLocal(pattern, address);
        if (results != null && results.isEmpty()) {
            // A null address makes searchRankedMatches prefix the last map address text onto the
            // pattern.
            ArrayList<SuggestedAddress> points = searchRankedMatches(pattern, null);
            if (points != null && !points.isEmpty()) {
                results.addAll(points);
            }
        }
        return results;
    }

    // Поиск адресов сначала в локальной базе, если пусто ищем через геокодер
    ArrayList<SuggestedAddress> searchLocalThenSuggest(String pattern, StructuredAddress address) {
        // Unlike searchWithMunicipalFallback, there is no null check, so this relies on
        // searchLocal returning a list.
        ArrayList<SuggestedAddress> results = searchLocal(pattern, address);
        if (results.isEmpty()) {
            results.addAll(searchSuggestions(pattern, address));
        }
        return results;
    }

    // Поиск адресов, точных значений
    ArrayList<SuggestedAddress> searchExact(String pattern, StructuredAddress address, String locale) {
        // Differs from searchPoints only in the boolean flags that searchStrictPoints passes to
        // TextAddressSearch.
        return searchStrictPoints(pattern, address, locale);
    }

    // Поиск по тексту вместе с результатами геокодера
    ArrayList<SuggestedAddress> searchAllSources(String pattern, StructuredAddress address, String locale) {
        // The text search runs with exist=false. If it returns null, the method returns null and
        // the suggestions are dropped.
        ArrayList<SuggestedAddress> results = searchPoints(pattern, address, false, locale);
        ArrayList<SuggestedAddress> suggestions = searchSuggestions(pattern, address);
        if (results != null) {
            results.addAll(suggestions);
        }
        return results;
    }

    // Поиск сначала по тексту, если пустой результат то через searchRankedMatches
    ArrayList<SuggestedAddress> searchWithCityFallback(String pattern, StructuredAddress address, double radius, String locale) {
        // Same fallback shape as searchWithMunicipalFallback, but the primary source is text
        // search; radius is not read.
        ArrayList<SuggestedAddress> results = searchPoints(pattern, address, false, locale);
        if (results != null && results.isEmpty()) {
            ArrayList<SuggestedAddress> points = searchRankedMatches(pattern, null);
            if (points != null && !points.isEmpty()) {
                results.addAll(points);
            }
        }
        return results;
    }

    // Поиск сначала по тексту, если пустой результат то через геокодер
    ArrayList<SuggestedAddress> searchWithSuggestionFallback(String pattern, StructuredAddress address, String locale) {
        // SearchGeocoder is queried only when the text search yields a non-null empty list.
        ArrayList<SuggestedAddress> results = searchPoints(pattern, address, false, locale);
        if (results != null && results.isEmpty()) {
            results.addAll(searchSuggestions(pattern, address));
        }
        return results;
    }

    // Находим адреса с учетом местоположения и дополняем результатами searchByGeocoder
    ArrayList<SuggestedAddress> searchAddressAndPlaces(String query, StructuredAddress address, String locale) {
        // With neither input there is nothing to parse, so an empty list is returned instead of
        // null.
        if (query == null && address == null)
            return new ArrayList<>();

        // When only an address is given, query is null and searchByGeocoder returns null, so only
        // the location results come back.
        ArrayList<SuggestedAddress> results = searchWithLocation(query, address, locale);
        ArrayList<SuggestedAddress> extra = searchByGeocoder(query, locale);

        if (results != null && extra != null && !extra.isEmpty()) {
            results.addAll(extra);
        }

        return results;
    }

    // Находим адреса с учетом местоположения, если пусто то через searchByGeocoder
    ArrayList<SuggestedAddress> searchWithGeoFallback(String query, StructuredAddress address, String locale) {
        // Same guard as searchAddressAndPlaces: both null gives an empty list.
        if (query == null && address == null)
            return new ArrayList<>();

        ArrayList<SuggestedAddress> results = searchWithLocation(query, address, locale);

        // The geocoder rewrite runs only when the location search finds nothing; a null result is
        // passed through.
        if (results != null && results.isEmpty()) {
            ArrayList<SuggestedAddress> extra = searchByGeocoder(query, locale);
            if (extra != null) {
                results.addAll(extra);
            }
        }

        return results;
    }

    // Находим адреса с учетом местоположения, потом поиском по тексту
    ArrayList<SuggestedAddress> searchMergedResults(String query, StructuredAddress address, String locale) {
        // Text results with exist=false are appended after the location results whenever the
        // location result is non-null.
        ArrayList<SuggestedAddress> results = searchWithLocation(query, address, locale);
        ArrayList<SuggestedAddress> extra = searchPoints(query, address, false, locale);

        if (results != null) {
            results.addAll(extra);
        }

        return results;
    }

    // Находим адреса с учетом местоположения, потом через геокодер
    ArrayList<SuggestedAddress> searchWithSuggestions(String query, StructuredAddress address, String locale) {
        ArrayList<SuggestedAddress> results = searchWithLocation(query, address, locale);
        ArrayList<SuggestedAddress> extra = searchSuggestions(query, address);

        // Suggestions are appended only when both lists exist and the suggestion list is
        // non-empty.
        if (results != null && extra != null && !extra.isEmpty()) {
            results.addAll(extra);
        }

        return results;
    }

    // Находим адреса с учетом местоположения, если пусто то через геокодер
    ArrayList<SuggestedAddress> searchWithPlaceFallback(String query, StructuredAddress address, String locale) {
        ArrayList<SuggestedAddress> results = searchWithLocation(query, address, locale);

        // SearchGeocoder is consulted only for an empty, non-null location result.
        if (results != null && results.isEmpty()) {
            ArrayList<SuggestedAddress> extra = searchSuggestions(query, address);
            if (extra != null) {
                results.addAll(extra);
            }
        }

        return results;
    }

    // Находим адреса через AllaLinRequest
    ArrayList<SuggestedAddress> searchRankedMatches(String text, StructuredAddress address) {

        // Map key, region and current coordinates decide below whether the request runs in map
        // mode.
        MapServiceHelper helper = MapServiceHelper.getInstance();
        String key = helper.getMapKey();
        String subdomain = helper.getRegion();
        String coords = AllaLinSearch.currentCoordinates();

        // With only an address, the text is built from house and city, for example house "5" and
        // city "C" give "5 C, ". With only text, the last map address text is prefixed when
        // present. With both, the text is used as given.
        if (text == null && address != null)
            text = address.getHouse() + " " + address.getCity() + ", ";
        else if (address == null && text != null) {
            String areaContext = MapServiceHelper.getInstance().getLastAddressText();
            if (areaContext != null && !areaContext.isEmpty())
                text = areaContext + " " + text;
        }

        // Map mode needs all three values non-empty. It then sends coordinates, key and subdomain
        // and omits the region id; otherwise only the region id from settings is sent.
        boolean useMapMode = !TextUtils.isEmpty(coords) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(subdomain);

        ArrayList<SuggestedAddress> points = AllaLinRequest
                                            .searchItems(text
                                            ,useMapMode ? null : String.valueOf(SearchSettings.getTwogisRegionId())
                                            ,maxResults
                                            ,SearchSettings.getTwogisApiKey()
                                            ,useMapMode ? coords : null
                                            ,useMapMode ? key : null
                                            ,useMapMode ? subdomain : null);

        // The possibly prefixed text is parsed again to find whether a house is present.
        String city = AddressParser.getCurrentCityName();
        AddressParser.PatternSet patterns = AddressParser.createPatternSet();
        HeuristicAddress parsed = AddressParser.parseAddress(text, patterns, city);
        // A structured address keeps POINT and HOUSE entries. Free text without a house keeps
        // POINT and STREET. Free text with a house stays unfiltered.
        if (address != null)
            points = AddressSorter.filterByType(points, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.HOUSE);
        else if (TextUtils.isEmpty(parsed.getHouse()))
            points = AddressSorter.filterByType(points, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);

        return points;
    }

    // Переписываем запрос и потом ищем с помощью геокодера
    ArrayList<SuggestedAddress> searchByGeocoder(String query, String locale) {
        // Returns null, not an empty list, for a null query; callers check for null before
        // appending.
        if (query == null) return null;
        String city = AddressParser.getCurrentCityName();
        AddressParser.PatternSet patterns = AddressParser.createPatternSet();
        HeuristicAddress parsed = AddressParser.parseAddress(query, patterns, city);
        String queryText = buildQueryText(parsed, query);
        String searchText = SearchHelper.getSearchText(query, parsed);
        // No strict street is sent, and the city context comes from getSearchText, which may be
        // null when no city is matched and filtering is off.
        ArrayList<SuggestedAddress> results = TextAddressSearch.searchByText(queryText,
                                             null,
                                             searchText,
                                             expandedMaxResults,
                                             true,
                                             false,
                                             !TextUtils.isEmpty(parsed.getHouse()),
                                             false,
                                             locale);
        return results;
    }

    // Поиск в локальной базе адресов
    ArrayList<SuggestedAddress> searchLocal(String query, StructuredAddress address) {
        // A structured address skips parsing and goes straight to the house lookup.
        if (address != null)
            return LocalAddressSearch2.findHouses(address.getHouse(),
                                                 address.getCity(),
                                                 address.getStreet());

        ArrayList<SuggestedAddress> results;
        String city = AddressParser.getCurrentCityName();
        AddressParser.PatternSet patterns = AddressParser.createPatternSet();
        HeuristicAddress parsed = AddressParser.parseAddress(query, patterns, city);
        // The parsed city name is removed from the parsed street before the lookup, so a city
        // typed with the street does not become part of the street text.
        String cleanStreet = AddressParser.removeWord(parsed.getStreet(), parsed.getCity());
        parsed.setStreet(cleanStreet);

        results = LocalAddressSearch2.findAll(parsed);
        // Without a house, entries other than POINT and STREET are removed.
        if (TextUtils.isEmpty(parsed.getHouse())) {
            results = AddressSorter.filterByType(results, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
        }

        return results;
    }

    // Поиск адресов по тексту
    ArrayList<SuggestedAddress> searchPoints(String query, StructuredAddress address, boolean exist, String langCode) {

        ArrayList<SuggestedAddress> results;

        // A structured address passes the city as the first text, and null street or house become
        // "". The results are reduced to HOUSE entries.
        if (address != null) {
            results = TextAddressSearch.searchByText(address.getCity(),
                    address.getStreet() != null ? address.getStreet() : "",
                    address.getHouse() != null ? address.getHouse() : "",
                    expandedMaxResults,
                    exist,
                    true,
                    true,
                    false,
                    langCode);
            results = AddressSorter.filterByType(results, SuggestedAddress.AddressType.HOUSE);
        }
        else {
            String city = AddressParser.getCurrentCityName();
            AddressParser.PatternSet patterns = AddressParser.createPatternSet();
            HeuristicAddress parsed = AddressParser.parseAddress(query, patterns, city);
            String queryText = buildQueryText(parsed, query);

            String strictStreet;
            // With an empty house, endsWith("") is true, so strictStreet is null. For queryText "S
            // 5" and house "5" it is also null. Only a house missing from the end of queryText
            // yields house + " " + part.
            if (queryText.endsWith(parsed.getHouse().trim()))
                strictStreet = null;
            else
                strictStreet = parsed.getHouse().trim() + " " + parsed.getPart().trim();

            String searchText = SearchHelper.getSearchText(query, parsed);
            results = TextAddressSearch.searchByText(queryText,
                                                    TextUtils.isEmpty(strictStreet) ? null : strictStreet,
                                                    !TextUtils.isEmpty(searchText) ? searchText : city,
                                                    expandedMaxResults,
                                                    exist,
                                                    true,
                                                    false,
                                                    false,
                                                    langCode);
            // Without a house, entries other than POINT and STREET are removed.
            if (TextUtils.isEmpty(parsed.getHouse())) {
                results = AddressSorter.filterByType(results, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
            }
        }
        return results;
    }

    // Поиск только по точному совпадению
    ArrayList<SuggestedAddress> searchStrictPoints(String query, StructuredAddress address, String langCode) {

        ArrayList<SuggestedAddress> results;

        if (address != null) {
            results = TextAddressSearch.searchByText(address.getCity(),
                    address.getStreet() != null ? address.getStreet() : "",
                    address.getHouse() != null ? address.getHouse() : "",
                    expandedMaxResults,
                    false,
                    true,
                    true,
                    true,
                    langCode);
            results = AddressSorter.filterByType(results, SuggestedAddress.AddressType.HOUSE);
        }
        else {
            String city = AddressParser.getCurrentCityName();
            AddressParser.PatternSet patterns = AddressParser.createPatternSet();
            HeuristicAddress parsed = AddressParser.parseAddress(query, patterns, city);
            String queryText = buildQueryText(parsed, query);

            String strictStreet;
            // The same strict-street rule as in searchPoints: an empty house or queryText ending
            // with the house gives null.
            if (queryText.endsWith(parsed.getHouse().trim()))
                strictStreet = null;
            else
                strictStreet = parsed.getHouse().trim() + " " + parsed.getPart().trim();

            String searchText = SearchHelper.getSearchText(query, parsed);
            results = TextAddressSearch.searchByText(queryText,
                                                    TextUtils.isEmpty(strictStreet) ? null : strictStreet,
                                                    !TextUtils.isEmpty(searchText) ? searchText : city,
                                                    expandedMaxResults,
                                                    false,
                                                    true,
                                                    false,
                                                    true,
                                                    langCode);
            if (TextUtils.isEmpty(parsed.getHouse())) {
                results = AddressSorter.filterByType(results, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
            }
        }
        return results;
    }


    // Поиск через геокодер относительно определенного местоположения
    ArrayList<SuggestedAddress> searchWithLocation(String query, StructuredAddress address, String locale) {

        // An empty list is returned for no input, which keeps the fallback callers' isEmpty checks
        // valid.
        if (query == null && address == null)
            return new ArrayList<>();

        String city = AddressParser.getCurrentCityName();
        AddressParser.PatternSet patterns = AddressParser.createPatternSet();
        HeuristicAddress parsed = AddressParser.parseAddress(query, patterns, city);

        // The location comes from the parsed query even for a structured address, where query may
        // be null.
        Location location = SearchHelper.resolveLocation(parsed);

        ArrayList<SuggestedAddress> results;

        if (address != null) {

            // Text search is tried when the geocoder gives null or an empty list; searchByAddress
            // itself already falls back on null.
            ArrayList<SuggestedAddress> suggestions = searchByAddress(address, location, locale);

            if (suggestions == null || suggestions.isEmpty()) {
                suggestions = searchPoints(query, address, false, locale);
            }

            // Results are first matched against the structured address, then only HOUSE entries
            // are kept.
            results = AddressSorter.filterByKey(suggestions, address);
            results = AddressSorter.filterByType(results, SuggestedAddress.AddressType.HOUSE);
        } else {
            ArrayList<SuggestedAddress> searchResults = searchWithGeocoder(query, locale);

            // The history filter applies when the city-filter setting is on, or when the query
            // names its parsed city and the history is non-empty.
            if (SearchSettings.isFilterAddressesBySelectedCity() || SearchHelper.matchesCity(parsed, query))
                searchResults = AddressSorter.filterByHistory(searchResults, parsed, query);

            // The query is parsed again before checking for a house, so the type filter does not
            // depend on the parse handed to filterByHistory.
            parsed = AddressParser.parseAddress(query, AddressParser.createPatternSet(), city);
            results = TextUtils.isEmpty(parsed.getHouse())
                    ? AddressSorter.filterByType(searchResults, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET)
                    : searchResults;
        }

        return results;
    }


    // Поиск через SearchGeocoder
    ArrayList<SuggestedAddress> searchSuggestions(String query, StructuredAddress address) {
        ArrayList<SuggestedAddress> results;
        if (address != null) {
            // The street is added with a leading space, so city "C" and street "S" query "C S";
            // with no street, the city alone is sent.
            String street = "";
            if (address.getStreet() != null) street += " " + address.getStreet();
            results = SearchGeocoder.search(address.getCity() + street
                            , MapServiceHelper.getInstance().getDisplaySize()
                            , MapServiceHelper.getInstance().getCoordinatesString());
            // Only when a house is set do the results go through AddressSorter.filterByCity with
            // the house value.
            if (address.getHouse() != null) results = AddressSorter.filterByCity(results, address.getHouse());

        } else {
            // Free text goes to SearchGeocoder unchanged, together with the display size and the
            // map coordinates string.
            results = SearchGeocoder.search(query
                            , MapServiceHelper.getInstance().getDisplaySize()
                            , MapServiceHelper.getInstance().getCoordinatesString());
        }
        return results;
    }
}
