package order_map;

/**
 * How far the order panel of the crew screen is opened.
 */
public enum ContainerState {
    COLLAPSED,
    EXPANDED,
    MAXIMIZED,
    SELECTION,
    STATUS
}
