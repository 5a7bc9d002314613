/*
 * Input filter that keeps letters, digits, whitespace and a set of punctuation, removing only the
 * characters outside that set.
 */
package ui.widgets;

import android.text.InputFilter;
import android.text.Spanned;

public class SafeTextFilter implements InputFilter {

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
        // Null leaves the source as typed; otherwise the filtered text replaces it, so pasting
        // "50% off" inserts "50 off" because % is not in the set.
        return allCharactersValid ? null : filteredCharBuilder.toString();
    }

    private boolean isValid(char c) {
        return Character.isLetterOrDigit(c) || Character.isWhitespace(c)
                || c == '-' || c == '.' || c == ';' || c == ':' || c == ',' || c == '?' || c == '!' || c == '№'
                || c == '(' || c == ')' || c == '+' || c == '/' || c == '\\' || c == '\'' || c == '"' || c == '=' || c == '>' || c == '<';
    }
}
