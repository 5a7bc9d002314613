package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Common part of the gateway transactions: the status and the converters for the string values
 * that the gateway sends.
 */
public abstract class BaseTransaction {

    public enum Status {
        CREATED, PENDING, WAITING_CONFIRM, WAITING_ORDER_END, HOLDED, SUCCESS, FAILED, CANCELLED, UNKNOWN
    }

    public abstract Status getStatus();

    /**
     * The gateway writes statuses in lower case ("waiting_confirm"); null and unknown values give
     * UNKNOWN.
     */
    protected static Status getFromString(String status) {
        if (status == null) {
            return Status.UNKNOWN;
        }
        try {
            return Status.valueOf(status.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Status.UNKNOWN;
        }
    }

    protected static double getDoubleFromString(String value) {
        try {
            return value == null ? 0.0d : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0.0d;
        }
    }

    protected static long getLongFromString(String value) {
        return (long) getDoubleFromString(value);
    }

    protected static int getIntFromString(String value) {
        return (int) getDoubleFromString(value);
    }
}
