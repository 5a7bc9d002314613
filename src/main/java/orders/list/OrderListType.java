/*
 * The two lists the current orders screen can show, chosen through showTab.
 */
package orders.list;

public enum OrderListType {
    BUNDLES,
    ORDERS
}
