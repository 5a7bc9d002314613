package ru.alneria.sdk.map

/** Событие поворота карты на север */
class RotateMapToNorthEvent : Event {
    
    companion object {}
    
    /**
     * Создает событие поворота карты на север
     */
    constructor() : this(0L) {
        // The native call after this(0L) replaces the zero handle with a new native event.
        _constructor()
    }
    
    private external fun _constructor()
    
    constructor(ptr: Long) : super(ptr)
    
    protected override fun finalize() {
        close()
    }
}
