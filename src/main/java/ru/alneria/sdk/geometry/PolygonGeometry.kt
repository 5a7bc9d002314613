package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.GeoPoint

/**
 *  Polygon geometry
 */
class PolygonGeometry
internal constructor(handle: Long) : Geometry(handle) {
    /**
     * Create polygon geometry
     *
     * @param contours
     */
    public constructor(contours: List<List<GeoPoint>>) : this(0L) {
        // Each inner list is one closed contour; starts with a zero handle that the native
        // constructor replaces.
        _constructor(contours)
    }

    private external fun _constructor(contours: List<List<GeoPoint>>)

    // Each read calls native code and builds a fresh list.
    private external fun _contours(): List<List<GeoPoint>>

    protected override fun finalize() {
        close()
    }

    /**
     * List of all closed curves' vertices
     *
     * @return List<List<GeoPoint>>
     */
    public val contours: List<List<GeoPoint>>
        get() = _contours()

    internal companion object
}
