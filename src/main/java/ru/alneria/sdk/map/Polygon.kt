/*
 * A polygon map object whose state lives on the native side. Every property getter and setter
 * calls a private external function, so a read returns the native value rather than a Kotlin
 * field. The public constructor first passes handle 0 to the primary constructor, then
 * _constructor builds the native polygon from PolygonOptions. finalize closes the handle. Contours
 * are a list of point lists, one inner list per contour, and their entries may be null.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.GeoPoint

/** Полигон.  */
class Polygon internal constructor(handle: Long) : SimpleMapObject(handle) {
    /**
     * Цвет полигона.
     */
    var color: Color
        get() = _color()
        set(value) {_setColor(value)}

    /**
     * Контуры полигона.
     */
    var contours: List<List<GeoPoint?>>
        get() = _contours()
        set(value) {_setContours(value)}

    /**
     * Цвет линии.
     */
    var strokeColor: Color
        get() = _strokeColor()
        set(value) {_setStrokeColor(value)}

    /**
     * Ширина линии.
     */
    var strokeWidth: LogicalPixel
        get() = _strokeWidth()
        set(value) {_setStrokeWidth(value)}


    /**
     * Создание полигона.
     */
    constructor(options: PolygonOptions) : this(0) {
        _constructor(options)
    }

    private external fun _color(): Color
    private external fun _constructor(options: PolygonOptions)
    private external fun _contours(): List<List<GeoPoint?>>
    private external fun _setColor(value: Color)
    private external fun _setContours(value: List<List<GeoPoint?>>)
    private external fun _setStrokeColor(value: Color)
    private external fun _setStrokeWidth(value: LogicalPixel)
    private external fun _strokeColor(): Color
    private external fun _strokeWidth(): LogicalPixel
    override fun finalize() {
        close()
    }

    companion object
}
