/*
 * Handles the end of an animated camera move: it always marks the camera as moved, and only when
 * CrewMapView.isZoomChanged reports a new zoom does it flag crews for update and refresh the
 * markers.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import ru.alneria.sdk.map.CameraAnimatedMoveResult

internal class CameraMoveHandler(private val crewMap: CrewMapView) : Function1<CameraAnimatedMoveResult, Unit> {

    override fun invoke(cameraResult: CameraAnimatedMoveResult) {
        crewMap.cameraMoved = true
        val map = CrewMapView.getMap(crewMap)!!
        val isZoomChanged = CrewMapView.isZoomChanged(crewMap, map.camera.position.zoom.value)
        if (isZoomChanged) {
            crewMap.needToUpdateCrewsFlag = true
            crewMap.updateMarkers()
        }
    }
}
