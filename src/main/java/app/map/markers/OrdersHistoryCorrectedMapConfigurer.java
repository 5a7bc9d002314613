/*
 * Configures the map for the order-history marker layer, with geocoding from both the map position
 * and the current position turned off, and centers it on the default position from MapSettings. It
 * matches OrdersHistoryMapConfigurer except that coordinate correction is turned on here.
 */
package app.map.markers;

import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

import app.map.MapSettings;
import order_map.GeoPosition;
import order_map.MapLayer;

public class OrdersHistoryCorrectedMapConfigurer extends MapHost {

    @Override
    protected void configureMap(MapViewBase.MapViewListener listener) {
        // With no map view, nothing is configured and setInitialized is not called.
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapLayer.ORDERS_HISTORY);

            mapView.setListener(listener);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setDisplayType(MapViewBase.MapDisplayType.CREATE_ORDER);
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.setShouldUseGeocoding(false);


            GeoPosition initialPosition = MapSettings.getInstance().getDefaultPosition();
            mapView.setMapInitialPosition(initialPosition);
            mapView.setInitialized();
        }

    }
}
