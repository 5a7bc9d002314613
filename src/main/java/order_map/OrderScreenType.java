package order_map;

/**
 * Screen that shows an order.
 */
public enum OrderScreenType {
    FINISH_ORDER_SCREEN
}
