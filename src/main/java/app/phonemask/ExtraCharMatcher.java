/*
 * Digit matcher that also accepts 'X', 'x' and '*'; wildcardSlot uses it.
 */
package app.phonemask;

import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class ExtraCharMatcher extends DigitMatcher {
    private static final char[] DEFAULT_CHARS = {'X', 'x', '*'};
    private char[] extraChars = DEFAULT_CHARS;


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares by exact class, so an instance of a subclass is never equal to this one.
        if (o == null || getClass() != o.getClass()) return false;

        ExtraCharMatcher that = (ExtraCharMatcher) o;

        return Arrays.equals(extraChars, that.extraChars);
    }

    @Override
    public boolean matches(final char value) {
        // Digits pass through DigitMatcher first; only non-digits scan the extra characters.
        if (super.matches(value)) return true;

        for (final char c : extraChars) {
            if (c == value) return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(extraChars);
    }
}
