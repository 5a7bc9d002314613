package ru.alneria.sdk.positioning

/** Fuzzy double value */
data class LocationFuzzyDouble(
    /** Value */
    val value: Double,
    /** Accuracy of the definition */
    val accuracy: Double?,
) {
    /**
     * Empty companion so extension functions can be attached to the type.
     */
    companion object
}
