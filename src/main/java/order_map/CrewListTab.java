package order_map;

/**
 * Order of the crews in the crew list.
 */
public enum CrewListTab {
    NEAREST,
    MOST_RATED,
    FAVOURITE
}
