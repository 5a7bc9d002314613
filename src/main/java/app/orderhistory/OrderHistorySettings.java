/*
 * Reads the orders count and the order-id visibility ("hide_order_id" absent) from AddressCache.
 */
package app.orderhistory;

import app.cache.AddressCache;

public class OrderHistorySettings {
    public int getOrdersCount() {
        return AddressCache.getInstance().getIntValue("orders_count");
    }

    public boolean isOrderIdVisible() {
        return !AddressCache.getInstance().hasKey("hide_order_id");
    }
}
