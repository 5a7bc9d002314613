package ru.alneria.sdk.positioning

import ru.alneria.sdk.coordinates.GeoPoint

/** Geographical position */
data class LocationCoordinates(
    /** Value */
    val value: GeoPoint,
    /** Accuracy of the definition */
    val accuracy: Double,
) {
    /**
     * Empty companion so extension functions can be attached to the type.
     */
    companion object
}
