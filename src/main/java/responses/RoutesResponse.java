package responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import transit.Route;

/**
 * The route set of a service; count is the routes version it was loaded for, kept with the cached
 * copy.
 */
public class RoutesResponse {

    @SerializedName("count")
    private int count;

    @SerializedName("routes")
    private List<Route> routes;

    public RoutesResponse(List<Route> routes) {
        this.routes = routes;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
