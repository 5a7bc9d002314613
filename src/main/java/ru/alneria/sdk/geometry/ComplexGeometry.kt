/*
 * Wraps a native geometry built from a list of other geometries. Its elements property asks native
 * code again on every read instead of caching.
 */
package ru.alneria.sdk.geometry

/**
 *  Complex geometry
 */
class ComplexGeometry
internal constructor(handle: Long) : Geometry(handle) {
    /**
     * Create complex geometry
     *
     * @param geometries
     */
    public constructor(geometries: List<Geometry>) : this(0L) {
        // The list reaches native code only after this(0L) has set up the base class with a zero
        // handle.
        _constructor(geometries)
    }

    private external fun _constructor(geometries: List<Geometry>)

    private external fun _elements(): List<Geometry>

    protected override fun finalize() {
        close()
    }

    public val elements: List<Geometry>
        get() = _elements()

    internal companion object
}
