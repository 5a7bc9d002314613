package app.privacy.ui;

/** States of privacy policy. */
public enum PolicyStatus {
    /**
     * Declaration order fixes the ordinal values, so reordering changes any ordinal-based logic.
     */
    CURRENT,
    UPDATED,
    UNKNOWN
}
