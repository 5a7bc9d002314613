/*
 * Factories for any-character, digit, wildcard and literal slots, plus prebuilt masks as slot
 * arrays. The slot instances in each array are created once at class load and shared by all
 * readers of that array.
 */
package app.phonemask;

public final class PhoneSlots {

    // Extra mark attached to the literal separator slots
    private static final Integer LITERAL_MARK = 14779;

    public static final MaskSlot[] anyMask = new MaskSlot[]{anySlot()};

    public static MaskSlot anySlot() {
        return new MaskSlot(null, new AnyMatcher());
    }

    public static MaskSlot digitSlot() {
        return new MaskSlot(null, new DigitMatcher());
    }

    public static MaskSlot wildcardSlot() {
        return new MaskSlot(null, new ExtraCharMatcher());
    }

    /**
     * Flags 3 set 0x1 and 0x2: the slot is locked to its value, is not skipped on submitted input,
     * and never pushes its value on.
     */
    public static MaskSlot literalSlot(char value) {
        return new MaskSlot(3, value, null);
    }

    /**
     * LITERAL_MARK sits above the masks because static fields initialise in text order and an
     * Integer is not a compile-time constant. If it were declared later, it would be null here and
     * addExtraChars would skip it. This mask has 18 slots, '+7 (ddd) ddd-dd-dd', with no mark on
     * '+' and '7'.
     */
    public static final MaskSlot[] russianPhoneMask = new MaskSlot[]{
            literalSlot('+'),
            literalSlot('7'),
            literalSlot(' ').addExtraChars(LITERAL_MARK),
            literalSlot('(').addExtraChars(LITERAL_MARK),
            digitSlot(),
            digitSlot(),
            digitSlot(),
            literalSlot(')').addExtraChars(LITERAL_MARK),
            literalSlot(' ').addExtraChars(LITERAL_MARK),
            digitSlot(),
            digitSlot(),
            digitSlot(),
            literalSlot('-').addExtraChars(LITERAL_MARK),
            digitSlot(),
            digitSlot(),
            literalSlot('-').addExtraChars(LITERAL_MARK),
            digitSlot(),
            digitSlot(),
    };
    /**
     * Four digits, an unmarked space, then six digits: 11 slots.
     */
    public static final MaskSlot[] partialMask1 =
          new MaskSlot[]{digitSlot(), digitSlot(), digitSlot(), digitSlot(), literalSlot(' '),
                digitSlot(), digitSlot(), digitSlot(), digitSlot(), digitSlot(), digitSlot()};

    /**
     * Four groups of four digits split by marked spaces: 19 slots.
     */
    public static final MaskSlot[] partialMask2 = new MaskSlot[]{digitSlot(), digitSlot(), digitSlot(), digitSlot(), literalSlot(' ').addExtraChars(LITERAL_MARK),
            digitSlot(), digitSlot(), digitSlot(), digitSlot(), literalSlot(' ').addExtraChars(LITERAL_MARK),
            digitSlot(), digitSlot(), digitSlot(), digitSlot(), literalSlot(' ').addExtraChars(LITERAL_MARK),
            digitSlot(), digitSlot(), digitSlot(), digitSlot(),
    };

    public static final MaskSlot[] partialMask3 = new MaskSlot[]{
            digitSlot(), digitSlot(), digitSlot(), digitSlot(),
            digitSlot(), digitSlot(), digitSlot(), digitSlot(), literalSlot(' ').addExtraChars(LITERAL_MARK),
            digitSlot(), digitSlot(), digitSlot(), digitSlot(),
    };

    /**
     * A digit slot, then 15 wildcard slots taking digits or 'X', 'x', '*', in groups of four split
     * by marked spaces.
     */
    public static final MaskSlot[] extendedMask = new MaskSlot[]{
            digitSlot(), wildcardSlot(), wildcardSlot(), wildcardSlot(), literalSlot(' ').addExtraChars(LITERAL_MARK),
            wildcardSlot(), wildcardSlot(), wildcardSlot(), wildcardSlot(), literalSlot(' ').addExtraChars(LITERAL_MARK),
            wildcardSlot(), wildcardSlot(), wildcardSlot(), wildcardSlot(), literalSlot(' ').addExtraChars(LITERAL_MARK),
            wildcardSlot(), wildcardSlot(), wildcardSlot(), wildcardSlot()
    };

    public static final MaskSlot[] shortMask =
          new MaskSlot[]{digitSlot(), wildcardSlot(), wildcardSlot(), wildcardSlot(), wildcardSlot(), wildcardSlot(), wildcardSlot(), wildcardSlot(), literalSlot(' ').addExtraChars(LITERAL_MARK),
                wildcardSlot(), wildcardSlot(), wildcardSlot(), wildcardSlot()};

}
