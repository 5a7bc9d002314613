/*
 * Hosts a map for the selected history order inside a scrolling container, building a new map on
 * every attach and tearing it down on detach. Attach runs setupMapView and then configureMapView,
 * so the map exists before it is configured. Detach releases the map and nulls the field, which
 * the posted resume checks. Touches that reach the touchable layer are forwarded to the map
 * container, while layer touch and release events are ignored.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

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
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import ui.widgets.OverScrollView

class OrdersHistoryChatMapView : OverScrollView, MapViewTouchableLayer.TouchListener {
    @BindView(R.id.map_view_touchable_layer)
    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    @BindView(R.id.map_view_container)
    lateinit var mapViewContainer: FrameLayout
    /**
     * Non-null only between attach and detach; every use goes through a safe call.
     */
    private var mapView: MapViewBase? = null

    constructor(context: Context) : super(context) {inflateLayout()}

    override fun onReadyToShow() {}

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)
        ButterKnife.bind(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        setupMapView()
        configureMapView()
    }

    override fun onDetachedFromWindow() {
        // Markers are cleared and the map is locked before release, and the listener is dropped
        // last. Nulling the field afterwards makes later calls here and in refreshMap no-ops.
        mapView?.let {
            it.clearMapMarkers()
            it.setMapLocked(true)
            it.release()
            it.setListener(null)
        }
        mapView = null

        super.onDetachedFromWindow()
    }

    override fun onLayerTouch(event: MotionEvent) { }

    override fun onLayerRelease(event: MotionEvent) { }

    /**
     * Raw events from the touchable layer are passed on so the map in the container still receives
     * gestures.
     */
    override fun onMapTouch(event: MotionEvent) {
        mapViewContainer.dispatchTouchEvent(event)
    }

    private fun setupMapView() {
        mapView = OrdersHistoryCorrectedMapConfigurer().createMap(context, null)

        mapView?.let {
            // The padding is read from the application's resources, and toInt truncates the pixel
            // dimension, so 16.5 becomes 16.
            val mapPadding = TaxophoneApplication.getInstance().resources.getDimension(R.dimen.standard_map_padding).toInt()
            it.bottomPadding = mapPadding
            it.shouldUseCoordinatesCorrection = true
        }

        mapView?.let { showViewInGroup(R.id.map_view_container, it) }
    }

    private fun configureMapView() {
        // With no selected order, the map stays added but is neither configured nor resumed.
        if (mapView == null || OrderHistoryManager.getInstance()
                .selectedOrder == null) return

        mapView?.let {
            // Because attach calls this after setupMapView, this false is the value in effect once
            // an order is selected.
            it.setShouldUseCoordinatesCorrection(false)
            it.markersDisplayingType = MapLayer.DRIVER_LOCATION
            it.setCanGeocodeFromCurrentPosition(false)
            it.setCanGeocodeFromMapPosition(false)
            // Resume is posted to run after the current layout pass; refreshMap skips the resume
            // if detach has already cleared mapView.
            it.post { refreshMap(this) }
        }

    }

    private fun refreshMap(view: OrdersHistoryChatMapView) {
        view.mapView?.onResumeMap()
    }

}
