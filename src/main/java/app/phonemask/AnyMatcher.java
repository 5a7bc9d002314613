/*
 * Matcher accepting any character; all instances are equal with a constant hash, so a MatcherSet
 * keeps one.
 */
package app.phonemask;

public class AnyMatcher implements MaskSlot.SlotMatcher {
    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof AnyMatcher;
    }

    @Override
    public int hashCode() {
        return -56328;
    }

    @Override
    public boolean matches(final char value) {
        return true;
    }
}
