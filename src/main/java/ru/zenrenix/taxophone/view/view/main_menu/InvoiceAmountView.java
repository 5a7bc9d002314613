/*
 * Amount entry panel for requesting an invoice. It parses the typed text into a positive double
 * and reports it according to a display mode. The constructor inflates the layout, binds the views
 * and installs the input watchers. setDisplayMode must come before setupDoneButton and
 * onReadyToShow, since both branch on it. onReadyToShow fills the labels and, for a client with a
 * negative balance, pre-fills its absolute value. In MAIN_SCREEN each text change is sent to
 * AmountListener.onAmountChanged; in other modes it only enables the done button when the value
 * exceeds zero.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ui.widgets.DecimalTextWatcher;
import ui.widgets.OverScrollView;

import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.order.payment.PaymentManager;
import app.rx.schedulers.DebugLogger;
import app.util.DeviceUtils;
import app.util.FormatUtils;
import app.util.FractionFormatter;
import app.util.MathUtils;
import clientinfo.ClientInfoRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

public class InvoiceAmountView extends OverScrollView {
    /**
     * Captures the digits immediately before the letter "f" anywhere in the gateway token; lazy
     * ".*?" keeps every digit of the first such run, e.g. "ab12f" gives "12".
     */
    private static final Pattern fractionPattern = Pattern.compile(".*?(\\d+)f.*");
    /**
     * Shared static formatter handed to FractionFormatter when the balance is pre-filled.
     */
    private static final DecimalFormat amountFormat = FormatUtils.getDecimalFormat();

    private TextView titleView;
    private TextInputEditText amountInput;
    private TextView hintView;

    private Button doneButton;
    private ImageButton clearButton;
    /**
     * Starts as UNKNOWN, which hides the done button, though text changes still toggle its enabled
     * state as they do in PAYMENT_SCREEN.
     */
    private DisplayMode displayMode = DisplayMode.UNKNOWN;

    /**
     * Set while the right-to-left branch rewrites the text, so the nested onTextChanged caused by
     * that setText is skipped exactly once.
     */
    private boolean ignoreChange;
    private AmountListener amountListener;

    public InvoiceAmountView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_menu_amnt_view, this, true);
        titleView = findViewById(R.id.view_title);
        amountInput = findViewById(R.id.request_view_amnt);

        // Two nested small tags shrink the hint twice relative to the field's text size.
        final String hintText = "<small><small>" + getContext().getString(R.string.request_invoice_hint_text) + "</small></small>";
        amountInput.setHint(Html.fromHtml(hintText));

        hintView = findViewById(R.id.request_view_hint);
        doneButton = findViewById(R.id.request_view_done);
        clearButton = findViewById(R.id.request_view_amnt_clear);
        setupAmountInput();
        setupClearButton();
    }

    private void onDoneClicked(View view) {
        if (amountListener != null) {
            amountListener.openInvoice();
        }
    }

    /**
     * Returns true for every action, marking it consumed; Done additionally drops focus and hides
     * the keyboard.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            amountInput.clearFocus();
            hideKeyboard(textView);
        }
        return true;
    }

    private void onClearClicked(View view) {
        amountInput.setText(null);
    }

    private void setupAmountInput() {
        final String groupSeparator = MathUtils.getGroupingSeparator();
        final String decimalSeparator = MathUtils.getDecimalSeparator();

        // The grouping and decimal watcher is installed only for left-to-right layouts and is
        // given the fraction count read from the gateway token; right-to-left text is instead
        // reversed in the watcher below.
        if (DeviceUtils.isLtr()) {
            amountInput.addTextChangedListener(
                    new DecimalTextWatcher(
                            amountInput,
                            groupSeparator,
                            decimalSeparator,
                            getFractionsCount(),
                            Long.MAX_VALUE,
                            0.0d
                    )
            );
        }
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (DeviceUtils.isRtl()) {
                    // setText below re-enters this callback; that pass is skipped
                    if (ignoreChange) {
                        ignoreChange = false;
                        return;
                    } else {
                        ignoreChange = true;
                        String reverseMoney = MathUtils.reverseAmount(charSequence.toString());
                        amountInput.setText(reverseMoney);
                    }
                }

                // MAIN_SCREEN reports each parsed value, 0 when empty or unparsable, to the
                // listener; every other mode just enables the done button for amounts above zero.
                if (displayMode == DisplayMode.MAIN_SCREEN) {
                    if (amountListener != null)
                        amountListener.onAmountChanged(getValue());
                } else {
                    doneButton.setEnabled(InvoiceAmountView.this.getValue() > 0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

                int len = editable.toString().length();

                // Keeps the cursor at the end after every change, including the reformatting done
                // by the other watcher.
                amountInput.setSelection(len);

                // Text longer than 16 characters switches to extra_medium_large_text_size; for
                // example, 17 characters switch and 16 keep attr_number_text_size_acc.
                int textSize = len > 16 ?
                        (int) getResources().getDimension(R.dimen.extra_medium_large_text_size) :
                        (int) getResources().getDimension(R.dimen.attr_number_text_size_acc);
                amountInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        });
        amountInput.setOnEditorActionListener((textView, actionId, keyEvent) -> onEditorAction(textView, actionId, keyEvent));
    }

    private void setupClearButton() {
        clearButton.setOnClickListener((view) -> onClearClicked(view));
    }

    /**
     * Returns the current client's balance only when it is below zero; otherwise 0, including when
     * no client is loaded.
     */
    private double getDefaultRequestAmount() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient != null && currentClient.getBalance() < 0) {
            return currentClient.getBalance();
        }
        return 0;
    }

    /**
     * Defaults to 2 digits, and a positive number captured by fractionPattern replaces it. A
     * captured 0 keeps 2. So does a digit run too long for int, which is also logged.
     */
    private int getFractionsCount() {
        String token = PaymentManager.getInstance().getGatewayToken();
        Matcher matcher = fractionPattern.matcher(token);

        int precision = 2;
        if (matcher.find() && matcher.groupCount() > 0) {
            String match = matcher.group(1);
            if (match != null) {
                try {
                    int fracValue = Integer.parseInt(match);
                    if (fracValue > 0) {
                        precision = fracValue;
                    }
                } catch (NumberFormatException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }

        return precision;
    }

    @Override
    protected void onReadyToShow() {
        titleView.setText(R.string.request_invoice_title_text);
        hintView.setText(R.string.request_invoice_desc_text);
        doneButton.setText(R.string.request_invoice_btn_text);

        // Only PAYMENT_SCREEN shows the done button and sets its initial enabled state from the
        // current value.
        if (displayMode == DisplayMode.PAYMENT_SCREEN) {
            doneButton.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.GONE);
        }

        if (displayMode == DisplayMode.PAYMENT_SCREEN)
            doneButton.setEnabled(getValue() > 0);

        // Pre-fills only an empty field, so an amount the user already typed survives showing the
        // view again. For example, a balance of -150.5 becomes price 150.5, passed to
        // FractionFormatter both as the text "150.5" and as a number.
        if (amountInput.getText() != null && amountInput.getText().toString().isEmpty()) {
            double amount = getDefaultRequestAmount();
            if (amount < 0) {
                FractionFormatter fractionFormatter = new FractionFormatter(amountFormat, getFractionsCount());
                double price = Math.abs(amount);
                String priceText = String.valueOf(price);

                fractionFormatter.format(priceText, price);
                amountInput.setText(fractionFormatter.format(priceText, price));
            }
        }
    }

    /**
     * Attaches the click handler only in PAYMENT_SCREEN mode, so setDisplayMode must be called
     * first.
     */
    public void setupDoneButton() {
        if (displayMode == DisplayMode.PAYMENT_SCREEN) {
            doneButton.setOnClickListener((view) -> onDoneClicked(view));
        }
    }

    public void clearAmount() {
        amountInput.setText(null);
    }

    public void dismissInput() {
        hideKeyboard(amountInput);
        amountInput.clearFocus();
    }

    public boolean hasAmount() {
        return getValue() > 0;
    }

    public boolean isValid() {
        return true;
    }

    /**
     * Parses with the first character of each locale separator and returns the number only when it
     * is above zero. Empty text, zero, negative values and text that fails to parse (logged) all
     * give 0.
     */
    public double getValue() {
        if (amountInput.getText() != null) {
            final String value = amountInput.getText().toString();
            if (!value.isEmpty()) {
                final String groupSeparator = MathUtils.getGroupingSeparator();
                final String decimalSeparator = MathUtils.getDecimalSeparator();

                char groupingSeparatorChar = groupSeparator.charAt(0);
                char decimalSeparatorChar = decimalSeparator.charAt(0);
                try {
                    Number number = MathUtils.parseNumber(value, groupingSeparatorChar, decimalSeparatorChar);
                    if (number != null && number.doubleValue() > 0) {
                        return number.doubleValue();
                    }
                } catch (ParseException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }
        return 0;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setListener(@Nullable final AmountListener listener) {
        this.amountListener = listener;
    }

    /**
     * openInvoice is fired by the done button; onAmountChanged is fired on each text change in
     * MAIN_SCREEN mode with the value from getValue.
     */
    public interface AmountListener {
        void openInvoice();
        void onAmountChanged(final double amount);
    }

    public enum DisplayMode {
        MAIN_SCREEN, PAYMENT_SCREEN, UNKNOWN
    }
}
