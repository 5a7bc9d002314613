/*
 * Shows the outcome of an invoice request in one of three layouts, chosen by an
 * InvoiceRequestState: missing email, request failure or success. The state travels in the
 * fragment arguments, so a re-created instance rebuilds the same layout; onCreateView reads it
 * back before bindViews sets texts and click handlers. Each handler tells the listener which
 * option was chosen and then dismisses, but does nothing while no listener is set. onCreateDialog
 * drops the title bar, and onResume sizes the window to 90% of screen width with a transparent
 * background.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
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

public class InvoiceRequestDialog extends BaseDialogFragment {

    /**
     * UNKNOWN is the default and has no case in bindViews, so it shows the layout's own texts and
     * attaches no click handlers.
     */
    public enum InvoiceRequestState {
        NO_MAIL_ERROR, REQUEST_ERROR, REQUEST_SUCCESS, UNKNOWN
    }

    public interface InvoiceRequestListener {

        /**
         * The two flags are never both true: (false, true) comes from the email settings button,
         * (true, false) from retry, and (false, false) from the success button.
         */
        void onOptionSelected(boolean retry, boolean emailSettings);

        void onCancelled();

    }

    /**
     * Not stored in the arguments, so it is null after the system re-creates the fragment until
     * setListener runs again.
     */
    private InvoiceRequestListener listener;

    private static final String ARG_STATE = "invoice_request_state";

    /**
     * Replaced in onCreateView from the arguments, so the constructor value matters only until
     * then.
     */
    private InvoiceRequestState state = InvoiceRequestState.UNKNOWN;

    /**
     * Used by the system when it re-creates the dialog; the state comes back from the arguments.
     */
    public InvoiceRequestDialog() {
    }

    public InvoiceRequestDialog(InvoiceRequestState state) {
        this.state = state;
        Bundle args = new Bundle();
        // Enum constants are Serializable, so the state can be kept in the arguments bundle.
        args.putSerializable(ARG_STATE, state);
        setArguments(args);
    }

    private void bindViews(View content) {
        TextView header = content.findViewById(R.id.no_mail_dialog_header);
        TextView msg = content.findViewById(R.id.no_mail_dialog_msg);
        TextView negativeButton = content.findViewById(R.id.no_mail_dialog_negative);
        TextView positiveButton = content.findViewById(R.id.no_mail_dialog_positive);

        // Each case sets every text it shows and attaches handlers only to the buttons it uses.
        switch (state) {
            case NO_MAIL_ERROR:
                header.setText(R.string.dialog_about_unable_to_cancel_order_title);
                msg.setText(R.string.no_mail_dialog_msg);
                negativeButton.setText(R.string.app_cancel);
                positiveButton.setText(R.string.dialog_change_vtm_btn);

                negativeButton.setOnClickListener(this::onCancelClicked);
                positiveButton.setOnClickListener(this::onEmailSettingsClicked);

                break;
            case REQUEST_SUCCESS:
                header.setText(R.string.invoice_request_dialog_title);
                msg.setText(R.string.invoice_request_dialog_msg);
                // The success layout has one button, so the negative button is cleared and removed
                // from the layout with GONE.
                negativeButton.setText(null);
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(R.string.app_error_dialog_btn);

                positiveButton.setOnClickListener(this::onSuccessClicked);
                break;
            case REQUEST_ERROR:
                header.setText(R.string.dialog_about_unable_to_cancel_order_title);
                msg.setText(R.string.invoice_request_dialog_error_msg);
                negativeButton.setText(R.string.app_cancel);
                positiveButton.setText(R.string.chat_msg_send_error_repeat);

                negativeButton.setOnClickListener(this::onErrorCancelClicked);
                positiveButton.setOnClickListener(this::onErrorRetryClicked);
                break;
        }
    }

    /**
     * Without a listener the click has no effect and the dialog stays open; the same holds for
     * every handler below.
     */
    private void onCancelClicked(View v) {
        if (listener != null) {
            listener.onCancelled();

            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private void onEmailSettingsClicked(View v) {
        if (listener != null) {
            listener.onOptionSelected(false, true);

            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private void onSuccessClicked(View v) {
        if (listener != null) {
            listener.onOptionSelected(false, false);

            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Makes the same calls as onCancelClicked.
     */
    private void onErrorCancelClicked(View v) {
        if (listener != null) {
            listener.onCancelled();

            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private void onErrorRetryClicked(View v) {
        if (listener != null) {
            listener.onOptionSelected(true, false);

            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity == null) {
            // Fails at once when the fragment has no activity.
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // A window feature must be requested before the dialog's content is set, and
            // onCreateDialog runs before the view is added.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            // A re-created fragment gets its state back here; the no-argument constructor alone
            // would leave UNKNOWN.
            state = (InvoiceRequestState) getArguments().getSerializable(ARG_STATE);
        }
        View content = inflater.inflate(R.layout.dialog_invoice_request_layout, container, true);
        bindViews(content);

        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (DisplayUtils.getScreenWidth() * 0.9);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setListener(InvoiceRequestListener listener) {
        this.listener = listener;
    }

}
