package ru.alneria.sdk.map

/**
 * Passes the events recognized by a gesture engine to the map.
 */
interface MapEventSender {
    fun sendEvent(event: Event)
}
