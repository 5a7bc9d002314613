/*
 * Input filter that accepts a typed or pasted chunk only when all of it matches the character
 * class built from digits, whitespace and allowedChars, and otherwise inserts nothing.
 */
package ui.widgets;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DigitsOnlyFilter implements InputFilter {

    private String allowedChars = "-\\s.,";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        Pattern pattern = Pattern.compile("[\\d\\s" + allowedChars + "]+");
        Matcher matcher = pattern.matcher(source.toString());
        return matcher.matches() ? null : "";
    }
}
