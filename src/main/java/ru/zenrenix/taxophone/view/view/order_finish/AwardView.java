/*
 * Builds its whole layout in code: a hint, a row of amount views, a radio group of payment choices
 * and a progress bar, all inside a scroll view. onReadyToShow rebuilds the amounts from the tips
 * requirement and the choices from the payment manager. A click stores tipsValue or
 * selectedPayment, and every such change ends in notifyButton. notifyButton enables the listener's
 * action button only when both values are set. The clickable flag and the confirmed state decide
 * whether the rebuilt children can be touched.
 */
package ru.zenrenix.taxophone.view.view.order_finish;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;

import app.crew.CrewManager;
import app.order.payment.PaymentManager;
import app.util.FormatUtils;

import app.requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import ui.widgets.OverScrollView;

/**
 * The tip for the driver after the ride: the amounts the tips requirement offers and the ways to
 * pay (Google Pay, the client's cards, adding a SberPay card). The finish button is enabled once
 * an amount and a way to pay are chosen.
 */
public class AwardView extends OverScrollView {
    /**
     * Type of the wallet choice; card choices use the card id as their type, and addChoice matches
     * choices by type alone.
     */
    private static final String GOOGLE_PAY = "google_pay";
    /**
     * Alpha for unselected amounts once an amount is chosen, and for both lists in the confirmed
     * state.
     */
    private static final float DIMMED_ALPHA = 0.5f;

    /**
     * Implemented by the host screen; openAddCard is called with null from the add-card row.
     */
    public interface AwardViewListener {
        void setActionButtonEnabled(boolean enabled);

        void showMessage(int message);

        void openAddCard(String url);
    }

    /**
     * A way to pay the tip: "google_pay" or the id of a card.
     */
    public static class PaymentChoice {
        private final String type;
        private final boolean sberPay;

        /**
         * Only this view creates choices; sberPay is false for the wallet choice and copies the
         * card's flag for cards.
         */
        PaymentChoice(String type, boolean sberPay) {
            this.type = type;
            this.sberPay = sberPay;
        }

        public String getType() {
            return type;
        }

        public boolean getSberPay() {
            return sberPay;
        }
    }

    private final ScrollView scrollView;
    private final LinearLayout amountsRow;
    private final RadioGroup paymentGroup;
    private final ProgressBar progressBar;
    private AwardViewListener listener;
    /**
     * 0 means no amount is chosen; refreshAmounts and notifyButton both treat values above 0 as a
     * choice.
     */
    private double tipsValue;
    /**
     * Kept across rebuilds of the list, so addChoice can check the button whose type matches
     * again.
     */
    private PaymentChoice selectedPayment;
    /**
     * Remembered so that a rebuild or hideConfirmedState restores the enabled state that was last
     * asked for.
     */
    private boolean clickable = true;

    public AwardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollView = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView hint = new TextView(context);
        hint.setText(R.string.finish_order_user_award_hint);
        amountsRow = new LinearLayout(context);
        amountsRow.setOrientation(LinearLayout.HORIZONTAL);
        paymentGroup = new RadioGroup(context);
        progressBar = new ProgressBar(context);
        // Stays hidden until showUpdatingCards.
        progressBar.setVisibility(GONE);
        content.addView(hint);
        content.addView(amountsRow);
        content.addView(paymentGroup);
        content.addView(progressBar);
        scrollView.addView(content);
        addView(scrollView);
    }

    public void setListener(AwardViewListener listener) {
        this.listener = listener;
    }

    /** The tips requirement of the current crew type, or null when tips cannot be given. */
    @Nullable
    public Requirement getTips() {
        // Looked up on every call, so it follows the crew type that is current at that moment.
        return RequirementsManager.getInstance().getFirstRequirement(CrewManager.getInstance().getCurrentCrewType());
    }

    /** The chosen tip; 0 before one is chosen. */
    public double getAwardAmount() {
        return tipsValue;
    }

    /**
     * Returns the same value as getAwardAmount.
     */
    public double getTipsValue() {
        return getAwardAmount();
    }

    @Nullable
    public PaymentChoice getSelectedPaymentItem() {
        return selectedPayment;
    }

    public void resetTipsValue() {
        // Only the amount is cleared; selectedPayment is kept, so the button stays disabled until
        // a new amount is chosen.
        tipsValue = 0;
        refreshAmounts();
        notifyButton();
    }

    public void setListElementsClickable(boolean clickable) {
        this.clickable = clickable;
        // Also stored, so later rebuilds of the lists apply the same setting.
        setChildrenEnabled(clickable);
    }

    /** The tip was accepted: the choices stay visible but can no longer be changed. */
    public void showConfirmedState() {
        // Leaves clickable unchanged, so hideConfirmedState can return to it.
        setChildrenEnabled(false);
        amountsRow.setAlpha(DIMMED_ALPHA);
        paymentGroup.setAlpha(DIMMED_ALPHA);
    }

    public void hideConfirmedState() {
        setChildrenEnabled(clickable);
        amountsRow.setAlpha(1f);
        paymentGroup.setAlpha(1f);
    }

    /** The card list is being reloaded (e.g. after a card was added). */
    public void showUpdatingCards() {
        progressBar.setVisibility(VISIBLE);
        // The radio group stays hidden until onReadyToShow shows it again and rebuilds it.
        paymentGroup.setVisibility(GONE);
    }

    public void scheduleScrollToBottom() {
        // Posted instead of called at once, so it runs after pending layout of rows that were just
        // added.
        scrollView.post(() -> scrollView.fullScroll(FOCUS_DOWN));
    }

    @Override
    public void onReadyToShow() {
        progressBar.setVisibility(GONE);
        paymentGroup.setVisibility(VISIBLE);
        // Amounts first, then choices, then the button state computed from both.
        bindAmounts();
        bindPaymentChoices();
        notifyButton();
    }

    private void bindAmounts() {
        // Old views are dropped first, so repeated calls do not stack rows.
        amountsRow.removeAllViews();
        Requirement tips = getTips();
        Requirement.Value value = tips != null ? tips.getValue() : null;
        List<Double> amounts = value != null ? value.getTypeNumListValues() : null;
        // A missing requirement, value or list leaves the row empty.
        if (amounts == null) return;
        for (Double amount : amounts) {
            TextView amountView = new TextView(getContext());
            amountView.setText(FormatUtils.formatNumber(amount));
            amountView.setGravity(Gravity.CENTER);
            // Zero width with weight 1 shares the row equally; for example, three amounts each
            // take a third.
            amountView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            // The tag is what refreshAmounts compares with tipsValue.
            amountView.setTag(amount);
            amountView.setOnClickListener(v -> onAmountClick(amount));
            amountsRow.addView(amountView);
        }
        // Highlights a previously chosen amount again after the rebuild.
        refreshAmounts();
    }

    private void bindPaymentChoices() {
        paymentGroup.removeAllViews();
        if (PaymentManager.getInstance().isGooglePayEnabled()) {
            // The wallet choice comes first with an empty title, so only its icon identifies it.
            RadioButton googlePay = addChoice(new PaymentChoice(GOOGLE_PAY, false), "");
            googlePay.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_google_pay_mark_800_gray, 0, 0, 0);
        }
        for (BankCard card : PaymentManager.getInstance().getCardsList()) {
            addChoice(new PaymentChoice(card.getId(), card.isSberPay()), card.getMaskedNumber());
        }
        // The add-card row is a plain TextView inside the radio group, so it is never checked but
        // is enabled and disabled together with the choices.
        TextView addCard = new TextView(getContext());
        addCard.setText(R.string.add_sber_pay);
        addCard.setOnClickListener(v -> {
            if (listener != null) listener.openAddCard(null);
        });
        paymentGroup.addView(addCard);
        // New children start enabled, so the stored clickable setting has to be applied again.
        setChildrenEnabled(clickable);
    }

    private RadioButton addChoice(PaymentChoice choice, String title) {
        RadioButton button = new RadioButton(getContext());
        button.setText(title);
        // A generated id lets the RadioGroup track which of its buttons is checked.
        button.setId(View.generateViewId());
        // Matching by type keeps an earlier selection checked after a rebuild; with nothing
        // selected, every button starts unchecked.
        button.setChecked(selectedPayment != null && selectedPayment.getType().equals(choice.getType()));
        button.setOnClickListener(v -> onPaymentClick(choice));
        paymentGroup.addView(button);
        return button;
    }

    private void onAmountClick(double amount) {
        tipsValue = amount;
        refreshAmounts();
        notifyButton();
    }

    private void onPaymentClick(PaymentChoice choice) {
        selectedPayment = choice;
        // Picking a way to pay before an amount shows the hint as a message, but the choice is
        // still stored.
        if (tipsValue <= 0 && listener != null) {
            listener.showMessage(R.string.finish_order_user_award_hint);
        }
        notifyButton();
    }

    private void refreshAmounts() {
        for (int i = 0; i < amountsRow.getChildCount(); i++) {
            View child = amountsRow.getChildAt(i);
            // The Double tag is unboxed for the comparison; with amounts 50, 100 and 200 and
            // tipsValue 100, only the 100 view is selected.
            child.setSelected(child.getTag() instanceof Double && (Double) child.getTag() == tipsValue);
            // With tipsValue 0 every amount stays fully opaque; otherwise the unselected ones drop
            // to 0.5.
            child.setAlpha(child.isSelected() || tipsValue <= 0 ? 1f : DIMMED_ALPHA);
        }
    }

    private void setChildrenEnabled(boolean enabled) {
        // Only direct children are changed, and in the payment group that includes the add-card
        // row.
        for (int i = 0; i < amountsRow.getChildCount(); i++) amountsRow.getChildAt(i).setEnabled(enabled);
        for (int i = 0; i < paymentGroup.getChildCount(); i++) paymentGroup.getChildAt(i).setEnabled(enabled);
    }

    /** Drives the shared footer only while shown (award mode); hidden, it leaves the footer to the finish mode. */
    private void notifyButton() {
        if (listener != null && isShown()) {
            // Needs both an amount above 0 and a payment choice.
            listener.setActionButtonEnabled(tipsValue > 0 && selectedPayment != null);
        }
    }
}
