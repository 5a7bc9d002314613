package ru.zenrenix.taxophone.provider.auth_provider.internal;

import android.text.TextUtils;

import prefs.PrefsStore;

/**
 * The placeholders of the phone masks, and the transform that the phone, token and stored values
 * pass through before they are sent or stored: values pass through unchanged here.
 */
public class AuthMaskConstants {
    // A digit in a mask as it is stored and shown.
    public static final char rawSymbol = '#';
    // A digit in a mask as the slot parsers read it.
    public static final char maskSymbol = '_';

    public static final char MASK_PLACEHOLDER = rawSymbol;
    public static final char SLOT_PLACEHOLDER = maskSymbol;
    public static final char SOURCE_SYMBOL = rawSymbol;
    public static final char TARGET_SYMBOL = maskSymbol;
    public static final char OLD_PREFIX = rawSymbol;
    public static final char NEW_PREFIX = maskSymbol;

    public String encrypt(String value) {
        return value;
    }

    public String decrypt(String value) {
        return value;
    }

    // A value kept transformed (the order's phone to dial) as it is shown.
    public String getPreference(String key) {
        return decrypt(key);
    }

    // A number kept per phone mask (scope): 0 when none is kept.
    public int getPreferenceInt(String key, String scope) {
        return PrefsStore.getInt(TextUtils.isEmpty(scope) ? key : key + ":" + scope, 0);
    }

    // The key arrives transformed (encrypt).
    public String getStoredValue(String key) {
        return decrypt(PrefsStore.getString(key));
    }
}
