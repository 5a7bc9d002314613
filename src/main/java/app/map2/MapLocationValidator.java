/*
 * Decides whether the draft's first address is acceptable for ordering. Missing data (no draft, no
 * first point, or coordinates both zero) counts as valid. If the active city has a valid area with
 * a positive radius, the result is whether the address lies inside that city. Otherwise the
 * address must be near the current location, except that when placing by map the check is made
 * only if a default position with coordinates exists and the service radius is positive.
 */
package app.map2;

import android.location.Location;

import app.events.VirtualServiceManager;
import app.order3.OrderDraft;
import app.address2.AddressBeforeCreating;
import app.util.GeoUtils;
import order_map.GeoPosition;
import city.City;

public class MapLocationValidator {

    public boolean isValidLocation(OrderDraft draft, boolean isPlacingByMap, double taxiServiceRadius) {
        if (draft == null) {
            return true;
        }

        AddressBeforeCreating address = draft.getFirstPoint();
        if (address == null) {
            return true;
        }

        // Only exactly 0 for both latitude and longitude is treated as absent; a point on either
        // axis alone still counts.
        boolean isAddressCoordsPresent = address.getLatitude() != 0 || address.getLongitude() != 0;
        if (!isAddressCoordsPresent) {
            return true;
        }

        City activeCity = VirtualServiceManager.getInstance().getActiveAddress();

        boolean isActiveCityPresent = activeCity != null;
        boolean isActiveCityGeoPresent = isActiveCityPresent && activeCity.getGeo() != null;
        boolean isActiveCityGeoValid = isActiveCityGeoPresent && activeCity.getGeo().isValid();
        // Each flag requires the previous one, so the radius flag alone implies the others.
        boolean isActiveCityRadiusValid = isActiveCityGeoValid && activeCity.getGeo().getRadius() > 0;

        // A city with a valid area takes precedence over the other checks
        if (isActiveCityGeoPresent && isActiveCityGeoValid && isActiveCityRadiusValid) {
            // Wraps the coordinates in a Location only to pass them to GeoUtils; the provider name
            // is unused here.
            Location addressLocation = new Location("");
            addressLocation.setLatitude(address.getLatitude());
            addressLocation.setLongitude(address.getLongitude());

            return GeoUtils.isInsideCity(addressLocation, activeCity, false);
        }

        if (isPlacingByMap) {
            GeoPosition price = app.map.MapSettings.getInstance().getDefaultPosition();

            // taxiServiceRadius only gates the check; its value is not passed to the distance test
            // below.
            boolean isPriceCoordsPresent = price != null && price.hasCoordinates() && taxiServiceRadius > 0;
            if (isPriceCoordsPresent) {
                return GeoUtils.isNearCurrentLocation(address.getLatitude(), address.getLongitude());
            }
            return true;
        }

        // Not placing by map and no usable city area: the proximity check always applies.
        return GeoUtils.isNearCurrentLocation(address.getLatitude(), address.getLongitude());
    }
}
