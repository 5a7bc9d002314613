package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

/**
 * Model state for the zoom control buttons.
 */
internal class ZoomControlModel(nativeId: Long) : NativeObject(nativeId) {

    /**
     * Starts with id 0, then the native constructor creates the object bound to this map.
     */
    constructor(map: Map) : this(0L) {
        _constructor(map)
    }

    private external fun _constructor(map: Map)

    /**
     * Releases the native object when the model is garbage-collected without an explicit close.
     */
    protected fun finalize() {
        close()
    }

    /**
     * Returns a channel telling whether the given [button] is enabled.
     */
    external fun isEnabled(button: ZoomControlButton): StatefulChannel<Boolean>

    /**
     * Sets whether the given [button] is pressed.
     */
    external fun setPressed(button: ZoomControlButton, pressed: Boolean)

    companion object

}
