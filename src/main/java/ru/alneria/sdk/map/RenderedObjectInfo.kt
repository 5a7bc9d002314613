package ru.alneria.sdk.map

import ru.alneria.sdk.geometry.GeoPointWithElevation

/**
 * Represents a rendered object together with the closest viewport point
 * and the closest map point on it
 */
data class RenderedObjectInfo(
    val closestViewportPoint: ScreenPoint,
    val closestMapPoint: GeoPointWithElevation,
    val item: RenderedObject
) {
    /**
     * Empty companion object, kept so that extension members can target RenderedObjectInfo. The
     * closest map point carries elevation, unlike a plain GeoPoint.
     */
    companion object
}
