/*
 * Input filter that lets through only letters, digits and whitespace, as Character defines them
 * for any script.
 */
package ui.widgets;

import android.text.InputFilter;
import android.text.Spanned;

public class LettersDigitsFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder filteredCharBuilder = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (isValid(c)) {
                filteredCharBuilder.append(c);
            }
        }

        boolean allCharactersValid = filteredCharBuilder.length() == end - start;
        // Null keeps the typed text with its spans; otherwise the rejected characters are dropped,
        // so "a-1" becomes "a1".
        return allCharactersValid ? null : filteredCharBuilder.toString();
    }

    private boolean isValid(char c) {
        return Character.isLetterOrDigit(c)
                || Character.isWhitespace(c);
    }
}
