package ru.alneria.sdk.map

/**
 * The range of allowed zoom.
 *
 * @property minZoom minimum allowable zoom
 * @property maxZoom maximum allowable zoom
 */
data class CameraZoomRestrictions(
    val minZoom: Zoom = Zoom(0f),
    val maxZoom: Zoom = Zoom(20f),
) {
    /**
     * Defaults span zoom 0 to 20; nothing here checks that minZoom stays below maxZoom.
     */
    companion object
}
