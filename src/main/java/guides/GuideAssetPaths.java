/*
 * Builds guide and discount image URLs by appending an asset file name, taken from the options
 * JSON, as an "?asset=" suffix, and reads that suffix back.
 */
package guides;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.webview.WebContentHelper;

public class GuideAssetPaths {

    /**
     * Pairs each URL with the options entry at the same index, so both lists must have the same
     * non-zero length. Otherwise the input list itself is returned, with null and empty entries
     * removed and no suffixes added. Example: "a" with asset "b.png" becomes "a?asset=b.png".
     */
    static List<String> resolveGuideScreens(List<String> guideScreens) {
        List<String> infoList = GuideAssetReader.getGuideSrcList("guide_screens");
        List<String> assets = new ArrayList<>();
        WebContentHelper helper = WebContentHelper.getInstance();
        if (guideScreens == null ||
                guideScreens.size() <= 0 ||
                infoList == null ||
                infoList.size() <= 0 ||
                guideScreens.size() != infoList.size()) {
            if (guideScreens != null) {
                guideScreens.removeAll(Arrays.asList(null, ""));
            }
            return guideScreens;
        }
        int size = guideScreens.size();
        for (int i = 0; i < size; ++i) {
            String url = guideScreens.get(i);
            String assetName = helper.getFileName(infoList.get(i));
            assets.add(appendAssetName(url, assetName));
        }
        // appendAssetName maps an empty URL to "", so this step drops screens that have no URL.
        assets.removeAll(Arrays.asList(null, ""));
        return assets;
    }

    static String resolveAssetUrl(String source, String key) {
        String assetName = GuideAssetReader.getOptionString(key);
        assetName = WebContentHelper.getInstance().getFileName(assetName);
        return appendAssetName(source, assetName);
    }

    public static String getAssetName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (url.lastIndexOf("?asset=") == -1) {
            return "";
        }
        // Takes the text after the last marker, so "x?asset=b.png" yields "b.png".
        return url.substring(url.lastIndexOf("?asset=") + "?asset=".length());
    }

    private static String appendAssetName(String url, String assetName) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (TextUtils.isEmpty(assetName)) {
            return url;
        }
        return url + "?asset=" + assetName;
    }
}
