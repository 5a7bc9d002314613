/*
 * Shows a spinner dialog that touching outside cannot close, with a message that can be set before
 * or after the dialog exists.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ui.dialog.BaseDialogFragment;

/**
 * Indeterminate progress dialog with a message (DialogsActivity.toggleProgressDialog).
 */
public class ProgressDialog2 extends BaseDialogFragment {

    @Nullable
    private String message;

    /**
     * The message is kept so that a dialog created later still gets it; if the dialog already
     * exists, it is updated in place as well.
     */
    public void setMessage(@Nullable String message) {
        this.message = message;
        if (getDialog() instanceof ProgressDialog) {
            ((ProgressDialog) getDialog()).setMessage(message);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(message);
        return dialog;
    }
}
