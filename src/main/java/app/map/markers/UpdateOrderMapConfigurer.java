/*
 * Configures the map for updating an existing order. It sets the update-order display type,
 * coordinate correction and geocoding, and disables picking an address by dragging. It then
 * chooses the marker layer and the starting center from the current order and related managers.
 * The layer depends on the order's state and on whether crews are shown. The center follows a
 * priority chain that ends in the active city's center and then the stored device coordinates, and
 * AssignedOrderMapConfigurer reuses that chain as its fallback.
 */
package app.map.markers;

import android.location.Location;

import order.OrderManager;

import java.util.List;

import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

import app.orders.OrderListManager;
import app.address2.AddressBeforeCreating;
import app.events.VirtualServiceManager;
import app.map.MapSettings;
import app.order3.Order;
import order_map.GeoPosition;
import order_map.MapLayer;
import order_map.PinType;
import app.util.GeoUtils;
import city.City;
import app.crew5.AssignedCrew;

public class UpdateOrderMapConfigurer extends MapHost {

    /**
     * Like the other configurers, it marks the map ready to draw its markers.
     */
    @Override
    protected void configureMap(MapViewBase.MapViewListener listener) {
        if (mapView != null) {
            mapView.setListener(listener);
            mapView.setDisplayType(MapViewBase.MapDisplayType.UPDATE_ORDER);
            mapView.setShouldUseCoordinatesCorrection(true);

            mapView.setAddressTypeToSelectByMoving(PinType.NONE);

            // The layer is picked once here, from the state at configuration time.
            mapView.setMarkersDisplayingType(getMarkersDisplayingType());

            mapView.setMapInitialPosition(getInitialMapPosition());
            mapView.setShouldUseGeocoding(true);
            mapView.setInitialized();
        }
    }

    /**
     * With no current order, the crews layer is used when crews are shown and the ripple
     * otherwise. A state of waiting_confirm gives the crews layer, and new gives the ripple
     * whether or not the order is valid. A null, empty or other state falls through to the
     * crews-shown check, so an order in any other state with crews hidden gets the ripple.
     */
    protected MapLayer getMarkersDisplayingType() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null && OrderListManager.getInstance().isCrewsShown()) {
            return MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
        }

        if (order != null) {
            String orderState = order.getState();

            if (orderState != null && !orderState.isEmpty()) {
                if (order.isValid() && orderState.equals("new")) {
                    return MapLayer.RIPPLE_ANIMATION;
                }

                if ("waiting_confirm".equals(orderState)) {
                    return MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
                }

                if ("new".equals(orderState)) {
                    return MapLayer.RIPPLE_ANIMATION;
                }
            }
        }

        if (OrderListManager.getInstance().isCrewsShown()) {
            return MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
        }

        return MapLayer.RIPPLE_ANIMATION;
    }

    /**
     * Tries these in order: the active bid's location, the midpoint of the first and last route
     * points when both have a location, the first route point, the first address from
     * OrderManager, the active city center, then the stored device coordinates. It may return
     * null, and the last two fallbacks apply only when there is no located active bid.
     */
    GeoPosition getInitialMapPosition() {
        AddressBeforeCreating firstAddress = OrderManager.getInstance().getFirstAddress();
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        GeoPosition initialMapPosition = null;

        if (currentOrder != null && currentOrder.getActiveBid() != null && currentOrder.getActiveBid().hasLocation()) {
            AssignedCrew activeBid = currentOrder.getActiveBid();

            if (activeBid == null) {
                List<AssignedCrew> assignedCrewList = OrderListManager.getInstance().getAssignedCrews();
                if (assignedCrewList != null && assignedCrewList.size() > 0) {
                    AssignedCrew firstAssignedCrew = assignedCrewList.get(0);

                    if (firstAssignedCrew.hasLocation()) {
                        initialMapPosition = new GeoPosition(firstAssignedCrew);
                    } else if (firstAddress != null && firstAddress.hasLocation()) {
                        initialMapPosition = new GeoPosition(firstAddress);
                    }
                } else {
                    if (firstAddress != null && firstAddress.hasLocation()) {
                        initialMapPosition = new GeoPosition(firstAddress);
                    }
                }
            } else {
                initialMapPosition = new GeoPosition(activeBid);
            }
        } else {
            if (currentOrder != null && currentOrder.getFirstRoutePoint() != null && currentOrder.getFirstRoutePoint().hasLocation()
                    && currentOrder.getLastRoutePoint() != null && currentOrder.getLastRoutePoint().hasLocation()) {

                GeoPosition midPoint = GeoUtils.midpoint(currentOrder.getFirstRoutePoint().getLatitude(), currentOrder.getFirstRoutePoint().getLongitude(),
                        currentOrder.getLastRoutePoint().getLatitude(), currentOrder.getLastRoutePoint().getLongitude());

                initialMapPosition = new GeoPosition(midPoint.getLatitude(), midPoint.getLongitude());
            } else if (currentOrder != null && currentOrder.getFirstRoutePoint() != null
                    && currentOrder.getFirstRoutePoint().hasLocation()) {

                initialMapPosition = new GeoPosition(currentOrder.getFirstRoutePoint());
            } else if (firstAddress != null && firstAddress.hasLocation()) {
                initialMapPosition = new GeoPosition(firstAddress);
            }

            if (initialMapPosition == null) {
                initialMapPosition = getCurrentTripPoint();
            }

            if (initialMapPosition == null) {
                initialMapPosition = getDevicePoint();
            }
        }

        return initialMapPosition;
    }

    /**
     * Returns the center of the active city from VirtualServiceManager, or null when there is none
     * or it lacks coordinates.
     */
    private GeoPosition getCurrentTripPoint() {
        City address = VirtualServiceManager.getInstance().getActiveAddress();

        if (address != null) {
            City.Coordinates info = address.getCenter();
            if (info != null && info.hasCoordinates()) {
                return new GeoPosition(info.getLatitude(), info.getLongitude());
            }
        }

        return null;
    }

    private GeoPosition getDevicePoint() {
        MapSettings mapSettingsParams = MapSettings.getInstance();
        double lat = mapSettingsParams.getLatitude();
        double lng = mapSettingsParams.getLongitude();

        // A zero coordinate counts as unset, so latitude 0 with longitude 30 yields null.
        if (lat != 0 && lng != 0) {
            return new GeoPosition(lat, lng);
        } else {
            return null;
        }
    }
}
