/*
 * Deletes osmdroid's tile cache directory on disk through a lazily created shared instance; the
 * work runs only when the returned Completable is subscribed, on whatever scheduler the caller
 * picks.
 */
package tiles;

import java.io.File;

import io.reactivex.Completable;

import org.osmdroid.config.Configuration;

/**
 * Deletes the map tiles cached on disk.
 */
public class TileCacheManager {
    private static TileCacheManager instance;

    public static synchronized TileCacheManager getInstance() {
        if (instance == null) {
            instance = new TileCacheManager();
        }
        return instance;
    }

    public Completable clearCache() {
        return Completable.fromAction(() -> delete(Configuration.getInstance().getOsmdroidTileCache()));
    }

    /**
     * Children go first because a directory that still has entries is not removed; a null or
     * missing path returns at once.
     */
    private static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
