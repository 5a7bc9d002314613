package config;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Build-time switches of the app read from resources.
 */
public class AppConfig {
    private static AppConfig instance;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /** Whether a refused permission request is put off for a while instead of asked again. */
    public boolean isRequestPostponable() {
        return TaxophoneApplication.instance().getResources().getBoolean(R.bool.permission_request_postponable);
    }
}
