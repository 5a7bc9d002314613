/*
 * Matcher for Character.isDigit, which also counts non-ASCII Unicode digits; instances are equal
 * by type.
 */
package app.phonemask;

public class DigitMatcher implements MaskSlot.SlotMatcher {

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof DigitMatcher;
    }

    @Override
    public int hashCode() {
        return -56329;
    }

    @Override
    public boolean matches(final char value) {
        return Character.isDigit(value);
    }
}
