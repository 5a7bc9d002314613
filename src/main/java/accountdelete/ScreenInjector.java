/*
 * Static setters that place collaborators into the fields of an AccountDeletePresenter2, one
 * method per field, each overwriting whatever the field held. The method names do not describe
 * what they store, so read the parameter type instead: injectSettings stores an AuthManager, and
 * injectResourceProvider stores a PushNotificationHandler.
 */
package accountdelete;

import app.session.SessionManager;

import push2.PushNotificationHandler;

import auth.AuthManager;

import clientinfo.ClientInfoRepository;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

import app.order.payment.PaymentManager;

import app.analytics.Analytics;

import app.rx.schedulers.DebugLogger;

import app.promo.PromoManager;

public final class ScreenInjector {

    public static void injectNavigator(AccountDeletePresenter2 presenter, Analytics analytics) {
        presenter.analyticsProvider = analytics;
    }

    /**
     * The SessionManager, not an account store, is what this method injects.
     */
    public static void injectAccountStore(AccountDeletePresenter2 presenter, SessionManager sessionManager) {
        presenter.applicationProvider = sessionManager;
    }

    public static void injectSettings(AccountDeletePresenter2 presenter, AuthManager authManager) {
        presenter.authProvider = authManager;
    }

    public static void injectProfileRepository(AccountDeletePresenter2 presenter, ClientInfoRepository clientRepository) {
        presenter.clientProvider = clientRepository;
    }

    public static void injectLogger(AccountDeletePresenter2 presenter, DebugLogger logger) {
        presenter.loggingProvider = logger;
    }

    /**
     * Despite its name, this takes the PaymentManager; the saved-addresses provider goes in
     * through injectSavedAddresses instead.
     */
    public static void injectAddressRepository(AccountDeletePresenter2 presenter, PaymentManager paymentManager) {
        presenter.paymentProvider = paymentManager;
    }

    /**
     * Receives the PromoManager, not a preferences object.
     */
    public static void injectPreferences(AccountDeletePresenter2 presenter, PromoManager promoManager) {
        presenter.promotionProvider = promoManager;
    }

    public static void injectResourceProvider(AccountDeletePresenter2 presenter, PushNotificationHandler pushHandler) {
        presenter.pushProvider = pushHandler;
    }

    public static void injectSavedAddresses(AccountDeletePresenter2 presenter, SavedAddressesProvider savedAddresses) {
        presenter.savedAddressesProvider = savedAddresses;
    }
}
