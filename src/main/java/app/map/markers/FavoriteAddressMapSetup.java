/*
 * Configures a visible map for picking a favourite address: moving it selects the departure pin,
 * geocoding and coordinate correction are on, and it always starts at the default map position.
 */
package app.map.markers;

import app.map.MapSettings;
import order_map.PinType;

import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

/**
 * Sets up the map for selecting a favorite address.
 */
public class FavoriteAddressMapSetup extends MapHost {

    @Override
    protected void configureMap(MapViewBase.MapViewListener listener) {
        // Without a view there is no provider map, so setup is skipped.
        if (mapView == null) return;

        mapView.setListener(listener);
        // Map displaying settings
        mapView.setDisplayType(MapViewBase.MapDisplayType.FAVORITE_ADDRESS);
        mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(true);
        mapView.setMapVisible(true);

        // Initial map position
        mapView.setMapInitialPosition(MapSettings.getInstance().getDefaultPosition());
        mapView.setInitialized();
    }
}
