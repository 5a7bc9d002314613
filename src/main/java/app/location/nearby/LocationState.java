/*
 * Keeps one shared object that holds the last device location, a saved copy of it, an update
 * timestamp and two flags, and passes the remaining queries on to LocationSettingsStore,
 * LocationFeatures and NearbyPointFinder. A fix stored with setLocation can be copied by
 * saveLocation and brought back by restoreLocation. Without a held location, getLastPosition falls
 * back to NearbyPointFinder.
 */
package app.location.nearby;

import android.location.Location;

import order_map.GeoPosition;

import java.util.List;

import app.address2.AddressBeforeCreating;
import location.LocationFeatures;
import location.LocationSettingsStore;
import city.City;

//синглтон обертка над геолокацией, с дополнительными функциями для работы c posntion
public class LocationState {
    /**
     * Created on the first getInstance call; every later call returns this same object.
     */
    private static LocationState instance;

    private Location location;
    private long timestamp;
    private boolean active = true;
    private boolean enabled;
    private Location savedLocation;

    public static LocationState getInstance() {
        if (instance == null){
            instance = new LocationState();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns every field to its starting value, with active back to true and enabled back to
     * false. Flags kept in LocationSettingsStore stay as they are.
     */
    public void reset() {
        location = null;
        timestamp = 0;
        active = true;
        enabled = false;
        savedLocation = null;
    }

    /**
     * Only sets the auto-navigation block flag in the settings store.
     */
    public void blockAutoNavigation() {
        LocationSettingsStore.blockAutoNavigation();
    }

    public void clearSavedLocation() {
        savedLocation = null;
    }

    public City findNearestPoint(double latitude, double longitude, List<City> regions) {
        return NearbyPointFinder.findNearestPoint(latitude, longitude, regions);
    }

    public City findPointForLocation(AddressBeforeCreating loc, boolean isCityCenter) {
        return NearbyPointFinder.findPointForLocation(loc, isCityCenter);
    }

    public Location getLocation() {
        return location;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isOnline() {
        return LocationFeatures.isGpsLocationEnabled();
    }

    public GeoPosition getCurrentPosition() {
        return NearbyPointFinder.getCurrentPosition();
    }

    /**
     * Returns the auto-navigation block flag from the settings store, which is the same flag that
     * blockAutoNavigation sets.
     */
    public boolean isLocationFresh() {
        return LocationSettingsStore.isAutoNavigationBlocked();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True once the clock is more than one hour (3600 * 1000 = 3,600,000 ms) past the value stored
     * by setLastUpdate. For example, a stored 1,000,000 ms makes this true from 4,600,001 ms on.
     */
    public boolean isExpired() {
        long now = System.currentTimeMillis();
        return now > LocationSettingsStore.getSettingsDialogTimeout() + 3600 * 1000;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Each of these four checks reads the version again, so a version outside 0 to 3 makes all
     * four return false.
     */
    public boolean isStateTwo() {
        return LocationFeatures.getLocationApiVersion() == 2;
    }

    public boolean isStateOne() {
        return LocationFeatures.getLocationApiVersion() == 1;
    }

    public boolean isStateZero() {
        return LocationFeatures.getLocationApiVersion() == 0;
    }

    public boolean isStateThree() {
        return LocationFeatures.getLocationApiVersion() == 3;
    }

    public void resetTimestamp() {
        timestamp = 0;
    }

    /**
     * Builds a fresh Location and copies only latitude and longitude, so the time and accuracy of
     * the saved fix are not carried over. With no saved copy, the current location is kept
     * unchanged.
     */
    public void restoreLocation() {
        if (savedLocation != null) {
            this.location = new Location("");
            this.location.setLatitude(savedLocation.getLatitude());
            this.location.setLongitude(savedLocation.getLongitude());
        }
    }

    /**
     * Does the same copy in the other direction. With no current location, the earlier saved copy
     * stays.
     */
    public void saveLocation() {
        if (location != null) {
            savedLocation = new Location("");
            savedLocation.setLatitude(location.getLatitude());
            savedLocation.setLongitude(location.getLongitude());
        }
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Writes the time into the store value that isExpired measures from.
     */
    public void setLastUpdate(long lastTimeNavigationListenerAdded) {
        LocationSettingsStore.setSettingsDialogTimeout(lastTimeNavigationListenerAdded);
    }

    public void updateTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }

    public void resetState() {
        LocationSettingsStore.setAutoNavigationFlag();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean hasLocation() {
        return location != null;
    }

    /**
     * Depends only on the enabled field, not on the GPS check that isOnline uses.
     */
    public boolean isLocationDisabled() {
        return !enabled;
    }

    /**
     * The last known device position, or the selected city's centre (map default) without one.
     */
    public GeoPosition getLastPosition() {
        return location != null ? new GeoPosition(location.getLatitude(), location.getLongitude()) : getCurrentPosition();
    }
}
