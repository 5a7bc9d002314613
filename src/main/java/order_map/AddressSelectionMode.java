package order_map;

/**
 * Which address the map pin is choosing.
 */
public enum AddressSelectionMode {
    SELECTING_DEPARTURE_ADDRESS,
    SELECTING_ARRIVAL_ADDRESS
}
