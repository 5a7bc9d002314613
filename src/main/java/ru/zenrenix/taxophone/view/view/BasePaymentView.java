package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.StringRes;

import app.order.payment.PaymentManager;
import clientinfo.ClientInfoRepository;
import ui.widgets.OverScrollView;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.activities.base.PermissionsActivity;

/**
 * Base of the payment method lists: which client pays, whether cards may be added, whether the
 * payment may still change, and messages to the user.
 */
public abstract class BasePaymentView extends OverScrollView {

    public BasePaymentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rebuilds the rows from the current payment state.
     */
    public abstract void refresh();

    @Override
    public void onReadyToShow() {
        refresh();
    }

    protected ClientInfo getSelectedClientInfo() {
        return ClientInfoRepository.getInstance().getCurrentClient();
    }

    protected boolean isCardsAddRestricted() {
        ClientInfo client = getSelectedClientInfo();
        return client == null || !client.canUseCards();
    }

    /**
     * A card limit of 0 means no limit.
     */
    protected boolean canAddCards() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        int limit = paymentManager.getCardLimit();
        return !isCardsAddRestricted() && (limit == 0 || paymentManager.getCardCount() < limit);
    }

    /**
     * The order is being paid or is closed, so its payment can no longer change; a Google Pay row
     * is also locked once the payment split is fixed.
     */
    protected boolean isPaymentLocked(boolean googlePay) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        return paymentManager.isPaymentLocked() || (googlePay && paymentManager.getPaymentOptions().isFixed());
    }

    protected void showMessage(@StringRes int messageRes) {
        Context context = getContext();
        if (context instanceof PermissionsActivity) {
            ((PermissionsActivity) context).showViewMessageById(this, messageRes, false);
        } else {
            Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The rows changed, so the list is laid out again for its new height.
     */
    protected void onListUpdated(View list) {
        list.requestLayout();
    }
}
