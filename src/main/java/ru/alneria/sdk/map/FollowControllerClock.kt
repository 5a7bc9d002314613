/*
 * Native clock that FollowController.setClock accepts. Each read of now asks native code for a
 * fresh TimePoint.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.TimePoint

public class FollowControllerClock internal constructor(handle: Long) : NativeObject(handle) {
    internal companion object

    protected fun finalize() {
        close()
    }

    private external fun _now(): TimePoint

    public val now: TimePoint
        get() = _now()
}
