package ru.alneria.sdk.map

import ru.alneria.sdk.road_events.RoadEvent

/**
 * Represents a RoadEvent on the map.
 *
 * @see RoadEvent
 */
class RoadEventMapObject(handle: Long) : MapObject(handle) {
    /**
     * Gets the RoadEvent.
     *
     * @return the RoadEvent.
     */
    val event: RoadEvent
        get() = _event()

    /**
     * A new RoadEvent comes back from native code on every read of event.
     */
    private external fun _event(): RoadEvent

    /**
     * Release corresponding native object owned by this Kotlin object.
     */
    protected override fun finalize() {
        // Releases the native handle when the object is collected, and it may run late or never,
        // so explicit close() is preferred.
        close()
    }

    /**
     * Empty companion object, kept so that extension members can target RoadEventMapObject.
     */
    companion object
}
