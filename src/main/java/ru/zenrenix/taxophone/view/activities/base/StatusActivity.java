/*
 * Answers location-driven questions for screens: which city the device is nearest to, whether it
 * lies outside the current city, whether that city is in the list from getCities(true), and which
 * other companies serve it. Most checks start from findNearestItem, which picks the nearest city
 * to the location state's last fix, or falls back to the virtual service manager's current city
 * when there is no fix. A latitude or longitude of exactly zero counts as no location throughout.
 * The resumed flag follows onResume and onPause so callers can ask whether the screen is in the
 * foreground.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import app.events.VirtualServiceManager;
import app.util.GeoUtils;
import app.location.nearby.LocationState;

import city.City;
import company.Company;

import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * Base helpers for location-related checks:
 * nearest city lookup, favorites lookup, alternative companies.
 */
public class StatusActivity extends PermissionsActivity {

    /**
     * False until the first onResume; true between onResume and onPause.
     */
    private boolean resumed;

    /**
     * Falls back to the current city when no nearest city is found; true only when more than one
     * company is available there.
     */
    protected boolean hasMultipleNearby() {
        City nearby = findNearestItem();
        if (nearby == null) nearby = VirtualServiceManager.getInstance().getCurrentCity();
        if (nearby == null) return false;

        List<Company> nearbyList = VirtualServiceManager.getInstance().getAvailableCompanies(nearby);
        return nearbyList != null && nearbyList.size() > 1;
    }

    /**
     * A null or empty list makes this false rather than true, so an unknown list never reports
     * "not favorite".
     */
    protected boolean isCurrentNotFavorite() {
        if (!isFarFromCurrent()) return false;
        City current = findNearestItem();
        List<City> favs = VirtualServiceManager.getInstance().getCities(true);
        if (favs == null || favs.isEmpty()) return false;
        return !favs.contains(current);
    }

    protected boolean isNotFavorite(City item) {
        List<City> favs = VirtualServiceManager.getInstance().getCities(true);
        if (favs == null || favs.isEmpty()) return false;
        return !favs.contains(item);
    }

    /**
     * True only when the device is outside the current city, a company is selected, the nearest
     * city is not among that company's enabled cities, and at least two companies serve the
     * nearest city; with one such company, getSingleAlternative applies instead.
     */
    protected boolean hasAlternatives() {
        if (!isFarFromCurrent()) return false;
        Company alt = VirtualServiceManager.getInstance().getSelectedCompany();
        if (alt == null) return false;
        City current = findNearestItem();
        if (current == null) return false;

        // filterEnabledItems returns null for a null list, which counts as not containing the city.
        List<City> enabled = filterEnabledItems(alt.getCities());
        boolean contains = enabled != null && enabled.contains(current);
        if (contains) return false;

        List<Company> nearby = getCurrentRoutes();
        return nearby.size() >= 2;
    }

    /**
     * Filters null values and disabled {@link City} objects.
     */
    private List<City> filterEnabledItems(List<City> items) {
        // Null or empty input is returned unchanged, so a null list comes back as null, not an
        // empty list.
        if (items == null || items.isEmpty()) return items;
        List<City> filtered = new ArrayList<>();
        for (City item : items) {
            if (item != null && item.isEnabled()) filtered.add(item);
        }
        return filtered;
    }

    /**
     * Searches the getCities(false) list in three passes of falling priority: a case-insensitive
     * name match flagged primary, then any case-insensitive name match, then plain equality. For
     * example, with a non-primary "Kazan" listed before a primary "kazan", the second is returned.
     */
    protected City findMatchingFavorite() {
        if (!isFarFromCurrent()) return null;

        City targetRegion = findNearestItem();
        if (targetRegion == null) return null;

        List<City> favorites = VirtualServiceManager.getInstance().getCities(false);
        if (favorites == null || favorites.isEmpty()) return null;

        for (City favorite : favorites) {
            if (favorite.getName().equalsIgnoreCase(targetRegion.getName()) && favorite.isPrimary()) {
                return favorite;
            }
        }

        for (City favorite : favorites) {
            if (favorite.getName().equalsIgnoreCase(targetRegion.getName())) {
                return favorite;
            }
        }

        // Reached only when no entry shares the name, so this matches by equals alone.
        if (favorites.contains(targetRegion)) return targetRegion;
        return null;
    }

    /**
     * Returns the item itself when it is in the getCities(true) list, otherwise null, including
     * when that list is null or empty.
     */
    protected City findActiveItem(City item) {
        List<City> favorites = VirtualServiceManager.getInstance().getCities(true);
        if (favorites == null || favorites.isEmpty()) return null;
        return favorites.contains(item) ? item : null;
    }

    /**
     * Same conditions as hasAlternatives, but requires exactly one company for the nearest city
     * and returns it.
     */
    protected Company getSingleAlternative() {
        if (!isFarFromCurrent()) return null;

        Company routes = VirtualServiceManager.getInstance().getSelectedCompany();
        if (routes == null) return null;

        City current = findNearestItem();
        if (current == null) return null;

        List<City> enabledNearby = filterEnabledItems(routes.getCities());
        if (enabledNearby.contains(current)) return null;

        List<Company> options = getCurrentRoutes();
        if (options.size() != 1) return null;

        return options.get(0);
    }

    /**
     * @return {@code true} if the given item differs from the current one,
     * or is missing while the location is known.
     */
    protected boolean isCurrentChanged(City item) {
        // For example, a null item with a valid fix gives true, a null item without a fix gives
        // false, and a non-null item is compared by equals with the current city, giving false
        // when there is no current city.
        if (item == null && hasValidLocation()) return true;
        City current = VirtualServiceManager.getInstance().getCurrentCity();
        return current != null && item != null && !current.equals(item);
    }

    /**
     * @return {@code true} if current location is known and lies outside the current city.
     */
    protected boolean isFarFromCurrent() {
        // With a known current city the fix is tested against its bounds; without one,
        // GeoUtils.isNearCurrentLocation decides.
        if (!hasValidLocation()) return false;

        Location location = LocationState.getInstance().getLocation();
        if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) return false;

        City current = VirtualServiceManager.getInstance().getCurrentCity();
        if (current != null) {
            return !GeoUtils.isInsideCity(location, current, false);
        }

        return !GeoUtils.isNearCurrentLocation(location.getLatitude(), location.getLongitude());
    }

    /**
     * @return {@code true} if current location is available.
     */
    protected boolean hasValidLocation() {
        Location location = LocationState.getInstance().getLocation();
        return location != null && location.getLatitude() != 0 && location.getLongitude() != 0;
    }

    /**
     * @return {@code true} if no enabled city of the selected company has such name.
     */
    protected boolean isNameAvailable(String item) {
        // False also results when the name is empty or no company or cities are known, so false
        // does not always mean the name is taken; null, disabled and unnamed cities are skipped.
        if (item == null || item.isEmpty()) return false;
        Company associated = VirtualServiceManager.getInstance().getSelectedCompany();
        if (associated == null) return false;

        List<City> nearby = associated.getCities();
        if (nearby == null || nearby.isEmpty()) return false;

        for (City nearbyVtm : nearby) {
            if (nearbyVtm == null || !nearbyVtm.isEnabled() || nearbyVtm.getName() == null) continue;
            if (nearbyVtm.getName().equalsIgnoreCase(item)) return false;
        }
        return true;
    }

    /**
     * With a usable fix the nearest city comes from the full getCities(false) list; otherwise the
     * current city is used, which may be null.
     */
    private City findNearestItem() {
        City nearbyVtm = null;
        Location location = LocationState.getInstance().getLocation();
        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            List<City> cities = VirtualServiceManager.getInstance().getCities(false);
            nearbyVtm = LocationState.getInstance().findNearestPoint(latitude, longitude, cities);
        } else {
            nearbyVtm = VirtualServiceManager.getInstance().getCurrentCity();
        }
        return nearbyVtm;
    }

    /**
     * The nearest city may be null here and is passed on as is.
     */
    private List<Company> getCurrentRoutes() {
        City nearbyVtm = findNearestItem();
        return VirtualServiceManager.getInstance().getCompaniesForCity(nearbyVtm);
    }

    /**
     * Creates intent to open the initial screen with the given favorite id.
     */
    protected Intent createFavoriteIntent(long favoriteId) {
        // setFlags replaces any flags rather than adding to them; the favorite id travels under
        // the extra key "FAVORITE_ID".
        Intent intent = new Intent(this, InitialActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("FAVORITE_ID", favoriteId);
        return intent;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
    }

    public boolean isScreenResumed() {
        return resumed;
    }
}
