package permissions;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Remembers whether the location permission was asked, refused for good, or put off until a time.
 */
public class PermissionRequestState {
    private static final String PREFS = "permission_request_state";
    private static final String KEY_REQUESTED = "requested";
    private static final String KEY_DISABLED = "disabled";
    private static final String KEY_POSTPONED_UNTIL = "postponed_until";
    /** A refused request is not repeated for a day. */
    private static final long POSTPONE_MILLIS = 24L * 60 * 60 * 1000;

    private static PermissionRequestState instance;

    public static synchronized PermissionRequestState getInstance() {
        if (instance == null) {
            instance = new PermissionRequestState();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean wasRequested() {
        return prefs().getBoolean(KEY_REQUESTED, false);
    }

    public boolean isRequestDisabled() {
        return prefs().getBoolean(KEY_DISABLED, false);
    }

    public boolean isPostponedAt(Date date) {
        return date.getTime() < prefs().getLong(KEY_POSTPONED_UNTIL, 0L);
    }

    /**
     * Records an answer: a refusal puts the next request off, and "don't ask again" stops it.
     */
    public void onRequested(boolean granted, boolean neverAskAgain) {
        prefs().edit()
                .putBoolean(KEY_REQUESTED, true)
                .putBoolean(KEY_DISABLED, !granted && neverAskAgain)
                .putLong(KEY_POSTPONED_UNTIL, granted ? 0L : System.currentTimeMillis() + POSTPONE_MILLIS)
                .apply();
    }
}
