/*
 * Input filter that keeps letters, digits, whitespace and a fixed set of punctuation, bracket,
 * math and currency signs, removing only the other characters instead of the whole chunk.
 */
package ui.widgets;

import android.text.InputFilter;
import android.text.Spanned;

public class ExtendedTextFilter implements InputFilter {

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
        // Null keeps the source as typed, with its spans; otherwise only the valid characters go
        // in, so pasting "a^b" inserts "ab".
        return allCharactersValid ? null : filteredCharBuilder.toString();
    }

    private boolean isValid(char c) {
        return Character.isLetterOrDigit(c) || Character.isWhitespace(c)
                || c == '-' || c == '.' || c == ';' || c == ':' || c == ',' || c == '?' || c == '!' || c == '№'
                || c == '(' || c == ')' || c == '+' || c == '/' || c == '\\' || c == '\'' || c == '"' || c == '=' || c == '>' || c == '<'
                || c == '*' || c == '%' || c == '#' || c == '@' || c == '[' || c == ']' || c == '&' || c == '$'
                || c == '₽' || c == '€' || c == '’' || c == '~' || c == '_';
    }
}
