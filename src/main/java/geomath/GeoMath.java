/*
 * Finds the point halfway between two coordinates along the great circle and returns it as an
 * Android Location or as a GeoPosition, both built from the same interpolation.
 */
package geomath;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import order_map.GeoPosition;

/**
 * Points halfway between two coordinates along the great circle.
 */
public class GeoMath {

    private static LatLng middle(double lat1, double lon1, double lat2, double lon2) {
        // Fraction 0.5 gives the midpoint; for example (0,0) and (0,90) give (0,45).
        return SphericalUtil.interpolate(new LatLng(lat1, lon1), new LatLng(lat2, lon2), 0.5);
    }

    public static Location getMiddleLocation(double lat1, double lon1, double lat2, double lon2) {
        LatLng middle = middle(lat1, lon1, lat2, lon2);
        // Only latitude and longitude are set on it.
        Location location = new Location("");
        location.setLatitude(middle.latitude);
        location.setLongitude(middle.longitude);
        return location;
    }

    public static GeoPosition getMiddlePosition(double lat1, double lon1, double lat2, double lon2) {
        LatLng middle = middle(lat1, lon1, lat2, lon2);
        return new GeoPosition(middle.latitude, middle.longitude);
    }
}
