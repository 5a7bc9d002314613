package ru.zenrenix.taxophone.provider.cacheable_tile_provider;

import org.osmdroid.config.Configuration;

import java.io.File;

import io.reactivex.Completable;

/**
 * The map tiles stored on the device by the tile providers.
 */
public class CacheableTileProvider {

    /** Deletes the stored tiles, so that they are loaded again for the current settings. */
    public static Completable clearTiles() {
        return Completable.fromAction(() -> deleteContents(Configuration.getInstance().getOsmdroidTileCache()));
    }

    public static Completable clearCache() {
        return clearTiles();
    }

    private static void deleteContents(File dir) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
