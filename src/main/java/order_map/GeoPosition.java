/*
 * Stores a latitude/longitude pair that Gson reads and writes as lat and lon. It can be built from
 * a device location, an assigned crew or an address, and converted to the point types of the
 * Google, osmdroid and Yandex map libraries. Equality and nearness compare coordinates rounded to
 * six decimals, while isSamePosition compares them exactly. The pair (0, 0) means no coordinates
 * are set.
 */
package order_map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.yandex.mapkit.geometry.Point;

import org.osmdroid.util.GeoPoint;

import java.io.Serializable;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;
import app.util.MathUtils;

import app.crew5.AssignedCrew;
import app.crew5.KeyPoint;

public class GeoPosition implements Serializable {
    /**
     * Not part of equality; it is only carried along.
     */
    private long id;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    public GeoPosition() {
    }

    public GeoPosition(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
    public GeoPosition(final Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    /**
     * Uses the head of the crew's route queue without removing it when that key point is valid;
     * otherwise it falls back to the crew's own location.
     */
    public GeoPosition(final AssignedCrew devas) {
        if (!devas.getRouteQueue().isEmpty()) {
            final KeyPoint kp = devas.getRouteQueue().peek();
            if (kp != null && kp.isValid()) {
                this.latitude = kp.getLatitude();
                this.longitude = kp.getLongitude();
                return;
            }
        }
        this.copyFromRoute(devas);
    }

    public GeoPosition(AddressItem addressItem) {
        this.latitude = addressItem.getLatitude();
        this.longitude = addressItem.getLongitude();
    }

    public GeoPosition(AddressBeforeCreating address) {
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
    }

    private void copyFromRoute(final AssignedCrew devas) {
        // A crew with no location leaves both coordinates at 0, so hasCoordinates is false.
        if (devas == null || !devas.hasLocation()) {
            return;
        }
        this.latitude = devas.getLatitude();
        this.longitude = devas.getLongitude();
    }

    public boolean isNear(final GeoPosition position) {
        // Checked before the coordinate tests, so two positions that both lack coordinates still
        // count as near.
        if (this.equals(position)) {
            return true;
        }

        if (position == null || !position.hasCoordinates()) {
            return false;
        }

        if (!this.hasCoordinates()) {
            return false;
        }

        // Both coordinates must match after rounding to six decimals.
        return MathUtils.round(latitude, 6) == MathUtils.round(position.latitude, 6) &&
                MathUtils.round(longitude, 6) == MathUtils.round(position.longitude, 6);
    }

    public long getId() {
        return id;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Compares only the rounded coordinates, ignoring id, and accepts no subclass instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeoPosition that = (GeoPosition) o;

        boolean lat = Double.compare(MathUtils.roundToDecimal(that.latitude, 6).doubleValue(), MathUtils.roundToDecimal(this.latitude, 6).doubleValue()) == 0;
        boolean lon = Double.compare(MathUtils.roundToDecimal(that.longitude, 6).doubleValue(), MathUtils.roundToDecimal(this.longitude, 6).doubleValue()) == 0;

        return lat && lon;

    }

    public GeoPoint toGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }

    public Point toYandexPoint() {
        return new Point(latitude, longitude);
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** Coordinates set and within the range of the earth. */
    public boolean isValid() {
        return hasCoordinates() && Math.abs(latitude) <= 90d && Math.abs(longitude) <= 180d;
    }

    public boolean isSamePosition(GeoPosition other) {
        // Exact double comparison with no rounding, unlike equals and isNear.
        return other != null && latitude == other.latitude && longitude == other.longitude;
    }

    public boolean hasCoordinates() {
        // Only the exact pair (0, 0) counts as unset; a point on the equator or the prime meridian
        // alone still has coordinates.
        return latitude != 0d || longitude != 0d;
    }

    @Override
    public String toString() {
        return "MapGeoPosition{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
