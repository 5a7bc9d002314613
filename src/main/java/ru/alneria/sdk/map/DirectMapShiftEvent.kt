/*
 * InputEvent that describes a map shift from a ScreenShift, the shifted screen point and a
 * timestamp, all of them required. The public constructor passes a zero handle and forwards these
 * to native _constructor. Each read of screenShift or shiftedPoint calls native code.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

public class DirectMapShiftEvent internal constructor(handle: Long) : InputEvent(handle) {
    public constructor(screenShift: ScreenShift, shiftedPoint: ScreenPoint, timestamp: Duration) : this(0L) {
        _constructor(screenShift, shiftedPoint, timestamp)
    }

    internal companion object

    protected override fun finalize() {
        close()
    }

    private external fun _screenShift(): ScreenShift

    public val screenShift: ScreenShift
        get() = _screenShift()

    private external fun _shiftedPoint(): ScreenPoint

    public val shiftedPoint: ScreenPoint
        get() = _shiftedPoint()

    private external fun _constructor(screenShift: ScreenShift, shiftedPoint: ScreenPoint, timestamp: Duration)
}
