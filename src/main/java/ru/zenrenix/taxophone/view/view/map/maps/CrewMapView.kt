/*
 * Hosts a map view inside MapViewBase and keeps the map's markers, route lines, ripple circles and
 * camera in step with descriptor lists handed in from outside. initMapView starts the SDK,
 * inflates the layout and, once getMapAsync delivers the map, creates the object and gesture
 * managers that every later draw or remove goes through. showMarkers is the main entry: it prunes
 * stale crew and order objects, refreshes or clears route lines, then sorts the descriptors and
 * dispatches each one by markerType to a drawing method. Crew markers glide along queued key
 * points, with updateMarkerIcon, its animator listeners and timers calling one another until the
 * queue runs short. The shared state is markerDescriptors for crew markers, mapObjects and
 * lineByDescriptor for other objects, and isCameraIdle, which drops new camera moves while one of
 * ours is running.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import app.address2.AddressItem
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import app.crew.CrewManager
import ui.dialog.AppDialogFragment
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import app.rx.schedulers.DebugLogger
import order.OrderManager
import app.map.markers.CrewMarkerFactory
import order_map.GeoPosition
import order_map.TimestampedMarker
import order_map.MapLayer
import order_map.MapMarkerDescriptor
import order_map.MapRouteDescriptor
import routes.RouteManager
import ru.alneria.sdk.Context
import ru.alneria.sdk.DGis
import ru.alneria.sdk.Duration
import ru.alneria.sdk.HttpOptions
import ru.alneria.sdk.KeyFromAsset
import ru.alneria.sdk.KeySource
import ru.alneria.sdk.LogLevel
import ru.alneria.sdk.LogOptions
import ru.alneria.sdk.NativeException
import ru.alneria.sdk.PersonalDataCollectionConsent
import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.geometry.GeoPointWithElevation
import ru.alneria.sdk.geometry.PolylineGeometry
import ru.alneria.sdk.map.Anchor
import ru.alneria.sdk.map.CameraAnimationType
import ru.alneria.sdk.map.CameraPosition
import ru.alneria.sdk.map.CameraPositionPoint
import ru.alneria.sdk.map.CameraPositionPointChangeBehaviour
import ru.alneria.sdk.map.CameraState
import ru.alneria.sdk.map.CameraZoomRestrictions
import ru.alneria.sdk.map.Circle
import ru.alneria.sdk.map.CircleOptions
import ru.alneria.sdk.map.Color
import ru.alneria.sdk.map.EventsProcessingSettings
import ru.alneria.sdk.map.Gesture
import ru.alneria.sdk.map.GestureManager
import ru.alneria.sdk.map.LogicalPixel
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapObject
import ru.alneria.sdk.map.MapObjectManager
import ru.alneria.sdk.map.MapView
import ru.alneria.sdk.map.Marker
import ru.alneria.sdk.map.MarkerOptions
import ru.alneria.sdk.map.Meter
import ru.alneria.sdk.map.Opacity
import ru.alneria.sdk.map.Padding
import ru.alneria.sdk.map.Polygon
import ru.alneria.sdk.map.PolygonOptions
import ru.alneria.sdk.map.Polyline
import ru.alneria.sdk.map.PolylineOptions
import ru.alneria.sdk.map.RotationCenter
import ru.alneria.sdk.map.ScalingCenter
import ru.alneria.sdk.map.ScreenDistance
import ru.alneria.sdk.map.ScreenPoint
import ru.alneria.sdk.map.SimpleMapObject
import ru.alneria.sdk.map.Tilt
import ru.alneria.sdk.map.ZIndex
import ru.alneria.sdk.map.Zoom
import ru.alneria.sdk.map.calcPosition
import ru.alneria.sdk.map.imageFromBitmap
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import map.MapServiceHelper
import app.map.MapSettings
import app.repository.StateRepository
import app.crew5.KeyPoint
import app.util.CollectionUtils
import app.util.DisplayUtils
import app.util.GeoUtils
import app.util.MathUtils
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * map, objectManager and gestureManager stay null until the getMapAsync callback in initMapView
 * runs, so most methods check for them and do nothing before that point, or forever if SDK setup
 * failed.
 */
class CrewMapView(context: android.content.Context) : MapViewBase(context) {

    /**
     * Set from the inflated layout in initMapView; several draw methods check it before adding
     * lines.
     */
    private var mapView: MapView? = null
    /**
     * Assigned in the getMapAsync callback; null before that and whenever SDK initialization
     * failed.
     */
    private var map: Map? = null
    /**
     * Set by initDgis; every marker image is built with it, so drawing a marker before a
     * successful initDgis throws UninitializedPropertyAccessException.
     */
    private lateinit var mapContext: Context
    /**
     * Created from the map in the getMapAsync callback; all add and remove calls use ?. on it, so
     * they are silent no-ops before then.
     */
    private var objectManager: MapObjectManager? = null
    /**
     * Set by the first ACTION_POINTER_DOWN; while it stays set, a further pointer-down is consumed
     * in dispatchTouchEvent and never reaches the map.
     */
    private var multiTouch = false
    /**
     * Lets the first moveMapToPoint use the zoom from settings, or the max zoom in CHAT, while
     * later calls keep the current zoom.
     */
    private var initialZoomApplied = false
    private var gestureManager: GestureManager? = null
    /**
     * Connection to the camera state channel opened by subscribeCameraState; onDestroyMap closes
     * it.
     */
    private var stateCloseable: AutoCloseable? = null
    /**
     * True between ACTION_DOWN and ACTION_UP/CANCEL; while set, the camera's FREE state does not
     * re-center or emit a position.
     */
    private var touchActive = false
    /**
     * Down coordinates that ACTION_UP compares against the touch slop to decide whether the
     * gesture was a tap.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    /**
     * Drawn by createRouteFromTrack together with routeTrack; a new line is drawn only while both
     * are null.
     */
    private var routeLine //Основной маршрут
            : Polyline? = null
    /**
     * Paired with departureTrack; drawCenterRoute draws only while both are null and updateRoutes
     * clears both together.
     */
    private var departureLine: Polyline? = null
    /**
     * Paired with specialRoute, in the same way as departureLine.
     */
    private var specialLine: Polyline? = null
    /**
     * Paired with busRoute and busRouteTimestamp; clearBusRoute resets all three.
     */
    private var busRouteLine: Polyline? = null
    /**
     * drawCrewRoute draws only while this is null, so there is at most one background line at a
     * time.
     */
    private var bgLine //Маршрут после анимаций
            : Polyline? = null
    /**
     * Grows by one for each new crew marker, so each new crew gets a higher z-index than the crews
     * before it.
     */
    private var crewZIndexCounter = 0
    /**
     * Full-globe overlay created by updateRouteVisibility when there are no crews.
     */
    private var polygon: Polygon? = null

    /**
     * Drawn non-crew objects keyed by descriptor equality; saveSimpleObject never replaces an
     * existing key, while lookups such as findSimpleObject match on markerType only.
     */
    private val mapObjects = ConcurrentHashMap<MapMarkerDescriptor, SimpleMapObject>()

    // Карта AllaLin Markers - AllaLin Marker карта идентификаторов
    private val markerDescriptors = ConcurrentHashMap<Marker, MapMarkerDescriptor>()
    /**
     * Live ripple circles; removeCircle and stopRippleAnimation remove from this list.
     */
    private val circles = CopyOnWriteArrayList<Circle>()
    /**
     * Route descriptor to drawn polyline; removeLineFor searches it backwards, by value.
     */
    private val lineByDescriptor = ConcurrentHashMap<MapMarkerDescriptor, SimpleMapObject>()
    /**
     * Piece polylines added while animateRoute runs; they are removed once the full routeLine has
     * been drawn.
     */
    private val activeRoutePolylines = ArrayList<Polyline>()
    /**
     * Piece polylines from the looping animateTrack; each loop clears them before it draws again.
     */
    private val trackPolylines = ArrayList<Polyline>()
    /**
     * Stamped at the end of every dispatchTouchEvent and read through isRecentTouch.
     */
    private var lastTouchTime = System.currentTimeMillis()

    // False while a camera move of ours runs; new moves are dropped meanwhile.
    private var isCameraIdle = true
    // Set when an animated camera move has finished.
    var cameraMoved = false
    /**
     * Zoom recorded just before each animateFromTo move; isZoomThresholdCrossed compares new zooms
     * against it.
     */
    private var lastZoom = 0f

    // Routes on the map: each is drawn once until it is cleared.
    private var routeTrack: MapRouteDescriptor? = null
    private var departureTrack: MapRouteDescriptor? = null
    private var specialRoute: MapRouteDescriptor? = null
    private var busRoute: MapRouteDescriptor? = null
    /**
     * The descriptor's timestamp when the bus route was drawn; updateRoutes compares it with the
     * id of the selected route.
     */
    private var busRouteTimestamp = 0L

    // The route being animated piece by piece, and the crew track loop.
    private var animatedRouteDescriptor: MapRouteDescriptor? = null
    private var routeAnimationDisposable: Disposable? = null
    /**
     * False while a route animation is running; animateRoute starts a new one only when this is
     * true.
     */
    private var routeAnimationCompleted = true
    private var trackAnimationDisposable: Disposable? = null
    /**
     * False while the crew track animation loops; updateRoute type -107 restarts the track only
     * when this is true, and disposeTrackAnimation sets it back.
     */
    private var isBalancedEnabled = true

    /**
     * Matches on markerType alone and skips markers that are no longer valid, so with several
     * valid markers of one type the first one found in map iteration order wins.
     */
    private fun findMarkerByDescriptor(descriptor: MapMarkerDescriptor): Marker? {
        for ((key, value) in markerDescriptors) {
            if (value.markerType == descriptor.markerType && key.isValid) {
                return key
            }
        }
        return null
    }

    /**
     * Matches on markerType only, with no validity check, and returns the object of the first
     * matching key.
     */
    private fun findSimpleObject(descriptor: MapMarkerDescriptor): SimpleMapObject? {
        for (d in mapObjects.keys) {
            if (d.markerType == descriptor.markerType) {
                return mapObjects[d]
            }
        }
        return null
    }

    /**
     * Rounds both coordinates to five places with MathUtils.round, so positions that differ only
     * beyond that compare equal; a null point is returned as null.
     */
    private fun roundPoint(point: LatLng?): LatLng? {
        if (point != null) {
            return LatLng(MathUtils.round(point.latitude, 5), MathUtils.round(point.longitude, 5))
        }
        return point
    }

    /**
     * Returns the first type -103 entry of the list whose rounded position equals the original's;
     * any other type, or a null position on either side, is skipped. It returns null for a null
     * original or an empty or null list.
     */
    private fun findNearbyDescriptor(
        originalDescriptor: MapMarkerDescriptor?,
        descriptors: List<MapMarkerDescriptor?>?
    ): MapMarkerDescriptor? {
        if (originalDescriptor != null && descriptors != null && descriptors.isNotEmpty()) {
            for (d in descriptors) {
                if (d != null) {
                    val id: Int? = d.markerType
                    if (id != -103 || originalDescriptor.position == null || d.position == null) {
                        continue
                    }
                    val position = roundPoint(originalDescriptor.position)
                    val otherPosition = roundPoint(d.position)
                    if (position != null && otherPosition != null && position == otherPosition) {
                        return d
                    }
                }
            }
        }
        return null
    }

    /**
     * Starts the SDK with logging off, no HTTP cache and data collection consent denied, using a
     * key read from an app asset. Any RuntimeException is logged and turned into false, and on
     * false initMapView shows an error dialog and stops before any map is created.
     */
    private fun initDgis(): Boolean {
        return try {
            val logOptions = LogOptions(LogLevel.OFF)
            val httpOptions = HttpOptions(useCache = false)
            val consent = PersonalDataCollectionConsent.DENIED
            val applicationContext = context.applicationContext
            val keySource = KeySource(KeyFromAsset("dgissdk.key"))
            mapContext = DGis.initialize(
                applicationContext,
                httpOptions,
                logOptions,
                keySource = keySource,
                dataCollectConsent = consent
            )
            true
        } catch (e: RuntimeException) {
            DebugLogger.getInstance().logException(e)
            false
        }
    }

    /**
     * Inflates the layout straight into this view and returns its map_view child as the SDK
     * MapView.
     */
    private fun createMapView(): MapView {
        LayoutInflater.from(context).inflate(R.layout.layout_map_view_allalin, this, true)
        return findViewById(R.id.map_view)
    }

    // Все ли точки помещаются в видимую часть карты
    private fun arePointsVisible(points: Array<GeoPosition?>?): Boolean {
        // Reports "not visible" straight away while needCheckPointsVisible is set, which makes
        // fitBounds refit; fitBounds clears the flag afterwards.
        if (needCheckPointsVisible) return false

        // With no map view and no points, this also returns false, so fitBounds goes on to fit.
        if (mapView != null && points != null && points.isNotEmpty()) {
            // The four corners of the screen area above the bottomPadding strip are projected onto
            // the map; the box around them is treated as the visible region.
            val topLeftPoint = ScreenPoint(0f, 0f)
            val topRightPoint = ScreenPoint(DisplayUtils.getScreenWidth().toFloat(), 0f)
            val bottomLeftPoint = ScreenPoint(0f, (DisplayUtils.getScreenHeight() - bottomPadding).toFloat())
            val bottomRightPoint = ScreenPoint(
                DisplayUtils.getScreenWidth().toFloat(),
                (DisplayUtils.getScreenHeight() - bottomPadding).toFloat()
            )

            val topLeftOnMap = map!!.camera.projection.screenToMap(topLeftPoint)
            val topRightOnMap = map!!.camera.projection.screenToMap(topRightPoint)
            val bottomLeftOnMap = map!!.camera.projection.screenToMap(bottomLeftPoint)
            val bottomRightOnMap = map!!.camera.projection.screenToMap(bottomRightPoint)

            // If any corner cannot be projected, the method falls through to false.
            if (topLeftOnMap != null && topRightOnMap != null && bottomLeftOnMap != null && bottomRightOnMap != null) {
                val latLngBoundsBuilder = LatLngBounds.Builder()
                latLngBoundsBuilder.include(LatLng(topLeftOnMap.latitude.value, topLeftOnMap.longitude.value))
                latLngBoundsBuilder.include(LatLng(topRightOnMap.latitude.value, topRightOnMap.longitude.value))
                latLngBoundsBuilder.include(LatLng(bottomLeftOnMap.latitude.value, bottomLeftOnMap.longitude.value))
                latLngBoundsBuilder.include(LatLng(bottomRightOnMap.latitude.value, bottomRightOnMap.longitude.value))

                val latLngBounds = latLngBoundsBuilder.build()

                // Points without coordinates are ignored; one point outside the box is enough to
                // return false.
                for (point in points) {
                    if (point != null && point.hasCoordinates() && !latLngBounds.contains(point.toLatLng())) {
                        return false
                    }
                }
                return true
            }
        }

        return false
    }

    /**
     * Redraws the pin only when no object of its type is stored, or the stored one sits at a
     * different rounded position.
     */
    private fun shouldDrawPin(descriptor: MapMarkerDescriptor): Boolean {
        return isPositionChanged(descriptor)
    }

    /**
     * Does nothing when either argument is null.
     */
    private fun putMarkerDescriptor(nativeMarker: Marker?, descriptor: MapMarkerDescriptor?) {
        if (nativeMarker != null && descriptor != null) {
            markerDescriptors[nativeMarker] = descriptor
        }
    }

    /**
     * A stop is drawn when its type has no stored object yet; otherwise it is skipped only when a
     * stored type -108 object sits at the same rounded position.
     */
    private fun shouldDrawBusStop(descriptor: MapMarkerDescriptor): Boolean {
        if (descriptor.position == null) return false
        if (findSimpleObject(descriptor) == null) return true
        for (d in mapObjects.keys) {
            val id: Int? = d.markerType
            if (id != -108 || descriptor.position == null || d.position == null) {
                continue
            }
            val position = roundPoint(descriptor.position)
            val otherPosition = roundPoint(d.position)
            if (otherPosition != null && position != null && otherPosition == position) {
                return false
            }
        }
        return true
    }

    /**
     * Keeps the first object stored for an equal descriptor, so a second draw with an equal
     * descriptor puts a new marker on the map but leaves the old object registered.
     */
    private fun saveSimpleObject(descriptor: MapMarkerDescriptor, simpleMapObject: SimpleMapObject) {
        if (!mapObjects.containsKey(descriptor)) {
            mapObjects[descriptor] = simpleMapObject
        }
    }

    /**
     * True within 500 ms of the previous touch event.
     */
    private val isRecentTouch: Boolean
        get() = System.currentTimeMillis() - lastTouchTime < 500L

    /**
     * Like saveSimpleObject: an existing entry is never overwritten.
     */
    private fun saveLine(descriptor: MapMarkerDescriptor, line: SimpleMapObject) {
        if (!lineByDescriptor.containsKey(descriptor)) {
            lineByDescriptor[descriptor] = line
        }
    }

    /**
     * Uses the same rounded-position test as pins.
     */
    private fun shouldDrawOrderMarker(descriptor: MapMarkerDescriptor): Boolean {
        return isPositionChanged(descriptor)
    }

    /**
     * Records the current zoom before starting a 500 ms linear move; isCameraIdle becomes true
     * only when the move reports its result, and the caller sets it false before posting this.
     */
    private fun animateFromTo(newPos: CameraPosition) {
        try {
            lastZoom = map!!.camera.position.zoom.value
            map?.camera?.move(newPos, Duration.ofMilliseconds(500L), CameraAnimationType.LINEAR)
                ?.onResult { isCameraIdle = true }
        } catch (e: NativeException) {
            DebugLogger.getInstance().logException(e)
        }
    }

    /**
     * True when no object of this type is stored, or the stored one has a different position (an
     * exact compare, not rounded), or both tags exist and differ. If either tag is null the loop
     * stops and the answer is false.
     */
    private fun isPinChanged(descriptor: MapMarkerDescriptor): Boolean {
        if (findSimpleObject(descriptor) == null) return true
        for (d in mapObjects.keys) {
            if (d.markerType != descriptor.markerType) {
                continue
            }
            if (d.position != descriptor.position) {
                return true
            }
            val tag = getMarkerTag(descriptor)
            val storedTag = getMarkerTag(d)
            if (tag == null || storedTag == null) {
                break
            }
            if (tag != storedTag) {
                return true
            }
        }
        return false
    }

    /**
     * Removes only the pieces that are still valid, then empties the list either way.
     */
    private fun clearActiveRoutePolylines() {
        for (line in activeRoutePolylines) {
            if (line != null && line.isValid) objectManager?.removeObject(line)
        }
        activeRoutePolylines.clear()
    }

    /**
     * Selects the padding set that fitBounds uses for history layers.
     */
    private val isOrdersHistory: Boolean
        get() = markersDisplayingType == MapLayer.ORDERS_HISTORY || markersDisplayingType == MapLayer.ORDERS_HISTORY_DETAIL

    /**
     * Rejects a null result from calcPosition and any point outside ±90 latitude or ±180 longitude
     * before the camera is moved.
     */
    private fun isValidPosition(cameraPosition: CameraPosition?): Boolean {
        return cameraPosition != null &&
                cameraPosition.point.latitude.value in -90.0..90.0 &&
                cameraPosition.point.longitude.value in -180.0..180.0
    }

    /**
     * Starts at radius 0 in the accent color with a zero-width border; the radius and color
     * animators take it from there.
     */
    private fun createRippleCircleOptions(point: GeoPoint): CircleOptions {
        return CircleOptions(point, Meter(0f), Color(accentTrackColor), LogicalPixel(0f))
    }

    /**
     * Compares the rounded position of the first stored object of the same type; a missing object
     * counts as changed.
     */
    private fun isPositionChanged(descriptor: MapMarkerDescriptor): Boolean {
        if (findSimpleObject(descriptor) == null) return true
        for (d in mapObjects.keys) {
            if (d.markerType == descriptor.markerType) {
                return roundPoint(d.position) != roundPoint(descriptor.position)
            }
        }
        return false
    }

    /**
     * Called on a second pointer-down so that a two-finger gesture does not also pan the map.
     */
    private fun disableShiftGesture() {
        gestureManager?.disableGesture(Gesture.SHIFT)
    }

    /**
     * Same rule as shouldDrawBusStop, but the duplicate check looks at stored type -103 objects.
     */
    private fun shouldDrawSimpleMarker(descriptor: MapMarkerDescriptor): Boolean {
        if (descriptor.position == null) return false
        if (findSimpleObject(descriptor) == null) return true
        for (d in mapObjects.keys) {
            val id: Int? = d.markerType
            if (id != -103 || descriptor.position == null || d.position == null) {
                continue
            }
            val position = roundPoint(descriptor.position)
            val otherPosition = roundPoint(d.position)
            if (otherPosition != null && position != null && otherPosition == position) {
                return false
            }
        }
        return true
    }

    /**
     * Setting routeAnimationCompleted back to true lets the next animateRoute start a new run.
     */
    private fun disposeRouteAnimation() {
        routeAnimationDisposable?.dispose()
        routeAnimationDisposable = null
        routeAnimationCompleted = true
    }

    /**
     * True when any point differs in latitude or longitude from the first one; for example [A, A,
     * B] gives true and [A, A] gives false, and empty or null gives false.
     */
    private fun hasDistinctPoints(points: Array<GeoPosition>?): Boolean {
        if (points != null && points.isNotEmpty()) {
            val first = points[0]
            for (point in points) {
                if (point.latitude != first.latitude || point.longitude != first.longitude) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Also re-enables isBalancedEnabled so that updateRoute type -107 may start the track again.
     */
    private fun disposeTrackAnimation() {
        trackAnimationDisposable?.dispose()
        trackAnimationDisposable = null
        isBalancedEnabled = true
    }

    /**
     * The anchor puts the geographic point three quarters of the way down the image, where the
     * other markers use the center. Callers decide whether to draw, and nothing drawn earlier is
     * removed here.
     */
    private fun drawPinMarker(descriptor: MapMarkerDescriptor) {
        if (descriptor.imageViews != null && descriptor.isAlwaysVisible) {
            val markerView = createMarkerView(descriptor, isOrderCrewSelected(descriptor))
            if (markerView != null) {
                val bitmap = BitmapUtils.viewToBitmap(markerView)
                val image = imageFromBitmap(mapContext, bitmap)
                val position = GeoPointWithElevation(descriptor.position.latitude, descriptor.position.longitude)
                val options = MarkerOptions(
                    position,
                    image,
                    anchor = Anchor(0.5f, 0.75f),
                    draggable = false,
                    userData = descriptor,
                    zIndex = ZIndex(5)
                )
                val marker = Marker(options)
                objectManager?.addObject(marker)
                saveSimpleObject(descriptor, marker)
            }
        }
    }

    /**
     * Draws a route piece by piece only when no trip is active, no route animation is running and
     * no animated route is set; otherwise an active call returns at once. With a trip active, or a
     * null or empty route, it falls through to the cleanup at the end, which removes the route
     * line and every animation piece.
     */
    private fun animateRoute(route: MapRouteDescriptor?) {
        if (route != null && route.routePoints != null && route.routePoints.isNotEmpty()) {
            val crewManager = CrewManager.getInstance()
            if (!crewManager.isTripActive()) {
                if (routeAnimationCompleted && mapView != null && animatedRouteDescriptor == null) {
                    animatedRouteDescriptor = route
                    if (route.balancedTrack == null) {
                        setBalancedTrack(route)
                    }
                    // The balanced track is reversed when isTrackStartCloserToDeparture says so,
                    // which changes the end the drawing starts from.
                    val track = getBalancedTrackPoints(route)
                    if (isTrackStartCloserToDeparture(track)) {
                        CollectionUtils.reverse(track)
                    }
                    if (track != null && track.size > 1) {
                        val size = track.size
                        // Up to 100 points the step is 1; above that it is size/100, so 250 points
                        // give step 2 and 1000 points give step 10. Options are stored only at
                        // indexes 0, step, 2*step and so on.
                        val step = if (size > 100) (size / 100).coerceAtLeast(1) else 1
                        val totalSegments = size * step
                        val polylineOptions = arrayOfNulls<PolylineOptions>(totalSegments)

                        for (i in 0 until size step step) {
                            // Java-копия допускает выход за конец массива и дополняет сегмент null
                            val segment = Arrays.copyOfRange(track, i, i + step + 1)
                            // Each piece holds step+1 points, so neighboring pieces share an
                            // endpoint; with 250 points and step 2, i=248 copies points 248 and
                            // 249 plus one null, and the null is skipped.
                            if (segment.isNotEmpty()) {
                                val lineLatLng = ArrayList<GeoPoint>()
                                for (position in segment) {
                                    if (position != null) {
                                        lineLatLng.add(GeoPoint(position.latitude, position.longitude))
                                    }
                                }
                                polylineOptions[i] = PolylineOptions(
                                    lineLatLng,
                                    LogicalPixel(route.width),
                                    Color(route.color),
                                    zIndex = ZIndex(2)
                                )
                            }
                        }
                        if (totalSegments != 0) {
                            val line = routeLine
                            if (line != null) {
                                // This only drops the lineByDescriptor entry of the current
                                // routeLine; the polyline itself stays on the map here.
                                removeLineFor(line)
                            }
                            // The tick interval in milliseconds comes from getAnimationStep for
                            // this track length.
                            val interval = getAnimationStep(track.size, true).toLong()
                            routeAnimationCompleted = false
                            val logger = DebugLogger.getInstance()
                            // One tick is emitted per track point, and each tick adds the piece
                            // stored at its index if there is one. With step 2 only the even ticks
                            // add a piece, so 250 points give 125 pieces over 250 ticks. The last
                            // tick goes on after a one second pause.
                            routeAnimationDisposable = Flowable.interval(interval, TimeUnit.MILLISECONDS)
                                .take(size.toLong())
                                .map { tick: Long -> tick }
                                .onBackpressureDrop()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext { tick: Long ->
                                    val index = tick.toInt()
                                    // The ticks run on the main thread because of the observeOn
                                    // above, so objects are added to the map there.
                                    if (index < size) {
                                        val options = polylineOptions[index]
                                        if (options != null) {
                                            val polyline = Polyline(options)
                                            objectManager?.addObject(polyline)
                                            activeRoutePolylines.add(polyline)
                                        }
                                    }
                                }
                                .filter { tick: Long -> tick == (size - 1).toLong() }
                                .delay(1000L, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext { _: Long ->
                                    animatedRouteDescriptor = route
                                    // After the final pause, the balanced track is rebuilt if
                                    // getTrackPoints comes back empty.
                                    val routeTrackArray = getTrackPoints(route)
                                    if (routeTrackArray == null || routeTrackArray.isEmpty()) {
                                        setBalancedTrack(route)
                                    }
                                }
                                .subscribe({ _: Long ->
                                    routeAnimationCompleted = true
                                    // Draws the full route as routeLine and only then removes the
                                    // pieces, so the route stays on screen throughout.
                                    createRouteFromTrack(route)
                                    clearActiveRoutePolylines()
                                }, { error: Throwable ->
                                    routeAnimationCompleted = true
                                    logger.logException(error)
                                })
                        } else {
                            animatedRouteDescriptor = null
                        }
                    }
                }
                return
            }
        }
        // Reached when a trip is active or the route has no points: the animation and its pieces
        // are removed, and resetting routeTrack and routeLine lets a later call draw again.
        disposeRouteAnimation()
        clearAnimatedRoute()
        val line = routeLine
        if (line != null) {
            objectManager?.removeObject(line)
            removeLineFor(line)
        }
        routeTrack = null
        routeLine = null
    }

    /**
     * Waits for the given time, then calls updateMarkerIcon on the main thread, which moves the
     * crew on to its next key point. Errors are ignored, and a delay of 0 just defers the call to
     * the main thread.
     */
    private fun playMarkerAnimation(marker: Marker?, millis: Long) {
        if (marker != null) {
            Completable.timer(millis, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateMarkerIcon(marker) }, { _: Throwable -> })
        }
    }

    /**
     * Null or empty messages are not logged.
     */
    private fun logTag(message: String?) {
        if (message != null && message.isNotEmpty()) {
            DebugLogger.getInstance().debugTagged(CrewMapView::class.java, message)
        }
    }

    /**
     * The first descriptor comes from the new list and the stored one from markerDescriptors. Any
     * null, or a change in isFree, makes the marker stale. For fixed-position crews the marker
     * must sit at the rounded new position; other crews are kept.
     */
    private fun isMarkerActual(
        marker: Marker?,
        descriptor: MapMarkerDescriptor?,
        storedDescriptor: MapMarkerDescriptor?
    ): Boolean {
        if (marker != null && descriptor != null && storedDescriptor != null) {
            if (descriptor.isFree != storedDescriptor.isFree) {
                return false
            }
            if (descriptor.hasFixedPosition()) {
                val markerPosition = LatLng(
                    MathUtils.round(marker.position.latitude.value, 5),
                    MathUtils.round(marker.position.longitude.value, 5)
                )
                // For fixed-position crews, a stored position of 0 in latitude or longitude never
                // counts as matching, so the marker is removed.
                if (descriptor.position != null && descriptor.position.latitude != 0.0 && descriptor.position.longitude != 0.0) {
                    return LatLng(
                        MathUtils.round(descriptor.position.latitude, 5),
                        MathUtils.round(descriptor.position.longitude, 5)
                    ) == markerPosition
                }
                return false
            }
            return true
        }
        return false
    }

    /**
     * Only strictly positive latitude and longitude pass, so a coordinate of zero or less in
     * either leaves the marker where it was.
     */
    private fun applyMarkerPosition(nativeMarker: Marker?, geoPointWithElevation: GeoPointWithElevation?) {
        // Проверяем что координаты не нулевые
        if (nativeMarker != null && nativeMarker.isValid && geoPointWithElevation != null
            && geoPointWithElevation.latitude.value > 0.0 && geoPointWithElevation.longitude.value > 0.0
        ) {
            nativeMarker.position = geoPointWithElevation
        }
    }

    /**
     * True when lastZoom and newZoom lie on opposite sides of 14, for example 13.5 to 14.2;
     * exactly 14 on either side counts as neither side, so 14 to 15 gives false.
     */
    private fun isZoomThresholdCrossed(newZoom: Float): Boolean {
        val lastZoom = this.lastZoom
        return lastZoom < 14f && newZoom > 14f || lastZoom > 14f && newZoom < 14f
    }

    /**
     * Draws the whole balanced track once, in the background color, as the base under the colored
     * pieces that animateTrack draws; it is drawn only while bgLine is null.
     */
    private fun drawCrewRoute(descriptor: MapRouteDescriptor?) {
        if (mapView != null && bgLine == null && descriptor != null) {
            if (descriptor.balancedTrack == null) {
                setBalancedTrack(descriptor)
            }
            val track = getTrackPoints(descriptor)
            if (track != null && track.size > 1) {
                val points = ArrayList<GeoPoint>()
                for (gp in track) {
                    points.add(GeoPoint(gp.latitude, gp.longitude))
                }
                val bgOptions = PolylineOptions(points)
                bgLine = Polyline(bgOptions)
                bgLine!!.color = Color(animTrackBackgroundColor)
                bgLine!!.width = LogicalPixel(descriptor.width)
                bgLine!!.zIndex = ZIndex(2)
                objectManager?.addObject(bgLine!!)
                saveLine(descriptor, bgLine!!)
            }
        }
    }

    /**
     * With fullReset every map object and both marker maps are wiped; otherwise markers stay and
     * only the lines and animations listed below are dropped. lineByDescriptor is cleared first,
     * so the helpers after it find no entries to remove.
     */
    private fun resetAll(fullReset: Boolean) {
        if (fullReset) {
            objectManager?.removeAll()
            mapObjects.clear()
            markerDescriptors.clear()
        }

        lineByDescriptor.clear()
        disposeTrackAnimation()
        disposeTrackAnimation()
        clearBackgroundLine()
        disposeRouteAnimation()
        clearAnimatedRoute()
        clearBusRoute()
    }

    /**
     * Uses the same piece scheme as animateRoute, but on the track points. After the last piece
     * and a one second pause it clears the pieces and calls itself again, so the track redraws in
     * a loop until disposeTrackAnimation, and each pass replaces trackAnimationDisposable.
     */
    private fun animateTrack(route: MapRouteDescriptor?) {
        val fullTrack = getTrackPoints(route)
        if (route != null && fullTrack != null && fullTrack.size > 1 && mapView != null) {
            if (route.balancedTrack == null) {
                setBalancedTrack(route)
            }
            // While false, updateRoute type -107 leaves the running loop alone.
            isBalancedEnabled = false
            val size = fullTrack.size
            // For example, 500 points give step 5 and only every fifth tick adds a piece.
            val step = if (size > 100) Math.max(1, size / 100) else 1
            val totalSegments = size * step
            val polylineOptions = arrayOfNulls<PolylineOptions>(totalSegments)

            for (i in 0 until size step step) {
                // Java-копия допускает выход за конец массива и дополняет сегмент null
                val segment = Arrays.copyOfRange(fullTrack, i, i + step + 1)
                if (segment.isNotEmpty()) {
                    val lineLatLng = ArrayList<GeoPoint>()
                    for (position in segment) {
                        if (position != null) {
                            lineLatLng.add(GeoPoint(position.latitude, position.longitude))
                        }
                    }
                    polylineOptions[i] = PolylineOptions(
                        lineLatLng,
                        LogicalPixel(route.width),
                        Color(route.color),
                        zIndex = ZIndex(2)
                    )
                }
            }
            if (totalSegments != 0) {
                // The tick interval comes from getAnimationStep with the second argument false,
                // whereas animateRoute passes true.
                val interval = getAnimationStep(fullTrack.size, false).toLong()
                val logger = DebugLogger.getInstance()
                trackAnimationDisposable = Flowable.interval(interval, TimeUnit.MILLISECONDS)
                    .take(size.toLong())
                    .map { tick: Long -> tick }
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { tick: Long ->
                        val index = tick.toInt()
                        if (index < size) {
                            val options = polylineOptions[index]
                            if (options != null) {
                                val polyline = Polyline(options)
                                objectManager?.addObject(polyline)
                                trackPolylines.add(polyline)
                            }
                        }
                    }
                    .filter { tick: Long -> tick == (size - 1).toLong() }
                    .delay(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { _: Long ->
                        animatedRouteDescriptor = route
                        // Removing the old pieces before the recursive call stops the pieces from
                        // piling up across loops.
                        clearTrackPolylines()
                        val routeTrackArray = getTrackPoints(route)
                        if (routeTrackArray == null || routeTrackArray.isEmpty()) {
                            setBalancedTrack(route)
                        }
                        animateTrack(route)
                    }
                    .subscribe({ _: Long -> }, { error: Throwable -> logger.logException(error) })
            }
        }
    }

    /**
     * Like clearActiveRoutePolylines, but it also resets animatedRouteDescriptor, which
     * animateRoute needs to be null before it will start again.
     */
    private fun clearAnimatedRoute() {
        for (line in activeRoutePolylines) {
            if (line != null && line.isValid) objectManager?.removeObject(line)
        }
        activeRoutePolylines.clear()
        animatedRouteDescriptor = null
    }

    /**
     * Removes the line and its lineByDescriptor entry; setting bgLine to null lets drawCrewRoute
     * draw again.
     */
    private fun clearBackgroundLine() {
        val line = bgLine
        if (line != null) {
            objectManager?.removeObject(line)
            removeLineFor(bgLine!!)
            bgLine = null
        }
    }

    /**
     * Pieces that are no longer valid are not removed from the manager, but the list is emptied
     * either way.
     */
    private fun clearTrackPolylines() {
        for (line in trackPolylines) {
            if (line != null && line.isValid) objectManager?.removeObject(line)
        }
        trackPolylines.clear()
    }

    /**
     * Both ripple animators end on the same circle and each calls this; the second call finds it
     * already gone from the list, and removal from the manager happens only while isValid is true.
     */
    private fun removeCircle(circle: Circle?) {
        if (circle != null) {
            circle.isVisible = false
            circles.remove(circle)

            if (circle.isValid) objectManager?.removeObject(circle)
        }
    }

    /**
     * Markers that are no longer valid are skipped and keep their entry in markerDescriptors.
     */
    private fun removeCrewMarkers(markers: ArrayList<Marker>) {
        if (markers.isNotEmpty()) {
            for (marker in markers) {
                if (marker.isValid) {
                    objectManager?.removeObject(marker)
                    markerDescriptors.remove(marker)
                    logTag("removed crew")
                }
            }
        }
    }

    /**
     * Each call raises the counter and adds 7, so the first crew gets 8, the next 9, and so on,
     * above the fixed values 0 to 6 used by the other objects.
     */
    private val crewZIndex: Int
        get() {
            val index = ++crewZIndexCounter + 7
            if (index < Int.MAX_VALUE) {
                return index
            }
            crewZIndexCounter = 0
            return crewZIndexCounter + 7
        }

    /**
     * Without a map this falls back to getCurrentZoom, which returns 0 in that case.
     */
    private val maxZoom: Float
        get() {
            val map = map
            if (map != null) {
                return map.camera.zoomRestrictions.maxZoom.value
            }
            return getCurrentZoom()
        }

    /**
     * Before layout the height is 0, so the screen height minus the status bar is used instead.
     */
    private val safeHeight: Int
        get() {
            if (height == 0) {
                return DisplayUtils.getScreenHeight() - DisplayUtils.getStatusBarHeight()
            }
            return height
        }

    /**
     * Measures the ground distance between two points 190 px either side of the screen's
     * horizontal middle on the top row, so a 380 px span, using Location.distanceBetween. It gives
     * 0 without a map or when a projection fails. startRippleAnimation uses it as the ripple's
     * final radius.
     */
    private val screenWidthInMeters: Float
        get() {
            if (map != null) {
                val offset = 190f
                val leftPoint = ScreenPoint(DisplayUtils.getScreenWidth() / 2f - offset, 0f)
                val rightPoint = ScreenPoint(DisplayUtils.getScreenWidth() / 2f + offset, 0f)
                val leftOnMap = map!!.camera.projection.screenToMap(leftPoint)
                val rightOnMap = map!!.camera.projection.screenToMap(rightPoint)
                val results = FloatArray(1)
                if (leftOnMap != null && rightOnMap != null) {
                    Location.distanceBetween(
                        leftOnMap.latitude.value, leftOnMap.longitude.value,
                        rightOnMap.latitude.value, rightOnMap.longitude.value, results
                    )
                    return results[0]
                }
            }
            return 0f
        }

    /**
     * For example, a 300 px pin margin on a 1800 px view gives about 0.167, the vertical fraction
     * that setGestureCenter uses for the camera's position point.
     */
    private val topMarginRatio: Float
        get() = pinViewTopMarginPx.toFloat() / safeHeight

    /**
     * The entry is removed even when its object is already invalid; removing a descriptor that is
     * listed twice just finds nothing the second time.
     */
    private fun removeSimpleObjects(toBeRemoved: ArrayList<MapMarkerDescriptor>) {
        if (toBeRemoved.isNotEmpty()) {
            for (descriptor in toBeRemoved) {
                val o = mapObjects[descriptor]
                if (o != null && o.isValid) {
                    objectManager?.removeObject(o)
                    logTag("removed simple $descriptor")
                }
                mapObjects.remove(descriptor)
            }
        }
    }

    /**
     * Finds the first descriptor mapped to this polyline and drops its entry; the object on the
     * map is untouched.
     */
    private fun removeLineFor(polyline: SimpleMapObject) {
        val found =
            lineByDescriptor.entries.firstOrNull { it.value == polyline }?.key
        if (found != null) lineByDescriptor.remove(found)
    }

    /**
     * Drawn centered at z-index 5, only after shouldDrawBusStop passes.
     */
    private fun drawBusStopMarker(descriptor: TimestampedMarker?) {
        if (descriptor != null && shouldDrawBusStop(descriptor) && descriptor.imageViews != null && descriptor.isAlwaysVisible) {
            val markerView = createMarkerView(descriptor, isOrderCrewSelected(descriptor))
            if (markerView != null) {
                val bitmap = BitmapUtils.viewToBitmap(markerView)
                val image = imageFromBitmap(mapContext, bitmap)
                val position = GeoPointWithElevation(descriptor.position.latitude, descriptor.position.longitude)
                val options = MarkerOptions(
                    position,
                    image,
                    anchor = Anchor(0.5f, 0.5f),
                    draggable = false,
                    userData = descriptor,
                    zIndex = ZIndex(5)
                )
                val marker = Marker(options)
                objectManager?.addObject(marker)
                saveSimpleObject(descriptor, marker)
            }
        }
    }

    /**
     * Resetting the timestamp to 0 makes the next bus route start a fresh comparison in
     * updateRoutes.
     */
    private fun clearBusRoute() {
        val line = busRouteLine
        if (line != null) {
            objectManager?.removeObject(line)
            removeLineFor(busRouteLine!!)
            busRouteLine = null
            busRoute = null
            busRouteTimestamp = 0L
        }
    }

    /**
     * Only non-negative types are handled. An existing marker is dimmed to 0.35 opacity unless it
     * is an order crew or focused. Type 0 jumps straight to the new position; other types take the
     * new key points and restart the icon step. A new marker starts at the current key point if
     * there is one.
     */
    private fun drawCrewMarker(descriptor: MapMarkerDescriptor?) {
        if (descriptor != null && descriptor.imageViews != null && descriptor.isAlwaysVisible) {
            if (descriptor.markerType >= 0) {
                val marker = findMarkerByDescriptor(descriptor)
                if (marker != null) {
                    logTag("retrieved $descriptor")
                    marker.iconOpacity =
                        if (!isOrderCrew(descriptor.markerType) && !descriptor.isFocused) Opacity(0.35f) else Opacity(1.0f)
                    val id: Int? = descriptor.markerType
                    if (id != 0) {
                        updateDescriptorPosition(marker, descriptor)
                        updateMarkerIcon(marker)
                    } else {
                        applyMarkerPosition(
                            marker,
                            GeoPointWithElevation(descriptor.position.latitude, descriptor.position.longitude)
                        )
                    }
                } else if (descriptor.imageViews != null && descriptor.isAlwaysVisible) {
                    // updateMarkerIcon looks this marker up in markerDescriptors, and the
                    // zero-delay timer below runs on the main thread after this method returns, by
                    // which point putMarkerDescriptor has run.
                    val markerView = createMarkerView(descriptor, isOrderCrewSelected(descriptor))
                    if (markerView != null) {
                        val bitmap = BitmapUtils.viewToBitmap(markerView)
                        val image = imageFromBitmap(mapContext, bitmap)
                        val latitude: Double
                        val position: LatLng
                        if (descriptor.currentKeyPoint != null && descriptor.currentKeyPoint.point != null) {
                            latitude = descriptor.currentKeyPoint.point.latitude
                            position = descriptor.currentKeyPoint.point
                        } else {
                            latitude = descriptor.position.latitude
                            position = descriptor.position
                        }
                        val elevation = GeoPointWithElevation(latitude, position.longitude)
                        val options = MarkerOptions(
                            elevation,
                            image,
                            anchor = Anchor(0.5f, 0.5f),
                            draggable = false,
                            userData = descriptor,
                            zIndex = ZIndex(crewZIndex)
                        )
                        val newMarker = Marker(options)
                        newMarker.iconOpacity =
                            if (!isOrderCrew(descriptor.markerType) && !descriptor.isFocused) Opacity(0.35f) else Opacity(1.0f)
                        saveSimpleObject(descriptor, newMarker)
                        logTag("added $descriptor")
                        playMarkerAnimation(newMarker, 0L)
                        putMarkerDescriptor(newMarker, descriptor)
                        objectManager?.addObject(newMarker)
                    }
                }
            }
        }
    }

    /**
     * Runs when the camera settles after a free move. The center is shifted by the pin offset
     * (inverse, so latitude goes up) when correction is on. Either way the emit needs canGeocode,
     * and the coverage check uses the unshifted center. The position is stamped with the current
     * time as its id.
     */
    private fun centerOnMapCenter() {
        if (map != null) {
            val geoPosition = GeoPosition()
            geoPosition.setLatitude(map!!.camera.position.point.latitude.value)
            geoPosition.setLongitude(map!!.camera.position.point.longitude.value)

            if (shouldUseCoordinatesCorrection) {
                val adjustedPosition =
                    adjustPositionForPin(geoPosition, map!!.camera.position.zoom.value.toDouble(), true)
                if (canGeocode()) {
                    val latLng = LatLng(geoPosition.latitude, geoPosition.longitude)
                    if (MapServiceHelper.getInstance().isInsideCoverage(latLng)) {
                        lastPositionChangeMillis = System.currentTimeMillis()
                        adjustedPosition.setId(lastPositionChangeMillis)
                        positionObservable.onNext(adjustedPosition)
                    }
                }
            } else if (canGeocode()) {
                val latLng = LatLng(geoPosition.latitude, geoPosition.longitude)
                if (MapServiceHelper.getInstance().isInsideCoverage(latLng)) {
                    lastPositionChangeMillis = System.currentTimeMillis()
                    geoPosition.setId(lastPositionChangeMillis)
                    positionObservable.onNext(geoPosition)
                }
            }
        }
    }

    /**
     * This marker has no userData, so a tap on it never reaches crewsObservable in dispatchMapTap.
     */
    private fun drawOrderMarker(descriptor: MapMarkerDescriptor?) {
        if (descriptor != null && shouldDrawOrderMarker(descriptor) && descriptor.imageViews != null && descriptor.isAlwaysVisible) {
            val markerView = createMarkerView(descriptor, isOrderCrewSelected(descriptor))
            if (markerView != null) {
                val bitmap = BitmapUtils.viewToBitmap(markerView)
                val image = imageFromBitmap(mapContext, bitmap)
                val position = GeoPointWithElevation(descriptor.position.latitude, descriptor.position.longitude)
                val options = MarkerOptions(
                    position,
                    image,
                    anchor = Anchor(0.5f, 0.5f),
                    draggable = false,
                    zIndex = ZIndex(1)
                )
                val marker = Marker(options)
                objectManager?.addObject(marker)
                saveSimpleObject(descriptor, marker)
            }
        }
    }

    /**
     * Places the camera at once, with no animation, so isCameraIdle goes false and back to true
     * within this call. The target is the initial position, pin-shifted except in the ripple and
     * departure-with-crews layers, or else the current center, at the zoom that
     * applyZoomRestrictions has just set.
     */
    private fun updateMapCenter() {
        val currentMap = map
        if (currentMap != null) {
            isCameraIdle = false
            val initialPosition = mapInitialPosition
            val targetPoint: GeoPoint
            if (initialPosition != null) {
                if (shouldUseCoordinatesCorrection) {
                    val type = markersDisplayingType
                    if (type != MapLayer.RIPPLE_ANIMATION && type != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
                        val adjustedPosition = adjustPositionForPin(
                            initialPosition,
                            map!!.camera.position.zoom.value.toDouble(),
                            false
                        )
                        targetPoint = GeoPoint(adjustedPosition.latitude, adjustedPosition.longitude)
                    } else {
                        targetPoint = GeoPoint(initialPosition.latitude, mapInitialPosition.longitude)
                    }
                } else {
                    targetPoint = GeoPoint(initialPosition.latitude, mapInitialPosition.longitude)
                }
            } else {
                targetPoint = currentMap.camera.position.point
            }

            val cameraPosition = CameraPosition(targetPoint, Zoom(zoom))
            map?.camera?.position = cameraPosition

            isCameraIdle = true
        }
    }

    /**
     * z-index 6 is the highest of the fixed marker values, so these icons sit above pins and
     * stops.
     */
    private fun drawIconMarker(descriptor: MapMarkerDescriptor?) {
        if (descriptor != null && descriptor.imageViews != null && descriptor.isAlwaysVisible) {
            val markerView = createMarkerView(descriptor, isOrderCrewSelected(descriptor))
            if (markerView != null) {
                val bitmap = BitmapUtils.viewToBitmap(markerView)
                val image = imageFromBitmap(mapContext, bitmap)
                val position = GeoPointWithElevation(descriptor.position.latitude, descriptor.position.longitude)
                val index = ZIndex(6)
                val options = MarkerOptions(
                    position,
                    image,
                    anchor = Anchor(0.5f, 0.5f),
                    draggable = false,
                    userData = descriptor,
                    zIndex = index
                )
                val marker = Marker(options)
                objectManager?.addObject(marker)
                saveSimpleObject(descriptor, marker)
            }
        }
    }

    /**
     * Chooses whether pinch zoom pivots on the fingers (relative) or on the camera position point.
     * The favorite-address display, PRE_SCREEN_CREWS, and other unlisted layers with a draft of
     * fewer than two points pivot on the position point. The listed layers, and drafts with two or
     * more points, pivot on the fingers.
     */
    private fun updateMapLayoutForType() {
        if (displayType == MapViewBase.MapDisplayType.FAVORITE_ADDRESS) {
            setGestureCenter()
            return
        }
        val type = markersDisplayingType
        if (type != MapLayer.SPECIAL_TRANSPORT_HISTORY &&
            type != MapLayer.ORDERS_HISTORY &&
            type != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS &&
            type != MapLayer.RIPPLE_ANIMATION &&
            type != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS &&
            type != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS &&
            type != MapLayer.WORK_ADDRESS_WITH_ASSIGNED_TECH
        ) {
            if (type != MapLayer.PRE_SCREEN_CREWS) {
                val draft = OrderManager.getInstance().orderDraft
                if (draft.points != null && draft.points.size > 1) {
                    setGestureCenterRelative()
                    return
                }
                setGestureCenter()
                return
            }
            setGestureCenter()
            return
        }
        setGestureCenterRelative()
    }

    /**
     * Draws the raw route points, not the balanced track, and only when no route is shown and
     * shouldShowOrderTrack allows it; it needs at least two points that are not all the same.
     * Setting routeTrack blocks further drawing until updateRoutes or animateRoute clears it.
     */
    private fun createRouteFromTrack(descriptor: MapRouteDescriptor?) {
        if (mapView != null && routeLine == null && routeTrack == null && descriptor != null && shouldShowOrderTrack()) {
            val points = descriptor.routePoints
            if (points != null && points.size > 1 && hasDistinctPoints(descriptor.routePoints)) {
                val lineLatLng = ArrayList<GeoPoint>()
                val routePoints = descriptor.routePoints
                if (routePoints != null) {
                    for (position in routePoints) {
                        lineLatLng.add(GeoPoint(position.latitude, position.longitude))
                    }
                }

                val options = PolylineOptions(lineLatLng)
                routeLine = Polyline(options)
                routeLine!!.color = Color(descriptor.color)
                routeLine!!.width = LogicalPixel(descriptor.width)
                routeLine!!.zIndex = ZIndex(2)

                objectManager?.addObject(routeLine!!)
                saveLine(descriptor, routeLine!!)
                routeTrack = descriptor
            }
        }
    }

    /**
     * Rotation and scaling pivot on the touch point.
     */
    private fun setGestureCenterRelative() {
        gestureManager?.setSettingsAboutMapPositionPoint(
            EventsProcessingSettings(RotationCenter.EVENT_CENTER, ScalingCenter.EVENT_CENTER)
        )
    }

    /**
     * Type -100 redraws when the position or tag changed, type -101 when the rounded position
     * moved; no other type is drawn here.
     */
    private fun updatePinMarker(descriptor: MapMarkerDescriptor?) {
        if (descriptor != null) {
            val id: Int? = descriptor.markerType
            val shouldDraw = if (id == -100) isPinChanged(descriptor) else id == -101 && shouldDrawPin(descriptor)
            if (shouldDraw) {
                drawPinMarker(descriptor)
            }
        }
    }

    /**
     * Rotation and scaling pivot on the camera position point, which is moved to the horizontal
     * middle at topMarginRatio down the screen, so the map point under the pin becomes the
     * camera's position.
     */
    private fun setGestureCenter() {
        gestureManager?.setSettingsAboutMapPositionPoint(
            EventsProcessingSettings(RotationCenter.MAP_POSITION, ScalingCenter.MAP_POSITION)
        )
        map?.camera?.setPositionPoint(
            CameraPositionPoint(0.5f, topMarginRatio),
            CameraPositionPointChangeBehaviour.KEEP_CAMERA
        )
    }

    /**
     * z-index 3 puts this line above the other route lines, which use 2.
     */
    private fun drawCenterRoute(descriptor: MapRouteDescriptor?) {
        if (mapView != null && departureLine == null && departureTrack == null && descriptor != null) {
            val points = descriptor.routePoints
            if (points != null && points.size > 1) {
                val lineLatLng = ArrayList<GeoPoint>()
                val routePoints = descriptor.routePoints
                if (routePoints != null) {
                    for (position in routePoints) {
                        lineLatLng.add(GeoPoint(position.latitude, position.longitude))
                    }
                }

                val options = PolylineOptions(lineLatLng)
                departureLine = Polyline(options)
                departureLine!!.color = Color(descriptor.color)
                departureLine!!.width = LogicalPixel(descriptor.width)
                departureLine!!.zIndex = ZIndex(3)

                objectManager?.addObject(departureLine!!)
                saveLine(descriptor, departureLine!!)
                departureTrack = descriptor
            }
        }
    }

    /**
     * Fades the circle from the accent color to its light variant over 11 s with argbEvaluator,
     * then removes it; this runs alongside the radius animator, which has the same length.
     */
    private fun animateCircleColor(circle: Circle) {
        val animator = ValueAnimator.ofInt(accentTrackColor, accentTrackColorLight)
        animator.setEvaluator(argbEvaluator)
        animator.addUpdateListener { animation ->
            val color = animation.animatedValue as Int
            circle.color = Color(color)
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                removeCircle(circle)
            }
        })
        animator.duration = 11000L
        animator.start()
    }

    /**
     * Stores the descriptor's timestamp so updateRoutes can tell when another route has been
     * selected.
     */
    private fun drawBusRoute(descriptor: MapRouteDescriptor?) {
        if (mapView != null && busRouteLine == null && descriptor != null) {
            val points = descriptor.routePoints
            if (points != null && points.size > 1) {
                val lineLatLng = ArrayList<GeoPoint>()
                val routePoints = descriptor.routePoints
                if (routePoints != null) {
                    for (position in routePoints) {
                        lineLatLng.add(GeoPoint(position.latitude, position.longitude))
                    }
                }

                val options = PolylineOptions(lineLatLng)
                busRouteLine = Polyline(options)
                busRouteLine!!.color = Color(descriptor.color)
                busRouteLine!!.width = LogicalPixel(descriptor.width)
                busRouteLine!!.zIndex = ZIndex(2)

                objectManager?.addObject(busRouteLine!!)
                saveLine(descriptor, busRouteLine!!)
                busRoute = descriptor
                busRouteTimestamp = descriptor.timestamp
            }
        }
    }

    /**
     * Moves a crew one key point at a time. The current point comes from getCurrentKeyPointOf,
     * which may poll the queue, and the next is peeked. The icon is rotated toward the next point.
     * If the next point is already reached, it is polled and a timer calls this again after the
     * duration; otherwise an animator moves the marker and its end listener calls this again. The
     * loop stops when the queue runs short or the next point is invalid.
     */
    private fun updateMarkerIcon(marker: Marker) {
        val currentKeyPoint = getCurrentKeyPointOf(marker) ?: return
        val descriptor = markerDescriptors[marker] ?: return
        val keyPoints: Queue<KeyPoint> = descriptor.keyPoints
        if (keyPoints.isEmpty()) return
        val peek = keyPoints.peek()
        if (peek != null && peek.isValid) {
            // A bearing of -1 makes the code compute the angle with GeoUtils instead.
            var rotation = currentKeyPoint.bearingTo(peek)
            if (rotation == -1f) {
                rotation = GeoUtils().bearingBetween(currentKeyPoint.point, peek.point)
            }

            var icon = createMarkerBitmap(CrewMarkerFactory.defaultIcon(), rotation, descriptor)

            if (isPreselectedCrewMarker(descriptor)) {
                val selectionBitmap = selectionBitmap
                if (selectionBitmap != null) {
                    icon = BitmapUtils.overlayCentered(icon, selectionBitmap)
                }
            }

            if (icon != null) {
                marker.icon = imageFromBitmap(mapContext, icon)
            }

            // A duration of 0 on the key point falls back to its remainingDuration.
            val duration = if (currentKeyPoint.duration != 0L) currentKeyPoint.duration else currentKeyPoint.remainingDuration

            val animator = ValueAnimator.ofObject(GeoUtils.LatLngEvaluator(), currentKeyPoint.point, peek.point)

            // In this branch the animator created above is never started.
            if (currentKeyPoint.isReached(peek)) {
                keyPoints.poll()
                playMarkerAnimation(marker, duration)

                val id: Int? = descriptor.markerType
                // Detailed logging is done only for crews of type 1.
                if (id == 1) {
                    val info = String.format(
                        Locale.US,
                        "static1 %1\$s in %2\$d ms",
                        currentKeyPoint.point.toString(),
                        duration
                    )
                    logTag(info)
                }
                return
            }

            val id: Int? = descriptor.markerType
            if (id == 1) {
                val info = String.format(
                    Locale.US,
                    "dynamic %1\$s -> %2\$s rotation %3\$.2f in %4\$d ms %5\$d point in queue",
                    currentKeyPoint.point.toString(),
                    peek.point.toString(),
                    rotation,
                    duration,
                    keyPoints.size
                )
                logTag(info)
            }

            animator.duration = duration
            animator.interpolator = MapViewBase.linearInterpolator
            animator.addUpdateListener(createPositionListener(marker, currentKeyPoint, descriptor))
            animator.addListener(
                createAnimatorListener(marker, currentKeyPoint, peek, duration, animator, descriptor, keyPoints)
            )
            // Kept in the animators list so that cancelAnimators can stop it.
            animators.add(animator)
            animator.start()
        }
    }

    /**
     * Drawn when the crew route is disabled; it is removed together with specialRoute by
     * updateRoutes.
     */
    private fun drawSpecialRoute(descriptor: MapRouteDescriptor?) {
        if (mapView != null && specialLine == null && specialRoute == null && descriptor != null) {
            val points = descriptor.routePoints
            if (points != null && points.size > 1) {
                val lineLatLng = ArrayList<GeoPoint>()
                val routePoints = descriptor.routePoints
                if (routePoints != null) {
                    for (position in routePoints) {
                        lineLatLng.add(GeoPoint(position.latitude, position.longitude))
                    }
                }

                val options = PolylineOptions(lineLatLng)
                specialLine = Polyline(options)
                specialLine!!.color = Color(descriptor.color)
                specialLine!!.width = LogicalPixel(descriptor.width)
                specialLine!!.zIndex = ZIndex(2)

                objectManager?.addObject(specialLine!!)
                saveLine(descriptor, specialLine!!)
                specialRoute = descriptor
            }
        }
    }

    /**
     * Grows the radius from start to target over 11 s; with startRippleAnimation's values that is
     * from 0 to the screen width in meters.
     */
    private fun animateCircleRadius(circle: Circle, targetRadius: Meter, startRadius: Meter) {
        val animator = ValueAnimator.ofFloat(startRadius.value, targetRadius.value)
        animator.addUpdateListener { animation ->
            val radius = animation.animatedValue as Float
            circle.radius = Meter(radius)
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                removeCircle(circle)
            }
        })
        animator.duration = 11000L
        animator.start()
    }

    /**
     * Drawn centered at z-index 5, only after shouldDrawSimpleMarker passes.
     */
    private fun drawSimpleMarker(descriptor: MapMarkerDescriptor?) {
        if (descriptor != null && shouldDrawSimpleMarker(descriptor) && descriptor.imageViews != null && descriptor.isAlwaysVisible) {
            val markerView = createMarkerView(descriptor, isOrderCrewSelected(descriptor))
            if (markerView != null) {
                val bitmap = BitmapUtils.viewToBitmap(markerView)
                val image = imageFromBitmap(mapContext, bitmap)
                val position = GeoPointWithElevation(descriptor.position.latitude, descriptor.position.longitude)
                val options = MarkerOptions(
                    position,
                    image,
                    anchor = Anchor(0.5f, 0.5f),
                    draggable = false,
                    userData = descriptor,
                    zIndex = ZIndex(5)
                )
                val marker = Marker(options)
                objectManager?.addObject(marker)
                saveSimpleObject(descriptor, marker)
            }
        }
    }

    private fun enableShiftGesture() {
        gestureManager?.enableGesture(Gesture.SHIFT)
    }

    /**
     * Updates the zoom field before a 2 s linear move; the caller sets isCameraIdle false and the
     * result callback sets it back.
     */
    private fun moveCameraTo(geoPosition: GeoPosition, newZoom: Float) {
        if (map != null) {
            val geoPoint = GeoPoint(geoPosition.latitude, geoPosition.longitude)
            val cameraPosition = CameraPosition(geoPoint, Zoom(newZoom))

            zoom = newZoom
            map!!.camera.move(cameraPosition, Duration.ofMilliseconds(2000L), CameraAnimationType.LINEAR)
                .onResult { isCameraIdle = true }
        }
    }

    /**
     * Looks for rendered objects within 5 px of the touch and takes the marker with the highest
     * z-index, the later one on a tie; a marker below z-index 0 is never chosen. Only a
     * MapMarkerDescriptor in its userData is emitted on crewsObservable.
     */
    private fun dispatchMapTap(event: MotionEvent) {
        val point = ScreenPoint(event.rawX, event.rawY)
        val map = map
        if (map != null) {
            map.getRenderedObjects(point, ScreenDistance(5f))?.onResult { renderedObjects ->
                var targetMarker: MapObject? = null
                var maxZ = 0
                for (info in renderedObjects) {
                    val item = info.item.item
                    if (item is Marker) {
                        if (item.zIndex.value >= maxZ) {
                            maxZ = item.zIndex.value
                            targetMarker = item
                        }
                    }
                }
                if (targetMarker != null) {
                    val descriptor = targetMarker.userData
                    if (descriptor != null) {
                        if (descriptor is MapMarkerDescriptor) {
                            crewsObservable.onNext(descriptor)
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies position and key points into the stored descriptor only when the new queue is another
     * instance, so repeated calls with the same queue do not restart the crew's path.
     */
    private fun updateDescriptorPosition(
        marker: Marker?,
        descriptor: MapMarkerDescriptor?
    ) {
        if (marker != null && marker.isValid && descriptor != null && descriptor.isAlwaysVisible) {
            val stored = markerDescriptors[marker]
            if (stored != null && stored.keyPoints !== descriptor.keyPoints) {
                stored.setPosition(descriptor.position)
                stored.setKeyPoints(descriptor.keyPoints)
            }
        }
    }

    /**
     * When the move ends, the next point becomes the current one, the animator leaves the
     * animators list, and updateMarkerIcon continues with the point after that.
     */
    private fun createAnimatorListener(
        marker: Marker,
        finishedKeyPoint: KeyPoint,
        nextKeyPoint: KeyPoint,
        animationDuration: Long,
        animator: ValueAnimator,
        descriptor: MapMarkerDescriptor,
        keyPoints: Queue<KeyPoint>
    ): Animator.AnimatorListener {
        return object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                descriptor.setCurrentKeyPoint(nextKeyPoint)
                animators.remove(animator)
                updateMarkerIcon(marker)
            }
        }
    }

    /**
     * Removes crew markers (type 0 or above) that are missing from the new list or no longer match
     * it. A null or empty list wipes everything, order markers included, through resetAll(true).
     */
    private fun updateCrewMarkers(descriptors: List<MapMarkerDescriptor>?) {
        if (descriptors != null && descriptors.isNotEmpty()) {
            val toBeRemoved = ArrayList<Marker>()
            for ((marker, descriptor) in markerDescriptors) {
                if (descriptor.markerType >= 0 && (!containsMarker(descriptors, descriptor) ||
                            !isMarkerActual(marker, findMarkerById(descriptor.markerType, descriptors), descriptor))
                ) {
                    toBeRemoved.add(marker)
                }
            }
            if (toBeRemoved.isNotEmpty()) {
                removeCrewMarkers(toBeRemoved)
            }
        } else {
            resetAll(true)
        }
    }

    /**
     * On each frame, writes the animated LatLng into the current key point, so that object is
     * changed in place, stores it on the descriptor, reports it through updateCrewPosition and
     * moves the marker.
     */
    private fun createPositionListener(
        nativeMarker: Marker?,
        currentKeyPoint: KeyPoint?,
        descriptor: MapMarkerDescriptor?
    ): ValueAnimator.AnimatorUpdateListener {
        return ValueAnimator.AnimatorUpdateListener { animation: ValueAnimator ->
            if (animation.animatedValue is LatLng) {
                val animatedValue = animation.animatedValue
                if (animatedValue != null) {
                    val updatedLatLng = animatedValue as LatLng
                    currentKeyPoint?.setPoint(updatedLatLng)
                    descriptor?.setCurrentKeyPoint(currentKeyPoint)

                    updateCrewPosition(updatedLatLng.latitude, updatedLatLng.longitude)

                    applyMarkerPosition(
                        nativeMarker,
                        GeoPointWithElevation(updatedLatLng.latitude, updatedLatLng.longitude)
                    )
                }
            }
        }
    }

    /**
     * For each stored negative type, a continue keeps the object, and finishing the when adds it
     * to toBeRemoved. A branch may add the object earlier and still continue, so that earlier add
     * stands. A null or empty list wipes everything through resetAll(true).
     */
    private fun updateOrderMarkers(descriptors: List<MapMarkerDescriptor>?) {
        if (descriptors != null && descriptors.isNotEmpty()) {
            val toBeRemoved = ArrayList<MapMarkerDescriptor>()
            for (value in mapObjects.keys) {
                if (value.markerType != null) {
                    if (value.markerType < 0) {
                        val item = findMarkerById(value.markerType, descriptors)
                        val id: Int? = value.markerType
                        when (id) {
                            -101 -> {
                                val type = markersDisplayingType
                                if (type == MapLayer.MAIN_SCREEN_CREWS || type == MapLayer.PRE_SCREEN_CREWS
                                    || type == MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                    || type == MapLayer.RIPPLE_ANIMATION || type == MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                ) {
                                    // In the listed layers, a changed state or another marker
                                    // means removal; the object is then kept only when
                                    // needCheckAllPointVisible equals isOrderCrewSelected. In any
                                    // other layer it is removed.
                                    if (item != null && value.state != item.state || !isSameMarker(value, item)) {
                                        toBeRemoved.add(value)
                                    }
                                    if (needCheckAllPointVisible == isOrderCrewSelected(value)) continue
                                }
                            }
                            -100 -> {
                                // Kept in MAIN_SCREEN_CREWS when the new item exists and its pin
                                // has not changed; kept in every other layer except
                                // ORDERED_CREW_AND_ARRIVAL_ADDRESS and PRE_SCREEN_CREWS. Removals
                                // made above still hold.
                                if (isSameMarker(value, item)) {
                                    val type = markersDisplayingType
                                    if (type == MapLayer.MAIN_SCREEN_CREWS) {
                                        val tag = getMarkerTag(item)
                                        val itemTag = getMarkerTag(value)
                                        if (!(tag != null && itemTag != null && tag == itemTag)) {
                                            toBeRemoved.add(value)
                                        }
                                    } else if (type == MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                        || type == MapLayer.RIPPLE_ANIMATION
                                        || type == MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                        || type == MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                                    ) {
                                        if (!isSameMarker(value, item)) toBeRemoved.add(value)
                                        if (needCheckAllPointVisible != isOrderCrewSelected(value)) toBeRemoved.add(value)
                                    } else {
                                        toBeRemoved.add(value)
                                    }
                                } else {
                                    toBeRemoved.add(value)
                                }
                                val layer = markersDisplayingType
                                if (if (layer == MapLayer.MAIN_SCREEN_CREWS) item != null && !isPinChanged(item)
                                    else layer != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS && layer != MapLayer.PRE_SCREEN_CREWS
                                ) continue
                            }
                            -103 -> {
                                // Only in MAIN_SCREEN_CREWS: removed when the new list has no type
                                // -103 at the same rounded position. Since the layer is
                                // MAIN_SCREEN_CREWS, the type check below always continues; in
                                // other layers the object is removed.
                                if (markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS) {
                                    if (!isSameMarker(value, findNearbyDescriptor(value, descriptors))) {
                                        toBeRemoved.add(value)
                                    }
                                    val type = markersDisplayingType
                                    if (type != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                        && type != MapLayer.RIPPLE_ANIMATION
                                        && type != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                        && type != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                                    ) continue
                                    if (needCheckAllPointVisible == isOrderCrewSelected(value)) continue
                                }
                            }
                            -102 -> {
                                // Kept when it is still listed and its new item is missing or sits
                                // at the same position.
                                if (containsMarker(descriptors, value)) {
                                    if (item == null) continue
                                    if (value.position == item.position) continue
                                }
                            }
                            -105 -> {
                                // Kept while the StateRepository is not ready and the current time
                                // lies between startTime and endTime; otherwise the ready flag is
                                // cleared and the object is removed.
                                if (!StateRepository.getInstance().isReady() && isNowBetween(value.startTime, value.endTime)) {
                                    continue
                                }
                                StateRepository.getInstance().setReady(false)
                            }
                            else -> {
                                // Types without their own branch are kept; type -108 is kept only
                                // in STOPS_BUSES_ADDRESSES while it is still listed.
                                if (id != -108 || markersDisplayingType == MapLayer.STOPS_BUSES_ADDRESSES
                                    && containsMarker(descriptors, value)
                                ) continue
                            }
                        }
                        toBeRemoved.add(value)
                    }
                }
            }
            if (toBeRemoved.isNotEmpty()) {
                removeSimpleObjects(toBeRemoved)
            }
        } else {
            resetAll(true)
        }
    }

    /**
     * Checks each route line against the current order and removes the ones that are no longer
     * valid. The main line survives only while no trip is active, the order has no crew route
     * points, the layer is neither PRE_SCREEN_CREWS nor ORDER_EDIT, and the line is missing or its
     * points match, are not pre-calculated and isRouteEnabled holds.
     */
    private fun updateRoutes() {
        if (mapView != null) {
            val orderManager = OrderManager.getInstance()
            val order = orderManager.currentOrder
            val routePoints = if (order != null) order.routeTrack else orderManager.routeTrack
            val isRouteRecalculated = orderManager.isPreCalculated()
            val currentRoute = routeTrack
            val crewManager = CrewManager.getInstance()

            var clearRoute = true
            if ((routeLine == null || currentRoute == null ||
                        routePoints != null && routePoints.isNotEmpty()
                        && !orderManager.isTrackChanged(currentRoute.routePoints, routePoints)
                        && !isRouteRecalculated && !!isRouteEnabled)
                && (!crewManager.isTripActive())
            ) {
                if (!(order != null && order.crewRoutePoints != null && order.crewRoutePoints.isNotEmpty())) {
                    val type = markersDisplayingType
                    if (type != MapLayer.PRE_SCREEN_CREWS && type != MapLayer.ORDER_EDIT) {
                        clearRoute = false
                    }
                }
            }
            if (clearRoute) {
                disposeRouteAnimation()
                clearActiveRoutePolylines()
                val line = routeLine
                if (line != null) {
                    objectManager?.removeObject(line)
                    removeLineFor(line)
                }
                routeTrack = null
                routeLine = null
            }

            // The departure line goes when the order has no departure points, hides them, or they
            // have changed.
            val departurePoints = order?.getDepartureRoutePoints(false)
            val isDepartureRouteHidden = order != null && order.isDepartureRouteHidden
            val currentDeparture = departureTrack
            if (currentDeparture != null && departureLine != null
                && (departurePoints == null || departurePoints.isEmpty() || isDepartureRouteHidden
                        || orderManager.isTrackChanged(currentDeparture.routePoints, departurePoints))
            ) {
                val line = departureLine
                if (line != null) {
                    objectManager?.removeObject(line)
                    removeLineFor(line)
                }
                departureTrack = null
                departureLine = null
            }

            // The special line goes when the crew points are empty or changed, or the layer is
            // ORDER_EDIT or CHAT.
            val crewRoutePoints = order?.crewRoutePoints
            val currentSpecial = specialRoute
            if (currentSpecial != null && specialLine != null
                && (crewRoutePoints == null || crewRoutePoints.isEmpty()
                        || orderManager.isTrackChanged(currentSpecial.routePoints, crewRoutePoints)
                        || markersDisplayingType == MapLayer.ORDER_EDIT || markersDisplayingType == MapLayer.CHAT)
            ) {
                val line = specialLine
                if (line != null) {
                    objectManager?.removeObject(line)
                    removeLineFor(line)
                }
                specialRoute = null
                specialLine = null
            }

            // The track loop keeps running only while crew routes are enabled, the order has crew
            // points, and nothing is animated yet or the animated route's points are unchanged.
            if (order != null) {
                var keepTrack = false
                if (OrderManager.getInstance().isCrewRouteEnabled()) {
                    val trackPoints = order.crewRoutePoints
                    if (trackPoints != null && trackPoints.isNotEmpty()) {
                        val animated = animatedRouteDescriptor
                        if (animated == null || !orderManager.isTrackChanged(animated.routePoints, order.crewRoutePoints)) {
                            keepTrack = true
                        }
                    }
                }
                if (!keepTrack) {
                    clearTrackPolylines()
                    disposeTrackAnimation()
                    clearBackgroundLine()
                    animatedRouteDescriptor = null
                }
            }

            // The bus route goes when routes are hidden, the layer is not STOPS_BUSES_ADDRESSES,
            // or the selected route id differs from the stored timestamp.
            if (busRoute != null) {
                val selectedRoute = RouteManager.getInstance().selectedRoute
                val selectedTimestamp = if (selectedRoute != null) selectedRoute.id else 0L
                if (busRoute != null && (!RouteManager.getInstance().isRouteShown()
                            || markersDisplayingType != MapLayer.STOPS_BUSES_ADDRESSES
                            || selectedTimestamp != busRouteTimestamp)
                ) {
                    clearBusRoute()
                }
            }
        }
    }

    /**
     * Crews of type 0 or above need at least two queued points. A valid current point is returned
     * as is; otherwise the head is polled, so with [A, B, C] and no current point it returns A and
     * leaves [B, C] for the peek.
     */
    private fun getCurrentKeyPointOf(marker: Marker?): KeyPoint? {
        if (marker != null && marker.isValid) {
            val descriptor = markerDescriptors[marker] ?: return null
            if (descriptor.markerType != null) {
                if (descriptor.markerType >= 0) {
                    val keyPoints: Queue<KeyPoint> = descriptor.keyPoints
                    if (keyPoints.size <= 1) return null
                    val current = descriptor.currentKeyPoint
                    if (current != null && current.isValid) return current
                    return keyPoints.poll()
                }
            }
        }
        return null
    }

    /**
     * Measures the latitude gap between the camera's position point and the map point under the
     * pin's top margin, then subtracts it, or adds it when inverse. For example, with the pin at
     * 55.760 and the camera point at 55.750, the target 55.700 becomes 55.690, or 55.710 with
     * inverse. Longitude is not changed.
     */
    protected fun adjustPositionForPin(mapGeoPosition: GeoPosition, zoom: Double, inverse: Boolean): GeoPosition {
        if (map == null) return mapGeoPosition

        val pinViewWithOffset = pinViewTopMarginPx
        val centerX = width / 2

        // Создаем точку на экране
        val screenPoint = ScreenPoint(centerX.toFloat(), pinViewWithOffset.toFloat())

        // Преобразуем в координаты карты
        val mapPoint = map!!.camera.projection.screenToMap(screenPoint)

        // Проверяем, что точка рассчитана корректно
        if (mapPoint == null) {
            return mapGeoPosition
        }

        val usedPoint = map!!.camera.position.point
        val deltaLat = Math.abs(mapPoint.latitude.value - usedPoint.latitude.value)

        val adjustedPosition = GeoPosition()
        adjustedPosition.setLongitude(mapGeoPosition.longitude)
        adjustedPosition.setLatitude(mapGeoPosition.latitude - (if (inverse) -deltaLat else deltaLat))

        return adjustedPosition
    }

    /**
     * Dropped while another move runs, before the map exists, or when the target has no
     * coordinates. The pin shift is skipped in the special transport history, ripple and
     * departure-with-crews layers. The move is animated for 500 ms only when asked and the map is
     * visible; otherwise the camera is placed at once.
     */
    override fun moveMapToPoint(geoPosition: GeoPosition, animated: Boolean) {
        var targetPosition = geoPosition
        if (isCameraIdle && map != null && targetPosition.hasCoordinates()) {
            isCameraIdle = false

            val targetZoom: Zoom
            if (!initialZoomApplied) {
                initialZoomApplied = true
                targetZoom = if (markersDisplayingType == MapLayer.CHAT) Zoom(maxZoom) else Zoom(MapSettings.getInstance().zoom.toFloat())
            } else if (markersDisplayingType == MapLayer.CHAT) {
                targetZoom = Zoom(maxZoom)
            } else {
                targetZoom = map!!.camera.position.zoom
            }

            if (shouldUseCoordinatesCorrection) {
                val type = markersDisplayingType
                if (type != MapLayer.SPECIAL_TRANSPORT_HISTORY && type != MapLayer.RIPPLE_ANIMATION
                    && type != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                ) {
                    targetPosition = adjustPositionForPin(targetPosition, targetZoom.value.toDouble(), false)
                }
            }
            val geoPoint = GeoPoint(targetPosition.latitude, targetPosition.longitude)
            val cameraPosition = CameraPosition(geoPoint, targetZoom, Tilt(0f), Bearing(0.0))

            if (animated && mapVisible) {
                map?.camera?.move(cameraPosition, Duration.ofMilliseconds(500L), CameraAnimationType.LINEAR)
                    ?.onResult { isCameraIdle = true }
            } else {
                map?.camera?.position = cameraPosition
                isCameraIdle = true
            }
        }
    }

    /**
     * Grows a z-index 4 circle at the order's first route point out to the screen width in meters
     * while fading it; an address without a location is copied and given default coordinates. Each
     * call adds another circle.
     */
    override fun startRippleAnimation() {
        if (map != null) {
            val order = OrderManager.getInstance().currentOrder
            if (order != null) {
                var address = order.firstRoutePoint
                if (address != null && !address.hasLocation()) {
                    address = AddressItem(address)
                    setDefaultCoordinates(address)
                }
                if (address != null && address.hasLocation()) {
                    val screenWidthInMeters = screenWidthInMeters
                    val point = GeoPoint(address.latitude, address.longitude)
                    val targetRadius = Meter(screenWidthInMeters)
                    val startRadius = Meter(0f)
                    val options = createRippleCircleOptions(point)
                    val circle = Circle(options)
                    circle.zIndex = ZIndex(4)
                    objectManager?.addObject(circle)
                    circles.add(circle)
                    animateCircleRadius(circle, targetRadius, startRadius)
                    animateCircleColor(circle)
                }
            }
        }
    }

    /**
     * A zoom below 13 is replaced by the settings zoom. Above 13 the camera makes a 2 s move and
     * sets needZoomOnMap, which blocks this and fitBounds until stopFollowing; otherwise
     * moveMapToPoint handles it. For example, zoom 12 with settings at 16 becomes a 2 s move at
     * 16.
     */
    override fun moveMapToPointWithFlag(geoPosition: GeoPosition, useDefaultZoom: Boolean) {
        val map = map
        if (map != null && !needZoomOnMap && isCameraIdle) {
            var targetZoom = if (useDefaultZoom) MapSettings.getInstance().zoom.toFloat() else map.camera.position.zoom.value

            if (targetZoom < 13f) {
                targetZoom = MapSettings.getInstance().zoom.toFloat()
            }

            if (targetZoom > 13f) {
                needZoomOnMap = true
                isCameraIdle = false
                moveCameraTo(geoPosition, targetZoom)
            } else {
                moveMapToPoint(geoPosition, true)
            }
        }
    }

    /**
     * Marks the camera idle at once so that the next move is accepted.
     */
    override fun stopMapAnimation() {
        map?.camera?.processMovementAndStop()
        isCameraIdle = true
    }

    /**
     * Also clears needZoomOnMap, which lets moveMapToPointWithFlag and fitBounds act again.
     */
    override fun stopFollowing() {
        map?.camera?.processMovementAndStop()
        needZoomOnMap = false
        isCameraIdle = true
    }

    /**
     * Raises y by the road event offset, truncated to whole pixels, and clamps it at 0, so y=40
     * with a 60 px offset projects from row 0; it returns null without a map or a projection.
     */
    override fun toMapPoint(x: Double, y: Double): GeoPosition? {
        val correctedY =
            y - context.resources.getDimension(R.dimen.map_road_event_offset).toInt()
        if (map != null) {
            val screenPoint = ScreenPoint(x.toFloat(), Math.max(correctedY, 0.0).toFloat())
            val point = map!!.camera.projection.screenToMap(screenPoint)
            if (point != null) {
                return GeoPosition(point.latitude.value, point.longitude.value)
            }
        }
        return null
    }

    /**
     * The FREE state with no finger down means a move has settled, so the center is reported; the
     * closeable is kept for onDestroyMap.
     */
    protected fun subscribeCameraState() {
        stateCloseable = map?.camera?.stateChannel?.connect { state ->
            if (state == CameraState.FREE && !touchActive) {
                centerOnMapCenter()
            }
        }
    }

    /**
     * In the ripple layer, with an order of two or more route points, a positive-type crew counts
     * as selected below zoom 14. Otherwise only types -100, -103 and -101 in ORDERS_HISTORY_DETAIL
     * count; everything else is false.
     */
    protected fun isOrderCrewSelected(descriptor: MapMarkerDescriptor?): Boolean {
        val order = OrderManager.getInstance().currentOrder
        if (descriptor != null) {
            if (descriptor.markerType > 0 && order != null && order.routePoints != null) {
                if (order.routePoints.size > 1) {
                    val type = markersDisplayingType
                    if (type != null && type == MapLayer.RIPPLE_ANIMATION) {
                        val map = map
                        if (map != null) {
                            return map.camera.position.zoom.value < 14.0
                        }
                    }
                }
            }
            val id: Int? = descriptor.markerType
            if (id != -100 && id != -103 && id != -101) {
                return false
            }
            if (markersDisplayingType == MapLayer.ORDERS_HISTORY_DETAIL) {
                return true
            }
        }
        return false
    }

    /**
     * The zoom field is always taken from settings; limits are applied only when clamping is on,
     * with the max capped at 20, so a setting of 22 becomes 20.
     */
    protected fun applyZoomRestrictions() {
        val isZoomRestricted = MapSettings.getInstance().isClamped
        zoom = MapSettings.getInstance().zoom.toFloat()
        val map = map
        if (map != null && isZoomRestricted) {
            val minZoomLevel = MapSettings.getInstance().minZoom
            val maxZoomLevel = 20.coerceAtMost(MapSettings.getInstance().maxZoom)
            map.camera.zoomRestrictions = CameraZoomRestrictions(
                Zoom(minZoomLevel.toFloat()),
                Zoom(maxZoomLevel.toFloat())
            )
        }
    }

    /**
     * Called on each touch up or cancel; it reaches the listener only in PRE_SCREEN_CREWS.
     */
    override fun notifyPreScreenAction() {
        val listener = listener
        if (listener != null && markersDisplayingType == MapLayer.PRE_SCREEN_CREWS) {
            listener.onPreScreenAction()
        }
    }

    /**
     * Changes the given point in place. For example, with height 2000 and bottomPadding 800,
     * pivotY is 1000 + (1000 - 1200 + 600) = 1400; the latitude gap between that screen point and
     * the camera point is subtracted from the point's latitude.
     */
    override fun setMapCenter(point: GeoPosition) {
        if (map != null) {
            val mapHeight = height / 2
            val mapWidth = width / 2
            val mapHeightWithoutBottomSheet = height - bottomPadding
            val pivotY = mapHeight + (mapHeight - mapHeightWithoutBottomSheet + mapHeightWithoutBottomSheet / 2)

            val pinPoint = ScreenPoint(mapWidth.toFloat(), pivotY.toFloat())
            val mapPoint = map!!.camera.projection.screenToMap(pinPoint)

            if (mapPoint != null) {
                val center = map!!.camera.position.point
                val dy = Math.abs(mapPoint.latitude.value - center.latitude.value)
                point.setLatitude(point.latitude - dy)
            }
        }
    }

    /**
     * Stops any movement, then moves over 500 ms to the pin-shifted geocoded position at the
     * settings zoom. The shift is measured at the current zoom, before the zoom changes.
     */
    override fun onGeocodingFinished(geoPosition: GeoPosition?) {
        if (geoPosition != null) {
            val map = map
            if (map != null) {
                isCameraIdle = false
                map.camera.processMovementAndStop()

                val centerPoint = adjustPositionForPin(
                    geoPosition,
                    this.map!!.camera.position.zoom.value.toDouble(),
                    false
                )
                val geoPoint = GeoPoint(centerPoint.latitude, centerPoint.longitude)
                val targetZoom = Zoom(MapSettings.getInstance().zoom.toFloat())
                val cameraPosition = CameraPosition(geoPoint, targetZoom, Tilt(0f), Bearing(0.0))
                this.map?.camera?.move(cameraPosition, Duration.ofMilliseconds(500L), CameraAnimationType.LINEAR)
                    ?.onResult { isCameraIdle = true }
            }
        }
    }

    /**
     * Masking with 0xff is the same as actionMasked. DOWN records the start and, after a pause of
     * over 500 ms, picks the gesture pivot. UP or CANCEL re-enables panning, resets the flags and
     * may dispatch a tap. A second finger turns panning off.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.action and 0xff) {
            MotionEvent.ACTION_DOWN -> {
                touchActive = true
                touchDownX = event.x
                touchDownY = event.y
                if (!isRecentTouch) {
                    updateMapLayoutForType()
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                enableShiftGesture()
                notifyPreScreenAction()
                touchActive = false
                multiTouch = false
                if (event.eventTime - event.downTime < 500L &&
                    Math.hypot((event.x - touchDownX).toDouble(), (event.y - touchDownY).toDouble()) <
                    ViewConfiguration.get(context).scaledTouchSlop
                ) {
                    dispatchMapTap(event)
                }
            }

            MotionEvent.ACTION_POINTER_DOWN -> disableShiftGesture()

            MotionEvent.ACTION_POINTER_UP -> multiTouch = false
        }

        // This stamp is taken after the switch, so isRecentTouch inside the switch measures the
        // gap since the previous event. An UP counts as a tap only when the gesture lasted under
        // 500 ms and stayed within the touch slop.
        lastTouchTime = System.currentTimeMillis()

        // The first extra finger goes on to the map; any further pointer-down while multiTouch is
        // set is consumed here until POINTER_UP resets the flag.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            if (multiTouch) {
                return true
            }
            multiTouch = true
        }

        return super.dispatchTouchEvent(event)
    }

    override fun cancelAnimators() {
        super.cancelAnimators()
    }

    /**
     * Stops ripples and clears every object, then stops both line animations and closes the camera
     * subscription before the base teardown.
     */
    override fun onDestroyMap() {
        stopRippleAnimation()
        clear(true)
        clearTrackPolylines()
        clearBackgroundLine()
        disposeTrackAnimation()
        disposeRouteAnimation()
        clearAnimatedRoute()
        clearBusRoute()
        stateCloseable?.close()
        super.onDestroyMap()
    }

    /**
     * Without the SDK an error dialog is shown only when the context is an AppCompatActivity, and
     * map stays null. In the callback, applyZoomRestrictions must run before updateMapCenter
     * because it sets the zoom that updateMapCenter uses. The callback ends by notifying the
     * listener and calling super.initMapView a second time.
     */
    override fun initMapView() {
        super.initMapView()

        if (!initDgis()) {
            val ctx = context
            if (ctx is AppCompatActivity) {
                AppDialogFragment.Builder(ctx)
                    .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                    .setMessageRes(R.string.double_dis_map_key_error)
                    .setFirstButton(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .show(null)
            }
            return
        }

        mapView = createMapView()
        mapView?.setShowApiVersionInCopyrightView(false)

        mapView?.getMapAsync { map: Map ->
            this.map = map
            gestureManager = mapView?.gestureManager
            objectManager = MapObjectManager(map)
            setInitialized()
            subscribeCameraState()
            applyZoomRestrictions()
            updateMapCenter()

            gestureManager?.also { gestureManager ->
                gestureManager.enableGesture(Gesture.SCALING)
                gestureManager.enableGesture(Gesture.SHIFT)
                gestureManager.disableGesture(Gesture.ROTATION)
                gestureManager.disableGesture(Gesture.TILT)
                gestureManager.disableGesture(Gesture.MULTI_TOUCH_SHIFT)
            }

            if (markersDisplayingType != MapLayer.SPECIAL_TRANSPORT_HISTORY) {
                setGestureCenter()
            }

            listener?.onCrewsUpdated()
            super.initMapView()
        }
    }

    override fun onMapPaused() {
    }

    /**
     * Always null in this view.
     */
    override fun getCurrentPosition(): GeoPosition? {
        return null
    }

    /**
     * Gives 0 until the map is ready.
     */
    override fun getCurrentZoom(): Float {
        return map?.camera?.position?.zoom?.value ?: 0f
    }

    /**
     * Always null in this view.
     */
    override fun getMapCurrentPoint(): LatLng? {
        return null
    }

    /**
     * Returns a new empty GeoPosition every time.
     */
    override fun getPinPosition(): GeoPosition {
        return GeoPosition()
    }

    override fun onMapResumed() {
    }

    /**
     * clearAll removes markers and simple objects but not route lines. Pruning runs before drawing
     * so the should-draw checks see only survivors. The caller's list is sorted in place. Route
     * types must be MapRouteDescriptor and -108 must be TimestampedMarker, or the cast throws.
     */
    override fun showMarkers(descriptors: MutableList<MapMarkerDescriptor>?, clearAll: Boolean) {
        if (clearAll) {
            for ((marker, _) in markerDescriptors) {
                if (marker.isValid) {
                    objectManager?.removeObject(marker)
                }
            }
            for ((_, mapObject) in mapObjects) {
                if (mapObject.isValid) {
                    objectManager?.removeObject(mapObject)
                }
            }
            markerDescriptors.clear()
            mapObjects.clear()
        }

        if (descriptors != null) {
            updateCrewMarkers(descriptors)
            updateOrderMarkers(descriptors)
            updateRoutes()

            Collections.sort(descriptors, CrewMarkerFactory.comparator())

            for (descriptor in descriptors) {
                val id: Int? = descriptor.markerType
                when (id) {
                    -101, -100 -> updatePinMarker(descriptor)

                    -103 -> drawSimpleMarker(descriptor)

                    -102 -> drawOrderMarker(descriptor)

                    -106, -107, -109, -104 -> updateRoute(descriptor as MapRouteDescriptor)

                    -105 -> drawIconMarker(descriptor)

                    -108 -> drawBusStopMarker(descriptor as TimestampedMarker)

                    else -> drawCrewMarker(descriptor)
                }
            }
        }
    }

    /**
     * The CopyOnWriteArrayList iterator walks a snapshot, so removing circles while iterating
     * works.
     */
    override fun stopRippleAnimation() {
        if (map != null && circles.isNotEmpty()) {
            val iterator = circles.iterator()
            while (iterator.hasNext()) {
                removeCircle(iterator.next())
            }
        }
    }

    override fun fitPositionList(currentPosition: GeoPosition, points: List<GeoPosition>) {
        fitBounds(currentPosition, points.toTypedArray<GeoPosition?>())
    }

    /**
     * Acts only with a map, an idle camera, needZoomOnMap clear, and at least one point off
     * screen. Duplicate points are dropped; fewer than two distinct ones just clear the flag.
     * History layers pad the top by 1.9 times, so 40 becomes 76, and add no extra padding to
     * bottomPadding. A valid fit marks the camera busy and posts animateFromTo to the main looper.
     */
    override fun fitBounds(currentPosition: GeoPosition?, points: Array<GeoPosition?>?) {
        if (map != null && isCameraIdle && !needZoomOnMap && !arePointsVisible(points)) {

            if (points != null && points.isNotEmpty()) {
                val geoPoints = ArrayList<GeoPoint>()

                for (point in points) {
                    if (point != null) {
                        val loc = GeoPoint(point.latitude, point.longitude)
                        if (!geoPoints.contains(loc)) {
                            geoPoints.add(loc)
                        }
                    }
                }

                if (geoPoints.size < 2) {
                    needCheckPointsVisible = false
                    return
                }

                val polylineGeometry = PolylineGeometry(geoPoints)

                val mapPadding = if (!isOrdersHistory) {
                    val padding = MapViewBase.standardMapPadding
                    Padding(padding, padding, padding, bottomPadding + padding)
                } else {
                    val padding = MapViewBase.standardMapPadding
                    Padding(padding, (padding * 1.9).toInt(), padding, bottomPadding)
                }

                val cameraPosition = calcPosition(
                    map!!.camera,
                    polylineGeometry,
                    Tilt(0f),
                    Bearing(0.0),
                    mapPadding
                )

                if (isValidPosition(cameraPosition)) {
                    isCameraIdle = false
                    Handler(Looper.getMainLooper()).post { animateFromTo(cameraPosition) }
                }

                needCheckPointsVisible = false
            }
        }
    }

    override fun isMapReady(): Boolean {
        return map != null
    }

    /**
     * Without a map this does nothing.
     */
    override fun zoomToMax() {
        if (map != null) {
            setZoom(maxZoom)
        }
    }

    /**
     * Type -104 is animated outside the history layers and drawn directly inside them. With crew
     * routes enabled, -107 restarts only when no track loop is running: old pieces are cleared,
     * the track rebalanced, the background drawn and the loop started; otherwise it is drawn as a
     * static special route.
     */
    fun updateRoute(descriptor: MapRouteDescriptor?) {
        if (descriptor != null) {
            val id: Int? = descriptor.markerType
            when (id) {
                -104 -> {
                    val type = markersDisplayingType
                    if (type != MapLayer.SPECIAL_TRANSPORT_HISTORY && type != MapLayer.ORDERS_HISTORY
                        && type != MapLayer.ORDERS_HISTORY_DETAIL
                    ) {
                        animateRoute(descriptor)
                    } else {
                        createRouteFromTrack(descriptor)
                    }
                }

                -106 -> drawCenterRoute(descriptor)

                -107 -> {
                    if (OrderManager.getInstance().isCrewRouteEnabled()) {
                        if (isBalancedEnabled) {
                            clearTrackPolylines()
                            disposeTrackAnimation()
                            setBalancedTrack(descriptor)
                            drawCrewRoute(descriptor)
                            animateTrack(descriptor)
                        }
                    } else {
                        drawSpecialRoute(descriptor)
                    }
                }

                -109 -> drawBusRoute(descriptor)
            }
        }
    }

    /**
     * Keeps the current center and moves to the new zoom over 500 ms; the camera is busy until the
     * result arrives.
     */
    override fun setZoom(newZoom: Float) {
        if (map != null) {
            isCameraIdle = false

            val centerPos = map!!.camera.position.point
            val newZoomObj = Zoom(newZoom)
            val cameraPosition = CameraPosition(centerPos, newZoomObj)

            map!!.camera.move(cameraPosition, Duration.ofMilliseconds(500L), CameraAnimationType.LINEAR)
                .onResult { isCameraIdle = true }
        }
    }

    override fun clear(fullReset: Boolean) {
        resetAll(fullReset)
    }

    /**
     * With no crews, a polygon spanning ±90 latitude and ±180 longitude dims the whole map at
     * z-index 0, below every other object; it is created once and removed as soon as crews appear.
     */
    override fun updateRouteVisibility(isCrewsEmpty: Boolean) {
        if (isCrewsEmpty) {
            if (polygon == null) {
                //магия, не трогайте :)
                val options = PolygonOptions(
                    listOf(
                        listOf(
                            GeoPoint(-90.0, 180.0),
                            GeoPoint(90.0, 180.0),
                            GeoPoint(90.0, -180.0),
                            GeoPoint(-90.0, -180.0)
                        )
                    ),
                    Color(ContextCompat.getColor(context, R.color.map_semi_transparent_layer_google)),
                    LogicalPixel(0f),
                    Color(0),
                    true,
                    null,
                    ZIndex(0)
                )
                val newPolygon = Polygon(options)
                polygon = newPolygon
                objectManager?.addObject(newPolygon)
            }
        } else {
            val currentPolygon = polygon
            if (currentPolygon != null) {
                objectManager?.removeObject(currentPolygon)
                polygon = null
            }
        }
    }

    // Accessors for the listener and lambda classes beside this view.
    companion object {
        @JvmStatic
        fun getMap(view: CrewMapView): Map? = view.map

        /**
         * Delegates to isZoomThresholdCrossed, which uses the lastZoom stored by animateFromTo.
         */
        @JvmStatic
        fun isZoomChanged(view: CrewMapView, zoom: Float): Boolean = view.isZoomThresholdCrossed(zoom)

        @JvmStatic
        fun removeCircle(view: CrewMapView, circle: Circle?) = view.removeCircle(circle)

        @JvmStatic
        fun recenterCameraAt(view: CrewMapView, position: GeoPosition, zoom: Float) = view.moveCameraTo(position, zoom)

        @JvmStatic
        fun logState(view: CrewMapView, message: String) = view.logTag(message)

        /**
         * Runs the next step of the crew's key-point movement for this marker.
         */
        @JvmStatic
        fun processNextMarker(view: CrewMapView, marker: Marker) = view.updateMarkerIcon(marker)

        @JvmStatic
        fun getMapObjectManager(view: CrewMapView): MapObjectManager? = view.objectManager

        /**
         * Returns the view's own list, so changes made through it affect what clearTrackPolylines
         * removes.
         */
        @JvmStatic
        fun getPolylines(view: CrewMapView): ArrayList<Polyline> = view.trackPolylines

        /**
         * Returns the view's own piece list for animateRoute.
         */
        @JvmStatic
        fun getRoutePolylines(view: CrewMapView): ArrayList<Polyline> = view.activeRoutePolylines
    }
}
