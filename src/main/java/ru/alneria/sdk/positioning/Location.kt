package ru.alneria.sdk.positioning

import ru.alneria.sdk.Duration

/** Location data */
data class Location(
    /** Geographical position */
    val coordinates: LocationCoordinates,
    /** The altitude */
    val altitude: LocationFuzzyDouble?,
    /** Device course */
    val course: LocationCourse?,
    /** Movement speed on the ground */
    val groundSpeed: LocationFuzzyDouble?,
    /** Source of location value */
    val source: String,
    /** The time when the position was determined. */
    val timestamp: Duration,
) {
    /**
     * Empty companion so extension functions can be attached to the type.
     */
    companion object
}
