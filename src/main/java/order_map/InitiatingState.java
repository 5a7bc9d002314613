package order_map;

/**
 * Whether the map is set up for the first time.
 */
public enum InitiatingState {
    FIRST_INITIATING,
    AFTER_FIRST_INITIATING
}
