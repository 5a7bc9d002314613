/*
 * Reads referral and rating settings from the shared AddressCache and turns them into values and
 * display text. Boolean switches come from key presence, and notice counts are clamped. Bonus sums
 * pass through formatBonus, which either applies a server-supplied format pattern or falls back to
 * a whole-number display. Text builders combine string resources with the formatted bonus and,
 * when link sharing is on, a promo link carrying the referral code.
 */
package app.referral2;

import java.text.NumberFormat;

import app.analytics.Analytics;
import app.cache.AddressCache;
import language.LanguageManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class ReferralConfig {
    public static boolean isReferralSystemEnabled() {
        return AddressCache.getInstance().hasKey("use_referral_system");
    }

    public static boolean isLinkSharingEnabled() {
        return AddressCache.getInstance().hasKey("use_links_sharing");
    }

    public static boolean isDriverFrameLinkShown() {
        return AddressCache.getInstance().hasKey("show_link_to_driver_frame");
    }

    /**
     * Inverted switch: rating stays enabled unless the disable key is present.
     */
    public static boolean isAppRatingEnabled() {
        return !AddressCache.getInstance().hasKey("disable_app_rating_in_markets");
    }

    /**
     * These three notice limits share clampToLimit, so a stored -5 reads as 0 and 2500 as 1000.
     */
    public static long getNoticeOfOrder() {
        return clampToLimit(AddressCache.getInstance().getLongValue(
                "notice_referral_code_of_order"));
    }

    public static long getNoticeOfDay() {
        return clampToLimit(AddressCache.getInstance().getLongValue(
                "notice_referral_code_of_day"));
    }

    public static long getNoticeAfterShareOfDay() {
        return clampToLimit(AddressCache.getInstance().getLongValue(
                "notice_referral_code_after_share_of_day"));
    }

    public static double getReferralBonusSum() {
        return AddressCache.getInstance().getDoubleValue("referral_bonus_sum");
    }

    public static String getReferralBonusText() {
        return formatBonus(getReferralBonusSum());
    }

    public static double getReferrerLevel1BonusSum() {
        return AddressCache.getInstance().getDoubleValue("referrer_level1_bonus_sum");
    }

    public static double getReferrerLevel1BonusPercent() {
        return AddressCache.getInstance().getDoubleValue("referrer_level1_bonus_percent");
    }

    public static double getReferrerLevel2BonusSum() {
        return AddressCache.getInstance().getDoubleValue("referrer_level2_bonus_sum");
    }

    public static double getReferrerLevel2BonusPercent() {
        return AddressCache.getInstance().getDoubleValue("referrer_level2_bonus_percent");
    }

    public static double getReferrerLevel3BonusSum() {
        return AddressCache.getInstance().getDoubleValue("referrer_level3_bonus_sum");
    }

    public static double getReferrerLevel3BonusPercent() {
        return AddressCache.getInstance().getDoubleValue("referrer_level3_bonus_percent");
    }

    /**
     * The instructions resource is used as a format pattern whose argument is the formatted
     * referral bonus.
     */
    public static String getInstructionsText() {
        return String.format(TaxophoneApplication.instance().getString(
                R.string.referral_code_instructions),
                formatBonus(getReferralBonusSum()));
    }

    public static String getDriverFrameLink() {
        return AddressCache.getInstance().getStringValue("link_to_driver_frame");
    }

    public static String getReferralCodeText(String referralCode) {
        return buildReferralCodeText(referralCode);
    }

    public static String getTermsLink() {
        return AddressCache.getInstance().getStringValue("link_to_referral_system_terms");
    }

    /**
     * Keeps the value within 0 to 1000 inclusive; values already inside, such as 300, pass through
     * unchanged.
     */
    private static long clampToLimit(long period) {
        if (period < 0)
            period = 0;

        if (period > 1_000)
            period = 1_000;

        return period;
    }

    /**
     * The format's code slot gets the referral code; with link sharing on, a space and
     * Analytics.promoLink follow, with every ###*### marker in the link replaced by the same code.
     */
    private static String buildReferralCodeText(String referralCode) {
        String referralCodeFormatted = formatReferralCode(referralCode);

        if (isLinkSharingEnabled()) {
            referralCodeFormatted += " "
                    + Analytics.promoLink.replace("###*###", referralCode);
        }

        return referralCodeFormatted;
    }

    private static String formatReferralCode(String referralCode) {
        return String.format(TaxophoneApplication.instance().getString(
                R.string.referral_code_format),
                referralCode,
                formatBonus(getReferralBonusSum()));
    }

    /**
     * Used for every bonus figure shown, so one float_format setting governs all of them.
     */
    private static String formatBonus(double value) {
        final String floatFormatKey = "float_format";
        String floatFormat = AddressCache.getInstance().getStringValue(floatFormatKey);
        // A non-empty float_format is applied to the double as is, using the system locale from
        // LanguageManager.
        if (floatFormat != null && !floatFormat.isEmpty())
            return String.format(LanguageManager.getInstance().getSystemLocale(),
                    floatFormat, value);
        else {
            // Without a pattern the value is truncated toward zero, so 1500.75 becomes 1500 before
            // the default locale's grouping separators are added.
            int intValue = Double.valueOf(value).intValue();
            return NumberFormat.getInstance().format(intValue);
        }
    }
}
