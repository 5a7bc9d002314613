package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;

/**
 * OSM map that downloads its tiles as they are shown, scaled to the screen density. The base
 * {@link OsmMapView} configures the tile provider for the offline map library instead.
 */
public class OnlineOsmMapView extends OsmMapView {

    public OnlineOsmMapView(Context context) {
        super(context);
    }

    /** Tile source this map shows. */
    protected ITileSource getTileSource() {
        return TileSourceFactory.MAPNIK;
    }

    @Override
    protected void applyTileSource(MapView mapView) {
        mapView.setTileSource(getTileSource());
        mapView.setTilesScaledToDpi(true);
        mapView.setUseDataConnection(true);
    }
}
