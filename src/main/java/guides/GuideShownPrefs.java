/*
 * Keeps guide and discount display state in preferences. The guides-shown flag uses one global
 * key, while the discount file name and show time use keys suffixed with the selected service
 * name.
 */
package guides;

import android.text.TextUtils;

import app.events.VirtualServiceManager;

import prefs.PrefsStore;

public class GuideShownPrefs {

    /**
     * Set by loadVersion and read by the key builders, so each discount method calls loadVersion
     * first. When no service is selected, the setters do nothing and getDiscountShowTime returns
     * 0.
     */
    private static String subject;

    public static boolean wereGuidesShown() {
        return PrefsStore.getBoolean("GuidesWereShown");
    }

    private static boolean loadVersion() {
        subject = VirtualServiceManager.getInstance().getSelectedServiceName();
        return !TextUtils.isEmpty(subject);
    }

    private static String discountFileKey() {
        return "DiscountScreenFileName" + subject;
    }

    public static long getDiscountShowTime() {
        if (loadVersion()) {
            return PrefsStore.getLong(discountShowTimeKey(), 0L);
        }

        return 0;
    }

    private static String discountShowTimeKey() {
        return "DiscountScreenShowTime" + subject;
    }

    public static void setDiscountFileName(String fileName) {
        if (loadVersion()) {
            PrefsStore.putString(discountFileKey(), fileName);
        }
    }

    public static void setDiscountShowTime(long timeInMillis) {
        if (loadVersion()) {
            PrefsStore.putLong(discountShowTimeKey(), timeInMillis);
        }
    }

    public static void markGuidesShown() {
        PrefsStore.putBoolean("GuidesWereShown", true);
    }
}
