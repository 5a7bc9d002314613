/*
 * Wraps a text input layout, its edit field and a clear button into one widget for editing the
 * entrance or apartment number of the order manager's first address. Layout inflation and view
 * lookup happen in the constructor, but the text watcher and editor-action listener are attached
 * only while the view is in a window and are removed on detach. onReadyToShow fills the field
 * according to the display type, refreshes the clear button and appends an input filter for the
 * input mode, so setDisplayType and setNumericMode must be called before it. When the IME Done
 * action fires, an optional DoneListener is notified.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.address2.AddressBeforeCreating;
import order.OrderManager;
import ru.zenrenix.taxophone.R;
import app.util.DeviceUtils;
import app.util.MathUtils;
import app.util.StringUtils;
import ui.widgets.LettersDigitsFilter;
import ui.widgets.OverScrollView;
import ui.widgets.SafeTextFilter;

import java.util.ArrayList;
import java.util.Arrays;

public class CompoundNumericTextView extends OverScrollView {
    private TextInputEditText editText;
    private TextInputLayout inputLayout;

    private ImageView clearButton;
    private DisplayType displayType = DisplayType.NONE;
    private TextWatcher watcher;
    /**
     * Set just before the watcher rewrites the text itself in right-to-left layouts, so that the
     * nested onTextChanged caused by that setText returns early instead of formatting again and
     * again.
     */
    private boolean suppressTextChange;
    /**
     * Stays null unless setNumericMode is called; with null, updateFilters adds no filter and
     * leaves the input type as it is.
     */
    private InputMode inputMode;
    private TextView.OnEditorActionListener actionListener;
    @Nullable
    private DoneListener listener;

    public CompoundNumericTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_numeric_text_view, this, true);
        findViews();
        bindClearClick();
        bindFocusListener();

        // Both objects are created once and kept, so the very same instances that were registered
        // on attach can be removed on detach.
        watcher = getWatcher();
        actionListener = getActionListener();
    }

    private void findViews() {
        inputLayout = findViewById(R.id.entrance_layout);
        editText = findViewById(R.id.entrance_content);
        clearButton = findViewById(R.id.clear_entrance);
    }

    private void bindClearClick() {
        clearButton.setOnClickListener(this::onClearClick);
    }

    private void onClearClick(final View view) {
        // Clearing goes through setText, so for the entrance and apartment display types the
        // attached watcher also hides this button and refreshes the helper message.
        editText.setText(null);
    }

    private void bindFocusListener() {
        editText.setOnFocusChangeListener(this::onFocusChanged);
    }

    private void onFocusChanged(final View view, final boolean hasFocus) {
        // Moves the caret to the end on focus, so typing continues an existing number; getText on
        // an EditText may return null, hence the check.
        if (hasFocus && editText.getText() != null) {
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Returns false for every action, so the editor still applies its default behaviour for the
     * action after the listener has run.
     */
    private boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) {
                listener.onDone();
            }
            return false;
        }
        return false;
    }

    /**
     * When there is no first address the field keeps whatever text it already had; only the hint
     * is set.
     */
    private void setApartmentContent() {
        final AddressBeforeCreating firstAddress = OrderManager.getInstance().getFirstAddress();
        if (firstAddress != null) {
            editText.setText(firstAddress.getApartmentNumber());
        }
        inputLayout.setHint(StringUtils.capitalize(getResources().getString(R.string.apartment_label)));
    }

    private void setEntranceContent() {
        final AddressBeforeCreating firstAddress = OrderManager.getInstance().getFirstAddress();
        if (firstAddress != null) {
            editText.setText(firstAddress.getEntranceNumber());
        }
        inputLayout.setHint(R.string.address_editable_entrance);

        // The entrance is flagged as required only when the order has a limit set and a first
        // address exists with an empty entrance; otherwise the null hint hides the helper text.
        final boolean isLimitEntrance = OrderManager.getInstance().isOrderLimitSet() && firstAddress != null && TextUtils.isEmpty(firstAddress.getEntranceNumber());
        final String hint = isLimitEntrance ? getResources().getString(R.string.address_editable_entrance_required_hint) : null;
        setHelperMessage(hint, true);
    }

    private void addWatcher() {
        editText.addTextChangedListener(watcher);
    }

    private void removeWatcher() {
        editText.removeTextChangedListener(watcher);
    }

    private void setActionListener() {
        editText.setOnEditorActionListener(actionListener);
    }

    private void clearActionListener() {
        editText.setOnEditorActionListener(null);
    }

    private TextWatcher getWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if (DeviceUtils.isRtl()) {
                    // Skip the change caused by our own setText below
                    if (suppressTextChange) {
                        suppressTextChange = false;
                        return;
                    }
                    // Raised before setText so the nested callback from that call returns early;
                    // this relies on setText calling onTextChanged synchronously.
                    suppressTextChange = true;

                    final String string = MathUtils.formatNumber(s.toString());

                    editText.setText(string);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (displayType == DisplayType.ENTRANCE || displayType == DisplayType.APARTMENT) {
                    int iconVisibility = View.GONE;
                    // A single space rather than null keeps the helper text enabled but blank,
                    // because setHelperMessage disables it only for null.
                    String helperMessage = " ";

                    // Empty text hides the clear button and shows the required hint only when an
                    // order limit is set; any text shows the button and blanks the helper.
                    if (s == null || s.toString().isEmpty()) {
                        if (OrderManager.getInstance().isOrderLimitSet()) {
                            helperMessage = getResources().getString(R.string.address_editable_entrance_required_hint);
                        }
                    } else {
                        iconVisibility = View.VISIBLE;
                    }
                    clearButton.setVisibility(iconVisibility);
                    setHelperMessage(helperMessage, true);

                    if (editText.getText() != null) {
                        editText.setSelection(editText.getText().length());
                    }
                }
            }
        };
    }

    @Override
    protected void onReadyToShow() {
        // Content is loaded here rather than in the constructor, so a display type set after
        // construction takes effect; for NONE the text is left untouched.
        if (displayType == DisplayType.ENTRANCE) {
            setEntranceContent();
        } else if (displayType == DisplayType.APARTMENT) {
            setApartmentContent();
        }
        updateClearButton();
        updateFilters();
    }

    private void updateFilters() {
        // Filters already on the field are kept and the filter for the current mode is appended
        // after them.
        final ArrayList<InputFilter> list = new ArrayList<>(Arrays.asList(editText.getFilters()));
        if (inputMode == InputMode.TEXT) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            list.add(new SafeTextFilter());
        } else if (inputMode == InputMode.NUMBERS) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            list.add(new LettersDigitsFilter());
        }

        final InputFilter[] filters = new InputFilter[list.size()];
        list.toArray(filters);
        editText.setFilters(filters);
    }

    public void setNumericMode() {
        inputMode = InputMode.NUMBERS;
    }

    private void updateClearButton() {
        final String text = editText.getText() != null
                ? editText.getText().toString()
                : null;
        // The clear button is visible only for non-empty text, including text that is only spaces.
        clearButton.setVisibility(text != null && !text.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private TextView.OnEditorActionListener getActionListener() {
        return this::onEditorAction;
    }

    /**
     * A null text disables helper text entirely; any other text, a blank one included, is shown in
     * dark red when showError is true and in the order-history text colour otherwise.
     */
    public void setHelperMessage(@Nullable final String text, final boolean showError) {
        if (text == null) {
            inputLayout.setHelperTextEnabled(false);
            inputLayout.setHelperText(null);
        } else {
            inputLayout.setHelperTextEnabled(true);
            inputLayout.setHelperText(text);

            final ColorStateList textColor = AppCompatResources.getColorStateList(getContext(), showError ? android.R.color.holo_red_dark : R.color.order_history_text_color);
            inputLayout.setHelperTextColor(textColor);
        }
    }

    public String getContent() {
        // Returns the trimmed text, or an empty string when the field has no Editable, so callers
        // never get null.
        return editText.getText() != null ? editText.getText().toString().trim() : "";
    }

    public TextInputEditText getEditableView() {
        return editText;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so across attach and detach cycles the
        // same watcher is never registered twice.
        addWatcher();
        setActionListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeWatcher();
        clearActionListener();
        super.onDetachedFromWindow();
    }

    public void setAction(final int action) {
        // Takes EditorInfo IME option values; only IME_ACTION_DONE makes onEditorAction notify the
        // listener.
        editText.setImeOptions(action);
    }

    public void setDisplayType(final DisplayType type) {
        // A null type is ignored and the previous type, NONE by default, is kept.
        if (type != null) {
            this.displayType = type;
        }
    }

    public void setListener(@Nullable final DoneListener listener) {
        this.listener = listener;
    }

    public enum DisplayType {
        ENTRANCE, APARTMENT, NONE
    }

    public enum InputMode {
        NUMBERS, TEXT
    }

    public interface DoneListener {
        void onDone();
    }
}
