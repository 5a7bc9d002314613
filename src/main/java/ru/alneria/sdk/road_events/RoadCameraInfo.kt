package ru.alneria.sdk.road_events

import java.util.EnumSet

/**
 *  Information about the camera
 */
data class RoadCameraInfo(
    /**
     * Camera purposes
     */
    val purposes: EnumSet<CameraPurpose>,
    /**
     * Speed limit (if exists, else null)
     */
    val speedLimit: Short?
) {
    /**
     * Empty companion object lets extensions be declared on the type.
     */
    companion object {}
}
