package order_map;

/**
 * A point that a chat message shares: the driver's location sent as coordinates.
 */
public class ChatLocation {
    private final double latitude;
    private final double longitude;

    public ChatLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
