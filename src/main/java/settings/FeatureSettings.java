package settings;

import prefs.PrefsStore;

/**
 * The demo mode: while it is on, requests go to the demo server.
 */
public class FeatureSettings {
    private static final String DEMO_MODE = "DemoModeEnabled";
    private static FeatureSettings instance;

    public static synchronized FeatureSettings getInstance() {
        if (instance == null) {
            instance = new FeatureSettings();
        }
        return instance;
    }

    public boolean isEnabled() {
        return PrefsStore.getBoolean(DEMO_MODE, false);
    }

    public void setEnabled(boolean enabled) {
        PrefsStore.putBoolean(DEMO_MODE, enabled);
    }
}
