/*
 * Hands this SurfaceView's drawing surface to a map's MapSurfaceProvider and passes touch events
 * to the map's gesture engine. The surface and the map can arrive in either order. Whichever comes
 * second calls setSurface, so the provider gets the surface in both cases. surfaceChanged tells a
 * resize of the same surface apart from a new surface, and destroys the old one before setting the
 * new one. Detaching destroys the surface asynchronously and drops both map references.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

import ru.alneria.sdk.ScreenSize

internal class MapSurfaceView(context: Context) : SurfaceView(context), MapViewImpl, SurfaceHolder.Callback {
    /**
     * Holds the holder's current surface, so attachToMap can pass it on if it came first and
     * surfaceChanged can compare against it. It is null after surfaceDestroyed.
     */
    private var surface: Surface? = null
    private var surfaceProvider: MapSurfaceProvider? = null
    private var gestureRecognitionManager: MapGestureRecognitionManager? = null

    init {
        holder.addCallback(this)
    }

    override val view: View
        get() = this

    override fun attachToMap(
        surfaceProvider: MapSurfaceProvider,
        mapGestureRecognitionManager: MapGestureRecognitionManager
    ) {
        this.surfaceProvider = surfaceProvider
        gestureRecognitionManager = mapGestureRecognitionManager
        // The provider gets the surface now, sized by the view's current width and height, only if
        // it already exists. Otherwise surfaceChanged passes it later.
        surface?.let {
            surfaceProvider.setSurface(it, ScreenSize(width, height))
        }
    }

    override fun detachFromMap() {
        surfaceProvider?.destroySurfaceAsync()
        surfaceProvider = null
        gestureRecognitionManager = null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returns false while detached or without an engine, so the event is not consumed.
        return gestureRecognitionManager?.getGestureRecognitionEngine()?.processMotionEvent(event) ?: false
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (surface == holder.surface) {
            // обработка изменения размеров surface
            surfaceProvider?.resizeSurface(ScreenSize(width, height))
        } else {
            // The provider's previous surface is destroyed before the replacement is set.
            if (surface != null) {
                surfaceProvider?.destroySurface()
            }
            val surface = holder.surface
            this.surface = surface
            surfaceProvider?.setSurface(surface, ScreenSize(width, height))
        }
    }

    /**
     * Setup waits for surfaceChanged, which carries the size.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        // noop
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        this.surface = null
        surfaceProvider?.destroySurface()
    }
}
