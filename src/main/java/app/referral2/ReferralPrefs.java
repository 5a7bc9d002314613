/*
 * Persists referral, link and promo-code state in PrefsStore. Most keys are per user: hasKeys
 * reloads the account id and selected service name into static fields, and callers append both to
 * a base key. When either is empty, getters return "", 0 or false and setters write nothing. Link
 * data from the intent, the pending promo code and the promo-code set use fixed keys shared by all
 * users. The promo-code set holds one JSON string per PromoCode, parsed and re-serialised with
 * Gson on each change.
 */
package app.referral2;

import android.text.TextUtils;

import com.google.gson.Gson;

import promocode.PromoCode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import auth.AuthManager;

import app.events.VirtualServiceManager;
import prefs.PrefsStore;

public class ReferralPrefs {
    /**
     * Static fields refreshed by every hasKeys call; any key built from them is only current right
     * after that call.
     */
    private static String accountId;
    private static String profileId;

    /**
     * Uses contains, so a stored false still passes the first test; setAppOpenedFromLink(false)
     * also clears the link code, which makes the second test fail.
     */
    public static boolean isAppOpenedFromLink() {
        return PrefsStore.contains("RefAppWasOpenedFromLink") &&
                !TextUtils.isEmpty(getLinkCodeFromIntent());
    }

    public static void setAppOpenedFromLink(boolean appOpenedFromLink) {
        if (!appOpenedFromLink) {
            clearLinkFromIntent();
        }

        PrefsStore.setBoolean("RefAppWasOpenedFromLink", appOpenedFromLink);
    }

    public static boolean isLastShownByPush() {
        return PrefsStore.getBoolean("RefLastShownByPush", false);
    }

    public static void resetRateAppDialogFlag() {
        PrefsStore.setBoolean("NeedToShowRateAppDialog", false);
    }

    public static boolean isNeedToShowRateAppDialog() {
        // Defaults to true, so the dialog is wanted until resetRateAppDialogFlag stores false.
        return PrefsStore.getBoolean("NeedToShowRateAppDialog", true);
    }

    public static void setLastShownByPush(boolean value) {
        PrefsStore.setBoolean("RefLastShownByPush", value);
    }

    public static String getWasCheckedForOrder() {
        // Per-user key example: account 42 with service main reads RefWasCheckedForOrder42main.
        return hasKeys() ?
                PrefsStore.getString("RefWasCheckedForOrder" + accountId + profileId) : "";
    }

    public static void setWasCheckedForOrder(String value) {
        if (hasKeys()) {
            PrefsStore.setString("RefWasCheckedForOrder" + accountId + profileId, value);
        }
    }

    public static String getLinkType() {
        return hasKeys() ?
                PrefsStore.getString("LinkType" + accountId + profileId) : "";
    }

    public static void setLinkType(String value) {
        if (hasKeys()) {
            PrefsStore.setString("LinkType" + accountId + profileId, value);
        }
    }

    /**
     * Stores an empty string rather than removing the key, so getLinkType then returns "".
     */
    public static void clearLinkType() {
        if (hasKeys()) {
            PrefsStore.setString("LinkType" + accountId + profileId, "");
        }
    }

    public static String getPromoCode() {
        return PrefsStore.getString("PromoCode");
    }

    public static void setPromoCode(String value) {
        PrefsStore.setString("PromoCode", value);
    }

    /**
     * The stored value is the access token followed by the code; with token T and stored Tabc this
     * returns abc, and a value stored under another token yields null.
     */
    public static String getSharingCode() {
        String code = AuthManager.getInstance().getAccessToken();
        // Without an access token there is no prefix to check, so null is returned.
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        String savedCode = PrefsStore.getString("RefCodeForSharing");
        if (savedCode.indexOf(code) == 0) {
            return savedCode.replace(code, "");
        }
        return null;
    }

    public static void setRefCodeForSharing(String value) {
        String code = AuthManager.getInstance().getAccessToken();
        // Skips the write when there is no access token.
        if (!TextUtils.isEmpty(code)) {
            PrefsStore.setString("RefCodeForSharing", code + value);
        }
    }

    public static String getInvitePromoCode() {
        if (hasKeys()) {
            return PrefsStore.getString(buildInvitePromoCodeKey());
        }

        return "";
    }

    public static void setInvitePromoCode(String value) {
        if (hasKeys()) {
            PrefsStore.setString(buildInvitePromoCodeKey(), value);
        }
    }

    public static void clearInvitePromoCode() {
        if (hasKeys()) {
            PrefsStore.remove(buildInvitePromoCodeKey());
        }
    }

    /**
     * Goes through getPromoCodes, so adding one code also rewrites every stored entry with
     * renumbered positions; an identical JSON string already present leaves the set size
     * unchanged.
     */
    public static void addPromoCode(String promocode) {
        if (promocode != null && !promocode.isEmpty()) {
            Set<String> promocodes = getPromoCodes();
            promocodes.add(promocode);
            PrefsStore.setStringSet("PromoCodes", promocodes);
        }
    }

    public static void replacePromoCode(PromoCode oldPromoCode, PromoCode newPromoCode) {
        if (oldPromoCode != null && newPromoCode != null) {
            Set<String> promocodes = getStoredPromoCodes();

            // Iterates over a copy so the set itself can be edited inside the loop.
            List<String> promocodesList = new ArrayList<>(promocodes);
            Gson gson = new Gson();

            for (String promocodeStr : promocodesList) {
                PromoCode promocode = PromoCode.parse2(promocodeStr, gson);
                // Matching uses PromoCode.equals on the parsed value, and only the first match is
                // swapped before the loop stops.
                if (promocode != null && promocode.equals(oldPromoCode)) {
                    promocodes.remove(oldPromoCode.toJsonString(gson));
                    promocodes.add(newPromoCode.toJsonString(gson));
                    break;
                }
            }

            // Written back even when no code matched.
            PrefsStore.setStringSet("PromoCodes", promocodes);
        }
    }

    public static void removePromoCode(String promocode) {
        if (promocode != null && !promocode.isEmpty()) {
            Set<String> promocodes = getStoredPromoCodes();
            promocodes.remove(promocode);
            PrefsStore.remove("PromoCodes");
            PrefsStore.setStringSet("PromoCodes", promocodes);
        }
    }

    /**
     * Never returns null: an absent set becomes a new empty HashSet.
     */
    public static Set<String> getStoredPromoCodes() {
        Set<String> set = PrefsStore.getStringSet("PromoCodes");
        if (set != null) {
            return set;
        }
        return new HashSet<String>();
    }

    public static void clearPromoCodes() {
        PrefsStore.remove("PromoCodes");
    }

    /**
     * Returns the stored promo codes with their positions renumbered in iteration order.
     */
    public static Set<String> getPromoCodes() {
        Set<String> promocodes = getStoredPromoCodes();

        // Collects into a list first; the HashSet built from it keeps the new positions inside
        // each JSON string but not any iteration order.
        List<String> set = new ArrayList<String>(promocodes.size());
        if (!promocodes.isEmpty()) {
            Gson gson = new Gson();
            int i = 0;
            // Empty or unparsable entries are dropped and take no position, so of three entries
            // with the middle one unparsable, the others get positions 0 and 1.
            for (String promocodeStr : promocodes) {
                if (promocodeStr != null && !promocodeStr.isEmpty()) {
                    PromoCode promocode = PromoCode.parse2(promocodeStr, gson);
                    if (promocode != null) {
                        promocode.setPosition(i);
                        set.add(promocode.toJsonString(gson));

                        i++;
                    }
                }
            }
            return new HashSet<String>(set);
        }

        return new HashSet<String>();
    }

    /**
     * Serialises each code with a plain Gson. A null or empty list, or one that yields no strings,
     * removes the key, and codes with equal JSON collapse into one entry.
     */
    public static void setPromoCodes(List<PromoCode> promocodes) {
        Set<String> set = new HashSet<String>();
        Gson gson = new Gson();
        if (promocodes != null) {
            for (PromoCode v : promocodes) {
                set.add(gson.toJson(v));
            }
            if (!set.isEmpty()) {
                PrefsStore.setStringSet("PromoCodes", set);
                return;
            }
        }

        PrefsStore.remove("PromoCodes");
    }

    public static long getLastSharedDate() {
        // Dates are longs, with 0 both as the stored default and as the answer when the ids are
        // missing.
        return hasKeys() ?
                PrefsStore.getLong("RefLastSharedDate" + accountId + profileId, 0) : 0;
    }

    public static void setLastSharedDate(long lastSharedDate) {
        if (hasKeys()) {
            PrefsStore.setLong("RefLastSharedDate" + accountId + profileId, lastSharedDate);
        }
    }

    public static long getLastShownDate() {
        return hasKeys() ?
                PrefsStore.getLong("RefLastShownDate" + accountId + profileId, 0) : 0;
    }

    public static void setLastShownDate(long lastShownDate) {
        if (hasKeys()) {
            PrefsStore.setLong("RefLastShownDate" + accountId + profileId, lastShownDate);
        }
    }

    public static String getLinkCodeFromIntent() {
        return PrefsStore.getString("RefLinkCodeFromIntent");
    }

    public static void setLinkCodeFromIntent(String code) {
        PrefsStore.setString("RefLinkCodeFromIntent", code);
    }

    public static String getLinkVtmFromIntent() {
        return PrefsStore.getString("RefLinkVtmFromIntent");
    }

    public static void setLinkVtmFromIntent(String code) {
        PrefsStore.setString("RefLinkVtmFromIntent", code);
    }

    public static int getOrdersCounter() {
        return hasKeys() ?
                PrefsStore.getInt("RefOrdersCounter" + accountId + profileId, 0) : 0;
    }

    public static void setOrdersCounter(int ordersCounter) {
        if (hasKeys()) {
            PrefsStore.setInt("RefOrdersCounter" + accountId + profileId, ordersCounter);
        }
    }

    /**
     * Re-reads the current value under the same per-user key and stores it plus one, so 4 becomes
     * 5; nothing happens without both ids.
     */
    public static void incrementOrdersCounter() {
        if (hasKeys()) {
            int currentValue = getOrdersCounter();
            PrefsStore.setInt("RefOrdersCounter" + accountId + profileId, currentValue + 1);
        }
    }

    public static boolean hasPromoCode() {
        return !TextUtils.isEmpty(getPromoCode());
    }

    public static boolean hasSharingCode() {
        return !TextUtils.isEmpty(getSharingCode());
    }

    public static boolean hasInvitePromoCode() {
        return !TextUtils.isEmpty(getInvitePromoCode());
    }

    // Refreshes the account and service parts of the per-user keys.
    private static boolean hasKeys() {
        accountId = AuthManager.getInstance().getAccountId();
        profileId = VirtualServiceManager.getInstance().getSelectedServiceName();
        // Both parts must be non-empty for any per-user key to be read or written.
        return !TextUtils.isEmpty(accountId) && !TextUtils.isEmpty(profileId);
    }

    /**
     * Uses the static fields as last set, so it must follow a hasKeys call that returned true, as
     * its three callers do.
     */
    private static String buildInvitePromoCodeKey() {
        return "InvitePromoCode" + accountId + profileId;
    }

    /**
     * Blanks both intent link values, which makes isAppOpenedFromLink return false.
     */
    public static void clearLinkFromIntent() {
        setLinkCodeFromIntent("");
        setLinkVtmFromIntent("");
    }

    public static void setWasShown(boolean wasShown) {
        if (hasKeys()) {
            PrefsStore.setBoolean("RefWasShown" + accountId + profileId, wasShown);
        }
    }

    public static boolean getWasShown() {
        // Defaults to false both when the ids are missing and when the key has never been set.
        return hasKeys() ?
                PrefsStore.getBoolean("RefWasShown" + accountId + profileId, false) : false;
    }
}
