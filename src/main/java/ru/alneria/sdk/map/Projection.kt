package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * Interface for conversion between coordinate systems
 */
class Projection(handle: Long) : NativeObject(handle) {
    /**
     * Transforms point from world coordinate system to view coordinate system
     * @param geoPoint The source point
     * @return Point on the screen
     *
     * @see GeoPoint
     * @see ScreenPoint
     */
    external fun mapToScreen(geoPoint: GeoPoint): ScreenPoint

    /**
     * Transforms point from world coordinate system with elevation to view coordinate system
     * @param geoPointWithElevation The source point
     * @return Point on the screen
     *
     * @see GeoPointWithElevation
     * @see ScreenPoint
     */
    external fun mapToScreen(geoPointWithElevation: GeoPointWithElevation): ScreenPoint

    /**
     * Transforms point from view coordinate system to world coordinate system
     * @param screenPoint The source point
     * @return World coordinates
     *
     * @see ScreenPoint
     * @see GeoPoint
     */
    external fun screenToMap(screenPoint: ScreenPoint): GeoPoint

    /**
     * Release corresponding native object owned by this Kotlin object.
     */
    protected fun finalize() {
        // Unlike the map object classes, this finalize is not an override, because NativeObject is
        // extended directly. It releases the native handle when the object is collected, so
        // relying on it delays the release until GC runs.
        close()
    }

    /**
     * Empty companion object, kept so that extension members can target Projection.
     */
    companion object
}
