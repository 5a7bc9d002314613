package tracking;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import prefs.PrefsStore;

/**
 * Ids of orders kept apart from those the app shows: the orders poll leaves them out and the followed
 * order's state request sends them as joined_orders, until they finish or leave the server's answer.
 */
public final class StoredOrderIds {

    private static final String KEY = "stored_order_ids";

    private StoredOrderIds() {
    }

    public static synchronized Set<String> getAll() {
        Set<String> ids = new LinkedHashSet<>();
        String stored = PrefsStore.getString(KEY, "");
        if (!TextUtils.isEmpty(stored)) {
            for (String id : stored.split(",")) {
                if (!id.isEmpty()) ids.add(id);
            }
        }
        return ids;
    }

    public static synchronized void add(long orderId) {
        Set<String> ids = getAll();
        ids.add(String.valueOf(orderId));
        PrefsStore.putString(KEY, TextUtils.join(",", ids));
    }

    public static synchronized void remove(Long orderId) {
        Set<String> ids = getAll();
        if (ids.remove(String.valueOf(orderId))) {
            PrefsStore.putString(KEY, TextUtils.join(",", ids));
        }
    }
}
