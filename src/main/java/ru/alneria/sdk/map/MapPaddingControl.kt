/*
 * A map control that keeps the camera padding matched to its own place within the map view,
 * recomputing it on every global layout pass while attached. On attach it remembers the camera's
 * previous padding; on detach it restores that padding, drops the camera and closes it.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver
import ru.alneria.sdk.map.MapViewKt.findMapView

/**
 * A very simple control that makes the map padding over its size. See [getPadding].
 */
public class MapPaddingControl @JvmOverloads public constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : MapControl(context, attrs, defStyleAttr), ViewTreeObserver.OnGlobalLayoutListener {

    private var prevPadding: Padding? = null
    private var camera: Camera? = null

    private fun applyPadding(camera: Camera) {
        findMapView(this)?.also { camera.setPadding(getPadding(this, it)) }
    }

    override fun attachToMap(map: Map) {
        viewTreeObserver.addOnGlobalLayoutListener(this)
        map.camera.also {
            prevPadding = it.padding
            applyPadding(it)
            camera = it
        }
    }

    override fun detachFromMap(map: Map) {
        viewTreeObserver.removeOnGlobalLayoutListener(this)
        camera?.also { camera ->
            prevPadding?.also { camera.setPadding(it) }
            this.camera = null
            prevPadding = null
            camera.close()
        }
    }

    /**
     * Does nothing before attach or after detach, while camera is null.
     */
    override fun onGlobalLayout() = camera?.run(::applyPadding) ?: Unit
}
