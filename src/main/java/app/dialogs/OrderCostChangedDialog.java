/*
 * Dialog telling the user that an order's cost changed, with a reject button and a repeat button
 * that report to a listener given at construction. Both handlers notify the listener first, then
 * dismiss the dialog and remove the fragment under a fixed tag. The layout and window sizing are
 * the same as in the card delete dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.util.DisplayUtils;

import ru.zenrenix.taxophone.R;

import ui.dialog.BaseDialogFragment;

public class OrderCostChangedDialog extends BaseDialogFragment {

    /**
     * Set once in the constructor and never replaced; the null checks in the handlers still let a
     * null listener pass through.
     */
    private final OrderCostChangedDialogListener listener;

    public OrderCostChangedDialog(OrderCostChangedDialogListener listener) {
        this.listener = listener;
    }

    private void setupViews(View view) {
        TextView title = view.findViewById(R.id.order_aborted_title);
        title.setText(R.string.order_cost_error_dialog_title);
        TextView message = view.findViewById(R.id.order_aborted_msg);
        message.setText(R.string.order_cost_error_dialog_msg);
        // The negative-button view carries the error-dialog text and leads to onReject; the
        // positive-button view carries the repeat text and leads to onAccept.
        TextView cancelButton = view.findViewById(R.id.order_negative_btn);
        cancelButton.setText(R.string.app_error_dialog_btn);
        cancelButton.setOnClickListener(this::onRejectClick);
        TextView actionButton = view.findViewById(R.id.order_positive_btn);
        actionButton.setText(R.string.chat_msg_send_error_repeat);
        actionButton.setOnClickListener(this::onAcceptClick);
    }

    private void onRejectClick(View view) {
        if (listener != null) {
            listener.onReject();
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        // In both handlers the dialog is dismissed before the fragment is removed by its tag.
        removeFragment("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    private void onAcceptClick(View view) {
        if (listener != null) {
            listener.onAccept();
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        removeFragment("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context cntx = getContext();
        View rootView = LayoutInflater.from(cntx).inflate(R.layout.dialog_order_cost, container, true);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Width is 90% of the screen width, truncated, so 1080 gives 972.
            params.width = (int) (DisplayUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public interface OrderCostChangedDialogListener {
        void onAccept();

        void onReject();
    }
}
