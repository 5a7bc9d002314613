/*
 * Wraps one SharedPreferences file in static typed reads and writes. Every accessor goes through
 * prefs(), which runs the synchronized init() first, so the file is opened once and reused. Each
 * type has a getter whose default is false, 0, 0L or "", a put method, and set or remove aliases
 * that do the same write. Writes use apply, except saveString, which uses commit.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The app's key-value settings: static access to one SharedPreferences file. init() opens it when
 * the application starts; any earlier call opens it on first use.
 */
public final class PrefsStore {
    /**
     * Null only until the first init(); after that it is never replaced.
     */
    private static SharedPreferences prefs;

    private PrefsStore() {
    }

    /**
     * Synchronized, so two threads arriving first cannot each open and assign the file.
     */
    public static synchronized void init() {
        if (prefs == null) {
            Context context = TaxophoneApplication.instance();
            // The file name is the package name plus "_preferences", e.g. "a.b" gives
            // "a.b_preferences".
            prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
    }

    /**
     * Every accessor below goes through here, so none of them sees the field still null.
     */
    private static SharedPreferences prefs() {
        init();
        return prefs;
    }

    public static boolean contains(String key) {
        return prefs().contains(key);
    }

    // A missing key reads as "" (the callers compare and switch on the value without a null check).
    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply changes the in-memory values at once and writes to disk later, so a read right
        // after already sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    /**
     * Same write as putString; the other set and put pairs below are the same way.
     */
    public static void setString(String key, String value) {
        putString(key, value);
    }

    // Written at once: used for the selection that a restart must find.
    public static void saveString(String key, String value) {
        // commit returns only after the disk write, so it blocks the calling thread.
        prefs().edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public static boolean getFlag(String key) {
        return getBoolean(key, false);
    }

    public static int getInt(String key) {
        // A missing key reads as 0.
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void setInt(String key, int value) {
        putInt(key, value);
    }

    public static long getLong(String key) {
        return getLong(key, 0L);
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void setLong(String key, long value) {
        putLong(key, value);
    }

    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    // Doubles are kept as floats (putFloat).
    public static double getDouble(String key, double defValue) {
        // A double that went through putFloat comes back widened from float, e.g. 0.1 reads back
        // as about 0.10000000149.
        return prefs().getFloat(key, (float) defValue);
    }

    // A copy: the set that SharedPreferences returns must not be changed.
    public static Set<String> getStringSet(String key) {
        Set<String> set = prefs().getStringSet(key, null);
        // A missing key gives null, not an empty set.
        return set == null ? null : new HashSet<>(set);
    }

    public static void setStringSet(String key, Set<String> values) {
        prefs().edit().putStringSet(key, values).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    public static void removeValue(String key) {
        remove(key);
    }

    public static void removeFlag(String key) {
        remove(key);
    }

    public static void clear() {
        // Drops every key in this file, not only keys written through one method.
        prefs().edit().clear().apply();
    }
}
