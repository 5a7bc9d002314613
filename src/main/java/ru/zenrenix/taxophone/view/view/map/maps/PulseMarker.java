package ru.zenrenix.taxophone.view.view.map.maps;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * The ring that pulses around the departure on the OSM map; it grows while its colour fades.
 */
public class PulseMarker extends Marker {

    // Diameter of the ring, in pixels.
    private int size;

    public PulseMarker(MapView mapView) {
        super(mapView);
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
