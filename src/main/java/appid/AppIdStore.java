/*
 * Keeps one app identifier in PrefsStore under "AppId". getOrCreateAppId returns the stored value
 * or, when it is null or empty, generates a random UUID and saves it. clearAppId removes the key,
 * so the next getOrCreateAppId call creates a new identifier.
 */
package appid;

import android.text.TextUtils;

import java.util.UUID;

import prefs.PrefsStore;

public class AppIdStore {
    public static void clearAppId() {
        PrefsStore.remove("AppId");
    }

    private static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static String getOrCreateAppId() {
        String result = getAppId();

        if (TextUtils.isEmpty(result)) {
            result = generateUuid();
            saveAppId(result);
        }

        return result;
    }

    public static String getAppId() {
        return PrefsStore.getString("AppId");
    }

    public static void setAppId(String appId) {
        PrefsStore.putString("AppId", appId);
    }

    private static void saveAppId(String appIdentifier) {
        PrefsStore.putString("AppId", appIdentifier);
    }
}
