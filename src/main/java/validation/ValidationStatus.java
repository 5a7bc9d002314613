/*
 * Base class tracking a validation state that starts as UNKNOWN. isValid returns true once a cache
 * or network check has run, NETWORK_INVALID included. It returns false for null, UNKNOWN and
 * CACHE_UNCHECKED.
 */
package validation;

public abstract class ValidationStatus {

    private ValidationState state = ValidationState.UNKNOWN;

    public static boolean isValid(ValidationStatus status) {
        if (status == null) {
            return false;
        }
        switch (status.getState()) {
            case UNKNOWN:
            case CACHE_UNCHECKED:
                return false;
            case CACHE_CHECKED:
            case NETWORK_VALID:
            case NETWORK_INVALID:
                return true;
        }
        // Reached only by an enum constant that the switch does not list.
        return false;
    }

    public ValidationState getState() {
        return state;
    }

    public void setState(ValidationState state) {
        this.state = state;
    }

    public enum ValidationState {
        UNKNOWN,
        CACHE_UNCHECKED,
        CACHE_CHECKED,
        NETWORK_VALID,
        NETWORK_INVALID
    }
}
