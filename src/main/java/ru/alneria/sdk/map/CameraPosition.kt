package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Parameters that describe a 2D map rendering camera.
 *
 * @property point geographical location in the center of the screen
 * @property zoom zoom level of the map
 * @property tilt camera tilt
 * @property bearing camera orientation
 */
data class CameraPosition(
    val point: GeoPoint,
    val zoom: Zoom,
    val tilt: Tilt = Tilt(0f),
    val bearing: Bearing = Bearing(0.0),
) {
    /**
     * Defaults give a straight-down, north-up view, so only the center point and zoom must be
     * supplied.
     */
    companion object
}
