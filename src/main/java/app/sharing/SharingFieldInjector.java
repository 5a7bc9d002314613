/*
 * Static setters that assign the analytics, logger, payment and promo dependencies straight into
 * an OrderListItem's fields, one field per method, with no checks.
 */
package app.sharing;

import app.analytics.Analytics;
import app.order.payment.PaymentManager;
import app.promo.PromoManager;
import app.rx.schedulers.DebugLogger;

public final class SharingFieldInjector {

	public static void setAnalytics(OrderListItem presenter, Analytics injectedField) {
		presenter.analytics = injectedField;
	}

	public static void setLogger(OrderListItem presenter, DebugLogger injectedField) {
		presenter.logger = injectedField;
	}

	public static void setPaymentManager(OrderListItem presenter, PaymentManager injectedField) {
		presenter.paymentManager = injectedField;
	}

	public static void setPromoManager(OrderListItem presenter, PromoManager injectedField) {
		presenter.promoManager = injectedField;
	}

}
