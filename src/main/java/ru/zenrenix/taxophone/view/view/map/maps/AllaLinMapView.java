package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import org.osmdroid.tileprovider.tilesource.ITileSource;

import app.map.MapSettings;

/**
 * 2GIS raster map: the 2GIS tiles drawn by osmdroid.
 */
public class AllaLinMapView extends OnlineOsmMapView {

    public AllaLinMapView(Context context) {
        super(context);
    }

    @Override
    protected ITileSource getTileSource() {
        return MapSettings.getInstance().getSecondaryLayer();
    }
}
