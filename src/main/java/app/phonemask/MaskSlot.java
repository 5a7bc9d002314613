/*
 * One position of an input mask, chained to its neighbours through next and previous. A slot
 * either holds a locked fixed value or takes characters, first passed through an optional
 * CharMapper, that its MatcherSet accepts. Inserting through positionOfValue pushes the slot's old
 * character, or a character a locked slot does not equal, down the chain and returns the offset
 * just past the slot that took it. A null value pulls later unlocked values back one place.
 * Everything except the links is written by Serializable and Parcel.
 */
package app.phonemask;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public final class MaskSlot implements Serializable, Parcelable {

    public static final Creator<MaskSlot> CREATOR = new Creator<MaskSlot>() {
        @Override
        public MaskSlot createFromParcel(final Parcel parcel) {
            return new MaskSlot(parcel);
        }

        @Override
        public MaskSlot[] newArray(final int size) {
            return new MaskSlot[size];
        }
    };

    /**
     * Integer marks tested by allowsExtra; they count in equals and hashCode.
     */
    private final Set<Integer> extraChars = new HashSet<>();
    /**
     * Bits read by hasFlag: 0x2 with a value locks the slot, 0x1 stops a 0x2 slot from being
     * skipped on submitted input, 0x4 makes a deletion return 1, and 0x8 stops the returned offset
     * from advancing.
     */
    private int flags = 0;
    private Character value;
    /**
     * These links are transient and never parcelled, so a restored slot is unlinked until setNext
     * and setPrevious are called.
     */
    private transient MaskSlot next;
    private transient MaskSlot previous;
    private MatcherSet matchers;
    private CharMapper mapper;

    public MaskSlot() {
        this(0, null, null);
    }

    public MaskSlot(MaskSlot slot) {
        // Shares the source's MatcherSet and mapper objects rather than copying them, and leaves
        // the links unset.
        this(slot.flags, slot.value, slot.getMatchers());
        mapper = slot.mapper;
        extraChars.addAll(slot.extraChars);
    }

    public MaskSlot(Character value, SlotMatcher... slotMatchers) {
        this(0, value, MatcherSet.of(slotMatchers));
    }

    public MaskSlot(int flags, Character value, MatcherSet matchers) {
        this.flags = flags;
        this.value = value;
        // A null set becomes an empty MatcherSet, which matches nothing, so new MaskSlot() accepts
        // no character.
        this.matchers = matchers != null ? matchers : new MatcherSet();
    }

    protected MaskSlot(Parcel in) {
        this.flags = in.readInt();
        this.value = (Character) in.readSerializable();
        this.matchers = (MatcherSet) in.readSerializable();
        this.mapper = (CharMapper) in.readSerializable();
        final int numExtra = in.readInt();
        for (int i = 0; i < numExtra; i++) {
            extraChars.add(in.readInt());
        }
    }

    private boolean hasFlag(final int flag) {
        return (flags & flag) == flag;
    }

    private boolean acceptsChar(final char c) {
        return matchers == null || matchers.matches(c);
    }

    /**
     * Skips locked slots from s to the first unlocked one. Its value is taken, and that slot
     * refills from further on, when the value is null or passes this slot's matchers; otherwise
     * null comes back and nothing moves.
     */
    private Character findNextValue(final MaskSlot s) {
        if (s == null) return null;
        if (!s.isLocked()) {
            final Character value = s.getValue();
            if (value == null || acceptsChar(value)) {
                s.advanceValue();
                return value;
            }
            return null;
        } else {
            if (s.getNext() != null) {
                return findNextValue(s.getNext());
            } else {
                return null;
            }
        }
    }

    private int passToNext(final int offset, final Character value, final MaskSlot next) {
        return next == null ? 0 : next.applyValue(offset, value, true);
    }

    /**
     * Shifts later unlocked values one place back into this slot; a locked slot hands the request
     * to its previous slot instead.
     */
    private void advanceValue() {
        if (!isLocked()) {
            value = findNextValue(next);
        } else if (previous != null) {
            previous.advanceValue();
        }
    }

    private int insertValue(int offset, final Character value, final boolean submitted) {
        // A 0x2 slot without 0x1 forwards submitted input even when it equals its own value.
        final boolean shouldSkip = submitted && hasFlag(0x2) && !hasFlag(0x1);
        boolean liquid = true;
        if (isLocked() && !shouldSkip && this.value.equals(value)) {
            // same value, just advance the offset
            return hasFlag(0x8) ? offset : offset + 1;
        }
        int result = 0;
        // A locked literal forwards a different character at offset + 1, so the literal counts
        // toward the result. With '+' followed by an empty digit slot, inserting '5' at '+' stores
        // it in the digit slot and returns 2.
        if (hasFlag(0x2) || shouldSkip) {
            // send new char to next
            result = passToNext(offset + 1, value, next);
            liquid = false;
        }
        // Only slots without 0x1 and 0x2 push their old value on: a digit slot holding '3' in
        // front of an empty one takes '5', moves '3' along and returns 1.
        if (this.value != null && (flags & 0x3) == 0) {
            // send old char to next
            passToNext(0, this.value, next);
        }
        if (liquid) {
            this.value = value;
            result = hasFlag(0x8) ? offset : offset + 1;
        }
        return result;
    }

    private int applyValue(int offset, Character value, final boolean submitted) {
        if (this.mapper != null) {
            value = this.mapper.map(value);
        }
        // A null value, whether given or produced by the mapper, acts as a deletion.
        if (value == null) {
            advanceValue();
            if (hasFlag(0x4)) return 1;
            else return 0;
        } else {
            return insertValue(offset, value, submitted);
        }
    }

    public MaskSlot addExtraChars(final Integer... chars) {
        if (chars == null) return this;
        for (final Integer c : chars) {
            if (c != null) {
                extraChars.add(c);
            }
        }
        return this;
    }

    /**
     * Locked values do not count; only a value held by an unlocked slot here or later does.
     */
    public boolean hasValueInChain() {
        if (value != null && !isLocked()) {
            return true;
        } else if (next != null) {
            return next.hasValueInChain();
        } else {
            return false;
        }
    }

    /**
     * A mapper returning null refuses the character; a locked slot accepts only its own value.
     */
    public boolean accepts(char c) {
        if (this.mapper != null) {
            final Character mapped = this.mapper.map(c);
            if (mapped == null) return false;
            c = mapped;
        }
        if (isLocked()) {
            return value.equals(c);
        } else {
            return acceptsChar(c);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MaskSlot slot = (MaskSlot) o;

        // The mapper and the links take no part in equality or hashCode.
        if (flags != slot.flags) return false;
        if (value != null ? !value.equals(slot.value) : slot.value != null) return false;
        if (extraChars != null ? !extraChars.equals(slot.extraChars) : slot.extraChars != null) return false;
        return matchers != null ? matchers.equals(slot.matchers) : slot.matchers == null;
    }

    @Override
    public int hashCode() {
        int result = flags;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (extraChars != null ? extraChars.hashCode() : 0);
        result = 31 * result + (matchers != null ? matchers.hashCode() : 0);
        return result;
    }

    public boolean isLocked() {
        return value != null && hasFlag(0x2);
    }

    public int countSlots() {
        return countFrom(0);
    }

    /**
     * Counts the run of locked slots from here, plus offset; an unlocked starting slot gives -1.
     * With the slots linked in array order, the first slot of russianPhoneMask gives 4, for '+',
     * '7', ' ' and '('.
     */
    public int countFrom(final int offset) {
        if (isLocked() && (next == null || !next.isLocked())) {
            return offset + 1;
        }
        if (isLocked() && next.isLocked()) {
            return next.countFrom(offset + 1);
        }
        return -1;
    }

    public boolean allowsExtra(final Integer c) {
        if (c == null) return false;
        return extraChars.contains(c);
    }

    public MatcherSet getMatchers() {
        return matchers;
    }

    public MaskSlot getNext() {
        return next;
    }

    public void setNext(MaskSlot next) {
        this.next = next;
    }

    public MaskSlot getPrevious() {
        return previous;
    }

    public void setPrevious(MaskSlot previous) {
        this.previous = previous;
    }

    public Character getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Slot{" +
              "value=" + value +
              '}';
    }

    public int positionOf(Character value) {
        return positionOfValue(value, false);
    }

    /**
     * passToNext always forwards with submitted true; positionOf starts with false.
     */
    public int positionOfValue(final Character value, final boolean submitted) {
        return applyValue(0, value, submitted);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.flags);
        dest.writeSerializable(value);
        dest.writeSerializable(matchers);
        dest.writeSerializable(mapper);
        dest.writeInt(extraChars.size());
        for (final Integer i : extraChars) {
            dest.writeInt(i);
        }
    }

    public interface SlotMatcher extends Serializable {
        boolean matches(char value);
    }

}
