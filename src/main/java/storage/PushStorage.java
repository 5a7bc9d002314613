package storage;

import android.text.TextUtils;

import prefs.PrefsStore;

/**
 * Keeps the push token, whether the push service has accepted it, and whether the user wants push
 * notifications (on until switched off in the settings).
 */
public class PushStorage {
    private static final String PUSH_TOKEN = "PushToken";
    private static final String PUSH_TOKEN_REGISTERED = "PushTokenRegistered";
    private static final String PUSH_NOTIFY_ENABLED = "PushNotifyEnabled";

    public static String getPushToken() {
        return PrefsStore.getString(PUSH_TOKEN);
    }

    public static String getStoredValue() {
        return getPushToken();
    }

    public static boolean hasStoredToken() {
        return !TextUtils.isEmpty(getPushToken());
    }

    public static void saveToken(String token) {
        PrefsStore.setString(PUSH_TOKEN, token);
    }

    public static boolean isDeviceRegistered() {
        return PrefsStore.getBoolean(PUSH_TOKEN_REGISTERED, false);
    }

    public static void setPushTokenRegistered(boolean registered) {
        PrefsStore.setBoolean(PUSH_TOKEN_REGISTERED, registered);
    }

    public static void setTokenSent(boolean sent) {
        setPushTokenRegistered(sent);
    }

    public static void setFlagStored(boolean registered) {
        setPushTokenRegistered(registered);
    }

    public static boolean hasStoredFlag() {
        return PrefsStore.getBoolean(PUSH_NOTIFY_ENABLED, true);
    }

    public static void storeFlag(boolean enabled) {
        PrefsStore.setBoolean(PUSH_NOTIFY_ENABLED, enabled);
    }

    /**
     * Forgets the token and its registration; the notification setting stays.
     */
    public static void clearStored() {
        PrefsStore.remove(PUSH_TOKEN);
        PrefsStore.remove(PUSH_TOKEN_REGISTERED);
    }
}
