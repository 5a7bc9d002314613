package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import org.osmdroid.views.MapView;

/**
 * Custom tile server map with the tile provider set up for the offline map library.
 */
public class OfflineCustomMapView extends CustomMapView {

    public OfflineCustomMapView(Context context) {
        super(context);
    }

    @Override
    protected void applyTileSource(MapView mapView) {
        mapView.setTileSource(getTileSource());
        configureTileProvider();
    }
}
