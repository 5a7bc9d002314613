package ru.alneria.sdk.coordinates

/**
 * A rectangular area of the Earth surface composed of south-west and north-east GeoPoints.
 *
 * @property southWestPoint Geo point corresponding to the southwest corner of the rectangle.
 * @property northEastPoint Geo point corresponding to the northeast corner of the rectangle.
 */
public data class GeoRect(val southWestPoint: GeoPoint, val northEastPoint: GeoPoint) {
    /**
     * Validity is computed by CoordinatesGlobal on every read and is not cached, so it always
     * reflects the current corner points.
     */
    public val isValid: Boolean get() = CoordinatesGlobal.`$isValid`(this)

    /**
     * Degeneracy is judged by CoordinatesGlobal; a rect may be valid and still degenerate, so
     * callers test both where needed.
     */
    public val isDegenerate: Boolean get() = CoordinatesGlobal.`$isDegenerate`(this)

    /**
     * Returns a flag indicating whether a given geo point is within the rectangle.
     *
     * @param point A geo point to check if the rectangle contains it.
     * @return `true` if the geo rect contains the given point, `false` otherwise.
     */
    public inline operator fun contains(point: GeoPoint): Boolean =
        CoordinatesGlobal.`$contains`(this, point)

    /**
     * Returns a flag indicating whether a given geo rectangle is within rectangle.
     *
     * @param rect2 A geo rectangle to check if the rectangle contains.
     * @return `true` if the geo rect contains the given rectangle, `false` otherwise.
     */
    public infix fun contains(rect2: GeoRect): Boolean = CoordinatesGlobal.`$contains`(this, rect2)

    /**
     * Returns an expanded rectangle so it contains the given geo point.
     *
     * @param point GeoPoint to expand GeoRect by.
     * @return The expanded geo rectangle.
     */
    public infix fun expand(point: GeoPoint): GeoRect = CoordinatesGlobal.`$expand`(this, point)

    /** Returns an expanded rectangle so it contains the given geo rectangle. */
    public infix fun expand(rect2: GeoRect): GeoRect = CoordinatesGlobal.`$expand`(this, rect2)

    /**
     * Returns a flag indicating whether a given geo rectangle intersects rectangle.
     *
     * @param rect2 Geo rectangle to check for intersection.
     * @return `true` if the rectangle intersect the given rectangle, `false` otherwise.
     */
    public infix fun intersects(rect2: GeoRect): Boolean =
        CoordinatesGlobal.`$intersects`(this, rect2)

    /**
     * The empty companion object lets other files attach static-style extensions such as
     * constructors from points.
     */
    public companion object
}
