package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.order.payment.PaymentManager;
import app.util.MathUtils;
import ui.widgets.OverScrollView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.EditablePaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

/**
 * Lets the client pay part of an order with bonuses: shows how many may be used and takes the sum.
 * Edits the options of the order being edited (EDIT_ORDER) or PaymentManager's options.
 */
public class MenuBonusView extends OverScrollView {

    public enum DisplayMode {
        UNCREATED_ORDER, CREATED_ORDER, EDIT_ORDER
    }

    public interface BonusViewListener {
        /** The bonus sum of the options changed. */
        void onBonusChanged();

        /** The client finished the entry. */
        void onDismiss();
    }

    private final TextView availableView;
    private final EditText amountInput;
    private DisplayMode displayMode = DisplayMode.UNCREATED_ORDER;
    private BonusViewListener listener;
    private EditablePaymentOptions paymentOptions;
    private boolean filling;

    public MenuBonusView(Context context) {
        this(context, null);
    }

    public MenuBonusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_bonus_view, this, true);
        availableView = findViewById(R.id.menu_bonus_available);
        amountInput = findViewById(R.id.menu_bonus_amount);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!filling) {
                    onAmountEdit();
                }
            }
        });
        amountInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && listener != null) {
                hideKeyboard(amountInput);
                listener.onDismiss();
                return true;
            }
            return false;
        });
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setListener(BonusViewListener listener) {
        this.listener = listener;
    }

    public void setPaymentOptions(EditablePaymentOptions paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    public EditablePaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    private PaymentOptions getEditedOptions() {
        return displayMode == DisplayMode.EDIT_ORDER && paymentOptions != null
                ? paymentOptions : PaymentManager.getInstance().getPaymentOptions();
    }

    /**
     * Shows the usable bonuses and the sum already chosen.
     */
    @Override
    public void onReadyToShow() {
        PaymentOptions options = getEditedOptions();
        String format = PaymentManager.getInstance().getBonusFormat();
        availableView.setText(String.format(format, options.getBonusLimit()));
        filling = true;
        double chosen = options.getEffectiveBonusSum();
        amountInput.setText(chosen > 0 ? String.format(format, chosen) : null);
        filling = false;
    }

    /**
     * Applies the typed sum, at most the usable bonuses; an empty field uses none.
     */
    public void onAmountEdit() {
        PaymentOptions options = getEditedOptions();
        String text = amountInput.getText() != null ? amountInput.getText().toString() : "";
        // the limit counts the balance only with bonuses on and no sum chosen yet
        options.applyBonusSum(0);
        options.setUseBonus(true);
        double sum = text.trim().isEmpty() ? 0 : Math.min(MathUtils.parseDecimal(text), options.getBonusLimit());
        options.applyBonusSum(Math.max(sum, 0));
        options.setUseBonus(sum > 0);
        if (listener != null) {
            listener.onBonusChanged();
        }
    }

    /**
     * The part left after the bonuses is paid by card.
     */
    public void setCardMode() {
        getEditedOptions().setCardMode();
    }

    public void clearBonusInput() {
        filling = true;
        amountInput.setText(null);
        filling = false;
    }

    public void resetState() {
        amountInput.clearFocus();
        hideKeyboard(amountInput);
    }
}
