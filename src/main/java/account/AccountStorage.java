/*
 * Keeps each account value under its own preference key, read and written through static
 * PrefsStore calls, so AccountConfig and AccountSession see the same stored state. Phone, name,
 * e-mail and code default to an empty string, which AccountConfig reads as not registered or no
 * code held. The version and the code-request time default to zero. Each clear method removes its
 * own group of keys, so a caller chooses what to drop: the secret, the profile, the cache, or the
 * sign-in flags together with AccountConfig's flags.
 */
package account;

import prefs.PrefsStore;

/**
 * What the app keeps about the signed-in account: the access token and SMS code (the secret), the
 * phone, name and e-mail (the profile), the flags of the sign-in state and the codes (promo,
 * invite) cached until they are used.
 */
public final class AccountStorage {
    /**
     * Each constant is the key its value is stored under, so renaming one leaves the value saved
     * under the old name unread.
     */
    private static final String ACCESS_TOKEN = "AccountAccessToken";
    private static final String CODE = "AccountCode";
    private static final String PHONE = "AccountPhone";
    private static final String NAME = "AccountName";
    private static final String EMAIL = "AccountEmail";
    private static final String CLIENT_ID = "AccountClientId";
    private static final String VERSION = "AccountVersion";
    private static final String CODE_REQUESTED_AT = "AccountCodeRequestedAt";
    private static final String CLIENT_SELECTION_PENDING = "AccountClientSelectionPending";
    private static final String PROMO_CODE = "AccountPromoCode";
    private static final String PENDING_INVITE_CODE = "AccountPendingInviteCode";

    private AccountStorage() {
    }

    /**
     * Unlike getCode and getPhone, no default is passed, so an absent token gives whatever
     * PrefsStore returns for a missing key.
     */
    public static String getAccessToken() {
        return PrefsStore.getString(ACCESS_TOKEN);
    }

    public static void saveAccessToken(String token) {
        PrefsStore.saveString(ACCESS_TOKEN, token);
    }

    // The SMS code the server accepted: it signs the client in again until a new one is asked for.
    public static String getCode() {
        return PrefsStore.getString(CODE, "");
    }

    public static void saveCode(String code) {
        PrefsStore.saveString(CODE, code);
    }

    /**
     * An empty phone makes AccountConfig.isRegistered false, and isBannedPhone compares only the
     * digits of this value.
     */
    public static String getPhone() {
        return PrefsStore.getString(PHONE, "");
    }

    public static void savePhone(String phone) {
        PrefsStore.saveString(PHONE, phone);
    }

    public static String getName() {
        return PrefsStore.getString(NAME, "");
    }

    public static void saveName(String name) {
        PrefsStore.putString(NAME, name);
    }

    public static String getEmail() {
        return PrefsStore.getString(EMAIL, "");
    }

    public static void saveEmail(String email) {
        PrefsStore.putString(EMAIL, email);
    }

    public static String getClientId() {
        return PrefsStore.getString(CLIENT_ID);
    }

    public static void saveClientId(String clientId) {
        PrefsStore.putString(CLIENT_ID, clientId);
    }

    // 0 until the app stored its version once.
    public static int getSavedVersion() {
        return PrefsStore.getInt(VERSION, 0);
    }

    public static void saveVersion(int version) {
        PrefsStore.putInt(VERSION, version);
    }

    /**
     * Zero means no code has been asked for, so AccountConfig.isLocked and isAuthOptionEnabled are
     * false. For example, a request saved at 1,000,000 ms keeps isLocked true until the clock
     * passes 1,060,000.
     */
    public static long getCodeRequestTime() {
        return PrefsStore.getLong(CODE_REQUESTED_AT, 0L);
    }

    public static void saveCodeRequestTime(long time) {
        PrefsStore.putLong(CODE_REQUESTED_AT, time);
    }

    public static boolean isClientSelectionPending() {
        return PrefsStore.getBoolean(CLIENT_SELECTION_PENDING, false);
    }

    public static void setClientSelectionPending(boolean pending) {
        PrefsStore.putBoolean(CLIENT_SELECTION_PENDING, pending);
    }

    public static String getPromoCode() {
        return PrefsStore.getString(PROMO_CODE);
    }

    public static void savePromoCode(String code) {
        PrefsStore.putString(PROMO_CODE, code);
    }

    public static void clearPromoCode() {
        PrefsStore.remove(PROMO_CODE);
    }

    public static String getPendingInviteCode() {
        return PrefsStore.getString(PENDING_INVITE_CODE);
    }

    public static void savePendingInviteCode(String code) {
        PrefsStore.putString(PENDING_INVITE_CODE, code);
    }

    public static void clearPendingInviteCode() {
        PrefsStore.remove(PENDING_INVITE_CODE);
    }

    // The codes waiting to be used and the time of the last code request.
    public static void clearCache() {
        clearPromoCode();
        clearPendingInviteCode();
        PrefsStore.remove(CODE_REQUESTED_AT);
    }

    /**
     * Keeps the phone, so isRegistered stays true while isLoginRequired turns true and a new SMS
     * code is needed.
     */
    public static void clearSecret() {
        PrefsStore.remove(ACCESS_TOKEN);
        PrefsStore.remove(CODE);
    }

    /**
     * AccountConfig.clear is package-private, so this is how callers outside the package also drop
     * the signed-in, secure, token and blocked flags.
     */
    public static void clearAuthState() {
        PrefsStore.remove(CLIENT_SELECTION_PENDING);
        AccountConfig.clear();
    }

    /**
     * Removing the phone makes isRegistered false, and AccountSession.getUserId then reads a
     * missing client id.
     */
    public static void clearProfile() {
        PrefsStore.remove(PHONE);
        PrefsStore.remove(NAME);
        PrefsStore.remove(EMAIL);
        PrefsStore.remove(CLIENT_ID);
    }
}
