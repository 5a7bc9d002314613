/*
 * Static setters that inject collaborators into a ProfilePresenter by writing its fields directly,
 * so those fields must be visible from this package. Each method writes exactly one field and
 * overwrites any earlier value without checks. The method body fixes which field is written, not
 * the method name: setNavigationModel stores an Analytics instance in analyticsProvider, and
 * setLocationTracker stores a PaymentManager in paymentProvider. Each method writes a different
 * field, so the calls can be made in any order.
 */
package app.ui.main_menu;

import app.analytics.Analytics;

import app.events.VirtualServiceManager;
import app.order.payment.PaymentManager;
import app.promo.PromoManager;
import app.rx.schedulers.DebugLogger;
import app.session.SessionManager;

import auth.AuthManager;

import clientinfo.ClientInfoRepository;

import push2.PushNotificationHandler;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

public final class MainMenuDependencies {

    public static void setNavigationModel(ProfilePresenter $obj, Analytics $value) {
        $obj.analyticsProvider = $value;
    }

    public static void setDriverSettings(ProfilePresenter $obj, SessionManager $value) {
        $obj.applicationProvider = $value;
    }

    public static void setMenuPresenter(ProfilePresenter $obj, AuthManager $value) {
        $obj.authProvider = $value;
    }

    public static void setOrderRepository(ProfilePresenter $obj, ClientInfoRepository $value) {
        $obj.clientProvider = $value;
    }

    public static void setStateManager(ProfilePresenter $obj, DebugLogger $value) {
        $obj.loggingProvider = $value;
    }

    public static void setLocationTracker(ProfilePresenter $obj, PaymentManager $value) {
        $obj.paymentProvider = $value;
    }

    public static void setChatRepository(ProfilePresenter $obj, PromoManager $value) {
        $obj.promotionProvider = $value;
    }

    public static void setAddressHistory(ProfilePresenter $obj, PushNotificationHandler $value) {
        $obj.pushProvider = $value;
    }

    public static void setSavedAddresses(ProfilePresenter $obj, SavedAddressesProvider $value) {
        $obj.savedAddressesProvider = $value;
    }

    /**
     * The VirtualServiceManager ends up in vtmGroupProvider.
     */
    public static void setNotificationManager(ProfilePresenter $obj, VirtualServiceManager $value) {
        $obj.vtmGroupProvider = $value;
    }

}
