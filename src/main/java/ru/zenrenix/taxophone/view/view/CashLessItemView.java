/*
 * A payment-list row for cashless payment that reads the current client from ClientInfoRepository
 * to choose between an add-funds button, a request-invoice button or none. It also decides which
 * balance placeholders and minimum-balance lines to show. Setup inflates the layout, binds views,
 * then derives the button and comment state once, so later client changes need the public setters
 * or setProgress. A titleActive flag gates add-funds clicks, and an optional family-edit area runs
 * a caller callback.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import order.OrderManager;

import auth.AuthManager;

import clientinfo.ClientInfoRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.select_crew.MultiLineViewPlaceholder;
import ru.zenrenix.taxophone.view.view.select_crew.SingleLineViewPlaceholder2;

import app.order.payment.PaymentManager;

public class CashLessItemView extends ConstraintLayout {
    private View contentView;
    private ImageView iconView;
    private TextView titleView;
    protected TextView subtitleView;
    private TextView amountView;
    private SingleLineViewPlaceholder2 singleLinePlaceholder;
    private MultiLineViewPlaceholder multiLinePlaceholder;
    private ImageView checkIcon;
    private Button addFundsButton;
    /**
     * Starts false, so add-funds clicks are swallowed until setActiveTitle(true) is called.
     */
    private boolean titleActive;
    private TextView commentView;
    private ImageView familyEditIcon;
    private TextView familyEditTitle;
    private View familyEditView;

    public CashLessItemView(Context context) {
        super(context);

        setup();
    }

    private void setup() {
        LayoutInflater.from(getContext()).inflate(R.layout.cashless_for_individual_item_view, this, true);
        // bindViews must run before the two update calls, which touch the bound fields.
        bindViews();
        updateAddFundsState();
        updateComment();
    }

    private void updateAddFundsState() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return;
        }

        // Invoice mode takes precedence: the button is retitled and shown whatever the other
        // client flags are, and amount and placeholder visibility are left as inflated.
        if (shouldRequestInvoice()) {
            addFundsButton.setText(R.string.request_invoice_btn_text);
            addFundsButton.setVisibility(VISIBLE);
        } else {
            addFundsButton.setText(R.string.add_funds_bnt_title);
            boolean isBankCardReplenishAllowed = clientInfo.isBankCardReplenishAllowed();
            boolean isTaxophoneCanViewBalance = clientInfo.isTaxophoneCanViewBalance();
            boolean isIndividualWithEmployee = clientInfo.isIndividualWithEmployeeName();
            boolean isWithoutCash = clientInfo.isNoCashPayment();

            // A cashless-only client hides just the button and keeps the amount visible.
            if (isWithoutCash) {
                addFundsButton.setVisibility(GONE);
            } else if (isIndividualWithEmployee
                    || !isBankCardReplenishAllowed
                    || !isTaxophoneCanViewBalance) {

                // If the client has an employee name, cannot top up by card or cannot view its
                // balance, both button and amount are hidden; for example, with replenish allowed
                // but balance not viewable, this branch is taken.
                addFundsButton.setVisibility(GONE);
                amountView.setVisibility(GONE);
            } else {
                // Reached only when replenish is allowed and the balance is viewable, so the
                // button is enabled and the amount, button and both placeholders are shown.
                addFundsButton.setEnabled(isBankCardReplenishAllowed);
                if (isBankCardReplenishAllowed && (isTaxophoneCanViewBalance || clientInfo.isEntity())) {
                    addFundsButton.setVisibility(VISIBLE);
                    amountView.setVisibility(VISIBLE);
                    singleLinePlaceholder.setVisibility(VISIBLE);
                    multiLinePlaceholder.setVisibility(VISIBLE);
                } else {
                    addFundsButton.setVisibility(GONE);
                    amountView.setVisibility(GONE);
                    singleLinePlaceholder.setVisibility(GONE);
                    multiLinePlaceholder.setVisibility(GONE);
                }
            }
        }
    }

    private void bindViews() {
        contentView = findViewById(R.id.item_payment_options_view);
        iconView = findViewById(R.id.item_payment_options_icon);
        titleView = findViewById(R.id.item_payment_options_title);
        subtitleView = findViewById(R.id.item_payment_options_subtitle);
        amountView = findViewById(R.id.item_payment_options_amount);
        singleLinePlaceholder = findViewById(R.id.line_placeholder);
        checkIcon = findViewById(R.id.item_payment_options_check);
        addFundsButton = findViewById(R.id.item_payment_options_add_funds);
        commentView = findViewById(R.id.item_payment_options_comment);
        multiLinePlaceholder = findViewById(R.id.multi_line_placeholder);
        familyEditIcon = findViewById(R.id.family_edit_icon);
        familyEditTitle = findViewById(R.id.family_edit_title);
        familyEditView = findViewById(R.id.family_edit_clickable);
    }

    /**
     * Wraps the caller's listener so taps do nothing while the title is inactive.
     */
    private void invokeIfActive(OnClickListener listener, View v) {
        if (titleActive) {
            listener.onClick(v);
        }
    }

    private void onFamilyEditClicked(BaseActivity.ActionCallback actionCallback, View v) {
        if (actionCallback != null) {
            // Fires the title's own click handling before the callback, and a null callback makes
            // the whole tap a no-op.
            familyEditTitle.performClick();
            actionCallback.execute();
        }
    }

    private boolean isCommentAllowed() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        // The same two client flags decide whether setProgress brings the comment back once
        // loading ends.
        return clientInfo != null
                && (clientInfo.isUseMinBalance()
                || clientInfo.isUseMinBalanceForUseCashless());
    }

    private void updateComment() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return;
        }

        // The values from getRegion and getGatewayToken serve as the title and the format pattern,
        // and the pattern is filled with the client's cashless minimum balance.
        String minBalanceTitle = PaymentManager.getInstance().getRegion();
        String minBalanceText = String.format(PaymentManager.getInstance().getGatewayToken(),
                clientInfo.getMinBalanceForCashless());

        // Each line counts only when its text is non-empty and the matching client flag is set.
        boolean showMinBalance = !TextUtils.isEmpty(minBalanceTitle)
                && clientInfo.isUseMinBalance();
        boolean showMinBalanceForCashless = !TextUtils.isEmpty(minBalanceText)
                && clientInfo.isUseMinBalanceForUseCashless();

        if (!showMinBalance && !showMinBalanceForCashless) {
            AnimationUtils.hide(multiLinePlaceholder);
            multiLinePlaceholder.hideLines();
        } else {
            // When both lines are shown, the comment gets normal_margin above it; when only one is
            // shown it gets smallest_margin, and the placeholder switches to the matching line
            // mode.
            boolean doubleLines = showMinBalance && showMinBalanceForCashless;
            int topMargin = (int) getContext().getResources()
                    .getDimension(doubleLines ? R.dimen.normal_margin : R.dimen.smallest_margin);

            MarginLayoutParams layoutParams = (MarginLayoutParams) commentView.getLayoutParams();
            layoutParams.topMargin = topMargin;
            commentView.setLayoutParams(layoutParams);
            commentView.requestLayout();

            multiLinePlaceholder.setDoubleLineMode(doubleLines);
        }
    }

    public boolean shouldRequestInvoice() {
        // Never in invoice mode on first run or without a current client.
        if (AuthManager.getInstance().isFirstRun()) {
            return false;
        }

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return false;
        }

        // True when invoice payment is allowed and there are no orders, whether the list is null
        // or empty; one existing order switches back to add funds.
        return clientInfo.isInvoicePaymentAllowed()
                && (OrderManager.getInstance().getOrdersList() == null
                || OrderManager.getInstance().getOrdersList().size() == 0);
    }

    public void setFamilyEdit(boolean doMakeVisible, BaseActivity.ActionCallback actionCallback) {
        if (doMakeVisible) {
            // The edit icon is tinted with add_photo_link_color and the area becomes clickable and
            // focusable, so the callback can run.
            Drawable editIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_edit_family_item, R.color.add_photo_link_color);
            familyEditIcon.setImageDrawable(editIcon);
            familyEditTitle.setText(R.string.edit_family_acc_item_title);
            familyEditIcon.setVisibility(VISIBLE);
            familyEditTitle.setVisibility(VISIBLE);
            familyEditView.setVisibility(VISIBLE);
            familyEditView.setClickable(true);
            familyEditView.setFocusable(true);

            familyEditView.setOnClickListener((v) -> onFamilyEditClicked(actionCallback, v));
        } else {
            // Drawable, text and listener are cleared as well as hidden, so a reused row keeps no
            // stale callback.
            familyEditIcon.setImageDrawable(null);
            familyEditTitle.setText(null);
            familyEditIcon.setVisibility(GONE);
            familyEditTitle.setVisibility(GONE);
            familyEditView.setVisibility(GONE);
            familyEditView.setClickable(false);
            familyEditView.setFocusable(false);
            familyEditView.setOnClickListener(null);
        }
    }

    /**
     * The row edits a family account, so its add-funds button tops up the family's funds.
     */
    public boolean isFamilyFundsMode() {
        // Follows only familyEditView's visibility, which setFamilyEdit switches on and off.
        return familyEditView.getVisibility() == VISIBLE;
    }

    public void setActiveTitle(boolean enable) {
        titleActive = enable;
        titleView.setTextColor(ContextCompat.getColor(getContext(), titleActive ? R.color.primary_text_color : R.color.secondary_text_color));
        // Also enables the button; setClickable changes the same enabled state, so whichever runs
        // last wins.
        addFundsButton.setEnabled(titleActive);
    }

    public void setAddFundsClickListener(OnClickListener listener) {
        // Clicks go through invokeIfActive, so they are ignored while titleActive is false.
        addFundsButton.setOnClickListener((v) -> invokeIfActive(listener, v));
    }

    public void setAmount(String amount) {
        amountView.setText(amount);
        // A real amount replaces the loading placeholders, so both are hidden.
        singleLinePlaceholder.setVisibility(GONE);
        multiLinePlaceholder.setVisibility(GONE);
    }

    public void setCheckIcon(Drawable checkIcon) {
        this.checkIcon.setImageDrawable(checkIcon);
    }

    public void setClickListener(OnClickListener listener) {
        contentView.setOnClickListener(listener);
    }

    @Override
    public void setClickable(boolean enable) {
        contentView.setFocusable(enable);
        contentView.setClickable(enable);
        contentView.setEnabled(enable);
        addFundsButton.setFocusable(enable);
        addFundsButton.setClickable(enable);
        addFundsButton.setEnabled(enable);
    }

    public void setComment(String message) {
        commentView.setText(message);
        // An empty or null message hides the comment and frees its space.
        commentView.setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setProgress(boolean enable) {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return;
        }

        // Does nothing unless the client can view its balance. Loading makes the amount and
        // comment INVISIBLE, keeping their space, and shows the placeholders; when loading ends
        // the comment returns only if isCommentAllowed.
        if (clientInfo.isTaxophoneCanViewBalance()) {
            amountView.setVisibility(enable ? INVISIBLE : VISIBLE);
            commentView.setVisibility(enable ? INVISIBLE : isCommentAllowed() ? VISIBLE : GONE);
            singleLinePlaceholder.setVisibility(enable ? VISIBLE : GONE);
            multiLinePlaceholder.setVisibility(enable ? VISIBLE : GONE);
        }
    }

    public void setSubTitle(String title) {
        subtitleView.setText(title);
    }

    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }
}
