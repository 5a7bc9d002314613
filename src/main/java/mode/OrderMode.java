package mode;

/**
 * How the select crew screen was opened: for a new order, for an order created with auto search,
 * or to follow an order that already exists.
 */
public enum OrderMode {
    CREATING_NEW_ORDER,
    CREATING_AUTO_SEARCH_ORDER,
    RESTORING_EXISTING_ORDER
}
