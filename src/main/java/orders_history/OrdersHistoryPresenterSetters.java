/*
 * Static helpers that inject the dependencies of an OrdersHistoryPresenter by writing its fields
 * directly: analytics, client info, crew types, order lists, logging, media content, orders, order
 * history, saved addresses, time and a second OrderManager. Each call is a single assignment with
 * no check, so a null argument is stored as given and a later call replaces the earlier value.
 */
package orders_history;

import app.analytics.Analytics;

import order.OrderManager;

import order.OrderManager;

import app.time.TimeManager;

import app.rx.schedulers.DebugLogger;

import app.crew.CrewManager;

import app.orders.OrderListManager;

import orderhistory.OrderHistoryManager;

import clientinfo.ClientInfoRepository;

import media.ImageContentProvider;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

public final class OrdersHistoryPresenterSetters {
    public static void setAnalyticsProvider(OrdersHistoryPresenter ordersHistoryPresenter, Analytics analytics) {
        ordersHistoryPresenter.analyticsProvider = analytics;
    }

    public static void setClientInfoProvider(OrdersHistoryPresenter ordersHistoryPresenter, ClientInfoRepository clientInfoRepository) {
        ordersHistoryPresenter.clientInfoProvider = clientInfoRepository;
    }

    public static void setCrewTypesProvider(OrdersHistoryPresenter ordersHistoryPresenter, CrewManager crewManager) {
        ordersHistoryPresenter.crewTypesProvider = crewManager;
    }

    /**
     * crewsProvider receives an OrderListManager, while crew types come separately from the
     * CrewManager passed to setCrewTypesProvider.
     */
    public static void setCrewsProvider(OrdersHistoryPresenter ordersHistoryPresenter, OrderListManager orderListManager) {
        ordersHistoryPresenter.crewsProvider = orderListManager;
    }

    public static void setLoggingProvider(OrdersHistoryPresenter ordersHistoryPresenter, DebugLogger debugLogger) {
        ordersHistoryPresenter.loggingProvider = debugLogger;
    }

    public static void setMediaContentProvider(OrdersHistoryPresenter ordersHistoryPresenter, ImageContentProvider imageContentProvider) {
        ordersHistoryPresenter.mediaContentProvider = imageContentProvider;
    }

    public static void setOrderProvider(OrdersHistoryPresenter ordersHistoryPresenter, OrderManager orderManager) {
        ordersHistoryPresenter.orderProvider = orderManager;
    }

    public static void setOrdersHistoryProvider(OrdersHistoryPresenter ordersHistoryPresenter, OrderHistoryManager orderHistoryManager) {
        ordersHistoryPresenter.ordersHistoryProvider = orderHistoryManager;
    }

    public static void setSavedAddressesProvider(OrdersHistoryPresenter ordersHistoryPresenter, SavedAddressesProvider savedAddressesProvider) {
        ordersHistoryPresenter.savedAddressesProvider = savedAddressesProvider;
    }

    /**
     * Takes the same OrderManager type as setOrderProvider but fills a different field, so the
     * compiler cannot catch the two calls being swapped; the two fields may hold different
     * instances or the same one.
     */
    public static void setJaldaToProvider(OrdersHistoryPresenter ordersHistoryPresenter, OrderManager jaldaToManager) {
        ordersHistoryPresenter.jaldaToProvider = jaldaToManager;
    }

    public static void setTimeProvider(OrdersHistoryPresenter ordersHistoryPresenter, TimeManager timeManager) {
        ordersHistoryPresenter.timeProvider = timeManager;
    }
}
