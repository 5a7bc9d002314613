/*
 * Translates Android MotionEvents into per-pointer touch points for a MapGestureRecognizer and
 * relays its tap, long-touch and drag signals to one TouchEventsObserver at a time. Setting an
 * observer first closes the previous observer's connections, so at most one observer receives
 * signals, and passing null only disconnects. close tears down those connections before closing
 * the recognizer itself.
 */
package ru.alneria.sdk.map

import android.view.MotionEvent

/**
 * Feeds touch points to the native recognizer and reports its taps and drags to the observer.
 */
internal class DefaultMapGestureRecognitionEngineAdapter(
    private val recognizer: MapGestureRecognizer
) : MapGestureRecognitionEngineAdapter() {
    private val connections = mutableListOf<AutoCloseable>()

    override fun processMotionEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        // A cancel drops the gesture in progress instead of sending touch points.
        if (action == MotionEvent.ACTION_CANCEL) {
            recognizer.cancel()
            return true
        }
        // Only the pointer that went down or up carries that kind; the others report a move.
        for (index in 0 until event.pointerCount) {
            // For example, ACTION_POINTER_DOWN with actionIndex 1 on two pointers sends pointer 0
            // as a move and pointer 1 as a down.
            val kind = when {
                index != event.actionIndex -> MotionEvent.ACTION_MOVE
                action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN -> MotionEvent.ACTION_DOWN
                action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            recognizer.addTouchPoint(event.getPointerId(index), kind, event.getX(index), event.getY(index))
        }
        // Every event is reported as consumed, including moves that form no gesture.
        return true
    }

    override fun resetRecognitionState() = recognizer.cancel()

    override fun onDevicePpiChanged(devicePpi: DevicePpi) = recognizer.onDevicePpiChanged(devicePpi)

    override fun setTouchEventsObserver(observer: TouchEventsObserver?) {
        closeConnections()
        observer ?: return
        connections += recognizer.tap.connect { observer.onTap(it) }
        connections += recognizer.longTouch.connect { observer.onLongTouch(it) }
        connections += recognizer.dragBegin.connect { observer.onDragBegin(it) }
        connections += recognizer.dragMove.connect { observer.onDragMove(it) }
        connections += recognizer.dragEnd.connect { observer.onDragEnd() }
    }

    override fun gestureManager(): GestureManager = recognizer.gestureManager

    private fun closeConnections() {
        connections.forEach { it.close() }
        connections.clear()
    }

    override fun close() {
        closeConnections()
        recognizer.close()
    }
}
