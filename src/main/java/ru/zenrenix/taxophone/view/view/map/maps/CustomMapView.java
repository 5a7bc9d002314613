package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import org.osmdroid.tileprovider.tilesource.ITileSource;

import app.map.MapSettings;

/**
 * Map drawn from the tile server set in the custom map source setting.
 */
public class CustomMapView extends OnlineOsmMapView {

    public CustomMapView(Context context) {
        super(context);
    }

    @Override
    protected ITileSource getTileSource() {
        return MapSettings.getInstance().getPrimaryLayer();
    }
}
