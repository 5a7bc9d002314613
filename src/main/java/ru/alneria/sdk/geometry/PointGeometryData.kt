/*
 * Holds either a GeoPoint (index 0) or a GeoPointWithElevation (index 1). The constructor that
 * takes a tag is private, so only the two public constructors set it, and value and index always
 * agree. The is/as accessors and match branch on index, while equality and hashing combine the tag
 * with the value.
 */
package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.GeoPoint

/**
 *  Point with global coordinates
 */
class PointGeometryData private constructor(val value: Any?, private val index: kotlin.Byte) {
    /**
     * Global point
     *
     * @param geoPoint
     */
    constructor(geoPoint: GeoPoint) : this(geoPoint, 0)

    /**
     * GeoPointWithElevation
     *
     * @param geoPointWithElevation
     */
    constructor(geoPointWithElevation: GeoPointWithElevation) : this(geoPointWithElevation, 1)

    internal companion object {}

    override fun equals(other: Any?): kotlin.Boolean {
        if (this === other) {
            return true
        }

        if (other !is PointGeometryData) {
            return false
        }

        // Compares the tag as well as the value, so two instances are equal only when they hold
        // the same variant.
        return index == other.index && value == other.value
    }

    override fun hashCode(): kotlin.Int {
        // For example, a GeoPoint with hash h gives 0*31+h = h, while a GeoPointWithElevation with
        // hash h gives 31+h.
        return index.times(31) + (value?.hashCode() ?: 0)
    }

    override fun toString(): kotlin.String {
        return "PointGeometryData($value)"
    }

    public fun isGeoPoint(): kotlin.Boolean {
        return this.index == 0.toByte()
    }

    public fun isGeoPointWithElevation(): kotlin.Boolean {
        return this.index == 1.toByte()
    }

    /**
     *
     * @return GeoPoint?
     */
    public val asGeoPoint: GeoPoint?
        get() {
            return if (this.index == 0.toByte()) value as GeoPoint? else null
        }

    /**
     *
     * @return GeoPointWithElevation?
     */
    public val asGeoPointWithElevation: GeoPointWithElevation?
        get() {
            return if (this.index == 1.toByte()) value as GeoPointWithElevation? else null
        }

    public fun <T> match(
        geoPoint: (GeoPoint) -> T,
        geoPointWithElevation: (GeoPointWithElevation) -> T
    ): T {
        return when (this.index) {
            0.toByte() -> geoPoint.invoke(this.value as GeoPoint)
            1.toByte() -> geoPointWithElevation.invoke(this.value as GeoPointWithElevation)
            else -> throw RuntimeException("Invalid variant index")
        }
    }
}
