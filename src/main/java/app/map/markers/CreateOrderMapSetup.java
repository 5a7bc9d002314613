/*
 * Configures the order-creation map: special transport history markers, no geocoding, coordinate
 * correction on, and a start position taken from the address draft's item when it has a location,
 * otherwise the default map position from MapSettings.
 */
package app.map.markers;

import freight.FreightOrder;
import order.OrderManager;

import app.address2.AddressItem;
import app.map.MapSettings;
import order_map.GeoPosition;
import order_map.MapLayer;

import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

/**
 * Sets up the map for order creation with special transport history markers.
 */
public class CreateOrderMapSetup extends MapHost {

    @Override
    protected void configureMap(MapViewBase.MapViewListener listener) {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapLayer.SPECIAL_TRANSPORT_HISTORY);
            mapView.setListener(listener);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setDisplayType(MapViewBase.MapDisplayType.CREATE_ORDER);
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.setShouldUseGeocoding(false);

            final FreightOrder draft = OrderManager.getInstance().getAddressDraft();

            final AddressItem addressItem;
            // The assignment inside the condition runs only when a draft exists; a draft without
            // an address item, or an item without a location, falls back to the default position.
            if (draft != null && (addressItem = draft.getAddressItem()) != null && addressItem.hasLocation()) {
                mapView.setMapInitialPosition(new GeoPosition(addressItem.getLatitude(), addressItem.getLongitude()));
            } else {
                mapView.setMapInitialPosition(MapSettings.getInstance().getDefaultPosition());
            }

            // The view is marked initialized only after its start position has been set.
            mapView.setInitialized();
        }
    }
}
