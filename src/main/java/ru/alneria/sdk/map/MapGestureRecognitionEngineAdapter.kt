/*
 * Base class for the gesture engines that MapGestureRecognitionManager holds and closes when it
 * swaps engines. setMapEventSender always throws, and the observer and gesture-manager hooks
 * default to a no-op and null.
 */
package ru.alneria.sdk.map

abstract class MapGestureRecognitionEngineAdapter: MapGestureRecognitionEngine, AutoCloseable {
    override fun setMapEventSender(mapEventSender: MapEventSender) {
        throw RuntimeException("MapGestureRecognitionEngineAdapter.setMapEventSender should never be called")
    }

    open fun setTouchEventsObserver(observer: TouchEventsObserver?) {}
    open fun gestureManager(): GestureManager? = null
}
