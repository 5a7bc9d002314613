package schedule;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import transit.Stop;

/**
 * The route stops of a service; count is the routes version they were loaded for.
 */
public class RouteStopsResponse {

    @SerializedName("count")
    private int count;

    @SerializedName("route_stops")
    private List<Stop> stops;

    public RouteStopsResponse(List<Stop> stops, int count) {
        this.stops = stops;
        this.count = count;
    }

    public List<Stop> getStops() {
        return stops;
    }

    public int getCount() {
        return count;
    }
}
