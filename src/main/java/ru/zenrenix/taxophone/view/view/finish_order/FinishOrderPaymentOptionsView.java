/*
 * Shows the payment step of the finish-order screen and switches between two states: a
 * payment-options list with order statistics, and a bonus entry view. It registers itself as
 * listener of the options list and the bonus view, and forwards their events to one external
 * Listener. It also turns the chosen payment type and the amounts held by PaymentManager into
 * cash, cashless and bonus shares, reported through onPaymentAmountsChanged. The displayMode field
 * decides what the pay button does, and the button only responds after onReadyToShow has installed
 * its click handler.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.analytics.Analytics;

import app.order.payment.PaymentManager;

import order_map.OrderScreenType;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;

import ui.widgets.OverScrollView;

public class FinishOrderPaymentOptionsView extends OverScrollView implements PaymentOptionsListView.Listener, MenuBonusView.BonusViewListener {

    /**
     * Starts as PAYMENT_OPTION. Only onBonusClicked and showPaymentOptions change it.
     */
    @Keep
    private enum DisplayMode {
        PAYMENT_OPTION, BONUS_OPTIONS
    }

    public interface Listener {
        void onPaymentAmountsChanged(double cost, double cash, double cashless, double bonus);

        void onConfirmStarted();

        void onPaymentOptionSelected(PaymentOptionsListView.PaymentType paymentType);

        void onDismissed();

        void onBack();

        void onBonusApplied();

        void onErrorMessage(String message);

        void onBonusLimitRequested();

        void onBonusModeEntered();

        void onPaymentModeRestored();
    }

    private OrderStatisticsView statisticsView;
    private PaymentOptionsListView paymentOptionsView;
    private FooterButtonView payButton;
    private MenuBonusView bonusView;
    private TextView qrPayMessage;

    private Listener listener;
    private DisplayMode displayMode = DisplayMode.PAYMENT_OPTION;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with attach set to true adds the layout under this view, so the lookups below
        // search this view's own children.
        final View rootView = inflater.inflate(R.layout.layout_finish_order_activity_payment_options_view, this, true);

        statisticsView = rootView.findViewById(R.id.finish_order_statistics);
        payButton = rootView.findViewById(R.id.pay_button);
        qrPayMessage = rootView.findViewById(R.id.qr_pay_message);
        qrPayMessage.setText(R.string.qr_pay_message);

        paymentOptionsView = rootView.findViewById(R.id.finish_order_payment_options);
        paymentOptionsView.setListener(this);
        paymentOptionsView.setViewState(OrderScreenType.FINISH_ORDER_SCREEN);

        bonusView = rootView.findViewById(R.id.finish_order_bonus_view);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.CREATED_ORDER);
        bonusView.setListener(this);
    }

    /**
     * In bonus mode a click closes the bonus view and reports the bonus as applied. Otherwise it
     * starts confirmation and logs two analytics events.
     */
    private void onPayClick(View view) {
        if (isBonusMode()) {
            showPaymentOptions();
            if (listener != null) {
                listener.onBonusApplied();
            }
        } else {
            if (listener != null) {
                listener.onConfirmStarted();
            }
            Analytics.getInstance().logInvoiceRequested();
            sendPaymentConfirmation();
        }
    }

    /**
     * Only records an analytics event with an empty bundle.
     */
    private void sendPaymentConfirmation() {
        Analytics.getInstance().logCustomEvent("on_payment_confirmation_click", new Bundle());
    }

    /**
     * Recomputes the remainder as payment amount minus effective bonus sum, for example 500 − 120
     * = 380. That remainder is split by the stored payment type.
     */
    private void updateBalance() {
        final double total = PaymentManager.getInstance().getPaymentAmount();
        final double fee = PaymentManager.getInstance().getPaymentOptions().getEffectiveBonusSum();

        applyPaymentType(PaymentManager.getInstance().getPaymentOptions().getPaymentType(), total - fee);
    }

    /**
     * Marks user data as not loaded. showPaymentOptionsLoaded or showPaymentOptionsReady set it
     * back to loaded.
     */
    public void reload() {
        paymentOptionsView.setUserDataLoadComplete(false);
        paymentOptionsView.refreshBonusState();
    }

    @Override
    public void onReadyToShow() {
        statisticsView.setCurrentDisplayType("payment");

        // In bonus mode the list is not refreshed and the button keeps its bonus label. The click
        // handler below is set again on every call.
        if (displayMode == DisplayMode.PAYMENT_OPTION) {
            paymentOptionsView.refresh();

            payButton.setText(R.string.finish_order_pay_button_text);
        }

        payButton.setClickListener(view -> onPayClick(view));
    }

    public void resetPaymentOptions() {
        paymentOptionsView.onAddCardRequested();
    }

    public boolean isBonusMode() {
        return displayMode == DisplayMode.BONUS_OPTIONS;
    }

    /**
     * Does the same as showPaymentOptionsReady.
     */
    public void showPaymentOptionsLoaded() {
        paymentOptionsView.setUserDataLoadComplete(true);
        paymentOptionsView.refreshAfterSync();
    }

    public void showPaymentOptionsReady() {
        paymentOptionsView.setUserDataLoadComplete(true);
        paymentOptionsView.refreshAfterSync();
    }

    /**
     * Splits remainingAmount by payment type; whatever stays in remainingAmount is reported as
     * cash. The first reported value is the effective bonus sum, not the order total. A null type
     * throws at the string switch.
     */
    public void applyPaymentType(String type, double remainingAmount) {
        double cashlessAmount = 0;
        double bonusAmount = 0;

        final double costAmount = PaymentManager.getInstance().getPaymentOptions().getEffectiveBonusSum();
        final PaymentManager paymentManager = PaymentManager.getInstance();

        switch (type) {
            // The whole remainder stays as cash.
            case "qr":
            case "cash": {
                break;
            }
            case "card":
            case "gPay": {
                // When the payment is not card-only and there is no cashless order, the remainder
                // moves into the bonus share and cash becomes zero. In every card case the options
                // switch to card mode.
                if (!paymentManager.isCardOnly() && !paymentManager.hasCashlessOrder()) {
                    bonusAmount = remainingAmount;
                    remainingAmount = 0;
                }

                paymentManager.getPaymentOptions().setCardMode();
                break;
            }
            case "cashless": {
                paymentManager.getPaymentOptions().setCashlessMode();
                // The whole remainder moves to cashless.
                cashlessAmount = remainingAmount;
                remainingAmount = 0;
                break;
            }
            case "cashless_n_cash": {
                // the cashless part is capped, the rest stays to be paid in cash
                if (remainingAmount <= paymentManager.getPaymentFee()) {
                    cashlessAmount = remainingAmount;
                    remainingAmount = 0;
                } else {
                    cashlessAmount = paymentManager.getPaymentFee();
                    remainingAmount = remainingAmount - cashlessAmount;
                }

                paymentManager.getPaymentOptions().setCashlessMode();
                break;
            }
            default:
                // Unknown types report zero for cash, cashless and bonus.
                remainingAmount = 0;
                break;
        }

        // Without a listener the computed split is discarded.
        if (listener != null) {
            listener.onPaymentAmountsChanged(costAmount, remainingAmount, cashlessAmount, bonusAmount);
        }
    }

    public void setQrMessageVisible(boolean visible) {
        qrPayMessage.setVisibility(visible ? VISIBLE : GONE);
    }

    public void showStatistics() {
        statisticsView.hidePaymentLines();
    }

    @Override
    public void onScrollStateChanged(boolean first, boolean second) {
    }

    @Override
    public void onPaymentAuthorization(String text) {
        // This callback has no null guard, so a listener must be set before the options list
        // reports an authorization message.
        listener.onErrorMessage(text);
    }

    @Override
    public void onCodesClicked() {

    }

    @Override
    public void onAddFundsClicked() {
        // Adding funds is handled by the listener's back action.
        if (listener != null) {
            listener.onBack();
        }
    }

    /**
     * The finish screen has no family editor: a family request tops up the account, like the
     * cashless row's add-funds action.
     */
    @Override
    public void onFamilyEditRequested() {
        onAddFundsClicked();
    }

    @Override
    public void onFamilyFundsRequested() {
        // Redirected the same way as onFamilyEditRequested.
        onAddFundsClicked();
    }

    @Override
    public void onPaymentOptionsChanged() {

    }

    @Override
    public void onPaymentReset() {
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType type) {
        // The QR message is hidden only when a listener exists.
        if (listener != null) {
            qrPayMessage.setVisibility(GONE);
            listener.onPaymentOptionSelected(type);
        }
    }

    @Override
    public void onBonusClicked() {
        // Switches to bonus mode: the bonus view is shown and the list and statistics are hidden.
        // The listener hears that the mode was entered before the bonus limit is requested.
        displayMode = DisplayMode.BONUS_OPTIONS;
        bonusView.setVisibility(VISIBLE);
        bonusView.onReadyToShow();

        paymentOptionsView.setVisibility(GONE);
        statisticsView.setVisibility(GONE);

        if (listener != null) {
            listener.onBonusModeEntered();
            listener.onBonusLimitRequested();
        }

        // Relabels the pay button so the next click applies the bonus instead of paying.
        payButton.setText(R.string.fragment_referral_code_checked_button);

        toggleKeyboard();
    }

    /**
     * Reverses onBonusClicked: it clears the bonus input and state, hides the keyboard, and
     * restores the pay label.
     */
    public void showPaymentOptions() {
        statisticsView.setVisibility(VISIBLE);
        paymentOptionsView.setVisibility(VISIBLE);

        bonusView.setVisibility(GONE);
        bonusView.clearBonusInput();
        bonusView.resetState();

        hideKeyboard(bonusView);

        // The mode is reset before the listener is notified, so isBonusMode() returns false inside
        // onPaymentModeRestored.
        displayMode = DisplayMode.PAYMENT_OPTION;
        payButton.setText(R.string.finish_order_pay_button_text);

        if (listener != null) {
            listener.onPaymentModeRestored();
        }

        // Runs last, so the reported split reflects the bonus sum just applied.
        updateBalance();
    }

    @Override
    public void onDismiss() {
        if (listener != null) {
            listener.onDismissed();
        }
    }

    public void clearBonus() {
        // Clears the bonus state stored in PaymentManager only. The views stay as they are until
        // the next balance update.
        PaymentManager.getInstance().getPaymentOptions().resetBonusOptions();
    }

    @Override
    public void onBonusChanged() {

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPayButtonState(boolean enabled) {
        payButton.setEnabled(enabled);
    }
}
