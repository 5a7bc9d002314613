/*
 * Holds screen names for analytics as public string constants, each read from a string resource
 * through the application instance. All values are resolved once, when the class is first
 * initialized. TaxophoneApplication.instance() must already return the application by then. Later
 * configuration changes, such as a locale switch, are not reflected in these fields while the
 * class stays loaded.
 */
package app.analytics;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Has only static constants, so the first access to any field runs every getString call below at
 * once, in declaration order.
 */
public class ActivityNames {

    /**
     * Each value is whatever text the named resource holds, so changing how a screen is reported
     * means editing that resource, not this field.
     */
    public static final String mainActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_main_activity);
    public static final String authActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_ui_auth_auth_activity);
    public static final String guidesActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_guides_activity);
    public static final String discountsActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_discounts_activity);
    public static final String favoriteAddressActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_favorite_address_activity);
    public static final String selectVtmActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_select_vtm_activity);
    public static final String selectCityActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_select_city_activity);
    public static final String agreementActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_agreement_activity);
    public static final String addCardActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_add_card_activity);
    public static final String paymentAuthActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_payment_auth_activity);
    public static final String finishOrderActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_finish_order_activity);
    public static final String referralCodeEnterActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_referral_code_enter_activity);
    public static final String referralCodeSharingActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_referral_code_sharing_activity);
    public static final String referralTaxiCompanyActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_referral_taxi_company_activity);
    public static final String selectLangActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_select_lang_activity);
    public static final String newsActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_news_activity);
    public static final String balanceActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_balance_activity);
    public static final String ordersActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_orders_activity);
    public static final String selectCrewActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_select_crew_activity);
    /**
     * This field and the others whose resource ids contain _ui_ read from a differently named
     * resource family than the _view_activities_ ones. The field name alone does not show which
     * resource it reads, so check the id when adding or moving a screen.
     */
    public static final String tariffsActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_ui_tariffs_tariffs_activity);
    public static final String ordersHistoryActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_orders_history_activity);
    public static final String bundleStatusActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_bundle_status_activity);
    public static final String bundlesHistoryActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_view_activities_bundles_history_activity);
    public static final String feedbacksActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_ui_feedbacks_feedbacks_activity);
    public static final String settingsActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_ui_settings_settings_activity);
    public static final String aboutActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_ui_about_about_activity);
    public static final String fundsFillingActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_ui_funds_filling_activity);
    /**
     * Unlike its neighbours, this field reads a navigation-item message resource rather than a
     * screen-name resource, so its value is that message's text.
     */
    public static final String favoritesFamilyMsg = TaxophoneApplication.instance().getString(R.string.nav_item_favorites_family_msg);
    public static final String userInfoActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_ui_user_info_activity);
    public static final String balanceDetailActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_ui_balance_detail_activity);
    public static final String mediaViewerActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_ui_media_viewer_activity);
    public static final String accountDeleteActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_ui_account_delete_activity);
    /**
     * A new screen takes one more field of the same shape with its own string resource. The id
     * must exist in R.string at compile time, and its text is read when the class initializes,
     * together with all the others.
     */
    public static final String offerActivity = TaxophoneApplication.instance().getString(R.string.ru_zenrenix_taxophone_ui_offer_activity);

}
