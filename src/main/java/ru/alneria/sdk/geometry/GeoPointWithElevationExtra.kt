/*
 * These are factory functions and helpers for GeoPointWithElevation. Each helper reduces the point
 * to a plain GeoPoint through point and passes that to CoordinatesGlobal. Bearing, distance and
 * move ignore the elevation when they calculate, and move copies the original elevation onto its
 * result.
 */
package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.CoordinatesGlobal
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.Latitude
import ru.alneria.sdk.coordinates.Longitude
import ru.alneria.sdk.coordinates.withElevation
import ru.alneria.sdk.map.Meter

/**
 * A globally defined point with elevation
 *
 * @param latitude
 * @param longitude
 * @param elevation
 */
fun GeoPointWithElevation(
        latitude: Double,
        longitude: Double,
        elevation: Elevation = Elevation(0.0f),
    ): GeoPointWithElevation {
    return GeoPointWithElevation(
        Latitude(latitude),
        Longitude(longitude),
        elevation,
    )
}

/**
 * Keeps the GeoPoint's latitude and longitude and sets the elevation to 0 unless one is given.
 */
fun GeoPointWithElevation(
        point: GeoPoint,
        elevation: Elevation = Elevation(0.0f),
    ): GeoPointWithElevation {
    return GeoPointWithElevation(
        point.latitude,
        point.longitude,
        elevation,
    )
}

fun GeoPointWithElevation.bearing(point: GeoPoint): Bearing {
    return CoordinatesGlobal.`$calculateBearing`(this.point, point)
}

fun GeoPointWithElevation.distance(point: GeoPoint): Meter {
    // The calculated distance is converted to Float before it is wrapped in Meter, so precision
    // beyond Float's can be lost.
    return Meter(CoordinatesGlobal.`$calculateDistance`(this.point, point).toFloat())
}

val GeoPointWithElevation.point: GeoPoint
    get() = GeoPoint(latitude, longitude)

fun GeoPointWithElevation.move(bearing: Bearing, meter: Meter): GeoPointWithElevation {
    return CoordinatesGlobal.`$move`(this.point, bearing, meter.value).withElevation(this.elevation)
}
