/*
 * Static setters that assign each collaborator of a FamilyPaymentsPresenter to one of its fields:
 * analytics, session, auth, client info, logger, order and payment managers. Choose a method by
 * its parameter type, not its name; for example injectNavigator sets the analytics field and
 * injectSettings sets the order manager field. The calls are independent of each other, can come
 * in any order, and none checks for null.
 */
package family;

import app.analytics.Analytics;
import order.OrderManager;
import app.order.payment.PaymentManager;
import app.rx.schedulers.DebugLogger;
import app.session.SessionManager;
import auth.AuthManager;
import clientinfo.ClientInfoRepository;

public final class FamilyDependencyInjector {

	public static void injectNavigator(FamilyPaymentsPresenter component, Analytics provider) {
		component.analyticsProvider = provider;
	}

	public static void injectHandler(FamilyPaymentsPresenter component, SessionManager provider) {
		component.applicationProvider = provider;
	}

	public static void injectRepository(FamilyPaymentsPresenter component, AuthManager provider) {
		component.authProvider = provider;
	}

	public static void injectTracker(FamilyPaymentsPresenter component, ClientInfoRepository provider) {
		component.clientInfoProvider = provider;
	}

	public static void injectLogger(FamilyPaymentsPresenter component, DebugLogger provider) {
		component.loggingProvider = provider;
	}

	public static void injectSettings(FamilyPaymentsPresenter component, OrderManager provider) {
		component.orderProvider = provider;
	}

	public static void injectSession(FamilyPaymentsPresenter component, PaymentManager provider) {
		component.paymentProvider = provider;
	}

}
