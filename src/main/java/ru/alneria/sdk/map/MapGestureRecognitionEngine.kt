package ru.alneria.sdk.map

import android.view.MotionEvent

/**
 * Turns touch events of the map view into map events.
 */
interface MapGestureRecognitionEngine {
    /**
     * @return true if the event was consumed.
     */
    fun processMotionEvent(event: MotionEvent): Boolean

    /**
     * Drops the gesture in progress.
     */
    fun resetRecognitionState()

    fun onDevicePpiChanged(devicePpi: DevicePpi)

    fun setMapEventSender(mapEventSender: MapEventSender)
}
