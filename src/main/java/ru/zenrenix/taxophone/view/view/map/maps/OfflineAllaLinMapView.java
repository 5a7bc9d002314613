package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import org.osmdroid.views.MapView;

/**
 * 2GIS raster map with the tile provider set up for the offline map library.
 */
public class OfflineAllaLinMapView extends AllaLinMapView {

    public OfflineAllaLinMapView(Context context) {
        super(context);
    }

    @Override
    protected void applyTileSource(MapView mapView) {
        mapView.setTileSource(getTileSource());
        configureTileProvider();
    }
}
