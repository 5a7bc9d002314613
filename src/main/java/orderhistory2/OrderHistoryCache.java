/*
 * Fronts two stores for order history: a memory cache that holds the history list and assigned
 * crews, and a disk cache for saved items, order-state responses and photos. Disk entries are
 * keyed by class simple name plus ids, and photos by order id and photo number. Operations touch
 * different stores: addItem writes to both, saveItem and deleteItem only to disk, and removeItem
 * only to memory.
 */
package orderhistory2;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import app.history2.OrdersHistoryCache;
import app.history2.OrdersHistoryMemory;

import app.crew5.AssignedCrew;

import io.reactivex.Single;

public class OrderHistoryCache {

    private final OrdersHistoryCache diskCache = new OrdersHistoryCache();
    private final OrdersHistoryMemory memoryCache = new OrdersHistoryMemory();

    /**
     * An OrdersHistoryItem with order 42 gives "OrdersHistoryItem_42", and an AssignedCrew with
     * crew 7 and order 42 gives "AssignedCrew_7_42". Any other class gets just its name, so all
     * its instances share one key. A null item throws here.
     */
    private String getItemKey(Object item) {
        if (item instanceof OrdersHistoryItem) {
            return item.getClass().getSimpleName() + "_" + ((OrdersHistoryItem) item).getOrderId();
        } else if (item instanceof AssignedCrew) {
            return item.getClass().getSimpleName() + "_" + ((AssignedCrew) item).getCrewId() + "_"
                    + ((AssignedCrew) item).getOrderId();
        } else {
            return item.getClass().getSimpleName();
        }
    }

    /**
     * Locale.US keeps the digits ASCII; order 42 with photo 3 gives "photo_42_3.png".
     */
    private String buildPhotoFileName(OrdersHistoryItem item, int photoNumber) {
        return String.format(Locale.US, "photo_%d_%d.png", item.getOrderId(), photoNumber);
    }

    public void saveItem(Object item) {
        String key = getItemKey(item);
        diskCache.saveItem(item, key);
    }

    public void clearFiles() {
        diskCache.clearExpired();
    }

    public void clearDiskCache() {
        diskCache.clearPhotos();
    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }

    public AssignedCrew loadItem(AssignedCrew item) {
        String key = getItemKey(item);
        return diskCache.readHistoryOrder(key);
    }

    /**
     * Never returns null: a null or empty memory list is replaced by a new empty list.
     */
    public List<AssignedCrew> getSavedItems() {
        List<AssignedCrew> cachedOrders = memoryCache.getCachedOrders();
        if (cachedOrders == null) {
            cachedOrders = new ArrayList<>();
        }
        if (cachedOrders.isEmpty()) {
            cachedOrders = new ArrayList<>();
        }
        return cachedOrders;
    }

    /**
     * The disk read runs now, not on subscription; a null result makes Single.just throw
     * NullPointerException.
     */
    public Single<OrderForStateResponse> getOrderState(OrdersHistoryItem item) {
        String key = getItemKey(item);
        return Single.just(diskCache.readOrderResponse(key));
    }

    public List<OrdersHistoryItem> getHistory() {
        List<OrdersHistoryItem> historyItems = memoryCache.getHistoryItems();
        if (historyItems == null) {
            historyItems = new ArrayList<>();
        }
        if (historyItems.isEmpty()) {
            historyItems = new ArrayList<>();
        }
        return historyItems;
    }

    /**
     * A null item or a photo number of zero or less gives null without touching the disk.
     */
    public String getPhotoPath(OrdersHistoryItem item, int photoNumber) {
        if (item == null || photoNumber <= 0) {
            return null;
        }
        String fileName = buildPhotoFileName(item, photoNumber);
        return diskCache.getPhotoPath(fileName);
    }

    /**
     * Matches on both crew id and order id. Null entries are skipped, but item itself must be
     * non-null.
     */
    public boolean containsItem(AssignedCrew item, List<AssignedCrew> items) {
        if (items != null && !items.isEmpty()) {
            for (AssignedCrew localItem : items) {
                if (localItem != null && localItem.getCrewId() == item.getCrewId()
                        && localItem.getOrderId() == item.getOrderId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The memory list is extended only when it exists and has no matching crew; the disk copy is
     * written either way.
     */
    public void addItem(AssignedCrew item) {
        if (item == null) {
            return;
        }

        List<AssignedCrew> cachedOrders = memoryCache.getCachedOrders();
        if (cachedOrders != null) {
            if (!containsItem(item, cachedOrders)) {
                cachedOrders.add(item);
            }
        }

        String key = getItemKey(item);
        diskCache.saveItem(item, key);
    }

    public void removeItem(Object item) {
        memoryCache.removeItem(item);
    }

    public Single<Boolean> deleteItem(Object item) {
        String key = null;
        if (item != null) {
            key = getItemKey(item);
        }
        // A null item counts as deleted (true) without reaching the disk.
        boolean deleted = key == null || diskCache.deleteItem(key);
        return Single.just(deleted);
    }

    /**
     * Invalid input returns null before any file is named or written.
     */
    public String savePhoto(Bitmap bitmap, OrdersHistoryItem item, int photoNumber) {
        if (bitmap == null || bitmap.getByteCount() <= 0 || item == null || photoNumber <= 0) {
            return null;
        }

        String fileName = buildPhotoFileName(item, photoNumber);
        return diskCache.savePhoto(bitmap, fileName);
    }

    public void saveHistory(List<OrdersHistoryItem> items) {
        memoryCache.setHistoryItems(items);
    }
}
