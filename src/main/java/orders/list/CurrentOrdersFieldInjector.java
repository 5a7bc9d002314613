/*
 * Static setters that write eleven dependencies straight into an OrdersListPresenter's fields, one
 * assignment per method and no checks, so a null argument is stored as is. Two of the setters take
 * an OrderManager, filling two separate fields that may receive the same object or different ones.
 */
package orders.list;

import app.crew.CrewManager;
import app.order.payment.PaymentManager;
import order.OrderManager;
import order.OrderManager;
import app.requirements.RequirementsManager;
import app.rx.schedulers.DebugLogger;
import app.session.SessionManager;
import app.time.TimeManager;
import app.analytics.Analytics;
import clientinfo.ClientInfoRepository;
import routes.RouteManager;

public final class CurrentOrdersFieldInjector {

	/**
	 * Field names do not follow the injected types: applicationProvider holds a SessionManager,
	 * ordersProvider an OrderManager, spTransportProvider an OrderManager.
	 */
	public static void setAnalyticsProvider(OrdersListPresenter presenter, Analytics injectedField) {
		presenter.analyticsProvider = injectedField;
	}

	public static void setApplicationProvider(OrdersListPresenter presenter, SessionManager injectedField) {
		presenter.applicationProvider = injectedField;
	}

	public static void setClientInfoProvider(OrdersListPresenter presenter, ClientInfoRepository injectedField) {
		presenter.clientInfoProvider = injectedField;
	}

	/**
	 * crewTypesProvider receives a CrewManager, not a collection of types.
	 */
	public static void setCrewTypesProvider(OrdersListPresenter presenter, CrewManager injectedField) {
		presenter.crewTypesProvider = injectedField;
	}

	public static void setLoggingProvider(OrdersListPresenter presenter, DebugLogger injectedField) {
		presenter.loggingProvider = injectedField;
	}

	public static void setOrdersProvider(OrdersListPresenter presenter, OrderManager injectedField) {
		presenter.ordersProvider = injectedField;
	}

	public static void setPaymentProvider(OrdersListPresenter presenter, PaymentManager injectedField) {
		presenter.paymentProvider = injectedField;
	}

	public static void setRequirementsProvider(OrdersListPresenter presenter, RequirementsManager injectedField) {
		presenter.requirementsProvider = injectedField;
	}

	public static void setRoutesProvider(OrdersListPresenter presenter, RouteManager injectedField) {
		presenter.routesProvider = injectedField;
	}

	public static void setSpTransportProvider(OrdersListPresenter presenter, OrderManager injectedField) {
		presenter.spTransportProvider = injectedField;
	}

	public static void setTimeProvider(OrdersListPresenter presenter, TimeManager injectedField) {
		presenter.timeProvider = injectedField;
	}

}
