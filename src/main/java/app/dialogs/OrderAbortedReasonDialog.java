/*
 * Tells the user that an order was cancelled, with the cancel reason when one is given, and offers
 * a single OK button. The reason is set before showing, saved in onSaveInstanceState and restored
 * in onCreateView, so it survives re-creation, while the listener does not. OK notifies the
 * listener, dismisses the dialog and calls removeFragment with its tag.
 */
package app.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ui.dialog.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

import app.util.DisplayUtils;

public class OrderAbortedReasonDialog extends BaseDialogFragment {

    public interface OrderAbortedListener {

        void onConfirmed();

    }

    private OrderAbortedListener listener;

    /**
     * Bundle key shared by onSaveInstanceState and onCreateView.
     */
    private static final String KEY_REASON = "order_aborted_reason";

    @Nullable
    private String reason;

    /**
     * A null or empty reason gives the generic warning text. Otherwise the reason is passed to
     * String.format with the reason format string; for example, "Driver late" is inserted into
     * that text.
     */
    private String buildMessage() {
        if (reason == null || reason.isEmpty()) {
            return getString(R.string.finish_order_cancelled_warning_msg);
        }

        return String.format(getString(R.string.order_history_item_canceled_reason), reason);
    }

    private void bindViews(View container) {
        TextView title = container.findViewById(R.id.order_aborted_title);
        title.setText(R.string.finish_order_cancelled_warning_title);

        TextView message = container.findViewById(R.id.order_aborted_msg);
        message.setText(buildMessage());

        TextView okBtn = container.findViewById(R.id.order_aborted_btn);
        okBtn.setText(R.string.app_error_dialog_btn);
        okBtn.setOnClickListener(this::onOkClicked);
    }

    private void onOkClicked(View v) {
        if (listener != null) {
            listener.onConfirmed();
        }

        if (getDialog() != null) {
            getDialog().dismiss();
        }

        // Runs after the dismiss, whether or not a listener exists.
        removeFragment("ORDER_ABORTED_DIALOG_TAG");
    }

    /**
     * Must be called before the view is created; a later call does not update the text already
     * shown.
     */
    public void setReason(@Nullable String reason) {
        this.reason = reason;
    }

    public void setListener(OrderAbortedListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_aborted,
                container, true);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        if (savedInstanceState != null) {
            // Restores the reason after re-creation; on first creation the value from setReason is
            // kept.
            reason = savedInstanceState.getString(KEY_REASON);
        }

        bindViews(content);

        return content;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null reason is saved as null and read back as null, which buildMessage treats as no
        // reason.
        outState.putString(KEY_REASON, reason);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) (DisplayUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

}
