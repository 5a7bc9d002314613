package ru.alneria.sdk.road_events

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

/**
 * Like RoadEvent, every property read goes to native code; info reflects the current state at the
 * moment of the call.
 */
class RoadEventAction(handle: Long) : NativeObject(handle) {
    /**
     * Return additional information about the current `RoadEventAction`
     */
    val info: RoadEventActionInfo
        get() = _info()

    /**
     * Channel of information about the current `RoadEventAction`
     */
    val infoChannel: StatefulChannel<RoadEventActionInfo>
        get() = _infoChannel()

    /**
     * Return the name of the action
     */
    val name: String?
        get() = _name()

    /**
     * Return the type of the action
     */
    val type: RoadEventActionType
        get() = _type()

    /**
     * Reset the current `RoadEventAction`.
     */
    external fun reset(): Future<ActionResult>

    /**
     * Set the current `RoadEventAction`.
     */
    external fun set(): Future<ActionResult>

    private external fun _info(): RoadEventActionInfo

    private external fun _infoChannel(): StatefulChannel<RoadEventActionInfo>

    private external fun _name(): String?

    private external fun _type(): RoadEventActionType

    /**
     * Releases the native handle when the object is garbage collected.
     */
    protected fun finalize() {
        close()
    }

    companion object
}
