package map;

import android.database.Cursor;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import address.model.LocationPoint;
import address.model.StructuredAddress;
import address.model.SuggestedAddress;
import address.search.SearchFacade;
import address.search.SearchManager;
import address.search.SearchSettings;
import app.cache.AddressCache;
import geocoding.GeocodeRequest;
import app.map.MapSettings;
import io.reactivex.Single;
import order_map.GeoPosition;
import order_map.PinType;
import retrofit2.Call;

/**
 * Shared state of the address search that runs behind the map: the search provider and its
 * settings, the running request (network call and database cursors) that a new input cancels,
 * and the flags the main screen sets while the user moves the map or types an address.
 */
public class MapServiceHelper {

    private static MapServiceHelper instance;

    private final Set<Cursor> openCursors = new HashSet<>();
    private Call<?> activeCall;
    private String pendingQuery;
    private String lastAddress;
    private String selectedStreet;
    private boolean nightMode;
    private boolean autoUpdate;
    private boolean cityMode;
    private boolean queryEmpty = true;
    private boolean searchCompleted;
    private boolean visibleByDefault;
    private boolean touchReleased = true;
    private boolean geocodeRequested;
    private boolean geocoding;
    private boolean addressSelectionLocked;

    public static synchronized MapServiceHelper getInstance() {
        if (instance == null) {
            instance = new MapServiceHelper();
        }
        return instance;
    }

    // ===== search requests =====

    /** Addresses at a point, nearest first, from the configured search provider. */
    public Single<ArrayList<SuggestedAddress>> fetchAsync(LocationPoint point) {
        return Single.fromCallable(() -> SearchManager.getInstance().fetchResults(point));
    }

    /** Addresses at the position the map pin stands on. */
    public Single<ArrayList<SuggestedAddress>> geocode(GeocodeRequest request) {
        return fetchAsync(new LocationPoint(request.getLatitude(), request.getLongitude()));
    }

    /** Text search (or structured search when query is null) for the given pin. */
    public Single<ArrayList<SuggestedAddress>> searchAsync(String query, StructuredAddress address, PinType pinType, String placeId) {
        return Single.fromCallable(() -> {
            synchronized (this) {
                nightMode = false;
                searchCompleted = false;
            }
            ArrayList<SuggestedAddress> result = SearchManager.getInstance().search(query, address, pinType, placeId);
            synchronized (this) {
                searchCompleted = true;
            }
            return result;
        });
    }

    /** Suggestions while the user types; the locality text, when set, narrows the search. */
    public Single<ArrayList<SuggestedAddress>> suggestAddresses(String query, StructuredAddress address, PinType pinType, String locality) {
        String text = query != null && locality != null && !locality.isEmpty() ? query + ", " + locality : query;
        return searchAsync(text, address, pinType, null);
    }

    public synchronized void setActiveCall(Call<?> call) {
        activeCall = call;
    }

    public synchronized void addCursor(Cursor cursor) {
        openCursors.add(cursor);
    }

    public synchronized void removeCursor(Cursor cursor) {
        openCursors.remove(cursor);
    }

    /** Stops the running search: cancels its network call and closes its database cursors. */
    public synchronized void cancelPending() {
        if (activeCall != null) {
            activeCall.cancel();
            activeCall = null;
        }
        for (Cursor cursor : openCursors) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        openCursors.clear();
        pendingQuery = null;
    }

    public synchronized void setPendingQuery(String query) {
        pendingQuery = query;
    }

    public synchronized void resetSuggestions() {
        cancelPending();
        selectedStreet = null;
        searchCompleted = false;
    }

    // ===== search settings =====

    public SearchFacade.SearchProvider getProvider() {
        return SearchManager.getInstance().getSearchSource();
    }

    public boolean isProviderReady() {
        return getProvider() != SearchFacade.SearchProvider.UNKNOWN;
    }

    /** Fewest typed characters that start a search. */
    public int getZoomLevel() {
        return SearchSettings.getMinCharsForSearch();
    }

    public int getMinSearchLength() {
        return getZoomLevel();
    }

    /** Radius around the price position that search results must fall into. */
    public double getRadius() {
        return MapSettings.getInstance().getServiceRadius();
    }

    /** Latitude half-span of the geocoder search box. */
    public double getLatitude() {
        return SearchSettings.getYandexSearchLatOffset();
    }

    /** Longitude half-span of the geocoder search box. */
    public double getLongitude() {
        return SearchSettings.getYandexSearchLonOffset();
    }

    /** Size of the geocoder search box as "lon,lat" spans. */
    public String getDisplaySize() {
        return String.format(Locale.US, "%f,%f", 2 * getLongitude(), 2 * getLatitude());
    }

    /** Centre of the geocoder search box as "lon,lat". */
    public String getCoordinatesString() {
        GeoPosition center = MapSettings.getInstance().getDefaultPosition();
        return String.format(Locale.US, "%f,%f", center.getLongitude(), center.getLatitude());
    }

    public String getMapKey() {
        return AddressCache.getInstance().getStringValue("twogis_search_api_key");
    }

    public String getRegion() {
        return SearchSettings.getTwogisRegionName();
    }

    public boolean isRegionSearchEnabled() {
        return SearchSettings.isTwogisShowRegion();
    }

    /** True when search results are not filtered by the selected city. */
    public boolean isSuggestionFilterDisabled() {
        return !SearchSettings.isFilterAddressesBySelectedCity() && !SearchSettings.isStrictSearchInGoogle();
    }

    /** host:port of the server that answers address requests directly, or an empty string. */
    public String getServerUrl() {
        String address = SearchSettings.getTmAddress();
        return address != null ? address.trim() : "";
    }

    /** Address requests go to the server of the connection settings. */
    public boolean isServiceAvailable() {
        return SearchSettings.isGeocodingDirectToTm() && !getServerUrl().isEmpty();
    }

    // ===== map state =====

    public boolean isMapReady() {
        return MapSettings.getInstance().getMapProvider() != MapSettings.MapProvider.NONE;
    }

    public boolean isGeocodingEnabled() {
        return isProviderReady() && isMapReady();
    }

    public boolean isGeocodeOnMapMoveEnabled() {
        return isGeocodingEnabled() && !cityMode;
    }

    /** The departure being placed on the map lies where orders are taken. */
    public boolean isMapGeocodeAllowed() {
        return MapSettings.getInstance().isAllowed(true);
    }

    /** True when the point lies within the service radius around the map's home position. */
    public boolean isInsideCoverage(LatLng point) {
        int radius = MapSettings.getInstance().getServiceRadius();
        GeoPosition center = MapSettings.getInstance().getDefaultPosition();
        if (point == null || radius <= 0 || !center.hasCoordinates()) {
            return true;
        }
        float[] distance = new float[1];
        Location.distanceBetween(center.getLatitude(), center.getLongitude(), point.latitude, point.longitude, distance);
        return distance[0] <= radius;
    }

    /** The address selection is locked: the map draws no address markers (outside the route mode). Nothing here locks it yet. */
    public synchronized boolean isAddressSelectionLocked() {
        return addressSelectionLocked;
    }

    /** A chosen address fixes the position, so the last known location does not replace it. */
    public synchronized boolean isPositionLocked() {
        return lastAddress != null;
    }

    public synchronized String getLastAddressText() {
        return lastAddress;
    }

    public synchronized void setLastAddress(String address) {
        lastAddress = address;
    }

    public synchronized void setSelectedStreet(String street) {
        selectedStreet = street;
    }

    /** Set while the address input is empty: a running search and its sorting are abandoned. */
    public synchronized boolean isNightMode() {
        return nightMode;
    }

    public synchronized void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public synchronized void setQueryEmpty(boolean queryEmpty) {
        this.queryEmpty = queryEmpty;
        nightMode = queryEmpty;
    }

    public synchronized void setSearchCompleted(boolean searchCompleted) {
        this.searchCompleted = searchCompleted;
    }

    public synchronized boolean isAutoUpdate() {
        return autoUpdate;
    }

    public synchronized void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public synchronized boolean isCityMode() {
        return cityMode;
    }

    public synchronized void setCityMode(boolean cityMode) {
        this.cityMode = cityMode;
    }

    public synchronized void setVisibleByDefault(boolean visibleByDefault) {
        this.visibleByDefault = visibleByDefault;
    }

    public synchronized void setTouchReleased(boolean touchReleased) {
        this.touchReleased = touchReleased;
    }

    /** Set from the moment the map asks for the pin's address until the answer has been applied. */
    public synchronized boolean isGeocoding() {
        return geocoding;
    }

    public synchronized void setGeocoding(boolean geocoding) {
        this.geocoding = geocoding;
    }

    public synchronized void setGeocodeRequested(boolean geocodeRequested) {
        this.geocodeRequested = geocodeRequested;
    }
}
