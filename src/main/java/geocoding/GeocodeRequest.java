package geocoding;

import order_map.GeoPosition;

/**
 * A request to find the address at a map position, stamped with the time it was made so that a
 * late answer can be told apart from a newer one.
 */
public class GeocodeRequest {

    private final double latitude;
    private final double longitude;
    private final long requestTime;

    public GeocodeRequest(GeoPosition position) {
        latitude = position.getLatitude();
        longitude = position.getLongitude();
        requestTime = position.getId();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRequestTime() {
        return requestTime;
    }
}
