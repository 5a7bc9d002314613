/*
 * Translates a LogLevel into an Android log priority and into a one-character tag. Both methods
 * first index a WhenMappings table by the level's ordinal to get a case number, then switch on
 * that number. This keeps the cases tied to the enum constants by name rather than by position.
 */
package ru.alneria.sdk;

import kotlin.NoWhenBranchMatchedException;

public final class LoggerKt {
    // Maps to android.util.Log priorities
    static final int toAndroid(LogLevel level) {
        // VERBOSE gives 2, INFO 4 and WARNING 5, while ERROR, FATAL and OFF all give 6, so FATAL
        // and OFF are logged at the same priority as ERROR.
        switch (WhenMappings.$EnumSwitchMapping$0[level.ordinal()]) {
            case 1: {
                return 2;
            }
            case 2: {
                return 4;
            }
            case 3: {
                return 5;
            }
            case 4: 
            case 5: 
            case 6: {
                return 6;
            }
        }
        throw new NoWhenBranchMatchedException();
    }

    static final char toChar(LogLevel level) {
        // Here every level gets its own character, for example FATAL becomes 'F' and OFF becomes
        // '-'.
        switch (WhenMappings.$EnumSwitchMapping$1[level.ordinal()]) {
            case 1: {
                return 'V';
            }
            case 2: {
                return 'I';
            }
            case 3: {
                return 'W';
            }
            case 4: {
                return 'E';
            }
            case 5: {
                return 'F';
            }
            case 6: {
                return '-';
            }
        }
        throw new NoWhenBranchMatchedException();
    }

    public static final class WhenMappings {
        /**
         * Entries are 1-based case numbers. An ordinal that is never assigned keeps 0, matches no
         * case and ends in NoWhenBranchMatchedException.
         */
        public static final int[] $EnumSwitchMapping$0 = new int[LogLevel.values().length];
        public static final int[] $EnumSwitchMapping$1;

        static {
            $EnumSwitchMapping$0[LogLevel.VERBOSE.ordinal()] = 1;
            $EnumSwitchMapping$0[LogLevel.INFO.ordinal()] = 2;
            $EnumSwitchMapping$0[LogLevel.WARNING.ordinal()] = 3;
            $EnumSwitchMapping$0[LogLevel.ERROR.ordinal()] = 4;
            $EnumSwitchMapping$0[LogLevel.FATAL.ordinal()] = 5;
            $EnumSwitchMapping$0[LogLevel.OFF.ordinal()] = 6;
            $EnumSwitchMapping$1 = new int[LogLevel.values().length];
            $EnumSwitchMapping$1[LogLevel.VERBOSE.ordinal()] = 1;
            $EnumSwitchMapping$1[LogLevel.INFO.ordinal()] = 2;
            $EnumSwitchMapping$1[LogLevel.WARNING.ordinal()] = 3;
            $EnumSwitchMapping$1[LogLevel.ERROR.ordinal()] = 4;
            $EnumSwitchMapping$1[LogLevel.FATAL.ordinal()] = 5;
            $EnumSwitchMapping$1[LogLevel.OFF.ordinal()] = 6;
        }
    }
}
