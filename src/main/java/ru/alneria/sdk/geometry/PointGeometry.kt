package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.GeoPoint

/**
 *  Point geometry
 */
class PointGeometry
internal constructor(handle: Long) : Geometry(handle) {
    /**
     * Create point geometry
     *
     * @param point
     */
    public constructor(point: GeoPoint) : this(0L) {
        // Starts with a zero handle; the native constructor fills in the real object.
        _constructor(point)
    }

    /**
     * Create point geometry
     *
     * @param point
     */
    public constructor(point: GeoPointWithElevation) : this(0L) {
        // Overload keeps the elevation, which the GeoPoint overload does not have.
        _constructor(point)
    }

    private external fun _constructor(point: GeoPoint)

    private external fun _constructor(point: GeoPointWithElevation)

    // Returns a tagged value, either GeoPoint or GeoPointWithElevation, depending on how the
    // geometry was built.
    private external fun _point(): PointGeometryData

    protected override fun finalize() {
        close()
    }

    /**
     * Point in globally defined coordinates
     *
     * @return PointGeometryData
     */
    public val point: PointGeometryData
        get() = _point()

    internal companion object
}
