package order_map;

/**
 * Screen that shows an order.
 */
public enum OrderScreenType {
    MAIN_SCREEN,
    ORDER_EDIT,
    FINISH_ORDER_SCREEN
}
