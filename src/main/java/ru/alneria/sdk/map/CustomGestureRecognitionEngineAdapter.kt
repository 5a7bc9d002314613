/*
 * Bridges a user-supplied MapGestureRecognitionEngine to a MapEventProcessor. The constructor
 * installs a sender that forwards each event to the processor. close sets a volatile flag that
 * this sender and processMotionEvent both check, so after closing, motion events are reported as
 * unconsumed without reaching the engine, and late events are dropped.
 */
package ru.alneria.sdk.map

import android.view.MotionEvent

/**
 * Wraps a user engine: its events go to the map until the adapter is closed.
 */
internal class CustomGestureRecognitionEngineAdapter(
    private val processor: MapEventProcessor,
    private val engine: MapGestureRecognitionEngine
) : MapGestureRecognitionEngineAdapter() {
    @Volatile
    private var closed = false

    init {
        engine.setMapEventSender(object : MapEventSender {
            override fun sendEvent(event: Event) {
                if (!closed) {
                    processor.processEvent(event)
                }
            }
        })
    }

    override fun processMotionEvent(event: MotionEvent): Boolean = !closed && engine.processMotionEvent(event)

    override fun resetRecognitionState() = engine.resetRecognitionState()

    override fun onDevicePpiChanged(devicePpi: DevicePpi) = engine.onDevicePpiChanged(devicePpi)

    override fun close() {
        closed = true
        engine.resetRecognitionState()
    }
}
