package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import order.OrderManager;
import ru.zenrenix.taxophone.R;
import ui.widgets.AnimatedContainerView;

/**
 * Buttons under the crew list of a new order: confirm the chosen crew, or cancel the order.
 */
public class CrewButtonsView extends AnimatedContainerView {

    public interface CrewButtonsListener {
        void onConfirmOrder();

        void onCancelRequested();
    }

    private final Button confirmButton;
    private final Button cancelButton;
    private CrewButtonsListener listener;
    private boolean confirmVisible;
    private boolean locked;

    public CrewButtonsView(Context context) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        cancelButton = new Button(context);
        cancelButton.setText(R.string.app_cancel);
        cancelButton.setOnClickListener(v -> {
            if (listener != null && !locked) listener.onCancelRequested();
        });
        confirmButton = new Button(context);
        confirmButton.setText(R.string.create_order_btn_text);
        confirmButton.setOnClickListener(v -> {
            if (listener != null && !locked) listener.onConfirmOrder();
        });
        row.addView(cancelButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        row.addView(confirmButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(row);
    }

    public void setListener(CrewButtonsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReadyToShow() {
        updateButtons();
    }

    public void setConfirmVisible(boolean visible) {
        confirmVisible = visible;
        confirmButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Confirm is offered only once a crew is chosen. */
    public void updateButtons() {
        confirmButton.setEnabled(!locked && OrderManager.getInstance().getDriverInfo() != null);
        cancelButton.setEnabled(!locked);
        confirmButton.setVisibility(confirmVisible ? View.VISIBLE : View.GONE);
    }

    /** While locked (an animation or a request runs) the buttons are disabled and clicks ignored. */
    public void setLocked(boolean locked) {
        this.locked = locked;
        updateButtons();
    }

    public void setButtonsLocked(boolean locked) {
        setLocked(locked);
    }

    /** The order is gone: there is nothing left to confirm. */
    public void onOrderCancelled() {
        setConfirmVisible(false);
        setLocked(false);
    }
}
