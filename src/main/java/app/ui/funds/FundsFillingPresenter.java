/*
 * Contract for the funds filling presenter, bound to a FundsFillingView2: it is given an amount,
 * card info, an order state and a payment listener, is started and stopped, toggles progress and
 * submits the payment. The nested listener carries events back as an integer amount, a chosen
 * card, entered text, cancel and finish.
 */
package app.ui.funds;

import analytics3.AnalyticsProvider;

import app.order.payment.PaymentManager;

import app.rx.schedulers.DebugLogger;

import app.ui.base.ViewCallback;

import ru.zenrenix.taxophone.provider.payment_provider.models.BankCardInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

public interface FundsFillingPresenter extends ViewCallback<FundsFillingView2> {

    public enum OrderState {
        UNCREATED_ORDER,
        CREATED_ORDER,
        ORDER_EDIT
    }

    public interface PaymentListener {
        void onAmountSelected(int amount);
        void onCancel();
        void onCardSelected(BankCardInfo bankCardInfo);
        void onFinish();
        void onTextEntered(String text);
    }

    AnalyticsProvider getTopBarModel();
    PaymentManager getBalance();
    DebugLogger getGatewayConfig();
    void hideProgress();
    void setAmount(String amount);
    void setCardInfo(PaymentOptions.GpayCardInfo gpayCardInfo);
    void setListener(PaymentListener paymentListener);
    void setOrderState(OrderState orderState);
    void showProgress();
    void startPresenter();
    void stopPresenter();
    void submitPayment();
}
