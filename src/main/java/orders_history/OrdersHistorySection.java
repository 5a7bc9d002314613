/*
 * Screens of the orders history flow, as passed to openSection.
 */
package orders_history;

public enum OrdersHistorySection {
    ORDERS_LIST,
    ORDER_DETAIL,
    ORDER_TRACK,
    ORDER_CHAT,
    ORDER_CHAT_MAP,
    ORDER_FEEDBACK,
    ORDER_COMMENT,
}
