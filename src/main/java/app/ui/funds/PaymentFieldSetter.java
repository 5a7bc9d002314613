/*
 * Static setters that write five dependencies into PaymentCardPresenter fields whose names differ
 * from the setters: setToolbarModel writes analyticsProvider, setBalanceModel clientInfoProvider,
 * setGatewayConfig loggingProvider, setPaymentSource orderProvider and setBalance paymentProvider.
 */
package app.ui.funds;

import app.analytics.Analytics;

import app.order.payment.PaymentManager;

import order.OrderManager;

import app.rx.schedulers.DebugLogger;

import clientinfo.ClientInfoRepository;

public final class PaymentFieldSetter {
    /**
     * Plain assignments with no checks, so a later call replaces an earlier value, null included.
     */
    public static void setToolbarModel(PaymentCardPresenter paymentCardPresenter, Analytics analyticsProvider) {
        paymentCardPresenter.analyticsProvider = analyticsProvider;
    }

    public static void setBalanceModel(PaymentCardPresenter paymentCardPresenter, ClientInfoRepository clientInfoRepository) {
        paymentCardPresenter.clientInfoProvider = clientInfoRepository;
    }

    public static void setGatewayConfig(PaymentCardPresenter paymentCardPresenter, DebugLogger loggingProvider) {
        paymentCardPresenter.loggingProvider = loggingProvider;
    }

    public static void setPaymentSource(PaymentCardPresenter paymentCardPresenter, OrderManager orderManager) {
        paymentCardPresenter.orderProvider = orderManager;
    }

    public static void setBalance(PaymentCardPresenter paymentCardPresenter, PaymentManager paymentManager) {
        paymentCardPresenter.paymentProvider = paymentManager;
    }
}
