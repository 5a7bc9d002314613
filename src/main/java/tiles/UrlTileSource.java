package tiles;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Online tile source whose tile address is built by the subclass from a URL template.
 */
public abstract class UrlTileSource extends OnlineTileSourceBase {

    protected UrlTileSource(String name, int minZoomLevel, int maxZoomLevel, int tileSizePixels,
                            String imageFilenameEnding, String... baseUrl) {
        super(name, minZoomLevel, maxZoomLevel, tileSizePixels, imageFilenameEnding, baseUrl);
    }

    public abstract String getTileUrl(long pMapTileIndex);

    @Override
    public String getTileURLString(long pMapTileIndex) {
        return getTileUrl(pMapTileIndex);
    }
}
