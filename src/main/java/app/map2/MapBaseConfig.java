package app.map2;

import app.map.MapManager;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class MapBaseConfig {

    // Tile size scaled to the screen density
    protected static final int tileSize = 768 * TaxophoneApplication.instance().getResources().getDisplayMetrics().densityDpi / 480;
    /**
     * Computed once when the class loads, so later zoom changes in MapManager are not picked up.
     */
    protected static final int minZoom = MapManager.getInstance().getMaxZoom();
    protected static final int maxZoom = MapManager.getInstance().getMinZoom();

}
