/*
 * Runs after a camera zoom animation and decides whether to recentre on geoPosition a second later
 * or just mark the camera as moved.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import android.os.Handler
import android.os.Looper
import order_map.GeoPosition
import order_map.MapLayer
import ru.alneria.sdk.map.CameraAnimatedMoveResult

internal class CameraZoomListener(private val zoom: Float, private val crewMap: CrewMapView, private val geoPosition: GeoPosition) : Function1<CameraAnimatedMoveResult, Unit> {

    override fun invoke(cameraResult: CameraAnimatedMoveResult) {
        // Example: zoom 13.0 on the ripple layer with needZoomOnMap set recentres at 12.95 after
        // one second and leaves cameraMoved alone; zoom 12.8 fails the strict check.
        if (zoom > 12.8f && crewMap.markersDisplayingType == MapLayer.RIPPLE_ANIMATION && crewMap.needZoomOnMap) {
            Handler(Looper.getMainLooper()).postDelayed({ recenterCamera(crewMap, geoPosition, zoom) }, 1000L)
        } else {
            crewMap.cameraMoved = true
        }
    }

    companion object {
        private fun recenterCamera(crewMap: CrewMapView, geoPosition: GeoPosition, zoom: Float) {
            CrewMapView.recenterCameraAt(crewMap, geoPosition, zoom - 0.05f)
        }
    }
}
