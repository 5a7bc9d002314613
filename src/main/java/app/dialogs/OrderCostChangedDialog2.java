/*
 * Asks the user to confirm a changed order cost, passed in with the listener through the
 * constructor. The message formats the cost with a pattern from PaymentManager and places the
 * result into a string resource. Both buttons call their listener method, dismiss the dialog, then
 * call removeFragment with the same tag. The caller can drive a countdown on the cancel button
 * through updateTimeout.
 */
package app.dialogs;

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

import androidx.core.content.ContextCompat;

import app.order.payment.PaymentManager;
import app.util.DisplayUtils;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ui.dialog.BaseDialogFragment;

public class OrderCostChangedDialog2 extends BaseDialogFragment
{
    public interface ActionListener
    {
        void onConfirm();
        void onCancel();
    }

    private final double cost;
    private final ActionListener listener;

    /**
     * This is kept so updateTimeout can rewrite the button. It is null until onCreateView binds
     * it, so earlier updateTimeout calls are ignored.
     */
    private TextView negativeButton;

    public OrderCostChangedDialog2(double cost, ActionListener listener)
    {
        this.cost = cost;
        this.listener = listener;
    }

    private String buildMessage()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();

        StringBuilder mainMessageBuilder = new StringBuilder();

        String mainMsgFormat = getString(R.string.order_cost_changed_dialog_msg);
        // The gateway token is used as a format pattern for the cost. A pattern like "%.2f" would
        // turn 150.5 into "150.50", which then fills the placeholder of the main message.
        String currency = paymentManager.getGatewayToken();
        String priceStr = String.format(currency, cost);
        mainMessageBuilder.append(String.format(mainMsgFormat, priceStr));

        return mainMessageBuilder.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, container, true);

        if (getDialog() != null) getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        bindViews(view);

        return view;
    }

    private void bindViews(View view)
    {
        // The button colour is resolved through the application context, not the fragment's.
        TaxophoneApplication app = TaxophoneApplication.getApplication();

        TextView mainTitleView = view.findViewById(R.id.order_aborted_title);
        mainTitleView.setText(R.string.dialog_alert_title);

        TextView mainMessageView = view.findViewById(R.id.order_aborted_msg);
        String mainMessage = buildMessage();
        mainMessageView.setText(mainMessage);

        TextView positiveButton = view.findViewById(R.id.order_positive_btn);
        // The confirm button reuses the taxi-company select button's label.
        positiveButton.setText(R.string.activity_taxi_company_select_button);
        positiveButton.setOnClickListener(this::onConfirmClick);

        negativeButton = view.findViewById(R.id.order_negative_btn);
        negativeButton.setTextColor(ContextCompat.getColor(app, R.color.accent));
        negativeButton.setText(R.string.app_cancel);
        negativeButton.setOnClickListener(this::onCancelClick);
    }

    private void onConfirmClick(View view1)
    {
        // The listener runs before dismissal and removal, so it still sees the dialog in place.
        if (listener != null) listener.onConfirm();

        if (getDialog() != null)
        {
            getDialog().dismiss();
        }

        removeFragment("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    private void onCancelClick(View view)
    {
        if (listener != null) listener.onCancel();

        if (getDialog() != null)
        {
            getDialog().dismiss();
        }

        removeFragment("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    /**
     * This builds a format from the cancel label, the timeout and the seconds abbreviation. A
     * timeout of 15 gives "<cancel> (15 <abbr>)". The button also switches to the error colour and
     * keeps it even when later calls lower the count.
     */
    public void updateTimeout(int timeout)
    {
        if (negativeButton != null)
        {
            Context context = TaxophoneApplication.getApplication();
            String timeoutStr = context.getText(R.string.app_cancel) + " (%s " + context.getText(R.string.order_cost_timeout_dialog_second_abbr) + ")";

            negativeButton.setText(String.format(timeoutStr, timeout));
            negativeButton.setTextColor(ContextCompat.getColor(context, R.color.error_mark_color));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null)
        {
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            // The dialog is 90% of the screen width, e.g. 720 px gives 648 px. The transparent
            // window background lets the layout's own background show.
            lp.width = (int) (DisplayUtils.getScreenWidth() * 0.9);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(lp);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
