/*
 * Formats a number with as many fraction digits as a typed pattern string shows after its decimal
 * separator, capped at the configured digit count. Each call rewrites the minimum and maximum
 * fraction digits of the wrapped DecimalFormat, so that object is changed in place.
 */
package app.util;

import java.text.DecimalFormat;

public final class FractionFormatter {

    private final int fractionDigits;
    private final DecimalFormat formatter;

    public FractionFormatter(final DecimalFormat formatter, final int fractionDigits) {
        this.formatter = formatter;
        this.fractionDigits = fractionDigits;
    }

    public String format(final String pattern, final double value) {
        formatter.setMaximumFractionDigits(fractionDigits);

        final var decimalSeparator = formatter.getDecimalFormatSymbols().getDecimalSeparator();
        // Without a separator, indexOf gives -1, so the whole pattern counts as the fraction part.
        final var decimalPartAsString = pattern.substring(pattern.indexOf(decimalSeparator) + 1);
        final var decimalPartMaxFractionLength = decimalPartAsString.length();

        // With 2 digits configured, pattern "0.000" (3 after the separator) gives exactly 2, so
        // 1.5 becomes "1.50"; pattern "0.0" gives exactly 1, so "1.5".
        if (decimalPartMaxFractionLength >= formatter.getMaximumFractionDigits()) {
            formatter.setMinimumFractionDigits(formatter.getMaximumFractionDigits());
        } else {
            formatter.setMaximumFractionDigits(decimalPartMaxFractionLength);
            formatter.setMinimumFractionDigits(decimalPartMaxFractionLength);
        }

        final var formattedString = formatter.format(value);

        // Pattern "5." yields zero fraction digits, and a trailing separator is then dropped.
        if (formattedString.endsWith(",") || formattedString.endsWith(".")) {
            return formattedString.substring(0, formattedString.length() - 1);
        }

        return formattedString;
    }

}
