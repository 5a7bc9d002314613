package ru.alneria.sdk.map

import android.view.View

/**
 * The view that the map is drawn into: a SurfaceView or a TextureView.
 */
internal interface MapViewImpl {
    val view: View

    fun attachToMap(surfaceProvider: MapSurfaceProvider, mapGestureRecognitionManager: MapGestureRecognitionManager)

    fun detachFromMap()
}
