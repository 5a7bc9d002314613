package modules;

import routes.RouteManager;

/**
 * Supplies the application's RouteManager to the component.
 */
public final class RouteManagerModule {
    public RouteManager provideRouteManager() {
        return RouteManager.getInstance();
    }
}
