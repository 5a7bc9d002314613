package order_map;

/**
 * Tab of the crew list.
 */
public enum CrewTab {
    NEAREST,
    MOST_RATED,
    FAVOURITE
}
