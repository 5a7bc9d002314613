/*
 * Helpers for the guide pages and the discount image, reading settings from PromoSettings and
 * shown-state from GuideShownPrefs through one lazily created shared instance. Discount timing
 * takes two steps: markUpdated records now as the show time, and isExpired later reports true once
 * the configured cycle of days has passed since then, provided the discount is enabled. clearCache
 * marks the guides as shown, after which isEnabled returns false.
 */
package app.webview;

import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.events.VirtualServiceManager;

import guides.GuideAssetPaths;
import guides.GuideShownPrefs;
import guides.PromoSettings;

import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

public class WebContentHelper {

    private static WebContentHelper instance = null;

    public static WebContentHelper getInstance() {
        if (instance == null) {
            synchronized (WebContentHelper.class) {
                if (instance == null) {
                    instance = new WebContentHelper();
                }
            }
        }
        return instance;
    }


    public boolean isEnabled() {
        return !GuideShownPrefs.wereGuidesShown();
    }

    public String getFileName(String url) {
        // Takes the text after the last slash and before the last question mark, so
        // a/b/promo.png?v=2 gives promo.png, and a name with neither is returned whole.
        int startPosition = url.lastIndexOf("/");
        return url.substring(startPosition + 1, url.lastIndexOf("?") != -1 ? url.lastIndexOf("?") : url.length());
    }

    public String getAssetUrl(String uri) {
        if (TextUtils.isEmpty(uri)) return "";

        return "file:///android_asset" + "/" + uri;
    }

    public String buildCacheKey(String url) {
        if (TextUtils.isEmpty(url)) return "";

        // The same file name thus gets a separate key for each selected service and options value.
        return TaxophoneApiParamsKeeper.getOptionsRequest()
                + "-" +
                VirtualServiceManager.getInstance().getSelectedServiceName()
                + "-" +
                getFileName(url);
    }

    public String getCurrentFileName() {
        return getFileName(PromoSettings.getDiscountImage());
    }

    public String getPageByIndex(int index) {
        if (index >= 0 && index < PromoSettings.getGuideScreens().size()) {
            return PromoSettings.getGuideScreens().get(index);
        } else {
            return "";
        }
    }

    public String getCurrentUrl() {
        return PromoSettings.getGuideBackground();
    }

    public List<String> getPages() {
        return PromoSettings.getGuideScreens();
    }

    public String prepareUrl(String url) {
        return GuideAssetPaths.getAssetName(url);
    }

    public boolean hasAsset(String assetName, AssetManager assets) {
        try {
            // Only entries at the top level of the assets are listed, so a name inside a subfolder
            // is not found.
            String[] assetList = assets.list("");
            if (assetList != null && Arrays.asList(assetList).contains(assetName)) {
                return true;
            }
        } catch (IOException e) {
            // treated as a missing asset
        }
        return false;
    }

    public boolean isExpired(Date currentData) {
        // The cycle is at least one day, so with a configured cycle of 0 and show time T the
        // discount expires once the given date is after T plus 86,400,000 ms.
        long cycle = Math.max(PromoSettings.getDiscountDaysCycle(), 1);
        long showTime = GuideShownPrefs.getDiscountShowTime();
        boolean before = new Date(showTime + TimeUnit.DAYS.toMillis(cycle)).before(currentData);
        return PromoSettings.isDiscountEnabled() && before;
    }

    public boolean hasPages() {
        return PromoSettings.isGuideScreensEnabled() && PromoSettings.getGuideScreens().size() > 0;
    }

    public void storeUrl(String name) {
        GuideShownPrefs.setDiscountFileName(name);
    }

    public void markUpdated() {
        GuideShownPrefs.setDiscountShowTime(new Date().getTime());
    }

    public void clearCache() {
        GuideShownPrefs.markGuidesShown();
    }
}
