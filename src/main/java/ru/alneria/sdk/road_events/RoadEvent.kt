package ru.alneria.sdk.road_events

import java.util.EnumSet
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.TimePoint
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Each property getter calls into native code on every access, so values are not cached and may
 * differ between reads.
 */
class RoadEvent(handle: Long) : NativeObject(handle) {
    /**
     * Information about the author of the RoadEvent
     */
    val author: AuthorInfo
        get() = _author()

    /**
     * List available for the current RoadEvent actions
     */
    val availableActions: List<RoadEventAction>
        get() = _availableActions()

    /**
     * Information about the camera.
     */
    val cameraInfo: RoadCameraInfo
        get() = _cameraInfo()

    /**
     * Description of the `RoadEvent`.
     */
    val description: String
        get() = _description()

    /**
     * Lanes of the `RoadEvent`
     */
    val lanes: EnumSet<Lane>
        get() = _lanes()

    /**
     * `RoadEvent` location
     */
    val location: GeoPoint
        get() = _location()

    /**
     * Name of the `RoadEvent`
     */
    val name: String?
        get() = _name()

    /**
     * Remover of the `RoadEvent`, allows to remove the current `RoadEvent`.
     */
    val remover: Remover
        get() = _remover()

    /**
     * Schedule of the `RoadEvent` activity.
     */
    val schedule: Schedule?
        get() = _schedule()

    /**
     * Last update timestamp of the `RoadEvent`.
     */
    val timestamp: TimePoint
        get() = _timestamp()

    /**
     * Type of the `RoadEvent`.
     */
    val type: RoadEventType
        get() = _type()

    /**
     * Requests photos, returns a Future with list of [RoadEventPhoto]
     */
    external fun photos(): Future<List<RoadEventPhoto>>

    private external fun _author(): AuthorInfo

    private external fun _availableActions(): List<RoadEventAction>

    private external fun _cameraInfo(): RoadCameraInfo

    private external fun _description(): String

    private external fun _lanes(): EnumSet<Lane>

    private external fun _location(): GeoPoint

    private external fun _name(): String?

    private external fun _remover(): Remover

    private external fun _schedule(): Schedule?

    private external fun _timestamp(): TimePoint

    private external fun _type(): RoadEventType

    /**
     * Releases the native handle when the object is garbage collected.
     */
    protected fun finalize() {
        close()
    }

    companion object
}
