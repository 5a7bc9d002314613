package ui.widgets;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import app.util.FormatUtils;
import app.util.FractionFormatter;
import app.util.MathUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Reformats an EditText as the user types so that it holds a grouped number clamped to a range.
 * onTextChanged records whether the text holds the decimal separator, and afterTextChanged uses
 * that flag. It strips grouping separators, normalizes and parses the text, clamps it to minValue
 * and maxValue, writes back integer or fractional text, and moves the cursor by the change in
 * length. The watcher removes itself before its own setText and adds itself back at the end, also
 * after an exception, so its own edits do not re-enter it.
 */
public final class DecimalTextWatcher implements TextWatcher {

    private final EditText editText;
    private final String groupingSeparator;
    private final String decimalSeparator;
    private final int maxFractionDigits;
    private final DecimalFormat decimalFormat;
    private final DecimalFormat integerFormat;
    private final double maxValue;
    private final double minValue;
    private final FractionFormatter formatter;
    private boolean hasDecimalSeparator;

    public DecimalTextWatcher(EditText editText, String groupingSeparator, String decimalSeparator, int maxFractionDigits, double maxValue, double minValue) {
        this.editText = editText;
        hasDecimalSeparator = false;
        this.maxFractionDigits = maxFractionDigits;

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols = FormatUtils.applySeparators(symbols, decimalSeparator, groupingSeparator);

        // The pattern allows two fraction digits, but setMaximumFractionDigits below replaces that
        // limit with maxFractionDigits.
        decimalFormat = new DecimalFormat("#,###.##", symbols);
        decimalFormat.setDecimalSeparatorAlwaysShown(true);
        decimalFormat.setGroupingUsed(true);
        decimalFormat.setGroupingSize(3);
        decimalFormat.setMaximumFractionDigits(maxFractionDigits);

        integerFormat = new DecimalFormat("#,###", symbols);
        integerFormat.setGroupingUsed(true);
        integerFormat.setGroupingSize(3);

        this.maxValue = maxValue;
        this.minValue = minValue;
        this.groupingSeparator = groupingSeparator;
        this.decimalSeparator = decimalSeparator;
        formatter = new FractionFormatter(decimalFormat, maxFractionDigits);
    }

    private String formatNumber(String text, int decimals) {
        return MathUtils.formatNumber(decimalFormat, text, decimals);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        char decimalSeparatorChar = decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();
        String decimalString = String.valueOf(decimalSeparatorChar);
        hasDecimalSeparator = s.toString().contains(decimalString);
    }

    @Override
    public void afterTextChanged(Editable s) {
        editText.removeTextChangedListener(this);
        String formatted = null;
        try {
            int beforeLength = editText.getText().length();
            String oldText = s.toString();
            formatted = oldText.replace(String.valueOf(groupingSeparator), "");
            formatted = formatNumber(formatted, maxFractionDigits);

            // Parse the text and clamp it to the allowed range
            Number initialNumber = decimalFormat.parse(formatted);
            // With maxValue 1000 and a parsed 12345, formatted becomes "1000.0" because
            // String.valueOf uses a dot. With a comma separator the next step makes it "1000,0",
            // and if the user typed no separator, the zero fraction sends it to integerFormat.
            if (initialNumber != null && initialNumber.doubleValue() > maxValue) {
                initialNumber = maxValue;
                formatted = String.valueOf(maxValue);
            } else if (initialNumber != null && initialNumber.doubleValue() < minValue) {
                initialNumber = minValue;
                formatted = String.valueOf(minValue);
            }
            if (!TextUtils.isEmpty(formatted) && !formatted.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                formatted = formatted.replaceAll("[.]", decimalSeparator);
            }
            int initialLeftSelectionIndex = editText.getSelectionStart();

            if (hasDecimalSeparator) {
                boolean appendSeparator = false;
                if (initialNumber != null) {
                    // A separator the user has just typed is added back after formatting, so the
                    // field keeps it and the fraction can be typed next.
                    if (formatted.endsWith(decimalSeparator)) {
                        appendSeparator = true;
                        formatted = formatted.substring(formatted.indexOf(decimalSeparator) + 1);
                    }
                    formatted = formatter.format(formatted, initialNumber.doubleValue());
                    if (appendSeparator) {
                        formatted += decimalSeparator;
                    }
                    editText.setText(formatted);
                }
            } else {
                if (formatted.contains(decimalSeparator)) {
                    if (initialNumber != null) {
                        double leftover = initialNumber.doubleValue() - initialNumber.intValue();
                        if (leftover == 0) {
                            formatted = integerFormat.format(initialNumber);
                            editText.setText(formatted);
                        } else {
                            formatted = formatter.format(formatted, initialNumber.doubleValue());
                            editText.setText(formatted);
                        }
                    }
                } else {
                    // Text without a separator, such as "12345", is written through integerFormat
                    // with grouping every three digits.
                    formatted = integerFormat.format(initialNumber);
                    editText.setText(formatted);
                }
            }
            // The cursor moves by the change in length: text "1234" with the cursor at 4 that
            // becomes "1 234" with a space grouping separator puts the cursor at 5. A result
            // outside the text falls back to one before the end.
            int added = editText.getText().length() - beforeLength;
            int newSelection = initialLeftSelectionIndex + added;
            if (newSelection >= 0 && newSelection <= editText.getText().length()) {
                editText.setSelection(newSelection);
            } else {
                editText.setSelection(editText.getText().length() - 1);
            }
        } catch (Exception throwable) {
            // Parsing fails on text that holds no number. A lone minus is kept with the cursor
            // after it so that a negative value can be typed, and anything else clears the field.
            if (formatted != null && formatted.equals("-")) {
                editText.setText(("-"));
                editText.setSelection(1);
            } else {
                editText.setText((""));
            }
        }
        editText.addTextChangedListener(this);
    }
}
