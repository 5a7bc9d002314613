package routes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.routes.data.RouteCache;
import app.routes.data.RouteRemoteSource;
import io.reactivex.Single;
import responses.RoutesResponse;
import schedule.RouteStopsResponse;
import transit.Route;
import transit.RouteSelection;
import transit.Stop;
import transit.WorkDayType;

/**
 * Route transport of the selected service: loads stops, work calendar and routes (from the server
 * when its routes version differs from the cached one, else from the cache) and keeps what the
 * user picked: the route, the stops to ride between and the routes suggested for them.
 */
public class RouteManager {

    private static RouteManager instance;

    private final RouteRemoteSource remoteSource = new RouteRemoteSource();

    private List<Route> routes = new ArrayList<>();
    private int pendingVersion;

    private boolean routeTransportEnabled;
    private boolean routesVisible = true;
    private boolean routeBuilt;
    private Route selectedRoute;
    private Route currentRoute;
    private Stop selectedStop;
    private Stop startStop;
    private Stop endStop;
    private List<RouteSelection> routeSelections = new ArrayList<>();

    public static synchronized RouteManager getInstance() {
        if (instance == null) {
            instance = new RouteManager();
        }
        return instance;
    }

    // ===== loading =====

    /** The server's routes version; the following loads store their data under it. */
    public Single<Integer> loadRoutes() {
        return Single.fromCallable(() -> {
            int version = remoteSource.loadRoutesVersion();
            synchronized (this) {
                pendingVersion = version;
            }
            return version;
        });
    }

    /** Routes version of the cached data. */
    public int getCurrentTransportId() {
        return RouteCache.getSavedVersion();
    }

    /** Drops the version of a load that is not needed because the cache is current. */
    public synchronized void clearPending() {
        pendingVersion = 0;
    }

    public Single<List<Stop>> loadStops() {
        return Single.fromCallable(() -> {
            List<Stop> stops = remoteSource.loadRouteStops();
            RouteRepository.getInstance().setStops(stops);
            RouteCache.saveSchedule(new RouteStopsResponse(stops, pendingVersion));
            return stops;
        });
    }

    /** Work-calendar day types, which the route trips refer to. */
    public Single<List<WorkDayType>> loadLines() {
        return Single.fromCallable(() -> {
            List<WorkDayType> dayTypes = remoteSource.loadWorkCalendar();
            RouteRepository.getInstance().setWorkDayTypes(dayTypes);
            return dayTypes;
        });
    }

    /** Routes with their trips; needs the stops and day types loaded first. */
    public Single<List<Route>> loadSchedules() {
        return Single.fromCallable(() -> {
            RoutesResponse response = remoteSource.loadRouteSet();
            response.setCount(pendingVersion);
            RouteCache.saveRouteSet(response);
            List<Route> loaded = response.getRoutes() != null ? response.getRoutes() : new ArrayList<>();
            synchronized (this) {
                routes = new ArrayList<>(loaded);
            }
            return loaded;
        });
    }

    /**
     * Makes the loaded routes current: fills them from the cache when nothing was loaded in this
     * session and drops a selection whose route is gone.
     */
    public synchronized void updateRoutes() {
        if (routes.isEmpty()) {
            RouteStopsResponse savedStops = RouteCache.getSavedSchedule();
            if (savedStops != null) {
                RouteRepository.getInstance().setStops(savedStops.getStops());
            }
            RoutesResponse savedRoutes = RouteCache.getSavedRouteSet();
            if (savedRoutes != null && savedRoutes.getRoutes() != null) {
                routes = new ArrayList<>(savedRoutes.getRoutes());
            }
        }
        if (selectedRoute != null && getRoute(selectedRoute.getId()) == null) {
            selectedRoute = null;
        }
    }

    /** Forgets the cached and loaded routes of the given service. */
    public synchronized void clearCache(String serviceName) {
        RouteCache.clearRouteData(serviceName);
        RouteRepository.getInstance().clear();
        routes = new ArrayList<>();
        clear();
    }

    // ===== data =====

    public synchronized List<Route> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<>(routes));
    }

    public List<Stop> getStops() {
        return RouteRepository.getInstance().getStops();
    }

    public synchronized Route getRoute(long routeId) {
        for (Route route : routes) {
            if (route != null && route.getId() == routeId) {
                return route;
            }
        }
        return null;
    }

    public Stop getStop(long stopId) {
        return RouteRepository.getInstance().getStopById(stopId);
    }

    public Stop getStopById(long stopId) {
        return getStop(stopId);
    }

    // ===== modes =====

    public synchronized boolean isRouteTransportEnabled() {
        return routeTransportEnabled;
    }

    public synchronized void setRouteTransportEnabled(boolean enabled) {
        routeTransportEnabled = enabled;
    }

    public synchronized boolean isRouteModeEnabled() {
        return routeTransportEnabled;
    }

    /** Route transport is switched on and there are routes to ride. */
    public synchronized boolean isRouteMode() {
        return routeTransportEnabled && !routes.isEmpty();
    }

    public boolean isRouteTransportMode() {
        return isRouteMode();
    }

    public boolean isTransportMode() {
        return isRouteMode();
    }

    public boolean isRouteActive() {
        return isRouteMode();
    }

    public synchronized boolean isBusRouteActive() {
        return isRouteMode() && selectedRoute != null;
    }

    public synchronized boolean hasRouteTransport() {
        return routeTransportEnabled && !RouteRepository.getInstance().getStops().isEmpty();
    }

    /** The user is still choosing the stops to ride between. */
    public synchronized boolean isSelectingStop() {
        return routeTransportEnabled && (startStop == null || endStop == null);
    }

    /** Stops to ride between are (partly) chosen. */
    public synchronized boolean isStopsSelectionActive() {
        return routeTransportEnabled && (startStop != null || endStop != null);
    }

    /** The route tabs need an indicator only when there is more than one route. */
    public synchronized boolean shouldShowIndicator() {
        return routes.size() > 1;
    }

    // ===== selection =====

    public synchronized Route getSelectedRoute() {
        return selectedRoute;
    }

    public synchronized void setSelectedRoute(Route route) {
        selectedRoute = route;
    }

    public synchronized void selectRoute(Route route) {
        selectedRoute = route;
        routesVisible = true;
    }

    /** Selects the route of a tapped bus. */
    public void highlightRoute(int routeId) {
        Route route = getRoute(routeId);
        if (route != null) {
            selectRoute(route);
        }
    }

    /** The selection changed outside the selection setters: the shown route follows it. */
    public synchronized void notifyRouteChanged() {
        currentRoute = selectedRoute;
        routeBuilt = false;
    }

    public synchronized boolean hasRoute() {
        return selectedRoute != null;
    }

    public synchronized boolean isRoutesVisible() {
        return routesVisible;
    }

    public synchronized void setRoutesVisible(boolean visible) {
        routesVisible = visible;
    }

    public synchronized boolean isRouteShown() {
        return routesVisible && selectedRoute != null;
    }

    /** The route drawn for the order, else the selected one. */
    public synchronized Route getCurrentRoute() {
        return currentRoute != null ? currentRoute : selectedRoute;
    }

    public synchronized void setRoute(Route route) {
        currentRoute = route;
    }

    public synchronized boolean isRouteBuilt() {
        return routeBuilt;
    }

    public synchronized void setRouteBuilt(boolean built) {
        routeBuilt = built;
    }

    public synchronized Stop getSelectedStop() {
        return selectedStop;
    }

    public synchronized void selectStop(Stop stop) {
        selectedStop = stop;
    }

    public synchronized Stop getStartStop() {
        return startStop;
    }

    public synchronized void setSourceStop(Stop stop) {
        startStop = stop;
    }

    public synchronized Stop getEndStop() {
        return endStop;
    }

    public synchronized void setDestinationStop(Stop stop) {
        endStop = stop;
    }

    public synchronized List<RouteSelection> getRouteSelections() {
        return routeSelections;
    }

    public synchronized void setRouteSelections(List<RouteSelection> selections) {
        routeSelections = selections != null ? selections : new ArrayList<>();
    }

    public synchronized void clearSelection() {
        selectedRoute = null;
        routeSelections = new ArrayList<>();
    }

    /** Forgets everything the user picked. */
    public synchronized void clear() {
        selectedRoute = null;
        currentRoute = null;
        selectedStop = null;
        startStop = null;
        endStop = null;
        routeSelections = new ArrayList<>();
        routeBuilt = false;
    }
}
