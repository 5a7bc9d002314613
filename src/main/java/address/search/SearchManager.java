/*
 * Routes address lookups to SearchFacade according to the geocoding source stored in
 * SearchSettings, and post-processes text search results. fetchResults finds addresses near a
 * point: the source picks one facade method and the radius or radii taken from getSearchRadius.
 * search does the same for a text query or structured address. It then drops results outside the
 * active city's zone or the map's default radius, optionally filters by the query term, sorts with
 * AddressSorter's comparator, limits, filters by pin type and clears sortInfo. Both methods return
 * an empty list in place of null.
 */
package address.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import address.model.LocationPoint;
import address.model.StructuredAddress;
import address.model.SuggestedAddress;
import app.events.VirtualServiceManager;
import app.map.MapSettings;
import app.rx.schedulers.DebugLogger;
import app.util.GeoUtils;
import map.MapServiceHelper;
import order_map.GeoPosition;
import order_map.PinType;
import city.City;

public class SearchManager {

    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static SearchManager instance;
    /**
     * The facade is fetched once in the constructor and reused for every later call.
     */
    private final SearchFacade repository;

    private SearchManager() {
        this.repository = SearchFacade.getInstance();
    }

    public static SearchManager getInstance() {
        if (SearchManager.instance == null) {
            SearchManager.instance = new SearchManager();
        }
        return SearchManager.instance;
    }

    /**
     * Sets sortInfo to null on each result after sorting and filtering are finished. Null or empty
     * lists are left alone.
     */
    private void clearParents(ArrayList<SuggestedAddress> addresses) {
        if (addresses != null && !addresses.isEmpty()) {
            for (SuggestedAddress address : addresses) {
                address.sortInfo = null;
            }
        }
    }

    /**
     * The setting is read on every call, so a changed source applies to the next lookup. fromCode
     * turns the stored code into a provider.
     */
    public SearchFacade.SearchProvider getSearchSource() {
        return SearchFacade.SearchProvider.fromCode(SearchSettings.getGeocodingSource());
    }

    /**
     * Each provider value maps to one facade method. The radius comes from getSearchRadius for the
     * provider named in the call. The first case passes no radius, LOCAL passes its own, and some
     * combined cases pass two. An unlisted value, or a null result from the facade, gives an empty
     * list.
     */
    public ArrayList<SuggestedAddress> fetchResults(LocationPoint location) {
        ArrayList<SuggestedAddress> results;
        switch (getSearchSource()) {
            case YANDEX:
                results = this.repository.searchGeocoder(location);
                break;
            case LOCAL:
                results = this.repository.searchZenreNix(location, this.repository.getSearchRadius(SearchFacade.SearchProvider.LOCAL));
                break;
            case TAXI_MASTER:
                results = this.repository.searchLocalDatabase(location, this.repository.getSearchRadius(SearchFacade.SearchProvider.TAXI_MASTER));
                break;
            case LOCAL_THEN_YANDEX:
                results = this.repository.searchZenreNixThenGeocoder(location, this.repository.getSearchRadius(SearchFacade.SearchProvider.LOCAL));
                break;
            case TAXI_MASTER_THEN_YANDEX:
                results = this.repository.searchLocalThenGeocoder(location, this.repository.getSearchRadius(SearchFacade.SearchProvider.TAXI_MASTER));
                break;
            case LOCAL_AND_YANDEX:
                results = this.repository.searchZenreNixAndGeocoder(location, this.repository.getSearchRadius(SearchFacade.SearchProvider.LOCAL));
                break;
            case TAXI_MASTER_AND_YANDEX:
                results = this.repository.searchLocalAndGeocoder(location, this.repository.getSearchRadius(SearchFacade.SearchProvider.TAXI_MASTER));
                break;
            case DOUBLE_GIS:
                results = this.repository.searchAllaLin(location, this.repository.getSearchRadius(SearchFacade.SearchProvider.DOUBLE_GIS));
                break;
            case GOOGLE:
                results = this.repository.searchYandexOnly(location, this.repository.getSearchRadius(SearchFacade.SearchProvider.GOOGLE));
                break;
            case TM_GEO_SERVICE:
                results = this.repository.searchFirstResult(location, this.repository.getSearchRadius(SearchFacade.SearchProvider.TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_THEN_YANDEX:
                results = this.repository.searchFirstThenGeocoder(location, this.repository.getSearchRadius(SearchFacade.SearchProvider.TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                // The two radii are passed in the same order as the provider names appear in the
                // constant.
                results = this.repository.searchFirstAndLocal(location,
                        this.repository.getSearchRadius(SearchFacade.SearchProvider.TM_GEO_SERVICE),
                        this.repository.getSearchRadius(SearchFacade.SearchProvider.TAXI_MASTER));
                break;
            case TM_GEO_SERVICE_AND_YANDEX:
                results = this.repository.searchFirstAndGeocoder(location, this.repository.getSearchRadius(SearchFacade.SearchProvider.TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_AND_GOOGLE:
                results = this.repository.searchFirstAndYandex(location,
                        this.repository.getSearchRadius(SearchFacade.SearchProvider.TM_GEO_SERVICE),
                        this.repository.getSearchRadius(SearchFacade.SearchProvider.GOOGLE));
                break;
            case TAXI_MASTER_AND_GOOGLE:
                results = this.repository.searchYandexAndOffline(location, this.repository.getSearchRadius(SearchFacade.SearchProvider.GOOGLE));
                break;
            case TM_GEO_SERVICE_THEN_GOOGLE:
                results = this.repository.searchFirstThenYandex(location,
                        this.repository.getSearchRadius(SearchFacade.SearchProvider.TM_GEO_SERVICE),
                        this.repository.getSearchRadius(SearchFacade.SearchProvider.GOOGLE));
                break;
            case LOCAL_THEN_DOUBLE_GIS:
                results = this.repository.searchZenreNixThenAllaLin(location,
                        this.repository.getSearchRadius(SearchFacade.SearchProvider.LOCAL),
                        this.repository.getSearchRadius(SearchFacade.SearchProvider.DOUBLE_GIS));
                break;
            case TAXI_MASTER_THEN_DOUBLE_GIS:
                results = this.repository.searchLocalThenAllaLin(location,
                        this.repository.getSearchRadius(SearchFacade.SearchProvider.TAXI_MASTER),
                        this.repository.getSearchRadius(SearchFacade.SearchProvider.DOUBLE_GIS));
                break;
            case TAXI_MASTER_AND_DOUBLE_GIS_BY_TM:
                results = this.repository.searchLocalStrict(location, this.repository.getSearchRadius(SearchFacade.SearchProvider.TAXI_MASTER));
                break;
            default:
                results = new ArrayList<>();
                break;
        }
        if (results == null) {
            results = new ArrayList<>();
        }
        return results;
    }

    /**
     * query may be null when a structured location is given. pinType is used only by the final
     * filterByMode step, and extra reaches only the facade methods that take it.
     */
    public ArrayList<SuggestedAddress> search(String query, StructuredAddress location, PinType pinType, String extra) {
        ArrayList<SuggestedAddress> addresses;
        switch (getSearchSource()) {
            case YANDEX:
                addresses = this.repository.searchInBounds(query, location);
                break;
            case LOCAL:
                addresses = this.repository.searchNearby(query, location);
                break;
            case TAXI_MASTER:
                // TAXI_MASTER and TAXI_MASTER_AND_GOOGLE share searchWithFilter and differ only in
                // its boolean argument.
                addresses = this.repository.searchWithFilter(query, location, false, extra);
                break;
            case LOCAL_THEN_YANDEX:
                addresses = this.repository.searchTextByCategory(query, location);
                break;
            case TAXI_MASTER_THEN_YANDEX:
                addresses = this.repository.searchTextFiltered(query, location, extra);
                break;
            case LOCAL_AND_YANDEX:
                addresses = this.repository.searchText(query, location);
                break;
            case TAXI_MASTER_AND_YANDEX:
                addresses = this.repository.searchTextInRegion(query, location, extra);
                break;
            case DOUBLE_GIS:
                addresses = this.repository.searchAll(query, location);
                break;
            case GOOGLE:
                // This source receives text only. When query is null, withFallbackText builds it
                // from the location's city and street.
                addresses = this.repository.searchByQuery(withFallbackText(query, location), extra);
                break;
            case TM_GEO_SERVICE:
                addresses = this.repository.searchByRegion(query, location, extra);
                break;
            case TM_GEO_SERVICE_THEN_YANDEX:
                addresses = this.repository.searchSecondaryOrFallback(query, location, extra);
                break;
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                addresses = this.repository.searchPrimaryOrFallback(query, location, extra);
                break;
            case TM_GEO_SERVICE_AND_YANDEX:
                addresses = this.repository.searchPrimaryThenAll(query, location, extra);
                break;
            case TM_GEO_SERVICE_AND_GOOGLE:
                addresses = this.repository.searchPrimary(query, location, extra);
                break;
            case TAXI_MASTER_AND_GOOGLE:
                addresses = this.repository.searchWithFilter(query, location, true, extra);
                break;
            case TM_GEO_SERVICE_THEN_GOOGLE:
                addresses = this.repository.searchSecondary(query, location, extra);
                break;
            case LOCAL_THEN_DOUBLE_GIS:
                addresses = this.repository.searchTextWithAllaLin(query, location);
                break;
            case TAXI_MASTER_THEN_DOUBLE_GIS:
                addresses = this.repository.searchTextWithOffset(query, location, extra);
                break;
            case TAXI_MASTER_AND_DOUBLE_GIS_BY_TM:
                addresses = this.repository.searchTextNearby(query, location, extra);
                break;
            default:
                addresses = new ArrayList<>();
                break;
        }
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        // Keep only addresses inside the active city's area (or the configured radius); street entries always stay
        City activeCity = VirtualServiceManager.getInstance().getActiveAddress();
        // With no active city, no zone filtering happens at all.
        if (activeCity != null) {
            City.Coordinates center = activeCity.getCoordinates();
            // A valid city center defines the zone, and GeoUtils.isInsideOrderZone tests each
            // result against it.
            if (center != null && center.isValid()) {
                List<SuggestedAddress> locationFiltered = new ArrayList<>();
                for (SuggestedAddress address : addresses) {
                    // && binds tighter than ||, so the test reads (has location and inside zone)
                    // or street type. A street entry without coordinates is therefore kept.
                    if (address != null && address.hasLocation() &&
                            GeoUtils.isInsideOrderZone(address.getLatitude(), address.getLongitude(), center)
                            || address != null && address.isStreetType()) {
                        locationFiltered.add(address);
                    }
                }
                // The list object from the facade is emptied and refilled in place rather than
                // replaced.
                addresses.clear();
                addresses.addAll(locationFiltered);
            } else {
                // Without a usable city center, the map's default position and the map service
                // radius form a substitute zone. If the position has no coordinates or the radius
                // is not positive, nothing is filtered.
                GeoPosition geoPosition = MapSettings.getInstance().getDefaultPosition();
                double filterRadius = MapServiceHelper.getInstance().getRadius();
                if (geoPosition.hasCoordinates() && filterRadius > 0.0) {
                    // The radius is truncated to int, so 1500.9 becomes 1500.
                    City.Coordinates usedCenter = new City.Coordinates(
                            geoPosition.getLatitude(), geoPosition.getLongitude(), (int) filterRadius);
                    List<SuggestedAddress> radiusFiltered = new ArrayList<>();
                    for (SuggestedAddress address : addresses) {
                        if (address != null && address.hasLocation() &&
                                GeoUtils.isInsideOrderZone(address.getLatitude(), address.getLongitude(), usedCenter)
                                || address != null && address.isStreetType()) {
                            radiusFiltered.add(address);
                        }
                    }
                    addresses.clear();
                    addresses.addAll(radiusFiltered);
                }
            }
        }
        if (addresses != null && !addresses.isEmpty()) {
            // Either setting turns on filtering by the term AddressSorter.extractSearchTerm takes
            // from the upper-cased query. With no query the term is "".
            if (SearchSettings.isFilterAddressesBySelectedCity() ||
                    SearchSettings.isStrictSearchInGoogle()) {
                String searchTerm = query != null
                        ? AddressSorter.extractSearchTerm(query.toUpperCase())
                        : "";
                addresses = AddressSorter.filterAddresses(addresses, searchTerm);
            }
            // The comparator gets the query or, without one, the location's house and city joined
            // by a space. Hyphens become spaces before the comparator sees the text.
            String queryText = query != null
                    ? query
                    : (location != null ? location.getHouse() + " " + location.getCity() : "");
            Comparator<SuggestedAddress> comparator =
                    AddressSorter.createComparator(addresses, queryText.replace("-", " "));
            try {
                // A SearchCanceledException from sorting is logged and gives an empty list. An
                // IllegalArgumentException returns the list as it stands, skipping the limit,
                // pin-type filter and sortInfo clearing below.
                Collections.sort(addresses, comparator);
            } catch (SearchCanceledException exception) {
                DebugLogger.getInstance().logException(exception);
                return new ArrayList<>();
            } catch (IllegalArgumentException exception) {
                return addresses;
            }
            // Only free-text searches without a structured location are cut down by
            // AddressSorter.limitResults.
            if (location == null && query != null) {
                addresses = AddressSorter.limitResults(addresses);
            }
            addresses = AddressSorter.filterByMode(addresses, pinType);
            this.clearParents(addresses);
        }
        // Keeps the no-null contract if an AddressSorter step returned null.
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        return addresses;
    }

    /**
     * Builds "city street" from location only when query is null and the street is non-empty, so
     * city "Springfield" and street "Oak" give "Springfield Oak". Otherwise query is returned as
     * given, possibly null.
     */
    private String withFallbackText(String query, StructuredAddress location) {
        if (query == null && location != null) {
            String street = location.getStreet();
            if (street != null && !street.isEmpty()) {
                query = String.format("%1$s %2$s", location.getCity(), street);
            }
        }
        return query;
    }
}
