/*
 * Shows an alert whose message turns each word beginning with "https" into a tappable link, with a
 * close button and an optional second button whose label depends on select mode. Callers set
 * everything through the setters before the view is created, because onCreateView reads message,
 * selectMode and positiveVisible only once. In onCreateView, initViews finds the views,
 * bindContent fills them, and then the two click handlers are attached. Both buttons report to the
 * optional listener and then dismiss the dialog, while a link tap opens the address and reports a
 * missing browser through showError.
 */
package app.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import ui.dialog.BaseDialogFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import app.util.DisplayUtils;
import app.util.StringUtils;

public class AttributeErrorDialog extends BaseDialogFragment {

    /**
     * Callbacks for the host. Every call site checks for a null listener first, so without one the
     * buttons only dismiss the dialog.
     */
    public interface AttributeErrorListener {

        void onNegativeClicked();

        void showError(@StringRes int resId);

        void onPositiveClicked();

    }

    @Nullable
    private AttributeErrorListener listener;

    @Nullable
    private String message;

    /**
     * Read only in bindContent. False, the default, hides the positive button with GONE.
     */
    private boolean positiveVisible;

    /**
     * Chooses the positive label: the select text when true, the create text otherwise.
     */
    private boolean selectMode;

    /**
     * Assigned in initViews and used by bindContent and buildMessage, so those must run after it.
     */
    private TextView titleView;
    private TextView messageView;
    private TextView negativeButton;
    private TextView positiveButton;

    private void bindNegativeButton() {
        negativeButton.setOnClickListener(this::onNegativeClicked);
    }

    private void bindPositiveButton() {
        positiveButton.setOnClickListener(this::onPositiveClicked);
    }

    /**
     * A null or empty message gives a default resource string; otherwise each https word is
     * wrapped in a ClickableSpan. The method also sets LinkMovementMethod and the spanned text on
     * messageView, which replaces the ScrollingMovementMethod set in initViews; bindContent then
     * sets the returned text again.
     */
    private CharSequence buildMessage() {
        if (message == null || message.isEmpty()) {
            return getString(R.string.available_crews_status_create_order_error_message);
        }

        // Every word starting with "https" becomes a clickable link
        SpannableString spannableString = new SpannableString(message);
        String[] splitMessage = message.split("\\s");
        int searchFrom = 0;
        for (String substring : splitMessage) {
            if (substring.startsWith("https")) {
                ClickableSpan clickableSpan = new ClickableSpan() {

                    // Runs only as the failure callback of openUrl; without a listener nothing is
                    // shown.
                    private void showNoBrowserError() {
                        if (listener != null) {
                            listener.showError(R.string.activity_taxi_company_no_browser);
                        }
                    }

                    @Override
                    public void onClick(View view) {
                        // substring is the word captured when this span was built, so each link
                        // opens its own address.
                        StringUtils.openUrl(TaxophoneApplication.instance(), substring, this::showNoBrowserError);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Without a context the method returns before super.updateDrawState, so
                        // neither the link color nor the underline is applied.
                        if (getContext() == null) {
                            return;
                        }

                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(getContext(), R.color.hyperlink_color));
                    }
                };

                // The search starts after the previous link, so a repeated link gets its span on
                // its own copy.
                int startIndexOfLink = message.indexOf(substring, searchFrom);
                searchFrom = startIndexOfLink + substring.length();
                spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + substring.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(spannableString, TextView.BufferType.SPANNABLE);

        return spannableString;
    }

    private void initViews(View container) {
        // With no container the method returns and every view field stays unset.
        if (container == null) {
            return;
        }

        titleView = container.findViewById(R.id.order_aborted_title);

        messageView = container.findViewById(R.id.order_aborted_msg);
        // Lets a long message scroll inside the height cap set by limitHeight.
        messageView.setMovementMethod(new ScrollingMovementMethod());
        limitHeight();

        if (getContext() != null) {
            // Color drawn behind a link while it is pressed.
            messageView.setHighlightColor(ContextCompat.getColor(getContext(), R.color.hyperlink_highlight_color));
        }

        negativeButton = container.findViewById(R.id.order_negative_btn);
        positiveButton = container.findViewById(R.id.order_positive_btn);
    }

    /**
     * The listener is notified first and the dialog is dismissed afterwards, the same order as in
     * onPositiveClicked.
     */
    private void onNegativeClicked(View v) {
        if (listener != null) {
            listener.onNegativeClicked();
        }

        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    private void onPositiveClicked(View v) {
        if (listener != null) {
            listener.onPositiveClicked();
        }

        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    private void limitHeight() {
        // Caps the message at 65% of screen height; for example, a 2000 px screen gives (int)(2000
        // * 0.65f) = 1300 px.
        int maxHeight = (int) (DisplayUtils.getScreenHeight() * 0.65f);
        messageView.setMaxHeight(maxHeight);
    }

    private void bindContent() {
        titleView.setText(R.string.dialog_alert_title);
        messageView.setText(buildMessage());
        negativeButton.setText(R.string.validate_close);

        if (selectMode) {
            positiveButton.setText(R.string.activity_taxi_company_select_button);
        } else {
            positiveButton.setText(R.string.validate_create);
        }

        positiveButton.setVisibility(positiveVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Like the other setters, this takes effect only if called before onCreateView, which reads
     * the value once.
     */
    public void setPositiveVisible(boolean positiveVisible) {
        this.positiveVisible = positiveVisible;
    }

    public void setListener(@Nullable AttributeErrorListener listener) {
        this.listener = listener;
    }

    public void setMessage(@Nullable String message) {
        this.message = message;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_attr_error,
                container, true);
        if (getDialog() != null) {
            // Removes the platform title bar so only the layout's own title shows.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // Order matters: bindContent and the two click binders use the fields that initViews
        // assigns.
        initViews(content);
        bindContent();
        bindNegativeButton();
        bindPositiveButton();

        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // 90% of screen width, so a 1080 px screen gives 972 px; the height follows the
            // content.
            params.width = (int) (DisplayUtils.getScreenWidth() * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            // A transparent window background leaves only the inflated layout visible.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

}
