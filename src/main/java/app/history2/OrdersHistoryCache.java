/*
 * Thin facade over one OrdersHistoryFileStore: it adds type and bitmap checks before writes and
 * passes every read, delete and photo call straight through to the store.
 */
package app.history2;

import android.graphics.Bitmap;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import app.crew5.AssignedCrew;

public class OrdersHistoryCache {
    private final OrdersHistoryFileStore store;

    public OrdersHistoryCache() {
        store = new OrdersHistoryFileStore();
    }

    public void clearExpired() {
        store.deleteExpiredOrders();
    }

    public AssignedCrew readHistoryOrder(String key) {
        return store.readHistoryOrder(key);
    }

    public OrderForStateResponse readOrderResponse(String key) {
        return store.readOrderResponse(key);
    }

    public String getPhotoPath(String url) {
        return store.getPhotoPath(url);
    }

    public void clearPhotos() {
        store.deleteAllPhotos();
    }

    /**
     * Only OrdersHistoryItem or AssignedCrew objects reach the store; any other type, including
     * null, is dropped without notice.
     */
    public void saveItem(Object item, String idKey) {
        if (item instanceof OrdersHistoryItem || item instanceof AssignedCrew) {
            store.saveObject(item, idKey);
        }
    }

    public boolean deleteItem(String orderId) {
        return store.deleteOrder(orderId);
    }

    /**
     * A null bitmap or one with zero bytes returns null without touching disk; otherwise the
     * result is the store's file path or null.
     */
    public String savePhoto(Bitmap bitmap, String key) {
        if (bitmap != null && bitmap.getByteCount() > 0) {
            return store.savePhoto(bitmap, key);
        } else {
            return null;
        }
    }
}
