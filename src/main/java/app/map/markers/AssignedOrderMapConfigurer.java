/*
 * Sets up the map for an order taken from the order bundle. It installs the listener, turns on
 * coordinate correction and disables picking an address by dragging. It then shows the
 * assigned-tech work-address layer in the create-order display type and centers the map on the
 * bundle's first address. When the bundle has no usable address, it falls back to the parent
 * class's initial-position chain.
 */
package app.map.markers;

import order.OrderManager;

import java.util.List;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

import app.address2.AddressItem;
import order_map.GeoPosition;
import order_map.PinType;
import order_map.MapLayer;

public class AssignedOrderMapConfigurer extends UpdateOrderMapConfigurer {

    @Override
    protected void configureMap(MapViewBase.MapViewListener listener) {
        if (mapView == null) {
            return;
        }

        mapView.setListener(listener);
        mapView.setShouldUseCoordinatesCorrection(true);

        mapView.setAddressTypeToSelectByMoving(PinType.NONE);

        mapView.setMarkersDisplayingType(MapLayer.WORK_ADDRESS_WITH_ASSIGNED_TECH);

        GeoPosition geoPosition = getBundleStartPoint();
        mapView.setMapInitialPosition(geoPosition);

        mapView.setDisplayType(MapViewBase.MapDisplayType.CREATE_ORDER);
        mapView.setInitialized();
    }

    /**
     * Falls back to getInitialMapPosition, which may itself return null, when the bundle, its
     * address list or its first entry is missing. For example, a bundle with three addresses
     * centers on the first one.
     */
    private GeoPosition getBundleStartPoint() {
        OrderBundle bundle = OrderManager.getInstance().getBundle();

        if (bundle == null) {
            return getInitialMapPosition();
        }

        List<AddressItem> addresses = bundle.getAddresses();

        if (addresses == null || addresses.isEmpty()) {
            return getInitialMapPosition();
        }

        AddressItem startPoint = addresses.get(0);

        if (startPoint == null) {
            return getInitialMapPosition();
        }

        GeoPosition geoPosition = new GeoPosition();
        geoPosition.setLatitude(startPoint.getLatitude());
        geoPosition.setLongitude(startPoint.getLongitude());

        return geoPosition;
    }
}
