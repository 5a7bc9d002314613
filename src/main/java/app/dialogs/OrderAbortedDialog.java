/*
 * Shows a fixed alert that an order could not be cancelled, with one close button. Closing routes
 * through dismiss(), and the optional DismissListener is notified from onDismiss. On each resume,
 * the window is widened to 90% of the screen with a transparent background.
 */
package app.dialogs;

import android.content.DialogInterface;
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

public class OrderAbortedDialog extends BaseDialogFragment
{
    /**
     * This stays null unless setListener is called. onDismiss then skips the callback.
     */
    private DismissListener listener;

    public void setListener(DismissListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is shared with AuthTooFrequentDialog, and this dialog fills it with fixed
        // strings.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_aborted, container, true);

        // The title feature has to be requested before DialogFragment sets the dialog's content
        // after this method.
        if (getDialog() != null) getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        bindViews(view);

        return view;
    }

    private void bindViews(View view)
    {
        TextView titleView = view.findViewById(R.id.order_aborted_title);
        titleView.setText(R.string.dialog_alert_title);

        TextView messageView = view.findViewById(R.id.order_aborted_msg);
        messageView.setText(R.string.order_cancel_error_dialog_msg);

        TextView closeButton = view.findViewById(R.id.order_aborted_btn);
        closeButton.setText(R.string.app_error_dialog_btn);
        closeButton.setOnClickListener(this::onCancelClick);
    }

    /**
     * The listener fires in onDismiss when dismiss() completes, once per close.
     */
    private void onCancelClick(View view)
    {
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The listener is notified before the base class finishes its dismissal handling. It fires
        // for every dismissal that reaches onDismiss, not only the button.
        if (listener != null) listener.onDismiss();
        super.onDismiss(dialog);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null)
        {
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            // For example, a 1080 px wide screen gives 972 px. The height wraps the content.
            lp.width = (int) (DisplayUtils.getScreenWidth() * 0.9);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(lp);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public interface DismissListener
    {
        void onDismiss();
    }
}
