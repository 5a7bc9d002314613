/*
 * InputEvent that carries a Float tilt delta and a timestamp. The public constructor passes a zero
 * handle to native _constructor, and each read of delta goes back to native code.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

public class DirectMapTiltEvent internal constructor(handle: Long) : InputEvent(handle) {
    public constructor(delta: Float, timestamp: Duration) : this(0L) {
        _constructor(delta, timestamp)
    }

    internal companion object

    protected override fun finalize() {
        close()
    }

    private external fun _delta(): Float

    public val delta: Float
        get() = _delta()

    private external fun _constructor(delta: Float, timestamp: Duration)
}
