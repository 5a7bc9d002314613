/*
 * Reads and writes cached route responses in ResponseCache, keyed by the name of the service
 * currently selected in VirtualServiceManager. Each call looks the name up again, so switching
 * services changes which entries are read or written. Only clearRouteData takes the key from its
 * caller instead.
 */
package app.routes.data;

import app.cache2.ResponseCache;
import app.events.VirtualServiceManager;
import schedule.DayTypesResponse;
import responses.RoutesResponse;
import schedule.RouteStopsResponse;

public class RouteCache {
    public static void clearRouteData(String brand) {
        ResponseCache.clearCache(brand);
    }
    public static int getRouteCount() {
        String brand = VirtualServiceManager.getInstance().getSelectedServiceName();
        // A missing or empty service name gives 0 here, while the object getters give null. This
        // method returns the count of cached day types.
        if (brand == null || brand.isEmpty()) return 0;
        return ResponseCache.getDayTypesCount(brand);
    }

    public static int getSavedVersion() {
        String brand = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (brand == null || brand.isEmpty()) return 0;
        // Returns the count of cached routes.
        return ResponseCache.getRoutesCount(brand);
    }

    public static int getSavedCount() {
        String brand = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (brand == null || brand.isEmpty()) return 0;
        // Returns the count of cached route stops.
        return ResponseCache.getRouteStopsCount(brand);
    }

    public static  DayTypesResponse getSavedRouteStops() {
        String brand = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (brand == null || brand.isEmpty()) return null;
        // Returns the cached day-types response.
        return ResponseCache.getDayTypes(brand);
    }
    public static RoutesResponse getSavedRouteSet() {
        String brand = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (brand == null || brand.isEmpty()) return null;
        // Returns the cached routes response.
        return ResponseCache.getRoutes(brand);
    }
    public static RouteStopsResponse getSavedSchedule() {
        String brand = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (brand == null || brand.isEmpty()) return null;
        // Returns the cached route-stops response.
        return ResponseCache.getRouteStops(brand);
    }

    public static void saveRouteStops(DayTypesResponse response) {
        String brand = VirtualServiceManager.getInstance().getSelectedServiceName();
        // A null response or a missing service name is ignored, so no existing entry is
        // overwritten.
        if (response == null  ||  brand == null || brand.isEmpty()) return;
        ResponseCache.saveDayTypes(response, brand);
    }
    public static void saveRouteSet(RoutesResponse routeSet) {
        String brand = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (routeSet == null  ||  brand == null || brand.isEmpty()) return;
        ResponseCache.saveRoutes(routeSet, brand);
    }
    public static void saveSchedule(RouteStopsResponse schedule) {
        String brand = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (schedule == null  ||  brand == null || brand.isEmpty()) return;
        ResponseCache.saveRouteStops(schedule, brand);
    }

}
