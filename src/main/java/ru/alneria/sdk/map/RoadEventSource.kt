package ru.alneria.sdk.map

import java.util.EnumSet

import ru.alneria.sdk.Context

/**
 * Класс источника данных о дорожных событиях
 * Используется для управления видимостью дорожных событий на карте
 */
class RoadEventSource : Source {
    
    /**
     * Empty companion, kept so extension members can be attached to the class.
     */
    companion object {}
    
    /**
     * Создает источник данных о дорожных событиях
     * Добавляет дорожные события в ваше приложение
     * @param context Объект [Context]
     */
    constructor(context: Context) : this(0L) {
        // The object is first built with a zero handle through the pointer constructor, then the
        // native call attaches the real one.
        _constructor(context)
    }
    
    /**
     * Устанавливает или возвращает видимые категории дорожных событий
     */
    var visibleEvents: EnumSet<RoadEventDisplayCategory>
        get() = _getVisibleEvents()
        set(value) = _setVisibleEvents(value)
    
    private external fun _constructor(context: Context)
    private external fun _getVisibleEvents(): EnumSet<RoadEventDisplayCategory>
    private external fun _setVisibleEvents(visibleEvents: EnumSet<RoadEventDisplayCategory>)
    
    constructor(ptr: Long) : super(ptr)
    
    /**
     * Runs close() from the finalizer so the native object is released even if the caller never
     * closes it; it must stay idempotent for that reason.
     */
    protected override fun finalize() {
        close()
    }
}
