package order_map;

/**
 * Stage of the order on the crew screen.
 */
public enum OrderState {
    UNCREATED_ORDER,
    CREATED_ORDER,
    ORDER_EDIT,
    ORDER_AUTO_SEARCH,
    SELECTING_AVAILABLE_CREW,
    UPDATING_CREATED_ORDER_STATE
}
