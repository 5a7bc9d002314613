package ru.alneria.sdk.map

import ru.alneria.sdk.Context

/**
 * Класс, предоставляющий методы для управления слоем отображения местоположения.
 *
 * Этот класс позволяет управлять режимом поворота местоположения.
 */
class MyLocationMapObjectSource internal constructor(handle: Long) : Source(handle) {

    /**
     * Builds a source without a controller; the overload below also takes a MyLocationController.
     */
    constructor(context: Context, directionBehaviour: MyLocationDirectionBehaviour) : this(0) {
        _constructor(context, directionBehaviour)
    }
    
    /**
     * Создает нового [MyLocationMapObjectSource] с заданным направлением
     * и контроллером "моей позиции".
     */
    constructor(context: Context, directionBehaviour: MyLocationDirectionBehaviour, controller: MyLocationController) : this(0) {
        // Both overloads start from a zero handle, which the native constructor then replaces.
        _constructor(context, directionBehaviour, controller)
    }
    
    /** Объект для "моей позиции".  */
    val item: MyLocationMapObject
        get() = _item()


    /**
     * Устанавливает режим поворота виджета местоположения в соответствии с выбранной
     * MyLocationDirectionBehaviour.
     */
    external fun setDirectionBehaviour(value: MyLocationDirectionBehaviour)

    private external fun _constructor(context: Context, directionBehaviour: MyLocationDirectionBehaviour)
    private external fun _constructor(context: Context, directionBehaviour: MyLocationDirectionBehaviour, controller: MyLocationController)
    private external fun _item(): MyLocationMapObject
    /**
     * Releases the native handle when it is collected.
     */
    override fun finalize() {
        close()
    }

    companion object
}
