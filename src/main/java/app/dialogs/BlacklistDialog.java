/*
 * Shows a fixed blacklist notice with an acknowledge button and a second button. Depending on the
 * selected company's contact data, the second button offers email or a call, or it gets no label
 * and no handler. The contact checks ask VirtualServiceManager for the selected company and
 * CompanyInfo for its subtitle and phone each time they run. Both buttons notify the optional
 * listener, dismiss the dialog and call removeFragment with the same tag.
 */
package app.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import auth.AuthManager;

import ui.dialog.BaseDialogFragment;

import company.Company;

import app.order.repository.CompanyInfo;

import ru.zenrenix.taxophone.R;

import app.events.VirtualServiceManager;

import app.util.DisplayUtils;

public class BlacklistDialog extends BaseDialogFragment {

    public interface BlacklistListener {

        void onAcknowledged();

        void onCallRequested();

    }

    @Nullable
    private BlacklistListener listener;
    @Nullable
    private String buttonText;

    /**
     * True only when a company is selected and its order subtitle passes CompanyInfo.isEmailValid;
     * with no company it returns false.
     */
    private boolean canSendEmail() {
        Company company = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
        if (company != null) {
            String email = CompanyInfo.getInstance().getOrderSubtitle(company);
            return CompanyInfo.getInstance().isEmailValid(email);
        }

        return false;
    }

    /**
     * True when a company is selected, AuthManager reports the user as blocked and the subtitle is
     * empty; with no company it returns false.
     */
    private boolean isPhoneMissing() {
        Company company = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
        if (company != null) {
            String email = CompanyInfo.getInstance().getOrderSubtitle(company);
            return AuthManager.getInstance().isBlocked() && TextUtils.isEmpty(email);
        }

        return false;
    }

    private void bindViews(View container) {
        TextView title = container.findViewById(R.id.order_aborted_title);
        title.setText(R.string.data_loss_dialog_title);

        TextView message = container.findViewById(R.id.order_aborted_msg);
        message.setText(R.string.blacklist_msg);

        TextView positiveBtn = container.findViewById(R.id.order_positive_btn);
        TextView negativeBtn = container.findViewById(R.id.order_negative_btn);

        positiveBtn.setText(R.string.app_error_dialog_btn);
        positiveBtn.setOnClickListener(this::onPositiveClicked);

        // hasPhone is computed once here and captured by the negative handler, so that handler
        // does not see a later change to the phone.
        boolean hasPhone = hasPhone();
        boolean canSendEmail = canSendEmail();
        // Precedence: a valid email wins even without a phone. Otherwise a missing phone or the
        // blocked-with-empty-subtitle case clears the label, and in every other case the call
        // label is used. Example: no valid email, a phone present and not blocked gives the call
        // label.
        if (canSendEmail) {
            setButtonText(getString(R.string.black_list_email_button_text));
        } else if (isPhoneMissing() || !hasPhone) {
            setButtonText(null);
        } else {
            setButtonText(getString(R.string.call_and_exit_dialog_call_btn));
        }

        // With no label, the negative button keeps its layout text and gets no click handler.
        if (!TextUtils.isEmpty(buttonText)) {
            negativeBtn.setText(buttonText);
            negativeBtn.setOnClickListener(view -> onNegativeClicked(hasPhone, view));
        }
    }

    private void onPositiveClicked(@Nullable View v) {
        if (listener != null) {
            listener.onAcknowledged();
        }

        if (getDialog() != null) {
            getDialog().dismiss();
        }

        removeFragment("BLACK_LIST_DIALOG_TAG");
    }

    private void onNegativeClicked(boolean hasPhone, View view) {
        // The listener hears onCallRequested only when a phone existed at bind time or an email is
        // valid now; the dialog is dismissed in either case.
        if (listener != null && (hasPhone || canSendEmail())) {
            listener.onCallRequested();
        }

        if (getDialog() != null) {
            getDialog().dismiss();
        }

        removeFragment("BLACK_LIST_DIALOG_TAG");
    }

    /**
     * Passes the selected company, which may be null, straight to getOrderPhone; a null or empty
     * phone counts as none.
     */
    private boolean hasPhone() {
        Company company = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
        String phone = CompanyInfo.getInstance().getOrderPhone(company);

        return phone != null && !phone.isEmpty();
    }

    /**
     * Stored in a field so that bindViews can test it after the choice is made.
     */
    private void setButtonText(@Nullable String text) {
        buttonText = text;
    }

    public void setListener(@Nullable BlacklistListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost,
                container, true);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        bindViews(content);

        return content;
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
