/*
 * Wraps PrefsStore keys for a settings-dialog timeout in milliseconds and an auto-navigation flag;
 * setAutoNavigationFlag stores true and blockAutoNavigation removes that key.
 */
package location;

import prefs.PrefsStore;

public class LocationSettingsStore {

    public static void blockAutoNavigation() {
        PrefsStore.remove("block_aut0_navigation");
    }

    public static long getSettingsDialogTimeout() {
        return PrefsStore.getLong("SettingsDialogTimeout");
    }

    public static boolean isAutoNavigationBlocked() {
        return PrefsStore.getBoolean("block_aut0_navigation");
    }

    public static void setSettingsDialogTimeout(long millis) {
        PrefsStore.putLong("SettingsDialogTimeout", millis);
    }

    public static void setAutoNavigationFlag() {
        PrefsStore.putBoolean("block_aut0_navigation", true);
    }
}
