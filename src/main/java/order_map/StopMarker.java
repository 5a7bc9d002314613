package order_map;

import com.google.android.gms.maps.model.LatLng;

/**
 * Map marker of a bus stop; remembers which stop it shows.
 */
public class StopMarker extends MapMarkerDescriptor {
    private final long stopId;

    public StopMarker(long stopId, LatLng position) {
        this.stopId = stopId;
        setPosition(position);
    }

    public long getStopId() {
        return stopId;
    }
}
