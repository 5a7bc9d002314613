/*
 * Builds a tile source whose single URL template comes from the cached custom map source setting,
 * using the zoom range and tile size in MapBaseConfig.
 */
package app.map2;

import org.osmdroid.util.MapTileIndex;

import tiles.UrlTileSource;

public class CustomMapFactory extends MapBaseConfig {

    public static CustomTileSource createSource() {
        // Read once per createSource call, so a changed setting only applies to sources created
        // afterwards.
        String mapSource = MapSettings.getCustomMapSource();

        return new CustomTileSource(
                "CustomMap",
                minZoom,
                maxZoom,
                tileSize,
                ".png",
                mapSource
        );
    }

    public static class CustomTileSource extends UrlTileSource {
        CustomTileSource(String name, int minZoomLevel, int maxZoomLevel, int tileSizePixels, String imageFilenameEnding, String... baseUrl) {
            super(name, minZoomLevel, maxZoomLevel, tileSizePixels, imageFilenameEnding, baseUrl);
        }

        @Override
        public String getTileUrl(long pMapTileIndex) {
            // Arguments go in zoom, x, y order, so the template must expect that order;
            // "%1$s/%2$s/%3$s" with zoom 4, x 5, y 3 gives "4/5/3".
            return String.format(
                    getBaseUrl(),
                    MapTileIndex.getZoom(pMapTileIndex),
                    MapTileIndex.getX(pMapTileIndex),
                    MapTileIndex.getY(pMapTileIndex)
            );
        }
    }
}
