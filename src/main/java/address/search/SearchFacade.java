/*
 * A shared entry point for address search that hands every call to one of two helpers it owns:
 * text queries go to an AddressSearcher and position queries go to a SearchChain. The methods are
 * thin pass-throughs whose names differ from the helper methods they call, so the mapping has to
 * be read method by method. The nested SearchProvider enum maps integer codes to provider
 * combinations, and getSearchRadius looks up a radius per provider through SearchHelper. Two of
 * the text methods use the DOUBLE_GIS radius whichever provider is in use.
 */
package address.search;

import java.util.ArrayList;

import address.model.LocationPoint;
import address.model.StructuredAddress;
import address.model.SuggestedAddress;

public class SearchFacade {
    /**
     * Created by getInstance on first use and never reset here, so the two helper fields below are
     * built once and shared by all callers.
     */
    private static SearchFacade instance;

    /**
     * Receives every text-query call, that is a query string together with StructuredAddress
     * context.
     */
    private final AddressSearcher sourceContext = new AddressSearcher();

    /**
     * Receives every position-based call. SearchChain declares no fields, so one shared instance
     * serves all callers.
     */
    private final SearchChain delegate = new SearchChain();

    /**
     * Codes run from -1 for UNKNOWN up to 18 and are stored explicitly, so reordering or inserting
     * constants does not change what fromCode returns. Each code must stay unique, because
     * fromCode returns the first match.
     */
    public enum SearchProvider {
        UNKNOWN(-1),
        YANDEX(0),
        LOCAL(1),
        TAXI_MASTER(2),
        LOCAL_THEN_YANDEX(3),
        TAXI_MASTER_THEN_YANDEX(4),
        LOCAL_AND_YANDEX(5),
        TAXI_MASTER_AND_YANDEX(6),
        DOUBLE_GIS(7),
        GOOGLE(8),
        TM_GEO_SERVICE(9),
        TM_GEO_SERVICE_AND_TAXI_MASTER(10),
        TM_GEO_SERVICE_THEN_YANDEX(11),
        TM_GEO_SERVICE_AND_YANDEX(12),
        TM_GEO_SERVICE_AND_GOOGLE(13),
        TAXI_MASTER_AND_GOOGLE(14),
        TM_GEO_SERVICE_THEN_GOOGLE(15),
        LOCAL_THEN_DOUBLE_GIS(16),
        TAXI_MASTER_THEN_DOUBLE_GIS(17),
        TAXI_MASTER_AND_DOUBLE_GIS_BY_TM(18);

        private final int code;

        SearchProvider(int code) {
            this.code = code;
        }

        /**
         * Linear scan over values(): fromCode(7) returns DOUBLE_GIS, and a code with no constant,
         * such as 19 or -2, returns UNKNOWN instead of null or an exception.
         */
        public static SearchProvider fromCode(int code) {
            for (SearchProvider suit : SearchProvider.values()) {
                if (suit.getCode() == code) {
                    return suit;
                }
            }
            return UNKNOWN;
        }

        /**
         * Package-private, so code outside address.search can turn a code into a constant but
         * cannot read the code back.
         */
        int getCode() {
            return code;
        }
    }

    private SearchFacade() {
    }

    /**
     * Returns the one shared instance, creating it on the first call. The constructor is private,
     * so this is the only way to obtain one.
     */
    public static SearchFacade getInstance() {
        if (instance == null) {
            instance = new SearchFacade();
        }

        return instance;
    }

    /**
     * The text methods from here to searchInBounds forward their arguments unchanged to
     * AddressSearcher methods with other names. For example, searchPrimary calls
     * searchAddressAndPlaces and searchAll calls searchRankedMatches.
     */
    ArrayList<SuggestedAddress> searchPrimary(String query, StructuredAddress structuredAddressData,
                                                           String additionalData) {
        return sourceContext.searchAddressAndPlaces(query, structuredAddressData, additionalData);
    }

    ArrayList<SuggestedAddress> searchPrimaryOrFallback(String query, StructuredAddress structuredAddressData,
                                                                    String additionalData) {
        return sourceContext.searchMergedResults(query, structuredAddressData, additionalData);
    }

    ArrayList<SuggestedAddress> searchPrimaryThenAll(String query, StructuredAddress structuredAddressData,
                                                        String additionalData) {
        return sourceContext.searchWithSuggestions(query, structuredAddressData, additionalData);
    }

    ArrayList<SuggestedAddress> searchSecondary(String query, StructuredAddress structuredAddressData,
                                                            String additionalData) {
        return sourceContext.searchWithGeoFallback(query, structuredAddressData, additionalData);
    }

    ArrayList<SuggestedAddress> searchSecondaryOrFallback(String query, StructuredAddress structuredAddressData,
                                                                      String additionalData) {
        return sourceContext.searchWithPlaceFallback(query, structuredAddressData, additionalData);
    }

    ArrayList<SuggestedAddress> searchAll(String query, StructuredAddress structuredAddressData) {
        return sourceContext.searchRankedMatches(query, structuredAddressData);
    }

    /**
     * The only text method without a StructuredAddress argument; both strings go to
     * searchByGeocoder.
     */
    ArrayList<SuggestedAddress> searchByQuery(String query, String value) {
        return sourceContext.searchByGeocoder(query, value);
    }

    ArrayList<SuggestedAddress> searchNearby(String query, StructuredAddress structuredAddressData) {
        return sourceContext.searchLocal(query, structuredAddressData);
    }

    ArrayList<SuggestedAddress> searchWithFilter(String query, StructuredAddress structuredAddressData,
                                                             boolean nearby, String predicateFlag) {
        return sourceContext.searchPoints(query, structuredAddressData, nearby, predicateFlag);
    }

    ArrayList<SuggestedAddress> searchByRegion(String query, StructuredAddress structuredAddressData,
                                                           String locationId) {
        return sourceContext.searchWithLocation(query, structuredAddressData, locationId);
    }

    ArrayList<SuggestedAddress> searchInBounds(String query, StructuredAddress structuredAddressData) {
        return sourceContext.searchSuggestions(query, structuredAddressData);
    }

    /**
     * The search radius SearchHelper gives for the provider.
     */
    double getSearchRadius(SearchProvider sourceId) {
        return SearchHelper.getSearchRadius(sourceId);
    }

    /**
     * The position methods from here to searchGeocoder call the SearchChain method of the same
     * name with the same arguments. Behaviour such as the 2GIS fallback or the geocoder sleep is
     * therefore defined in SearchChain.
     */
    ArrayList<SuggestedAddress> searchZenreNixThenAllaLin(LocationPoint pos, double localDistance,
                                                               double distance2GIS) {
        return delegate.searchZenreNixThenAllaLin(pos, localDistance, distance2GIS);
    }

    ArrayList<SuggestedAddress> searchLocalStrict(LocationPoint pos, double distance) {
        return delegate.searchLocalStrict(pos, distance);
    }

    ArrayList<SuggestedAddress> searchLocalThenAllaLin(LocationPoint pos, double localDistance,
                                                          double distance2GIS) {
        return delegate.searchLocalThenAllaLin(pos, localDistance, distance2GIS);
    }

    ArrayList<SuggestedAddress> searchZenreNixAndGeocoder(LocationPoint pos, double distance) {
        return delegate.searchZenreNixAndGeocoder(pos, distance);
    }

    ArrayList<SuggestedAddress> searchZenreNixThenGeocoder(LocationPoint pos, double localDistance) {
        return delegate.searchZenreNixThenGeocoder(pos, localDistance);
    }

    ArrayList<SuggestedAddress> searchYandexAndOffline(LocationPoint pos, double distance) {
        return delegate.searchYandexAndOffline(pos, distance);
    }

    ArrayList<SuggestedAddress> searchLocalAndGeocoder(LocationPoint pos, double distance) {
        return delegate.searchLocalAndGeocoder(pos, distance);
    }

    ArrayList<SuggestedAddress> searchLocalThenGeocoder(LocationPoint pos, double localDistance) {
        return delegate.searchLocalThenGeocoder(pos, localDistance);
    }

    ArrayList<SuggestedAddress> searchFirstAndYandex(LocationPoint pos, double nearDistance, double farDistance) {
        return delegate.searchFirstAndYandex(pos, nearDistance, farDistance);
    }

    ArrayList<SuggestedAddress> searchFirstAndLocal(LocationPoint pos, double nearDistance, double farDistance) {
        return delegate.searchFirstAndLocal(pos, nearDistance, farDistance);
    }

    ArrayList<SuggestedAddress> searchFirstAndGeocoder(LocationPoint pos, double radius) {
        return delegate.searchFirstAndGeocoder(pos, radius);
    }

    ArrayList<SuggestedAddress> searchFirstThenYandex(LocationPoint pos, double nearDistance, double farDistance) {
        return delegate.searchFirstThenYandex(pos, nearDistance, farDistance);
    }

    ArrayList<SuggestedAddress> searchFirstThenGeocoder(LocationPoint pos, double distance) {
        return delegate.searchFirstThenGeocoder(pos, distance);
    }

    ArrayList<SuggestedAddress> searchAllaLin(LocationPoint pos, double searchRadius) {
        return delegate.searchAllaLin(pos, searchRadius);
    }

    ArrayList<SuggestedAddress> searchYandexOnly(LocationPoint pos, double distance) {
        return delegate.searchYandexOnly(pos, distance);
    }

    ArrayList<SuggestedAddress> searchZenreNix(LocationPoint pos, double expandedDistance) {
        return delegate.searchZenreNix(pos, expandedDistance);
    }

    ArrayList<SuggestedAddress> searchLocalDatabase(LocationPoint pos, double distance) {
        return delegate.searchLocalDatabase(pos, distance);
    }

    ArrayList<SuggestedAddress> searchFirstResult(LocationPoint pos, double radius) {
        return delegate.searchFirstResult(pos, radius);
    }

    ArrayList<SuggestedAddress> searchGeocoder(LocationPoint pos) {
        return delegate.searchGeocoder(pos);
    }

    /**
     * From here to the end, calls go back to AddressSearcher, again under different method names.
     */
    ArrayList<SuggestedAddress> searchText(String searchText, StructuredAddress providerContext) {
        return sourceContext.searchCombined(searchText, providerContext);
    }

    ArrayList<SuggestedAddress> searchTextWithAllaLin(String searchText, StructuredAddress providerContext) {
        // Always takes the DOUBLE_GIS radius, whatever provider is configured, and passes it as
        // the offset argument.
        double offset = getSearchRadius(SearchProvider.DOUBLE_GIS);

        return sourceContext.searchWithMunicipalFallback(searchText, providerContext, offset);
    }

    ArrayList<SuggestedAddress> searchTextByCategory(String searchText, StructuredAddress providerContext) {
        return sourceContext.searchLocalThenSuggest(searchText, providerContext);
    }

    ArrayList<SuggestedAddress> searchTextNearby(String searchText, StructuredAddress providerContext,
                                                 String defaultCity) {
        return sourceContext.searchExact(searchText, providerContext, defaultCity);
    }

    /**
     * splitterAddressTypes is passed through unchanged; this facade does not parse it.
     */
    ArrayList<SuggestedAddress> searchTextInRegion(String searchText, StructuredAddress providerContext,
                                                    String splitterAddressTypes) {
        return sourceContext.searchAllSources(searchText, providerContext, splitterAddressTypes);
    }

    ArrayList<SuggestedAddress> searchTextWithOffset(String searchText, StructuredAddress providerContext,
                                                     String defaultCity) {
        // Same 2GIS radius as in searchTextWithAllaLin.
        double offset = getSearchRadius(SearchProvider.DOUBLE_GIS);

        return sourceContext.searchWithCityFallback(searchText, providerContext, offset, defaultCity);
    }

    ArrayList<SuggestedAddress> searchTextFiltered(String searchText, StructuredAddress providerContext,
                                                   String defaultCity) {
        return sourceContext.searchWithSuggestionFallback(searchText, providerContext, defaultCity);
    }
}
