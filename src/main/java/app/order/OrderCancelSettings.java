/*
 * Exposes two order-cancellation switches, each true when AddressCache.hasKey finds its setting
 * name.
 */
package app.order;

import app.cache.AddressCache;

public class OrderCancelSettings {

    public boolean isUseOrderCancelReasons() {
        return AddressCache.getInstance().hasKey("use_order_cancel_reasons");
    }

    public boolean isOrderCancelReasonsRequired() {
        return AddressCache.getInstance().hasKey("order_cancel_reasons_required");
    }
}
