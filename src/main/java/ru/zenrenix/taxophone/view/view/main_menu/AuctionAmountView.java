/*
 * Renders an editable auction price field with optional minus and plus step buttons, a hint built
 * from the crew type's minimum and maximum auction sums, and an info line that turns into an error
 * message when the amount is out of range. The crew type depends on the display mode: the current
 * crew on the main screen, the order's crew while selecting a crew, and none otherwise, in which
 * case validation, hints and step buttons are skipped. A text watcher re-validates on every
 * change, so the step buttons, resets and onReadyToShow all pass through the same check. Results
 * reach the host through AuctionAmountListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.crew.CrewManager;

import app.order.payment.PaymentManager;

import order.OrderManager;

import app.order3.Order;

import app.rx.schedulers.DebugLogger;

import app.util.FormatUtils;
import app.util.FractionFormatter;
import app.util.MathUtils;
import app.util.StringUtils;

import java.text.DecimalFormat;
import java.text.ParseException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import ui.widgets.OverScrollView;

public class AuctionAmountView extends OverScrollView {
    /**
     * Shared by all instances; every FractionFormatter built in this view wraps this same format
     * object.
     */
    public static final DecimalFormat amountFormat = FormatUtils.getDecimalFormat();

    /**
     * Selects where the auction cost and the crew type are read from; UNKNOWN, the initial value,
     * yields no crew type at all.
     */
    public enum DisplayMode {
        MAIN_SCREEN,
        SELECT_CREW,
        UNKNOWN
    }

    /**
     * Direction for adjustAmount; one press moves the last requested value by the crew type's
     * increment.
     */
    private enum AmountStep {
        ADDITION,
        SUBTRACTION
    }

    /**
     * Callbacks to the host. onAmountReset carries the amount the field was reset to.
     * onAmountChanged follows a back-to-tariff reset. onErrorStateChanged reports every validation
     * result, but it is forced to false while the field is empty.
     */
    public interface AuctionAmountListener {
        void onAmountReset(double amount);

        void onAmountChanged();

        void onErrorStateChanged(boolean hasError);
    }

    private DisplayMode displayMode = DisplayMode.UNKNOWN;

    private TextView titleView;
    private EditText amountEdit;
    private TextView hintView;

    private View minusButton;
    private View plusButton;

    private TextView infoView;
    private FrameLayout draggableContainer;
    private TextView backToTariffView;

    // Пока false, изменения текста не сохраняются в lastRequestedValue
    private boolean ignoreChanges = true;

    private AuctionAmountListener listener;
    /**
     * Base value for the step buttons. The text watcher updates it from each change only while a
     * listener is set and ignoreChanges is true, and setAmount writes it directly. adjustAmount
     * treats null as 0.
     */
    @Nullable private Double lastRequestedValue;

    /**
     * Mirrors the last setErrorState call and is read by isAmountAcceptable.
     */
    private boolean validState = true;

    public AuctionAmountView(Context context) {
        super(context);
        initView();
    }

    /**
     * A bound of 0 or below means no limit on that side. For example, with min 100 and max 0, a
     * value of 5000 passes and 50 fails. The minus button is turned off at 0 or below, and that
     * includes empty or unparsable text, because getValue returns 0 for both.
     */
    private void validateAmount() {
        CrewType crewType = getCurrentCrewType();

        if (crewType != null) {
            double crewMinValue = crewType.getAuctionOrdersMinSum();
            double crewMaxValue = crewType.getAuctionOrdersMaxSum();
            double value = getValue();

            setViewEnabled(minusButton, value <= 0);

            boolean isError = (value > crewMaxValue && crewMaxValue > 0)
                    || (value < crewMinValue && crewMinValue > 0);

            setErrorState(isError);
            setInfo(isError);
        }
    }

    private void notifyAmountChanged() {
        if (listener != null) {
            listener.onAmountChanged();
        }
    }

    private void initView() {
        // The layout must be inflated into this view first, because every later step looks up
        // children by id.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_amnt_view, this, true);
        bindViews();
        setupAmountWatcher();
        setupStepButtons();
        setupBackToTariff();
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        amountEdit = findViewById(R.id.request_view_amnt);
        hintView = findViewById(R.id.request_view_hint);
        hintView.setGravity(Gravity.CENTER_HORIZONTAL);
        minusButton = findViewById(R.id.auction_amount_minus);
        plusButton = findViewById(R.id.auction_amount_plus);
        infoView = findViewById(R.id.auction_info);
        infoView.setVisibility(GONE);
        draggableContainer = findViewById(R.id.draggable_container);
        backToTariffView = findViewById(R.id.back_to_tariff);
        backToTariffView.setText(R.string.auction_back_to_tariff);
        // The underline flag is OR-ed into the existing paint flags so that the other flags stay
        // set.
        backToTariffView.setPaintFlags(backToTariffView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private boolean isAutoFillAllowed() {
        return PaymentManager.getInstance().isAutoFillAllowed();
    }

    /**
     * Null text counts as not empty; only an empty string counts as empty.
     */
    private boolean isAmountEmpty() {
        return amountEdit.getText() != null && amountEdit.getText().toString().isEmpty();
    }

    /**
     * Consumes every editor action by returning true; only Done also clears focus and hides the
     * keyboard.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            amountEdit.clearFocus();
            hideKeyboard(v);
        }

        return true;
    }

    /**
     * Does nothing when the order requires an auction. Otherwise the listener first receives the
     * cost that resetAmountToCost wrote into the field, then onAmountReset(0), then
     * onAmountChanged.
     */
    private void onBackToTariffClick(View v) {
        if (!OrderManager.getInstance().isAuctionRequired()) {
            resetAmountToCost();

            if (listener != null) {
                listener.onAmountReset(0);
            }

            notifyAmountChanged();
        }
    }

    /**
     * In SELECT_CREW the auction amount from the payment options wins when options exist. Every
     * other case, including missing options, falls back to the payment manager's auction cost.
     */
    private double getAuctionCost() {
        if (displayMode == DisplayMode.SELECT_CREW) {
            final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            if (options != null) {
                return options.getAuctionAmount();
            }
        }

        return PaymentManager.getInstance().getAuctionCost();
    }

    /**
     * Returns null in UNKNOWN mode, and in SELECT_CREW when there is no order, so callers skip all
     * crew-dependent work.
     */
    @Nullable
    private CrewType getCurrentCrewType() {
        if (displayMode == DisplayMode.MAIN_SCREEN) {
            return CrewManager.getInstance().getCurrentCrewType();
        }
        else if (displayMode == DisplayMode.SELECT_CREW) {
            Order order = OrderManager.getInstance().getOrder();
            if (order != null) {
                final int crewId = order.getCrewId();
                return CrewManager.getInstance().getCrewTypeById(crewId);
            }
        }

        return null;
    }

    /**
     * Возвращает сумму по умолчанию для поля ввода.
     */
    private double getDefaultRequestAmount() {
        // On the main screen a cost of 0 falls back to the minimum amount. In other modes the
        // payment options are used, or the auction cost when they are not available.
        if (displayMode == DisplayMode.MAIN_SCREEN) {
            final double cost = PaymentManager.getInstance().getAuctionCost();
            if (cost > 0) {
                return cost;
            }
            else {
                return getMinValue();
            }
        }

        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null) {
            return options.getAuctionAmount();
        }

        return PaymentManager.getInstance().getAuctionCost();
    }

    private String getHeader() {
        return StringUtils.capitalize(getResources().getString(R.string.auction_your_price_msg));
    }

    /**
     * Joins the min and max parts with a space and trims the result, so a missing bound leaves no
     * stray space; with min 100 and max 0, only the min hint shows. Returns null when both bounds
     * are 0 or below or no crew type is known, which leaves the hint view empty.
     */
    private String getHint() {
        CrewType crewType = getCurrentCrewType();

        if (crewType != null) {
            final double minValue = crewType.getAuctionOrdersMinSum();
            final double maxValue = crewType.getAuctionOrdersMaxSum();
            // The payment manager's pattern is a String.format template, which is also used for
            // the amounts written by adjustAmount and onReadyToShow.
            final String pattern = PaymentManager.getInstance().getAmountFormat();

            String hint = String.format("%s %s",
                    (minValue > 0)
                    ? String.format(getResources().getString(R.string.auction_min_hint), String.format(pattern, minValue))
                    : "",

                    (maxValue > 0)
                    ? String.format(getResources().getString(R.string.auction_max_hint), String.format(pattern, maxValue))
                    : ""
            ).trim();

            if (!hint.isEmpty()) {
                return hint;
            }
        }

        return null;
    }

    private void onMinusClick(View v) {
        hideKeyboardAndClearFocus();
        amountEdit.clearFocus();
        adjustAmount(AmountStep.SUBTRACTION);
    }

    private void onPlusClick(View v) {
        hideKeyboardAndClearFocus();
        amountEdit.clearFocus();
        adjustAmount(AmountStep.ADDITION);
    }

    /**
     * The step buttons are shown only when the crew type defines a positive increment.
     */
    private boolean hasStepValue() {
        CrewType crewType = getCurrentCrewType();
        return crewType != null && crewType.getAuctionOrdersSumIncrement() > 0;
    }

    /**
     * Steps from lastRequestedValue, not from the text on screen, and never goes below 0. For
     * example, with a last value of 150 and an increment of 50, ADDITION gives 200; with a last
     * value of 30, SUBTRACTION gives max(0, -20) = 0.
     */
    private void adjustAmount(AmountStep step) {
        CrewType crewType = getCurrentCrewType();

        if (crewType != null) {
            double minValue = crewType.getAuctionOrdersMinSum();
            double maxValue = crewType.getAuctionOrdersMaxSum();
            double step_value = crewType.getAuctionOrdersSumIncrement();
            double value = (lastRequestedValue != null) ? lastRequestedValue : 0;

            value = Math.max(0, (step == AmountStep.ADDITION) ? (value + step_value) : (value - step_value));

            // At 0 the field is not flagged and the minus button is turned off.
            if (value <= 0) {
                setErrorState(false);
                setInfo(false);
                setViewEnabled(minusButton, true);
            }
            else if (value < minValue || value > maxValue) {
                setErrorState(true);
                setInfo(true);
                setViewEnabled(minusButton, false);
            }
            else {
                setErrorState(false);
                setInfo(false);
                setViewEnabled(minusButton, false);
            }

            String pattern = PaymentManager.getInstance().getAmountFormat();
            // Setting the text fires the watcher, which also stores the new value in
            // lastRequestedValue when a listener is set.
            amountEdit.setText(String.format(pattern, value));
        }
    }

    private void setupAmountWatcher() {
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The header is refreshed on every text change.
                titleView.setText(getHeader());

                // Only changes made while ignoreChanges is true update lastRequestedValue;
                // setAmount and clearAmount switch it off around their own setText calls.
                if (listener != null && ignoreChanges) {
                    lastRequestedValue = getValue();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Размер шрифта
                int fontSize;
                String source = s.toString();
                int length = source.length();

                // More than 16 characters uses the extra small size, 11 to 16 uses the small size,
                // and 10 or fewer uses the normal size. For example, "1234567890,5" has 12
                // characters and is shown small.
                if (length > 16) {
                    fontSize = (int) getResources().getDimension(R.dimen.auction_amount_text_size_extra_small);
                }
                else if (length > 10) {
                    fontSize = (int) getResources().getDimension(R.dimen.auction_amount_text_size_small);
                }
                else {
                    fontSize = (int) getResources().getDimension(R.dimen.auction_amount_text_size);
                }

                // getDimension already returns pixels, so COMPLEX_UNIT_PX applies the size without
                // scaling it again.
                amountEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

                // Ошибки
                CrewType crewType = getCurrentCrewType();

                // Repeats the range rule of validateAmount on every change.
                if (crewType != null) {
                    double minValue = crewType.getAuctionOrdersMinSum();
                    double maxValue = crewType.getAuctionOrdersMaxSum();
                    double value = getValue();

                    setViewEnabled(minusButton, value <= 0);

                    boolean isError = (value > maxValue && maxValue > 0) || (value < minValue && minValue > 0);
                    setErrorState(isError);
                    setInfo(isError);
                }
            }
        });

        amountEdit.setOnEditorActionListener(this::onEditorAction);
    }

    private void setupBackToTariff() {
        backToTariffView.setOnClickListener(this::onBackToTariffClick);
    }

    /**
     * Prefers the preliminary cost found for the current crew type, which is always taken from
     * CrewManager whatever the display mode. Without preliminary info or a crew type, it uses the
     * default request amount. A negative amount leaves the text unchanged, yet the listener is
     * still told about it.
     */
    private void resetAmountToCost() {
        double oldAmount;
        final OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
        final CrewType crewType = CrewManager.getInstance().getCurrentCrewType();

        if (preliminaryInfo != null &&
                crewType != null) {
            oldAmount = preliminaryInfo.findCost(crewType).getCost();
        }
        else {
            oldAmount = getDefaultRequestAmount();
        }

        // Если есть посчитанная стоимость - это будет стоимость, иначе - сумма по умолчанию
        if (oldAmount >= 0.0f) {
            final int fractionDigits = PaymentManager.getInstance().getFractionDigits();
            FractionFormatter formatter = new FractionFormatter(amountFormat, fractionDigits);
            String oldAmountString = String.valueOf(oldAmount);
            formatter.format(oldAmountString, oldAmount);
            amountEdit.setText(formatter.format(oldAmountString, oldAmount));
        }

        if (listener != null) {
            listener.onAmountReset(oldAmount);
        }
    }

    /**
     * Formats like resetAmountToCost, but takes only the default amount and does not notify the
     * listener.
     */
    private void resetAmountToDefault() {
        double oldAmount = getDefaultRequestAmount();
        if (oldAmount >= 0.0f) {
            final int fractionDigits = PaymentManager.getInstance().getFractionDigits();
            FractionFormatter formatter = new FractionFormatter(amountFormat, fractionDigits);
            String oldAmountString = String.valueOf(oldAmount);
            formatter.format(oldAmountString, oldAmount);
            amountEdit.setText(formatter.format(oldAmountString, oldAmount));
        }
    }

    private void setupStepButtons() {
        minusButton.setBackground(BitmapUtils.createStateListFromResources(
                R.drawable.ic_sub_value,
                R.color.accent,
                R.color.accent_darken
        ));

        minusButton.setOnClickListener(this::onMinusClick);

        plusButton.setBackground(BitmapUtils.createStateListFromResources(
                R.drawable.ic_add_value,
                R.color.accent,
                R.color.accent_darken
        ));

        plusButton.setOnClickListener(this::onPlusClick);
    }

    /**
     * The flag is inverted. true dims the view to 45% alpha and turns off enabled, focusable and
     * clickable; false restores full alpha and turns them on. So setViewEnabled(minusButton, value
     * <= 0) disables the minus button at 0.
     */
    private void setViewEnabled(View view, boolean enabled) {
        if (view != null) {
            if (enabled) {
                view.setAlpha(0.45f);
                enabled = false;
            }
            else {
                view.setAlpha(1f);
                enabled = true;
            }

            view.setEnabled(enabled);
            view.setFocusable(enabled);
            view.setClickable(enabled);
        }
    }

    /**
     * Turns ignoreChanges off so that the watcher does not store the parsed text during setText.
     * It then stores the exact value itself and turns the flag back on. Switching the flag back
     * before setText would let the parsed text overwrite the value.
     */
    private void setAmount(double value) {
        ignoreChanges = false;
        final int fractionDigits = PaymentManager.getInstance().getFractionDigits();
        FractionFormatter formatter = new FractionFormatter(amountFormat, fractionDigits);
        String oldAmountString = String.valueOf(value);
        formatter.format(oldAmountString, value);
        amountEdit.setText(formatter.format(oldAmountString, value));
        lastRequestedValue = value;
        ignoreChanges = true;
    }

    /**
     * The listener sees isError only when the field has text, so an empty field never reports an
     * error, even though validState may be false.
     */
    private void setErrorState(boolean isError) {
        Context context = getContext();

        if (isError) {
            amountEdit.setBackgroundTintList(
                    ColorStateList.valueOf(
                            ContextCompat.getColor(context, R.color.error_mark_color)));

            amountEdit.setTextColor(ContextCompat.getColor(getContext(), R.color.error_mark_color));
            validState = false;
        }
        else {
            amountEdit.setBackgroundTintList(
                    ColorStateList.valueOf(
                            ContextCompat.getColor(context, R.color.accent)));

            amountEdit.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
            validState = true;
        }

        if (listener != null) {
            listener.onErrorStateChanged( isError && !isAmountEmpty());
        }
    }

    /**
     * Always makes the info line visible; it starts GONE in bindViews, so it first appears after
     * the first validation.
     */
    private void setInfo(boolean isError) {
        if (isError) {
            infoView.setText(R.string.auction_cost_error_msg);
            infoView.setTextColor(
                    ContextCompat.getColor(getContext(), R.color.error_mark_color));
        }
        else {
            infoView.setText(R.string.auction_view_desc);
            infoView.setTextColor(
                    ContextCompat.getColor(getContext(), R.color.order_history_text_color));
        }

        infoView.setVisibility(VISIBLE);
    }

    /**
     * Возвращает минимальную сумму для данного расчета.
     */
    public double getMinValue() {
        // Any minimum of 0 or below from the order manager is clamped to 0.
        final double cost = OrderManager.getInstance().getMinAmount();

        if (cost > 0) {
            return cost;
        }
        else {
            return 0;
        }
    }

    /**
     * Возвращает числовое значение предложенной суммы.
     */
    public double getValue() {
        // Parses with the first character of MathUtils' grouping and decimal separators. Null
        // text, empty text, a parsed value of 0 or below, and a ParseException (which is logged)
        // all give 0, so callers cannot tell an empty field from an explicit 0.
        if (amountEdit.getText() != null) {
            String text = amountEdit.getText().toString();

            if (!text.isEmpty()) {
                final char decimalSeparator = MathUtils.getDecimalSeparator().charAt(0);
                final char groupingSeparator = MathUtils.getGroupingSeparator().charAt(0);

                try {
                    final Number parsedNumber = MathUtils.parseNumber(text, groupingSeparator, decimalSeparator);
                    if (parsedNumber != null) {
                        double amount = parsedNumber.doubleValue();
                        if (amount > 0) {
                            return amount;
                        }
                    }
                }
                catch (ParseException e) {
                    DebugLogger.getInstance().logException(e);
                }
            }
        }

        return 0;
    }

    /**
     * Позволяет узнать, является ли редактируемое состояние поля активированным.
     */
    public boolean isAmountEditable() {
        return true;
    }

    /**
     * Позволяет узнать, является ли текущее значение, введенное в поле, принимаемым.
     */
    public boolean isAmountAcceptable() {
        // An empty field counts as acceptable whatever the last validation said.
        return validState || isAmountEmpty();
    }

    /**
     * Возвращает контейнер для перетаскивания.
     */
    @NonNull
    public View getDraggableView() {
        return draggableContainer;
    }

    @NonNull
    public View getEditView() {
        return amountEdit;
    }

    @Override
    public void onReadyToShow() {
        // The back-to-tariff link shows only on the main screen when no auction is required; the
        // draggable container shows only while selecting a crew.
        boolean canBackToTariffShow = !OrderManager.getInstance().isAuctionRequired()
                && displayMode == DisplayMode.MAIN_SCREEN;

        backToTariffView.setVisibility(canBackToTariffShow ? VISIBLE : GONE);
        draggableContainer.setVisibility(displayMode == DisplayMode.SELECT_CREW ? VISIBLE : GONE);
        titleView.setText(getHeader());
        hintView.setText(getHint());

        // A positive auction cost that differs from the field replaces it via setAmount, which
        // also records it as lastRequestedValue. For example, with 250 in the field and a cost of
        // 300, the field becomes 300.
        double value = getValue();
        double auctionCost = getAuctionCost();

        if (value != auctionCost && auctionCost > 0) {
            setAmount(auctionCost);
        }

        // An empty field, or any field when auto-fill is not allowed, is then overwritten with the
        // default request amount.
        if (isAmountEmpty() || !isAutoFillAllowed()) {
            resetAmountToDefault();
        }

        final String pattern = PaymentManager.getInstance().getAmountFormat();

        // Text that is exactly "0" is replaced by the minimum amount. Anything else is reformatted
        // through getValue, so text that does not parse ends up as the pattern applied to 0.
        if (amountEdit.getText() != null && amountEdit.getText().toString().equals("0")) {
            double minValue = getMinValue();
            amountEdit.setText(String.format(pattern, minValue));
        }
        else {
            amountEdit.setText(String.format(pattern, getValue()));
        }

        if (hasStepValue()) {
            minusButton.setVisibility(VISIBLE);
            plusButton.setVisibility(VISIBLE);
        }
        else {
            minusButton.setVisibility(GONE);
            plusButton.setVisibility(GONE);
        }

        // Validation runs last, so it sees the final text and the current crew type.
        validateAmount();
    }

    /**
     * Очищает поле от введенного пользователем значения.
     */
    public void clearAmount() {
        // With ignoreChanges off, clearing the text keeps lastRequestedValue, so the step buttons
        // continue from the previous amount.
        ignoreChanges = false;
        amountEdit.setText(null);
        ignoreChanges = true;
    }

    /**
     * Скрывает клавиатуру и снимает фокус с поля ввода.
     */
    public void hideKeyboardAndClearFocus() {
        hideKeyboard(amountEdit);
        amountEdit.clearFocus();
    }

    /**
     * Устанавливает режим отображения, в котором происходит редактирование.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        // Nothing is refreshed here; the new mode takes effect on the next onReadyToShow or text
        // change.
        this.displayMode = displayMode;
    }

    public void setListener(AuctionAmountListener listener) {
        // Without a listener, text changes never update lastRequestedValue and no callbacks fire.
        this.listener = listener;
    }
}
