package ru.alneria.sdk.positioning

import ru.alneria.sdk.coordinates.Bearing

/** Course */
data class LocationCourse(
    /** Value */
    val value: Bearing,
    /** Accuracy of the definition */
    val accuracy: Bearing?,
) {
    /**
     * Empty companion so extension functions can be attached to the type.
     */
    companion object
}
