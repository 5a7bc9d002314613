/*
 * Kotlin handle for a native traffic control model bound to a map. The Map constructor passes a
 * zero pointer to NativeObject and then binds through the native _constructor. Each property read
 * calls straight into native code, and finalize closes the object when it is collected.
 */
package ru.alneria.sdk.traffic

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.map.Map

class TrafficControlModel : NativeObject {
    constructor(ptr: Long) : super(ptr)

    constructor(map: Map) : this(0L) {
        _constructor(map)
    }

    // region constructors
    private external fun _constructor(
        map: Map
    )
    // endregion

    /**
     * Обрабатывает нажатие на контрол.
     */
    external fun onClicked()

    // region properties


    /**
     * Возвращает текущее состояние
     */
    private external fun _state(): TrafficControlState
    val state: TrafficControlState
        get() = _state()


    /**
     * Возвращает канал состояния контрола
     */
    private external fun _stateChannel(): StatefulChannel<TrafficControlState>
    /**
     * The native getter runs on every read; TrafficControl reads it once per attach.
     */
    val stateChannel: StatefulChannel<TrafficControlState>
        get() = _stateChannel()
    // endregion

    protected fun finalize() {
        close()
    }

    companion object {
    }
}
