/*
 * Renders a map on osmdroid that shows crew markers, route polylines, pulse markers and shaded
 * polygons, and it drives the camera with pinch, double-tap, follow and fit-to-route zooms.
 * initMapView delays setupMapView by 500 ms. setupMapView inflates the MapView, adds six folder
 * overlays that later code inserts around by index, then attaches listeners and gesture detectors.
 * showMarkers is the main entry point: it drops stale markers and outdated route lines, creates or
 * updates markers, and passes route descriptors to processRouteDescriptor. Each marker moves
 * through the key-point queue of its descriptor, one ValueAnimator segment at a time, and each
 * segment's listener chains the next. Scroll events publish the pin-corrected centre on
 * positionObservable, while zoom and geocoding animations clear autoCenterEnabled so
 * moveMapToPoint requests are ignored until they end.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.core.content.ContextCompat;

import app.address2.AddressItem;

import com.google.android.gms.maps.model.LatLng;

import app.util.CollectionUtils;
import app.util.DisplayUtils;
import app.util.GeoUtils;
import app.util.MathUtils;

import app.crew.CrewManager;

import geo.MapMath;

import ui.widgets.TwoFingerGestureDetector;

import java.io.File;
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

import app.rx.schedulers.DebugLogger;

import app.map.markers.CrewMarkerFactory;

import app.order3.Order;

import order_map.GeoPosition;
import order_map.MapLayer;
import order_map.MapMarkerDescriptor;
import order_map.MapRouteDescriptor;

import app.orders.OrderListManager;

import order.OrderManager;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import routes.RouteManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import app.map.MapSettings;

import app.repository.StateRepository;


import app.crew5.KeyPoint;

import transit.Route;

import map.MapServiceHelper;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

/**
 * Fields such as startZoom, needZoomOnMap, markersDisplayingType, touchEvent, animators,
 * bottomPadding and the observables are not declared here, so they come from MapViewBase; this
 * class reads and writes them as shared state with the base class.
 */
public class OsmMapView extends MapViewBase {

    /**
     * View карты.
     */
    protected MapView mapView;
    /**
     * Слушатель событий прокрутки и масштабирования карты.
     */
    private MapListener mapEventListener;
    /**
     * Уровень масштабирования в момент старта анимированного зума.
     */
    private double zoomAtGesture;
    /**
     * Текущий уровень масштабирования.
     */
    private double targetZoom;
    /**
     * Геоположение центра маршрута.
     */
    private LatLng routeCenter;
    /**
     * Опорная точка жеста масштабирования.
     */
    private LatLng lastCenterPosition;
    /**
     * Анимированный зум.
     */
    private Disposable zoomDisposable;
    /**
     * Класс для контроля зумирования.
     */
    private TwoFingerGestureDetector twoFingerDetector;
    /**
     * Текущий зум при использовании пинч-ана-зума.
     */
    private float trackedZoom;
    /**
     * Пользователь взаимодействовал с картой.
     */
    private boolean interactedByUser;
    /**
     * Кэш результата {@link #getScreenWidthInMeters()}.
     */
    private int screenWidthMeters;
    /**
     * Handler для потока следования.
     */
    private Handler handler;
    /**
     * Поток следования.
     */
    private Runnable followRunnable;
    /**
     * Маркеры импульса.
     */
    private final CopyOnWriteArrayList<PulseMarker> pulseMarkers = new CopyOnWriteArrayList<>();
    /**
     * Маршруты на карте: каждый рисуется один раз, пока его не уберут.
     */
    private MapRouteDescriptor simpleTrack;
    /**
     * Descriptor of the arrival polyline drawn by drawArrivalRoute; while it is non-null,
     * drawArrivalRoute draws nothing new. drawOrderRoute, updateOverlays and clear reset it
     * together with arrivalMarkerPolyline.
     */
    private MapRouteDescriptor arrivalMarkerTrack;
    /**
     * Descriptor of the static line drawn by drawRouteTrack; it blocks redrawing until
     * updateOverlays or clear resets it, for example when the crew route points of the order
     * change or disappear.
     */
    private MapRouteDescriptor routeTrack;
    /**
     * Id маршрута, для которого нарисована линия выбранного маршрута.
     */
    private long routeCheckMillis;
    /**
     * Анимация линии маршрута заказа может начаться.
     */
    private boolean visibleWithAnimation = true;
    /**
     * Камера следует за запросами перемещения; анимации геокодинга и зума её выключают.
     */
    private boolean autoCenterEnabled = true;
    /**
     * Subscription of the segment-by-segment order route animation started in drawOrderRoute;
     * cancelTrackUpdate disposes it and sets it back to null.
     */
    private Disposable disposable;
    /**
     * Subscription of the repeating animation started by drawPendingRoute;
     * cancelPendingTrackUpdate disposes it.
     */
    private Disposable addressLoadDisposable;
    /**
     * Set by startRippleAnimation to the position of the first route point of the current order.
     */
    private GeoPosition pinPositionCache;
    /**
     * Направление зума к границам маршрута: -1 приблизить, 1 отдалить, 0 готово.
     */
    private int zoomDirection;
    /**
     * Direction measured when fitBounds starts a bounds zoom; animateZoomToBounds keeps stepping
     * only while the freshly measured zoomDirection still equals it.
     */
    private int lastZoomDirection;
    /**
     * Zoom level seen at the previous isZoomCrossing14 call, so that call can tell whether level
     * 14 was crossed since then.
     */
    private float lastZoom;
    /**
     * Полигоны на карте.
     */
    private final List<Polygon> gisPolygons = new ArrayList<>();
    /**
     * Сегменты анимируемой линии маршрута ожидания.
     */
    private final List<Polyline> pendingRouteSegments = new ArrayList<>();
    /**
     * Список сегментов линии для маршрута.
     */
    private final List<Polyline> routeSegments = new ArrayList<>();
    /**
     * Списко дескрипторов маркеров.
     */
    private final HashMap<Marker, MapMarkerDescriptor> markerDescriptors = new HashMap<>(OrderListManager.getInstance().getCount());
    /**
     * Фоновая линия маршрута.
     */
    private Polyline routeBackgroundOverlay;
    /**
     * Статичная линия маршрута.
     */
    private Polyline routeRaceOverlay;
    /**
     * Финишная линия маршрута.
     */
    private Polyline arrivalMarkerPolyline;
    /**
     * Линия маршрута подачи.
     */
    private Polyline departureMarkerPolyline;
    /**
     * Линия выбранного маршрута.
     */
    private Polyline pendingRouteBackgroundPolyline;

    /**
     * mapView stays null until the delayed setupMapView runs, which is why almost every method
     * returns early on a null mapView; initOsmConfig runs now so the osmdroid Configuration is
     * ready before the MapView and its tile provider are created.
     */
    public OsmMapView(Context context) {
        super(context);
        initOsmConfig();
    }

    /**
     * Converts a vertical pixel margin into degrees of latitude at the pin's latitude and the
     * current zoom, returning 0 when there is no map, no pin or a zero margin.
     */
    private double calcLatitudeOffset(GeoPosition pin, int margin) {
        if (mapView == null || pin == null || margin == 0) {
            return 0;
        }

        // GroundResolution gives meters per pixel, and the product is cut to whole meters before
        // conversion; at 2.5 m/px a margin of 300 px becomes 750 m, which metersToDegrees turns
        // into degrees at that latitude.
        return MapMath.metersToDegrees((int) (TileSystem.GroundResolution(pin.getLatitude(), mapView.getZoomLevelDouble()) * margin), pin.getLatitude());
    }

    /**
     * Builds a flat marker with no info window, or returns null on missing input or on any thrown
     * error, which is logged; showMarkers skips null results.
     */
    private Marker createMarker(MapMarkerDescriptor descriptor) {
        try {
            if (descriptor == null || mapView == null) {
                return null;
            }
            Marker marker = new Marker(mapView);
            marker.setInfoWindow(null);
            marker.setFlat(true);
            // Only typed descriptors get an id and a tap listener; the id is the marker type as
            // text, which findMarkerOverlay and removeStaleMarkers later parse back with
            // Integer.parseInt.
            if (descriptor.getMarkerType() != null) {
                marker.setId(descriptor.getMarkerType().toString());
                marker.setOnMarkerClickListener((m, v) -> onMarkerTap(marker, descriptor, m, v));
            }
            marker.setIcon(createMarkerDrawable(descriptor));
            // User and departure markers are anchored at 75% of their height so the lower part of
            // the icon sits on the point; all other markers are centred on it.
            if (!isUserOrDepartureMarker(descriptor)) {
                marker.setAnchor(0.5F, 0.5F);
            } else {
                marker.setAnchor(0.5F, 0.75F);
            }
            return marker;
        } catch (Throwable e) {
            DebugLogger.getInstance().logException(e);
        }
        return null;
    }

    /**
     * The flag from isMarkerVisibleForDisplay picks which look createMarkerView renders, and that
     * view is drawn into a bitmap for the marker icon.
     */
    private Drawable createMarkerDrawable(MapMarkerDescriptor descriptor) {
        Bitmap bitmap = BitmapUtils.viewToBitmap(createMarkerView(descriptor, isMarkerVisibleForDisplay(descriptor)));
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * The second tap of a double tap zooms in toward the maximum zoom from MapSettings, anchored
     * either on the pin or on the tapped point.
     */
    private void initDoubleTapDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // onDoubleTapEvent receives every event of the second tap; only ACTION_DOWN starts
                // the zoom, so moves and the final up are consumed without starting it again.
                if (e.getActionMasked() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                // When the base class supplies an initial camera position, the zoom is anchored on
                // the pin (useTouchPoint false); otherwise it is anchored on the tapped point
                // (useTouchPoint true).
                LatLng geocodeCenter = getInitialCameraPosition(false);
                LatLng clickCenter = getClickPoint();
                int maxZoom = MapSettings.getInstance().getMaxZoom();
                // Turning auto-centering off keeps moveMapToPoint requests from moving the camera
                // while the zoom runs; onZoomAnimated sets it back when the zoom ends.
                autoCenterEnabled = false;
                startZoomAnimation((geocodeCenter != null) ? geocodeCenter : clickCenter, maxZoom, (geocodeCenter == null));
                userInteractionFlag = false;
                return true;
            }
        });
    }

    /**
     * Projects the coordinates of the last recorded touch event to a geographic point, or returns
     * null when no touch is recorded, there is no map, or the projection gives nothing.
     */
    private LatLng getClickPoint() {
        MotionEvent touchEvent = this.touchEvent;
        LatLng clickPoint = null;
        if (touchEvent != null) {
            Point point = new Point();
            point.x = (int) this.touchEvent.getX();
            point.y = (int) this.touchEvent.getY();
            if (mapView != null) {
                IGeoPoint location = mapView.getProjection().fromPixels(point.x, point.y);
                if (location != null) {
                    clickPoint = new LatLng(location.getLatitude(), location.getLongitude());
                }
            }
        }
        return clickPoint;
    }

    /**
     * Lower zoom bound: the MapSettings minimum when settings are clamped, otherwise a fixed 4;
     * applyZoomLimits and animateZoomToBounds read it.
     */
    private double getMinZoomLevel() {
        if (MapSettings.getInstance().isClamped()) {
            return MapSettings.getInstance().getMinZoom();
        }
        return 4f;
    }

    /**
     * Upper zoom bound: the MapSettings maximum when clamped, otherwise a fixed 21.
     */
    private double getMaxZoomLevel() {
        if (MapSettings.getInstance().isClamped()) {
            return MapSettings.getInstance().getMaxZoom();
        }
        return 21f;
    }

    /**
     * Centres the map on mapInitialPosition without animation; nothing happens when that position
     * is not set.
     */
    private void moveToInitialPosition() {
        if (mapInitialPosition == null || mapView == null) {
            return;
        }

        GeoPoint initPoint = new GeoPoint(mapInitialPosition.getLatitude(), mapInitialPosition.getLongitude());
        mapView.getController().setCenter(initPoint);
    }

    /**
     * Runs once, delayed by initMapView; the order of the steps matters because later steps use
     * overlays and listeners that earlier steps create.
     */
    private void setupMapView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_osm, this, true);
        mapView = findViewById(R.id.osm_map_view);
        mapView.setMultiTouchControls(true);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        // The six folder overlays must exist before anything is inserted at indices 1 to 5,
        // because List.add(index, element) throws when the index is larger than the list size.
        addOverlayLayers();
        // The map is centred before the tile source and zoom limits are applied, and
        // applyZoomLimits then sets the starting zoom from MapSettings.
        moveToInitialPosition();
        applyTileSource(mapView);
        applyZoomLimits();
        initMapListener();
        initGestureHandler();
        initDoubleTapDetector();
        // Listeners and gestures are attached before the base class sets up, and the crew callback
        // runs only after both. The map now exists: what was asked to draw before it is drawn now.
        onResumeMap();
        // Base initialisation runs only after mapView, listeners and detectors exist, so anything
        // it calls here finds isMapReady true.
        super.initMapView();
        MapViewBase.MapViewListener listener = this.listener;
        if (listener != null) {
            listener.onCrewsUpdated();
        }
    }

    /**
     * Moves a marker along one segment of its key-point queue: the start comes from pollKeyPoint,
     * and the finish is only peeked, so it stays queued until it is reached.
     */
    private void animateMarker(Marker marker) {
        KeyPoint start = pollKeyPoint(marker);
        if (start == null) {
            return;
        }

        MapMarkerDescriptor descriptor = markerDescriptors.get(marker);
        if (descriptor == null) {
            return;
        }

        // pollKeyPoint may have removed the head of this queue already, so the queue is read again
        // after that call.
        Queue<KeyPoint> queue = descriptor.getKeyPoints();

        if (queue.isEmpty()) {
            return;
        }

        // The finish must be valid before any icon or position work is done; an invalid head
        // leaves the marker where it is.
        KeyPoint finish = queue.peek();
        if (finish != null && finish.isValid()) {
            float bearing = start.bearingTo(finish);
            // A bearing of -1 from KeyPoint.bearingTo means it could not supply one, and GeoUtils
            // then computes it from the two positions.
            if (bearing == -1) {
                bearing = new GeoUtils().bearingBetween(start.getPosition(), finish.getPosition());
            }
            Bitmap bitmap = createMarkerBitmap(CrewMarkerFactory.defaultIcon(), bearing, descriptor);
            // Markers other than user and departure markers get the selection bitmap drawn centred
            // over the rotated crew icon.
            if (!isUserOrDepartureMarker(descriptor)) {
                Bitmap selection = getSelectionBitmap();
                if (selection != null) {
                    bitmap = BitmapUtils.overlayCentered(bitmap, selection);
                }
            }
            marker.setIcon(new BitmapDrawable(getResources(), bitmap));
            // When start and finish coincide there is nothing to animate: the marker is placed at
            // the descriptor position, the finish is dropped from the queue and the method
            // returns.
            boolean isStatic = start.isSamePosition(finish);
            if (isStatic) {
                setMarkerPosition(marker, descriptor.getPosition());
                queue.poll();
                return;
            }
            // A non-zero remaining duration means an earlier run of this segment was cut short; if
            // a 3000 ms segment was stopped after 1200 ms, onAnimationEnd stored 1800, and this
            // run lasts 1800 ms.
            long duration = (start.getRemainingDuration() != 0) ? start.getRemainingDuration() : start.getDuration();
            ValueAnimator animator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), start.getPosition(), finish.getPosition());
            if (start.isSamePosition(finish)) {
                setMarkerPosition(marker, start.getPosition());
                if (descriptor.getMarkerType() == 1) {
                    DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", start.getPosition().toString(), duration));
                }
                queue.poll();
                scheduleMarkerAnimation(marker, duration);
            } else {
                if (descriptor.getMarkerType() == 1) {
                    DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue", start.getPosition().toString(), finish.getPosition().toString(), duration, queue.size()));
                }
                // The animator goes into animators so the base class can cancel it; its update
                // listener moves the marker, and its end listener decides whether to resume, chain
                // the next segment or stop.
                animator.setDuration(duration);
                animator.setInterpolator(linearInterpolator);
                animator.addUpdateListener(createUpdateListener(marker, start, descriptor));
                animator.addListener(createAnimatorListener(marker, start, finish, duration, animator, descriptor, queue));
                animators.add(animator);
                animator.start();
            }
        }

    }

    /**
     * Places a marker without animation and redraws the map only when updateMarkerPosition reports
     * that it moved the marker, which requires a live map.
     */
    private void setMarkerPosition(Marker marker, LatLng latLng) {
        if (marker == null || latLng == null) {
            return;
        }
        boolean forced = updateMarkerPosition(marker, new GeoPoint(latLng.latitude, latLng.longitude));
        if (forced) {
            ViewGroup mapView = this.mapView;
            if (mapView != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Метод для установки позиции маркеру.
     *
     * @param marker Маркер для обновления.
     * @param point  Позиция нового маркера.
     * @return {@code true} - если маркер существует и позиция обновлена.
     */
    private boolean updateMarkerPosition(Marker marker, GeoPoint point) {
        if ((marker == null) || (point == null) || (mapView == null)) {
            return false;
        }

        marker.setPosition(point);
        return true;
    }

    /**
     * Keeps the descriptor already mapped to the marker, which holds the current key point and any
     * interrupted animation, and copies only the new key-point queue into it. If both are the same
     * instance, or no descriptor is mapped, nothing changes.
     */
    private void updateMarkerDescriptor(Marker marker, MapMarkerDescriptor descriptor) {
        MapMarkerDescriptor currentDescriptor = markerDescriptors.get(marker);
        if (currentDescriptor != null && currentDescriptor != descriptor) {
            currentDescriptor.setKeyPoints(descriptor.getKeyPoints());
        }
    }

    /**
     * routeCenter must be set before the call. Animates to the route centre only when the map
     * centre differs from it; moveMapToPoint still does nothing while autoCenterEnabled is false.
     */
    private void recenterOnRoute() {
        if (mapView == null) {
            return;
        }

        GeoPosition savedPin = new GeoPosition();
        GeoPosition centerPosition = new GeoPosition(routeCenter.latitude, routeCenter.longitude);
        savedPin.setLatitude(mapView.getMapCenter().getLatitude());
        savedPin.setLongitude(mapView.getMapCenter().getLongitude());
        boolean isSame = (savedPin.isSamePosition(centerPosition));
        if (!isSame) {
            // Coordinate correction is switched off for this one move so the route centre itself
            // becomes the map centre, rather than being shifted to sit under the pin; the saved
            // flag is then restored.
            boolean useCorrector = shouldUseCoordinatesCorrection;
            shouldUseCoordinatesCorrection = false;
            moveMapToPoint(centerPosition, true);
            shouldUseCoordinatesCorrection = useCorrector;
        }

    }

    /**
     * routeCenter must be set. setMapCenter moves the target south by the bottom-padding offset
     * before the animated move, so the route appears centred in the part of the view above that
     * padding.
     */
    private void centerOnRoute() {
        if (mapView == null) {
            return;
        }

        GeoPosition centerPosition = new GeoPosition(routeCenter.latitude, routeCenter.longitude);
        setMapCenter(centerPosition);
        GeoPoint initPoint = new GeoPoint(centerPosition.getLatitude(), centerPosition.getLongitude());
        mapView.getController().animateTo(initPoint);
    }

    /**
     * One step of the animateZoomToBounds loop: jumps without animation to the corrected route
     * centre at targetZoom, then logs the direction of the step.
     */
    private void zoomToRoute() {
        if (mapView == null) {
            return;
        }

        GeoPosition centerPosition = new GeoPosition(routeCenter.latitude, routeCenter.longitude);
        setMapCenter(centerPosition);
        GeoPoint initPoint = new GeoPoint(centerPosition.getLatitude(), centerPosition.getLongitude());
        mapView.getController().setCenter(initPoint);
        mapView.getController().setZoom(targetZoom);
        DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MAP_ZOOM", zoomLogMessage(targetZoom));
    }

    /**
     * Stops the order route animation and sets visibleWithAnimation back to true so drawOrderRoute
     * may start a new one; segments already drawn stay until clearRouteSegments removes them.
     */
    private void cancelTrackUpdate() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        visibleWithAnimation = true;
    }

    private void drawOrderRoute(MapRouteDescriptor descriptor) {
        // A missing or empty track, or an active search, offer or trip, removes every route
        // segment, forgets simpleTrack and takes the arrival polyline off the map.
        if (
                descriptor == null ||
                        descriptor.getTrack() == null ||
                        (descriptor.getTrack() != null && descriptor.getTrack().length == 0) ||
                        CrewManager.getInstance().isSearchActive() ||
                        CrewManager.getInstance().isOfferShown() ||
                        CrewManager.getInstance().isTripActive()) {
            cancelTrackUpdate();
            clearAllRouteSegments();
            mapView.getOverlays().remove(arrivalMarkerPolyline);
            arrivalMarkerTrack = null;
            arrivalMarkerPolyline = null;
            return;
        }
        // A new animation starts only when none is running (visibleWithAnimation) and no completed
        // track is recorded (simpleTrack null).
        if (visibleWithAnimation && mapView != null && simpleTrack == null) {
            if (descriptor.getBalancedTrack() == null) {
                setBalancedOrderTrack(descriptor);
            }
            // The balanced track is drawn, and it is reversed when isTrackStartCloserToDeparture
            // says so; tracks of one point or fewer are not animated.
            GeoPosition[] orderTrack = getTrackPoints(descriptor);
            if (isTrackStartCloserToDeparture(orderTrack)) {
                CollectionUtils.reverse(orderTrack);
            }
            // Отрисовываем с анимацией
            if (orderTrack == null || orderTrack.length <= 1) {
                return;
            }

            // Tracks of up to 100 points use one point per segment; longer tracks group points so
            // there are about 100 segments. For 250 points, steps is 2, and segments start at
            // indices 0, 2, …, 248.
            int trackLength = orderTrack.length;
            int steps = 1;
            if (trackLength > 100) {
                steps = Math.max(1, trackLength / 100);
            }
            // Segments are stored at their starting index, so most slots stay null when steps is
            // above 1; addRouteSegment skips null slots.
            int length = trackLength * steps;
            Polyline[] polylines = new Polyline[length];

            for (int i = 0; i < trackLength; i += steps) {
                // Копируем участок трека для формирования полилинии
                GeoPosition[] arrayPart = Arrays.copyOfRange(orderTrack, i, i + steps + 1);
                // Each copied range holds steps + 1 points, so neighbouring segments share an end
                // point. copyOfRange pads past the track end with nulls, and those nulls and
                // invalid points are dropped.
                if (arrayPart.length > 0) {
                    List<GeoPoint> osmPoints = new ArrayList<>(arrayPart.length);
                    for (GeoPosition point : arrayPart) {
                        if (point != null && point.isValid()) {
                            osmPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                        }
                    }
                    Polyline polyline = new Polyline();
                    polyline.setPoints(osmPoints);
                    polyline.getOutlinePaint().setStrokeWidth(descriptor.getWidth());
                    polyline.getOutlinePaint().setColor(descriptor.getColor());
                    polyline.setInfoWindow(null);
                    polylines[i] = polyline;
                }
            }

            if (polylines.length > 0) {
                // Clearing the flag here prevents a second animation from starting until
                // onRouteAnimationFinished or cancelTrackUpdate sets it back.
                visibleWithAnimation = false;
                long duration = getAnimationStep(orderTrack.length, true);
                // The interval emits 0 to trackLength-1, shifted to 1…trackLength, and each tick
                // adds one segment on the main thread. Only the last tick passes the filter and is
                // held for 1 s. delay moves emissions off the main thread, which is why observeOn
                // is repeated before the track is recorded and the full line is drawn.
                disposable = Flowable.interval(duration, TimeUnit.MILLISECONDS)
                        .take(trackLength)
                        .map(i -> i + 1)
                        .onBackpressureDrop()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(i -> addRouteSegment(trackLength, polylines, i))
                        .filter(i -> i >= trackLength)
                        .delay(1000L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(i -> applyRouteTrack(descriptor, i))
                        .subscribe(i -> onRouteAnimationFinished(descriptor, i), DebugLogger.getInstance()::logException);
            }
        }
    }

    /**
     * Records the descriptor as the drawn track, which keeps drawOrderRoute from animating it
     * again until clearAllRouteSegments or updateOverlays resets simpleTrack, and computes the
     * balanced track if it is still missing.
     */
    private void applyRouteTrack(MapRouteDescriptor descriptor, Long index) throws Exception {
        simpleTrack = descriptor;
        GeoPosition[] track = getBalancedTrackPoints(descriptor);
        if (track == null || track.length == 0) {
            setBalancedTrack(descriptor);
        }
    }

    /**
     * The full arrival line is added before the segments are removed, so the route never
     * disappears from the map between the two steps.
     */
    private void onRouteAnimationFinished(MapRouteDescriptor descriptor, Long index) throws Exception {
        visibleWithAnimation = true;
        drawArrivalRoute(descriptor);
        clearRouteSegments();
    }

    /**
     * Draws the whole track as one polyline, at most once until arrivalMarkerTrack is cleared, and
     * only while isRouteEnabled holds; null points are skipped.
     */
    private void drawArrivalRoute(MapRouteDescriptor descriptor) {
        if (mapView == null || arrivalMarkerTrack != null || !isRouteEnabled()) {
            return;
        }
        GeoPosition[] track = descriptor.getTrack();
        if (track != null && track.length > 0 && mapView != null) {
            List<GeoPoint> osmPoints = new ArrayList<>(track.length);
            for (GeoPosition pt : track) {
                if (pt != null) {
                    osmPoints.add(new GeoPoint(pt.getLatitude(), pt.getLongitude()));
                }
            }
            arrivalMarkerPolyline = new Polyline();
            arrivalMarkerPolyline.setPoints(osmPoints);
            arrivalMarkerPolyline.getOutlinePaint().setStrokeWidth(descriptor.getWidth());
            arrivalMarkerPolyline.getOutlinePaint().setColor(descriptor.getColor());
            arrivalMarkerPolyline.setInfoWindow(null);
            // osmdroid draws overlays in list order; inserting at position 1 puts the line just
            // after the first folder overlay and shifts every later overlay back one place.
            mapView.getOverlayManager().add(1, arrivalMarkerPolyline);
            arrivalMarkerTrack = descriptor;
        }

        if (mapView != null && mapView.getOverlayManager() != null) {
            mapView.invalidate();
        }
    }

    /**
     * Starts a pulse at the first route point of the current order, and does nothing without a
     * map, an order, or a point that has or can get coordinates.
     */
    @Override
    public void startRippleAnimation() {
        if (mapView == null) {
            return;
        }
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        if (order == null) {
            return;
        }
        AddressItem address = order.getFirstRoutePoint();
        // A point with no coordinates is replaced by a new AddressItem built from it, which then
        // receives default coordinates, so the order's own item is not given them.
        if (address != null && !address.hasLocation()) {
            address = new AddressItem(address);
            setDefaultCoordinates(address);
        }
        if (address == null || !address.hasLocation()) {
            return;
        }
        pinPositionCache = new GeoPosition(address.getLatitude(), address.getLongitude());
        GeoPoint point = new GeoPoint(address.getLatitude(), address.getLongitude());

        // The ground width is measured only once and then kept in screenWidthMeters.
        if (screenWidthMeters == 0) {
            screenWidthMeters = (int) getScreenWidthInMeters();
        }

        // The pulse starts as a 10 px round icon in accentTrackColor, matching the size
        // animatePulse resets to, and is inserted at overlay position 4.
        PulseMarker selfMarker = createPulseMarker(createRoundMarkerDrawable(accentTrackColor, 10), point);
        pulseMarkers.add(selfMarker);
        if (mapView.getOverlayManager() != null) {
            mapView.getOverlayManager().add(4, selfMarker);
        }
        mapView.invalidate();
        if (selfMarker != null) {
            animatePulse(selfMarker);
        }
    }

    /**
     * Removes the animated order route segments from the map but keeps simpleTrack, so the
     * completed route still counts as drawn.
     */
    private void clearRouteSegments() {
        if (!routeSegments.isEmpty() && mapView != null) {
            List<Overlay> orderOverlays = mapView.getOverlayManager();
            if (orderOverlays != null) {
                for (Polyline polyline : routeSegments) {
                    if (polyline != null) {
                        orderOverlays.remove(polyline);
                    }
                }
            }
            mapView.invalidate();
        }
        routeSegments.clear();
    }

    /**
     * Same removal as clearRouteSegments, and also forgets simpleTrack so drawOrderRoute can
     * animate the route again.
     */
    private void clearAllRouteSegments() {
        if (!routeSegments.isEmpty() && mapView != null) {
            List<Overlay> orderOverlays = mapView.getOverlayManager();
            if (orderOverlays != null) {
                for (Polyline polyline : routeSegments) {
                    if (polyline != null) {
                        orderOverlays.remove(polyline);
                    }
                }
            }
            mapView.invalidate();
        }
        routeSegments.clear();
        simpleTrack = null;
    }

    /**
     * Builds a flat, centred pulse marker without an info window; it returns null without a map.
     */
    private PulseMarker createPulseMarker(Drawable icon, GeoPoint position) {
        if (mapView == null) {
            return null;
        }
        PulseMarker marker = new PulseMarker(mapView);
        marker.setInfoWindow(null);
        marker.setFlat(true);

        marker.setIcon(icon);

        marker.setPosition(position);
        marker.setAnchor(0.5f, 0.5f);

        return marker;
    }

    /**
     * Describes the current zoom step for the log from zoomDirection; it reads routeCenter, so it
     * is only called while that is set.
     */
    private String zoomLogMessage(double zoomLevel) {
        String message = "zoom ok";
        if (zoomDirection == -1) {
            message = String.format(Locale.ENGLISH, "zoom in %1$.2f center lat. %2$.6f center lon. %3$.6f", zoomLevel, routeCenter.latitude, routeCenter.longitude);
        } else if (zoomDirection == 1) {
            message = String.format(Locale.ENGLISH, "zoom out %1$.2f center lat. %2$.6f center lon. %3$.6f", zoomLevel, routeCenter.latitude, routeCenter.longitude);
        }
        return message;
    }

    /**
     * startZoom -1 marks that no pinch is in progress, so the next gesture update records a new
     * baseline distance and zoom and picks a new anchor point.
     */
    private void resetZoomState() {
        startZoom = -1;
        lastCenterPosition = null;
    }

    /**
     * Finds the marker already on the map for a descriptor by parsing the text id of each marker
     * overlay; markers without an id are skipped, and non-numeric ids are logged and skipped.
     */
    private Marker findMarkerOverlay(MapMarkerDescriptor descriptor) {
        if (descriptor == null || mapView == null || mapView.getOverlays() == null) {
            return null;
        }
        for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {
            if (!(overlay instanceof Marker)) {
                continue;
            }
            Marker marker = (Marker) overlay;
            if (TextUtils.isEmpty(marker.getId())) {
                continue;
            }

            // Each id is parsed from the text that createMarker set from the marker type.
            try {
                int id = Integer.parseInt(marker.getId());
                MapMarkerDescriptor markerDescriptor = markerDescriptors.get(marker);
                // Positive ids match on marker type alone, so at most one marker per positive type
                // is reused.
                if (id > 0) {
                    if (descriptor.getMarkerType() != null && descriptor.getMarkerType().equals(id)) {
                        return marker;
                    }
                } else if (id < 0) {
                    if (isUserOrDepartureMarker(descriptor)) {
                        if (descriptor.getMarkerType() != null && descriptor.getMarkerType().equals(id)) {
                            return marker;
                        }
                    } else {
                        if (id == -102) {
                            if (
                                    markerDescriptor != null &&
                                            GeoUtils.sameLatLng(descriptor.getPosition(), markerDescriptor.getPosition())) {
                                return marker;
                            }
                        } else {
                            LatLng position = descriptor.getPosition();
                            if (markerDescriptor != null && GeoUtils.sameLatLng(position, markerDescriptor.getPosition())) {
                                return marker;
                            }
                        }
                    }
                }
            } catch (NumberFormatException ex) {
                DebugLogger.getInstance().logException(ex);
            }
        }
        return null;
    }

    /**
     * Decides which look createMarkerDrawable renders and is compared with
     * needCheckAllPointVisible in removeStaleMarkers; it is false without a descriptor or map.
     */
    protected boolean isMarkerVisibleForDisplay(MapMarkerDescriptor descriptor) {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        if (descriptor == null || mapView == null) {
            return false;
        }
        // Positive types, while the current order has more than one crew route point and the layer
        // is RIPPLE_ANIMATION, depend on the whole zoom level: 13.8 truncates to 13 and gives
        // true, and 14.2 gives false.
        if (descriptor.getMarkerType() > 0 && order != null && order.getCrewRoutePoints() != null && order.getCrewRoutePoints().length > 1) {
            if (markersDisplayingType != null && markersDisplayingType == MapLayer.RIPPLE_ANIMATION) {
                return ((int) mapView.getZoomLevelDouble() < 14.0F);
            }
        }
        // The three listed negative types always get this look in ORDERS_HISTORY_DETAIL; every
        // other case returns false.
        if ((descriptor.getMarkerType() == -100 || descriptor.getMarkerType() == -103 || descriptor.getMarkerType() == -101)
                && markersDisplayingType == MapLayer.ORDERS_HISTORY_DETAIL) {
            return true;
        }
        return false;
    }

    /**
     * True only when every valid point lies inside the geographic box of the screen above
     * bottomPadding; a null or empty array, a missing map, or a missing corner gives false.
     */
    private boolean arePointsVisible(GeoPosition[] points) {
        // While needCheckPointsVisible is set, the check always fails, so fitBounds goes on to
        // measure and zoom even when the points are already on screen.
        if (needCheckPointsVisible) {
            return false;
        }
        if (mapView != null && points != null && points.length > 0) {
            // The four screen corners exclude the strip covered by bottomPadding, and their
            // projections form the bounding box.
            Point topLeft = new Point(0, 0);
            Point topRight = new Point(DisplayUtils.getScreenWidth(), 0);
            Point bottomLeft = new Point(0, DisplayUtils.getScreenHeight() - bottomPadding);
            Point bottomRight = new Point(DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight() - bottomPadding);
            IGeoPoint topLeftGeo = mapView.getProjection().fromPixels(topLeft.x, topLeft.y);
            IGeoPoint topRightGeo = mapView.getProjection().fromPixels(topRight.x, topRight.y);
            IGeoPoint bottomLeftGeo = mapView.getProjection().fromPixels(bottomLeft.x, bottomLeft.y);
            IGeoPoint bottomRightGeo = mapView.getProjection().fromPixels(bottomRight.x, bottomRight.y);
            if (topLeftGeo != null && topRightGeo != null && bottomLeftGeo != null && bottomRightGeo != null) {
                ArrayList<GeoPoint> corners = new ArrayList<>();
                corners.add(new GeoPoint(topLeftGeo));
                corners.add(new GeoPoint(topRightGeo));
                corners.add(new GeoPoint(bottomLeftGeo));
                corners.add(new GeoPoint(bottomRightGeo));
                BoundingBox visibleArea = BoundingBox.fromGeoPoints(corners);
                for (GeoPosition point : points) {
                    if (point != null && point.isValid() && !visibleArea.contains(point.getLatitude(), point.getLongitude())) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Projects the route extremes to pixels and lets compareBounds judge their pixel span against
     * the usable view size; the result becomes zoomDirection (-1, 1 or 0) and is 0 on any missing
     * input.
     */
    private int calcZoomForBounds(LatLng northZenith, LatLng southZenith, LatLng eastZenith, LatLng westZenith) {
        if (northZenith == null || southZenith == null || eastZenith == null || westZenith == null || mapView == null) {
            return 0;
        }

        GeoPoint northBoundGeo = new GeoPoint(northZenith.latitude, northZenith.longitude);
        GeoPoint southBoundGeo = new GeoPoint(southZenith.latitude, southZenith.longitude);
        GeoPoint eastBoundGeo = new GeoPoint(eastZenith.latitude, eastZenith.longitude);
        GeoPoint westBoundGeo = new GeoPoint(westZenith.latitude, westZenith.longitude);

        Point northBoundPix = new Point();
        Point southBoundPix = new Point();
        Point westBoundPix = new Point();
        Point eastBoundPix = new Point();

        Projection projection = mapView.getProjection();
        projection.toPixels(northBoundGeo, northBoundPix);
        projection.toPixels(southBoundGeo, southBoundPix);
        projection.toPixels(westBoundGeo, westBoundPix);
        projection.toPixels(eastBoundGeo, eastBoundPix);

        // Both axes get two limits. For a 2000 px tall view with bottomPadding 600 and
        // longMapPadding 50, the values passed are 1250 px (the first height argument) and 1300 px
        // (mapHeight). Negative results are clamped to 0.
        double mapHeight = Math.max(getHeight() - (bottomPadding + (2 * longMapPadding)), 0.0);
        double mapWidth = Math.max(getWidth() - (2 * standardMapPadding), 0.0);

        // The route spans are south.y − north.y and east.x − west.x in pixels, clamped at 0.
        return compareBounds(
                Math.max(getHeight() - (bottomPadding + longMapPadding + 100), 0.0),
                mapHeight,
                Math.max(getWidth() - standardMapPadding, 0),
                mapWidth,
                Math.max(southBoundPix.y - northBoundPix.y, 0.0),
                Math.max(eastBoundPix.x - westBoundPix.x, 0.0)
        );
    }

    /**
     * Returns ln(value / base) divided by ln(π): 0 when the finger distance is unchanged, and
     * positive when the fingers spread. A distance ratio of 1.1 gives about 0.0953 / 1.1447 ≈
     * 0.083 zoom levels.
     */
    private float logBase(float value, float base) {
        return (float) (Math.log(value / base) / Math.log(Math.PI));
    }

    /**
     * Ground distance in meters across the 380 px between two points 190 px left and right of the
     * screen centre on the top row; 0 without a map.
     */
    private float getScreenWidthInMeters() {
        if (mapView != null) {
            // Location.distanceBetween writes its result into res[0].
            Point leftPoint = new Point(DisplayUtils.getScreenWidth() / 2 - 190, 0);
            Point rightPoint = new Point(DisplayUtils.getScreenWidth() / 2 + 190, 0);
            Projection proj = mapView.getProjection();
            IGeoPoint left = proj.fromPixels(leftPoint.x, leftPoint.y);
            IGeoPoint right = proj.fromPixels(rightPoint.x, rightPoint.y);

            float[] res = new float[1];
            Location.distanceBetween(left.getLatitude(), left.getLongitude(), right.getLatitude(), right.getLongitude(), res);
            return res[0];
        }
        return 0;
    }

    /**
     * Translates two-finger pinches into zoom changes anchored on the pin or on the finger
     * midpoint; onGestureEnd resets the pinch state and calls notifyPreScreenAction.
     */
    private void initGestureHandler() {
        twoFingerDetector = new TwoFingerGestureDetector(new TwoFingerGestureDetector.GestureCallback() {
            @Override
            public void onGestureEnd() {
                resetZoomState();
                notifyPreScreenAction();
            }

            @Override
            public void onGestureUpdate(TwoFingerGestureDetector.TouchState touchState) {
                if (mapView == null) {
                    return;
                }
                try {
                    // Updates less than 20 ms after the last handled one are dropped;
                    // lastGeocodeMillis serves as that timestamp.
                    if (touchState.getEventTime() - lastGeocodeMillis < 20) {
                        return;
                    }
                    // The first update of a pinch records the finger distance and the current zoom
                    // as the baseline.
                    if (startZoom == -1) {
                        startZoom = touchState.getDistance();
                        trackedZoom = (float) mapView.getZoomLevelDouble();
                    }
                    lastGeocodeMillis = touchState.getEventTime();

                    LatLng p = getInitialCameraPosition(true);
                    LatLng currPoint = getMapCurrentPoint();
                    // startZoom is moved to the current distance at the end of every update, so
                    // dZoom is the change since the previous update, and trackedZoom adds these
                    // changes up.
                    float dZoom = logBase(touchState.getDistance(), startZoom);
                    trackedZoom += dZoom;
                    if (p != null) {
                        // The anchor is fixed at the first update of a pinch, so later updates
                        // zoom around the same geographic point.
                        if (lastCenterPosition == null) {
                            lastCenterPosition = p;
                        }
                        if (lastCenterPosition != null) {
                            GeoPosition centerPosition = new GeoPosition();
                            centerPosition.setLatitude(lastCenterPosition.latitude);
                            centerPosition.setLongitude(lastCenterPosition.longitude);
                            GeoPosition adjusted = adjustForPin(centerPosition, trackedZoom - 0.0027F, false);
                            GeoPoint point = new GeoPoint(adjusted.getLatitude(), adjusted.getLongitude());
                            // A change is applied only when the new zoom stays within the limits
                            // and its size exceeds 0.01, which filters out finger jitter.
                            if (mapView != null && canChangeZoom(dZoom)) {
                                if (dZoom > 0.01f || dZoom < -0.01f) {
                                    mapView.getController().setCenter(point);
                                    mapView.getController().setZoom(trackedZoom);
                                }
                            }
                        }
                    } else if (mapView != null) {
                        if (lastCenterPosition == null && currPoint != null) {
                            lastCenterPosition = currPoint;
                        }
                        if (lastCenterPosition != null) {
                            GeoPosition centerPosition = new GeoPosition();
                            centerPosition.setLatitude(lastCenterPosition.latitude);
                            centerPosition.setLongitude(lastCenterPosition.longitude);
                            GeoPosition adjusted = adjustForTouchPoint(centerPosition, trackedZoom - 0.0027F);
                            GeoPoint point = new GeoPoint(adjusted.getLatitude(), adjusted.getLongitude());
                            if (canChangeZoom(dZoom)) {
                                if (dZoom > 0.01f || dZoom < -0.01f) {
                                    mapView.getController().setCenter(point);
                                    mapView.getController().setZoom(trackedZoom);
                                }
                            }
                        }
                    }
                    // The baseline distance is refreshed here so the next update measures only its
                    // own change.
                    userInteractionFlag = false;
                    startZoom = touchState.getDistance();

                } catch (Throwable e) {
                    DebugLogger.getInstance().logException(e);
                }

            }
        });
    }

    /**
     * Six empty folder overlays fill positions 0 to 5, so the later add(index, …) calls at indices
     * up to 5 are always within range.
     */
    private void addOverlayLayers() {
        if (mapView != null) {
            List<Overlay> overlays = mapView.getOverlayManager();
            if (overlays != null) {
                Context context = getContext();
                FolderOverlay mapOverlay = new FolderOverlay(context);
                overlays.add(0, mapOverlay);
                overlays.add(1, new FolderOverlay(context));
                overlays.add(2, new FolderOverlay(context));
                overlays.add(3, new FolderOverlay(context));
                overlays.add(4, new FolderOverlay(context));
                overlays.add(5, new FolderOverlay(context));
            }
        }
    }

    /**
     * True when the current zoom plus the change stays within the limits: the MapSettings range
     * when clamped, otherwise the MapView range. With a clamp of 10 to 18 at zoom 17.5, +0.3 is
     * allowed and +0.6 is rejected.
     */
    private boolean canChangeZoom(float zoomDelta) {
        boolean canChange = false;

        if (mapView != null) {
            if (MapSettings.getInstance().isClamped()) {
                float minZoom = MapSettings.getInstance().getMinZoom();
                float maxZoom = MapSettings.getInstance().getMaxZoom();
                float newZoom = (float) mapView.getZoomLevelDouble() + zoomDelta;
                canChange = (newZoom >= minZoom && newZoom <= maxZoom);
            } else {
                float minZoom = (float) mapView.getMinZoomLevel();
                float maxZoom = (float) mapView.getMaxZoomLevel();
                float newZoom = (float) mapView.getZoomLevelDouble() + zoomDelta;
                canChange = (newZoom >= minZoom && newZoom <= maxZoom);
            }
        }
        return canChange;
    }

    /**
     * The descriptor passed in is the one captured when the marker was created, which is also the
     * one kept in markerDescriptors, because updateMarkerDescriptor keeps that instance.
     */
    private boolean onMarkerTap(
            Marker currentMarker,
            MapMarkerDescriptor descriptor,
            Marker marker,
            MapView mapView
    ) {

        // The tap is always consumed. It is forwarded only when currentMarker.isEnabled() holds.
        if (currentMarker.isEnabled()) {
            crewsObservable.onNext(descriptor);
        }
        return true;
    }

    /**
     * Records when a segment starts, and on its end either stores the remaining time to resume
     * later or moves on to the next key point.
     */
    private Animator.AnimatorListener createAnimatorListener(Marker marker, KeyPoint start, KeyPoint finish, long duration, ValueAnimator animator, MapMarkerDescriptor descriptor, Queue<KeyPoint> queue) {
        return new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                if (descriptor.getMarkerType() == 1) {
                    DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS_ANIM", "animation start");
                }
                // The wall-clock start time is used in onAnimationEnd to tell a cancelled run from
                // a finished one.
                start.setStartTime(System.currentTimeMillis());
                start.setRemainingDuration(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // An end before the planned duration means the animation was cancelled. For a 2000
                // ms segment stopped at 500 ms, the remaining 1500 is stored, and start stays the
                // current key point; its position was updated each frame, so pollKeyPoint resumes
                // from where the marker stopped.
                long actualDuration = System.currentTimeMillis() - start.getStartTime();
                if (actualDuration < duration) {
                    if (descriptor.getMarkerType() == 1) {
                        DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS_ANIM", "animation canceled");
                    }
                    start.setRemainingDuration(Math.max(duration - actualDuration, 0));
                    descriptor.setCurrentKeyPoint(start);
                } else {
                    if (descriptor.getMarkerType() == 1) {
                        DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS_ANIM", "animation finished");
                    }

                    // After a full run with points still queued, the current key point is cleared
                    // so pollKeyPoint polls the queue head, which is the finish peeked earlier,
                    // and the next segment starts from it.
                    if (!queue.isEmpty()) {
                        descriptor.setCurrentKeyPoint(null);
                        animateMarker(marker);
                    } else {
                        descriptor.setCurrentKeyPoint(finish);
                    }
                }
                // Each animator leaves animators when it ends, whether it completed or was
                // cancelled.
                animators.remove(animator);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }

    /**
     * Each frame grows the pulse by 2 px and redraws it in the current animated colour at 75%
     * alpha; the final size depends on how many frames run, not on the animated value.
     */
    private void onPulseAnimationUpdate(PulseMarker marker, ValueAnimator animation) {
        int color = (int) animation.getAnimatedValue();
        marker.setSize(marker.getSize() + 2);
        marker.setIcon(createRoundMarkerDrawable(color, marker.getSize()));
        marker.setAlpha(0.75f);
        ViewGroup mapView = this.mapView;
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    /**
     * Tints the round marker drawable and renders it at size × size pixels; it returns null if the
     * resource or the tint is missing.
     */
    private Drawable createRoundMarkerDrawable(int color, int size) {
        Context context = getContext();
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.round_marker);
        if (drawable != null) {
            Drawable tintedDrawable = BitmapUtils.tintDrawable(drawable, color);
            if (tintedDrawable != null) {
                Bitmap bitmap = BitmapUtils.drawableToBitmap(tintedDrawable, size, size);
                return new BitmapDrawable(getResources(), bitmap);
            }
        }
        return null;
    }

    /**
     * Chooses the start of the next segment for a marker, or returns null when it should not
     * animate: no marker, no descriptor, no type, or fewer than two queued points.
     */
    private KeyPoint pollKeyPoint(Marker marker) {
        if (marker == null) {
            return null;
        }

        MapMarkerDescriptor descriptor = markerDescriptors.get(marker);
        if (descriptor == null) {
            return null;
        }

        if (descriptor.getMarkerType() == null) {
            return null;
        }

        // Negative types are placed at their descriptor position on every call, whether or not
        // they then animate.
        if (descriptor.getMarkerType() < 0) {
            setMarkerPosition(marker, descriptor.getPosition());
        }

        Queue<KeyPoint> queue = descriptor.getKeyPoints();

        // With one point or none queued there is no segment; positive types are placed at their
        // descriptor position instead.
        if (queue.size() <= 1) {
            if (descriptor.getMarkerType() > 0) {
                setMarkerPosition(marker, descriptor.getPosition());
                if (descriptor.getMarkerType() == 1) {
                    DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS_ANIM", String.format("static0 %s", descriptor.getPosition().toString()));
                }
            }
            return null;
        }

        // A valid current key point is one left by an interrupted animation, so the marker resumes
        // from it; otherwise the queue head is removed and used.
        KeyPoint start = descriptor.getCurrentKeyPoint();
        if (start == null || !start.isValid()) {
            return queue.poll();
        } else {
            return start;
        }
    }

    /**
     * Wraps onMarkerAnimationUpdate so each frame receives the marker, its start key point and its
     * descriptor.
     */
    private ValueAnimator.AnimatorUpdateListener createUpdateListener(Marker marker, KeyPoint start, MapMarkerDescriptor descriptor) {
        return animation -> onMarkerAnimationUpdate(start, descriptor, marker, animation);
    }

    /**
     * Applies one interpolated frame: the position is written into the start key point and the
     * descriptor, passed to updateCrewPosition, and set on the marker.
     */
    private void onMarkerAnimationUpdate(KeyPoint start, MapMarkerDescriptor descriptor, Marker marker, ValueAnimator animation) {
        if (!(animation.getAnimatedValue() instanceof LatLng)) {
            return;
        }
        LatLng currentPosition = (LatLng) animation.getAnimatedValue();
        if (currentPosition != null) {
            // Writing the frame into start is what lets an interrupted segment resume from its
            // last drawn position.
            if (start != null) {
                start.setPosition(currentPosition);
            }
            if (descriptor != null) {
                descriptor.setCurrentKeyPoint(start);
                if (start != null && start.getPosition() != null) {
                    descriptor.setPosition(start.getPosition());
                }
            }
            // updateCrewPosition receives every frame of every animated marker.
            updateCrewPosition(currentPosition.latitude, currentPosition.longitude);
            boolean forced = updateMarkerPosition(marker, new GeoPoint(currentPosition.latitude, currentPosition.longitude));
            if (forced) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Lets the Completable callback in scheduleMarkerAnimation, which may throw, start
     * animateMarker.
     */
    private void updateMarkerIcon(Marker marker) throws Exception {
        animateMarker(marker);
    }

    private void addRouteSegment(int idx, Polyline[] polylines, Long step) throws Exception {
        // For a track of trackLength points, step must lie between 1 and trackLength, which walks the
        // array from index trackLength-1 down to 0. The route therefore appears from its end back
        // to its start, and indices with no segment hold null and are skipped.
        Polyline polyline = polylines[idx - step.intValue()];
        // Each added segment is remembered in routeSegments so clearRouteSegments and
        // clearAllRouteSegments can take it off the map later.
        if (polyline != null && mapView.getOverlayManager() != null) {
            mapView.getOverlayManager().add(1, polyline);
            mapView.invalidate();
            routeSegments.add(polyline);
        }
    }

    /**
     * Compares every marker on the map with the new descriptor list and removes those that no
     * longer match; a `continue` keeps a marker, and reaching the end of the loop body queues it
     * for removal.
     */
    private void removeStaleMarkers(List<MapMarkerDescriptor> descriptors) {
        List<Marker> markersToCleanup = new ArrayList<>();
        StringBuilder removedMarkersIds = new StringBuilder();

        if (descriptors != null) {
            if (mapView != null && mapView.getOverlays() != null) {
                List<Overlay> overlays = mapView.getOverlays();
                for (Overlay overlay : Collections.unmodifiableList(overlays)) {
                    if (!(overlay instanceof Marker)) {
                        continue;
                    }
                    Marker marker = (Marker) overlay;
                    if (TextUtils.isEmpty(marker.getId())) {
                        continue;
                    }

                    try {
                        int id = Integer.parseInt(marker.getId());
                        // Positive ids that fail isSameMarkerPosition go straight to removal. Id 0
                        // matches none of the inner branches and is always kept.
                        if (id <= 0 || isSameMarkerPosition(descriptors, id, marker, markerDescriptors.get(marker))) {
                            if (id > 0) {
                                boolean hidden = isMarkerVisibleForDisplay(markerDescriptors.get(marker));
                                // A positive-id marker is kept when its display state from
                                // isMarkerVisibleForDisplay equals needCheckAllPointVisible. When that
                                // state flips, the marker is removed and recreated with the other
                                // look.
                                if (needCheckAllPointVisible == hidden) {
                                    continue;
                                }
                            } else if (id < 0) {
                                // Negative ids are judged by the descriptor stored for the marker
                                // (candidate) and by the new descriptor of the same id (target).
                                MapMarkerDescriptor candidate = markerDescriptors.get(marker);
                                MapMarkerDescriptor target = findMarkerById(id, descriptors);
                                // This id is kept only in the STOPS_BUSES_ADDRESSES layer and only
                                // while its stored descriptor is still in the new list.
                                if (id == -108) {
                                    if (markersDisplayingType == MapLayer.STOPS_BUSES_ADDRESSES
                                            && containsMarker(descriptors, candidate)) {
                                        continue;
                                    }
                                } else if (id == -105) {
                                    if (StateRepository.getInstance().isReady()) {
                                        StateRepository.getInstance().setReady(false);
                                    } else if (candidate == null || isNowBetween(candidate.getStartTime(), candidate.getEndTime())) {
                                        continue;
                                    }
                                } else {
                                    // The remaining ids depend on the active layer; `break` leaves
                                    // the switch and leads to removal, and `continue` keeps the
                                    // marker.
                                    MapLayer layer = markersDisplayingType;
                                    switch (id) {
                                        // Outside the five listed layers this id is removed.
                                        // Inside them, a marker that differs from its target is
                                        // queued, and it is queued again unless its look matches
                                        // needCheckAllPointVisible.
                                        case -103:
                                            if (layer != MapLayer.MAIN_SCREEN_CREWS
                                                    && layer != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                    && layer != MapLayer.RIPPLE_ANIMATION
                                                    && layer != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                    && layer != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                                break;
                                            }
                                            if (!isSameMarker(candidate, target)) {
                                                markersToCleanup.add(marker);
                                            }
                                            if (needCheckAllPointVisible != isMarkerVisibleForDisplay(candidate)) {
                                                break;
                                            }
                                            continue;
                                        // Removed when its descriptor is no longer in the list, or
                                        // when the matching new descriptor has moved.
                                        case -102:
                                            if (!containsMarker(descriptors, candidate)
                                                    || candidate != null && target != null
                                                    && !GeoUtils.sameLatLng(target.getPosition(), candidate.getPosition())) {
                                                break;
                                            }
                                            continue;
                                        // On the main crews screen, kept only while it is the same
                                        // marker as its target. Elsewhere, removed in
                                        // PRE_SCREEN_CREWS or outside the four listed layers, and
                                        // otherwise handled like the id above.
                                        case -101:
                                            if (layer == MapLayer.MAIN_SCREEN_CREWS) {
                                                if (!isSameMarker(candidate, target)) {
                                                    break;
                                                }
                                                continue;
                                            }
                                            if (layer == MapLayer.PRE_SCREEN_CREWS
                                                    || layer != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                    && layer != MapLayer.RIPPLE_ANIMATION
                                                    && layer != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                    && layer != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                                break;
                                            }
                                            if (!isSameMarker(candidate, target)) {
                                                markersToCleanup.add(marker);
                                            }
                                            if (needCheckAllPointVisible != isMarkerVisibleForDisplay(candidate)) {
                                                break;
                                            }
                                            continue;
                                        // A change of state queues the marker; a marker that
                                        // differs from its target is removed.
                                        case -100:
                                            if (target != null && candidate != null && candidate.getState() != target.getState()) {
                                                markersToCleanup.add(marker);
                                            }
                                            if (!isSameMarker(candidate, target)) {
                                                break;
                                            }
                                            // On the main crews screen, the marker is kept only
                                            // when both tags exist and are equal, so a missing or
                                            // changed tag forces it to be rebuilt.
                                            if (layer == MapLayer.MAIN_SCREEN_CREWS) {
                                                Integer targetKey = getMarkerTag(target);
                                                Integer candidateKey = getMarkerTag(candidate);
                                                boolean replaceNeeded = (targetKey == null || candidateKey == null || !targetKey.equals(candidateKey));
                                                if (replaceNeeded) {
                                                    break;
                                                }
                                                continue;
                                            }
                                            // Outside the four listed layers this id is kept as it
                                            // is; inside them, it is handled like the ids above.
                                            if (layer != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                    && layer != MapLayer.RIPPLE_ANIMATION
                                                    && layer != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                    && layer != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                                continue;
                                            }
                                            if (!isSameMarker(candidate, target)) {
                                                markersToCleanup.add(marker);
                                            }
                                            if (needCheckAllPointVisible != isMarkerVisibleForDisplay(candidate)) {
                                                break;
                                            }
                                            continue;
                                        // Any other negative id is kept.
                                        default:
                                            continue;
                                    }
                                }
                            } else {
                                // Positive ids reach this branch only after passing
                                // isSameMarkerPosition, and they are kept.
                                continue;
                            }
                        }
                        // Reached only when no rule above kept the marker.
                        markersToCleanup.add(marker);
                    } catch (NumberFormatException ex) {
                        DebugLogger.getInstance().logException(ex);
                    }
                }
            }

            // Removal takes the marker off the map and out of markerDescriptors; a marker queued
            // twice is removed once, but its id appears twice in the log.
            for (Marker overlayMarker : markersToCleanup) {
                if (mapView.getOverlays() != null) {
                    mapView.getOverlays().remove(overlayMarker);
                    markerDescriptors.remove(overlayMarker);

                    removedMarkersIds.append(overlayMarker.getId());
                    removedMarkersIds.append(",");
                }
            }

            DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS", String.format(Locale.US, "Markers removed (%1$d): %2$s", markersToCleanup.size(), OverlayIdFormatter.trimTrailingComma(removedMarkersIds.toString())));
        }
    }

    /**
     * Sets osmdroid's default tile source, then configures the tile provider and its cache.
     */
    protected void applyTileSource(MapView mapView) {
        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        configureTileProvider();
    }

    /**
     * Tiles are drawn at their native pixel size, not scaled by screen density. The cache is
     * emptied and its protected computers cleared, it no longer grows on its own, and it is marked
     * as under memory stress.
     */
    protected void configureTileProvider() {
        if (mapView != null) {
            mapView.setTilesScaledToDpi(false);
            mapView.getTileProvider().getTileCache().getProtectedTileComputers().clear();
            mapView.getTileProvider().clearTileCache();
            mapView.getTileProvider().getTileCache().setAutoEnsureCapacity(false);
            mapView.getTileProvider().getTileCache().setStressedMemory(true);
        }
    }

    /**
     * Publishes the map centre on positionObservable after each scroll, whether the user or code
     * moved the map; zoom events are ignored.
     */
    protected void initMapListener() {
        MapListener listener = mapEventListener = new MapListener() {
            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }

            @Override
            public boolean onScroll(ScrollEvent event) {
                if (mapView != null) {
                    GeoPosition center = new GeoPosition();
                    center.setLatitude(mapView.getMapCenter().getLatitude());
                    center.setLongitude(mapView.getMapCenter().getLongitude());
                    // With coordinate correction on, the published point is the one under the pin
                    // rather than the view centre.
                    if (shouldUseCoordinatesCorrection) {
                        center = adjustForPin(center, mapView.getZoomLevelDouble(), true);
                    }
                    // The point is published only when canGeocode allows it and the point is
                    // inside the coverage of MapServiceHelper; its id is the time of publishing,
                    // which is also stored in lastPositionChangeMillis.
                    if (canGeocode() && center != null) {
                        LatLng latLng = new LatLng(center.getLatitude(), center.getLongitude());
                        if (MapServiceHelper.getInstance().isInsideCoverage(latLng)) {
                            lastPositionChangeMillis = System.currentTimeMillis();
                            center.setId(lastPositionChangeMillis);
                            positionObservable.onNext(center);
                        }
                    }
                }
                // Returns false for scroll events too, as onZoom does, after publishing.
                return false;
            }
        };
        if (mapView != null) {
            mapView.addMapListener(listener);
        }
    }

    /**
     * Sets the zoom bounds before the starting zoom from MapSettings, so the starting zoom is
     * applied against the new limits.
     */
    protected void applyZoomLimits() {
        if (mapView != null) {
            mapView.setMinZoomLevel(getMinZoomLevel());
            mapView.setMaxZoomLevel(getMaxZoomLevel());
            mapView.getController().setZoom(MapSettings.getInstance().getZoom());
        }
    }

    @Override
    public void onMapResumed() {
    }

    /**
     * Ignored while autoCenterEnabled is false, that is during double-tap zooms and for 750 ms
     * after geocoding, and also for a missing map or an invalid point.
     */
    @Override
    public void moveMapToPoint(GeoPosition point, boolean animate) {
        if (!autoCenterEnabled || mapView == null || point == null || !point.isValid()) {
            return;
        }

        // On the order creation screen, moves animate only when geocoding is in use.
        if (displayType == MapDisplayType.CREATE_ORDER) {
            animate = animate & shouldUseGeocoding;
        }
        GeoPoint centerPoint;
        // With correction on, except in the two listed layers, adjustForPin (not inverted) shifts
        // the target south so the given point ends up under the pin rather than at the view
        // centre.
        if (shouldUseCoordinatesCorrection && markersDisplayingType != MapLayer.RIPPLE_ANIMATION && markersDisplayingType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            GeoPosition centerPosition = adjustForPin(point, mapView.getZoomLevelDouble(), false);
            centerPoint = new GeoPoint(centerPosition.getLatitude(), centerPosition.getLongitude());
        } else {
            centerPoint = new GeoPoint(point.getLatitude(), point.getLongitude());
        }
        IMapController mapController = mapView.getController();
        if (animate) {
            mapController.animateTo(centerPoint);
        } else {
            mapController.setCenter(centerPoint);
        }
    }

    /**
     * Picks a target zoom, from MapSettings when shouldMove is true or the current zoom otherwise,
     * and then either follows the position slowly or just animates to it.
     */
    @Override
    public void moveMapToPointWithFlag(GeoPosition position, boolean shouldMove) {
        if (mapView == null) {
            return;
        }

        if (shouldMove) {
            targetZoom = MapSettings.getInstance().getZoom();
        } else {
            targetZoom = (float) mapView.getZoomLevelDouble();
        }
        // Above zoom 13, only the RIPPLE_ANIMATION layer reacts, by starting the slow follow zoom;
        // at 13 or below, the map animates to the point. A settings zoom of 16 in that layer
        // starts following, and 12 just moves.
        if (targetZoom > 13.0) {
            if ((markersDisplayingType == MapLayer.RIPPLE_ANIMATION)) {
                needZoomOnMap = true;
                startFollowZoom(position);
            }
        } else {
            moveMapToPoint(position, true);
        }
    }

    /**
     * Zooms step by step until the route fits, measuring after each step; the steps run on a
     * Handler of the calling thread, reposted every 2 ms.
     */
    public void animateZoomToBounds(LatLng northZenith, LatLng southZenith, LatLng eastZenith, LatLng westZenith) {
        needZoomOnMap = true;
        // A new Handler is created on each call, and the runnable passes it to finishZoom so only
        // its own pending runs are removed.
        Handler zoomHandler = new Handler();
        zoomHandler.post(new Runnable() {
            @Override
            public void run() {
                // The loop is abandoned as soon as the user touches the map (interactedByUser) or the
                // route fits (the measured direction turns from the first one). The map is then
                // centred on the route instead.
                if (needZoomOnMap && zoomDirection == lastZoomDirection && !interactedByUser) {
                    if (mapView != null) {
                        targetZoom = mapView.getZoomLevelDouble();

                        double maxZoom = getMaxZoomLevel();
                        double minZoom = getMinZoomLevel();

                        // Each step changes zoom by 0.1 in the measured direction, within the
                        // limits. From 12.0 zooming in, the loop sets 12.1, 12.2, and so on, until
                        // the measured direction changes or a limit is reached.
                        if (zoomDirection == -1 && targetZoom < maxZoom) {
                            targetZoom += 0.1f;
                        } else if (zoomDirection == 1 && targetZoom > minZoom) {
                            targetZoom -= 0.1f;
                        }

                        if (routeCenter != null) {
                            zoomToRoute();
                            // Reaching a zoom limit ends the loop; finishZoom may then recenter
                            // the map.
                            if (targetZoom >= maxZoom || targetZoom <= minZoom) {
                                finishZoom(zoomHandler, this, true);
                            } else {
                                zoomDirection = calcZoomForBounds(northZenith, southZenith, eastZenith, westZenith);
                                zoomHandler.postDelayed(this, 2);
                            }

                        } else {
                            // Without a route centre there is nothing to aim at, so the loop ends
                            // without recentering.
                            finishZoom(zoomHandler, this, false);
                        }
                    }
                } else if (mapView != null) {
                    // Reached when the loop was stopped, the user touched the map, or the
                    // direction changed (the route fits): the loop ends and the map centres on the
                    // route.
                    finishZoom(zoomHandler, this, true);
                    centerOnRoute();
                }
            }
        });
    }

    @Override
    public void stopMapAnimation() {
        if (mapView != null) {
            mapView.getController().stopAnimation(false);
            needZoomOnMap = false;
        }
    }

    /**
     * Cancels the pending run of startFollowZoom and drops the handler and runnable, so a run
     * already in progress finds handler null and does not post itself again.
     */
    @Override
    public void stopFollowing() {
        if ((handler != null) && (followRunnable != null)) {
            handler.removeCallbacks(followRunnable);
            handler = null;
            followRunnable = null;
        }
    }

    /**
     * Перевод экранных координат в географические.
     *
     * @param x x в окне приложения.
     * @param y y в окне приложения.
     * @return Координаты широты и долготы тачкенутого места
     */
    @Override
    public GeoPosition toMapPoint(double x, double y) {
        GeoPosition geoPosition = null;

        if (mapView != null) {
            // The road-event offset dimension is taken from y before projecting, and the result is
            // clamped at 0; with an offset of 48 px, a touch at y = 30 projects the top row.
            y -= (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
            y = Math.max(y, 0);

            IGeoPoint location = mapView.getProjection().fromPixels((int) x, (int) y);
            geoPosition = new GeoPosition(location.getLatitude(), location.getLongitude());
        }

        return geoPosition;
    }

    @Override
    public void onMapPaused() {
    }

    /**
     * Dispatches a route descriptor by its marker type; other types are ignored.
     */
    public void processRouteDescriptor(MapRouteDescriptor descriptor) {
        if (descriptor == null) {
            return;
        }
        int routeLevel = descriptor.getMarkerType();

        switch (routeLevel) {
            case -109:
                drawPendingRouteOverlay(descriptor);
                break;
            case -107:
                updateRouteTrack(descriptor);
                break;
            case -106:
                drawDepartureRoute(descriptor);
                break;
            case -104:
                // In the history layers the full line is drawn at once with drawArrivalRoute;
                // elsewhere drawOrderRoute animates it.
                if (markersDisplayingType != MapLayer.SPECIAL_TRANSPORT_HISTORY
                        && markersDisplayingType != MapLayer.ORDERS_HISTORY
                        && markersDisplayingType != MapLayer.ORDERS_HISTORY_DETAIL) {
                    drawOrderRoute(descriptor);
                } else {
                    drawArrivalRoute(descriptor);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the user agent osmdroid sends with tile requests, sets default and short animation
     * speeds to 500 ms, and sets the tile cache directory when one is available.
     */
    private void initOsmConfig() {
        Configuration.getInstance().setUserAgentValue("com.example.mapclient");
        Configuration.getInstance().setAnimationSpeedDefault(500);
        Configuration.getInstance().setAnimationSpeedShort(500);

        File osmDir = getOsmCacheDir();

        if (osmDir != null) {
            Configuration.getInstance().setOsmdroidTileCache(osmDir);
        }
    }

    /**
     * From Android Q on, uses an "osmdroid" folder in the app cache directory, created if needed,
     * or null if it cannot be created, in which case the configuration is left unchanged. Below Q,
     * returns the directory already configured.
     */
    private File getOsmCacheDir() {
        File result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result = new File(getContext().getCacheDir(), "osmdroid");
            boolean isDirReady = result.exists() || result.mkdir();// создадим папку, если ее не было
            return isDirReady ? result : null;
        } else {
            return Configuration.getInstance().getOsmdroidTileCache();
        }
    }

    /**
     * With correction on, returns the geographic point under the pin; otherwise the map centre.
     * Null without a map.
     */
    @Override
    public GeoPosition getCurrentPosition() {
        GeoPosition position = new GeoPosition();
        if (mapView == null) {
            return null;
        }
        boolean enableCorrector = shouldUseCoordinatesCorrection;
        IGeoPoint mapCenter = mapView.getMapCenter();
        if (enableCorrector) {
            position.setLatitude(mapCenter.getLatitude());
            position.setLongitude(mapView.getMapCenter().getLongitude());
            return adjustForPin(position, mapView.getZoomLevelDouble(), true);
        } else {
            position.setLatitude(mapCenter.getLatitude());
            position.setLongitude(mapView.getMapCenter().getLongitude());
            return position;
        }
    }

    /**
     * Equals height/2 − (height − bottomPadding)/2, which is about half of bottomPadding, in
     * integer pixels: a 2000 px view with 600 px padding gives 1000 − 700 = −(-300), that is 300.
     */
    protected int getCorrectedRouteCenter() {
        int mapHeight = getHeight();
        return mapHeight / 2 - (mapHeight - bottomPadding) / 2;
    }

    /**
     * Converts the vertical pixel distance between the view centre and the pin into a latitude
     * shift at the given zoom; longitude is kept.
     */
    protected GeoPosition adjustForPin(GeoPosition oPoint, double tZoom, boolean filledInverted) {
        GeoPosition result;
        int pinBottomHalf;

        pinBottomHalf = getPinViewTopMarginPx();

        double resolution = TileSystem.GroundResolution(oPoint.getLatitude(), tZoom);
        // For an 1800 px view whose pin margin is 700 px, the distance is 200 px; at 1.2 m/px that
        // is 240 m, cut to whole meters before converting to degrees.
        double yMove = (getHeight() / 2 - pinBottomHalf) * resolution;
        double dLat = MapMath.metersToDegrees((int) yMove, oPoint.getLatitude());
        double lat;
        // Inverted adds the shift, turning a map centre into the point under the pin; otherwise it
        // subtracts it, turning a point meant for the pin into the centre to set.
        if (filledInverted) {
            lat = oPoint.getLatitude() + dLat;
        } else {
            lat = oPoint.getLatitude() - dLat;
        }

        result = new GeoPosition();
        result.setLongitude(oPoint.getLongitude());
        result.setLatitude(lat);
        return result;
    }

    @Override
    public void cancelAnimators() {
        if (zoomDisposable != null) {
            if (!zoomDisposable.isDisposed()) {
                zoomDisposable.dispose();
            }
        }
        super.cancelAnimators();
    }

    /**
     * Animates over 750 ms to the geocoded point at the MapSettings zoom, placed under the pin,
     * after stopping any running animation.
     */
    @Override
    public void onGeocodingFinished(GeoPosition point) {
        if (point != null) {
            autoCenterEnabled = false;
            mapView.getController().stopAnimation(false);
            // Auto-centering stays off for those 750 ms, so moves requested while the animation
            // runs are ignored; a posted runnable turns it back on after the same delay.
            final double zoom = (float) MapSettings.getInstance().getZoom();
            GeoPosition oPoint = adjustForPin(point, zoom, false);
            final GeoPoint mPoint = new GeoPoint(oPoint.getLatitude(), oPoint.getLongitude());
            mapView.getController().animateTo(mPoint, zoom, 750L);
            // Handler() attaches to the looper of the calling thread.
            new Handler().postDelayed(() -> OsmMapView.this.enableAutoCenter(), 750);
        }
    }

    private void enableAutoCenter() {
        autoCenterEnabled = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Changes the given position in place, moving it south by the pixel offset from
     * getCorrectedRouteCenter, so centring the map on the result shows the original point centred
     * in the area above bottomPadding.
     */
    @Override
    protected void setMapCenter(GeoPosition oPoint) {
        int correctedRouteCenter = getCorrectedRouteCenter();
        double dLat = calcLatitudeOffset(oPoint, correctedRouteCenter);
        oPoint.setLatitude(oPoint.getLatitude() - dLat);
    }

    @Override
    protected boolean isMapReady() {
        return mapView != null;
    }

    /**
     * Showing adds four shaded rectangles whose edges lie on latitudes 85, 0 and −85 and
     * longitudes −180, 0 and 180, each inserted at position 0 so they draw under everything else.
     * They are added only while gisPolygons is empty, so they are never duplicated.
     */
    @Override
    protected void updateRouteVisibility(boolean isVisible) {
        if (mapView == null) {
            return;
        }
        if (isVisible) {
            if (gisPolygons.isEmpty()) {
                // createPolygonOverlay also records each polygon in gisPolygons, which is what
                // allows them to be removed later.
                mapView.getOverlayManager().add(0, createPolygonOverlay(new BoundingBox(85f, 0f, 0f, 180f)));
                mapView.getOverlayManager().add(0, createPolygonOverlay(new BoundingBox(0f, 0f, -85f, 180f)));
                mapView.getOverlayManager().add(0, createPolygonOverlay(new BoundingBox(85f, -180f, 0f, 0f)));
                mapView.getOverlayManager().add(0, createPolygonOverlay(new BoundingBox(0f, -180f, -85f, 0f)));
                mapView.invalidate();
            }
        } else {
            // Hiding removes each polygon from the map and empties the list, but only when the
            // overlay list is available.
            if (!gisPolygons.isEmpty()) {
                List<Overlay> overlayList = mapView.getOverlays();
                if (overlayList != null) {
                    for (Polygon polygon : gisPolygons) {
                        if (polygon != null) {
                            overlayList.remove(polygon);
                        }
                    }
                    gisPolygons.clear();
                }
            }
        }
    }

    /**
     * Uses the MapSettings maximum even when settings are not clamped.
     */
    @Override
    public void zoomToMax() {
        if (mapView != null) {
            float maxZoom = MapSettings.getInstance().getMaxZoom();
            mapView.getController().setZoom(maxZoom);
        }
    }

    /**
     * Returns -1 when there is no map.
     */
    @Override
    public float getCurrentZoom() {
        if (mapView == null) {
            return -1;
        }
        return (float) mapView.getZoomLevelDouble();
    }

    /**
     * Builds a filled polygon with no outline from a bounding box and records it in gisPolygons;
     * the caller must add it to the map itself.
     */
    private Polygon createPolygonOverlay(BoundingBox bounds) {
        if (mapView == null) {
            return null;
        }
        List geoPoints = Polygon.pointsAsRect(bounds);
        List<GeoPoint> osmPoints = new ArrayList<>();
        for (IGeoPoint point : (List<IGeoPoint>) geoPoints) {
            osmPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
        }
        Polygon mapOverlay = new Polygon(mapView);
        mapOverlay.setPoints(osmPoints);
        mapOverlay.getFillPaint().setColor(ContextCompat.getColor(getContext(), R.color.gis_transparent_layer));
        mapOverlay.getOutlinePaint().setStrokeWidth(0);
        mapOverlay.setInfoWindow(null);
        gisPolygons.add(mapOverlay);
        return mapOverlay;
    }

    /**
     * Takes markers and every route line off the map, stops both route animations and releases map
     * resources before base teardown.
     */
    @Override
    public void onDestroyMap() {
        clear(true);
        clearPendingRouteSegments();
        clearPendingRoute();
        cancelPendingTrackUpdate();
        cancelTrackUpdate();
        clearAllRouteSegments();
        releaseMapResources();
        super.onDestroyMap();
    }

    /**
     * Detaches the scroll listener, clears the tile cache and removes the arrival polyline from
     * the map.
     */
    private void releaseMapResources() {
        if (mapView != null) {
            mapView.removeMapListener(mapEventListener);
            mapView.getTileProvider().clearTileCache();

            if (arrivalMarkerPolyline != null && mapView.getOverlayManager() != null) {
                mapView.getOverlayManager().remove(arrivalMarkerPolyline);
            }
        }
    }

    /**
     * Brings the markers and routes on the map in line with the given descriptors; a null list or
     * forceUpdate first clears everything.
     */
    @Override
    protected void showMarkers(List<MapMarkerDescriptor> descriptors, boolean forceUpdate) {
        DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS", "--------------");
        // A null list clears the map and then adds nothing.
        if (descriptors == null || forceUpdate) {
            clear(true);
        }
        if (mapView != null && descriptors != null) {
            Marker marker;
            StringBuilder addedMarkersIds = new StringBuilder();
            StringBuilder updatedMarkersIds = new StringBuilder();
            //Delete the irrelevant markers
            removeStaleMarkers(descriptors);
            // Stale route overlays are dropped after stale markers and before any new descriptor
            // is drawn, so matching routes can be redrawn in the same pass.
            updateOverlays();
            //Needed for correct sequence of markers
            Collections.sort(descriptors, CrewMarkerFactory.comparator());

            Calendar endDate = null;
            int addedMarkers = 0;
            int updatedMarkers = 0;
            for (MapMarkerDescriptor descriptor : descriptors) {
                if (descriptor == null) {
                    continue;
                }

                if (descriptor.isMarker()) {
                    // An existing marker is reused; positive types get their alpha refreshed from
                    // getMarkerScale.
                    marker = findMarkerOverlay(descriptor);
                    if (marker != null && descriptor.getMarkerType() > 0) {
                        marker.setAlpha(getMarkerScale(descriptor));
                    }

                    //Creating new marker
                    if (marker == null) {
                        marker = createMarker(descriptor);
                        if (marker != null) {
                            // A new marker still at 0,0 is moved to the descriptor position, or to
                            // its current key point when it has one. This keeps it from showing at
                            // the origin until its first animation.
                            if (marker.getPosition() != null && marker.getPosition().getLatitude() == 0 && marker.getPosition().getLongitude() == 0 && descriptor.getPosition() != null) {
                                GeoPoint currentPoint = new GeoPoint(descriptor.getPosition().latitude, descriptor.getPosition().longitude);
                                if (descriptor.getCurrentKeyPoint() != null && descriptor.getCurrentKeyPoint().getPosition() != null) {
                                    currentPoint = new GeoPoint(descriptor.getCurrentKeyPoint().getPosition().latitude, descriptor.getCurrentKeyPoint().getPosition().longitude);
                                }
                                marker.setPosition(currentPoint);
                            }
                        }

                        if (marker != null) {
                            List<Overlay> overlays = mapView.getOverlayManager();
                            if (overlays != null) {
                                // New markers are inserted at overlay position 4 no 5, that is
                                // after the first five folder overlays, and paired with their
                                // descriptor for later lookups.
                                overlays.add(5, marker);
                            }
                            markerDescriptors.put(marker, descriptor);
                            if (descriptor.getMarkerType() > 0) {
                                marker.setAlpha(getMarkerScale(descriptor));
                            }

                            // The first new marker starts animating at once, and the time of its
                            // first key point becomes the reference; if it has no key point, the
                            // next new marker also starts at once.
                            if (endDate == null) {
                                scheduleMarkerAnimation(marker, 0);
                                if (descriptor.getMarkerType() == 1) {
                                    DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS_ANIM", "launchAnimation 0");
                                }
                                KeyPoint startKeyPoint = descriptor.getKeyPoints().peek();
                                if (startKeyPoint != null) {
                                    endDate = startKeyPoint.getCalendar();
                                }
                            } else {
                                // Each later new marker starts after the gap between its first key
                                // point time and the previous reference: key points 2500 ms apart
                                // start 2500 ms later, and a negative gap becomes 0. Its time
                                // becomes the new reference.
                                KeyPoint endKeyPoint = descriptor.getKeyPoints().peek();
                                if (endKeyPoint != null) {
                                    Calendar startDate = endDate;
                                    endDate = endKeyPoint.getCalendar();
                                    long diff = (endDate.getTimeInMillis() - startDate.getTimeInMillis());
                                    diff = Math.max(diff, 0);

                                    if (descriptor.getMarkerType() == 1) {
                                        DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS_ANIM", "launchAnimation 1");
                                    }
                                    scheduleMarkerAnimation(marker, diff);
                                }
                            }
                            addedMarkersIds.append(marker.getId());
                            addedMarkersIds.append(",");
                            addedMarkers++;
                        }
                        //Update existing marker
                    } else {
                        // For existing markers, the new queue is merged into the stored descriptor
                        // and the next segment starts immediately.
                        updateMarkerDescriptor(marker, descriptor);
                        if (descriptor.getMarkerType() == 1) {
                            DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS_ANIM", "launchAnimation 2");
                        }
                        animateMarker(marker);
                        updatedMarkersIds.append(marker.getId());
                        updatedMarkersIds.append(",");
                        updatedMarkers++;
                    }
                } else if (!descriptor.isMarker() && (descriptor instanceof MapRouteDescriptor)) {
                    processRouteDescriptor((MapRouteDescriptor) descriptor);
                }
            }

            DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS", String.format(Locale.US, "Markers added (%1$d): %2$s", addedMarkers, OverlayIdFormatter.trimTrailingComma(addedMarkersIds.toString())));
            DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS", String.format(Locale.US, "Markers updated (%1$d): %2$s", updatedMarkers, OverlayIdFormatter.trimTrailingComma(updatedMarkersIds.toString())));
            if (mapView.getOverlays() != null) {
                DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS", String.format(Locale.US, "Overlay list size %1$d elements", mapView.getOverlays().size()));
            }
            String ids = OverlayIdFormatter.describeOverlays(mapView);
            DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS", String.format(Locale.US, "Markers in overlay list (%1$d): %2$s", OverlayIdFormatter.validCount, ids));
        }
    }

    /**
     * Waits on the io scheduler and starts animateMarker on the main thread; the subscription is
     * added to mapCompositeSubscription so the base class can cancel pending starts.
     */
    private void scheduleMarkerAnimation(Marker marker, long diff) {
        Disposable runDisposable = Completable.timer(diff, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> updateMarkerIcon(marker), DebugLogger.getInstance()::logException);
        mapCompositeSubscription.add(runDisposable);
    }

    /**
     * Every 2 s in the RIPPLE_ANIMATION layer, animates to the position at targetZoom over 250 ms
     * and lowers targetZoom by 0.01 while it is above 13. From 15.0 that takes about 200 runs,
     * about 400 s.
     */
    private void startFollowZoom(GeoPosition position) {
        handler = new Handler();
        followRunnable = new Runnable() {
            @Override
            public void run() {
                if (mapView == null || !(markersDisplayingType == MapLayer.RIPPLE_ANIMATION)) {
                    return;
                }
                GeoPoint target = new GeoPoint(position.getLatitude(), position.getLongitude());
                // Leaving RIPPLE_ANIMATION stops the loop at the start of the next run, without
                // clearing needZoomOnMap.
                mapView.getController().animateTo(target, targetZoom, 250L);
                // Once targetZoom has dropped to 13, the loop stops posting itself and clears
                // needZoomOnMap.
                if (targetZoom > 13.0 && (markersDisplayingType == MapLayer.RIPPLE_ANIMATION)) {
                    targetZoom -= 0.01f;
                    if (handler != null) {
                        handler.postDelayed(this, 2000);
                    }
                } else if (handler != null) {
                    handler.removeCallbacks(this);
                    needZoomOnMap = false;
                }
            }
        };
        handler.postDelayed(followRunnable, 2000);
    }

    /**
     * Ends the bounds-zoom loop: pending runs of the runnable are removed and both zoom flags
     * cleared.
     */
    private void finishZoom(Handler postHandler, Runnable runnable, boolean centerOnCenter) {
        postHandler.removeCallbacksAndMessages(runnable);
        needZoomOnMap = false;
        needCheckPointsVisible = false;
        // Recentering on the route happens only in ORDERS_HISTORY and only when the caller asks
        // for it.
        if (centerOnCenter && routeCenter != null && markersDisplayingType == MapLayer.ORDERS_HISTORY) {
            recenterOnRoute();
        }
        DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MAP_ZOOM", "zoom ok");
        // Marker looks depend on whether zoom is below 14 (see isMarkerVisibleForDisplay), so
        // crossing that level forces a crew marker refresh.
        if (isZoomCrossing14()) {
            needToUpdateCrewsFlag = true;
            updateMarkers();
        }
    }

    /**
     * Centres on the given position, not on the pins, and zooms so the span of the pins fits; any
     * error is logged.
     */
    @Override
    protected void fitPositionList(GeoPosition position, List<GeoPosition> pins) {
        if (mapView == null || cameraLocked) {
            return;
        }

        try {
            ArrayList geoPoints = new ArrayList<>();
            for (GeoPosition pin : pins) {
                double latitude = pin.getLatitude();
                double longitude = pin.getLongitude();
                // Only pins within the Web Mercator latitude limit of about ±85.0511° and within
                // ±180° longitude count toward the span.
                if (latitude >= -85.05112877980658 && latitude <= 85.05112877980658 && longitude <= 180.0 && longitude >= -180.0) {
                    geoPoints.add(pin.toGeoPoint());
                }
            }
            BoundingBox area = BoundingBox.fromGeoPoints(geoPoints);
            // The span is measured from the pins' bounding box but applied around the given
            // position, so pins far to one side of it can fall outside the view.
            mapView.getController().setCenter(position.toGeoPoint());
            mapView.getController().zoomToSpan(area.getLatitudeSpan(), area.getLongitudeSpan());
        } catch (Throwable e) {
            DebugLogger.getInstance().logException(e);
        }
    }

    /**
     * Stores the route centre even when nothing else happens, then either starts a stepped zoom or
     * just centres, unless the camera is locked or the user has touched the map.
     */
    @Override
    protected void fitBounds(GeoPosition position, GeoPosition[] points) {
        if (cameraLocked) {
            return;
        }
        // routeCenter is set before the checks because later loop steps, recentering and logging
        // read it.
        routeCenter = GeoUtils.findCenter(points);
        if (mapView != null && position != null && !interactedByUser) {
            LatLng north = GeoUtils.findExtreme(points, GeoUtils.Direction.NORTH);
            LatLng south = GeoUtils.findExtreme(points, GeoUtils.Direction.SOUTH);
            LatLng east = GeoUtils.findExtreme(points, GeoUtils.Direction.EAST);
            LatLng west = GeoUtils.findExtreme(points, GeoUtils.Direction.WEST);
            // When every point is already visible, the camera stays as it is.
            if (north != null && south != null && east != null && west != null && !arePointsVisible(points)) {
                int direction = calcZoomForBounds(north, south, east, west);
                zoomDirection = direction;
                lastZoomDirection = direction;
                // A direction of 0 means the route fits at the current zoom, so the map just jumps
                // to the corrected centre.
                if (direction != 0) {
                    animateZoomToBounds(north, south, east, west);
                } else {
                    LatLng center = routeCenter;
                    if (center != null) {
                        GeoPosition centerPosition = new GeoPosition(center.latitude, center.longitude);
                        setMapCenter(centerPosition);
                        GeoPoint initPoint = new GeoPoint(centerPosition.getLatitude(), centerPosition.getLongitude());
                        mapView.getController().setCenter(initPoint);
                    }
                    DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MAP_ZOOM", "zoom ok");
                    needCheckPointsVisible = false;
                }
            }
        }
    }

    /**
     * Answers whether zoom level 14 was crossed since the previous call, and also syncs
     * trackedZoom with the real zoom.
     */
    private boolean isZoomCrossing14() {
        float currentZoom = (float) mapView.getZoomLevelDouble();
        trackedZoom = currentZoom;
        float previousZoom = this.lastZoom;
        this.lastZoom = currentZoom;
        // Landing exactly on 14 counts as no crossing: 13.5 to 14.0 gives false, and 13.5 to 14.2
        // gives true.
        return previousZoom < 14f && currentZoom > 14f || previousZoom > 14f && currentZoom < 14f;
    }

    /**
     * Removes route overlays that no longer match the current order, crew state or layer, so
     * showMarkers can draw fresh ones.
     */
    private void updateOverlays() {
        if (mapView != null) {
            OrderManager orderManager = OrderManager.getInstance();
            Order order = orderManager.getCurrentOrder();
            GeoPosition[] contractors;
            if (order != null) {
                contractors = order.getRouteTrack();
            } else {
                contractors = orderManager.getOrderPoints();
            }
            boolean isAutoPending = order != null && order.isAutoPending();
            // The arrival line goes when its track changed or is empty, when the order is
            // auto-pending or auto-accepted, during search, offer or trip, when crew route points
            // exist, or in PRE_SCREEN_CREWS or ORDER_EDIT.
            if ((arrivalMarkerPolyline != null && arrivalMarkerTrack != null
                    && (contractors == null || contractors.length == 0 || orderManager.isTrackChanged(arrivalMarkerTrack.getTrack(), contractors) || isAutoPending || (order != null && order.isAutoAccepted())))
                    || (CrewManager.getInstance().isSearchActive()
                    || CrewManager.getInstance().isOfferShown()
                    || CrewManager.getInstance().isTripActive()
                    || order != null && order.getCrewRoutePoints() != null && order.getCrewRoutePoints().length > 0)
                    || markersDisplayingType == MapLayer.PRE_SCREEN_CREWS
                    || markersDisplayingType == MapLayer.ORDER_EDIT) {
                cancelTrackUpdate();
                clearRouteSegments();
                mapView.getOverlays().remove(arrivalMarkerPolyline);
                arrivalMarkerTrack = null;
                arrivalMarkerPolyline = null;
            }

            GeoPosition[] departureMarkerPositions = null;
            if (order != null) {
                departureMarkerPositions = order.getDepartureRoutePoints(false);
            }
            boolean isDepartureHidden = order != null && order.isDepartureRouteHidden();
            // The departure line goes when the order has no departure points, hides them, or its
            // points differ from the drawn track.
            if (departureMarkerTrack != null && departureMarkerPolyline != null
                    && (departureMarkerPositions == null || departureMarkerPositions.length == 0 || isDepartureHidden
                    || orderManager.isTrackChanged(departureMarkerTrack.getTrack(), departureMarkerPositions))) {
                mapView.getOverlays().remove(departureMarkerPolyline);
                departureMarkerTrack = null;
                departureMarkerPolyline = null;
            }
            GeoPosition[] areas = null;
            if (order != null) {
                areas = order.getCrewRoutePoints();
            }
            // The static crew line goes when crew route points vanish or change, or in ORDER_EDIT
            // or CHAT.
            if (routeTrack != null && routeRaceOverlay != null
                    && (areas == null || areas.length == 0 || orderManager.isTrackChanged(routeTrack.getTrack(), areas)
                    || markersDisplayingType == MapLayer.ORDER_EDIT || markersDisplayingType == MapLayer.CHAT)) {
                mapView.getOverlays().remove(routeRaceOverlay);
                routeTrack = null;
                routeRaceOverlay = null;
            }
            if (order != null) {
                // The animated pending track is kept only while crew routes are enabled, points
                // exist and simpleTrack, if set, still matches them; otherwise it is cleared and
                // simpleTrack reset.
                boolean keepPendingTrack = OrderManager.getInstance().isCrewRouteEnabled()
                        && order.getCrewRoutePoints() != null && order.getCrewRoutePoints().length != 0
                        && (simpleTrack == null || !orderManager.isTrackChanged(simpleTrack.getTrack(), order.getCrewRoutePoints()));
                if (!keepPendingTrack) {
                    clearPendingRouteSegments();
                    cancelPendingTrackUpdate();
                    removeRouteBackground();
                    simpleTrack = null;
                }
            }
            // The selected-route line stays only in route mode, in the STOPS_BUSES_ADDRESSES
            // layer, and while the selected route id equals the one stored in routeCheckMillis
            // when it was drawn.
            if (pendingTrack != null && pendingRouteBackgroundPolyline != null) {
                Route selectedRoute = RouteManager.getInstance().getSelectedRoute();
                long routeId = selectedRoute != null ? selectedRoute.getId() : 0L;

                if (pendingTrack != null) {
                    if (!RouteManager.getInstance().isRouteModeEnabled()
                            || markersDisplayingType != MapLayer.STOPS_BUSES_ADDRESSES
                            || routeId != routeCheckMillis) {
                        clearPendingRoute();
                    }
                }

            }
        }


    }

    /**
     * Values outside the MapSettings range are ignored even when settings are not clamped: with a
     * range of 3 to 19, 20 leaves the zoom unchanged.
     */
    @Override
    public void setZoom(float zoom) {
        float min = MapSettings.getInstance().getMinZoom();
        float max = MapSettings.getInstance().getMaxZoom();
        if (mapView != null && zoom <= max && zoom >= min) {
            mapView.getController().setZoom(zoom);
        }
    }

    /**
     * Gives the value that showMarkers passes to Marker.setAlpha; it is 1 when the map is not
     * ready.
     */
    protected float getMarkerScale(MapMarkerDescriptor descriptor) {
        if (!isMapReady()) {
            return 1.0f;
        }
        // Preselected crew markers on a crew layer get 0.65, or 0.5 for the GOOGLE provider, only
        // in compact mode; otherwise 1.
        if (isCrewsLayer() && isPreselectedCrewMarker(descriptor)) {
            if (OrderManager.getInstance().isCompactMarkersEnabled()) {
                if (mapType != MapSettings.MapProvider.GOOGLE) {
                    return 0.65f;
                }
                return 0.5f;
            }
            return 1f;
        }
        // Order crews and focused markers get 1; the rest get 0.5 for GOOGLE and 0.65 otherwise.
        if (isOrderCrew(descriptor.getMarkerType()) || descriptor.isFocused()) {
            return 1.0f;
        }
        if (mapType == MapSettings.MapProvider.GOOGLE) {
            return 0.5f;
        }
        return 0.65f;
    }

    /**
     * Decides whether an existing positive-id marker still matches the new list; the first
     * descriptor of the same type decides, and no match gives false.
     */
    private boolean isSameMarkerPosition(List<MapMarkerDescriptor> descriptors, int id, Marker marker, MapMarkerDescriptor newMarkerDescriptor) {
        if (descriptors == null || marker == null || marker.getPosition() == null || newMarkerDescriptor == null) {
            return false;
        }

        // Positions are rounded to 5 decimals before comparing, so 55.123456 becomes 55.12346 and
        // differences below that do not count.
        LatLng currentPosition = new LatLng(MathUtils.round(marker.getPosition().getLatitude(), 5), MathUtils.round(marker.getPosition().getLongitude(), 5));

        for (MapMarkerDescriptor descriptor : descriptors) {
            if (descriptor == null || descriptor.getMarkerType() == null || !descriptor.getMarkerType().equals(id)) {
                continue;
            }

            // Only descriptors with positive latitude and longitude are checked further; any other
            // position counts as matching.
            if (
                    descriptor.getPosition() != null &&
                            descriptor.getPosition().latitude > 0.0 &&
                            descriptor.getPosition().longitude > 0.0
            ) {
                if (
                        (descriptor.isEnabled() && !newMarkerDescriptor.isEnabled()) ||
                                (!descriptor.isEnabled() && newMarkerDescriptor.isEnabled())
                ) {
                    return false;
                }

                // A change of enabled state has already returned false above; fixed-position
                // descriptors then match only when their rounded position equals the marker's, and
                // the rest match regardless of position.
                if (descriptor.hasFixedPosition()) {
                    LatLng descriptorPosition = new LatLng(MathUtils.round(descriptor.getPosition().latitude, 5), MathUtils.round(descriptor.getPosition().longitude, 5));
                    return descriptorPosition.equals(currentPosition);
                }
            }
            // The first descriptor with the right type ends the search.
            return true;
        }
        return false;
    }

    @Override
    public void setUserInteracted(boolean interactionFlag) {
        interactedByUser = interactionFlag;
    }

    /**
     * Shifts a position so that, centred at the given zoom, it appears under the finger midpoint;
     * without a midpoint the position is returned unchanged.
     */
    protected GeoPosition adjustForTouchPoint(GeoPosition position, float zoom) {
        Point currTouchPoint = getTouchEventMiddlePoint();
        if (currTouchPoint == null) {
            return position;
        }
        GeoPosition result;
        double lat;
        double lon;
        double resolution = TileSystem.GroundResolution(position.getLatitude(), zoom);
        // Offsets run from the touch point to the view centre: a touch 200 px above centre at 1.5
        // m/px gives 300 m, moving the centre south so the point rises to the finger.
        double yMove = (getHeight() / 2 - currTouchPoint.y) * resolution;
        double xMove = (getWidth() / 2 - currTouchPoint.x) * resolution;
        lat = yMove;
        lon = xMove;
        double dLat = MapMath.metersToDegrees((int) lat, position.getLatitude());
        // The longitude offset is converted at the point's latitude: metersToDegrees gives degrees
        // of latitude, and a degree of longitude is shorter by cos(latitude).
        double dLon = MapMath.metersToDegrees((int) lon, position.getLatitude())
                / Math.cos(Math.toRadians(position.getLatitude()));

        // Latitude is lowered and longitude raised because screen y grows downward while latitude
        // grows upward, and screen x and longitude both grow to the east.
        double nlat = position.getLatitude() - dLat;
        double nlon = position.getLongitude() + dLon;

        result = new GeoPosition();
        result.setLongitude(nlon);
        result.setLatitude(nlat);
        return result;
    }

    /**
     * Removes the route polylines, forgets their descriptors and stops the pending route
     * animation; with clearAll it also removes every tracked marker. The order route segments and
     * simpleTrack are left to cancelTrackUpdate and clearAllRouteSegments.
     */
    @Override
    public void clear(boolean clearAll) {
        List<Overlay> mapOverlayList;
        if (mapView != null) {
            mapOverlayList = mapView.getOverlays();
            // Only markers recorded in markerDescriptors are removed, so pulse markers and
            // polygons stay.
            if (clearAll) {
                for (Marker mMarker : markerDescriptors.keySet()) {
                    if (mapOverlayList != null) {
                        if (mMarker != null) {
                            mapOverlayList.remove(mMarker);
                        }
                    }
                }
                markerDescriptors.clear();
            }
            if (mapOverlayList != null) {
                if (arrivalMarkerPolyline != null) {
                    mapOverlayList.remove(arrivalMarkerPolyline);
                    arrivalMarkerPolyline = null;
                }
                if (departureMarkerPolyline != null) {
                    mapOverlayList.remove(departureMarkerPolyline);
                    departureMarkerPolyline = null;
                }
                if (routeRaceOverlay != null) {
                    mapOverlayList.remove(routeRaceOverlay);
                    routeRaceOverlay = null;
                }
            }
            // Forgetting the descriptors lets the draw methods, which draw only while they are
            // null, draw again.
            arrivalMarkerTrack = null;
            departureMarkerTrack = null;
            routeTrack = null;
            clearPendingRouteSegments();
            cancelPendingTrackUpdate();
            clearPendingRoute();
            mapView.invalidate();
            DebugLogger.getInstance().debugWithTag(OsmMapView.class, "MARKERS", "All markers removed");
        }
    }

    /**
     * Projects the finger midpoint to a geographic point, or returns null when there is no map, no
     * midpoint or no projection result.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        Point clickCoordinates = getTouchEventMiddlePoint();
        if (mapView != null && clickCoordinates != null) {
            IGeoPoint location = mapView.getProjection().fromPixels(clickCoordinates.x, clickCoordinates.y);
            if (location != null) {
                return new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
        return null;
    }

    /**
     * Returns the geographic point under the pin, using the inverted shift of adjustForPin at the
     * current zoom.
     */
    @Override
    protected GeoPosition getPinPosition() {
        if (mapView != null) {
            IGeoPoint mapCenter = mapView.getMapCenter();
            return adjustForPin(new GeoPosition(mapCenter.getLatitude(), mapCenter.getLongitude()), mapView.getZoomLevelDouble(), true);
        }
        return null;
    }

    /**
     * One tick of the double-tap zoom: it raises zoom by 0.02 while staying anchored, or ends the
     * animation.
     */
    private void onZoomAnimated(float zoom, LatLng point, boolean useTouchPoint, Long item) throws Exception {
        // Zoom may grow by at most 12.5% over its value when the tap started: from 12, the limit
        // is 13.5, reached after about 75 ticks of 0.02, about 375 ms at 5 ms per tick.
        if (mapView != null && mapView.getZoomLevelDouble() < zoomAtGesture * 1.125) {
            // The tick also stops once one more 0.02 step would reach the target zoom.
            double stepZoom = mapView.getZoomLevelDouble() + 0.02f;
            if (stepZoom < zoom) {
                double nextZoom = (float) mapView.getZoomLevelDouble() + 0.01f;
                GeoPosition currentPosition = new GeoPosition();
                currentPosition.setLatitude(point.latitude);
                currentPosition.setLongitude(point.longitude);
                if (useTouchPoint) {
                    currentPosition = adjustForTouchPoint(currentPosition, (float) nextZoom - 0.0027f);
                } else {
                    currentPosition = adjustForPin(currentPosition, nextZoom - 0.0027f, false);
                }

                GeoPoint zoomPoint = new GeoPoint(currentPosition.getLatitude(), currentPosition.getLongitude());
                nextZoom = mapView.getZoomLevelDouble() + 0.02f;
                mapView.getController().setCenter(zoomPoint);
                mapView.getController().setZoom((float) Math.min(nextZoom, zoom));
                return;
            }
        }
        // Ending disposes the interval and turns auto-centering back on.
        if (mapView != null) {
            zoomDisposable.dispose();
            autoCenterEnabled = true;
        }
    }

    /**
     * Starts the double-tap zoom toward the zoom passed as maxSteps, anchored on the point; a
     * previous run is disposed first.
     */
    private void startZoomAnimation(LatLng point, float maxSteps, boolean useTouchPoint) {
        if (zoomDisposable != null && !zoomDisposable.isDisposed()) {
            zoomDisposable.dispose();
        }

        if (mapView != null) {
            zoomAtGesture = mapView.getZoomLevelDouble();
        }

        // Without a point, the zoom does not start, although zoomAtGesture was already recorded.
        if (point == null) {
            return;
        }
        // Ticks start after 100 ms and repeat every 5 ms on the main thread; ticks arriving while
        // the main thread is busy are dropped.
        zoomDisposable = Flowable.interval(100L, 5L, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(i -> onZoomAnimated(maxSteps, point, useTouchPoint, i));
    }

    /**
     * Draws the departure track once until departureMarkerTrack is cleared, inserted at overlay
     * position 3; null points are skipped.
     */
    private void drawDepartureRoute(MapRouteDescriptor descriptor) {
        if (mapView == null || departureMarkerTrack != null) {
            return;
        }
        GeoPosition[] track = descriptor.getTrack();
        if (track != null && track.length > 0 && mapView != null) {
            List<GeoPoint> osmPoints = new ArrayList<>(track.length);
            for (GeoPosition pt : track) {
                if (pt != null) {
                    osmPoints.add(new GeoPoint(pt.getLatitude(), pt.getLongitude()));
                }
            }
            departureMarkerPolyline = new Polyline();
            departureMarkerPolyline.setPoints(osmPoints);
            departureMarkerPolyline.getOutlinePaint().setStrokeWidth(descriptor.getWidth());
            departureMarkerPolyline.getOutlinePaint().setColor(descriptor.getColor());
            departureMarkerPolyline.setInfoWindow(null);
            mapView.getOverlayManager().add(3, departureMarkerPolyline);
            departureMarkerTrack = descriptor;
        }
        if (mapView != null && mapView.getOverlayManager() != null) {
            mapView.invalidate();
        }
    }

    /**
     * Draws the balanced track once in the animation background colour at position 1, under the
     * animated segments that are inserted later at the same position.
     */
    private void drawRouteBackground(MapRouteDescriptor descriptor) {
        if (routeBackgroundOverlay != null || descriptor == null || mapView == null) {
            return;
        }
        if (descriptor.getBalancedTrack() == null) {
            setBalancedTrack(descriptor);
        }
        GeoPosition[] track = getBalancedTrackPoints(descriptor);
        if (track != null && track.length > 0) {
            List<GeoPoint> osmPoints = new ArrayList<>(track.length);
            for (GeoPosition pt : track) {
                if (pt != null) {
                    osmPoints.add(new GeoPoint(pt.getLatitude(), pt.getLongitude()));
                }
            }
            routeBackgroundOverlay = new Polyline();
            routeBackgroundOverlay.setPoints(osmPoints);
            routeBackgroundOverlay.getOutlinePaint().setStrokeWidth(descriptor.getWidth());
            routeBackgroundOverlay.getOutlinePaint().setColor(getAnimTrackBackgroundColor());
            routeBackgroundOverlay.setInfoWindow(null);
            mapView.getOverlayManager().add(1, routeBackgroundOverlay);
        }
        if (mapView.getOverlayManager() != null) {
            mapView.invalidate();
        }
    }

    /**
     * Removes the background line and forgets it, so drawRouteBackground can draw it again.
     */
    private void removeRouteBackground() {
        if (mapView != null && routeBackgroundOverlay != null) {
            List<Overlay> mapOverlayList = mapView.getOverlayManager();
            if (mapOverlayList != null) {
                mapOverlayList.remove(routeBackgroundOverlay);
                routeBackgroundOverlay = null;
            }
        }
    }

    /**
     * Grows the pulse from 10 px while fading its colour from accentTrackColor to
     * accentTrackColorLight over 6 s; when the animation ends or is cancelled, the marker leaves
     * the map and pulseMarkers.
     */
    public void animatePulse(PulseMarker pulseMarker) {
        Drawable drawable = pulseMarker.getIcon();
        // The size is reset to 10 so growth starts from the size of the drawable created in
        // startRippleAnimation.
        pulseMarker.setSize(10);
        if (drawable == null) {
            return;
        }
        ValueAnimator animator = new ValueAnimator();
        animator.setInterpolator(new AccelerateInterpolator());
        // argbEvaluator makes the int values blend as colours rather than as plain numbers.
        animator.setIntValues(accentTrackColor, accentTrackColorLight);
        animator.setEvaluator(argbEvaluator);
        animator.addUpdateListener(animation -> onPulseAnimationUpdate(pulseMarker, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                pulseMarkers.remove(pulseMarker);
                if (mapView != null && mapView.getOverlayManager() != null) {
                    mapView.getOverlayManager().remove(pulseMarker);
                }
                invalidate();
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                pulseMarkers.remove(pulseMarker);
                if (mapView != null && mapView.getOverlayManager() != null) {
                    mapView.getOverlayManager().remove(pulseMarker);
                }
                invalidate();
                super.onAnimationEnd(animation);
            }
        });
        animator.setDuration(6000);
        animator.start();
    }

    /**
     * Removes all pulse markers from the map and empties the list; running animators still end
     * later, and their listeners then find nothing left to remove.
     */
    @Override
    protected void stopRippleAnimation() {
        if (mapView == null || pulseMarkers.isEmpty()) {
            pulseMarkers.clear();
            return;
        }

        for (Marker marker : pulseMarkers) {
            if (marker != null) {
                if (mapView.getOverlayManager() != null) {
                    mapView.getOverlayManager().remove(marker);
                }
            }
        }

        pulseMarkers.clear();
    }

    /**
     * Removes the selected-route line and resets pendingTrack, so drawPendingRouteOverlay can draw
     * it again.
     */
    private void clearPendingRoute() {
        if (mapView != null) {
            List<Overlay> mapOverlays = mapView.getOverlayManager();
            if (mapOverlays != null && pendingRouteBackgroundPolyline != null) {
                mapOverlays.remove(pendingRouteBackgroundPolyline);
                pendingRouteBackgroundPolyline = null;
            }
            // pendingTrack is reset even when no polyline was found, as long as the map exists.
            pendingTrack = null;
        }
    }

    /**
     * Draws the selected-route line once, in its background colour, at position 4, while
     * pendingTrack is null.
     */
    private void drawPendingRouteOverlay(MapRouteDescriptor descriptor) {
        if (mapView == null) {
            return;
        }

        if (pendingTrack == null) {
            GeoPosition[] track = descriptor.getTrack();
            if (track != null && track.length > 0 && mapView != null) {
                List<GeoPoint> osmPoints = new ArrayList<>(track.length);
                for (GeoPosition pt : track) {
                    if (pt != null) {
                        osmPoints.add(new GeoPoint(pt.getLatitude(), pt.getLongitude()));
                    }
                }
                pendingRouteBackgroundPolyline = new Polyline();
                pendingRouteBackgroundPolyline.setPoints(osmPoints);
                pendingRouteBackgroundPolyline.getOutlinePaint().setStrokeWidth(descriptor.getWidth());
                pendingRouteBackgroundPolyline.getOutlinePaint().setColor(descriptor.getBackgroundColor());
                pendingRouteBackgroundPolyline.setInfoWindow(null);
                mapView.getOverlayManager().add(4, pendingRouteBackgroundPolyline);
                pendingTrack = descriptor;
                // The id of the selected route at drawing time, or 0 when none is selected, is
                // stored so updateOverlays can tell when the selection changes.
                routeCheckMillis = RouteManager.getInstance().getSelectedRoute() != null
                        ? RouteManager.getInstance().getSelectedRoute().getId() : 0L;
            }
            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Removes the segments of the pending route animation from the map and forgets them.
     */
    private void clearPendingRouteSegments() {
        if (!pendingRouteSegments.isEmpty() && mapView != null) {
            List<Overlay> overlays = mapView.getOverlayManager();
            if (overlays != null) {
                for (Polyline routeSegment : pendingRouteSegments) {
                    if (routeSegment != null) {
                        overlays.remove(routeSegment);
                    }
                }
            }
            mapView.invalidate();
        }
        pendingRouteSegments.clear();
    }

    /**
     * Stops the pending route animation and sets visibleAfterUpdate back to true so
     * updateRouteTrack may start it again.
     */
    private void cancelPendingTrackUpdate() {
        if (addressLoadDisposable != null) {
            addressLoadDisposable.dispose();
            addressLoadDisposable = null;
        }
        visibleAfterUpdate = true;
    }

    /**
     * Uses the same backward indexing as addRouteSegment, so the pending route appears from its
     * end back to its start.
     */
    private void addPendingRouteSegment(int arraySize, Polyline[] mPolylines, Long idx) throws Exception {
        Polyline polyline = mPolylines[arraySize - idx.intValue()];
        if (polyline != null && mapView.getOverlayManager() != null) {
            mapView.getOverlayManager().add(1, polyline);
            mapView.invalidate();
            pendingRouteSegments.add(polyline);
        }
    }

    /**
     * After a pass: records the descriptor, removes its segments and calls drawPendingRoute, which
     * starts the same animation again, so it repeats until cancelPendingTrackUpdate disposes it.
     */
    private void applyPendingRouteTrack(MapRouteDescriptor descriptor, Long index) throws Exception {
        simpleTrack = descriptor;
        clearPendingRouteSegments();
        GeoPosition[] track = getBalancedTrackPoints(descriptor);
        if (track == null || track.length == 0) {
            setBalancedTrack(descriptor);
        }
        // The new subscription replaces addressLoadDisposable; the old chain completes right after
        // this step.
        drawPendingRoute(descriptor);
    }

    /**
     * Animates the balanced track segment by segment, like drawOrderRoute but without reversing it
     * and without a finished-state check.
     */
    private void drawPendingRoute(MapRouteDescriptor descriptor) {
        if (descriptor == null) {
            return;
        }
        if (descriptor.getBalancedTrack() == null) {
            setBalancedTrack(descriptor);
        }
        GeoPosition[] track = getBalancedTrackPoints(descriptor);
        if (track == null || track.length == 0 || mapView == null) {
            return;
        }
        // visibleAfterUpdate stays false while the animation runs, so updateRouteTrack does not
        // start a second one.
        visibleAfterUpdate = false;

        // Segmenting follows drawOrderRoute: about 100 segments, each stored at its starting
        // index.
        int trackLength = track.length;
        int steps = 1;
        if (trackLength > 100) {
            steps = Math.max(1, trackLength / 100);
        }
        int length = trackLength * steps;
        Polyline[] polylines = new Polyline[length];

        for (int i = 0; i < trackLength; i += steps) {
            // Копируем участок трека для формирования полилинии
            GeoPosition[] arrayPart = Arrays.copyOfRange(track, i, i + steps + 1);
            if (arrayPart.length > 0) {
                List<GeoPoint> osmPoints = new ArrayList<>(arrayPart.length);
                for (GeoPosition point : arrayPart) {
                    if (point != null && point.isValid()) {
                        osmPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                    }
                }
                Polyline polyline = new Polyline();
                polyline.setPoints(osmPoints);
                polyline.getOutlinePaint().setStrokeWidth(descriptor.getWidth());
                polyline.getOutlinePaint().setColor(descriptor.getColor());
                polyline.setInfoWindow(null);
                polylines[i] = polyline;
            }
        }

        if (polylines.length > 0) {
            long duration = getAnimationStep(track.length, false);
            // Each tick adds one segment; the last one, after 1 s, triggers
            // applyPendingRouteTrack, and the final subscriber does nothing.
            addressLoadDisposable = Flowable.interval(duration, TimeUnit.MILLISECONDS)
                    .take(trackLength)
                    .map(i -> i + 1)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(i -> addPendingRouteSegment(trackLength, polylines, i))
                    .filter(i -> i >= trackLength)
                    .delay(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(i -> applyPendingRouteTrack(descriptor, i))
                    .subscribe(i -> {
                    }, DebugLogger.getInstance()::logException);
        }
    }

    /**
     * Draws the crew track as a static line at position 1, once until routeTrack is cleared.
     */
    private void drawRouteTrack(MapRouteDescriptor descriptor) {
        if (mapView == null || routeTrack != null) {
            return;
        }
        GeoPosition[] track = descriptor.getTrack();
        if (track != null && track.length > 0 && mapView != null) {
            List<GeoPoint> osmPoints = new ArrayList<>(track.length);
            for (GeoPosition pt : track) {
                if (pt != null) {
                    osmPoints.add(new GeoPoint(pt.getLatitude(), pt.getLongitude()));
                }
            }
            routeRaceOverlay = new Polyline();
            routeRaceOverlay.setPoints(osmPoints);
            routeRaceOverlay.getOutlinePaint().setStrokeWidth(descriptor.getWidth());
            routeRaceOverlay.getOutlinePaint().setColor(descriptor.getColor());
            routeRaceOverlay.setInfoWindow(null);
            mapView.getOverlayManager().add(1, routeRaceOverlay);
            routeTrack = descriptor;
        }
        if (mapView != null && mapView.getOverlayManager() != null) {
            mapView.invalidate();
        }
    }

    /**
     * Animated tracks restart only when no animation is running, after removing old pieces and
     * drawing the background; static tracks are drawn once.
     */
    private void updateRouteTrack(MapRouteDescriptor descriptor) {
        if (descriptor.isAnimated()) {
            // visibleAfterUpdate false means an animation is running, so a new descriptor does not
            // restart it.
            if (visibleAfterUpdate) {
                clearPendingRouteSegments();
                clearPendingRoute();
                cancelPendingTrackUpdate();
                setBalancedTrack(descriptor);
                drawRouteBackground(descriptor);
                drawPendingRoute(descriptor);
            }
        } else {
            drawRouteTrack(descriptor);
        }
    }

    /**
     * Delays map creation by 500 ms on the calling thread's looper; the base initialisation then
     * runs from setupMapView.
     */
    @Override
    public void initMapView() {
        new Handler().postDelayed(OsmMapView.this::setupMapView, 500);
    }

    /**
     * Helpers for the marker logs in showMarkers and removeStaleMarkers.
     */
    private static class OverlayIdFormatter {
        /**
         * Set as a side effect of describeOverlays and read right after it; it is static, so it is
         * shared by all instances.
         */
        private static int validCount;

        /**
         * Lists the ids of the marker overlays in map order, with "NO ID" for markers without one;
         * only markers with ids are counted in validCount.
         */
        private static String describeOverlays(MapView mapView) {
            validCount = 0;
            if (mapView == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            if (mapView.getOverlayManager() != null) {
                List<Overlay> overlays = Collections.unmodifiableList(mapView.getOverlayManager());
                for (Overlay overlay : overlays) {
                    if (overlay instanceof Marker) {
                        OverlayWithIW marker = (Marker) overlay;
                        String markerId;
                        if (TextUtils.isEmpty(marker.getId())) {
                            markerId = "NO ID";
                        } else {
                            validCount++;
                            markerId = marker.getId();
                        }

                        builder.append(markerId);
                        builder.append(",");
                    }
                }
                return trimTrailingComma(builder.toString());
            }
            return "";
        }

        /**
         * Drops the last character of a list built with a trailing comma: "12,-100," becomes
         * "12,-100", and an empty string stays empty.
         */
        private static String trimTrailingComma(String input) {
            if (TextUtils.isEmpty(input)) {
                return "";
            }
            return input.substring(0, input.length() - 1);
        }
    }
}
