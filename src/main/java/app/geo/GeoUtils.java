package app.geo;

import android.location.Location;

import app.settings.ServiceSettings;

import cities.City;

public class GeoUtils {
    /**
     * Returns kilometres: distanceTo gives metres, divided by 1000.
     */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        Location location = new Location("");
        location.setLatitude(lat1);
        location.setLongitude(lng1);
        Location location2 = new Location("");
        location2.setLatitude(lat2);
        location2.setLongitude(lng2);
        return location.distanceTo(location2) / 1000.0d;
    }

    public static boolean isNearCurrentLocation(double latitude, double longitude) {
        // Radius setting is in kilometres, converted to metres; 5 gives 5000.0.
        double maxDistance = ServiceSettings.getTaxiServiceRadius() * 1000.0d;
        // A radius of zero or less disables the check, so every point counts as near.
        if (maxDistance <= 0.0d) {
            return true;
        }
        app.map.MapSettings instance = app.map.MapSettings.getInstance();
        try {
            float[] results = new float[1];
            Location.distanceBetween(instance.getLatitude(), instance.getLongitude(), latitude, longitude, results);
            return ((double) results[0]) <= maxDistance;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * radius must be in metres, the unit distanceBetween reports; the edge counts as inside.
     */
    public static boolean isWithinRadius(double latitude, double longitude, double centerLatitude, double centerLongitude, double radius) {
        try {
            float[] results = new float[1];
            Location.distanceBetween(centerLatitude, centerLongitude, latitude, longitude, results);
            return ((double) results[0]) <= radius;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The zone radius is in metres and is turned into kilometres to match distanceKm; 2500 gives
     * 2.5. A null zone or non-positive radius is outside, and the boundary itself is outside.
     */
    public static boolean isInsideOrderZone(double latitude, double longitude, City.Coordinates coordinates) {
        return coordinates != null && coordinates.getRadius() > 0 && distanceKm(latitude, longitude, coordinates.getLatitude(), coordinates.getLongitude()) < ((double) coordinates.getRadius()) / 1000.0d;
    }
}
