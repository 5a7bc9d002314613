package ru.alneria.sdk.map

import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * Кластер, в котором содержатся несколько объектов SimpleMapObject
 */
class SimpleClusterObject : MapObject {
    
    /**
     * No public constructor besides the pointer one, so instances only come from native code
     * wrapping an existing handle.
     */
    companion object
    
    /**
     * Позиция кластера
     */
    val position: GeoPointWithElevation
        get() = _position()
    
    /**
     * Количество объектов в кластере
     */
    val objectCount: Int
        get() = _objectCount()
    
    /**
     * Итоговый набор объектов, которые включены в данный кластер
     */
    val objects: List<SimpleMapObject>
        get() = _objects()
    
    /**
     * Непрозрачность картинки иконки
     */
    var iconOpacity: Opacity
        get() = _iconOpacity()
        set(value) = _setIconOpacity(value)
    
    /** 
     * Размер иконки
     */
    var iconWidth: LogicalPixel
        get() = _iconWidth()
        set(value) = _setIconWidth(value)
    
    /**
     * Относительное положение объекта на экране
     */
    var anchor: Anchor
        get() = _anchor()
        set(value) = _setAnchor(value)
    
    /**
     * Дисплейный текст, закрепленный в указанном месте
     */
    var text: String
        get() = _text()
        set(value) = _setText(value)
    
    /**
     * Стиль текста обьекта на карте
     */
    var textStyle: TextStyle
        get() = _textStyle()
        set(value) = _setTextStyle(value)
    
    /**
     * Критерий направления иконки на карте
     */
    var iconMapDirection: MapDirection?
        get() = _iconMapDirection()
        set(value) = _setIconMapDirection(value)
    
    /**
     * Анимированное появление объекта при отображении
     */
    var animatedAppearance: Boolean
        get() = _animatedAppearance()
        set(value) = _setAnimatedAppearance(value)
    
    /**
     * Z-индекс
     * Objects with higher Z-index are drawn above objects with lower Z-index
     */
    var zIndex: ZIndex
        get() = _zIndex()
        set(value) = _setZIndex(value)
    
    /** Устанавливает картинку для иконки */
    external fun setIcon(image: Image)
    
    /**
     * Every property reads through to the native object on each access, so values are never cached
     * on the Kotlin side and two reads may differ.
     */
    private external fun _position(): GeoPointWithElevation
    private external fun _objectCount(): Int
    /**
     * objectCount and objects are separate native calls, so reading both is not one atomic
     * snapshot.
     */
    private external fun _objects(): List<SimpleMapObject>
    private external fun _iconOpacity(): Opacity
    private external fun _setIconOpacity(iconOpacity: Opacity)
    private external fun _iconWidth(): LogicalPixel
    private external fun _setIconWidth(iconWidth: LogicalPixel)
    private external fun _anchor(): Anchor
    private external fun _setAnchor(anchor: Anchor)
    private external fun _text(): String
    private external fun _setText(text: String)
    private external fun _textStyle(): TextStyle
    private external fun _setTextStyle(textStyle: TextStyle)
    /**
     * Direction is nullable here and in its setter, so null can be passed through to native code.
     */
    private external fun _iconMapDirection(): MapDirection?
    private external fun _setIconMapDirection(iconMapDirection: MapDirection?)
    private external fun _animatedAppearance(): Boolean
    private external fun _setAnimatedAppearance(animatedAppearance: Boolean)
    private external fun _zIndex(): ZIndex
    private external fun _setZIndex(zIndex: ZIndex)
    
    /**
     * Wraps a handle owned by this object; close() releases it.
     */
    constructor(ptr: Long) : super(ptr)
    
    /**
     * Runs close() from the finalizer so the native cluster is freed even if never closed
     * explicitly.
     */
    protected override fun finalize() {
        close()
    }
}
