package order_map;

import com.google.android.gms.maps.model.LatLng;

/**
 * Класс ддя хранения маркера с привязкой к таймштампу
 */
public class TimestampedMarker extends MapMarkerDescriptor {

    /**
     * Identity of the marker; equality uses only this value.
     */
    private final long timestamp;


    /**
     * Stored but not read anywhere in this class.
     */
    private final boolean highlighted;

    public TimestampedMarker(final double latitude, final double longitude, final boolean highlighted, final long timestamp) {
        super();
        setPosition(new LatLng(latitude, longitude));
        this.highlighted = highlighted;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }


    /**
     * Markers with the same timestamp are equal regardless of position; hashCode is derived
     * from the timestamp as well, so it follows this rule.
     */
    @Override
    public boolean equals(final Object obj) {

        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (obj instanceof TimestampedMarker) {
            return ((TimestampedMarker) (obj)).timestamp == timestamp;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return (int) (timestamp ^ (timestamp >>> 32));
    }

}
