package ru.alneria.sdk.map

import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * Метка на карте.
 */
class Marker : SimpleMapObject {
    /**
     * Устанавливаемый на метку значок.
     */
    var icon: Image?
        get() = _icon()
        set(value) {
            _setIcon(value)
        }

    /**
     * Направление значка относительно карты.
     */
    var iconMapDirection: MapDirection?
        get() = _iconMapDirection()
        set(value) {
            _setIconMapDirection(value)
        }

    /** Точка привязки [Anchor] метки. */
    var anchor: Anchor
        get() = _anchor()
        set(value) {
            _setAnchor(value)
        }

    /**
     * Текст метки.
     */
    var text: String
        get() = _text()
        set(value) {
            _setText(value)
        }

    /** Стиль текста. */
    var textStyle: TextStyle
        get() = _textStyle()
        set(value) {
            _setTextStyle(value)
        }

    /**
     * Узнает, разрешено ли перемещать метку.
     *
     * @return значение `true`, если перетаскивание по метке включено.
     */
    var isDraggable: Boolean
        get() = _isDraggable()
        set(value) {
            _setDraggable(value)
        }

    /**
     * Определяет, будет ли отображаться анимация появления новой метки или она будет просто появляться.
     *
     * @return значение `true`, если метка поддерживает анимацию появления
     */
    var animatedAppearance: Boolean
        get() = _animatedAppearance()
        set(value) {
            _setAnimatedAppearance(value)
        }

    /**
     * Установка [GeoPointWithElevation] - новое местоположение метки.
     */
    var position: GeoPointWithElevation
        get() = _position()
        set(value) {
            _setPosition(value)
        }

    /**
     * Установка [Opacity] для [icon].
     */
    var iconOpacity: Opacity
        get() = _iconOpacity()
        set(value) {
            _setIconOpacity(value)
        }

    /**
     * Установка ширины значка, в [LogicalPixel].
     */
    var iconWidth: LogicalPixel
        get() = _iconWidth()
        set(value) {
            _setIconWidth(value)
        }

    /**
     * The native object is closed when the garbage collector finalizes this wrapper, so an
     * unclosed marker does not leak it.
     */
    override fun finalize() {
        close()
    }

    companion object {}

    /**
     * Native accessors; each property above reads and writes through them, so values are not
     * cached on the Kotlin side.
     */
    private external fun _icon(): Image?
    private external fun _setIcon(image: Image?)
    private external fun _iconMapDirection(): MapDirection?
    private external fun _setIconMapDirection(iconMapDirection: MapDirection?)
    private external fun _anchor(): Anchor
    private external fun _setAnchor(anchor: Anchor)
    private external fun _text(): String
    private external fun _setText(text: String)
    private external fun _textStyle(): TextStyle
    private external fun _setTextStyle(textStyle: TextStyle)
    private external fun _isDraggable(): Boolean
    private external fun _setDraggable(draggable: Boolean)
    private external fun _animatedAppearance(): Boolean
    private external fun _setAnimatedAppearance(animatedAppearance: Boolean)
    private external fun _position(): GeoPointWithElevation
    private external fun _setPosition(position: GeoPointWithElevation)
    private external fun _iconOpacity(): Opacity
    private external fun _setIconOpacity(opacity: Opacity)
    private external fun _iconWidth(): LogicalPixel
    private external fun _setIconWidth(logicalPixel: LogicalPixel)

    /**
     * Wraps an existing native handle.
     */
    constructor(handle: Long) : super(handle)
    private external fun _constructor(options: MarkerOptions)
    /**
     * Starts with handle 0, then _constructor creates the native marker from the options.
     */
    constructor(options: MarkerOptions) : this(0) {
        _constructor(options)
    }
}
