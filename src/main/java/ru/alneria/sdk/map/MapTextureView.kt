/*
 * Does the same job as the SurfaceView variant, but with a TextureView. Here this view builds the
 * Surface from the SurfaceTexture and owns both of them. When the texture is destroyed, it clears
 * its field and asks the provider to destroy the surface asynchronously. It releases the Surface
 * and the texture only once that finishes, or releases them at once if no map is attached. Size
 * changes only resize the existing surface.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View

import ru.alneria.sdk.ScreenSize

internal class MapTextureView(context: Context) : TextureView(context), TextureView.SurfaceTextureListener, MapViewImpl {
    /**
     * Built from the current SurfaceTexture in onSurfaceTextureAvailable. It is released by this
     * view in onSurfaceTextureDestroyed.
     */
    private var surface: Surface? = null
    private var surfaceProvider: MapSurfaceProvider? = null

    private var gestureRecognitionManager: MapGestureRecognitionManager? = null

    init {
        surfaceTextureListener = this
    }

    override val view: View
        get() = this

    override fun attachToMap(
        surfaceProvider: MapSurfaceProvider,
        mapGestureRecognitionManager: MapGestureRecognitionManager
    ) {
        this.surfaceProvider = surfaceProvider
        gestureRecognitionManager = mapGestureRecognitionManager
        // Covers the case where the texture became available before attachToMap, using the view's
        // current width and height.
        surface?.let {
            surfaceProvider.setSurface(it, ScreenSize(width, height))
        }
    }

    override fun detachFromMap() {
        surfaceProvider?.destroySurfaceAsync()
        surfaceProvider = null
        gestureRecognitionManager = null
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // This Surface is created here, so the view is responsible for releasing it.
        val surface = Surface(surfaceTexture)
        this.surface = surface

        surfaceProvider?.setSurface(surface, ScreenSize(width, height))
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // The field is captured and cleared first, so the deferred callback releases this Surface
        // even if a new texture later sets the field again.
        val surface = this.surface
        this.surface = null
        val surfaceProvider = this.surfaceProvider
        if (surfaceProvider != null) {
            // дожидаемся пока поверхность в рендере освободится и уничтожаем SurfaceTexture
            surfaceProvider.destroySurfaceAsync().onResult {
                surface?.release()
                surfaceTexture.release()
            }
        } else {
            // Если surfaceProvider не был передан в вью, то можно безопасно уничтожить surface и surfaceTexture
            surface?.release()
            surfaceTexture.release()
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself, because both
        // branches above release it.
        return false
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surfaceProvider?.resizeSurface(ScreenSize(width, height))
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // noop
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returns false while detached or without an engine, so the event is not consumed.
        return gestureRecognitionManager?.getGestureRecognitionEngine()?.processMotionEvent(event) ?: false
    }
}
