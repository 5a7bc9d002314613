package app.map2;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class MapBaseConfig {

    // Tile size scaled to the screen density
    protected static final int tileSize = 768 * TaxophoneApplication.instance().getResources().getDisplayMetrics().densityDpi / 480;
    /**
     * Computed once when the class loads, so later zoom changes in the map settings are not picked up.
     */
    protected static final int minZoom = app.map.MapSettings.getInstance().getMinZoom();
    protected static final int maxZoom = app.map.MapSettings.getInstance().getMaxZoom();

}
