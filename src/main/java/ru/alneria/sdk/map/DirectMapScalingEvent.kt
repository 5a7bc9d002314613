/*
 * InputEvent that carries a zoom change as a Float, with a timestamp and an optional screen point.
 * The public constructor passes a zero handle and forwards all arguments, including a null point,
 * to native _constructor. Each read of zoomDelta or scalingCenter asks native code.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

public class DirectMapScalingEvent internal constructor(handle: Long) : InputEvent(handle) {
    public constructor(zoomDelta: Float, timestamp: Duration, point: ScreenPoint? = null) : this(0L) {
        _constructor(zoomDelta, timestamp, point)
    }

    internal companion object

    protected override fun finalize() {
        close()
    }

    private external fun _scalingCenter(): ScreenPoint

    public val scalingCenter: ScreenPoint
        get() = _scalingCenter()

    private external fun _zoomDelta(): Float

    public val zoomDelta: Float
        get() = _zoomDelta()

    private external fun _constructor(zoomDelta: Float, timestamp: Duration, point: ScreenPoint?)
}
