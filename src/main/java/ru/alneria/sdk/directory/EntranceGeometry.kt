package ru.alneria.sdk.directory

import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Points and polylines are separate lists that may each be empty, and each inner list is one
 * polyline.
 */
data class EntranceGeometry(
    /**
     * Массив точек в местах подъездов.
     */
    val entrancePoints: List<GeoPoint>,
    /**
     * Массив полилиний подъездов.
     */
    val entrancePolylines: List<List<GeoPoint>>,
) {
    /**
     * Empty companion object that allows extensions to be declared on EntranceGeometry.
     */
    companion object
}
