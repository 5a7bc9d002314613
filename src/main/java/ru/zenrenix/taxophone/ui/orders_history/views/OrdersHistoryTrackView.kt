/*
 * Hosts a map for the selected history order behind a touch layer. The map is created when the
 * view is attached and released when it is detached. Touches caught by MapViewTouchableLayer are
 * forwarded to the map container through onMapTouch. On attach the map is created, added to the
 * container and then positioned. The resume call is posted so it runs later on the message queue.
 * onReadyToShow does nothing here.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import butterknife.BindView
import butterknife.ButterKnife
import app.map.markers.OrdersHistoryCorrectedMapConfigurer
import order_map.MapLayer
import orderhistory.OrderHistoryManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import app.map.MapSettings
import app.util.GeoUtils
import ui.widgets.OverScrollView

@SuppressLint("ViewConstructor")
class OrdersHistoryTrackView(context: Context) : OverScrollView(context), MapViewTouchableLayer.TouchListener {

    @BindView(R.id.map_view_touchable_layer) lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    @BindView(R.id.map_view_container) lateinit var mapViewContainer: FrameLayout

    private var mapView: MapViewBase? = null

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)
        ButterKnife.bind(this)
        // This must follow ButterKnife.bind, because it uses the bound touch layer.
        setupTouchLayer()
    }

    private fun setupTouchLayer() {
        mapViewTouchableLayer.setListener(this)
        mapViewTouchableLayer.setMapUserInteractionEnabled(true)
        mapViewTouchableLayer.setLongPressable(false)
    }

    private fun createMapView() {
        mapView = OrdersHistoryCorrectedMapConfigurer().createMap(context, null)

        mapView?.let {
            it.bottomPadding = 0
            it.setShouldUseCoordinatesCorrection(false)
        }

        mapView?.let {
            // The map is added only if creation returned one. showMap also does nothing when
            // mapView is null.
            showViewInGroup(R.id.map_view_container, it)
        }
    }

    override fun onReadyToShow() {
    }

    private fun showMap() {
        mapView?.let { map ->
            OrderHistoryManager.getInstance().selectedOrder?.let {
                // For any provider other than DOUBLE_GIS_VECTOR, the map gets the orders-history
                // marker layer, is placed on the route target, and is resumed on the next message.
                // The DOUBLE_GIS_VECTOR branch only resumes the map after 250 ms.
                if (MapSettings.getInstance().mapProvider != MapSettings.MapProvider.DOUBLE_GIS_VECTOR) {
                    val target = GeoUtils.getRouteTarget()
                    map.setMarkersDisplayingType(MapLayer.ORDERS_HISTORY)
                    map.setMapInitialPosition(target)
                    map.moveMapToPoint(target, false)
                    map.post { refreshMapView(this@OrdersHistoryTrackView) }
                } else {
                    map.postDelayed({ refreshMapViewDelayed(this@OrdersHistoryTrackView) }, 250)
                }
            }
        }
    }

    override fun onMapTouch(event: MotionEvent) {
        // Events are re-dispatched to the container that holds the map, so the map inside it
        // receives the gesture.
        mapViewContainer.dispatchTouchEvent(event)
    }

    override fun onMapDragStart(event: MotionEvent) {
    }

    override fun onMapDragEnd(event: MotionEvent) {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        createMapView()
        showMap()
    }

    override fun onDetachedFromWindow() {
        // Markers are cleared, the map is locked and released, and its listener is dropped before
        // the reference is nulled. A later attach creates a fresh map.
        mapView?.let {
            it.clearMapMarkers()
            it.setMapLocked(true)
            it.release()
            it.setListener(null)
        }

        mapView = null
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Both helpers read mapView when they run. A posted callback that fires after detach finds
         * null and skips onResumeMap.
         */
        private fun refreshMapView(view: OrdersHistoryTrackView) {
            view.mapView?.onResumeMap()
        }

        private fun refreshMapViewDelayed(view: OrdersHistoryTrackView) {
            view.mapView?.onResumeMap()
        }
    }
}
