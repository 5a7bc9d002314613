package storage;

import android.text.TextUtils;

public class OrderBundleUtils {

    /**
     * A push names the same order and bundle when both ids are given and equal.
     */
    public static boolean isSame(String bundleId, String orderId) {
        return !TextUtils.isEmpty(bundleId) && TextUtils.equals(bundleId, orderId);
    }
}
