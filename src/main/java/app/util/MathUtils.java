package app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Random;

import language.LanguageManager;

/**
 * Rounding, number parsing and formatting in the app's current locale.
 */
public final class MathUtils {
    private static final Random random = new Random();

    private MathUtils() {
    }

    private static DecimalFormatSymbols symbols() {
        return DecimalFormatSymbols.getInstance(LanguageManager.getInstance().getCurrentLocale());
    }

    // Half-up rounding to the given number of fraction digits.
    public static double round(double value, int places) {
        return roundToDecimal(value, places).doubleValue();
    }

    public static BigDecimal roundToDecimal(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP);
    }

    public static double roundTo(double value, int places) {
        return round(value, places);
    }

    public static double roundToDigits(double value, int places) {
        return round(value, places);
    }

    public static double roundToFraction(double value, int places) {
        return round(value, places);
    }

    // Digits after the point in the shortest decimal form of the value (2.5f gives 1, 3f gives 0).
    public static int countFractionDigits(float value) {
        BigDecimal decimal = new BigDecimal(Float.toString(value)).stripTrailingZeros();
        return Math.max(decimal.scale(), 0);
    }

    public static int countDecimalPlaces(float value) {
        return countFractionDigits(value);
    }

    public static int getFractionDigits(float value) {
        return countFractionDigits(value);
    }

    public static int getDecimalPlaces(float value) {
        return countFractionDigits(value);
    }

    // Non-zero when the value has a fractional part.
    public static int getFractionFlag(float value) {
        return countFractionDigits(value);
    }

    public static String getDecimalSeparator() {
        return String.valueOf(symbols().getDecimalSeparator());
    }

    public static String getGroupingSeparator() {
        return String.valueOf(symbols().getGroupingSeparator());
    }

    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // -1 when the text is not a whole number.
    public static int parseIntSafe(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // 0 when the text is not a whole number.
    public static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // API errors carry their code as the exception message; -1 for any other message.
    public static int parseErrorCode(String message) {
        return parseIntSafe(message);
    }

    public static double parseDecimal(String text) {
        try {
            return Double.parseDouble(text.trim().replace(getDecimalSeparator(), "."));
        } catch (RuntimeException e) {
            return 0.0;
        }
    }

    public static long parseInteger(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    public static Number parseNumber(String text, char groupingSeparator, char decimalSeparator) throws ParseException {
        DecimalFormatSymbols formatSymbols = symbols();
        formatSymbols.setGroupingSeparator(groupingSeparator);
        formatSymbols.setDecimalSeparator(decimalSeparator);
        DecimalFormat format = new DecimalFormat("#,##0.###", formatSymbols);
        return format.parse(text.trim());
    }

    public static double orDefault(Double value, double defaultValue) {
        return value != null ? value : defaultValue;
    }

    // A random number in [min, max].
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    // Writes the ASCII digits of the text in the locale's digits.
    public static String localizeNumber(String text) {
        char zero = symbols().getZeroDigit();
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            result.append(c >= '0' && c <= '9' ? (char) (zero + (c - '0')) : c);
        }
        return result.toString();
    }

    public static String toLocalDigits(String text) {
        return localizeNumber(text);
    }

    // Drops trailing zeros of the fraction, and the separator when nothing is left after it.
    public static String stripZeros(String text) {
        String separator = getDecimalSeparator();
        if (!text.contains(separator)) {
            return text;
        }
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '0') {
            end--;
        }
        if (text.startsWith(separator, end - separator.length())) {
            end -= separator.length();
        }
        return text.substring(0, end);
    }

    // The characters in reverse order (amounts typed in right-to-left layouts).
    public static String reverseAmount(String text) {
        return new StringBuilder(text).reverse().toString();
    }

    // A whole number with the locale's grouping; other text comes back unchanged.
    public static String formatNumber(String text) {
        try {
            long value = Long.parseLong(text.trim());
            return NumberFormat.getIntegerInstance(LanguageManager.getInstance().getCurrentLocale()).format(value);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    // Formats the number in the text with at most the given fraction digits, keeping those typed.
    public static String formatNumber(DecimalFormat format, String text, int decimals) {
        try {
            Number number = format.parse(text);
            DecimalFormat result = (DecimalFormat) format.clone();
            int separator = text.indexOf(format.getDecimalFormatSymbols().getDecimalSeparator());
            result.setMaximumFractionDigits(decimals);
            result.setMinimumFractionDigits(separator < 0 ? 0 : Math.min(decimals, text.length() - separator - 1));
            return result.format(number);
        } catch (ParseException e) {
            return text;
        }
    }
}
