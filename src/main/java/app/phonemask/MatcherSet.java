/*
 * A HashSet of matchers that is itself a matcher, accepting a character when any member does; an
 * empty set accepts nothing.
 */
package app.phonemask;

import java.util.HashSet;
import java.util.Iterator;

@SuppressWarnings("WeakerAccess")
public class MatcherSet extends HashSet<MaskSlot.SlotMatcher> implements MaskSlot.SlotMatcher {

    public MatcherSet() {
        super();
    }

    public MatcherSet(final int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Flattens MatcherSet arguments one level into their members, and a null array gives an empty
     * set. Equal matchers collapse, so two AnyMatcher instances leave one entry.
     */
    public static MatcherSet of(final MaskSlot.SlotMatcher... matchers) {
        if (matchers == null) return new MatcherSet();
        final MatcherSet matcherSet = new MatcherSet(matchers.length);
        for (final MaskSlot.SlotMatcher m : matchers) {
            if (m instanceof MatcherSet) {
                matcherSet.addAll((MatcherSet) m);
            } else {
                matcherSet.add(m);
            }
        }
        return matcherSet;
    }

    @Override
    public boolean matches(final char c) {
        Iterator<MaskSlot.SlotMatcher> iterator = iterator();
        while (iterator.hasNext()) {
            if (iterator.next().matches(c)) {
                return true;
            }
        }
        return false;
    }

}
