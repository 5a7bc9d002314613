/*
 * Turns the map values stored in app.map2.MapSettings into ready-to-use values for the map: tile
 * sources, a provider from the MapProvider enum, a start zoom and position, zoom bounds and the
 * service radius. Raw stored values are corrected on read. The provider number is forced into the
 * enum's range, zoom 0 becomes 16 and other zooms are clamped only when limits are on, and
 * coordinate strings fall back to 0. isAllowed combines the current order draft from OrderManager
 * with the service radius through the validator this object holds. The enabled flag is the only
 * state that callers set.
 */
package app.map;

import order_map.GeoPosition;

import order.OrderManager;

import app.map2.CustomMapFactory;
import app.map2.AllaLinMapFactory;
import app.map2.MapLocationValidator;

import org.osmdroid.tileprovider.tilesource.ITileSource;

import app.rx.schedulers.DebugLogger;
import settings.AppSettings;

public class MapSettings {

    /**
     * Built on the first getInstance call; every later call returns the same object.
     */
    private static MapSettings instance;
    /**
     * Held for the life of this object and used only by isAllowed.
     */
    private final MapLocationValidator cache = new MapLocationValidator();
    /**
     * Starts false and changes only through setEnabled; nothing in this class reads it.
     */
    private boolean enabled;

    public static MapSettings getInstance() {
        return instance != null ? instance : (instance = new MapSettings());
    }

    public ITileSource getSecondaryLayer() {
        return AllaLinMapFactory.createSource();
    }

    /**
     * Returns zoom unchanged when limits are off. With limits on, for example max 18 and min 3: 20
     * becomes 18, 1 becomes 3 and 10 stays 10.
     */
    private int clampZoom(int zoom) {
        if (isClamped()) {
            int max = getMaxZoom();
            int min = getMinZoom();
            if (zoom > max) {
                zoom = max;
            } else if (zoom < min) {
                zoom = min;
            }
        }
        return zoom;
    }

    public ITileSource getPrimaryLayer() {
        return CustomMapFactory.createSource();
    }

    public MapProvider getMapProvider() {
        int type = app.map2.MapSettings.getMapType();
        // The stored number is clamped into the enum's ten positions. For example -1 selects NONE
        // and 15 selects DOUBLE_GIS_VECTOR (index 9).
        if (type < 0) {
            type = 0;
        }
        if (type > MapProvider.values().length - 1) {
            type = MapProvider.values().length - 1;
        }
        try {
            return MapProvider.values()[type];
        } catch (ArrayIndexOutOfBoundsException e) {
            DebugLogger.getInstance().logException(e);
            return MapProvider.NONE;
        }
    }

    public int getZoom() {
        int zoom = app.map2.MapSettings.getMapZoom();
        // Zero is read as unset and replaced by 16 without clamping, so 16 is returned even when
        // the limits exclude it.
        if (zoom == 0) {
            zoom = 16;
        } else {
            zoom = clampZoom(zoom);
        }
        return zoom;
    }

    public String getMapKey() {
        return app.map2.MapSettings.getCustomMapSource();
    }

    /**
     * Each coordinate falls back to 0 on its own, so a bad latitude still keeps a valid longitude.
     */
    public GeoPosition getDefaultPosition() {
        GeoPosition position = new GeoPosition();
        position.setLongitude(getLongitude());
        position.setLatitude(getLatitude());
        return position;
    }

    public double getLatitude() {
        String lat = app.map2.MapSettings.getMapLatitude();
        // A null string skips parsing and returns 0 without logging. Only unparseable text is
        // logged. For example "55.75" gives 55.75 and "abc" gives 0.
        if (lat != null) {
            try {
                return Double.parseDouble(lat);
            } catch (NullPointerException | NumberFormatException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
        return 0;
    }

    public int getMaxZoom() {
        return app.map2.MapSettings.getMaxZoom();
    }

    public double getLongitude() {
        String lon = app.map2.MapSettings.getMapLongitude();
        if (lon != null) {
            try {
                return Double.parseDouble(lon);
            } catch (NullPointerException | NumberFormatException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
        return 0;
    }

    public int getMinZoom() {
        return app.map2.MapSettings.getMinZoom();
    }

    public int getServiceRadius() {
        return app.map2.MapSettings.getTaxiServiceRadius();
    }

    /**
     * Reads the order draft again on each call, so the answer follows the order being edited. The
     * flag is passed to the validator unchanged.
     */
    public boolean isAllowed(boolean extra) {
        return cache.isValidLocation(
                OrderManager.getInstance().getOrderDraft(),
                extra,
                getServiceRadius());
    }

    /**
     * The departure pin shows how soon a crew can arrive: only where orders are taken, and not in
     * the compact build that leaves crew hints out.
     */
    public boolean shouldShowCrewInfo(boolean extra) {
        return isAllowed(extra) && !AppSettings.getInstance().isCompactMode();
    }

    /** Tiles that go beyond street level, so tiny areas need no widening. */
    public boolean hasDetailedTiles() {
        // Zoom 19 or higher counts as detailed; 18 does not.
        return getMaxZoom() > 18;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isOffline() {
        return app.map2.MapSettings.isOfflineMapLibraryEnabled();
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public boolean isClamped() {
        return app.map2.MapSettings.isMapZoomLimitsEnabled();
    }

    /**
     * Stored values select a provider by position, so reordering or inserting constants changes
     * which provider existing settings pick.
     */
    public enum MapProvider {
        NONE,
        YANDEX,
        YANDEX_PUBLIC,
        OSM,
        CUSTOM,
        DOUBLE_GIS,
        GOOGLE,
        YANDEX_SATELLITE,
        GOOGLE_SATELLITE,
        DOUBLE_GIS_VECTOR;
    }
}
