/*
 * Geographic helpers: distances, midpoints, headings, bounds-based centers, random nearby points
 * and zone checks. Several methods read shared singletons, namely OrderManager for the current
 * order and draft, OrderHistoryManager for the selected history entry, and two MapSettings classes
 * for the default position and taxi service radius, so their results depend on app state at call
 * time. getCurrentLocation picks the point that updateDistances measures crews against, and
 * getRouteTarget centers on a history order's track and addresses through findCenter. Distances
 * are in metres unless a method says kilometres.
 */
package app.util;

import android.animation.TypeEvaluator;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import app.address2.AddressItem;
import app.map.MapSettings;
import order.OrderManager;
import app.order3.Order;
import app.order3.OrderDraft;
import app.rx.schedulers.DebugLogger;

import city.City;

import app.crew5.AssignedCrew;

import order_map.GeoPosition;

import orderhistory.OrderHistoryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

public class GeoUtils {

    /**
     * Evaluator for ValueAnimator that interpolates linearly between two LatLng coordinates.
     */
    public static class LatLngEvaluator implements TypeEvaluator<LatLng> {

        @Override
        public LatLng evaluate(float fraction, LatLng start, LatLng end) {
            // Each coordinate moves linearly with the fraction: latitude 10 to 20 at fraction 0.25
            // gives 10 + 10 × 0.25 = 12.5.
            double lat = (end.latitude - start.latitude) * fraction + start.latitude;
            double lng = (end.longitude - start.longitude) * fraction + start.longitude;
            return new LatLng(lat, lng);
        }

    }


    /**
     * Haversine distance on a sphere of radius 6371 km, rounded to whole kilometres before
     * widening back to double; points one degree of latitude apart give about 111.19 km, returned
     * as 111.
     */
    public static double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
        final int R = 6371; // Radius of the earth

        double latDistance = Math.toRadians(lat1 - lat2);
        double lonDistance = Math.toRadians(lng1 - lng2);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return (int) Math.round(R * c);
    }

    /**
     * Sets each crew's distance in metres from the point getCurrentLocation picks with the same
     * two flags; a null list or no reference point leaves all distances untouched.
     */
    public static void updateDistances(List<AssignedCrew> assignedCrews, boolean distNeighbors,
                                       boolean centerFromWayPoint) {
        if (assignedCrews == null) return;
        Location currentLoc = getCurrentLocation(distNeighbors, centerFromWayPoint);
        if (currentLoc == null) {
            return;
        }

        for (AssignedCrew assignedCrew : assignedCrews) {
            Location carLocation = new Location("");
            carLocation.setLatitude(assignedCrew.getLatitude());
            carLocation.setLongitude(assignedCrew.getLongitude());
            float distance = carLocation.distanceTo(currentLoc);
            assignedCrew.setDistance(distance);
        }
    }

    /**
     * Generates random location within radius around given location.
     *
     * @param location                    Center around which new random location will be generated.
     * @param randomPointMaxDistanceMeter Maximum distance in meters from center to new location.
     * @return New random location or null if input location is empty.
     */
    public static Location randomNearby(Location location, double randomPointMaxDistanceMeter) {
        // A latitude or longitude of exactly 0.0 is treated as no location.
        if (location == null || location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
            return null;
        }

        double x0 = location.getLongitude();
        double y0 = location.getLatitude();

        Random random = new Random();

        // Convert radius from meters to degrees.
        double rd = randomPointMaxDistanceMeter / 111320.0;

        double u = random.nextDouble();
        double v = random.nextDouble();
        // The square root of u spreads points evenly over the disk's area instead of crowding them
        // at the center; for 1113.2 m, rd is 0.01 degrees, so w lies between 0 and 0.01.
        double w = rd * Math.sqrt(u);
        double t = 2 * Math.PI * v;
        double x = w * Math.cos(t);
        double y = w * Math.sin(t);

        // Adjust the x-coordinate for the shrinking of the east-west distances.
        double xp = x / Math.cos((Math.toRadians(y0)));

        // At latitude 60 the cosine is 0.5, so an east-west offset of 0.01 degrees becomes 0.02
        // degrees of longitude.
        double nx = x0 + xp;
        double ny = y0 + y;

        Location degreePoint = new Location(location);
        degreePoint.setLatitude(ny);
        degreePoint.setLongitude(nx);
        return degreePoint;
    }

    /**
     * Keeps the smallest latitude for SOUTH, largest for NORTH, largest longitude for EAST and
     * smallest for WEST. Null entries are skipped, ties keep the earlier point because comparisons
     * are strict, and a null, empty or all-null array gives null.
     */
    public static LatLng findExtreme(GeoPosition[] points, Direction direction) {
        LatLng result = null;
        if (points == null || points.length <= 0) return null;
        for (GeoPosition point : points) {
            if (point == null) continue;
            switch (direction) {
                case SOUTH:
                    if (result == null || point.getLatitude() < result.latitude) {
                        result = new LatLng(point.getLatitude(), point.getLongitude());
                    }
                    break;
                case NORTH:
                    if (result == null || point.getLatitude() > result.latitude) {
                        result = new LatLng(point.getLatitude(), point.getLongitude());
                    }
                    break;
                case EAST:
                    if (result == null || point.getLongitude() > result.longitude) {
                        result = new LatLng(point.getLatitude(), point.getLongitude());
                    }
                    break;
                case WEST:
                    if (result == null || point.getLongitude() < result.longitude) {
                        result = new LatLng(point.getLatitude(), point.getLongitude());
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Two or more entries give the center of the bounding box over the non-null points; one entry
     * gives its own coordinates. Any exception while building, such as from a null single entry,
     * is logged and null returned.
     */
    public static LatLng findCenter(GeoPosition[] points) {
        if (points == null || points.length < 1) return null;
        LatLng center = null;
        try {
            if (points.length > 1) {
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                for (GeoPosition point : points) {
                    if (point == null) continue;
                    boundsBuilder.include(new LatLng(point.getLatitude(), point.getLongitude()));
                }
                center = boundsBuilder.build().getCenter();
            } else if (points.length == 1) {
                center = new LatLng(points[0].getLatitude(), points[0].getLongitude());
            }
        } catch (Exception ex) {
            DebugLogger.getInstance().logException(ex);
        }
        return center;
    }

    /**
     * With centerFromWayPoint, the current order's first route point wins when it has a location.
     * Otherwise the draft's first point is tried, then a copy of the current order's first route
     * point. With no draft, or no candidate that has a location, the result is null when
     * distNeighbors is set and the MapSettings default position otherwise.
     */
    public static Location getCurrentLocation(boolean distNeighbors,
                                              boolean centerFromWayPoint) {
        Order currentOrder;
        AddressItem addr = null;
        boolean needGetAddress = false;
        if (centerFromWayPoint) {
            currentOrder = OrderManager.getInstance().getCurrentOrder();
            if (currentOrder != null) {
                addr = currentOrder.getFirstRoutePoint();
                needGetAddress = addr != null && addr.hasLocation();
            }
        }
        if (!needGetAddress) {
            OrderDraft draft = OrderManager.getInstance().getOrderDraft();
            Location location = getDefaultLocation();
            if (draft == null) {
                return distNeighbors ? null : location;
            }
            addr = draft.getFirstPoint() != null ? new AddressItem(draft.getFirstPoint(), false) : null;
            if (addr == null) {
                currentOrder = OrderManager.getInstance().getCurrentOrder();
                if (currentOrder != null) {
                    AddressItem order_addr = currentOrder.getFirstRoutePoint();
                    if (order_addr != null) {
                        addr = new AddressItem(order_addr);
                    }
                }
            }
            if (addr == null || !addr.hasLocation()) {
                return distNeighbors ? null : location;
            }
        }
        Location result = new Location("");
        result.setLatitude(addr.getLatitude());
        result.setLongitude(addr.getLongitude());
        return result;
    }

    /**
     * Collects the selected history order's track plus its departure, stops and arrival that have
     * a location, skipping positions already present by equals. No selection or no positions gives
     * the default map position, one position is returned as is, and more are reduced to their
     * bounding-box center, with the default as fallback if findCenter returns null.
     */
    public static GeoPosition getRouteTarget() {
        OrdersHistoryItem historyItem = OrderHistoryManager.getInstance().getSelectedOrder();
        if(historyItem == null) {
            return MapSettings.getInstance().getDefaultPosition();
        }
        AddressItem departureAddressItem = historyItem.getDepartureAddress();
        List<AddressItem> stopsAddress = historyItem.getStopsAddress();
        AddressItem arrivalAddressItem = historyItem.getArrivalAddress();
        ArrayList<GeoPosition> track = historyItem.getOrderTrack();
        // A new list, so adding addresses leaves the history item's track list unchanged.
        List<GeoPosition> positions = new ArrayList<>(track);
        if(departureAddressItem != null && departureAddressItem.hasLocation()) {
            GeoPosition departurePosition = new GeoPosition(departureAddressItem.getLatitude(), departureAddressItem.getLongitude());
            if(!positions.contains(departurePosition)) {
                positions.add(departurePosition);
            }
        }
        if(!stopsAddress.isEmpty()) {
            for(AddressItem stop: stopsAddress ) {
                // Stops without a location are skipped, as for departure and arrival.
                if(stop != null && stop.hasLocation()) {
                    GeoPosition stopPosition = new GeoPosition(stop.getLatitude(), stop.getLongitude());
                    if(!positions.contains(stopPosition)) {
                        positions.add(stopPosition);
                    }
                }
            }
        }
        if(arrivalAddressItem != null && arrivalAddressItem.hasLocation()) {
            GeoPosition arrivalPosition = new GeoPosition(arrivalAddressItem.getLatitude(), arrivalAddressItem.getLongitude());
            if(!positions.contains(arrivalPosition)) {
                positions.add(arrivalPosition);
            }
        }
        if(positions.isEmpty()) {
            return MapSettings.getInstance().getDefaultPosition();
        }
        GeoPosition[] pos = new GeoPosition[positions.size()];
        positions.toArray(pos);
        if(pos.length == 1) {
            return pos[0];
        }
        LatLng center = GeoUtils.findCenter(pos);
        if(center != null) {
            return new GeoPosition(center.latitude, center.longitude);
        } else {
            return MapSettings.getInstance().getDefaultPosition();
        }

    }

    /**
     * The fallback for getCurrentLocation, built from the MapSettings latitude and longitude.
     */
    private static Location getDefaultLocation() {
        MapSettings mapSettings = MapSettings.getInstance();
        Location location = new Location("");
        location.setLatitude(mapSettings.getLatitude());
        location.setLongitude(mapSettings.getLongitude());
        return location;
    }

    /**
     * The great-circle midpoint of the two points, rounded to 6
     * decimals (about 0.1 m).
     */
    public static GeoPosition midpoint(double lat1, double lon1, double lat2, double lon2) {
        // xx and yy place the second point in a frame turned to the first point's longitude. For
        // (0, 0) and (0, 90): xx = 0, yy = 1, latitude atan2(0, √2) = 0, longitude atan2(1, 1) =
        // 45 degrees.
        double longDiff = Math.toRadians(lon2 - lon1);
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double lon1Rad = Math.toRadians(lon1);

        double xx = Math.cos(lat2Rad) * Math.cos(longDiff);
        double yy = Math.cos(lat2Rad) * Math.sin(longDiff);

        double latCenterRad = Math.atan2(Math.sin(lat1Rad) + Math.sin(lat2Rad),
                Math.sqrt((Math.cos(lat1Rad) + xx) * (Math.cos(lat1Rad) + xx) + yy * yy));
        double longCenterRad = lon1Rad + Math.atan2(yy, Math.cos(lat1Rad) + xx);

        double latCenter = Math.toDegrees(latCenterRad);
        double longCenter = Math.toDegrees(longCenterRad);

        return new GeoPosition(MathUtils.round(latCenter, 6), MathUtils.round(longCenter, 6));
    }

    // The heading from one point to the other, in degrees clockwise from north (-180..180).
    public static double bearing(LatLng from, LatLng to) {
        return SphericalUtil.computeHeading(from, to);
    }

    public static boolean sameLatLng(LatLng first, LatLng second) {
        // Exact equality on both fields; either argument null gives false, even when both are
        // null.
        return first != null && second != null && first.latitude == second.latitude && first.longitude == second.longitude;
    }

    public static boolean sameCoordinates(double firstLat, double firstLng, double secondLat, double secondLng) {
        // Values are compared after rounding to 6 decimals, so differences below that precision do
        // not count.
        boolean sameLat = Double.compare(MathUtils.round(firstLat, 6), MathUtils.round(secondLat, 6)) == 0;
        boolean sameLng = Double.compare(MathUtils.round(firstLng, 6), MathUtils.round(secondLng, 6)) == 0;
        return sameLat && sameLng;
    }

    public enum Direction {
        SOUTH, NORTH, WEST, EAST
    }

    /**
     * Used by bearingBetween; the same conversions as Math.toDegrees and Math.toRadians.
     */
    private double toDegrees(double angrad) {
        return angrad * 180.0 / Math.PI;
    }

    private double toRadians(double angdeg) {
        return angdeg * Math.PI / 180.0;
    }

    /**
     * Initial heading in degrees, moved from atan2's -180..180 into 0..360: -90 becomes (360 - 90)
     * % 360 = 270, and 90 becomes 450 % 360 = 90. Null or equal points give 0. Unlike bearing, it
     * needs an instance.
     */
    public float bearingBetween(LatLng startPoint, LatLng endPoint) {
        float result = 0.0f;
        if(startPoint != null && endPoint != null && !startPoint.equals(endPoint)){
            double lat1 = startPoint.latitude;
            double lon1 = startPoint.longitude;
            double lat2 = endPoint.latitude;
            double lon2 = endPoint.longitude;
            double phi1 = toRadians(lat1);
            double lambda1 = toRadians(lon1);
            double phi2 = toRadians(lat2);
            double lambda2 = toRadians(lon2);
            double y = Math.sin(lambda2 - lambda1) * Math.cos(phi2);
            double x = Math.cos(phi1) * Math.sin(phi2) -
                    Math.sin(phi1) * Math.cos(phi2) * Math.cos(lambda2 - lambda1);
            double bearing = toDegrees(Math.atan2(y, x));
            result = (float) (360.0 + bearing) % 360.0f;
        }
        return result;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        Location firstPoint = new Location("");
        firstPoint.setLatitude(lat1);
        firstPoint.setLongitude(lng1);
        Location secondPoint = new Location("");
        secondPoint.setLatitude(lat2);
        secondPoint.setLongitude(lng2);
        // Location gives metres, so dividing by 1000 yields kilometres.
        return firstPoint.distanceTo(secondPoint) / 1000.0d;
    }

    /**
     * The service radius from app.map2.MapSettings is in kilometres and is converted to metres,
     * then measured from the app.map.MapSettings default position. A radius of zero or less lets
     * every point pass, a distance equal to the radius passes, and any exception gives false.
     */
    public static boolean isNearCurrentLocation(double latitude, double longitude) {
        double maxDistance = app.map2.MapSettings.getTaxiServiceRadius() * 1000.0d;
        if (maxDistance <= 0.0d) {
            return true;
        }
        app.map.MapSettings instance = app.map.MapSettings.getInstance();
        try {
            float[] results = new float[1];
            Location.distanceBetween(instance.getLatitude(), instance.getLongitude(), latitude, longitude, results);
            return ((double) results[0]) <= maxDistance;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The radius is in metres, as Location.distanceBetween measures; the edge counts as inside,
     * and exceptions give false.
     */
    public static boolean isWithinRadius(double latitude, double longitude, double centerLatitude, double centerLongitude, double radius) {
        try {
            float[] results = new float[1];
            Location.distanceBetween(centerLatitude, centerLongitude, latitude, longitude, results);
            return ((double) results[0]) <= radius;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The zone radius is metres and distanceKm returns kilometres, so a 5000 m radius accepts
     * points closer than 5.0 km. The test is strict, so the edge is outside; a null zone or
     * non-positive radius excludes everything.
     */
    public static boolean isInsideOrderZone(double latitude, double longitude, City.Coordinates coordinates) {
        return coordinates != null && coordinates.getRadius() > 0 && distanceKm(latitude, longitude, coordinates.getLatitude(), coordinates.getLongitude()) < ((double) coordinates.getRadius()) / 1000.0d;
    }

    /**
     * Whether the location lies in the city's zone; withSurroundings widens the zone by the taxi
     * service radius (kilometres) so that points just outside the city count as well.
     */
    public static boolean isInsideCity(Location location, City city, boolean withSurroundings) {
        if (location == null || city == null) {
            return false;
        }
        City.Coordinates coordinates = city.getCoordinates();
        if (!withSurroundings) {
            return isInsideOrderZone(location.getLatitude(), location.getLongitude(), coordinates);
        }
        if (coordinates == null || coordinates.getRadius() <= 0) {
            return false;
        }
        // A 5000 m city with a 2 km service radius gives 5000 + 2 × 1000 = 7000 m; a negative
        // service radius counts as 0. Here the edge counts as inside.
        double radius = coordinates.getRadius() + Math.max(0, app.map2.MapSettings.getTaxiServiceRadius()) * 1000.0d;
        return isWithinRadius(location.getLatitude(), location.getLongitude(), coordinates.getLatitude(), coordinates.getLongitude(), radius);
    }

    /**
     * Whether one of the cities carries the title as its name, ignoring case.
     */
    public static boolean isTitleInList(String title, List<City> cities) {
        if (title == null || cities == null) {
            return false;
        }
        for (City city : cities) {
            if (city != null && title.equalsIgnoreCase(city.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact distance in metres between two points.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    /**
     * A point at the given distance in metres from the center in a random direction, or null for
     * an empty center.
     */
    public static Location getRandomLocationAtDistance(Location center, double distanceMeters) {
        if (center == null) {
            return null;
        }
        // The heading is uniform over 0 to 360 degrees and the offset follows the sphere, so the
        // point lies on a circle of exactly that distance, unlike randomNearby, which fills a
        // disk.
        LatLng point = SphericalUtil.computeOffset(new LatLng(center.getLatitude(), center.getLongitude()),
                distanceMeters, new Random().nextDouble() * 360.0);
        Location result = new Location(center);
        result.setLatitude(point.latitude);
        result.setLongitude(point.longitude);
        return result;
    }
}
