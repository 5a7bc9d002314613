/*
 * Passes events to one Map's processEvent. CustomGestureRecognitionEngineAdapter receives one of
 * these instead of the Map itself.
 */
package ru.alneria.sdk.map

class MapEventProcessor(private val map: Map) {
    fun processEvent(event: Event) = map.processEvent(event)
}
