package ru.alneria.sdk.map

/**
 * Follow position mode
 *
 * @param bearing Bearing following mode
 * @param tilt Tilt following mode
 * @param zoom Zoom following mode
 */
public data class FollowPosition(
    val bearing: FollowBearing = FollowBearing.OFF,
    val tilt: FollowTilt = FollowTilt.OFF,
    val zoom: FollowZoom = FollowZoom.OFF,
) {
    /**
     * Defaults to OFF for bearing, tilt and zoom, so following does nothing until a mode is set.
     */
    internal companion object
}
