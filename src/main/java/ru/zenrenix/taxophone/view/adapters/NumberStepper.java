package ru.zenrenix.taxophone.view.adapters;

/**
 * The step buttons of a number attribute.
 */
public final class NumberStepper {

    /** Which way a step button changes the value. */
    public enum Direction {
        ADD,
        SUB
    }

    private NumberStepper() {
    }
}
