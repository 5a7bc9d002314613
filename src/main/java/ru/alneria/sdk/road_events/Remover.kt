/*
 * Wraps a native handle whose remove call returns a future result; finalization closes the handle.
 */
package ru.alneria.sdk.road_events

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

class Remover(handle: Long) : NativeObject(handle) {
    /**
     * Removes the current RoadEvent
     */
    external fun remove(): Future<ActionResult>

    protected fun finalize() {
        close()
    }

    companion object
}
