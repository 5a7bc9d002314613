package ru.alneria.sdk.directory

import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * The auxiliary class for markers.
 */
class ItemMarkerInfo internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * Frees the native marker data on collection; reading properties after close would use a
     * released handle.
     */
    fun finalize() = close()

    private external fun _geoPoint(): GeoPointWithElevation

    /**
     * A marker position on the map.
     */
    val geoPoint: GeoPointWithElevation
        get() = _geoPoint()

    /**
     * Returns null when the object is not inside an indoor plan, not when the call fails.
     */
    private external fun _floorInfo(): FloorInfo?

    /**
     * Floor information (IndoorPlanId, FloorId). null if the object is not contained in an indoor plan.
     */
    val floorInfo: FloorInfo?
        get() = _floorInfo()

    /**
     * Each getter calls into native code on every access, so cache values read in loops.
     */
    private external fun _objectId(): DgisObjectId

    /**
     * An object id.
     */
    val objectId: DgisObjectId
        get() = _objectId()

    companion object
}
