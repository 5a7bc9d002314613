package ru.alneria.sdk.map

/** Событие изменения масштаба карты */
class ScaleMapEvent : Event {
    
    companion object {}
    
    /**
     * Создает событие изменения масштаба
     * @param zoomDelta Изменение масштаба при событии
     * @param center Центр масштабирования
     */
    constructor(zoomDelta: Float, center: ScreenPoint? = null) : this(0L) {
        // A null center is passed to native code as is; the Kotlin side never substitutes a
        // default point.
        _constructor(zoomDelta, center)
    }
    
    /**
     * Центр масштабирования
     */
    val scalingCenter: ScreenPoint
        get() = _scalingCenter()
    
    /**
     * Изменение масштаба при событии
     */
    val zoomDelta: Float
        get() = _zoomDelta()
    
    private external fun _constructor(zoomDelta: Float, center: ScreenPoint?)
    private external fun _scalingCenter(): ScreenPoint
    private external fun _zoomDelta(): Float
    
    /**
     * Wraps an existing native handle; the public constructor passes 0 here before filling it in.
     */
    constructor(ptr: Long) : super(ptr)
    
    protected override fun finalize() {
        close()
    }
}
