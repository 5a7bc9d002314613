package ru.alneria.sdk.coordinates

import ru.alneria.sdk.geometry.Elevation
import ru.alneria.sdk.geometry.GeoPointWithElevation
import ru.alneria.sdk.map.Meter

/**
 * Makes a geo point with given latitude and longitude.
 *
 * @param latitude Latitude in degrees.
 * @param longitude Longitude in degrees.
 * @return The created geo point.
 */
public fun GeoPoint(latitude: Double, longitude: Double): GeoPoint =
    GeoPoint(Latitude(latitude), Longitude(longitude))

/**
 * Calculates [Bearing] from this point to [point]
 */
public inline fun GeoPoint.bearing(point: GeoPoint): Bearing =
    CoordinatesGlobal.`$calculateBearing`(this, point)

/**
 * Calculates distance between two geo points on the surface of the Earth.
 *
 * @return Distance between two geo points in meters.
 */
public inline fun GeoPoint.distance(point: GeoPoint): Meter =
    Meter(CoordinatesGlobal.`$calculateDistance`(this, point).toFloat())

/**
 * Moves a geo point on the given distance in specified direction.
 *
 * @param bearing Bearing to move point from bearing-oriented axis.
 * @param meter Amount of meters in distance to move geo point.
 * @return The moved geo point.
 */
public inline fun GeoPoint.move(bearing: Bearing, meter: Meter): GeoPoint =
    CoordinatesGlobal.`$move`(this, bearing, meter.value)

/**
 * Returns GeoPoint with elevation
 *
 * @param elevation point elevation. If not specified, zero is used.
 * @return GeoPoint with elevation.
 */
public fun GeoPoint.withElevation(elevation: Elevation = Elevation(0.0f)): GeoPointWithElevation =
    GeoPointWithElevation(this, elevation)
