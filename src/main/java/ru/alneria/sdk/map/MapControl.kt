/*
 * Base view for controls that must sit inside a MapView. On attach it finds the enclosing MapView,
 * waits for its map asynchronously, and gives the map to the subclass through attachToMap. On
 * detach it calls detachFromMap and forgets the map.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import ru.alneria.sdk.map.MapViewKt.findMapView

abstract class MapControl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr)
{
    private var map: Map? = null

    protected abstract fun attachToMap(map: Map)
    protected abstract fun detachFromMap(map: Map)

    override fun onAttachedToWindow() {
        // In edit mode it returns before calling super.onAttachedToWindow, so no map lookup or
        // attach happens in layout previews.
        if (isInEditMode) {
            return
        } 
        
        // The lookup runs before super, so a control with no MapView ancestor fails here before
        // any attach work is done.
        val mapView = findMapView(this) ?: throw RuntimeException("MapControl should be placed inside MapView")
        super.onAttachedToWindow()
        mapView.getMapAsync {
            // The callback can run after the view has been detached, or after a map has already
            // been set. This check stops attaching a detached control or attaching twice.
            if (isAttachedToWindow && map == null) {
                map = it
                attachToMap(map!!)
            }
        }
    }

    override fun onDetachedFromWindow() {
        // detachFromMap runs only if attachToMap ran, because map is set only inside the guarded
        // callback.
        map?.let { detachFromMap(it) }
        map = null
        super.onDetachedFromWindow()
    }
}
