/*
 * Draws markers, route polylines and a pulsing circle on a GoogleMap that arrives asynchronously
 * from a SupportMapFragment. showMarkers is the main entry point. It compares each incoming
 * MapMarkerDescriptor list with markerInfos, which maps each on-map Marker to its descriptor.
 * Stale markers are dropped, the rest are reused or added, and moving markers are animated along
 * their key point queues. Route descriptors arrive in the same list and go through
 * handleRouteDescriptor to one of several Polyline fields, each paired with a descriptor field so
 * it is drawn once until cleared; refreshOverlays removes those whose order data has changed.
 * Touch handling is split by finger count: two fingers zoom through a TwoFingerGestureDetector,
 * one finger goes to mapMarkerProvider, and the cameraReady flag serializes programmatic camera
 * moves.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import gesture.TouchEventHandler;
import ui.widgets.TwoFingerGestureDetector;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import order_map.GeoPosition;
import order_map.MapLayer;
import order_map.MapMarkerDescriptor;
import order_map.MapRouteDescriptor;

import app.crew5.KeyPoint;

import order.OrderManager;
import app.order3.Order;
import app.address2.AddressItem;
import app.orders.OrderListManager;
import app.crew.CrewManager;
import app.map.MapSettings;
import app.map.markers.CrewMarkerFactory;
import app.promo.PromoManager;
import app.repository.StateRepository;
import app.rx.schedulers.DebugLogger;
import app.util.CollectionUtils;
import app.util.DisplayUtils;
import app.util.GeoUtils;
import app.util.MathUtils;
import map.MapServiceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.MarkerCustomView;

import routes.RouteManager;
import transit.Route;
import com.google.maps.android.SphericalUtil;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Constructed with only a Context; googleMap stays null until onMapReady, which is why many
 * methods below check it before touching the map.
 */
public class GoogleMapView extends MapViewBase {
    /**
     * Slice threshold for the route animations: with more than 100 points, each slice spans
     * pointsSize / 100 points; for example 250 points give slices of 2 (integer division).
     */
    private static final int MAX_LINES_IN_POINT = 100;
    /**
     * Slice polylines that updateRoutePolylines adds one per tick; clearTrackPolylines removes
     * them from the map and empties the list.
     */
    private final List<Polyline> trackPolylines = new ArrayList<>();
    /**
     * Slice polylines added by setOrderRoute's animation; setOrderRoute draws only while this list
     * is empty, so leftover entries block a new animation.
     */
    private final List<Polyline> routePolylines = new ArrayList<>();
    /**
     * Null until onMapReady and set back to null by clearMap during onDestroyMap.
     */
    protected GoogleMap googleMap;
    // Polylines
    private Polyline trackPolyline;
    /**
     * Paired with departureRoute: both are set by drawDepartureRoute and both are reset together,
     * so one being non-null blocks a second draw.
     */
    private Polyline routePolyline;
    /**
     * Paired with arrivalRoute in the same way, through drawArrivalRoute and
     * clearOrderRoutePolyline.
     */
    private Polyline orderRoutePolyline;
    /**
     * Paired with pendingTrack; lastUserInteractionMillis holds the descriptor's timestamp while
     * this line is shown, and refreshOverlays compares it with the current route id.
     */
    private Polyline orderTrackPolyline;
    /**
     * Background line of the animated route, built once by setupTrackPolyline at z-index 3, above
     * the z-index 2 slices.
     */
    private Polyline animatedTrackPolyline;
    // Layers
    private Polygon semiTransparentLayer;
    /**
     * Camera zoom when startMapScrolling began; stepMapScroll stops once the zoom reaches 1.125
     * times this value.
     */
    private float lastZoom;
    /**
     * Built in initGestureListener; dispatchTouchEvent hands it every event while touchCount is
     * above one.
     */
    private TwoFingerGestureDetector zoomGestureHandler;

    // Markers
    private final HashMap<Marker, MapMarkerDescriptor> markerInfos = new HashMap<>(OrderListManager.getInstance().getCount());
    // Radius circles
    private final CopyOnWriteArrayList<Circle> circles = new CopyOnWriteArrayList<>();
    // Routes on the map now; each is drawn once until it is cleared.
    private MapRouteDescriptor currentOrderRoute;
    /**
     * Paired with trackPolyline: drawHistoryTrack sets both, clearTrackPolyline resets both.
     */
    private MapRouteDescriptor historyRoute;
    /**
     * Set together with routePolyline; refreshOverlays compares its points with the order's
     * available crews.
     */
    private MapRouteDescriptor departureRoute;
    /**
     * Set together with orderRoutePolyline; refreshOverlays compares its points with the order's
     * pending crews.
     */
    private MapRouteDescriptor arrivalRoute;
    // False while the camera runs a move of ours; new moves are dropped meanwhile.
    private boolean cameraReady = true;
    // Opens the gate for one route slice animation at a time.
    private boolean showPinFlag = true;
    /**
     * Set true on finger up and in disableMapGestures, false again in restoreMapGestures.
     */
    private boolean mapReady;
    /**
     * Set by onMove; while it is true, dispatchTouchEvent stops feeding events to gestureDetector.
     */
    private boolean touchZoomInProgress;
    private boolean cameraMovedByGesture;
    /**
     * Finger count kept by dispatchTouchEvent: 1 after ACTION_DOWN, raised by each extra pointer,
     * 0 on up or cancel.
     */
    private int touchCount;
    /**
     * Camera zoom captured when animateCameraUpdate starts, compared with the final zoom in
     * isZoomCrossing14.
     */
    private float zoomBeforeAnimation;
    /**
     * Integer zoom seen on the previous camera move in the ripple layer, so onCameraMove can
     * detect a drop through 14.
     */
    private float startZoomRipple;
    /**
     * First route point of the current order, recorded when the ripple circle is placed.
     */
    private GeoPosition addressPoint;
    /**
     * Together with mainRunnable, holds the restoreMapGestures call last posted by
     * scheduleTouchRelease so disableMapGestures can cancel it.
     */
    private Handler mainHandler;
    private Runnable mainRunnable;
    /**
     * The 5 ms ticker of startMapScrolling; disposed before a new scroll starts and by
     * stepMapScroll once the target zoom is reached.
     */
    private Disposable crewPositionSubscription;
    /**
     * setOrderRoute's slice animation; cancelRouteDisposable disposes it and reopens showPinFlag.
     */
    private Disposable geocodeDisposable;
    /**
     * updateRoutePolylines' slice animation; cancelRouteUpdate disposes it and reopens
     * visibleAfterUpdate.
     */
    private Disposable addressLoadDisposable;
    /**
     * onGeocodingFinished's stepped zoom ticker; animateZoomStep disposes it once the camera zoom
     * equals the target.
     */
    private Disposable timeoutDisposable;
    // After a gesture step: the pin position is published soon, the crews are refreshed later.
    private final Handler actionHandler = new Handler(Looper.getMainLooper());
    /**
     * Publishes the camera position through onCameraIdle.
     */
    private final Runnable quickAction = this::onCameraIdle;
    /**
     * Refreshes the markers through updateMarkers.
     */
    private final Runnable delayedAction = this::updateMarkers;

    static {
        // Loads the native library that implements getWatermark and getCopyrights; this has to
        // happen before hideWatermarkViews calls them from onMapReady.
        System.loadLibrary("native-lib");
    }

    public GoogleMapView(Context context) {
        super(context);
    }

    /**
     * Debounced: the earlier pending post is removed first, so a burst of zoom steps yields one
     * onCameraIdle 150 ms after the last step.
     */
    private void scheduleQuickAction() {
        actionHandler.removeCallbacks(quickAction);
        actionHandler.postDelayed(quickAction, 150L);
    }

    /**
     * Same debounce with a 1000 ms delay, so markers refresh only after zooming has been quiet for
     * a second.
     */
    private void scheduleDelayedAction() {
        actionHandler.removeCallbacks(delayedAction);
        actionHandler.postDelayed(delayedAction, 1000L);
    }

    /**
     * Drops only the quick action; the delayed marker refresh has its own cancel, and
     * cancelAnimators uses only this one.
     */
    private void cancelPendingUpdates() {
        actionHandler.removeCallbacks(quickAction);
    }

    /**
     * Used by onMove together with cancelPendingUpdates, so neither follow-up fires in the middle
     * of a pinch.
     */
    private void cancelDelayedUpdates() {
        actionHandler.removeCallbacks(delayedAction);
    }

    /**
     * Dispatches on marker type; null descriptors and types other than the four listed are
     * ignored.
     */
    public void handleRouteDescriptor(final MapRouteDescriptor routeDescriptor) {
        if (routeDescriptor == null)
            return;
        switch (routeDescriptor.getMarkerType()) {
            case -109:
                drawOrderTrack(routeDescriptor);
                break;
            // The same type is drawn as a static history track in the three history layers and as
            // the animated order route in every other layer.
            case -104:
                if (markersDisplayingType == MapLayer.SPECIAL_TRANSPORT_HISTORY ||
                        markersDisplayingType == MapLayer.ORDERS_HISTORY ||
                        markersDisplayingType == MapLayer.ORDERS_HISTORY_DETAIL) {
                    drawHistoryTrack(routeDescriptor);
                } else {
                    setOrderRoute(routeDescriptor);
                }
                break;
            case -106:
                drawDepartureRoute(routeDescriptor);
                break;
            case -107:
                handleRouteChange(routeDescriptor);
                break;
        }
    }

    /**
     * Starts the animated order route: the points are cut into slices that appear one per tick,
     * and after the last slice the whole route is drawn as a single history track.
     */
    private void setOrderRoute(MapRouteDescriptor orderRoute) {
        // Empty or missing points, or a bus, delivery or partner crew, clears the slices, the
        // history track and the running animation instead of drawing; callers remove the route
        // this way.
        if (orderRoute == null || orderRoute.getPoints() == null || (orderRoute.getPoints() != null && orderRoute.getPoints().length == 0)
                || CrewManager.getInstance().isBusesCrew() || CrewManager.getInstance().isDeliveryCrew() || CrewManager.getInstance().isPartnerCrew()) {
            cancelRouteDisposable();
            clearRoutePolylines();
            clearTrackPolyline();
            historyRoute = null;
            return;
        }

        // Draws only when no slices exist and no route is recorded. currentOrderRoute is set
        // before the animation runs, so a repeated call during the animation does nothing.
        if (routePolylines.isEmpty() && currentOrderRoute == null && isRouteEnabled() && googleMap != null) {
            currentOrderRoute = orderRoute;

            // Balanced points are computed on demand the first time this route is used.
            if (currentOrderRoute.getBalancedPoints() == null)
                setBalancedOrderTrack(currentOrderRoute);

            GeoPosition[] allPoints = getTrackPoints(currentOrderRoute);

            // The point array is reversed in place when the check holds, which changes the end
            // that the slices start from.
            if (isTrackStartCloserToDeparture(allPoints)) {
                CollectionUtils.reverse(allPoints);
            }

            // showPinFlag lets only one slice animation run at a time; at least two points are
            // needed to draw a line.
            if (showPinFlag && allPoints != null && allPoints.length > 1) {
                showPinFlag = false;
                int pointsSize = allPoints.length;
                // Example: 80 points keep numSegments at 1, 250 points give 250 / 100 = 2, and 399
                // points give 3.
                int numSegments = 1;
                if (pointsSize > MAX_LINES_IN_POINT) {
                    numSegments = Math.max(1, pointsSize / MAX_LINES_IN_POINT);
                }

                // Slots are sized points × numSegments, but only indexes that are multiples of
                // numSegments get filled; with 250 points and numSegments 2, 500 slots exist and
                // only the 125 even indexes 0..248 hold options.
                final int newSize = numSegments * pointsSize;

                final PolylineOptions[] polylineOptions = new PolylineOptions[newSize];

                // Each slice copies numSegments + 1 points starting at i, so neighbouring slices
                // share an end point and the line has no gaps.
                for (int i = 0; i < pointsSize; i += numSegments) {
                    // copyOfRange pads with null past the array's end; for example 250 points with
                    // i = 248 copy points 248 and 249 plus one null, which the loop below skips.
                    GeoPosition[] segment = Arrays.copyOfRange(allPoints, i, i + numSegments + 1);

                    if (segment.length > 0) {
                        PolylineOptions options = new PolylineOptions()
                                .width(orderRoute.getStrokeWidth())
                                .color(orderRoute.getStrokeColor())
                                .geodesic(true);

                        for (GeoPosition point : segment) {
                            // Null or coordinate-less points are left out of the slice rather than
                            // stopping it.
                            if (point != null && point.hasCoordinates())
                                options.add(new LatLng(point.getLatitude(), point.getLongitude()));
                        }

                        polylineOptions[i] = options;
                    }
                }

                // True whenever the check above passed, since at least two points give a positive
                // size.
                if (newSize > 0) {
                    // The static history track is removed first so it does not show under the
                    // slices while they are being drawn.
                    clearTrackPolyline();
                    long calcMillis = getAnimationStep(allPoints.length, true);

                    // Ticks 0..n-1 become counters 1..n, and each tick adds slot n - counter, so
                    // the slices appear from the last stored index back to index 0. For example,
                    // with 3 points the slots added are 2, 1 and 0. Only counter n passes the
                    // filter; one second later it records the route, and finishDepartureRoute
                    // replaces the slices with the full track. Errors are logged rather than
                    // thrown.
                    geocodeDisposable = Flowable.interval(calcMillis, TimeUnit.MILLISECONDS)
                            .take(allPoints.length)
                            .map(counter -> nextRouteIndex(counter))
                            .onBackpressureDrop()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(orderLoadCounter -> addDepartureSegment(allPoints.length, polylineOptions, orderLoadCounter))
                            .filter(orderLoadCounter -> isSegmentReady(allPoints.length, orderLoadCounter))
                            .delay(1000L, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(orderLoadCounter -> setRouteTrack(orderRoute, orderLoadCounter))
                            .subscribe(orderLoadCounter -> finishDepartureRoute(orderRoute, orderLoadCounter),
                                    DebugLogger.getInstance()::logException);
                }
            }
        }
    }

    /**
     * True only for the final counter, because take() never lets counters pass totalSegments.
     */
    private static boolean isSegmentReady(int totalSegments, Long segmentIndex) throws Exception {
        return segmentIndex >= totalSegments;
    }

    /**
     * Final consumer of updateRoutePolylines' stream; the work is done in the doOnNext steps
     * before it.
     */
    private static void ignoreResult(Long segmentIndex) throws Exception {
        // intentionally empty
    }

    /**
     * Shifts the zero-based interval tick to 1..n, so the first slot read is n - 1 and the last is
     * 0.
     */
    private static Long nextRouteIndex(Long counter) throws Exception {
        return counter + 1L;
    }

    /**
     * Same shift for updateRoutePolylines' stream.
     */
    private static Long nextTrackIndex(Long counter) throws Exception {
        return counter + 1L;
    }

    /**
     * Last step of updateRoutePolylines: it records the route, removes the slices and calls
     * updateRoutePolylines again, so the slice animation keeps repeating until cancelRouteUpdate
     * disposes it.
     */
    private void applyPendingRoute(MapRouteDescriptor route, Long segmentCount) throws Exception {
        currentOrderRoute = route;
        clearTrackPolylines();

        GeoPosition[] polylinePoints = getBalancedTrackPoints(route);

        // Balanced points are rebuilt when they are missing or empty before the next round.
        if (polylinePoints == null || polylinePoints.length == 0)
            setBalancedTrack(route);

        updateRoutePolylines(route);
    }

    /**
     * Screen height minus the status bar (only on API levels above M) minus twice the pin's top
     * margin; for example 1920 − 72 − 2 × 300 = 1248 px.
     */
    private int getPinAvailableHeight() {
        int topPadding = getPinViewTopMarginPx();

        int paddingBottom = (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) ? DisplayUtils.getStatusBarHeight() : 0;

        return DisplayUtils.getScreenHeight() - paddingBottom - topPadding * 2;
    }

    /**
     * Adds slot totalSegments − index to trackPolylines; null slots are skipped inside
     * addTrackPolyline.
     */
    private void addRouteSegment(int totalSegments, PolylineOptions[] segmentOptions, Long segmentIndex) throws Exception {
        addTrackPolyline(segmentOptions[totalSegments - segmentIndex.intValue()]);
    }

    /**
     * With clearRoute false the polylines leave the map but stay in the list, which keeps
     * routePolylines non-empty and so blocks setOrderRoute until a clearing call empties it.
     */
    private void removeRouteSegments(boolean clearRoute) {
        if (googleMap != null && !routePolylines.isEmpty()) {
            for (Polyline polyline : routePolylines) {
                if (polyline != null) polyline.remove();
            }
        }

        if (clearRoute) {
            routePolylines.clear();
        }
    }

    /**
     * Draws the whole route as one polyline at z-index 2, once; later calls are ignored while a
     * track is shown.
     */
    private void drawHistoryTrack(MapRouteDescriptor routeDescriptor) {

        if (CrewManager.getInstance().isBusesCrew() ||
                CrewManager.getInstance().isDeliveryCrew() ||
                CrewManager.getInstance().isPartnerCrew()) return;

        // Either field being set means a track is already drawn; clearTrackPolyline resets both so
        // a new one can be drawn.
        if (trackPolyline != null || historyRoute != null)
            return;

        // A disabled route setting leaves the map without a track.
        if (!isRouteEnabled()) return;

        GeoPosition[] allPoints = routeDescriptor.getPoints();

        if (allPoints != null && allPoints.length > 0 && googleMap != null) {
            PolylineOptions options = new PolylineOptions()
                    .width(routeDescriptor.getStrokeWidth())
                    .color(routeDescriptor.getStrokeColor())
                    .geodesic(true);

            for (GeoPosition point : allPoints) {
                options.add(new LatLng(point.getLatitude(), point.getLongitude()));
            }

            trackPolyline = googleMap.addPolyline(options);
            trackPolyline.setZIndex(2f);

            historyRoute = routeDescriptor;
        }
    }

    /**
     * Удаляю Polyline
     */
    private void clearRoutePolyline() {
        // Also forgets departureRoute, which lets drawDepartureRoute draw again.
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
            departureRoute = null;
        }
    }

    /**
     * Удаляю Polyline
     */
    private void clearTrackPolyline() {
        // Also forgets historyRoute, which lets drawHistoryTrack draw again.
        if (trackPolyline != null) {
            trackPolyline.remove();
            trackPolyline = null;
            historyRoute = null;
        }
    }

    /**
     * Drawn only while a bus route is active, and only once until clearBalancedTrack resets
     * orderTrackPolyline and pendingTrack; the line uses the descriptor's order colour.
     */
    private void drawOrderTrack(MapRouteDescriptor descriptor) {
        if (!RouteManager.getInstance().isBusRouteActive() || orderTrackPolyline != null || this.pendingTrack != null)
            return;

        GeoPosition[] allPoints = descriptor.getPoints();

        if (allPoints != null && allPoints.length > 0 && googleMap != null) {
            PolylineOptions options = new PolylineOptions()
                    .width(descriptor.getStrokeWidth())
                    .color(descriptor.getOrderColor())
                    .geodesic(true);

            for (GeoPosition point : allPoints) {
                options.add(new LatLng(point.getLatitude(), point.getLongitude()));
            }

            orderTrackPolyline = googleMap.addPolyline(options);
            orderTrackPolyline.setZIndex(2f);

            this.pendingTrack = descriptor;
            // The descriptor's timestamp is kept here; refreshOverlays removes the track once this
            // differs from the current route's id.
            lastUserInteractionMillis = descriptor.getTimestamp();
        }
    }

    /**
     * Удаляю Polyline
     */
    private void clearBalancedTrack() {
        // Resets the timestamp to 0 together with the polyline and pendingTrack.
        if (orderTrackPolyline != null) {
            orderTrackPolyline.remove();
            orderTrackPolyline = null;
            pendingTrack = null;
            lastUserInteractionMillis = 0L;
        }
    }

    /**
     * Reopens showPinFlag, draws the full route as the history track, then takes the slices off
     * the map while leaving them in routePolylines.
     */
    private void finishDepartureRoute(MapRouteDescriptor route, Long counter) throws Exception {
        showPinFlag = true;
        drawHistoryTrack(route);
        removeRouteSegments(false);
    }

    private void setMarkerPosition(Marker marker, LatLng newPosition) {
        if (marker != null && newPosition != null) {
            marker.setPosition(newPosition);
        }
    }

    /**
     * The camera idle listener publishes the resting position, the marker click listener emits the
     * tapped descriptor, and the move listener watches for zoom drops in the ripple layer.
     */
    protected void setMapListeners() {
        if (googleMap == null) {
            return;
        }

        googleMap.setOnCameraIdleListener(this::onCameraIdle);
        googleMap.setOnMarkerClickListener(this::onMarkerClick);
        googleMap.setOnCameraMoveListener(this::onCameraMove);
    }

    /**
     * Перемещает карту на выбранную точку
     */
    @Override
    public void moveMapToPoint(GeoPosition center, boolean animate) {
        // Dropped while a previous programmatic move still holds cameraReady false, as well as
        // before the map exists or without coordinates.
        if (!cameraReady || googleMap == null || center == null || !center.hasCoordinates())
            return;
        // On the create-order screen, the move is animated only while the map is visible.
        if (displayType == MapViewBase.MapDisplayType.CREATE_ORDER) {
            animate = animate && mapVisible;
        }

        // Bottom padding is applied except in the history detail layer, capped at the view height
        // by clampPadding.
        if (markersDisplayingType != MapLayer.ORDERS_HISTORY_DETAIL) {
            googleMap.setPadding(0, 0, 0, clampPadding(bottomPadding));
        }
        // The gate closes here and reopens in both animation callbacks, or straight after an
        // instant move.
        cameraReady = false;
        LatLng point;
        // With coordinate correction, the camera target is shifted so that the given point lands
        // under the pin; the ripple and departure-with-crews layers center the point exactly.
        if (shouldUseCoordinatesCorrection && markersDisplayingType != MapLayer.RIPPLE_ANIMATION &&
                markersDisplayingType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            // With lower false, the latitude gap between the pin row and the camera center is
            // subtracted, placing the target that far south of the point; getPinPosition adds the
            // same gap back.
            GeoPosition adjustedPoint = getPinAdjustedPoint(center, googleMap.getCameraPosition().zoom, false);
            point = new LatLng(adjustedPoint.getLatitude(), adjustedPoint.getLongitude());
        } else {
            point = new LatLng(center.getLatitude(), center.getLongitude());
        }

        CameraUpdate update = CameraUpdateFactory.newLatLng(point);

        if (animate) {
            if (googleMap != null) {
                // A 500 ms animation; cancel and finish both reopen the gate, so an interrupted
                // move does not leave it shut.
                googleMap.animateCamera(update, 500, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        cameraReady = true;
                    }

                    @Override
                    public void onFinish() {
                        cameraReady = true;
                    }
                });
            }
        }

        else {
            if (googleMap != null) {
                googleMap.moveCamera(update);
                // moveCamera completes at once, so the gate reopens immediately.
                cameraReady = true;
            }
        }


    }

    @Override
    public void startRippleAnimation() {
        // Places a circle on the current order's first route point; its radius grows while its
        // fill colour pulses.
        if (googleMap == null) {
            return;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            AddressItem addrI = order.getFirstRoutePoint();

            // An address without a location is replaced by a new AddressItem built from it, and
            // that new item receives the default coordinates.
            if (addrI != null && !addrI.hasLocation()) {
                addrI = new AddressItem(addrI);
                setDefaultCoordinates(addrI);
            }

            if (addrI != null && addrI.hasLocation()) {
                addressPoint = new GeoPosition(addrI.getLatitude(), addrI.getLongitude());

                LatLng point = new LatLng(addrI.getLatitude(), addrI.getLongitude());

                // The ground distance across a 380 px span becomes the circle's final radius, so
                // the ring ends at the same on-screen size at any zoom.
                float screenWidth = getScreenWidthInMeters();

                CircleOptions circleOptions = createCircleOptions(point);

                Circle circle = googleMap.addCircle(circleOptions);
                circles.add(circle);

                // The animator runs from its third argument to its second, so the radius grows
                // from 0 to screenWidth over 7 s.
                animateCircleRadius(circle, screenWidth, 0.0);

                // The colour pulse lasts 5.5 s and then removes the circle from the map and from
                // circles.
                pulseCircle(circle);
            }
        }
    }

    /**
     * Zoom preferences are set only when settings clamp the zoom; the camera then jumps to the
     * configured zoom in every case.
     */
    protected void applyZoomLimits() {
        // Проверяем запрет на отдаление
        if (MapSettings.getInstance().isClamped()) {
            int minZoom = MapSettings.getInstance().getMinZoom();
            int maxZoom = MapSettings.getInstance().getMaxZoom();

            if (googleMap != null) {
                googleMap.setMinZoomPreference(minZoom);
                googleMap.setMaxZoomPreference(maxZoom);
            }
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(MapSettings.getInstance().getZoom());

        if (googleMap != null) {
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Перемещает карту на выбранную точку с зумом.
     */
    @Override
    public void moveMapToPointWithFlag(GeoPosition center, boolean animate) {
        if (googleMap == null)
            return;

        // An animated call targets the configured zoom, while a non-animated one keeps the current
        // camera zoom.
        float zoom = animate ? MapSettings.getInstance().getZoom() : googleMap.getCameraPosition().zoom;

        // Above zoom 13, and only if no zoom is already pending, a chain of zoom animations starts
        // after 750 ms; otherwise the camera just moves to the point and the flag is cleared.
        if (zoom > 13 && !needZoomOnMap) {
            needZoomOnMap = true;
            // For example, a configured zoom of 15 in the ripple layer then steps 15, 14.96,
            // 14.92, … in 2 s animations, roughly 50 of them, until the zoom is no longer above
            // 13.
            new Handler().postDelayed(() -> animateZoomDelayed(center, zoom), 750L);

        } else {
            moveMapToPoint(center, true);
            needZoomOnMap = false;
        }
    }

    @Override
    public void stopMapAnimation() {
        // Stopping the animation fires the active CancelableCallback's onCancel, which clears
        // needZoomOnMap in animateZoomChain; it is cleared here as well.
        if (googleMap != null) {
            googleMap.stopAnimation();
        }

        needZoomOnMap = false;
    }

    @Override
    public void stopFollowing() {
    }

    @Override
    public GeoPosition toMapPoint(double x, double y) {
        // The screen y is moved up by the road-event offset and clamped at 0 before projecting;
        // for example y 100 with a 40 px offset projects row 60.
        y -= (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        if (googleMap != null) {
            Point screenPoint = new Point((int) x, (int) Math.max(y, 0.0));
            LatLng mapPoint = googleMap.getProjection().fromScreenLocation(screenPoint);

            return new GeoPosition(mapPoint.latitude, mapPoint.longitude);
        }
        return null;
    }

    @Override
    protected void setMapCenter(GeoPosition center) {
    }

    @Override
    public void onGeocodingFinished(GeoPosition point) {
        if (googleMap != null) {
            googleMap.stopAnimation();

            // The gate stays closed during the stepping and is reopened by the step callbacks or
            // once the target is reached.
            cameraReady = false;

            // Приближение камеры
            float distanceStep;
            float finalZoom = MapSettings.getInstance().getZoom();
            int delayMillis;

            if (finalZoom == googleMap.getCameraPosition().zoom) {
                delayMillis = 30;
            } else {
                delayMillis = 100;
            }

            // For example, 100 ms ticks give a step of 10 zoom levels and 30 ms ticks give 3.
            distanceStep = (float) delayMillis / 10;

            // Анимируем переход камеры к заданной цели по шагам
            if (timeoutDisposable != null)
                timeoutDisposable.dispose();
            // Starts without delay; the earlier ticker is disposed first so two step sequences
            // never overlap.
            timeoutDisposable = Flowable.interval(0L, delayMillis, TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aShort -> animateZoomStep(point, finalZoom, distanceStep, delayMillis, aShort));
        }
    }

    /**
     * Returns opacity 1 before the map exists. A preselected crew in the crews layer is dimmed
     * only while a retry is available. Other markers are dimmed when they are neither an order
     * crew nor free: 0.5 with the Google provider and 0.65 otherwise.
     */
    protected float getMarkerAlpha(MapMarkerDescriptor markerInfo) {
        // Не устанавливать прозрачность, если карта не готова
        if (!isMapReady())
            return 1f;

        if (isCrewsLayer() && isPreselectedCrewMarker(markerInfo)) {
            if (OrderManager.getInstance().isRetryAvailable()) {
                return mapType != MapSettings.MapProvider.GOOGLE ? 0.65f : 0.5f;
            } else {
                return 1f;
            }
        }

        return !isOrderCrew(markerInfo.getMarkerType().intValue()) && !markerInfo.isFree()
                ? (mapType == MapSettings.MapProvider.GOOGLE ? 0.5f : 0.65f)
                : 1f;
    }

    /**
     * Animates the fill colour between the two accent colours through argbEvaluator over 5.5 s; on
     * end or cancel the circle leaves both the circles list and the map.
     */
    public void pulseCircle(Circle circle) {
        ValueAnimator pulseAnimator = new ValueAnimator();
        pulseAnimator.setIntValues(accentTrackColor, accentTrackColorLight);
        pulseAnimator.setEvaluator(argbEvaluator);
        pulseAnimator.addUpdateListener(animator -> setCircleFillColor(circle, animator));
        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                circles.remove(circle);
                circle.remove();

                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (circle != null) {
                    circles.remove(circle);
                    circle.remove();
                }

                super.onAnimationEnd(animation);
            }
        });
        pulseAnimator.setDuration(5500L);
        pulseAnimator.start();
    }

    /**
     * Measures the latitude at the pin's screen spot (horizontal center, pin top-margin row)
     * against the camera target, then shifts pinPosition by that gap, subtracting it unless lower
     * is true. The gap is read from the current projection. Example: a pin-row latitude of 55.760
     * and a target of 55.750 give a gap of 0.010, so a point at 55.700 becomes 55.690 when lower
     * is false.
     */
    protected GeoPosition getPinAdjustedPoint(GeoPosition pinPosition, double zoom, boolean lower) {
        if (googleMap == null) {
            return pinPosition;
        }

        int pinViewHeight = getPinViewTopMarginPx();

        int half = getWidth() / 2;

        Point point = new Point(half, pinViewHeight);

        LatLng latLng = googleMap.getProjection().fromScreenLocation(point);

        LatLng center = googleMap.getCameraPosition().target;

        double latDiff = Math.abs(latLng.latitude - center.latitude);
        GeoPosition result = new GeoPosition();
        result.setLongitude(pinPosition.getLongitude());
        result.setLatitude(pinPosition.getLatitude() - (lower ? -latDiff : latDiff));

        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The last event is kept for getClickPoint.
        this.touchEvent = event;
        int action = (event.getAction() & MotionEvent.ACTION_MASK);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A first finger posts restoreMapGestures 100 ms later, which turns map scrolling
                // back on.
                scheduleTouchRelease();
                touchCount = 1;
                needToAnimateAfterGeocodingFlag = true;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns scrolling off and cancels the pending restore.
                // disableMapGestures clears needToAnimateAfterGeocodingFlag, so the check below
                // lets touchCount increase here.
                disableMapGestures();

                if (!needToAnimateAfterGeocodingFlag)
                    touchCount++;

                break;

            case MotionEvent.ACTION_POINTER_UP:
                // -1 tells the two-finger callback to take a fresh baseline instead of zooming
                // from a stale finger distance.
                startZoom = -1.0F;
                scheduleTouchRelease();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the last finger resets the count and re-enables gestureDetector for the
                // next touch.
                touchCount = 0;
                notifyPreScreenAction();
                needToAnimateAfterGeocodingFlag = true;
                mapReady = true;
                startZoom = -1.0F;
                break;
        }

        // gestureDetector sees events only outside a multi-finger gesture and before any onMove
        // pinch.
        if (needToAnimateAfterGeocodingFlag && !touchZoomInProgress && gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        // With two or more fingers, the marker provider's gesture is cancelled and the zoom
        // handler consumes the event; super is not called, so the map receives no multi-touch
        // events.
        if (touchCount > 1 && zoomGestureHandler != null) {
            if (mapMarkerProvider != null) {
                mapMarkerProvider.cancel();
            }
            return zoomGestureHandler.handleTouch(event);
        }

        // Single-finger events reach mapMarkerProvider and then the map through super.
        if (touchCount < 2 && mapMarkerProvider != null) {
            mapMarkerProvider.onTouch(event);
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void cancelAnimators() {
        // The pending camera-idle publication is dropped before the base class cancels its
        // animators.
        cancelPendingUpdates();
        super.cancelAnimators();
    }

    /**
     * The animator is built from endRadius to startRadius, so startRadius is where the circle ends
     * up.
     */
    public void animateCircleRadius(final Circle circle, double startRadius,
                                    double endRadius) {
        // Initialize a value animator to handle the animation
        ValueAnimator animation = ValueAnimator.ofFloat((float) endRadius,
                (float) startRadius);

        // Apply update listener (executed on each frame of the animation)
        animation.addUpdateListener(valueAnimator -> setCircleRadius(circle, valueAnimator));

        // Configure the duration of the animation
        animation.setDuration(7000L);

        // Start the animation
        animation.start();

    }

    @Override
    public void onDestroyMap() {
        // Overlays and tickers are cleared before clearMap nulls googleMap, because several clear
        // methods skip removal when googleMap is null; the calls after clear(true) repeat its
        // steps and each is safe to repeat.
        stopRippleAnimation();
        clear(true);
        clearTrackPolylines();
        cancelRouteUpdate();
        cancelRouteDisposable();
        clearRoutePolylines();
        clearTrackPolyline();
        clearBalancedTrack();
        clearRoutePolyline();
        clearOrderRoutePolyline();
        clearAnimatedTrack();
        if (crewPositionSubscription != null)
            crewPositionSubscription.dispose();
        if (timeoutDisposable != null)
            timeoutDisposable.dispose();
        // Reopens the gate in case a camera move was cut off by destruction.
        cameraReady = true;
        clearMap();
        super.onDestroyMap();
    }

    @Override
    public void initMapView() {
        // The map fragment is attached only when the context is an AppCompatActivity; otherwise
        // googleMap stays null and the map methods return early.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_google, this, true);
        if (getContext() != null && getContext() instanceof AppCompatActivity) {
            SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();

            ((AppCompatActivity) getContext())
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.google_map_container, supportMapFragment)
                    .commit();

            // The map is delivered asynchronously; all further setup, including super.initMapView,
            // happens in onMapReady.
            supportMapFragment.getMapAsync(googleMap -> onMapReady(googleMap));
        }
    }

    @Override
    public void onMapPaused() {
    }

    @Override
    public GeoPosition getCurrentPosition() {
        // Returns null without a map; with coordinate correction, the camera target is shifted
        // back with lower true to the point under the pin.
        GeoPosition currentPosition = new GeoPosition();
        if (googleMap != null) {
            LatLng point = googleMap.getCameraPosition().target;
            if (shouldUseCoordinatesCorrection) {
                currentPosition.setLatitude(point.latitude);
                currentPosition.setLongitude(googleMap.getCameraPosition().target.longitude);
                currentPosition = getPinAdjustedPoint(currentPosition, googleMap.getCameraPosition().zoom, true);
            } else {
                currentPosition.setLatitude(point.latitude);
                currentPosition.setLongitude(googleMap.getCameraPosition().target.longitude);
            }
        } else {
            return null;
        }
        return currentPosition;
    }

    @Override
    public float getCurrentZoom() {
        if (googleMap != null) {
            return googleMap.getCameraPosition().zoom;
        }

        // -1 signals that no map exists yet.
        return -1.0F;
    }

    @Override
    protected LatLng getMapCurrentPoint() {

        // Projects the middle of the current touch to map coordinates; returns null without a map
        // or a middle point.
        Point centralPoint = getTouchEventMiddlePoint();

        if (googleMap != null && centralPoint != null) {
            return googleMap.getProjection().fromScreenLocation(centralPoint);
        }

        return null;
    }

    @Override
    public GeoPosition getPinPosition() {
        // Before the map exists, the initial position is reported. Afterwards the camera target is
        // always shifted by the pin gap, whether or not coordinate correction is on.
        GeoPosition result;
        if (googleMap == null) {
            result = mapInitialPosition;
        } else {
            result = getPinAdjustedPoint(new GeoPosition(googleMap.getCameraPosition().target.latitude,
                    googleMap.getCameraPosition().target.longitude), googleMap.getCameraPosition().zoom, true);
        }
        return result;
    }

    /**
     * Hook called from onMapReady before the zoom limits and gestures are configured; empty here.
     */
    protected void onMapLoaded(GoogleMap googleMap) {

    }

    @Override
    public void onMapResumed() {
    }

    @Override
    protected void showMarkers(List<MapMarkerDescriptor> markers, boolean clear) {

        // A null list or the clear flag removes every marker; a null list then ends the call.
        if (markers == null || clear)
            removeAllMarkers();

        if (this.googleMap == null || markers == null) {
            return;
        }

        // Stale markers go first, so findMarkerForInfo below can match only markers that are kept.
        removeStaleMarkers(markers);

        // Route overlays whose order data changed are removed before route descriptors in this
        // list can draw them again.
        refreshOverlays();

        // Sorts the caller's list in place; this order sets the staggered start times below.
        Collections.sort(markers, CrewMarkerFactory.comparator());

        Marker marker;
        // First key-point time of the previously added marker, used to delay each following new
        // marker's animation.
        Calendar lastTime = null;
        for (MapMarkerDescriptor markerInfo : markers) {
            // Null entries are skipped; a disabled entry that is a MapRouteDescriptor is drawn as
            // a route instead of a marker, and any other disabled entry is skipped.
            if (markerInfo == null || !markerInfo.isEnabled()) {

                if (markerInfo == null || markerInfo.isEnabled()) {
                    continue;
                }

                if (markerInfo instanceof MapRouteDescriptor) {
                    MapRouteDescriptor mapRouteDescriptor = (MapRouteDescriptor) markerInfo;
                    handleRouteDescriptor(mapRouteDescriptor);
                    continue;
                }

                continue;
            }

            marker = findMarkerForInfo(markerInfo);

            if (marker != null) {
                // Only positive marker types get dimming; negative ones keep full opacity.
                if (markerInfo.getMarkerType() > 0) {
                    marker.setAlpha(getMarkerAlpha(markerInfo));
                }
            }

            if (marker == null) {

                MarkerOptions markerOptions = createMarkerOptions(markerInfo);

                marker = this.googleMap.addMarker(markerOptions);

                if (marker != null) {
                    if (markerInfo.getMarkerType() > 0) {
                        marker.setAlpha(getMarkerAlpha(markerInfo));
                    }

                    // Type -108 draws at z-index 6 and other negative types at 5, both above
                    // markers left at the default.
                    if (markerInfo.getMarkerType() == -108) {
                        marker.setZIndex(6.0F);
                    } else if (markerInfo.getMarkerType() < 0) {
                        marker.setZIndex(5.0F);
                    }

                    markerInfos.put(marker, markerInfo);

                    // User and departure markers are anchored at 75% of their height so the lower
                    // part touches the point; all others are centered.
                    if (!isUserOrDepartureMarker(markerInfo)) {
                        marker.setAnchor(0.5f, 0.5f);
                    } else {
                        marker.setAnchor(0.5f, 0.75f);
                    }

                    // The first new marker animates at once. Each later one waits for the gap
                    // between its first key-point time and the previous one, never below 0; for
                    // example times t and t + 2500 ms delay the second marker by 2500 ms. A marker
                    // without key points is not scheduled and leaves lastTime unchanged.
                    if (lastTime == null) {
                        scheduleMarkerAnimation(marker, 0L);
                        KeyPoint newPoint = markerInfo.getKeyPoints().peek();
                        if (newPoint != null) {
                            lastTime = newPoint.getCalendar();
                        }
                    } else {
                        KeyPoint newPoint = markerInfo.getKeyPoints().peek();

                        if (newPoint != null) {
                            Calendar newTime = newPoint.getCalendar();

                            long diff = Math.max(newTime.getTimeInMillis() - lastTime.getTimeInMillis(), 0L);
                            scheduleMarkerAnimation(marker, diff);
                            lastTime = newTime;
                        }
                    }
                }
            } else {

                // For a flagged order, an existing marker's icon is rebuilt from a fresh view that
                // reflects its current highlight state.
                if (OrderManager.getInstance().isOrderFlagged() && (markerInfos.get(marker) != null)) {
                    MarkerCustomView markerView = createMarkerView(markerInfo, isMarkerHighlighted(markerInfo));

                    if (markerView != null) {

                        Bitmap bitmap = BitmapUtils.viewToBitmap(markerView);
                        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);

                        marker.setIcon(icon);
                    }
                }

                // Moving markers take the new key points and continue animating; type 0 jumps
                // straight to its new position.
                if (markerInfo.getMarkerType() != 0) {
                    updateMarkerInfo(marker, markerInfo);
                    animateMarker(marker);
                } else {
                    setMarkerPosition(marker, markerInfo.getPosition());
                }
            }

        }
    }

    @Override
    protected void stopRippleAnimation() {
        if (!circles.isEmpty()) {
            // circles is a CopyOnWriteArrayList, so this loop reads a snapshot and is not
            // disturbed when pulseCircle's listeners remove circles at the same time.
            for (Circle circle : circles) {
                if (circle != null)
                    circle.remove();
            }
        }
        circles.clear();
    }

    /**
     * Caps padding at the view height; for example height 1200 and padding 1500 give 1200, and
     * before layout, when the height is 0, the padding becomes 0.
     */
    private int clampPadding(int padding) {
        return Math.min(getHeight(), padding);
    }

    /**
     * Starts a zoom-in toward the target on a 5 ms ticker with scrolling turned off; any previous
     * ticker is disposed first so only one runs.
     */
    private void startMapScrolling(final LatLng cameraTarget, final int maxZoom) {

        if (crewPositionSubscription != null && !crewPositionSubscription.isDisposed())
            crewPositionSubscription.dispose();

        if (googleMap != null) {
            lastZoom = googleMap.getCameraPosition().zoom;
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
        }

        crewPositionSubscription = Flowable.interval(0L, 5L, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aShort -> stepMapScroll(cameraTarget, maxZoom, aShort));
    }

    /**
     * Сдвигает камеру к точке с небольшим приближением за один шаг
     */
    private void stepMapScroll(final LatLng cameraTarget, final int maxZoom, Long counter) throws Exception {
        // Each tick zooms in by 0.02 and recenters so the target stays under the pin, until the
        // zoom reaches 1.125 × lastZoom or the next step would reach maxZoom; for example, from 14
        // it stops near 15.75 after about 88 ticks.
        if (cameraTarget != null && googleMap != null && googleMap.getCameraPosition().zoom < lastZoom * 1.125F &&
                (googleMap.getCameraPosition().zoom + 0.02f) < maxZoom) {
            GeoPosition adjustedPoint =
                    getPinAdjustedPoint(new GeoPosition(cameraTarget.latitude, cameraTarget.longitude),
                            googleMap.getCameraPosition().zoom + 0.02f, false);

            double zoom = googleMap.getCameraPosition().zoom + 0.02f;

            LatLng pinPoint = new LatLng(adjustedPoint.getLatitude(), adjustedPoint.getLongitude());
            CameraUpdate update;
            // The step is capped at maxZoom so the last tick cannot overshoot.
            update = CameraUpdateFactory.newLatLngZoom(pinPoint, (float) Math.min(zoom, maxZoom));

            googleMap.moveCamera(update);
        } else if (googleMap != null) {
            // Once the target zoom is reached, the ticker disposes itself, padding returns to
            // normal, scrolling is restored after 100 ms and the gate reopens.
            crewPositionSubscription.dispose();
            googleMap.setPadding(0, 0, 0, clampPadding(bottomPadding));

            scheduleTouchRelease();
            cameraReady = true;
        }
    }

    /**
     * Collects markers to remove in a separate list and removes them after the loop, because
     * removing from markerInfos while iterating its keySet would throw
     * ConcurrentModificationException.
     */
    private void removeStaleMarkers(List<MapMarkerDescriptor> newMarkerInfos) {

        List<Marker> obsoleteMarkers = new ArrayList<>();

        // remove stale markers
        for (Marker aMarker : markerInfos.keySet()) {
            if (aMarker == null)
                continue;

            MapMarkerDescriptor existingInfo = markerInfos.get(aMarker);

            // Entries without a descriptor or position are kept untouched.
            if (existingInfo == null || existingInfo.getPosition() == null)
                continue;

            // The two containsMarker calls reduce to one: a marker can be kept only if its
            // descriptor is still in the list and either its type is negative or it sits where the
            // same-position new descriptor expects. Every other marker falls through to removal at
            // the end of the loop.
            if (containsMarker(newMarkerInfos, existingInfo) && (existingInfo.getMarkerType() < 0
                    || containsMarker(newMarkerInfos, existingInfo)
                    && isSameMarkerPosition(aMarker, findSameIdInfo(existingInfo, newMarkerInfos), existingInfo))) {

                // Positive types are kept while their highlight state equals
                // needCheckAllPointVisible; otherwise they are removed so they come back with the
                // matching icon.
                if (existingInfo.getMarkerType() > 0) {
                    if (needCheckAllPointVisible == isMarkerHighlighted(existingInfo))
                        continue;
                } else if (existingInfo.getMarkerType() == 0) {
                    continue;
                } else {
                    // Negative types are compared with the first new descriptor of the same type.
                    MapMarkerDescriptor newMarkerInfo = findMarkerById(existingInfo.getMarkerType(), newMarkerInfos);
                    int position = existingInfo.getMarkerType();

                    if (position == -108) {
                        // Type -108 survives only in the stops-and-buses layer.
                        if (markersDisplayingType == MapLayer.STOPS_BUSES_ADDRESSES && containsMarker(newMarkerInfos, existingInfo))
                            continue;
                    } else if (position == -105) {
                        // Type -105 is kept while the repository is not ready and the current time
                        // lies between its start and end; otherwise the ready flag is reset and
                        // the marker removed.
                        if (!StateRepository.getInstance().isReady() &&
                                isNowBetween(existingInfo.getStartTime(), existingInfo.getEndTime()))
                            continue;

                        StateRepository.getInstance().setReady(false);
                    } else {
                        // In this switch, break leads to removal at the end of the loop and
                        // continue keeps the marker.
                        switch (position) {
                            case -103:
                                // Outside the five listed layers, type -103 is removed; inside
                                // them it is removed when the new descriptor differs or the
                                // highlight state changed, and kept otherwise.
                                if (markersDisplayingType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS &&
                                        markersDisplayingType != MapLayer.MAIN_SCREEN_CREWS &&
                                        markersDisplayingType != MapLayer.RIPPLE_ANIMATION &&
                                        markersDisplayingType != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS &&
                                        markersDisplayingType != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                    break;
                                }
                                if (!isSameMarker(existingInfo, newMarkerInfo)) {
                                    obsoleteMarkers.add(aMarker);
                                }
                                if (needCheckAllPointVisible != isMarkerHighlighted(existingInfo))
                                    break;
                                continue;

                            case -102:
                                // Type -102 is removed when it is missing from the new list or
                                // when the new descriptor of this type has moved.
                                if (!containsMarker(newMarkerInfos, existingInfo) || newMarkerInfo != null
                                        && !GeoUtils.sameLatLng(newMarkerInfo.getPosition(), existingInfo.getPosition()))
                                    break;
                                continue;

                            case -101:
                                // On the main screen, type -101 is kept only while the new
                                // descriptor is the same marker.
                                if (markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS) {
                                    if (!isSameMarker(existingInfo, newMarkerInfo))
                                        break;
                                    continue;
                                }
                                // The pre-screen layer, and any layer outside the four listed,
                                // removes -101; inside them it is removed when the new descriptor
                                // differs or the highlight state changed.
                                if (markersDisplayingType == MapLayer.PRE_SCREEN_CREWS ||
                                        markersDisplayingType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS &&
                                        markersDisplayingType != MapLayer.RIPPLE_ANIMATION &&
                                        markersDisplayingType != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS &&
                                        markersDisplayingType != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                    break;
                                }
                                if (!isSameMarker(existingInfo, newMarkerInfo)) {
                                    obsoleteMarkers.add(aMarker);
                                }
                                if (needCheckAllPointVisible != isMarkerHighlighted(existingInfo))
                                    break;
                                continue;

                            case -100:
                                // Type -100 is removed when its state changed or the new
                                // descriptor differs.
                                if (newMarkerInfo != null && existingInfo.getState() != newMarkerInfo.getState()
                                        || !isSameMarker(existingInfo, newMarkerInfo))
                                    break;
                                // On the main screen it survives only if both descriptors carry
                                // the same non-null group tag.
                                if (markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS) {
                                    Integer newGroupId = getMarkerTag(newMarkerInfo);
                                    Integer oldGroupId = getMarkerTag(existingInfo);
                                    if (newGroupId == null || oldGroupId == null || !newGroupId.equals(oldGroupId))
                                        break;
                                    continue;
                                }
                                // Elsewhere it follows the same four-layer rule as -101.
                                if (markersDisplayingType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS &&
                                        markersDisplayingType != MapLayer.RIPPLE_ANIMATION &&
                                        markersDisplayingType != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS &&
                                        markersDisplayingType != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                    break;
                                }
                                if (!isSameMarker(existingInfo, newMarkerInfo)) {
                                    obsoleteMarkers.add(aMarker);
                                }
                                if (needCheckAllPointVisible != isMarkerHighlighted(existingInfo))
                                    break;
                                continue;

                            default:
                                // Other negative types are kept.
                                continue;
                        }
                    }
                }
            }

            // Reached by every marker that no continue kept.
            obsoleteMarkers.add(aMarker);
        }
        // remove from the map
        for (Marker obsoleteMarker : obsoleteMarkers) {
            // Each marker leaves both the map and the descriptor map.
            markerInfos.remove(obsoleteMarker);
            obsoleteMarker.remove();
        }
    }

    /**
     * Measures the ground distance across a 380 px span, 190 px either side of the top row's
     * horizontal center, rather than the full screen width; returns 0 without a map.
     */
    private float getScreenWidthInMeters() {
        if (googleMap != null) {
            Point leftScreenPoint = new Point(DisplayUtils.getScreenWidth() / 2 - 190, 0);
            Point rightScreenPoint = new Point(DisplayUtils.getScreenWidth() / 2 + 190, 0);

            LatLng leftScreenLatLng = googleMap.getProjection().fromScreenLocation(leftScreenPoint);
            LatLng rightScreenLatLng = googleMap.getProjection().fromScreenLocation(rightScreenPoint);

            float[] distance = new float[1];
            Location.distanceBetween(leftScreenLatLng.latitude, leftScreenLatLng.longitude,
                    rightScreenLatLng.latitude, rightScreenLatLng.longitude, distance);

            return distance[0];
        }
        return 0.0F;
    }

    /**
     * Despite the name, the match is by equal position: the first new descriptor whose position
     * equals o's is returned.
     */
    private MapMarkerDescriptor findSameIdInfo(MapMarkerDescriptor o, List<MapMarkerDescriptor> newMarkerInfos) {

        if (newMarkerInfos == null || newMarkerInfos.isEmpty() || o == null) {
            return null;
        }

        for (MapMarkerDescriptor newMarkerInfo : newMarkerInfos) {
            if (newMarkerInfo.getPosition().equals(o.getPosition())) {
                return newMarkerInfo;

            }
        }
        return null;
    }

    /**
     * markerInfos keeps the first descriptor object it stored, so new key points are copied into
     * it; animateMarker reads the queue from that stored object.
     */
    private void updateMarkerInfo(Marker marker, MapMarkerDescriptor newInfo) {

        MapMarkerDescriptor oldInfo = markerInfos.get(marker);

        if (oldInfo != null && oldInfo != newInfo) {
            oldInfo.setKeyPoints(newInfo.getKeyPoints());
        }
    }

    /**
     * Linear search over markerInfos. A stored non-negative type matches by equal type. A stored
     * negative type matches: by type when the incoming descriptor is a user or departure marker,
     * by descriptor position for -102, and otherwise by the marker's current on-map position,
     * which moves while the marker is animated.
     */
    private Marker findMarkerForInfo(MapMarkerDescriptor markerInfo) {
        if (markerInfo != null) {
            for (Marker marker : markerInfos.keySet()) {
                MapMarkerDescriptor existingInfo = markerInfos.get(marker);
                if (existingInfo != null && existingInfo.getPosition() != null) {
                    Integer position = existingInfo.getMarkerType();
                    if (position.intValue() >= 0) {
                        if (markerInfo.getMarkerType() != null && markerInfo.getMarkerType().equals(position)) {
                            return marker;
                        }
                        continue;
                    }
                    if (position.intValue() < 0) {
                        if (isUserOrDepartureMarker(markerInfo)) {
                            if (markerInfo.getMarkerType() != null && markerInfo.getMarkerType().equals(position)) {
                                return marker;
                            }
                            continue;
                        }
                        if (position.intValue() == -102) {
                            if (GeoUtils.sameLatLng(markerInfo.getPosition(), existingInfo.getPosition())) {
                                return marker;
                            }
                            continue;
                        }
                        if (GeoUtils.sameLatLng(markerInfo.getPosition(), marker.getPosition())) {
                            return marker;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each block removes one overlay once the order data it was drawn for no longer matches; a
     * removed overlay can then be redrawn by the next matching route descriptor.
     */
    private void refreshOverlays() {
        if (googleMap == null) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();

        Order order = orderManager.getCurrentOrder();

        GeoPosition[] tariffs = null;

        // With an order, its assigned crews are compared; without one, the manager's pending
        // tariffs are.
        if (order != null)
            tariffs = order.getAssignedCrews();
        else {
            tariffs = orderManager.getPendingTariffs();
        }

        boolean autoAccept = order != null && order.isAutoAccepted();

        // The history track goes when its points no longer match those crews, on auto-accept, or
        // when the order track should not show. It also goes, whether or not one is drawn, for
        // bus, delivery or partner crews, for an order with pending crews, and in the pre-screen
        // and order-edit layers.
        if (historyRoute != null &&
                (tariffs == null || tariffs.length == 0 || orderManager.isTariffsChanged(historyRoute.getPoints(), tariffs) || autoAccept || !shouldShowOrderTrack())
                || CrewManager.getInstance().isBusesCrew()
                || CrewManager.getInstance().isDeliveryCrew()
                || CrewManager.getInstance().isPartnerCrew()
                || (order != null && order.getPendingCrews() != null && order.getPendingCrews().length > 0)
                || markersDisplayingType == MapLayer.PRE_SCREEN_CREWS || markersDisplayingType == MapLayer.ORDER_EDIT) {

            // Clear the history track polylines
            cancelRouteDisposable();
            removeRouteSegments(true);
            clearTrackPolyline();
            historyRoute = null;
        }

        GeoPosition[] paintedTariffs = null;
        if (order != null)
            paintedTariffs = order.getAvailableCrews(false);

        boolean isConfirm = order != null && order.isPendingConfirm();

        // The departure route goes when the order has no available crews, awaits confirmation, or
        // its crews differ from the drawn points.
        if (departureRoute != null && routePolyline != null && (paintedTariffs == null || paintedTariffs.length == 0
                || isConfirm || orderManager.isTariffsChanged(departureRoute.getPoints(), paintedTariffs))) {
            routePolyline.remove();
            departureRoute = null;
            routePolyline = null;
        }

        GeoPosition[] pendingTariffs = null;
        if (order != null)
            pendingTariffs = order.getPendingCrews();


        // The arrival route goes when pending crews are missing or changed, and always in the
        // order-edit and chat layers.
        if (arrivalRoute != null && orderRoutePolyline != null &&
                ((pendingTariffs == null || pendingTariffs.length == 0 || orderManager.isTariffsChanged(arrivalRoute.getPoints(), pendingTariffs))
                        || markersDisplayingType == MapLayer.ORDER_EDIT || markersDisplayingType == MapLayer.CHAT
                )) {

            orderRoutePolyline.remove();
            arrivalRoute = null;
            orderRoutePolyline = null;
        }

        if (order != null) {
            boolean hasPendingCrews = orderManager.hasValidLocation() && order.getPendingCrews() != null
                    && order.getPendingCrews().length != 0;

            // The animated route and its background line go when the location is invalid, no crews
            // are pending, or the pending crews differ from the drawn route; clearing
            // currentOrderRoute allows a new route to be drawn.
            if (!hasPendingCrews || currentOrderRoute != null
                    && orderManager.isTariffsChanged(currentOrderRoute.getPoints(), order.getPendingCrews())) {

                cancelRouteUpdate();
                clearTrackPolylines();

                if (animatedTrackPolyline != null) {
                    animatedTrackPolyline.remove();
                    animatedTrackPolyline = null;
                }

                currentOrderRoute = null;
            }
        }

        if (pendingTrack != null && orderTrackPolyline != null) {

            Route curRoute = RouteManager.getInstance().getCurrentRoute();
            // A missing current route counts as id 0.
            long currentRouteId = curRoute != null ? curRoute.getId() : 0L;

            // The bus track survives only while a bus route is active, the layer is
            // stops-and-buses, and the current route id equals the stored timestamp.
            if (pendingTrack != null &&
                    (!RouteManager.getInstance().isBusRouteActive() ||
                            markersDisplayingType != MapLayer.STOPS_BUSES_ADDRESSES ||
                            currentRouteId != lastUserInteractionMillis)) {

                clearBalancedTrack();
            }
        }
    }

    private void clearMap() {
        // Removes every overlay at once; after this, the methods that check googleMap for null do
        // nothing.
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
    }

    private void clearAnimatedTrack() {
        if (animatedTrackPolyline != null) {
            animatedTrackPolyline.remove();
            animatedTrackPolyline = null;
        }
    }

    /**
     * Removes every marker from the map and forgets them all, so the next showMarkers adds fresh
     * markers.
     */
    private void removeAllMarkers() {
        for (Marker marker : markerInfos.keySet()) {
            marker.remove();
        }

        markerInfos.clear();
    }

    private void clearTrackPolylines() {
        if (!trackPolylines.isEmpty() && googleMap != null) {
            for (Polyline polyline : trackPolylines) {
                if (polyline != null) polyline.remove();
            }
        }
        trackPolylines.clear();
    }

    /**
     * Also forgets currentOrderRoute, which together with the empty list lets setOrderRoute draw
     * again.
     */
    private void clearRoutePolylines() {
        if (googleMap != null && !routePolylines.isEmpty()) {
            for (Polyline polyline : routePolylines) {
                if (polyline != null)
                    polyline.remove();
            }
        }
        routePolylines.clear();
        currentOrderRoute = null;
    }

    /**
     * Pinch zoom for two fingers. startZoom holds the previous finger distance, with -1 meaning
     * that no baseline exists yet.
     */
    private void initGestureListener() {
        // Initialize the zoom gesture handler with a callback
        zoomGestureHandler = new TwoFingerGestureDetector(
                new TwoFingerGestureDetector.GestureCallback() {
                    @Override
                    public void onGestureEnd() {
                        startZoom = -1.0F;
                        notifyPreScreenAction();
                    }

                    @Override
                    public void onGestureUpdate(TwoFingerGestureDetector.TouchState touch) {

                        // The first update after a reset only records the baseline at the end and
                        // does not zoom.
                        if (startZoom != -1.0F) {

                            // Updates closer than 40 ms to the last accepted one are dropped
                            // before the baseline moves, so the distance change carries into the
                            // next accepted update.
                            if (touch.getEventTime() - lastGeocodeMillis < 40L)
                                return;

                            lastGeocodeMillis = touch.getEventTime();

                            LatLng point;
                            // Zoom is focused on the initial camera position if there is one, else
                            // on the middle of the touch.
                            if (getInitialCameraPosition(true) != null) {
                                point = getInitialCameraPosition(true);
                            } else {
                                point = getMapCurrentPoint();
                            }

                            if (point != null && googleMap != null) {

                                Point screenPoint = googleMap.getProjection().toScreenLocation(point);

                                float zoom = zoomDelta(touch.getDistance(), startZoom);

                                // Changes under 0.01 levels, or ones that would leave the allowed
                                // range, are ignored.
                                if (isZoomAllowed(zoom) &&
                                        (zoom > 0.01f || zoom < -0.01f)) {
                                    // zoomBy with a screen focus keeps that point fixed on screen
                                    // while the zoom changes.
                                    CameraUpdate update = CameraUpdateFactory.zoomBy(zoom, screenPoint);
                                    googleMap.moveCamera(update);
                                }
                            } else if (point == null && googleMap != null) {
                                float zoom = zoomDelta(touch.getDistance(), startZoom);

                                if (isZoomAllowed(zoom) &&
                                        (zoom > 0.01f || zoom < -0.01f)) {

                                    // Without a focus point, the zoom centers on the camera
                                    // target.
                                    final CameraUpdate update = CameraUpdateFactory.zoomBy(zoom);
                                    googleMap.moveCamera(update);
                                }
                            }
                            cameraMovedByGesture = false;
                        }
                        // The baseline moves only on updates that pass the throttle.
                        startZoom = touch.getDistance();
                    }
                }
        );
    }

    /**
     * Connects mapMarkerProvider's single-finger gestures: onRelease zooms in toward a point, and
     * onMove zooms by finger distance.
     */
    private void initTouchListener() {

        mapMarkerProvider.setCallback(new TouchEventHandler.Callback() {

            @Override
            public void onReset() {
                // -1 makes the next onMove take a fresh baseline.
                startMapZoom = -1.0F;
            }

            @Override
            public void onRelease() {
                // Ignored while a programmatic camera move holds the gate.
                if (googleMap != null && cameraReady) {
                    MapSettings mapSettings = MapSettings.getInstance();
                    float zoom;

                    // The target zoom is the configured maximum when settings clamp the zoom, else
                    // the map's own maximum.
                    if (mapSettings.isClamped())
                        zoom = mapSettings.getMaxZoom();
                    else
                        zoom = googleMap.getMaxZoomLevel();

                    LatLng point = getInitialCameraPosition(false);

                    // Without an initial camera position, the touched point is used with the
                    // normal bottom padding; otherwise the pin's available height becomes the
                    // bottom padding.
                    boolean shouldUseBottomPadding = point == null;

                    if (point == null)
                        point = getClickPoint();

                    if (point != null) {
                        cameraReady = false;
                        disableMapGestures();
                        googleMap.setPadding(0, 0, 0, clampPadding(shouldUseBottomPadding ? bottomPadding : getPinAvailableHeight()));
                        // The int cast truncates the target, for example 20.5 to 20.
                        startMapScrolling(point, (int) zoom);
                        cameraMovedByGesture = false;
                    }
                }
            }

            @Override
            public void onMove(TwoFingerGestureDetector.TouchState touch) {
                // Pending follow-ups are cancelled on each move, so they fire only after the last
                // zoom step.
                touchZoomInProgress = true;
                cancelPendingUpdates();
                cancelDelayedUpdates();

                if (startMapZoom != -1.0F) {

                    // Moves closer than 75 ms to the last accepted one are ignored without moving
                    // the baseline.
                    if (touch.getEventTime() - lastGeocodeMillis < 75L)
                        return;

                    lastGeocodeMillis = touch.getEventTime();

                    LatLng point;
                    if (getInitialCameraPosition(false) != null) {
                        point = getInitialCameraPosition(false);
                    } else {
                        point = getMapCurrentPoint();
                    }

                    CameraUpdate update;
                    if (point != null && googleMap != null) {

                        Point screenPoint = googleMap.getProjection().toScreenLocation(point);

                        float zoom = zoomDelta(touch.getDistance(), startMapZoom);

                        if (isZoomAllowed(zoom) &&
                                (zoom > 0.01f || zoom < -0.01f)) {
                            // Closes the gate used by moveMapToPoint and onRelease during the
                            // short zoom animation.
                            cameraReady = false;


                            update = CameraUpdateFactory.zoomBy(zoom, screenPoint);

                            if (googleMap != null)
                                googleMap.animateCamera(update, 50, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onCancel() {
                                        scheduleQuickAction();
                                        scheduleDelayedAction();
                                    }

                                    @Override
                                    public void onFinish() {
                                        scheduleQuickAction();
                                        scheduleDelayedAction();
                                    }
                                });
                        }
                    } else if (point == null && googleMap != null) {
                        float zoom = zoomDelta(touch.getDistance(), startMapZoom);

                        if (isZoomAllowed(zoom) &&
                                (zoom > 0.01f || zoom < -0.01f)) {

                            cameraReady = false;

                            update = CameraUpdateFactory.zoomBy(zoom);

                            if (googleMap != null)
                                googleMap.animateCamera(update, 50, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onCancel() {
                                        scheduleQuickAction();
                                        scheduleDelayedAction();
                                    }

                                    @Override
                                    public void onFinish() {
                                        scheduleQuickAction();
                                        scheduleDelayedAction();
                                    }
                                });
                        }
                    }
                }

                // Every move updates the baseline, even when no zoom was applied.
                startMapZoom = touch.getDistance();
            }
        });
    }

    /**
     * Logarithm of the distance ratio in base 1.55. For example, fingers moving from 200 to 310 px
     * give +1 level, and from 310 to 200 px give −1. A zero start distance yields an infinite or
     * NaN delta, which isZoomAllowed rejects because its comparisons fail.
     */
    private float zoomDelta(float currentDistance, float startDistance) {
        return (float) (Math.log(currentDistance / startDistance) / Math.log(1.5499999523162842));
    }

    private boolean isAllPointsVisible(GeoPosition[] points) {
        // Returns false until the user has interacted, without a map, or with no points.
        if (userInteractionFlag && googleMap != null && points != null && points.length > 0) {

            Point topLeft = new Point(0, 0);
            Point topRight = new Point(DisplayUtils.getScreenWidth(), 0);
            // The bottom corners sit above bottomPadding, so points hidden behind bottom panels
            // count as not visible.
            Point bottomLeft = new Point(0, DisplayUtils.getScreenHeight() - bottomPadding);
            Point bottomRight = new Point(DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight() - bottomPadding);

            LatLng topLeftLatLng = googleMap.getProjection().fromScreenLocation(topLeft);
            LatLng topRightLatLng = googleMap.getProjection().fromScreenLocation(topRight);
            LatLng bottomLeftLatLng = googleMap.getProjection().fromScreenLocation(bottomLeft);
            LatLng bottomRightLatLng = googleMap.getProjection().fromScreenLocation(bottomRight);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(topLeftLatLng);
            builder.include(topRightLatLng);
            builder.include(bottomLeftLatLng);
            builder.include(bottomRightLatLng);

            LatLngBounds visibleBounds = builder.build();

            for (GeoPosition point : points) {
                // Points without coordinates are ignored, so an array of only such points counts
                // as visible.
                if (point != null && point.hasCoordinates()) {
                    LatLng latLng = point.toLatLng();
                    if (!visibleBounds.contains(latLng)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Adds the delta to the current zoom and checks the result against the configured limits when
     * clamped, else against the map's limits; for example, limits 10..18, current 17.5 and delta
     * 0.7 give 18.2, which is rejected.
     */
    private boolean isZoomAllowed(float zoom) {
        boolean result = false;
        if (googleMap != null) {
            if (MapSettings.getInstance().isClamped()) {

                float minZoom = MapSettings.getInstance().getMinZoom();
                float maxZoom = MapSettings.getInstance().getMaxZoom();

                float actualZoom = googleMap.getCameraPosition().zoom + zoom;

                result = actualZoom >= minZoom && actualZoom <= maxZoom;
            } else {
                float minZoom = googleMap.getMinZoomLevel();
                float maxZoom = googleMap.getMaxZoomLevel();
                float actualZoom = googleMap.getCameraPosition().zoom + zoom;
                result = actualZoom >= minZoom && actualZoom <= maxZoom;
            }
        }
        return result;
    }

    /**
     * Animates over 250 ms. Afterwards, user interaction is marked and the pending-zoom flag
     * cleared, and crews are refreshed when the zoom crossed 14.
     */
    private void animateCameraUpdate(final CameraUpdate update) {
        if (googleMap != null) {

            zoomBeforeAnimation = googleMap.getCameraPosition().zoom;

            if (googleMap != null)
                googleMap.animateCamera(update, 250, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        userInteractionFlag = true;
                        needZoomOnMap = false;
                        if (isZoomCrossing14()) {
                            needToUpdateCrewsFlag = true;
                            updateMarkers();

                        }
                    }

                    @Override
                    public void onFinish() {
                        userInteractionFlag = true;
                        needZoomOnMap = false;

                        // Only onFinish stores the final zoom, so after a cancel the crossing
                        // check compares against the previous value.
                        if (googleMap != null)
                            zoom = googleMap.getCameraPosition().zoom;

                        if (isZoomCrossing14()) {
                            needToUpdateCrewsFlag = true;
                            updateMarkers();
                        }
                    }
                });
        }
    }

    /**
     * Animates with the library's default duration despite the name.
     */
    private void moveCameraUpdate(CameraUpdate update) {
        if (googleMap != null) {
            googleMap.animateCamera(update);
        }
    }

    /**
     * Publishes the resting camera position with the current time as its id, only when geocoding
     * is allowed and the raw camera target lies inside coverage; with coordinate correction, the
     * published point is shifted back under the pin.
     */
    private void onCameraIdle() {
        GeoPosition geoPosition = new GeoPosition();
        // Without a map, the position keeps GeoPosition's default coordinates.
        if (googleMap != null) {
            geoPosition.setLatitude(googleMap.getCameraPosition().target.latitude);
            geoPosition.setLongitude(googleMap.getCameraPosition().target.longitude);
        }

        cameraMovedByGesture = false;

        if (shouldUseCoordinatesCorrection) {
            GeoPosition result = null;
            if (googleMap != null) {
                result = getPinAdjustedPoint(geoPosition, googleMap.getCameraPosition().zoom, true);
            }
            if (canGeocode()) {
                LatLng latLng = new LatLng(geoPosition.getLatitude(), geoPosition.getLongitude());
                if (MapServiceHelper.getInstance().isInsideCoverage(latLng)) {
                    long currentTime = System.currentTimeMillis();
                    lastPositionChangeMillis = currentTime;
                    if (result != null) {
                        result.setId(currentTime);
                        positionObservable.onNext(result);
                    }
                }
            }
        } else if (canGeocode()) {
            LatLng latLng = new LatLng(geoPosition.getLatitude(), geoPosition.getLongitude());
            if (MapServiceHelper.getInstance().isInsideCoverage(latLng)) {
                long currentTime = System.currentTimeMillis();
                lastPositionChangeMillis = currentTime;
                geoPosition.setId(currentTime);
                positionObservable.onNext(geoPosition);
            }
        }
    }

    private void onCameraMove() {
        // In the ripple layer, markers refresh once when the integer zoom drops from above 14 to
        // 14 or below; for example 15.3 then 14.8 read as 15 then 14 and trigger the refresh.
        if (googleMap != null && markersDisplayingType == MapLayer.RIPPLE_ANIMATION) {

            int zoom = (int) googleMap.getCameraPosition().zoom;

            if (zoom <= 14.0F && startZoomRipple > 14.0F) {
                updateMarkers();
            }

            startZoomRipple = zoom;
        }
    }

    private boolean onMarkerClick(Marker marker) {
        // Matches by marker id and emits the first descriptor that has a position.
        for (Marker key : markerInfos.keySet()) {
            if (key.getId().equals(marker.getId())) {
                MapMarkerDescriptor infoWindow = markerInfos.get(key);

                if (infoWindow != null && infoWindow.getPosition() != null) {
                    crewsObservable.onNext(infoWindow);
                    break;
                }
            }
        }
        // Returning true consumes the click, so the library shows no info window and does not move
        // the camera.
        return true;
    }

    private boolean isZoomCrossing14() {
        // Exactly 14 on either side does not count; for example 13.5 → 14.2 is a crossing, while
        // 14.0 → 15 is not.
        return (zoomBeforeAnimation < 14.0F && zoom > 14.0F) || (zoomBeforeAnimation > 14.0F && zoom < 14.0F);
    }

    /**
     * Each finished 2 s animation starts the next one 0.04 levels lower while the zoom is above 13
     * in the ripple layer; a cancel clears needZoomOnMap and ends the chain.
     */
    private void animateZoomChain(final GeoPosition point, final float zoom) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(point.toLatLng(), zoom);

        if (googleMap != null)
            googleMap.animateCamera(cameraUpdate, 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    needZoomOnMap = false;
                }

                @Override
                public void onFinish() {
                    if (zoom > 13.0F && markersDisplayingType == MapLayer.RIPPLE_ANIMATION) {
                        animateZoomChain(point, zoom - 0.04f);
                    }
                }
            });
    }

    /**
     * Adds slot totalSegments − index into routePolylines; null slots are skipped inside
     * addRoutePolyline.
     */
    private void addDepartureSegment(int totalSegments, PolylineOptions[] segmentOptions, Long segmentIndex) throws Exception {
        addRoutePolyline(segmentOptions[totalSegments - segmentIndex.intValue()]);
    }

    /**
     * Same rule as isSegmentReady: only the final counter passes.
     */
    private static boolean isDepartureReady(int totalSegments, Long segmentIndex) throws Exception {
        return segmentIndex >= totalSegments;
    }

    /**
     * Marks the route as drawn before finishDepartureRoute runs.
     */
    private void setRouteTrack(MapRouteDescriptor orderRoute, Long counter) throws Exception {
        currentOrderRoute = orderRoute;
    }

    private void addRoutePolyline(PolylineOptions polylineOptions) {
        if (googleMap != null && polylineOptions != null) {
            Polyline polyline = googleMap.addPolyline(polylineOptions);
            // Slices share z-index 2 with the history and arrival lines.
            polyline.setZIndex(2f);
            routePolylines.add(polyline);
        }
    }

    private void addTrackPolyline(PolylineOptions polylineOptions) {
        if (googleMap != null && polylineOptions != null) {
            Polyline polyline = googleMap.addPolyline(polylineOptions);
            polyline.setZIndex(2f);
            trackPolylines.add(polyline);
        }

    }

    /**
     * An animated descriptor is drawn only while visibleAfterUpdate is true, so once an animation
     * starts, further ones are ignored until cancelRouteUpdate. A non-animated descriptor becomes
     * the arrival route.
     */
    private void handleRouteChange(MapRouteDescriptor orderRoute) {
        if (orderRoute.isAnimated()) {
            if (visibleAfterUpdate) {
                // Order matters: old slices go and the old ticker is disposed, then the background
                // line is drawn before the slices are animated over it.
                clearTrackPolylines();
                cancelRouteUpdate();
                setBalancedTrack(orderRoute);
                setupTrackPolyline(orderRoute);
                updateRoutePolylines(orderRoute);
            }
        } else {
            drawArrivalRoute(orderRoute);
        }
    }

    /**
     * Заполняет массив точками для Polyline и рисует его на карте
     */
    private void updateRoutePolylines(MapRouteDescriptor orderRoute) {

        // Same slicing as setOrderRoute, but on balanced points without reversal, into
        // trackPolylines, and with no showPinFlag gate; when it finishes, applyPendingRoute starts
        // it over.
        if (orderRoute == null)
            return;

        if (orderRoute.getBalancedPoints() == null)
            setBalancedTrack(orderRoute);

        GeoPosition[] allPoints = getBalancedTrackPoints(orderRoute);

        if (allPoints != null && allPoints.length > 0 && googleMap != null) {
            // Blocks handleRouteChange from starting a second animation while this one runs.
            visibleAfterUpdate = false;

            int pointsSize = allPoints.length;

            int numSegments = 1;
            if (pointsSize > MAX_LINES_IN_POINT) {
                numSegments = Math.max(1, pointsSize / MAX_LINES_IN_POINT);
            }

            final int newSize = numSegments * pointsSize;

            final PolylineOptions[] polylineOptions = new PolylineOptions[newSize];

            for (int i = 0; i < pointsSize; i += numSegments) {
                GeoPosition[] segment = Arrays.copyOfRange(allPoints, i, i + numSegments + 1);

                if (segment.length > 0) {
                    PolylineOptions options = new PolylineOptions()
                            .width(orderRoute.getStrokeWidth())
                            .color(orderRoute.getStrokeColor())
                            .geodesic(true);

                    for (GeoPosition point : segment) {
                        if (point != null && point.hasCoordinates())
                            options.add(new LatLng(point.getLatitude(), point.getLongitude()));
                    }

                    polylineOptions[i] = options;
                }
            }

            if (newSize > 0) {
                // The boolean selects this animation's timing in getAnimationStep, unlike
                // setOrderRoute's.
                long calcMillis = getAnimationStep(allPoints.length, false);

                addressLoadDisposable = Flowable.interval(calcMillis, TimeUnit.MILLISECONDS)
                        .take(allPoints.length)
                        .map(counter -> nextTrackIndex(counter))
                        .onBackpressureDrop()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(orderLoadCounter -> addRouteSegment(allPoints.length, polylineOptions, orderLoadCounter))
                        .filter(orderLoadCounter -> isDepartureReady(allPoints.length, orderLoadCounter))
                        .delay(1000L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(orderLoadCounter -> applyPendingRoute(orderRoute, orderLoadCounter))
                        .subscribe(orderLoadCounter -> ignoreResult(orderLoadCounter),
                                DebugLogger.getInstance()::logException);
            }
        }
    }

    /**
     * Waits on the io scheduler and animates on the main thread. The disposable joins
     * mapCompositeSubscription, so pending starts can be disposed along with the map's other
     * subscriptions.
     */
    private void scheduleMarkerAnimation(final Marker marker, long diff) {
        Disposable disposable = Completable.timer(diff, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> animateMarkerDelayed(marker), DebugLogger.getInstance()::logException);

        mapCompositeSubscription.add(disposable);
    }

    private void animateMarkerDelayed(final Marker marker) throws Exception {
        animateMarker(marker);
    }

    /**
     * Returns the start of the next move: null for negative types, a missing descriptor or a queue
     * with fewer than two points. A saved valid current point is reused; otherwise the head of the
     * queue is removed and returned.
     */
    private KeyPoint nextKeyPoint(Marker marker) {
        if (marker == null) {
            return null;
        }

        MapMarkerDescriptor markerInfo = markerInfos.get(marker);

        if (markerInfo == null) {
            return null;
        }

        if (markerInfo.getPosition() != null && markerInfo.getMarkerType().intValue() >= 0) {
            Queue<KeyPoint> queue = markerInfo.getKeyPoints();

            if (queue.size() <= 1) {
                return null;
            }

            KeyPoint currentPoint = markerInfo.getCurrentKeyPoint();

            // An interrupted animation resumes from its saved point
            if (currentPoint != null && currentPoint.isValid()) {
                return currentPoint;
            }

            return queue.poll();
        }
        return null;
    }

    private void animateMarker(Marker marker) {
        KeyPoint fromPoint = nextKeyPoint(marker);
        MapMarkerDescriptor markerInfo = markerInfos.get(marker);

        if (fromPoint == null) {
            // With nothing to animate, crews on the main and pre-screens still get an icon, using
            // their bearing or a random angle when the bearing is 0.
            if (markerInfo != null && markerInfo.getMarkerType().intValue() > 0) {
                if (markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS || markersDisplayingType == MapLayer.PRE_SCREEN_CREWS) {
                    updateMarkerIcon(marker, markerInfo.getBearing() != 0.0F ? markerInfo.getBearing() : BitmapUtils.randomAngle());
                }
            }
            return;
        }

        if (markerInfo == null) {
            return;
        }

        Queue<KeyPoint> queue = markerInfo.getKeyPoints();

        if (queue.isEmpty()) {
            return;
        }

        // The target stays in the queue; it becomes the next start when the following move polls
        // it.
        KeyPoint toPoint = queue.peek();

        if (toPoint != null && toPoint.isValid()) {
            float bearing = fromPoint.bearingTo(toPoint);

            // -1 from bearingTo means no bearing, and GeoUtils then computes one from the two
            // coordinates.
            if (bearing == -1.0F) {
                bearing = (float) new GeoUtils().bearing(fromPoint.getLatLng(), toPoint.getLatLng());
            }

            if (markerInfo.getMarkerType().intValue() > 0) {
                updateMarkerIcon(marker, bearing);
            }

            long duration;
            // An interrupted move resumes with its remaining time; otherwise the key point's full
            // duration is used.
            if (fromPoint.getRemainingDuration() != 0L) {
                duration = fromPoint.getRemainingDuration();
            } else {
                duration = fromPoint.getDuration();
            }

            ValueAnimator animator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), fromPoint.getLatLng(), toPoint.getLatLng());

            // The marker stays in place until the next point is due
            if (fromPoint.isSamePosition(toPoint)) {
                // Drops the duplicate point and retries after its duration, which keeps the
                // marker's timeline in step.
                queue.poll();
                scheduleMarkerAnimation(marker, duration);

                if (markerInfo.getMarkerType().intValue() == 1) {
                    DebugLogger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM",
                            String.format(Locale.US, "static1 %1$s in %2$d ms", fromPoint.getLatLng().toString(), Long.valueOf(duration)));
                }
                return;
            }

            if (markerInfo.getMarkerType().intValue() == 1) {
                DebugLogger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM",
                        String.format(Locale.US, "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue",
                                fromPoint.getLatLng().toString(), toPoint.getLatLng().toString(), Float.valueOf(bearing),
                                Long.valueOf(duration), Integer.valueOf(queue.size())));
            }

            // Linear interpolation keeps the speed constant between two key points.
            animator.setDuration(duration);
            animator.setInterpolator(MapViewBase.linearInterpolator);
            animator.addUpdateListener(createMarkerUpdateListener(marker, fromPoint, markerInfo));
            animator.addListener(createMarkerAnimatorListener(marker, fromPoint, toPoint, duration, animator, markerInfo, queue));
            // Kept in animators so the base class can cancel it; the end listener removes it
            // again.
            animators.add(animator);
            animator.start();
        }
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(Marker marker, KeyPoint keyPoint, MapMarkerDescriptor markerInfo) {
        return animator -> onMarkerAnimationUpdate(keyPoint, markerInfo, marker, animator);
    }

    /**
     * Each frame writes the interpolated position into the start key point and saves it as
     * current, so a cancel or a recreated marker resumes from the shown spot.
     */
    private void onMarkerAnimationUpdate(KeyPoint keyPoint, MapMarkerDescriptor markerInfo, Marker marker, ValueAnimator animator) {
        if (animator.getAnimatedValue() instanceof LatLng) {
            LatLng animatedValue = (LatLng) animator.getAnimatedValue();

            if (animatedValue != null) {
                if (keyPoint != null) {
                    keyPoint.setLatLng(animatedValue);
                }

                if (markerInfo != null) {
                    markerInfo.setCurrentKeyPoint(keyPoint);
                }

                updateCrewPosition(animatedValue.latitude, animatedValue.longitude);
                setMarkerPosition(marker, animatedValue);
            }
        }
    }

    private Animator.AnimatorListener createMarkerAnimatorListener(Marker marker, KeyPoint fromPoint, KeyPoint toPoint,
                                                                   long duration, ValueAnimator animator,
                                                                   MapMarkerDescriptor markerInfo, Queue<KeyPoint> queue) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancel only marks the descriptor; onAnimationEnd, which follows a cancel, does
                // the bookkeeping.
                markerInfo.setCancelled(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (markerInfo.isCancelled()) {
                    // Elapsed time counts from onAnimationStart; for example a 4000 ms move
                    // cancelled after 1500 ms keeps 2500 ms to resume with.
                    long elapsed = System.currentTimeMillis() - fromPoint.getStartTime();

                    if (markerInfo.getMarkerType().intValue() == 1) {
                        DebugLogger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                        DebugLogger logger = DebugLogger.getInstance();
                        double latitude = fromPoint.getLatitude();
                        double longitude = fromPoint.getLongitude();
                        logger.debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "onAnimationEnd " + latitude + "," + longitude);
                    }

                    // Remember how much of the move is left so it can be resumed
                    fromPoint.setRemainingDuration(Math.max(duration - elapsed, 0L));
                    markerInfo.setCurrentKeyPoint(fromPoint);
                } else {
                    if (markerInfo.getMarkerType().intValue() == 1) {
                        DebugLogger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }

                    // With points left, the next move starts at once, taking the finished target
                    // as its start; otherwise the target stays as the marker's resting key point.
                    if (!queue.isEmpty()) {
                        markerInfo.setCurrentKeyPoint(null);
                        animateMarker(marker);
                    } else {
                        markerInfo.setCurrentKeyPoint(toPoint);
                    }
                }

                animators.remove(animator);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                markerInfo.setCancelled(false);

                if (markerInfo.getMarkerType().intValue() == 1) {
                    DebugLogger.getInstance().debugWithTag(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }

                // Resets the clock and the remaining time for this run, so a resumed move measures
                // its own elapsed time.
                fromPoint.setStartTime(System.currentTimeMillis());
                fromPoint.setRemainingDuration(0L);
            }
        };
    }

    /**
     * Rebuilds the crew icon rotated to the bearing; preselected positive-type crews get the
     * selection image overlaid at the center.
     */
    private void updateMarkerIcon(Marker marker, float bearing) {
        MapMarkerDescriptor markerInfo = markerInfos.get(marker);

        if (markerInfo != null) {
            Bitmap bitmap = createMarkerBitmap(CrewMarkerFactory.defaultIcon(), bearing, markerInfo);

            if (isPreselectedCrewMarker(markerInfo) && markerInfo.getMarkerType().intValue() > 0) {
                Bitmap selectionBitmap = getSelectionBitmap();

                if (selectionBitmap != null) {
                    bitmap = BitmapUtils.overlayCentered(bitmap, selectionBitmap);
                }
            }

            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }
    }

    /**
     * Sets padding per layer in terms of standardMapPadding P. For example, with P = 100 and
     * bottomPadding 300, the main screen gets 100 on three sides and 400 at the bottom, capped at
     * the view height.
     */
    private void updateMapPadding() {
        if (googleMap != null) {
            MapLayer layer = markersDisplayingType;
            if (layer == MapLayer.MAIN_SCREEN_CREWS) {
                int padding = MapViewBase.standardMapPadding;
                googleMap.setPadding(padding, padding, padding, clampPadding(bottomPadding + padding));
            } else if (layer == MapLayer.PRE_SCREEN_CREWS) {
                int padding = MapViewBase.standardMapPadding;
                googleMap.setPadding(padding, padding, padding, padding);
            } else if (layer == MapLayer.RIPPLE_ANIMATION) {
                GeoPosition[] ripplePoints = OrderManager.getInstance().getRipplePoints();
                // A ripple with more than one point halves the side paddings, leaving more width
                // for the points.
                if (ripplePoints != null && ripplePoints.length > 1) {
                    int padding = MapViewBase.standardMapPadding;
                    googleMap.setPadding(padding / 2, padding, padding / 2, clampPadding(bottomPadding + (int) (padding * 0.75)));
                } else {
                    int padding = MapViewBase.standardMapPadding;
                    googleMap.setPadding(padding, padding, padding, clampPadding(bottomPadding + (int) (padding * 0.75)));
                }
            } else if (layer != MapLayer.CHAT && layer != MapLayer.DRIVER_LOCATION) {
                if (layer == MapLayer.ORDERS_HISTORY) {
                    int padding = MapViewBase.standardMapPadding;
                    // The history list gets 2.25 P above and 2.5 P below, both capped at the view
                    // height.
                    googleMap.setPadding(0, clampPadding((int) (padding * 2.25)), 0, clampPadding((int) (padding * 2.5)));
                } else if (layer == MapLayer.ORDERS_HISTORY_DETAIL) {
                    googleMap.setPadding(0, 0, 0, 0);
                } else if (layer != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                        && layer != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                    googleMap.setPadding(0, MapViewBase.standardMapPadding, 0, bottomPadding);
                } else {
                    int padding = MapViewBase.standardMapPadding;
                    googleMap.setPadding(padding / 2, padding, padding / 2, bottomPadding);
                }
            } else {
                // Chat and driver-location layers get P above and below with no side padding.
                int padding = MapViewBase.standardMapPadding;
                googleMap.setPadding(0, padding, 0, padding);
            }
        }
    }

    /**
     * Draws the balanced route once as a single line in the background colour at z-index 3; it
     * returns early while that line exists, until clearAnimatedTrack or refreshOverlays removes
     * it.
     */
    private void setupTrackPolyline(MapRouteDescriptor orderRoute) {

        if (animatedTrackPolyline != null || orderRoute == null || googleMap == null)
            return;

        if (orderRoute.getBalancedPoints() == null)
            setBalancedTrack(orderRoute);

        GeoPosition[] balancedPoints = getBalancedTrackPoints(orderRoute);

        if (balancedPoints != null && balancedPoints.length > 0) {

            PolylineOptions polyline = new PolylineOptions()
                    .width(orderRoute.getStrokeWidth())
                    .color(getAnimTrackBackgroundColor())
                    .geodesic(true);

            for (GeoPosition point : balancedPoints) {
                polyline.add(new LatLng(point.getLatitude(), point.getLongitude()));
            }

            animatedTrackPolyline = googleMap.addPolyline(polyline);
            animatedTrackPolyline.setZIndex(3f);
        }
    }

    /**
     * Drawn once at z-index 3 until refreshOverlays or clearRoutePolyline resets both fields.
     */
    private void drawDepartureRoute(MapRouteDescriptor routeDescriptor) {

        if (routePolyline != null || departureRoute != null)
            return;

        GeoPosition[] allPoints = routeDescriptor.getPoints();

        if (allPoints != null && allPoints.length > 0 && googleMap != null) {
            PolylineOptions options = new PolylineOptions()
                    .width(routeDescriptor.getStrokeWidth())
                    .color(routeDescriptor.getStrokeColor())
                    .geodesic(true);

            for (GeoPosition point : allPoints) {
                options.add(new LatLng(point.getLatitude(), point.getLongitude()));
            }

            routePolyline = googleMap.addPolyline(options);
            routePolyline.setZIndex(3f);

            departureRoute = routeDescriptor;
        }
    }

    /**
     * Drawn once at z-index 2 until refreshOverlays or clearOrderRoutePolyline resets both fields.
     */
    private void drawArrivalRoute(MapRouteDescriptor routeDescriptor) {
        if (orderRoutePolyline != null || arrivalRoute != null)
            return;

        GeoPosition[] allPoints = routeDescriptor.getPoints();

        if (allPoints != null && allPoints.length > 0 && googleMap != null) {
            PolylineOptions options = new PolylineOptions()
                    .width(routeDescriptor.getStrokeWidth())
                    .color(routeDescriptor.getStrokeColor())
                    .geodesic(true);

            for (GeoPosition point : allPoints) {
                options.add(new LatLng(point.getLatitude(), point.getLongitude()));
            }

            orderRoutePolyline = googleMap.addPolyline(options);
            orderRoutePolyline.setZIndex(2f);

            arrivalRoute = routeDescriptor;
        }
    }

    /**
     * Projects the last dispatched touch to map coordinates; null without a touch or a map.
     */
    private LatLng getClickPoint() {

        if (touchEvent != null) {

            Point centerPoint = new Point();
            centerPoint.x = (int) touchEvent.getX();
            centerPoint.y = (int) touchEvent.getY();

            if (googleMap != null) {
                return googleMap.getProjection().fromScreenLocation(centerPoint);
            }
        }

        return null;
    }

    /**
     * Setup order matters: the map is stored before any helper runs, zoom limits come before the
     * first move, the built-in rotate, tilt and zoom gestures are turned off in favour of the
     * custom detectors, and the touch callback is set only after super.initMapView.
     */
    private void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        if (MapSettings.MapProvider.GOOGLE_SATELLITE.equals(MapSettings.getInstance().getMapProvider())) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        onMapLoaded(googleMap);

        applyZoomLimits();

        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(false);

        if (!PromoManager.getInstance().isDeepLinkEnabled()) {
            onResumeMap();
        }

        setMapListeners();
        // The first move is instant, which reopens cameraReady straight away.
        moveMapToPoint(mapInitialPosition, false);

        hideWatermarkViews();
        initGestureListener();
        super.initMapView();
        initTouchListener();

        if (listener != null) listener.onCrewsUpdated();

    }

    private void animateZoomDelayed(GeoPosition center, float zoom) {
        animateZoomChain(center, zoom);
    }

    /**
     * The circle starts with radius 0, no visible stroke and z-index 4, so it sits above the route
     * lines.
     */
    private CircleOptions createCircleOptions(LatLng latLng) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLng);
        circleOptions.radius(0.0);
        circleOptions.fillColor(accentTrackColor);
        circleOptions.strokeColor(0);
        circleOptions.zIndex(4.0F);
        return circleOptions;
    }

    private MarkerOptions createMarkerOptions(MapMarkerDescriptor markerInfo) {
        LatLng point = markerInfo.getPosition();
        // A saved current key point takes precedence, so a recreated marker appears where its last
        // animation left it.
        LatLng pos = markerInfo.getCurrentKeyPoint() != null && markerInfo.getCurrentKeyPoint().getLatLng() != null ?
                markerInfo.getCurrentKeyPoint().getLatLng() : point;

        MarkerOptions options = new MarkerOptions();

        options.position(pos);

        Bitmap bitmap = BitmapUtils.viewToBitmap(createMarkerView(markerInfo, isMarkerHighlighted(markerInfo)));

        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
        options.icon(icon);

        return options;
    }

    private native String getWatermark();

    private native String getCopyrights();

    /**
     * Hides the child views whose tags equal the strings from the native methods; views not found
     * are left alone.
     */
    private void hideWatermarkViews() {
        View watermark = this.findViewWithTag(getWatermark());
        if (watermark != null)
            watermark.setVisibility(GONE);

        View copyrights = this.findViewWithTag(getCopyrights());
        if (copyrights != null)
            copyrights.setVisibility(GONE);
    }

    /**
     * Each tick recenters on the pin-adjusted point, moves the zoom one step toward the target,
     * snaps when within a step, and stops once the zoom equals the target. Example: current 12,
     * target 16, step 10: 12 + 10 = 22, |16 − 22| = 6 ≤ 10, so 16; the next tick reads 16 and
     * disposes the ticker. googleMap is read unchecked; onDestroyMap disposes this ticker before
     * clearMap.
     */
    private void animateZoomStep(GeoPosition center, final float zoom, final float distanceStep, int delayMillis, Long counter) throws Exception {
        GeoPosition pinPosition = getPinAdjustedPoint(center, googleMap.getCameraPosition().zoom, false);

        LatLng cameraTarget = new LatLng(pinPosition.getLatitude(), pinPosition.getLongitude());

        float realZoom = googleMap.getCameraPosition().zoom;

        if (realZoom > zoom) {
            realZoom -= distanceStep;
        } else {
            if (realZoom < zoom) {
                realZoom += distanceStep;
            } else {
                // The ticker stops, but this tick still sends a last recentering animation below.
                timeoutDisposable.dispose();
                cameraReady = true;
            }
        }

        CameraUpdate update;
        if (Math.abs(zoom - realZoom) <= distanceStep) {
            realZoom = zoom;
        }

        update = CameraUpdateFactory.newLatLngZoom(cameraTarget, realZoom);

        googleMap.animateCamera(update, delayMillis, new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
                cameraReady = true;
            }

            @Override
            public void onFinish() {
                cameraReady = true;
            }
        });
    }

    private static void setCircleFillColor(Circle circle, ValueAnimator animator) {
        circle.setFillColor((Integer) animator.getAnimatedValue());
    }

    /**
     * Stops gestureDetector input, cancels the pending gesture restore, and turns scrolling and
     * zoom gestures off if scrolling was on.
     */
    private void disableMapGestures() {
        needToAnimateAfterGeocodingFlag = false;
        mapReady = true;

        if (mainHandler != null && mainRunnable != null) {
            mainHandler.removeCallbacks(mainRunnable);
            mainHandler = null;
            mainRunnable = null;
        }

        if (googleMap != null && googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    private static void setCircleRadius(Circle circle, ValueAnimator animator) {
        float radius = (Float) animator.getAnimatedValue();
        circle.setRadius(radius);
    }

    /**
     * Positive types are highlighted in the ripple layer when the order has several assigned crews
     * and the integer zoom is below 14; for example 13.9 reads as 13. Types -100, -101 and -103
     * are highlighted in the history detail layer.
     */
    protected boolean isMarkerHighlighted(MapMarkerDescriptor mapMarkerDescriptor) {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (mapMarkerDescriptor != null) {

            if (mapMarkerDescriptor.getMarkerType() > 0 &&
                    order != null && order.getAssignedCrews() != null && order.getAssignedCrews().length > 1) {
                if (markersDisplayingType != null &&
                        markersDisplayingType == MapLayer.RIPPLE_ANIMATION) {
                    if (googleMap != null) {
                        float zoom = googleMap.getCameraPosition().zoom;
                        return (int) zoom < 14.0F;
                    }
                }
            }

            if ((mapMarkerDescriptor.getMarkerType() == -100 ||
                    mapMarkerDescriptor.getMarkerType() == -103 ||
                    mapMarkerDescriptor.getMarkerType() == -101) &&
                    markersDisplayingType == MapLayer.ORDERS_HISTORY_DETAIL) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setZoom(float customZoom) {
        if (googleMap != null) {
            MapSettings mapSettings = MapSettings.getInstance();

            CameraUpdate cameraUpdate;
            float minZoom;
            float maxZoom;

            if (mapSettings.isClamped()) {
                minZoom = mapSettings.getMinZoom();
            } else {
                minZoom = googleMap.getMinZoomLevel();
            }

            if (mapSettings.isClamped()) {
                maxZoom = mapSettings.getMaxZoom();
            } else {
                maxZoom = googleMap.getMaxZoomLevel();
            }

            if (customZoom <= maxZoom && customZoom >= minZoom) {
                cameraUpdate = CameraUpdateFactory.zoomTo(customZoom);
                googleMap.moveCamera(cameraUpdate);
            }
        }
    }

    @Override
    public void clear(boolean clearMarker) {
        if (clearMarker) {
            removeAllMarkers();
        }

        clearTrackPolylines();

        cancelRouteUpdate();
        cancelRouteDisposable();
        clearRoutePolylines();
        clearTrackPolyline();
        clearBalancedTrack();
        clearRoutePolyline();
        clearOrderRoutePolyline();
        clearAnimatedTrack();
    }

    @Override
    protected void fitPositionList(GeoPosition center, List<GeoPosition> points) {
        // Fits the camera to the center and points, unless the list is empty or auto-zoom is
        // suppressed.
        if (points != null && !points.isEmpty() && !suppressAutoZoom) {
            MapSettings.MapProvider provider = MapSettings.getInstance().getMapProvider();

            // Tiny areas are widened to at least 350 m on these providers
            if (!MapSettings.getInstance().hasDetailedTiles() && (provider == MapSettings.MapProvider.CUSTOM
                    || provider == MapSettings.MapProvider.OSM || provider == MapSettings.MapProvider.DOUBLE_GIS)) {
                GeoPosition[] pointArray = points.toArray(new GeoPosition[points.size()]);
                LatLng north = GeoUtils.findExtreme(pointArray, GeoUtils.Direction.NORTH);
                LatLng south = GeoUtils.findExtreme(pointArray, GeoUtils.Direction.SOUTH);
                LatLng east = GeoUtils.findExtreme(pointArray, GeoUtils.Direction.EAST);
                LatLng west = GeoUtils.findExtreme(pointArray, GeoUtils.Direction.WEST);

                if ((north != null && south != null ? SphericalUtil.computeDistanceBetween(north, south) : Double.MAX_VALUE)
                        < (east != null && west != null ? SphericalUtil.computeDistanceBetween(east, west) : Double.MAX_VALUE)) {
                    if (north != null && south != null) {
                        double distance = SphericalUtil.computeDistanceBetween(north, south);
                        if (distance < 350.0) {
                            double offset = (350.0 - distance) / 2.0;
                            LatLng northOffset = SphericalUtil.computeOffset(north, offset, 0.0);
                            LatLng southOffset = SphericalUtil.computeOffset(south, offset, 180.0);
                            points.add(new GeoPosition(northOffset.latitude, northOffset.longitude));
                            points.add(new GeoPosition(southOffset.latitude, southOffset.longitude));
                        }
                    }
                } else if (east != null && west != null) {
                    double distance = SphericalUtil.computeDistanceBetween(east, west);
                    if (distance < 350.0) {
                        double offset = (350.0 - distance) / 2.0;
                        LatLng eastOffset = SphericalUtil.computeOffset(east, offset, 90.0);
                        LatLng westOffset = SphericalUtil.computeOffset(west, offset, 270.0);
                        points.add(new GeoPosition(eastOffset.latitude, eastOffset.longitude));
                        points.add(new GeoPosition(westOffset.latitude, westOffset.longitude));
                    }
                }
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(center.toLatLng());

            for (GeoPosition point : points) {
                builder.include(point.toLatLng());
            }

            LatLngBounds bounds = builder.build();
            int width = DisplayUtils.getScreenWidth();
            int height = DisplayUtils.getScreenHeight();

            if (width != 0 && height != 0) {
                // Padding is 35% of the shorter screen side, for example 378 px on a 1080 × 1920
                // screen; the move is posted so it runs after the current main-thread work.
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, width, height,
                        (int) (Math.min(width, height) * 0.35));
                new Handler().post(() -> moveCameraUpdate(update));
            }
        }
    }

    @Override
    protected void fitBounds(GeoPosition center, GeoPosition[] points) {
        // Skipped when a zoom is already pending, auto-zoom is suppressed, or all points are
        // visible; needZoomOnMap stays set until animateCameraUpdate's callbacks or the no-update
        // branch clear it.
        if (points != null && points.length != 0 && !needZoomOnMap && !suppressAutoZoom && !isAllPointsVisible(points)) {
            needZoomOnMap = true;
            // Widening points go into this copy, so the caller's array stays unchanged.
            List<GeoPosition> boundPoints = new ArrayList<>(Arrays.asList(points));
            MapSettings.MapProvider provider = MapSettings.getInstance().getMapProvider();

            // Tiny areas are widened to at least 350 m on these providers
            if (!MapSettings.getInstance().hasDetailedTiles() && (provider == MapSettings.MapProvider.CUSTOM
                    || provider == MapSettings.MapProvider.OSM || provider == MapSettings.MapProvider.DOUBLE_GIS)) {
                LatLng north = GeoUtils.findExtreme(points, GeoUtils.Direction.NORTH);
                LatLng south = GeoUtils.findExtreme(points, GeoUtils.Direction.SOUTH);
                LatLng east = GeoUtils.findExtreme(points, GeoUtils.Direction.EAST);
                LatLng west = GeoUtils.findExtreme(points, GeoUtils.Direction.WEST);

                if ((north != null && south != null ? SphericalUtil.computeDistanceBetween(north, south) : Double.MAX_VALUE)
                        < (east != null && west != null ? SphericalUtil.computeDistanceBetween(east, west) : Double.MAX_VALUE)) {
                    if (north != null && south != null) {
                        double distance = SphericalUtil.computeDistanceBetween(north, south);
                        if (distance < 350.0) {
                            double offset = (350.0 - distance) / 2.0;
                            LatLng northOffset = SphericalUtil.computeOffset(north, offset, 0.0);
                            LatLng southOffset = SphericalUtil.computeOffset(south, offset, 180.0);
                            // Unlike fitPositionList, widening points here go into a copy, so the
                            // caller's array stays unchanged.
                            boundPoints.add(new GeoPosition(northOffset.latitude, northOffset.longitude));
                            boundPoints.add(new GeoPosition(southOffset.latitude, southOffset.longitude));
                        }
                    }
                } else if (east != null && west != null) {
                    double distance = SphericalUtil.computeDistanceBetween(east, west);
                    if (distance < 350.0) {
                        double offset = (350.0 - distance) / 2.0;
                        LatLng eastOffset = SphericalUtil.computeOffset(east, offset, 90.0);
                        LatLng westOffset = SphericalUtil.computeOffset(west, offset, 270.0);
                        boundPoints.add(new GeoPosition(eastOffset.latitude, eastOffset.longitude));
                        boundPoints.add(new GeoPosition(westOffset.latitude, westOffset.longitude));
                    }
                }
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            if (center != null) {
                builder.include(center.toLatLng());
            }

            for (GeoPosition point : boundPoints) {
                if (point != null) {
                    builder.include(point.toLatLng());
                }
            }

            LatLngBounds bounds = builder.build();

            if (googleMap != null) {
                // Layer padding is applied first so the bounds fit inside the unpadded area.
                updateMapPadding();
                CameraUpdate update = null;
                MapLayer layer = markersDisplayingType;

                // The main screen and ripple layers use 0 extra padding because updateMapPadding
                // already set it; the history layers use P; other layers fit to the screen size
                // with longMapPadding.
                if (layer != MapLayer.MAIN_SCREEN_CREWS && layer != MapLayer.RIPPLE_ANIMATION) {
                    if (layer != MapLayer.ORDERS_HISTORY && layer != MapLayer.ORDERS_HISTORY_DETAIL) {
                        int width = DisplayUtils.getScreenWidth();
                        int height = DisplayUtils.getScreenHeight();
                        if (width != 0 && height != 0) {
                            // This overload takes explicit sizes and works even before the map
                            // view has been laid out.
                            update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, MapViewBase.longMapPadding);
                        }
                    } else {
                        update = CameraUpdateFactory.newLatLngBounds(bounds, MapViewBase.standardMapPadding);
                    }
                } else {
                    update = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                }

                if (update != null) {
                    if (googleMap != null) {
                        CameraUpdate boundsUpdate = update;
                        new Handler().post(() -> animateCameraUpdate(boundsUpdate));
                    }
                } else {
                    // Without an update, the flags are released so a later fitBounds can run.
                    needZoomOnMap = false;
                    userInteractionFlag = true;
                }
            }
        }
    }

    @Override
    protected boolean isMapReady() {
        return googleMap != null;
    }

    @Override
    public void zoomToMax() {
        if (googleMap != null) {
            float maxZoom = MapSettings.getInstance().getMaxZoom();
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(maxZoom));
        }
    }

    @Override
    protected void updateRouteVisibility(boolean visible) {
        Polygon polygon;
        if (visible) {
            if (semiTransparentLayer != null) {
                return;
            }

            PolygonOptions options = new PolygonOptions()
                    .add(new LatLng(0.0, 90.0), new LatLng(180.0, 90.0), new LatLng(180.0, -90.0),
                            new LatLng(0.0, -90.0), new LatLng(-180.0, -90.0), new LatLng(-180.0, 0.0),
                            new LatLng(-180.0, 90.0), new LatLng(0.0, 90.0))
                    .fillColor(ContextCompat.getColor(getContext(), R.color.map_semi_transparent_layer_google))
                    .strokeWidth(0.0F);

            if (googleMap == null) {
                return;
            }

            polygon = googleMap.addPolygon(options);
        } else {
            if (semiTransparentLayer == null) {
                return;
            }

            semiTransparentLayer.remove();
            polygon = null;
        }
        semiTransparentLayer = polygon;
    }

    private void clearOrderRoutePolyline() {
        if (orderRoutePolyline != null) {
            orderRoutePolyline.remove();
            orderRoutePolyline = null;
            arrivalRoute = null;
        }
    }

    /**
     * Also reopens showPinFlag, so setOrderRoute can start a new slice animation.
     */
    private void cancelRouteDisposable() {
        if (geocodeDisposable != null) {
            geocodeDisposable.dispose();
            geocodeDisposable = null;
        }

        showPinFlag = true;
    }

    /**
     * Also reopens visibleAfterUpdate, so handleRouteChange accepts the next animated route.
     */
    private void cancelRouteUpdate() {
        if (addressLoadDisposable != null) {
            addressLoadDisposable.dispose();
            addressLoadDisposable = null;
        }

        visibleAfterUpdate = true;
    }

    /**
     * Feeds gestureDetector again and turns scrolling back on; zoom gestures stay off because
     * zooming is handled by the custom detectors.
     */
    private void restoreMapGestures() {
        needToAnimateAfterGeocodingFlag = true;
        mapReady = false;

        if (googleMap != null && !googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Each call creates a new Handler and posts a new runnable; only the one stored last can be
     * cancelled by disableMapGestures.
     */
    private void scheduleTouchRelease() {
        mainHandler = new Handler();
        mainRunnable = this::restoreMapGestures;
        mainHandler.postDelayed(mainRunnable, 100L);
    }

    /**
     * Focus changing in either direction counts as moved, and a descriptor not at a key point
     * counts as unmoved.
     */
    private boolean isSameMarkerPosition(Marker aMarker, MapMarkerDescriptor newMarkerInfo, MapMarkerDescriptor existingInfo) {

        if (aMarker == null || newMarkerInfo == null || existingInfo == null)
            return false;

        if ((newMarkerInfo.isFocused() && !existingInfo.isFocused()) ||
                (!newMarkerInfo.isFocused() && existingInfo.isFocused()))
            return false;

        if (!newMarkerInfo.isAtKeyPoint()) {
            return true;
        } else {
            // Positions are compared at 5 decimals (about 1.1 m of latitude). Only non-zero
            // latitude and longitude are compared; other targets count as moved.
            LatLng lng = new LatLng(MathUtils.roundTo(aMarker.getPosition().latitude, 5),
                    MathUtils.roundTo(aMarker.getPosition().longitude, 5));

            if (newMarkerInfo.getPosition() != null && newMarkerInfo.getPosition().latitude != 0.0 &&
                    newMarkerInfo.getPosition().longitude != 0.0) {
                // For example, 55.751234 and 55.751236 both round to 55.75123 and count as the
                // same spot.
                LatLng middleLatLng = new LatLng(MathUtils.roundTo(newMarkerInfo.getPosition().latitude, 5),
                        MathUtils.roundTo(newMarkerInfo.getPosition().longitude, 5));

                return middleLatLng.equals(lng);
            } else {
                return false;
            }
        }
    }
}
