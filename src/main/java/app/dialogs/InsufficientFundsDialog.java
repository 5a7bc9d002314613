package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ui.dialog.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Tells the client that the account has not enough funds for the order and offers to top it up.
 */
public class InsufficientFundsDialog extends BaseDialogFragment {

    public interface InsufficientFundsListener {

        void onFillFunds();

        void onCancel();
    }

    @Nullable
    private InsufficientFundsListener listener;
    @Nullable
    private String clientName;
    private boolean topUpAllowed;
    private boolean bonusAllowed;
    private boolean cashlessAllowed;

    public void setListener(@Nullable InsufficientFundsListener listener) {
        this.listener = listener;
    }

    public void setClientName(@Nullable String clientName) {
        this.clientName = clientName;
    }

    /**
     * True when the order needs a prepayment, which only a top-up of the account can cover.
     */
    public void setTopUpAllowed(boolean topUpAllowed) {
        this.topUpAllowed = topUpAllowed;
    }

    public void setBonusAllowed(boolean bonusAllowed) {
        this.bonusAllowed = bonusAllowed;
    }

    public void setCashlessAllowed(boolean cashlessAllowed) {
        this.cashlessAllowed = cashlessAllowed;
    }

    private String buildMessage() {
        StringBuilder message = new StringBuilder();
        if (!TextUtils.isEmpty(clientName)) {
            message.append(clientName).append('\n');
        }
        message.append(getString(topUpAllowed ? R.string.insufficient_funds_prepayment_msg : R.string.insufficient_funds_msg));
        if (cashlessAllowed) {
            message.append('\n').append(getString(R.string.insufficient_funds_cashless_msg));
        }
        return message.toString();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(buildMessage())
                .setNegativeButton(R.string.app_cancel, (dialog, which) -> {
                    if (listener != null) listener.onCancel();
                });
        // The account can be topped up only by a client who may fill it: prepayment or bonus account.
        if (topUpAllowed || bonusAllowed) {
            builder.setPositiveButton(R.string.add_funds_bnt_title, (dialog, which) -> {
                if (listener != null) listener.onFillFunds();
            });
        }
        return builder.create();
    }
}
