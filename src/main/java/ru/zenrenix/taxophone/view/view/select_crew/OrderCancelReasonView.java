/*
 * Shows a radio group of cancel reasons, a cancel button and a back button. onReadyToShow reloads
 * the reasons and rebuilds the radio buttons; the settings decide whether there are any reasons at
 * all. Checking a radio button marks that reason selected and stores it on the current order. The
 * cancel button's enabled state covers both the reason requirement and a cancel already in flight.
 * Cancel chooses a plain cancel or a cancel with retry from cancelState, and on success closes the
 * panel with skipRestore true; the back button closes with false.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

import app.order.OrderCancelSettings;
import app.order3.Order;
import app.promo2.PromoRepository;
import catalog.Option;
import order.OrderManager;
import order_map.CrewState;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.AccelerationView;
import ui.widgets.AnimatedContainerView;

/**
 * Asks why the order is cancelled: the cancel reasons the service offers, a button that cancels
 * the order and one that closes the panel and keeps the order.
 */
public class OrderCancelReasonView extends AnimatedContainerView {

    public interface CancelReasonListener {
        void sendCancel(OrderControlView.CompletionCallback callback, OrderControlView.ErrorCallback errorCallback);

        void sendCancelAndRetry(OrderControlView.CompletionCallback callback, OrderControlView.ErrorCallback errorCallback);
    }

    public interface CloseListener {
        /** skipRestore: the order is being cancelled, so the panel need not be restored. */
        void onClose(boolean skipRestore);
    }

    private final RadioGroup reasonsGroup;
    private final Button cancelButton;
    private CancelReasonListener listener;
    private CloseListener closeListener;
    /**
     * Starts HIDDEN and is only stored here for the owner to read and set.
     */
    private AccelerationView.DisplayState displayState = AccelerationView.DisplayState.HIDDEN;
    private CrewState cancelState;
    /**
     * Null when the settings turn cancel reasons off.
     */
    private List<Option> reasons;

    public OrderCancelReasonView(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        reasonsGroup = new RadioGroup(context);
        reasonsGroup.setOnCheckedChangeListener((group, id) -> onReasonChecked(id));
        column.addView(reasonsGroup);
        cancelButton = new Button(context);
        cancelButton.setText(R.string.available_crews_status_cancel_order_dialog_title);
        cancelButton.setOnClickListener(v -> cancelOrder());
        column.addView(cancelButton);
        Button backButton = new Button(context);
        backButton.setText(R.string.available_crews_status_cancel_order_dialog_negative_button);
        backButton.setOnClickListener(v -> close(false));
        column.addView(backButton);
        addView(column);
    }

    public void setListener(CancelReasonListener listener) {
        this.listener = listener;
    }

    public void setViewCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public AccelerationView.DisplayState getDisplayState() {
        return displayState;
    }

    public void setDisplayState(AccelerationView.DisplayState displayState) {
        this.displayState = displayState;
    }

    /** The state the order was in when cancelling began; null for a plain cancel. */
    public CrewState getCancelState() {
        return cancelState;
    }

    public void setCancelState(CrewState cancelState) {
        this.cancelState = cancelState;
    }

    /** Bottom margin, so the buttons stay above the keyboard. */
    public void setMargin(int margin) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), margin);
    }

    @Override
    public void onReadyToShow() {
        // Reasons come from PromoRepository only when the setting enables them; otherwise the list
        // is null and the group is hidden below.
        reasons = new OrderCancelSettings().isUseOrderCancelReasons() ? PromoRepository.getInstance().getPromos() : null;
        reasonsGroup.removeAllViews();
        if (reasons != null) {
            for (int i = 0; i < reasons.size(); i++) {
                RadioButton button = new RadioButton(getContext());
                // Ids are index + 1, so no button gets -1, which RadioGroup uses for "nothing
                // checked". The reason at index 0 gets id 1, and onReasonChecked maps ids back the
                // same way.
                button.setId(i + 1);
                button.setText(reasons.get(i).getTitle());
                // Restores the selection flag each reason already carries.
                button.setChecked(reasons.get(i).isSelected());
                reasonsGroup.addView(button);
            }
        }
        reasonsGroup.setVisibility(reasons == null || reasons.isEmpty() ? View.GONE : View.VISIBLE);
        updateCancelEnabled();
    }

    public void resetReasons() {
        if (reasons != null) {
            for (Option reason : reasons) {
                reason.setSelected(false);
            }
        }
        // After the flags are cleared, the check is cleared and the button state is recomputed, so
        // a required reason has to be picked again.
        reasonsGroup.clearCheck();
        updateCancelEnabled();
    }

    /** The checked reason is kept on the order, whose cancel request carries it. */
    private void onReasonChecked(int id) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (reasons != null) {
            for (int i = 0; i < reasons.size(); i++) {
                // Exactly the reason whose index + 1 equals the id is marked selected: id 2
                // selects index 1. Id -1 leaves all of them unselected.
                reasons.get(i).setSelected(i + 1 == id);
                if (i + 1 == id && order != null) {
                    // The picked reason is written to the order through setTariff; with no current
                    // order, only the flags change.
                    order.setTariff(reasons.get(i));
                }
            }
        }
        updateCancelEnabled();
    }

    /** A reason must be picked first when the service requires one and offers any. */
    private void updateCancelEnabled() {
        // A reason is required only when the setting demands one and the list is non-empty. With
        // the setting on but no reasons, the button stays enabled.
        boolean required = new OrderCancelSettings().isOrderCancelReasonsRequired() && reasons != null && !reasons.isEmpty();
        // -1 means no radio button is checked.
        cancelButton.setEnabled(!required || reasonsGroup.getCheckedRadioButtonId() != -1);
    }

    /** Refused while the button is off: a required reason not picked, or a cancel already under way. */
    private void cancelOrder() {
        if (listener == null || !cancelButton.isEnabled()) {
            return;
        }
        // Disabled at once, so a second tap during the request returns early at the check above.
        cancelButton.setEnabled(false);
        OrderControlView.CompletionCallback done = () -> close(true);
        // On error the enabled state is recomputed, which turns the button back on whenever the
        // reason rule allows it.
        OrderControlView.ErrorCallback failed = error -> updateCancelEnabled();
        // AUTO_SEARCH_CANCELED leads to a cancel with retry; any other state, including null,
        // sends a plain cancel.
        if (cancelState == CrewState.AUTO_SEARCH_CANCELED) {
            listener.sendCancelAndRetry(done, failed);
        } else {
            listener.sendCancel(done, failed);
        }
    }

    private void close(boolean skipRestore) {
        if (closeListener != null) {
            closeListener.onClose(skipRestore);
        }
    }
}
