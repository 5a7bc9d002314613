/*
 * Holds a latitude/longitude pair with a millisecond timestamp and converts it to LatLng2. The
 * no-arg constructor stamps the current clock time, the coordinate constructor leaves the
 * timestamp at 0, and the GeoPosition constructor copies that position's id into the timestamp.
 */
package address.model;

import geo.LatLng2;

import order_map.GeoPosition;

public class LocationPoint {

    public LocationPoint() {
        this.timestamp = System.currentTimeMillis();
    }

    public LocationPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LocationPoint(GeoPosition geoPosition) {
        this.latitude = geoPosition.getLatitude();
        this.longitude = geoPosition.getLongitude();
        this.timestamp = geoPosition.getId();
    }

    public LatLng2 toLatLng() {
        return new LatLng2(getLatitude(), getLongitude());
    }

    //region private
    private long timestamp;

    private double latitude; //широта
    private double longitude; //долгота
    //endregion

    //region public
    public long getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Needs both coordinates nonzero, so a point on the equator or on the prime meridian counts as
     * having none.
     */
    public boolean hasCoordinates() {
        return this.latitude != 0 && this.longitude != 0;
    }
    //endregion
}
