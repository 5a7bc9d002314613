/*
 * Wraps a native polyline given as an ordered list of GeoPoints. The public constructor passes the
 * list to native code after setting a zero handle, and points reads the vertices back through a
 * native call each time.
 */
package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.GeoPoint

/**
 *  Polyline geometry
 */
class PolylineGeometry
internal constructor(handle: Long) : Geometry(handle) {
    /**
     * Create polyline geometry
     *
     * @param points
     */
    public constructor(points: List<GeoPoint>) : this(0L) {
        _constructor(points)
    }

    private external fun _constructor(points: List<GeoPoint>)

    private external fun _points(): List<GeoPoint>

    protected override fun finalize() {
        close()
    }

    /**
     * List of vertices
     *
     * @return List<GeoPoint>
     */
    public val points: List<GeoPoint>
        get() = _points()

    internal companion object
}
