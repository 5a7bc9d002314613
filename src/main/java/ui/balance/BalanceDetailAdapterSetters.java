/*
 * Static helpers that inject a BalanceDetailAdapter's context, locale, logging and payment
 * dependencies by writing its fields directly. Each is one assignment with no check, so null is
 * stored as given and a repeated call replaces the earlier value.
 */
package ui.balance;

import android.content.Context;

import language.LanguageManager;

import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;

import app.order.payment.PaymentManager;

import app.rx.schedulers.DebugLogger;

public final class BalanceDetailAdapterSetters {
    public static void setContext(BalanceDetailAdapter balanceDetailAdapter, Context context) {
        balanceDetailAdapter.context = context;
    }

    public static void setLocaleProvider(BalanceDetailAdapter balanceDetailAdapter, LanguageManager languageManager) {
        balanceDetailAdapter.localeProvider = languageManager;
    }

    public static void setLoggingProvider(BalanceDetailAdapter balanceDetailAdapter, DebugLogger debugLogger) {
        balanceDetailAdapter.loggingProvider = debugLogger;
    }

    public static void setPaymentProvider(BalanceDetailAdapter balanceDetailAdapter, PaymentManager paymentManager) {
        balanceDetailAdapter.paymentProvider = paymentManager;
    }
}
