/*
 * Describes one transit route as read from JSON under the Gson names: id, name, display index,
 * color, the path as GeoPosition points, stops for each direction and its trips. Fields are final,
 * but each getter hands back the stored array itself, so a caller's change to an array shows in
 * the Route. Several getters are second names for the same field, such as getTitle for name and
 * getForwardStops for directWayStops.
 */
package transit;

import com.google.gson.annotations.SerializedName;

import order_map.GeoPosition;

public class Route {

    @SerializedName("id")
    private final long id;

    @SerializedName("name")
    private final String name;

    @SerializedName("view_index")
    private final int viewIndex;

    @SerializedName("color")
    private final String color;

    @SerializedName("coordinates")
    private final GeoPosition[] coordinates;

    @SerializedName("direct_way_stops")
    private final Stop[] directWayStops;

    @SerializedName("back_way_stops")
    private final Stop[] backWayStops;

    @SerializedName("trips")
    private final Trip[] trips;

    /**
     * Takes color before viewIndex, unlike the field order.
     */
    public Route(long id, String name, String color, int viewIndex, GeoPosition[] coordinates, Stop[] directWayStops, Stop[] backWayStops, Trip[] trips) {
        this.id = id;
        this.name = name;
        this.viewIndex = viewIndex;
        // Keeps color only when it starts with '#': "#1e88e5" is stored, while "1e88e5" or null
        // become null. Gson fills fields without calling this constructor, so routes read from
        // JSON do not pass through this check.
        this.color = (color == null || !color.startsWith("#") ? null : color);
        this.coordinates = coordinates;
        this.directWayStops = directWayStops;
        this.backWayStops = backWayStops;
        this.trips = trips;
    }

    public Stop[] getBackWayStops() {
        return backWayStops;
    }

    public String getColor() {
        return color;
    }

    public GeoPosition[] getCoordinates() {
        return coordinates;
    }

    public Stop[] getDirectWayStops() {
        return directWayStops;
    }

    public long getId() {
        return id;
    }

    public int getViewIndex() {
        return viewIndex;
    }

    @Override
    public String toString() {
        return "Route{id=" + id + ", name='" + name + "'}";
    }

    public String getName() {
        return name;
    }

    public Trip[] getTrips() {
        return trips;
    }

    /** The path of the route (same as getCoordinates). */
    public GeoPosition[] getTrack() {
        return coordinates;
    }

    public String getTitle() {
        return name;
    }

    /** Line colour of the route ("#rrggbb"), null when the server gave none. */
    public String getStyle() {
        return color;
    }

    public Stop[] getForwardStops() {
        return directWayStops;
    }

    public Stop[] getBackwardStops() {
        return backWayStops;
    }
}
