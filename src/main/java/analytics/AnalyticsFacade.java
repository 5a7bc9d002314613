/*
 * Static facade that turns UI and order events into analytics calls, mostly by forwarding straight
 * to AppEvents. Richer events pull current state from the singleton managers at call time: the
 * order and draft from OrderManager, the crew type from CrewManager, the service and city from
 * VirtualServiceManager, payment options from PaymentManager and promo data from PromoManager.
 * Missing values are replaced with empty strings, "new" or zero. Address events tag where a
 * point's coordinates came from using the active map provider. activateMetrica switches
 * MetricaSetup on when the group options or a resource flag allow it.
 */
package analytics;

import android.app.Activity;
import android.text.TextUtils;

import analytics2.AppEvents;
import analytics2.MetricaSetup;

import app.address2.AddressBeforeCreating;
import app.crew.CrewManager;
import app.events.VirtualServiceManager;
import app.order.payment.PaymentManager;
import order.OrderManager;
import app.order3.Order;
import app.order3.OrderDraft;
import app.promo.PromoManager;
import app.requirements.RequirementsManager;

import map.MapServiceHelper;

import java.util.List;

import city.City;
import company.Company;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.core.models.Translatable;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

public class AnalyticsFacade {

    /**
     * Like most methods here, this forwards directly to AppEvents with no state lookup.
     */
    public static void menuGuideOpened() {
        AppEvents.menuGuideOpened();
    }

    public static void menuHistoryOpened() {
        AppEvents.menuHistoryOpened();
    }

    public static void menuLanguageSelectionOpened() {
        AppEvents.menuLanguageSelectionOpened();
    }

    public static void menuNewsOpened() {
        AppEvents.menuNewsOpened();
    }

    public static void menuMyReferralCodeOpened() {
        AppEvents.menuMyReferralCodeOpened();
    }

    public static void menuTariffsOpened() {
        AppEvents.menuTariffsOpened();
    }

    public static void bonusActiveDialogShown() {
        AppEvents.bonusActiveDialogShown();
    }

    public static void bonusActiveMainShown() {
        AppEvents.bonusActiveMainShown();
    }

    public static void bonusActivePaymentsShown() {
        AppEvents.bonusActivePaymentsShown();
    }

    public static void openBonusMainShown() {
        AppEvents.openBonusMainShown();
    }

    public static void orderAborted() {
        AppEvents.orderAborted();
    }

    /**
     * With no current order the state is reported as "new", so a cancel before any order exists is
     * still logged.
     */
    public static void orderCanceled() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        AppEvents.orderCanceled(currentOrder != null ? currentOrder.getState() : "new");
    }

    /**
     * Does nothing without a draft. Flags go out as 1 or 0. For example, a draft with a comment, a
     * placeholder crew type and 3 filtered requirements sends hasComment 1, hasCrew 0 and
     * requirements 3.
     */
    public static void orderCreated() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();

        if (orderDraft == null) {
            return;
        }

        boolean orderByTime = !orderDraft.isInactive();
        int stops = orderDraft.getStopCount();

        CrewType selectedCrew = CrewManager.getInstance().getCurrentCrewType();

        // Requirements are counted only when a crew type is selected; with none, the count sent is
        // 0.
        List<Requirement> activeRequirements = null;

        if (selectedCrew != null) {
            activeRequirements = RequirementsManager.getInstance().getFilteredRequirements(selectedCrew, true, false);
        }

        int requirements = activeRequirements != null ? activeRequirements.size() : 0;
        // A PlaceholderCrewType counts as no crew, so hasCrew is 1 only for a real selected type.
        boolean hasCrew = selectedCrew != null && !(selectedCrew instanceof PlaceholderCrewType);
        boolean hasComment = !TextUtils.isEmpty(orderDraft.getComment());
        boolean hasPromo = PromoManager.getInstance().isPromoEnabled();
        String promoCode = PromoManager.getInstance().getSelectedCode();
        // isOnlineAndAvailable needs both of its PromoManager checks to hold; if either is false
        // the online flag is 0.
        boolean online = isOnlineAndAvailable();
        String promoToken = PromoManager.getInstance().getSavedToken();

        // Booleans are converted to 1 or 0 before sending, while the promo code and token strings
        // pass through exactly as PromoManager returns them.
        AppEvents.orderCreated(
                orderByTime ? 1 : 0,
                stops,
                requirements,
                hasCrew ? 1 : 0,
                hasComment ? 1 : 0,
                hasPromo ? 1 : 0,
                promoCode,
                online ? 1 : 0,
                promoToken
        );
    }

    public static void orderRouteClicked() {
        AppEvents.orderRouteClicked();
    }

    /**
     * The caller supplies the coordinate inaccuracy, which is passed on unchanged alongside the
     * service, city, crew and payment values gathered below.
     */
    public static void orderStarred(int inaccuracyCoordinateValue) {
        Company activeService = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
        // Each name falls back to an empty string, so the event always carries all eleven values
        // even before a service, city or crew type is chosen.
        String serviceName = activeService != null ? activeService.getName() : "";

        // getActiveAddress yields a City here, and only its name is sent.
        City activeCity = VirtualServiceManager.getInstance().getActiveAddress();
        String cityName = activeCity != null ? activeCity.getName() : "";

        Translatable crewType = CrewManager.getInstance().getCurrentCrewType();
        String orderTypeName = crewType != null ? crewType.getName() : "";

        // The three booleans are read from the cashless, bonus and bank card flags of the payment
        // options. They are sent under the event's parameter names acceptRefusal, showPrepaidCode
        // and showPassengerPhone.
        boolean acceptRefusal = PaymentManager.getInstance().getPaymentOptions().isCashlessPayment();
        boolean showPrepaidCode = PaymentManager.getInstance().getPaymentOptions().isUseBonus();
        boolean showPassengerPhone = PaymentManager.getInstance().getPaymentOptions().isClientUseBankCard();

        // Payment options are fetched again from PaymentManager for every value, and the card,
        // bonus, cash and cashless sums are passed as returned, with no conversion.
        AppEvents.orderStarred(
                serviceName,
                PaymentManager.getInstance().getPaymentOptions().getCardSum(),
                PaymentManager.getInstance().getPaymentOptions().getBonusSum(),
                PaymentManager.getInstance().getPaymentOptions().getCashSum(),
                acceptRefusal,
                PaymentManager.getInstance().getPaymentOptions().getCashlessSum(),
                cityName,
                showPrepaidCode,
                showPassengerPhone,
                orderTypeName,
                inaccuracyCoordinateValue
        );
    }

    /**
     * Returns early on "finished", leaving that state to orderFinished, which sends it directly
     * without consulting the current order. With no current order the state sent is "new".
     */
    public static void orderStateChanged() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();

        String newState = currentOrder != null ? currentOrder.getState() : "new";

        if ("finished".equals(newState)) {
            return;
        }

        AppEvents.orderStateChanged(newState);
    }

    /**
     * Sends "finished" whatever the current order's state is.
     */
    public static void orderFinished() {
        AppEvents.orderStateChanged("finished");
    }

    public static void partnerFrameOpened() {
        AppEvents.partnerFrameOpened();
    }

    /**
     * Reported only when PromoManager holds a non-empty promo token. The token then goes out with
     * the same service, city, crew and payment fields that orderStarred sends.
     */
    public static void partnerOrderFinished() {
        String promoToken = PromoManager.getInstance().getPromoToken();
        if (TextUtils.isEmpty(promoToken)) {
            return;
        }

        Company activeService = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
        String serviceName = activeService != null ? activeService.getName() : "";

        City activeCity = VirtualServiceManager.getInstance().getActiveAddress();
        String cityName = activeCity != null ? activeCity.getName() : "";

        Translatable crewType = CrewManager.getInstance().getCurrentCrewType();
        String orderTypeName = crewType != null ? crewType.getName() : "";

        boolean acceptRefusal = PaymentManager.getInstance().getPaymentOptions().isCashlessPayment();
        boolean showPrepaidCode = PaymentManager.getInstance().getPaymentOptions().isUseBonus();
        boolean showPassengerPhone = PaymentManager.getInstance().getPaymentOptions().isClientUseBankCard();

        // Argument order matches orderStarred, with the promo token in place of the coordinate
        // inaccuracy.
        AppEvents.partnerOrderFinished(
                serviceName,
                PaymentManager.getInstance().getPaymentOptions().getCardSum(),
                PaymentManager.getInstance().getPaymentOptions().getBonusSum(),
                PaymentManager.getInstance().getPaymentOptions().getCashSum(),
                acceptRefusal,
                PaymentManager.getInstance().getPaymentOptions().getCashlessSum(),
                cityName,
                showPrepaidCode,
                showPassengerPhone,
                orderTypeName,
                promoToken
        );
    }

    public static void partnerScreenOpened() {
        AppEvents.partnerScreenOpened();
    }

    public static void partnerSiteOpened() {
        AppEvents.partnerSiteOpened();
    }

    /**
     * Same fields as partnerOrderFinished without the promo token, and sent even when no token is
     * set.
     */
    public static void partnerOrderStarted() {
        Company activeService = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
        String serviceName = activeService != null ? activeService.getName() : "";

        City activeCity = VirtualServiceManager.getInstance().getActiveAddress();
        String cityName = activeCity != null ? activeCity.getName() : "";

        Translatable crewType = CrewManager.getInstance().getCurrentCrewType();
        String orderTypeName = crewType != null ? crewType.getName() : "";

        boolean acceptRefusal = PaymentManager.getInstance().getPaymentOptions().isCashlessPayment();
        boolean showPrepaidCode = PaymentManager.getInstance().getPaymentOptions().isUseBonus();
        boolean showPassengerPhone = PaymentManager.getInstance().getPaymentOptions().isClientUseBankCard();

        AppEvents.partnerOrderStarted(
                serviceName,
                PaymentManager.getInstance().getPaymentOptions().getCardSum(),
                PaymentManager.getInstance().getPaymentOptions().getBonusSum(),
                PaymentManager.getInstance().getPaymentOptions().getCashSum(),
                acceptRefusal,
                PaymentManager.getInstance().getPaymentOptions().getCashlessSum(),
                cityName,
                showPrepaidCode,
                showPassengerPhone,
                orderTypeName
        );
    }

    public static void paymentConfirmationClicked() {
        AppEvents.paymentConfirmationClicked();
    }

    public static void paymentDistributeShown() {
        AppEvents.paymentDistributeShown();
    }

    /**
     * The second argument is true when OrderManager has at least one order in its list; a null
     * list counts as empty.
     */
    public static void paymentMethodChanged(boolean cashConfirmed) {
        List<Order> ordersList = OrderManager.getInstance().getOrdersList();

        AppEvents.paymentMethodChanged(cashConfirmed, ordersList != null && !ordersList.isEmpty());
    }

    public static void paymentMethodShown() {
        AppEvents.paymentMethodShown();
    }

    public static void accelerateOrderClicked() {
        AppEvents.accelerateOrderClicked();
    }

    public static void reportEvent() {
        AppEvents.reportEvent();
    }

    /**
     * Metrica is activated when either the group options allow Yandex metrics or the
     * yandex_metrica_active resource is true; if both are false it stays off.
     */
    public static void activateMetrica() {
        // The resource flag acts as a default that turns Metrica on even when the group options
        // disable it.
        boolean activeDefaultYandexMetric = TaxophoneApplication.instance().getResources().getBoolean(R.bool.yandex_metrica_active);

        if (isYandexMetricEnabled() || activeDefaultYandexMetric) {
            MetricaSetup.activateMetrica();
        }
    }

    public static void preScreenWhereClicked() {
        AppEvents.preScreenWhereClicked();
    }

    public static void addDriverToBlackList() {
        AppEvents.addDriverToBlackList();
    }

    public static void rateAppDialogShown(String reason) {
        AppEvents.rateAppDialogShown(reason);
    }

    public static void addDriverToFavoriteList() {
        AppEvents.addDriverToFavoriteList();
    }

    public static void myReferralCodeShown() {
        AppEvents.myReferralCodeShown();
    }

    public static void addFavoriteAddress() {
        AppEvents.addFavoriteAddress();
    }

    public static void shareReferralCode(String referralCode) {
        AppEvents.shareReferralCode(referralCode);
    }

    public static void addStopClicked() {
        AppEvents.addStopClicked();
    }

    public static void trackAppOpen(Activity activity) {
        AppEvents.trackAppOpen(activity);
    }

    public static void addressSearchMapOpened() {
        AppEvents.addressSearchMapOpened();
    }

    public static void requirementsChanged() {
        AppEvents.requirementsChanged();
    }

    public static void arrivalMarkerClicked() {
        AppEvents.arrivalMarkerClicked();
    }

    /**
     * Reports the draft's last point as the destination. A draft without a last point sends
     * nothing.
     */
    public static void logCrewState() {
        AddressBeforeCreating lastPoint = OrderManager.getInstance().getOrderDraft().getLastPoint();

        if (lastPoint == null) {
            return;
        }

        String fromString = lastPoint.getObtainedFrom();
        // hasLocation chooses between the provider label and "unrecognized", while getObtainedFrom
        // is sent unchanged as the second value.
        AppEvents.addressDestination(lastPoint.hasLocation() ? getMetricSourceName() : "unrecognized", fromString);
    }


    /**
     * Maps the active map provider to the label used in address events, for example DOUBLE_GIS to
     * "2gis". Any provider not listed falls to the default "unrecognized".
     */
    private static String getMetricSourceName() {
        String sourceName;
        switch (MapServiceHelper.getInstance().getProvider()) {
            case YANDEX: {
                sourceName = "yandex";
                break;
            }
            case LOCAL: {
                sourceName = "local_db";
                break;
            }
            case TAXI_MASTER: {
                sourceName = "tm";
                break;
            }
            case GOOGLE: {
                sourceName = "google";
                break;
            }
            case DOUBLE_GIS: {
                sourceName = "2gis";
                break;
            }

            case TM_GEO_SERVICE: {
                sourceName = "tmgeoservice";
                break;
            }
            default: {
                sourceName = "unrecognized";
            }
        }

        return sourceName;
    }

    /**
     * With no group info loaded this returns true, so metrics count as enabled. Once group info
     * exists, missing options mean false.
     */
    private static boolean isYandexMetricEnabled() {
        VtmGroupInfo groupInfo = VirtualServiceManager.getInstance().getGroupInfo();

        if (groupInfo != null) {
            VtmGroupInfo.Options options = groupInfo.getOptions();
            return options != null && options.isUseYandexMetric();
        }

        return true;
    }

    /**
     * Applies the same source rule as logCrewState, but to the first point, and also reports
     * whether an entrance number was filled in.
     */
    public static void addressSource() {
        AddressBeforeCreating point = OrderManager.getInstance().getOrderDraft().getFirstPoint();
        if (point == null) {
            return;
        }

        String fromString = point.getObtainedFrom();
        // An empty or null entrance number counts as absent, since TextUtils.isEmpty is true for
        // both.
        boolean hasEntrance = !TextUtils.isEmpty(point.getEntranceNumber());

        AppEvents.addressSource(point.hasLocation() ? getMetricSourceName() : "unrecognized", fromString, hasEntrance);

    }

    public static void clientIsComingClicked() {
        AppEvents.clientIsComingClicked();
    }

    public static void setCrewClicked(String comment) {
        AppEvents.setCrewClicked(comment);
    }

    public static void crewAutoselect() {
        AppEvents.crewAutoselect();
    }

    /**
     * Passes the key and value straight to MetricaSetup instead of AppEvents.
     */
    public static void setUserAttribute(String key, String value){
        MetricaSetup.setUserAttribute(key, value);
    }

    public static void crewGroupOpened() {
        AppEvents.crewGroupOpened();
    }

    /**
     * Service and city names default to empty strings when none is selected yet.
     */
    public static void appStarted() {
        Company activeService = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
        String serviceName = activeService != null ? activeService.getName() : "";

        City activeCity = VirtualServiceManager.getInstance().getActiveAddress();
        String cityName = activeCity != null ? activeCity.getName() : "";

        AppEvents.appStarted(serviceName, cityName);
    }

    /**
     * Without a current crew type nothing is reported.
     */
    public static void crewGroupSelected(boolean processWithoutAddresses) {
        Translatable crewType = CrewManager.getInstance().getCurrentCrewType();
        if (crewType != null) {
            AppEvents.crewGroupSelected(processWithoutAddresses, crewType.getName());
        }
    }

    public static void stopMarkerClicked() {
        AppEvents.stopMarkerClicked();
    }

    public static void crewSelect() {
        AppEvents.crewSelect();
    }

    public static void stopAddAddressClicked() {
        AppEvents.stopAddAddressClicked();
    }

    public static void crewSelectInList() {
        AppEvents.crewSelectInList();
    }

    public static void stopDoneClicked() {
        AppEvents.stopDoneClicked();
    }

    public static void deleteStopClicked() {
        AppEvents.deleteStopClicked();
    }

    public static void stopScreenEntered() {
        AppEvents.stopScreenEntered();
    }

    public static void departureMarkerClicked() {
        AppEvents.departureMarkerClicked();
    }

    public static void stopAddressMoved() {
        AppEvents.stopAddressMoved();
    }

    public static void discountShown() {
        AppEvents.discountShown();
    }

    public static void stopRemoveClicked() {
        AppEvents.stopRemoveClicked();
    }

    /**
     * Throwables go to AppEvents as they are, with no filtering here.
     */
    public static void reportAppError(Throwable e) {
        AppEvents.reportAppError(e);
    }

    /**
     * Reports only when getStopCount exceeds 2, so a count of 3 sends and 2 does not. A null draft
     * sends nothing.
     */
    public static void ordersStopsChanged() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft == null) {
            return;
        }

        if (orderDraft.getStopCount() > 2) {
            AppEvents.ordersStopsChanged();
        }
    }

    public static void favoriteAddressClicked() {
        AppEvents.favoriteAddressClicked();
    }

    public static void orderTimeChanged() {
        AppEvents.orderTimeChanged();
    }

    private static boolean isOnlineAndAvailable() {
        return PromoManager.getInstance().isPromoExpired() && PromoManager.getInstance().isActive();
    }

    public static void menuAboutCompanyOpened() {
        AppEvents.menuAboutCompanyOpened();
    }

    public static void menuBalanceInfoOpened() {
        AppEvents.menuBalanceInfoOpened();
    }

    public static void menuCityVtmSelectionOpened() {
        AppEvents.menuCityVtmSelectionOpened();
    }

    public static void menuFavoriteOpened() {
        AppEvents.menuFavoriteOpened();
    }


}
