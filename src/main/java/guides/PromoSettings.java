/*
 * Exposes guide and discount settings read from AddressCache. The two enabled flags test only
 * whether the key exists, not its value. Image and screen URLs go through GuideAssetPaths to get
 * an asset suffix from the options file, looked up under the same key.
 */
package guides;

import java.util.List;

import app.cache.AddressCache;

public class PromoSettings {

    public static boolean isGuideScreensEnabled() {
        return AddressCache.getInstance().hasKey("guide_screens_enabled");
    }

    public static String getDiscountImage() {
        String source = AddressCache.getInstance().getStringValue("discount_image");
        return GuideAssetPaths.resolveAssetUrl(source, "discount_image");
    }

    public static int getDiscountDaysCycle() {
        return AddressCache.getInstance().getIntValue("discount_days_cycle");
    }

    public static String getGuideBackground() {
        String source = AddressCache.getInstance().getStringValue("guide_screens_background");
        return GuideAssetPaths.resolveAssetUrl(source, "guide_screens_background");
    }

    public static List<String> getGuideScreens() {
        // If this list is empty or its length differs from the options list, it comes back as is,
        // minus blank entries.
        List<String> source = AddressCache.getInstance().getAliasList("guide_screens");
        return GuideAssetPaths.resolveGuideScreens(source);
    }

    public static boolean isDiscountEnabled() {
        return AddressCache.getInstance().hasKey("enable_discount");
    }
}
