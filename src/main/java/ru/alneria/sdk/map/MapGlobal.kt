/*
 * Groups top-level native functions into a JVM class named MapGlobal rather than MapGlobalKt, so
 * Java and JNI see them as its static methods. They cover fitting a camera position to a geometry,
 * creating images and raster tile sources, location controllers, zoom-to-tilt relations, GeoJSON
 * parsing, and zoom-scale conversion.
 */
@file:JvmName("MapGlobal")

package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.Latitude
import ru.alneria.sdk.geometry.Geometry

external fun calcPosition(camera: Camera, geometry: Geometry, tilt: Tilt? = null, bearing: Bearing? = null, padding: Padding? = null, point: CameraPositionPoint? = null, size: ScreenSize? = null): CameraPosition

/**
 * The JVM name and JNI symbol here are $createImage, not createImage.
 */
@JvmName("\$createImage")
external fun createImage(context: Context, imageLoader: ImageLoader): Image

external fun createRasterTileDataSource(context: Context, key: String, tilesUrlTemplate: String): Source

external fun createRawMyLocationController(): MyLocationController

external fun createSmoothMyLocationController(): MyLocationController

external fun createZoomToTiltRelation(tiltZoomRelationPoints: kotlin.collections.Map<StyleZoom, Tilt>): ZoomToTiltRelation

/**
 * parseGeoJson parses JSON text, whereas parseGeoJsonFile takes a file path.
 */
external fun parseGeoJson(json: String): List<GeometryMapObject>

external fun parseGeoJsonFile(path: String): List<GeometryMapObject>

/**
 * Converting between Zoom and StyleZoom requires a Latitude in both directions, here and in
 * styleZToProjectionZ.
 */
external fun projectionZToStyleZ(zoom: Zoom, latitude: Latitude): StyleZoom

external fun styleZToProjectionZ(styleZoom: StyleZoom, latitude: Latitude): Zoom

external fun zoomOutToFit(camera: Camera, geometry: Geometry, position: CameraPosition? = null, padding: Padding? = null, point: CameraPositionPoint? = null, size: ScreenSize? = null): CameraPosition
