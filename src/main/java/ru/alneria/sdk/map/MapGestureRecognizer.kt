/*
 * Native gesture recognizer bound to one Map. Raw touches come in either as single points through
 * addTouchPoint or as a native event pointer through processTouchEvent. Recognized gestures go out
 * on channels for tap, long touch, and drag begin, move and end. The manager's default adapter
 * wraps one of these and passes it ppi changes through onDevicePpiChanged. finalize closes it on
 * collection.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Channel
import ru.alneria.sdk.NativeObject

class MapGestureRecognizer : NativeObject {
    private external fun _constructor(map: Map)

    constructor(nativePtr: Long) : super(nativePtr)

    /**
     * This passes pointer 0L first, then _constructor(map) creates the native recognizer for the
     * given map.
     */
    constructor(map: Map) : this(0L) {
        _constructor(map)
    }

    external fun addTouchPoint(id: Int, kind: Int, x: Float, y: Float)

    external fun cancel()

    protected fun finalize() {
        this.close()
    }

    private external fun _dragBegin(): Channel<DragBeginData>

    val dragBegin: Channel<DragBeginData>
        get() = _dragBegin()

    private external fun _dragEnd(): Channel<Unit>

    /**
     * A drag reports DragBeginData on dragBegin, then ScreenPoint values on dragMove, then a
     * payload-free Unit on dragEnd.
     */
    val dragEnd: Channel<Unit>
        get() = _dragEnd()

    private external fun _dragMove(): Channel<ScreenPoint>

    val dragMove: Channel<ScreenPoint>
        get() = _dragMove()

    private external fun _gestureManager(): GestureManager

    val gestureManager: GestureManager
        get() = _gestureManager()

    private external fun _longTouch(): Channel<ScreenPoint>

    val longTouch: Channel<ScreenPoint>
        get() = _longTouch()

    external fun onDevicePpiChanged(devicePpi: DevicePpi)

    /**
     * The event arrives as a raw native pointer in a Long. The Boolean result comes straight from
     * native code.
     */
    external fun processTouchEvent(nativeEvent: Long): Boolean

    private external fun _tap(): Channel<ScreenPoint>

    val tap: Channel<ScreenPoint>
        get() = _tap()

    companion object
}
