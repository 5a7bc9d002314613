/*
 * Reports user-interface, order and payment events to Yandex Metrica, with one static method per
 * event that fixes an event name and may build a parameter map. Events without parameters go
 * through trackEvent and the others through trackEventWithParams. Both of these, like trackError
 * and trackAppOpen, do nothing unless LocationStore's flag is set, and
 * MetricaSetup.activateMetrica sets it only after the SDK activates. Events sent while the flag is
 * unset are therefore dropped without any error. Each event that is sent carries LocationStore's
 * values as attributes, and each non-empty name is also written to DebugLogger tagged with this
 * class.
 */
package analytics2;

import android.app.Activity;
import android.text.TextUtils;

import com.yandex.metrica.YandexMetrica;

import app.location.LocationStore;
import order.OrderManager;
import app.rx.schedulers.DebugLogger;

import auth.AuthManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state of its own: the on/off flag and the shared attributes live in LocationStore, so
 * every method is static and needs no instance.
 */
public class AppEvents {
    /**
     * Each no-argument event method like this one only picks a constant name and hands it to
     * trackEvent. Changing the string makes the event arrive under a different name.
     */
    public static void menuNewsOpened() {
        String event = "Menu_News_Open";
        trackEvent(event);
    }

    public static void menuMyReferralCodeOpened() {
        String event = "Menu_My_Referral_Code_Open";
        trackEvent(event);
    }

    public static void menuTariffsOpened() {
        String event = "Menu_Tariffs_Open";
        trackEvent(event);
    }

    /**
     * Bonus_Active_Dialog, Bonus_Active_Main and Bonus_Active_Payments are separate names, so each
     * is counted apart rather than as one event with a parameter.
     */
    public static void bonusActiveDialogShown() {
        String event = "Bonus_Active_Dialog";
        trackEvent(event);
    }

    public static void bonusActiveMainShown() {
        String event = "Bonus_Active_Main";
        trackEvent(event);
    }

    public static void bonusActivePaymentsShown() {
        String event = "Bonus_Active_Payments";
        trackEvent(event);
    }

    public static void openBonusMainShown() {
        String event = "Open_Bonus_Main";
        trackEvent(event);
    }

    /**
     * Sends no state, unlike orderCanceled below, which records how the order ended.
     */
    public static void orderAborted() {
        String event = "OrderProcessing_Order_Aborted";
        trackEvent(event);
    }

    /**
     * endedAs goes in unchanged under order_state, the same key orderStateChanged uses. A null
     * endedAs is stored as a null value, which HashMap allows.
     */
    public static void orderCanceled(String endedAs) {
        String event = "OrderProcessing_Order_Canceled";
        Map<String, Object> params = new HashMap<>();
        params.put("order_state", endedAs);
        trackEventWithParams(event, params);
    }

    /**
     * All flags are ints. Only the promo and referral flags are tested, and only against zero; the
     * rest go into the map as given, so isPreorder=1 is sent as is_time_now=1.
     */
    public static void orderCreated(
        int isPreorder,
        int addressCount,
        int requirementCount,
        int isCrewSelected,
        int isCommentNotEmpty,
        int isPromoCodeUsed,
        String promotionCodeEntered,
        int isReferralCodeUsed,
        String referralCodeName
    ) {
        String event = "Order_Create";
        Map<String, Object> params = new HashMap<>();
        params.put("is_time_now", isPreorder);
        params.put("addresses_count", addressCount);
        params.put("requirements_count", requirementCount);
        params.put("is_crew_group_set", isCrewSelected);
        params.put("is_comment_set", isCommentNotEmpty);
        // Promo keys are added only when the flag is non-zero. With isPromoCodeUsed=0 and
        // promotionCodeEntered="ABC", neither key is sent, so the entered text is dropped.
        if (isPromoCodeUsed != 0) {
            params.put("promo_code_used", isPromoCodeUsed);
            params.put("promo_code_value", promotionCodeEntered);
        }
        // The same rule applies to the referral pair: with a zero flag, referralCodeName is never
        // sent, whatever it holds.
        if (isReferralCodeUsed != 0) {
            params.put("referral_code_used", isReferralCodeUsed);
            params.put("referral_code_value", referralCodeName);
        }
        // Not passed in by the caller but computed at send time from OrderManager and AuthManager,
        // so it reflects whatever friend phone is stored when this line runs.
        params.put("friend_number_used", getFriendNumberUsed());
        trackEventWithParams(event, params);
    }

    public static void orderRouteClicked() {
        String event = "Order_Route_Clicked";
        trackEvent(event);
    }

    /**
     * The first ten keys here are shared with partnerOrderFinished, partnerOrderStarted and
     * paymentCompleted, so renaming one key in only one method splits the data between events.
     */
    public static void orderStarred(
        String VTM,
        double bankCardSum,
        double bonusSum,
        double cashSum,
        boolean cashless,
        double cashlessSum,
        String city,
        boolean clientUseBonus,
        boolean clientUseCard,
        String crewGroupName,
        int numberOfRates
    ) {
        String event = "OrderFinish_Order_Starred";
        Map<String, Object> params = new HashMap<>();
        params.put("VTM", VTM);
        params.put("bank_card_sum", bankCardSum);
        params.put("bonus_sum", bonusSum);
        params.put("cash_sum", cashSum);
        params.put("cashless", cashless);
        params.put("cashless_sum", cashlessSum);
        params.put("city", city);
        params.put("client_use_bonus", clientUseBonus);
        params.put("client_use_card", clientUseCard);
        params.put("crew_group_name", crewGroupName);
        // The rating count arrives as numberOfRates but is sent under star_count.
        params.put("star_count", numberOfRates);

        trackEventWithParams(event, params);
    }

    /**
     * toState is sent as order_state with no check, so any string, empty or null included, is
     * recorded as given.
     */
    public static void orderStateChanged(String toState) {
        String event = "OrderProcessing_State_Changed";
        Map<String, Object> params = new HashMap<>();
        params.put("order_state", toState);
        trackEventWithParams(event, params);
    }

    public static void partnerFrameOpened() {
        String event = "Partner_Frame_Opened";
        trackEvent(event);
    }

    /**
     * Same keys as partnerOrderStarted plus partner_type, so a started/finished pair can be
     * matched on the shared payment fields.
     */
    public static void partnerOrderFinished(
        String VTM,
        double bankCardSum,
        double bonusSum,
        double cashSum,
        boolean cashless,
        double cashlessSum,
        String city,
        boolean clientUseBonus,
        boolean clientUseCard,
        String crewGroupName,
        String partnerType
    ) {
        String event = "Partner_Order_Finished";
        Map<String, Object> params = new HashMap<>();
        params.put("VTM", VTM);
        params.put("bank_card_sum", bankCardSum);
        params.put("bonus_sum", bonusSum);
        params.put("cash_sum", cashSum);
        params.put("cashless", cashless);
        params.put("cashless_sum", cashlessSum);
        params.put("city", city);
        params.put("client_use_bonus", clientUseBonus);
        params.put("client_use_card", clientUseCard);
        params.put("crew_group_name", crewGroupName);
        params.put("partner_type", partnerType);
        trackEventWithParams(event, params);
    }

    /**
     * Has no partner_type, unlike partnerOrderFinished.
     */
    public static void partnerOrderStarted(
        String VTM,
        double bankCardSum,
        double bonusSum,
        double cashSum,
        boolean cashless,
        double cashlessSum,
        String city,
        boolean clientUseBonus,
        boolean clientUseCard,
        String crewGroupName
    ) {
        String event = "Partner_Order_Started";
        Map<String, Object> params = new HashMap<>();
        params.put("VTM", VTM);
        params.put("bank_card_sum", bankCardSum);
        params.put("bonus_sum", bonusSum);
        params.put("cash_sum", cashSum);
        params.put("cashless", cashless);
        params.put("cashless_sum", cashlessSum);
        params.put("city", city);
        params.put("client_use_bonus", clientUseBonus);
        params.put("client_use_card", clientUseCard);
        params.put("crew_group_name", crewGroupName);
        trackEventWithParams(event, params);
    }

    public static void partnerScreenOpened() {
        String event = "Partner_Screen_Opened";
        trackEvent(event);
    }

    public static void partnerSiteOpened() {
        String event = "Partner_Site_Opened";
        trackEvent(event);
    }

    /**
     * Sends exactly the ten keys of partnerOrderStarted under a different event name.
     */
    public static void paymentCompleted(
        String VTM,
        double bankCardSum,
        double bonusSum,
        double cashSum,
        boolean cashless,
        double cashlessSum,
        String city,
        boolean clientUseBonus,
        boolean clientUseCard,
        String crewGroupName
    ) {
        String event = "Payment_Completion";
        Map<String, Object> params = new HashMap<>();
        params.put("VTM", VTM);
        params.put("bank_card_sum", bankCardSum);
        params.put("bonus_sum", bonusSum);
        params.put("cash_sum", cashSum);
        params.put("cashless", cashless);
        params.put("cashless_sum", cashlessSum);
        params.put("city", city);
        params.put("client_use_bonus", clientUseBonus);
        params.put("client_use_card", clientUseCard);
        params.put("crew_group_name", crewGroupName);
        trackEventWithParams(event, params);
    }

    public static void paymentConfirmationClicked() {
        String event = "Payment_Confirmation_Clicked";
        trackEvent(event);
    }

    public static void paymentDistributeShown() {
        String event = "Payment_Distribute_Show";
        trackEvent(event);
    }

    /**
     * The two booleans are sent as booleans, not as the 0/1 ints that orderCreated uses.
     */
    public static void paymentMethodChanged(boolean changed, boolean fromOrder) {
        String event = "OrderDetails_Payment_Method_Changed";
        Map<String, Object> params = new HashMap<>();
        params.put("payment_method_changed", changed);
        params.put("payment_method_have_order", fromOrder);
        trackEventWithParams(event, params);
    }

    public static void paymentMethodShown() {
        String event = "Payment_Method_Show";
        trackEvent(event);
    }

    public static void preScreenFavoriteClicked() {
        String event = "PreScreen_Favorite_Clicked";
        trackEvent(event);
    }

    public static void preScreenWhereClicked() {
        String event = "PreScreen_Where_Clicked";
        trackEvent(event);
    }

    /**
     * action is a free string with no check. rateAppDialogShown, shareReferralCode and
     * setCrewClicked all use the same action key.
     */
    public static void rateAppDialogShown(String action) {
        String event = "Rate_App_Dialog";
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);
        trackEventWithParams(event, params);
    }

    public static void myReferralCodeShown() {
        String event = "My_Referral_Code_Show";
        trackEvent(event);
    }

    public static void accelerateOrderClicked() {
        String event = "Accelerate_Order_Clicked";
        trackEvent(event);
    }

    public static void shareReferralCode(String action) {
        String event = "Share_Referral_Code";
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);
        trackEventWithParams(event, params);
    }

    public static void addDriverToBlackList() {
        String event = "Add_Driver_To_Black_List";
        trackEvent(event);
    }

    /**
     * Reports an app open for the given activity rather than a named event and writes nothing to
     * DebugLogger. It still sends nothing while the flag is unset.
     */
    public static void trackAppOpen(Activity activity) {
        if (LocationStore.getInstance().isFlag()) {
            YandexMetrica.reportAppOpen(activity);
        }
    }

    public static void addDriverToFavoriteList() {
        String event = "Add_Driver_To_Favorite_List";
        trackEvent(event);
    }

    /**
     * Sends the throwable with its description but, unlike the event paths, attaches no
     * LocationStore values. The only caller here is reportAppError, which always passes
     * "App_Error".
     */
    private static void trackError(String description, Throwable error) {

        if(LocationStore.getInstance().isFlag()) {
            YandexMetrica.reportError(description, error);
            if (!TextUtils.isEmpty(description))
                DebugLogger.getInstance().debugTagged(AppEvents.class, description);

        }

    }

    public static void addFavoriteAddress() {
        String event = "Add_Favorite_Address";
        trackEvent(event);
    }

    /**
     * The store's values are read at send time rather than kept here, so they match the store's
     * state at the moment of each call.
     */
    private static void trackEvent(String name) {
        if(LocationStore.getInstance().isFlag()) {
            YandexMetrica.reportEvent(name, LocationStore.getInstance().getValues());
            // The empty check guards only the debug log; the event itself is reported even for an
            // empty name.
            if(!TextUtils.isEmpty(name))
                DebugLogger.getInstance().debugTagged(AppEvents.class, name);
        }
    }

    public static void reportEvent() {
        String event = "Report_Event";
        trackEvent(event);
    }

    public static void addStopClicked() {
        String event = "Add_Stop_Clicked";
        trackEvent(event);
    }

    /**
     * Every caller builds a fresh HashMap just before calling, so no map is shared between events
     * even though this method adds entries to it.
     */
    private static void trackEventWithParams(String eventName, Map<String, Object> params) {
        if(LocationStore.getInstance().isFlag()) {

            // putAll runs after the caller's puts, so a store key that matches an event key, such
            // as city or VTM, replaces the caller's value. If the flag is unset, the map stays
            // exactly as the caller built it.
            params.putAll(LocationStore.getInstance().getValues());

            YandexMetrica.reportEvent(eventName, params);
            if (!TextUtils.isEmpty(eventName))
                DebugLogger.getInstance().debugTagged(AppEvents.class, eventName);}
    }

    public static void addressSearchMapOpened() {
        String event = "AddressSearch_Map_Open";
        trackEvent(event);
    }

    public static void requirementsChanged() {
        String event = "OrderDetails_Requirements_Changed";
        trackEvent(event);
    }

    public static void arrivalMarkerClicked() {
        String event = "Arrival_Marker_Clicked";
        trackEvent(event);
    }

    /**
     * Reports how the destination was chosen using type and obtained_from. addressSource uses the
     * same two keys plus entrance_set.
     */
    public static void addressDestination(String selectedFrom, String pickedFrom) {
        String event = "Address_Destination";
        Map<String, Object> params = new HashMap<>();
        params.put("type", selectedFrom);
        params.put("obtained_from", pickedFrom);
        trackEventWithParams(event, params);
    }

    public static void clientIsComingClicked() {
        String event = "Client_Is_Coming_Clicked";
        trackEvent(event);
    }

    /**
     * entranceSelection is sent as entrance_set. It is the only difference from addressDestination
     * besides the event name.
     */
    public static void addressSource(String selectedFrom, String pickedFrom,
                                     boolean entranceSelection) {
        String event = "Address_Source";
        Map<String, Object> params = new HashMap<>();
        params.put("type", selectedFrom);
        params.put("obtained_from", pickedFrom);
        params.put("entrance_set", entranceSelection);
        trackEventWithParams(event, params);
    }

    /**
     * crewAutoselect, crewSelect and crewSelectInList share the CrewSelection_ prefix but are
     * separate events with no parameters.
     */
    public static void crewAutoselect() {
        String event = "CrewSelection_Crew_Autoselect";
        trackEvent(event);
    }

    public static void setCrewClicked(String action) {
        String event = "Set_Crew_Clicked";
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);
        trackEventWithParams(event, params);
    }

    public static void crewGroupOpened() {
        // Unlike most names here, this one is in lower case after the first word, and it is sent
        // exactly as written.
        String event = "Crew_group_opened";
        trackEvent(event);
    }

    /**
     * Sends the same VTM and city keys as the order and payment events. Because putAll runs later,
     * a store value under either key overrides these arguments.
     */
    public static void appStarted(String VTM, String city) {
        String event = "App_Start";
        Map<String, Object> params = new HashMap<>();
        params.put("VTM", VTM);
        params.put("city", city);
        trackEventWithParams(event, params);
    }

    /**
     * changed is sent as crew_group_changed and groupName as crew_group_name, the key that the
     * payment events also use.
     */
    public static void crewGroupSelected(boolean changed, String groupName) {
        String event = "Crew_group_selected";
        Map<String, Object> params = new HashMap<>();
        params.put("crew_group_changed", changed);
        params.put("crew_group_name", groupName);
        trackEventWithParams(event, params);
    }

    public static void stopMarkerClicked() {
        String event = "Stop_Marker_Clicked";
        trackEvent(event);
    }

    public static void crewSelect() {
        String event = "CrewSelection_Crew_Select";
        trackEvent(event);
    }

    /**
     * The Stop_Screen_ events and the Stop_Marker, Delete_Stop and Add_Stop events all go through
     * trackEvent with no parameters, so the event name is the only thing that tells them apart.
     */
    public static void stopAddAddressClicked() {
        String event = "Stop_Screen_Add_Address_Clicked";
        trackEvent(event);
    }

    public static void crewSelectInList() {
        String event = "CrewSelection_Crew_Select_InList";
        trackEvent(event);
    }

    public static void stopDoneClicked() {
        String event = "Stop_Screen_Done_Btn_Clicked";
        trackEvent(event);
    }

    public static void deleteStopClicked() {
        String event = "Delete_Stop_Clicked";
        trackEvent(event);
    }

    public static void stopScreenEntered() {
        String event = "Stop_Screen_Entered";
        trackEvent(event);
    }

    public static void departureMarkerClicked() {
        String event = "Departure_Marker_Clicked";
        trackEvent(event);
    }

    public static void stopAddressMoved() {
        String event = "Stop_Screen_Address_Moved";
        trackEvent(event);
    }

    public static void discountShown() {
        String event = "Discount_Show";
        trackEvent(event);
    }

    public static void stopRemoveClicked() {
        String event = "Stop_Screen_Remove_Btn_Clicked";
        trackEvent(event);
    }

    /**
     * Goes through trackError instead of trackEvent, so it is sent as an error report carrying the
     * throwable and no store values.
     */
    public static void reportAppError(Throwable exception) {
        String event = "App_Error";
        trackError(event,exception);
    }

    public static void ordersStopsChanged() {
        String event = "OrderDetails_Stops_Changed";
        trackEvent(event);
    }

    public static void favoriteAddressClicked() {
        String event = "Favorite_Address_Clicked";
        trackEvent(event);
    }

    public static void orderTimeChanged() {
        String event = "OrderDetails_Time_Changed";
        trackEvent(event);
    }

    /**
     * Returns 1 only when both phones are non-empty and differ ignoring case. For example, friend
     * "111" and user "222" give 1, friend "111" and user "111" give 0, and an empty friend phone
     * gives 0.
     */
    private static int getFriendNumberUsed() {
        String friendPhone = OrderManager.getInstance().getFriendPhone();
        String userPhone = AuthManager.getInstance().getUserPhone();

        // A missing phone on either side counts as "no friend number", so equalsIgnoreCase is
        // never called on an empty value.
        if (TextUtils.isEmpty(friendPhone) || TextUtils.isEmpty(userPhone)) {
            return 0;
        }

        // An order for the user's own number counts as not using a friend number.
        return friendPhone.equalsIgnoreCase(userPhone) ? 0 : 1;
    }

    /**
     * The Menu_*_Open names mix joined words (AboutCompany, CityVTMSelection) with underscored
     * ones (My_Referral_Code) and are sent as written, so keep the exact spelling when matching
     * them.
     */
    public static void menuAboutCompanyOpened() {
        String event = "Menu_AboutCompany_Open";
        trackEvent(event);
    }

    public static void menuBalanceInfoOpened() {
        String event = "Menu_BalanceInfo_Open";
        trackEvent(event);
    }

    public static void menuCityVtmSelectionOpened() {
        String event = "Menu_CityVTMSelection_Open";
        trackEvent(event);
    }

    public static void menuFavoriteOpened() {
        String event = "Menu_Favorite_Open";
        trackEvent(event);
    }

    public static void menuGuideOpened() {
        String event = "Menu_Guide_Open";
        trackEvent(event);
    }

    public static void menuHistoryOpened() {
        String event = "Menu_History_Open";
        trackEvent(event);
    }

    public static void menuLanguageSelectionOpened() {
        String event = "Menu_LanguageSelection_Open";
        trackEvent(event);
    }
}
