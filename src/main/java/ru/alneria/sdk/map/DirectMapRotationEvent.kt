/*
 * InputEvent that carries a bearing change with a timestamp and an optional screen point. The
 * public constructor passes a zero handle and forwards every argument, including a null point, to
 * native _constructor. Each read of bearingDelta or rotationCenter goes back to native code.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Duration
import ru.alneria.sdk.coordinates.Bearing

public class DirectMapRotationEvent internal constructor(handle: Long) : InputEvent(handle) {
    public constructor(bearingDelta: Bearing, timestamp: Duration, point: ScreenPoint? = null) : this(0L) {
        _constructor(bearingDelta, timestamp, point)
    }

    internal companion object

    protected override fun finalize() {
        close()
    }

    private external fun _bearingDelta(): Bearing

    public val bearingDelta: Bearing
        get() = _bearingDelta()

    private external fun _rotationCenter(): ScreenPoint

    public val rotationCenter: ScreenPoint
        get() = _rotationCenter()

    private external fun _constructor(bearingDelta: Bearing, timestamp: Duration, point: ScreenPoint?)
}
