package newsrepo;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The number of unread news per service key, kept in the preferences.
 */
public final class UnreadNewsCounter {
    private static final String PREFS = "unread_news";

    private UnreadNewsCounter() {
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setUnread(long count, String vtmKey) {
        prefs().edit().putLong(vtmKey, count).apply();
    }

    public static long getUnread(String vtmKey) {
        return vtmKey == null ? 0L : prefs().getLong(vtmKey, 0L);
    }

    /**
     * One item read: the count goes down by one, never below zero.
     */
    public static void decrementUnread(String vtmKey) {
        if (vtmKey != null) {
            setUnread(Math.max(getUnread(vtmKey) - 1, 0L), vtmKey);
        }
    }
}
