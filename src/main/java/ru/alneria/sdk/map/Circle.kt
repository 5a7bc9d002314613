package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.GeoPoint

/**
 * See [MapObject](MapObject.md)
 */
class Circle internal constructor(handle: Long) : SimpleMapObject(handle) {
    /**
     * Constructor of [Circle] object with the specified options [CircleOptions]
     **/
    constructor(options: CircleOptions) : this(0) {
        // Passing 0 to the primary constructor leaves the handle unset until the native call
        // builds the circle from options.
        _constructor(options)
    }
    companion object {
    }

    /**
     * Every property below reads or writes native state on each access; nothing is cached on the
     * Kotlin side.
     */
    private external fun _constructor(options: CircleOptions)
    private external fun _color(): Color
    private external fun _position(): GeoPoint
    private external fun _radius(): Meter
    private external fun _strokeColor(): Color
    private external fun _strokeWidth(): LogicalPixel
    private external fun _setColor(value: Color)
    private external fun _setPosition(value: GeoPoint)
    private external fun _setRadius(value: Meter)
    private external fun _setStrokeColor(value: Color)
    private external fun _setStrokeWidth(value: LogicalPixel)
    /**
     * Relies on the garbage collector to free the native circle if close was never called.
     */
    protected override fun finalize() {
        close()
    }

    /**
     * The color of the circle.
     **/
    var color: Color
        get() { return _color() }
        set(value) { _setColor(value) }

    /**
     * The position of the circle on the map.
     **/
    var position: GeoPoint
        get() { return _position() }
        set(value) { _setPosition(value) }

    /**
     * The radius of the circle.
     **/
    var radius: Meter
        get() { return _radius() }
        set(value) { _setRadius(value) }

    /**
     * The border color of the circle.
     **/
    var strokeColor: Color
        get() { return _strokeColor() }
        set(value) { _setStrokeColor(value) }

    /**
     * Line width of the circle.
     **/
    var strokeWidth: LogicalPixel
        get() { return _strokeWidth() }
        set(value) { _setStrokeWidth(value) }
}
