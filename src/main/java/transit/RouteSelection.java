/*
 * Immutable pairing of a Route with a flag saying whether it is selected; both are fixed at
 * construction.
 */
package transit;

public class RouteSelection {

    private final Route route;
    private final boolean selected;

    public RouteSelection(Route route, boolean selected) {
        this.route = route;
        this.selected = selected;
    }

    public Route getRoute() {
        return route;
    }

    public boolean isSelected() {
        return selected;
    }
}
