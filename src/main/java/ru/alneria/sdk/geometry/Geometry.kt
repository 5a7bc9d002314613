/*
 * This is the base for native-backed geometries. Each public property forwards to a private
 * external function, so values come from native code on every read and are not cached here.
 * Subclasses add their own constructors and their own finalize overrides that call close().
 */
package ru.alneria.sdk.geometry

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.GeoRect

/**
 * Base class of geometries
 */
open class Geometry internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * This is implemented natively, and the argument may be any Geometry subclass.
     */
    public external fun intersects(geometry: Geometry): Boolean

    private external fun _bounds(): GeoRect

    private external fun _kind(): GeometryKind

    private external fun _maxPoint(): GeoPoint

    private external fun _minPoint(): GeoPoint

    /**
     * Closes the underlying native object when the JVM finalizes the wrapper during garbage
     * collection.
     */
    protected open fun finalize() {
        close()
    }

    /**
     * Geometry's bounding box
     *
     * @return GeoRect
     */
    public val bounds: GeoRect
        get() {
            return _bounds()
        }

    /**
     * Geometry kind
     *
     * @return GeometryKind
     */
    public val kind: GeometryKind
        get() {
            return _kind()
        }

    /**
     * Geometry's maximum point
     *
     * @return GeoPoint
     */
    public val maxPoint: GeoPoint
        get() {
            return _maxPoint()
        }

    /**
     * Geometry's minimum point
     *
     * @return GeoPoint
     */
    public val minPoint: GeoPoint
        get() {
            return _minPoint()
        }

    internal companion object
}
