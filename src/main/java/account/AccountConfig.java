package account;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.events.VirtualServiceManager;
import app.wiring.ApiClient;
import prefs.PrefsStore;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthMaskConstants;

/**
 * The account's sign-in settings: the phone mask, the app version, and the flags that the sign-in
 * answers of the server and the last requests leave behind.
 */
public final class AccountConfig {
    // A new SMS code may be asked for once this time has passed since the last one.
    public static final long CODE_RETRY_MILLIS = 60_000L;

    private static final String PHONE_MASK = "AccountPhoneMask";
    private static final String BLOCKED = "AccountBlocked";
    private static final String TOKEN_REFUSED = "AccountTokenRefused";
    private static final String TOKEN_CHECKED = "AccountTokenChecked";
    private static final String SECURE = "AccountSecure";
    private static final String SIGNED_IN = "AccountSignedIn";

    // +7 (XXX) XXX-XX-XX, the layout of PhoneSlots.russianPhoneMask.
    private static final String DEFAULT_PHONE_MASK = "+7 (" + repeat(3) + ") " + repeat(3) + "-" + repeat(2) + "-" + repeat(2);

    private AccountConfig() {
    }

    private static String repeat(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(AuthMaskConstants.rawSymbol);
        }
        return builder.toString();
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /**
     * Reads what a sign-in or token answer says about the account: its phone mask and whether the
     * client is blocked.
     */
    public static void update(JsonObject data) {
        if (data == null) {
            return;
        }
        JsonElement mask = data.get("phone_mask");
        if (mask != null && mask.isJsonPrimitive() && !mask.getAsString().isEmpty()) {
            PrefsStore.putString(PHONE_MASK, mask.getAsString());
        }
        JsonElement blocked = data.get("blocked");
        if (blocked != null && blocked.isJsonPrimitive()) {
            PrefsStore.putBoolean(BLOCKED, blocked.getAsBoolean());
        }
    }

    public static void onSignedIn(boolean secure) {
        PrefsStore.putBoolean(SIGNED_IN, true);
        PrefsStore.putBoolean(SECURE, secure);
        onTokenChecked(true);
    }

    // The answer to check_token: accepted or refused.
    public static void onTokenChecked(boolean accepted) {
        PrefsStore.putBoolean(TOKEN_CHECKED, accepted);
        PrefsStore.putBoolean(TOKEN_REFUSED, !accepted);
    }

    static void clear() {
        PrefsStore.remove(SIGNED_IN);
        PrefsStore.remove(SECURE);
        PrefsStore.remove(TOKEN_CHECKED);
        PrefsStore.remove(TOKEN_REFUSED);
        PrefsStore.remove(BLOCKED);
    }

    /**
     * The phone mask: its placeholders (AuthMaskConstants.rawSymbol) stand for the digits.
     */
    public static String getDeviceId() {
        return PrefsStore.getString(PHONE_MASK, DEFAULT_PHONE_MASK);
    }

    public static int getVersion() {
        Context context = TaxophoneApplication.instance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isFirstRun() {
        return AccountStorage.getSavedVersion() == 0;
    }

    // A whole phone number: as many digits as the mask has (its prefix digits included).
    public static boolean isKnownPhone(String phone) {
        String mask = getDeviceId();
        int slots = 0;
        for (char c : mask.toCharArray()) {
            if (c == AuthMaskConstants.rawSymbol || Character.isDigit(c)) {
                slots++;
            }
        }
        return !TextUtils.isEmpty(phone) && digits(phone).length() == slots;
    }

    // The blocked client's own phone.
    public static boolean isBannedPhone(String phone) {
        return isBlocked() && !digits(phone).isEmpty() && digits(phone).equals(digits(AccountStorage.getPhone()));
    }

    public static boolean isBlocked() {
        return PrefsStore.getBoolean(BLOCKED, false);
    }

    // The server refused the stored token.
    public static boolean isExpired() {
        return PrefsStore.getBoolean(TOKEN_REFUSED, false);
    }

    public static boolean isTokenActive() {
        return PrefsStore.getBoolean(TOKEN_CHECKED, false);
    }

    public static boolean isSecure() {
        return PrefsStore.getBoolean(SECURE, false);
    }

    // A new code may not be asked for yet.
    public static boolean isLocked() {
        long requestedAt = AccountStorage.getCodeRequestTime();
        return requestedAt > 0 && System.currentTimeMillis() - requestedAt < CODE_RETRY_MILLIS;
    }

    public static boolean isRegistered() {
        return !TextUtils.isEmpty(AccountStorage.getPhone());
    }

    // No code to sign in with: the phone has to get an SMS code first.
    public static boolean isLoginRequired() {
        return TextUtils.isEmpty(AccountStorage.getCode());
    }

    // The stored phone and code can sign the client in again without a new code.
    public static boolean isRefreshRequired() {
        return isRegistered() && !isLoginRequired();
    }

    public static boolean isTaxiOn() {
        return VirtualServiceManager.getInstance().getSelectedServiceOrNull() != null;
    }

    public static boolean isTaxiOnline() {
        return !ApiClient.getInstance().isCacheAvailable();
    }

    // Signed in once since the sign-in state was last cleared.
    public static boolean isAuthModeEnabled() {
        return PrefsStore.getBoolean(SIGNED_IN, false);
    }

    // A code was asked for and has not been used to sign in yet.
    public static boolean isAuthOptionEnabled() {
        return AccountStorage.getCodeRequestTime() > 0 && isLoginRequired();
    }

    public static boolean isFlagEnabled() {
        return isAuthModeEnabled() && isTokenActive();
    }
}
