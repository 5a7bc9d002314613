/*
 * Static setters that each store one dependency in a field of FavoriteAddressPresenter, one call
 * per field.
 */
package addresses.presenter;

import app.analytics.Analytics;

import app.rx.schedulers.DebugLogger;

import map.MapServiceHelper;

import order.OrderManager;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

public final class ScreenFieldInjector {

    /**
     * Stores the Analytics instance in analyticsProvider.
     */
    public static void injectRouter(FavoriteAddressPresenter presenter, Analytics analyticsProvider) {
        presenter.analyticsProvider = analyticsProvider;
    }

    public static void injectGeocoder(FavoriteAddressPresenter presenter, MapServiceHelper map) {
        presenter.geocodingProvider = map;
    }

    /**
     * Stores the DebugLogger in loggingProvider.
     */
    public static void injectLocationProvider(FavoriteAddressPresenter presenter, DebugLogger logger) {
        presenter.loggingProvider = logger;
    }

    /**
     * injectNavigator and injectPreferences both take an OrderManager but write different fields,
     * orderProvider and jaldaToProvider; each must be called for its own field to be set.
     */
    public static void injectNavigator(FavoriteAddressPresenter presenter, OrderManager orderManager) {
        presenter.orderProvider = orderManager;
    }

    public static void injectSavedAddresses(FavoriteAddressPresenter presenter, SavedAddressesProvider savedAddressesProvider) {
        presenter.savedAddressProvider = savedAddressesProvider;
    }

    public static void injectPreferences(FavoriteAddressPresenter presenter, OrderManager orderPreferences) {
        presenter.jaldaToProvider = orderPreferences;
    }

}
