package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Represents a polyline on the map.
 */
class Polyline(handle: Long) : SimpleMapObject(handle) {
    /**
     * Creates new polyline instance.
     *
     * @param options Options used for polyline creation.
     */
    constructor(options: PolylineOptions) : this(0) {
        // Delegating to the handle constructor with 0 first, so the native call must fill in the
        // real handle before the object is used.
        _constructor(options)
    }

    private external fun _constructor(options: PolylineOptions)

    /**
     * Points of the polyline.
     */
    var points: List<GeoPoint>
        get() = _points()
        set(value) = _setPoints(value)
    /**
     * Each property reads and writes straight through to the native object on every access, so
     * nothing is cached on the Kotlin side.
     */
    private external fun _points(): List<GeoPoint>
    private external fun _setPoints(points: List<GeoPoint>)

    /**
     * Width of the polyline.
     */
    var width: LogicalPixel
        get() = _width()
        set(value) = _setWidth(value)
    private external fun _width(): LogicalPixel
    private external fun _setWidth(width: LogicalPixel)

    /**
     * Polyline color.
     */
    var color: Color
        get() = _color()
        set(value) = _setColor(value)
    private external fun _color(): Color
    private external fun _setColor(color: Color)

    /**
     * Where a polyline changes color.
     */
    var erasedPart: Double
        get() = _erasedPart()
        set(value) = _setErasedPart(value)
    /**
     * The value is passed through unchanged, and no range check happens here.
     */
    private external fun _erasedPart(): Double
    private external fun _setErasedPart(erasedPart: Double)

    /**
     * Options for a dashed polyline.
     */
    var dashedPolylineOptions: DashedPolylineOptions?
        get() = _dashedPolylineOptions()
        set(value) = _setDashedPolylineOptions(value)
    /**
     * Null is passed through to native code both ways, and it stands for no dashed options.
     */
    private external fun _dashedPolylineOptions(): DashedPolylineOptions?
    private external fun _setDashedPolylineOptions(dashedPolylineOptions: DashedPolylineOptions?)

    /**
     * Options for a gradient polyline.
     */
    var gradientPolylineOptions: GradientPolylineOptions?
        get() = _gradientPolylineOptions()
        set(value) = _setGradientPolylineOptions(value)
    /**
     * Null stands for no gradient options here, as with the dashed options.
     */
    private external fun _gradientPolylineOptions(): GradientPolylineOptions?
    private external fun _setGradientPolylineOptions(gradientPolylineOptions: GradientPolylineOptions?)

    /**
     * Release corresponding native object owned by this Kotlin object.
     */
    protected override fun finalize() {
        // Runs at the garbage collector's discretion, so code that needs the native object
        // released promptly should call close() itself.
        close()
    }

    companion object
}
