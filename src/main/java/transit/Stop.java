/*
 * A transit stop read from JSON: name, id and coordinates, with getters and same-value aliases
 * such as getId and getLatitude.
 */
package transit;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Stop {

    @SerializedName("name")
    private String name;

    @SerializedName("stop_id")
    private long stopId;

    @SerializedName("lat")
    private double lat;

    @SerializedName("lon")
    private double lon;

    public long getStopId() {
        return stopId;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getName() {
        return name;
    }

    /**
     * Treats exactly (0, 0) as missing, so a stop at lat 0.0 and lon 0.0 reports false, while
     * (0.0, 12.5) reports true.
     */
    public boolean hasCoordinates() {
        return (lat != 0.0 || lon != 0.0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Stop stop = (Stop) o;
        return getStopId() == stop.getStopId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getStopId());
    }

    public long getId() {
        return stopId;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public boolean isValid() {
        return hasCoordinates();
    }
}
