/*
 * Input filter like DigitsOnlyFilter whose extra allowed characters can be replaced; a chunk with
 * any other character is dropped as a whole.
 */
package ui.widgets;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DigitsPatternFilter implements InputFilter {

    private String allowedChars = "-\\s.,";

    public void setAllowedChars(String allowedChars) {
        // The text goes into a regex character class unchanged, so it must be valid there; null
        // leaves only digits.
        this.allowedChars = allowedChars == null ? "" : allowedChars;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        Pattern pattern = Pattern.compile("[\\d" + allowedChars + "]+");
        Matcher matcher = pattern.matcher(source.toString());
        return matcher.matches() ? null : "";
    }
}
