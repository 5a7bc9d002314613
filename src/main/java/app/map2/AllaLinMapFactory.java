/*
 * Builds a URL tile source from four base URL templates that share the zoom range and tile size in
 * MapBaseConfig. Each tile URL is formatted from whichever template getBaseUrl returns, filled
 * with the tile's x, y and zoom and a map version string taken from the app's string resources.
 */
package app.map2;

import org.osmdroid.util.MapTileIndex;

import tiles.UrlTileSource;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class AllaLinMapFactory extends MapBaseConfig {

    public static AllaLinTileSource createSource() {
        return new AllaLinTileSource(
                "2GisMap",
                minZoom,
                maxZoom,
                tileSize,
                ".png",
                "https://tile1.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s",
                "https://tile2.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s",
                "https://tile3.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s",
                "https://tile4.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s"
        );
    }

    public static class AllaLinTileSource extends UrlTileSource {
        AllaLinTileSource(String name, int minZoomLevel, int maxZoomLevel, int tileSizePixels, String imageFilenameEnding, String... baseUrl) {
            super(name, minZoomLevel, maxZoomLevel, tileSizePixels, imageFilenameEnding, baseUrl);
        }

        /**
         * Read again from resources on every tile URL request, not cached.
         */
        private String getMapVersion() {
            return TaxophoneApplication.instance().getString(R.string.double_gis_maps_version);
        }

        @Override
        public String getTileUrl(long pMapTileIndex) {
            // Positional placeholders map to x, y, zoom and version; for x=5, y=3, zoom=4 the
            // template yields "...tiles?x=5&y=3&z=4&v=" followed by the version string.
            return String.format(
                    getBaseUrl(),
                    MapTileIndex.getX(pMapTileIndex),
                    MapTileIndex.getY(pMapTileIndex),
                    MapTileIndex.getZoom(pMapTileIndex),
                    getMapVersion()
            );
        }
    }
}
