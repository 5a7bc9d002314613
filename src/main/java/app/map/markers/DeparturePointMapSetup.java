/*
 * Configures the map for choosing the departure point: moving the map selects the departure pin,
 * and geocoding and coordinate correction are on. The start position comes from the first order
 * address, the device location or the location state's current position, in that order; with a
 * deep link enabled it is the drop-off point instead.
 */
package app.map.markers;

import android.location.Location;

import order.OrderManager;

import app.address2.AddressBeforeCreating;
import app.location.nearby.LocationState;
import app.promo.PromoManager;
import order_map.GeoPosition;
import order_map.PinType;

import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

/**
 * Sets up the map for selecting the departure point.
 */
public class DeparturePointMapSetup extends MapHost {

    /** Gets default place for addresses on map. */
    private GeoPosition defaultPosition() {
        // Falls through three sources in order and returns whatever the last one gives when the
        // first two are missing.
        final AddressBeforeCreating addressBeforeCreating = OrderManager.getInstance().getFirstAddress();
        final Location location = LocationState.getInstance().getLocation();
        GeoPosition position = null;
        if (addressBeforeCreating != null && addressBeforeCreating.hasLocation())
            position = new GeoPosition(addressBeforeCreating.getLatitude(), addressBeforeCreating.getLongitude());
        else if (location != null)
            position = new GeoPosition(location.getLatitude(), location.getLongitude());
        else
            position = LocationState.getInstance().getCurrentPosition();

        return position;
    }

    @Override
    protected void configureMap(MapViewBase.MapViewListener listener) {
        if (mapView != null) {
            mapView.setListener(listener);
            // Map displaying settings
            mapView.setDisplayType(MapViewBase.MapDisplayType.CREATE_ORDER);
            mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.setShouldUseGeocoding(true);
            // Here the view is marked initialized before its start position is set, the reverse of
            // the order-creation setup.
            mapView.setInitialized();

            // Initial position: departure point or user location, otherwise the drop-off point if it has a location
            if (!PromoManager.getInstance().isDeepLinkEnabled()) {
                mapView.setMapInitialPosition(defaultPosition());
            } else {
                final AddressBeforeCreating end = OrderManager.getInstance().getDropoffPoint();
                // With a deep link but no located drop-off point, no start position is set at all.
                if (end != null && end.hasLocation()) {
                    mapView.setMapInitialPosition(new GeoPosition(end.getLatitude(), end.getLongitude()));
                }
            }
        }
    }
}
