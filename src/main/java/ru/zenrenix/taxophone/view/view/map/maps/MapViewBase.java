package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import ui.widgets.OverScrollView;
import widgets.ViewOverlay;

import com.google.android.gms.maps.model.LatLng;

import order_map.CrewTab;
import order_map.GeoPosition;
import order_map.InitiatingState;
import order_map.MapLayer;
import order_map.MapMarkerDescriptor;
import order_map.MapRouteDescriptor;
import order_map.PinType;

import order.OrderManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.order3.Order2;
import app.order3.Order;
import app.order3.OrderDraft;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;
import app.address2.BasePoint;
import app.address2.CoordinatesAddress;
import city.City;
import app.events.VirtualServiceManager;
import app.crew5.AssignedCrew;
import app.crew.CrewManager;
import crewtypes.CrewTypeProvider;
import addresses.presenter.FavoriteEditListener;
import map.MapServiceHelper;
import geocoding.GeocodeRequest;
import address.model.SuggestedAddress;
import geomath.GeoMath;
import app.location.nearby.LocationState;
import app.rx.schedulers.DebugLogger;
import velvadex.RoadEvent;
import app.repository.StateRepository;
import app.map.MapSettings;
import app.map.markers.LocatedCrewType;
import app.map.markers.CrewMarkerFactory;
import orderhistory.OrderHistoryManager;
import requests.SpecialTransportRequest;
import settings.AppSettings;
import order.OrderManager;
import app.time.TimeManager;
import transit.Route;
import transit.RouteSelection;
import transit.Stop;
import transit.StopTime;
import transit.Trip;
import routes.RouteManager;
import app.util.CollectionUtils;
import utils.DateUtils;
import app.util.GeoUtils;
import utils.RandomUtils;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.HistoryItemDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.MarkerCustomView;
import androidx.core.graphics.ColorUtils;
import com.google.maps.android.SphericalUtil;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;


public abstract class MapViewBase extends OverScrollView {
    /**
     * One LinearInterpolator instance is shared by all map views; it keeps no per-animation state,
     * so subclasses can reuse it for constant-speed animations.
     */
    protected static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    /**
     * Both paddings are read from dimension resources through the application instance when the
     * class is first loaded, so that instance must exist before any map view class is touched;
     * getDimension returns pixels, truncated here to int.
     */
    public static final int standardMapPadding = (int) TaxophoneApplication.instance().getResources()
            .getDimension(ru.zenrenix.taxophone.R.dimen.standard_map_padding);
    public static final int longMapPadding = (int) TaxophoneApplication.instance().getResources()
            .getDimension(ru.zenrenix.taxophone.R.dimen.long_map_padding);
    /**
     * Layer that was active before the latest setMarkersDisplayingType call;
     * moveCameraForRippleAnimation compares it with the current layer so the move to the departure
     * is animated only right after a layer change.
     */
    protected MapLayer previousMarkersDisplayingType;
    /**
     * Pin top margin set from outside; getPinViewTopMarginPx uses it on the favourite-address
     * screen only when it is positive, and the dimension resource otherwise.
     */
    private int pinTopMargin;
    protected boolean shouldUseCoordinatesCorrection;
    /**
     * Read only by init(): it must be set before init for the geocoding chain and its subscription
     * to be created at all.
     */
    protected boolean shouldUseGeocoding;
    protected Disposable geocodeSubscription;
    protected Disposable timerSubscription;
    /**
     * Disposed and nulled by disposeGeocodeTimerSubscription, which both release and
     * cancelGeocoding call.
     */
    protected Disposable geocodeTimerSubscription;
    protected long lastUserInteractionMillis;
    /**
     * Whether the last stops-layer drawing saw stop selection active; a switch in either direction
     * forces one zoom to the markers and flips this flag, so only the first drawing after the
     * switch zooms.
     */
    private boolean stopsModeActive;
    /**
     * Built by initGeocoding and subscribed by startMapPositionUpdates; while it is null,
     * startMapPositionUpdates does nothing.
     */
    private Observable<AddressBeforeCreating> mapPositionObservable;
    private boolean touchedByUser;
    private Disposable mapPositionDisposable;
    /**
     * Crew list tab for the departure-with-crews layer; most draw methods reset it to null, and
     * getAvailableCrews treats null as NEAREST.
     */
    private CrewTab selectedListTab;
    /**
     * Two geocoding permissions: canGeocode() is true when either one is set outside crews-only
     * and tech modes, and applyGeocodedAddress clears both after each geocoded address.
     */
    protected boolean canGeocodeFromCurrentPosition;
    protected boolean canGeocodeFromMapPosition;
    protected int bottomPadding;
    /**
     * Marker counters read by isLoadingComplete, which is true only when the total is non-zero and
     * every counted marker is loaded.
     */
    protected int totalMarkerCount;
    protected int loadedMarkerCount;
    protected MapRouteDescriptor orderTrack;
    protected MapRouteDescriptor departureMarkerTrack;
    protected MapRouteDescriptor pendingTrack;
    /**
     * When its balanced track is set, getBalancedTrackPoints and setBalancedTrack prefer it over
     * balancing the route again.
     */
    protected MapRouteDescriptor balancedTrack;
    protected MapRouteDescriptor preliminaryTrack;
    /**
     * Passed as the animate flag when moveCameraToDriverLocation moves to a single point, so a
     * hidden map jumps instead of animating.
     */
    protected boolean mapVisible;
    /**
     * Last centre computed by a camera method; it is stored even when suppressAutoZoom keeps the
     * camera from moving.
     */
    protected LatLng cameraTarget;
    private FavoriteEditListener favoriteEditListener;
    protected long lastGeocodeMillis;
    protected MapViewListener listener;
    protected boolean cameraMoving;
    protected int markerIconSize;
    protected boolean mapTouched;
    /**
     * Compared with each geocoded address's start time in onMapAddressGeocoded: a result whose
     * request time differs is treated as outdated and dropped.
     */
    protected long lastPositionChangeMillis;
    protected Handler animationHandler;
    protected Runnable animationRunnable;
    /**
     * Set by setInitialized; update() draws nothing and places no camera until then.
     */
    private boolean initialized;
    protected GestureDetector gestureDetector;
    protected int accentTrackColor;
    protected MotionEvent touchEvent;
    protected int accentTrackColorLight;
    protected ViewOverlay mapMarkerProvider;
    /**
     * Cached colour; 0 means it has not been computed yet, so getAnimTrackBackgroundColor fills it
     * on first use.
     */
    private int animTrackBackgroundColor;
    /**
     * Working copy of an order being edited; with the UPDATE_ORDER display type geocoded addresses
     * are written into it instead of into the draft.
     */
    private Order2 updatedOrderWorkCopy;
    /**
     * startRefreshTimer creates a timer only while this is null, and stopRefreshTimer disposes a
     * live one and nulls the field.
     */
    protected Disposable refreshTimerSubscription;
    protected float zoom;
    protected int mapPadding;
    protected boolean userInteractionFlag;
    /**
     * Set by markUserInteraction or setUserInteracted; once true, the ordered-crew camera methods
     * leave the camera where the user put it.
     */
    private boolean userInteracted;
    /**
     * Cleared 1.5 s after scheduleCameraUnlock, unless cancelCameraUnlock removes the pending
     * runnable first.
     */
    protected boolean cameraLocked;
    protected MapSettings.MapProvider mapType;
    protected Handler delayHandler;
    /**
     * Screen mode: decides where onMapAddressGeocoded stores an address and which saved or draft
     * address the camera and pin start from.
     */
    protected MapDisplayType displayType;
    protected Runnable delayRunnable;
    /**
     * Which address the pin edits while the map is moved; onMapAddressGeocoded,
     * moveCameraToSelectedAddress and getPositionForAddressType branch on it.
     */
    private PinType addressTypeToSelectByMoving;
    protected Disposable markersSubscription;
    /**
     * Departure the ripple was last drawn for; drawRippleAnimationMarkers redraws the ripple when
     * the order's departure differs from it.
     */
    protected GeoPosition departurePosition;
    /**
     * Pending runnable, and below its handler, that re-enable crew selection one second after a
     * tap; cancelCrewSelectionReset removes them.
     */
    private Runnable updateRunnable;
    private Handler updateHandler;
    /**
     * One-shot request: the next order or draft address drawing zooms to its markers and then
     * clears it; showAllCrews sets it.
     */
    protected boolean zoomOnNextMarkersDraw;
    /**
     * Current map layer; updateMarkers and updateCameraPosition both switch on it, and null falls
     * back to default markers and the selected-address camera.
     */
    protected MapLayer markersDisplayingType;
    protected float pinTopMarginCache;
    /**
     * Set false by prepareMarkersLayer and back to true 500 ms later by enableMarkersDelayed, or
     * at once by showCrewMarkers.
     */
    protected boolean markersEnabled = true;
    protected final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * Used by the first updateCameraPosition as the start point of the camera.
     */
    protected GeoPosition mapInitialPosition = new GeoPosition();
    /**
     * FIRST_INITIATING until the first layout or camera update; resetCamera sets it back so the
     * next update positions the camera as on first show.
     */
    protected InitiatingState initiatingState = InitiatingState.FIRST_INITIATING;
    /**
     * When true, the framing methods still compute cameraTarget but do not move or zoom the
     * camera.
     */
    protected boolean suppressAutoZoom = false;
    /**
     * When false, the next geocoded address skips the camera update and the flag is set back to
     * true, so it suppresses exactly one update.
     */
    protected boolean needToAnimateAfterGeocodingFlag = true;
    /**
     * Pin positions pushed here feed the debounced geocoding chain built in initGeocoding.
     */
    protected PublishSubject<GeoPosition> positionObservable = PublishSubject.create();
    /**
     * Tapped crew markers pushed here pass isCrewSelectionAllowed and then reach
     * onCrewMarkerSelected.
     */
    protected PublishSubject<MapMarkerDescriptor> crewsObservable = PublishSubject.create();
    /**
     * Holds the map-position and crew-tap subscriptions; release clears it.
     */
    private final CompositeDisposable mapLifecycle = new CompositeDisposable();
    /**
     * Cleared with the animators by clearAnimations, so subscriptions added here end whenever
     * markers are redrawn.
     */
    protected CompositeDisposable mapCompositeSubscription = new CompositeDisposable();
    /**
     * Copy-on-write list, so the loop in clearAnimations iterates a snapshot even if animators are
     * added or removed while it runs.
     */
    protected List<ValueAnimator> animators = new CopyOnWriteArrayList<>();
    protected boolean needToUpdateCrewsFlag = true;
    /**
     * -1 marks a zoom that has not been recorded yet.
     */
    protected float startZoom = -1.0F;
    protected float startMapZoom = -1.0F;
    protected boolean cameraPositioningEnabled = true;
    /**
     * False for one second after an accepted crew tap, so further taps in that time are ignored.
     */
    private boolean crewSelectionEnabled = true;
    protected boolean visibleAfterUpdate = true;
    protected boolean needCheckPointsVisible = true;
    protected boolean needCheckAllPointVisible = true;
    // Set while a slow zoom move runs; new moves wait for it.
    protected boolean needZoomOnMap;
    /**
     * Set by setMapLocked together with clearing the map.
     */
    private boolean mapLocked;
    /**
     * When false, onInterceptTouchEvent and onTouchEvent consume every touch.
     */
    private boolean gesturesEnabled = true;

    public MapViewBase(Context context) {
        super(context);
    }

    /**
     * Runs on the main thread as the second mapping step of geocode. For an address taken from the
     * map it puts back the request's exact coordinates, so the saved address sits where the pin
     * stood rather than at the geocoder's match. It then clears the move-to-selected-address
     * request and both geocoding permissions, so canGeocode() stays false until allowGeocoding or
     * a setter arms it again, and tells the listener that geocoding finished.
     */
    private AddressBeforeCreating applyGeocodedAddress(GeocodeRequest request, AddressBeforeCreating address)
            throws Exception {
        // toAddress marks geocoder results with "map"; addresses from other sources keep their own
        // coordinates.
        if (address.getObtainedFrom().equals("map")) {
            address.setLatitude(request.getLatitude());
            address.setLongitude(request.getLongitude());
        }
        OrderManager.getInstance().setNeedMoveToSelectedAddress(false);
        setCanGeocodeFromCurrentPosition(false);
        setCanGeocodeFromMapPosition(false);
        MapViewListener listener = this.listener;
        if (listener != null) {
            listener.onGeocodingFinished();
        }
        return address;
    }

    /**
     * Builds the layer for an order whose crew heads to the departure: one crew marker (the
     * order's active bid before the selected crew), the departure, optional road-event markers,
     * the passed track, the current stop and the remaining track, drawn without zooming.
     */
    private void drawOrderedCrewAndDepartureMarkers() {
        selectedListTab = null;
        List markers = new ArrayList<>();
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        AssignedCrew selectedCrew = orderManager.getSelectedCrew();
        OrderDraft draft = orderManager.getOrderDraft();
        AssignedCrew orderCrew;
        if (order != null) {
            orderCrew = order.getActiveBid();
        } else {
            orderCrew = null;
        }
        AddressItem departure;
        if (order != null) {
            departure = order.getFirstRoutePoint();
        } else {
            departure = null;
        }
        // With the crew hidden both crew sources are dropped, so only addresses and tracks remain.
        if (orderManager.isCrewHidden()) {
            selectedCrew = null;
            orderCrew = null;
        }
        MapMarkerDescriptor crewMarker;
        if (orderCrew != null && orderCrew.isValid()) {
            crewMarker = CrewMarkerFactory.createMarkerForCrew(orderCrew, false);
            markers.add(crewMarker);
        } else if (selectedCrew != null && selectedCrew.isValid()) {
            crewMarker = CrewMarkerFactory.createMarkerForCrew(selectedCrew, false);
            markers.add(crewMarker);
        }
        if (departure != null) {
            if (!departure.hasLocation()) {
                // A departure without coordinates is copied before setDefaultCoordinates, so the
                // order's own item keeps its empty location.
                departure = new AddressItem(departure);
                setDefaultCoordinates(departure);
            }
            markers.add(new MapMarkerDescriptor(departure, true));
        } else if (draft != null && draft.getFirstPoint() != null) {
            AddressBeforeCreating draftDeparture = draft.getFirstPoint();
            markers.add(new MapMarkerDescriptor(draftDeparture, true));
        }
        // While StateRepository reports isThrottled, its offers are drawn as squad markers on top
        // of the layer; the same block recurs in most draw methods.
        if (StateRepository.getInstance().isThrottled()) {
            List<RoadEvent> mapObjects = StateRepository.getInstance().getOffers();
            if (!mapObjects.isEmpty()) {
                List mapObjectMarkers = CrewMarkerFactory.createSquadMarkers(mapObjects);
                if (!mapObjectMarkers.isEmpty()) {
                    markers.addAll(mapObjectMarkers);
                }
            }
        }
        GeoPosition[] passedTrack;
        if (order != null) {
            passedTrack = order.getPassedTrack(false);
        } else {
            passedTrack = null;
        }
        // A track needs at least two points to form a line; shorter ones are not drawn.
        if (passedTrack != null && passedTrack.length > 1) {
            markers.add(CrewMarkerFactory.createRouteMarker(passedTrack, null, -106));
        }
        GeoPosition stopPosition;
        if (order != null) {
            stopPosition = order.getCurrentStopPosition();
        } else {
            stopPosition = null;
        }
        if (stopPosition != null && stopPosition.isValid()) {
            AddressBeforeCreating stopAddress = new AddressBeforeCreating();
            stopAddress.setLatitude(stopPosition.getLatitude());
            stopAddress.setLongitude(stopPosition.getLongitude());
            // Kind 2 is the one getAddresses gives intermediate stops;
            // createMarkerFromPositionChecked may return null, which is skipped.
            MapMarkerDescriptor stopMarker = CrewMarkerFactory.createMarkerFromPositionChecked(new LocatedCrewType(stopAddress, 2));
            if (stopMarker != null) {
                markers.add(stopMarker);
            }
        }
        GeoPosition[] remainingTrack;
        if (order != null) {
            remainingTrack = order.getRemainingTrack();
        } else {
            remainingTrack = null;
        }
        if (remainingTrack != null && remainingTrack.length > 1) {
            markers.add(CrewMarkerFactory.createRouteMarker(remainingTrack, null, -107));
        }
        // With nothing to draw the previous markers stay; otherwise animations are cancelled first
        // and needToUpdateCrewsFlag is cleared after the drawing.
        if (!markers.isEmpty()) {
            clearAnimations();
            showMarkers(markers, false);
            needToUpdateCrewsFlag = false;
        }
        // This layer keeps no periodic refresh, so the three-second timer is stopped even when
        // nothing was drawn.
        stopRefreshTimer();
    }

    /**
     * Builds one geocode request for a pin position: the lookup runs on the io scheduler and its
     * results come back on the main thread, toAddress turns them into an address stamped with the
     * request time, and applyGeocodedAddress applies it. Any error becomes a coordinates-only
     * address, so the flatMapSingle in initGeocoding receives a value instead of an error.
     */
    private SingleSource geocode(GeoPosition position) throws Exception {
        GeocodeRequest request = new GeocodeRequest(position);
        return MapServiceHelper.getInstance().geocode(request).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .map(results -> toAddress(position, request, results))
                .map(address -> applyGeocodedAddress(request, address))
                .onErrorReturn(fallbackAddressOnError(position));
    }

    /**
     * Draws the selected history order: departure, located stops, arrival and the recorded track,
     * always zooming to them; nothing happens when no order is selected or no address has a
     * location.
     */
    private void drawOrdersHistoryMarkers() {
        OrdersHistoryItem item = OrderHistoryManager.getInstance().getSelectedOrder();
        if (item == null) {
            return;
        }
        List<LocatedCrewType> points = new ArrayList<>();
        AddressItem departureAddress = item.getDepartureAddress();
        List<AddressItem> stopsAddress = item.getStopsAddress();
        AddressItem arrivalAddress = item.getArrivalAddress();
        if (departureAddress != null && departureAddress.hasLocation()) {
            points.add(new LocatedCrewType(new AddressBeforeCreating(departureAddress), 0));
        }
        if (!stopsAddress.isEmpty()) {
            for (AddressItem stop : stopsAddress) {
                if (stop != null && stop.hasLocation()) {
                    AddressBeforeCreating stopAddress = new AddressBeforeCreating(stop);
                    points.add(new LocatedCrewType(stopAddress, 2));
                }
            }
        }
        if (arrivalAddress != null && arrivalAddress.hasLocation()) {
            points.add(new LocatedCrewType(new AddressBeforeCreating(arrivalAddress),
                    markersDisplayingType == MapLayer.ORDERS_HISTORY ? 3 : 4));
        }
        if (!points.isEmpty()) {
            // The draft's getPaymentType value is passed to the factory as the preselected crew
            // only when isCrewPreselected is true.
            AssignedCrew preselectedCrew = OrderManager.getInstance().getOrderDraft().getPaymentType();
            List markers = CrewMarkerFactory.createMarkersWithPositions(null, points,
                    !OrderManager.getInstance().isCrewPreselected() ? null : preselectedCrew, false);
            List orderTrack = item.getOrderTrack();
            // An empty track adds no route marker; a non-empty one is copied into an array for
            // createRouteMarker.
            if (orderTrack != null && !orderTrack.isEmpty()) {
                GeoPosition[] track = new GeoPosition[orderTrack.size()];
                orderTrack.toArray(track);
                markers.add(CrewMarkerFactory.createRouteMarker(track, null, -104));
            }
            showMarkers(markers, true);
        }
    }

    /**
     * Frames the selected transit route: its track, its stops, the user's location, the order
     * addresses and the visible crews. Nothing moves when camera positioning is off, geocoding is
     * disabled or a geocode is running, so a pending pin address is not overwritten by the move.
     */
    private void moveCameraToSelectedRoute() {
        if (!cameraPositioningEnabled) {
            return;
        }
        if (!MapServiceHelper.getInstance().isGeocodingEnabled()) {
            return;
        }
        if (MapServiceHelper.getInstance().isGeocoding()) {
            return;
        }
        List positions = null;
        Route route = RouteManager.getInstance().getSelectedRoute();
        if (route != null) {
            // toList gives the list that the stops, the location and the addresses are appended
            // to.
            positions = CollectionUtils.toList(route.getTrack());
            List<Stop> stops = collectRouteStops(route);
            if (!stops.isEmpty()) {
                for (Stop stop : stops) {
                    if (stop != null && stop.isValid()) {
                        positions.add(new GeoPosition(stop.getLatitude(), stop.getLongitude()));
                    }
                }
            }
            Location location = LocationState.getInstance().getLocation();
            // A location with a zero latitude or longitude counts as no location.
            if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
                positions.add(new GeoPosition(location.getLatitude(), location.getLongitude()));
            }
            List<LocatedCrewType> addresses = getAddresses();
            if (!addresses.isEmpty()) {
                int size = addresses.size();
                for (int i = 0; i < size; i++) {
                    LocatedCrewType point = addresses.get(i);
                    if (point != null) {
                        AddressBeforeCreating address = point.position;
                        if (address != null) {
                            positions.add(new GeoPosition(address.getLatitude(), point.position.getLongitude()));
                        }
                    }
                }
            }
        }
        // Without a selected route the list starts empty, and only the departure and the crews can
        // fill it.
        if (positions == null) {
            positions = new ArrayList<>();
        }
        if (positions.isEmpty()) {
            AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();
            if (departure != null && departure.hasLocation()) {
                positions.add(new GeoPosition(departure.getLatitude(), departure.getLongitude()));
            }
        }
        List<AssignedCrew> crews = CrewManager.getInstance().getCrewsForMap();
        if (!CollectionUtils.isEmptyList(crews)) {
            for (AssignedCrew crew : crews) {
                // Crews at a non-positive latitude or longitude are left out of the framing.
                if (crew != null && crew.getLatitude() > 0.0 && crew.getLongitude() > 0.0) {
                    positions.add(new GeoPosition(crew.getLatitude(), crew.getLongitude()));
                }
            }
        }
        int size = positions.size();
        GeoPosition[] points = new GeoPosition[size];
        positions.toArray(points);
        // One point is centred with animation; any other count is reduced to valid points and
        // framed around their centre.
        if (size == 1) {
            moveMapToPoint(points[0], true);
        } else {
            GeoPosition[] validPoints = filterValidPositions(points);
            LatLng center = GeoUtils.findCenter(validPoints);
            cameraTarget = center;
            // With suppressAutoZoom the centre is stored in cameraTarget but the camera stays.
            if (center != null && !suppressAutoZoom) {
                GeoPosition target = new GeoPosition(center.latitude, center.longitude);
                setMapCenter(target);
                fitBounds(target, validPoints);
            }
        }
    }

    /**
     * Error consumer of the crew-tap subscription: the error is only logged.
     */
    private static void logCrewSelectionError(Throwable e) throws Exception {
        DebugLogger.getInstance().logException(e);
    }

    /**
     * Draws the pre-order crews layer. It is only called for PRE_SCREEN_CREWS, for which
     * getAddresses returns an empty list, so the user location marker is added whenever a location
     * exists.
     */
    private void drawPreScreenCrewsMarkers() {
        selectedListTab = null;
        CrewType type = CrewTypeProvider.getInstance().getSelectedCrewType();
        // Crews are shown only outside an active OrderManager state and for a selected crew type
        // that does not hide crews; otherwise the factory gets null.
        List crews = !OrderManager.getInstance().isActive() && type != null
                && !type.isHiddenCrews() ? CrewManager.getInstance().getCrewsForMap() : null;
        List<LocatedCrewType> addresses = getAddresses();
        boolean zoomRequired = CrewTypeProvider.getInstance().isZoomRequired();
        AssignedCrew preselectedCrew = OrderManager.getInstance().getOrderDraft().getPaymentType();
        List markers = CrewMarkerFactory.createMarkersWithPositions(crews, addresses,
                !OrderManager.getInstance().isCrewPreselected() ? null : preselectedCrew, true);
        Location location = LocationState.getInstance().getLocation();
        if (location != null && addresses.isEmpty()) {
            MapMarkerDescriptor locationMarker = createUserLocationMarker(location);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        // A route marker with no track is added to every drawing of this layer.
        markers.add(CrewMarkerFactory.createRouteMarker(null, null, -104));
        if (StateRepository.getInstance().isThrottled()) {
            List<RoadEvent> mapObjects = StateRepository.getInstance().getOffers();
            if (!mapObjects.isEmpty()) {
                List mapObjectMarkers = CrewMarkerFactory.createSquadMarkers(mapObjects);
                if (!mapObjectMarkers.isEmpty()) {
                    markers.addAll(mapObjectMarkers);
                }
            }
        }
        clearAnimations();
        showMarkers(markers, zoomRequired);
        // zoomRequired is a one-shot request held by CrewTypeProvider: it is cleared after the
        // drawing that honoured it.
        if (zoomRequired) {
            CrewTypeProvider.getInstance().setZoomRequired(false);
        }
    }

    /**
     * Centres the chat map on, in order of preference: the order departure when it differs from
     * the default position, the user's location, the active city's centre, and the default
     * position. Each move is posted to a new Handler, so it runs on a later pass of the current
     * thread's looper and jumps without animation.
     */
    private void moveCameraForChat() {
        Location location = LocationState.getInstance().getLocation();
        City city = VirtualServiceManager.getInstance().getActiveAddress();
        GeoPosition defaultPosition = MapSettings.getInstance().getDefaultPosition();
        GeoPosition orderDeparture = getOrderDeparture();
        Handler handler;
        Runnable runnable;
        if (orderDeparture == null || !orderDeparture.isValid()) {
            if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
                GeoPosition userPosition = new GeoPosition(location);
                new Handler().post(() -> moveToUserLocation(userPosition));
                return;
            }
            if (city == null) {
                // Without a city and without a valid default position the camera stays.
                if (defaultPosition == null || !defaultPosition.isValid()) {
                    return;
                }
                handler = new Handler();
                runnable = () -> moveToDefaultPosition(defaultPosition);
            } else {
                City.Center center = city.getCenter();
                if (center != null && center.isValid()) {
                    GeoPosition cityCenter = new GeoPosition(center.getLatitude(), center.getLongitude());
                    new Handler().post(() -> moveToCityCenter(cityCenter));
                    return;
                }
                handler = new Handler();
                // A city without a valid centre falls back to the default position, which is not
                // checked here.
                runnable = () -> moveToDefaultPositionInCity(defaultPosition);
            }
        } else {
            handler = new Handler();
            runnable = () -> moveToOrderDeparture(orderDeparture);
        }
        handler.post(runnable);
    }

    /**
     * Crew taps arrive here after isCrewSelectionAllowed; the first one disables selection and
     * schedules its reset after one second, so further taps in that second are dropped.
     */
    private void onCrewMarkerSelected(MapMarkerDescriptor marker) throws Exception {
        MapViewListener listener = this.listener;
        if (listener != null && crewSelectionEnabled) {
            crewSelectionEnabled = false;
            listener.onCrewMarkerSelected(marker);
            scheduleCrewSelectionReset();
        }
    }

    /**
     * The ripple layer: draws order or draft addresses, redraws the ripple if the order's
     * departure moved away from departurePosition, then keeps the three-second refresh running so
     * updateMarkers calls back here.
     */
    private void drawRippleAnimationMarkers() {
        selectedListTab = null;
        needToUpdateCrewsFlag = true;
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            drawOrderAddressesMarkers();
        } else {
            drawDraftAddressesMarkers();
        }
        if (departurePosition != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                AddressItem departure = order.getFirstRoutePoint();
                // A departure without location gets the default coordinates on a copy before the
                // comparison.
                if (departure != null && !departure.hasLocation()) {
                    departure = new AddressItem(departure);
                    setDefaultCoordinates(departure);
                }
                if (departure != null) {
                    GeoPosition position = new GeoPosition(departure.getLatitude(), departure.getLongitude());
                    if (!departurePosition.equals(position)) {
                        stopRefreshTimer();
                        redrawDepartureMarker();
                    }
                }
            }
        }
        // startRefreshTimer does nothing while a timer exists, so repeated ticks do not stack
        // timers.
        startRefreshTimer();
    }

    /**
     * Picks one target for the address-picking map, in priority: the one-shot address to show, the
     * last map address when restoring is on, the selected pin address when a move to it is
     * requested, and finally the user's location when no departure exists anywhere. Nothing moves
     * while positioning is off, geocoding is disabled or a geocode runs.
     */
    private void moveCameraToSelectedAddress() {
        if (!cameraPositioningEnabled) {
            return;
        }
        if (!MapServiceHelper.getInstance().isGeocodingEnabled()) {
            return;
        }
        if (MapServiceHelper.getInstance().isGeocoding()) {
            return;
        }
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        Order order = OrderManager.getInstance().getCurrentOrder();
        AddressItem orderDeparture = order != null ? order.getFirstRoutePoint() : null;
        AddressBeforeCreating addressToShow = OrderManager.getInstance().getAddressToShow();
        // On the favourite screen the edited saved address replaces the draft's arrival or
        // departure.
        PinType addressType = this.addressTypeToSelectByMoving;
        AddressBeforeCreating selectedAddress;
        if (addressType != null && addressType.equals(PinType.ARRIVAL)) {
            int arrivalIndex = OrderManager.getInstance().getSelectedArrivalIndex();
            if (displayType != MapDisplayType.FAVORITE_ADDRESS) {
                // Index -1 means no arrival is selected.
                selectedAddress = arrivalIndex != -1 ? draft.getPoints().get(arrivalIndex) : null;
            } else {
                selectedAddress = SavedAddressesProvider.getInstance().getCurrentAddress();
            }
        } else {
            if (addressType == null || !addressType.equals(PinType.DEPARTURE)) {
                selectedAddress = null;
            } else if (displayType != MapDisplayType.FAVORITE_ADDRESS) {
                selectedAddress = OrderManager.getInstance().getDepartureAddress();
            } else {
                selectedAddress = SavedAddressesProvider.getInstance().getCurrentAddress();
            }
        }
        AddressBeforeCreating lastMapAddress;
        if (AppSettings.getInstance().isRestoreLastPosition()) {
            lastMapAddress = OrderManager.getInstance().getLastMapAddress();
        } else {
            lastMapAddress = null;
        }
        if (addressToShow != null && addressToShow.hasLocation()) {
            // The address to show is already the departure (the launcher's restart): the move to
            // it geocodes nothing, as after the pin's own geocode (applyGeocodedAddress).
            setCanGeocodeFromCurrentPosition(false);
            setCanGeocodeFromMapPosition(false);
            moveMapToPoint(new GeoPosition(addressToShow), true);
            OrderManager.getInstance().setAddressToShow(null);
        } else if (lastMapAddress != null && lastMapAddress.hasLocation()) {
            moveMapToPoint(new GeoPosition(lastMapAddress), true);
            // The last map address is consumed once it has been shown.
            OrderManager.getInstance().setLastMapAddress(null);
        } else if (selectedAddress != null && selectedAddress.hasLocation()) {
            // A located selected address is moved to only once per request; the flag is cleared
            // after the move.
            if (OrderManager.getInstance().needMoveToSelectedAddress()) {
                moveMapToPoint(new GeoPosition(selectedAddress), true);
                OrderManager.getInstance().setNeedMoveToSelectedAddress(false);
            }
        } else if (LocationState.getInstance().getLocation() != null && draft != null
                && draft.getFirstPoint() == null && (order == null || orderDeparture == null)) {
            GeoPosition position = new GeoPosition(LocationState.getInstance().getLocation());
            // The first centring on the user's location arms geocoding from the current position,
            // so that spot becomes the departure after the move.
            setCanGeocodeFromCurrentPosition(true);
            moveMapToPoint(position, true);
        }
    }

    private void unlockCamera() {
        cameraLocked = false;
    }

    /**
     * Draws the request address from the bundle and the track of the secondary item. Nothing is
     * drawn without a track; with a track of identical points only the address marker is shown.
     */
    private void drawJaldaToHistoryMarkers() {
        OrderManager provider = OrderManager.getInstance();
        SpecialTransportRequest request = SpecialTransportRequest.of(provider.getBundle());
        List<MapMarkerDescriptor> markers = new ArrayList<>();
        AddressItem address;
        MapMarkerDescriptor addressMarker;
        // The assignment inside the condition sets address only when a request exists.
        if (request != null && (address = request.getAddress()) != null && address.hasLocation()) {
            addressMarker = new MapMarkerDescriptor(address, true);
            markers.add(addressMarker);
        } else {
            addressMarker = null;
        }
        JaldaToOrder historyOrder = provider.getSecondaryItem();
        if (historyOrder != null && historyOrder.getEntries() != null) {
            GeoPosition[] track = historyOrder.getEntries();
            markers.add(CrewMarkerFactory.createRouteMarker(track, null, -104));
            // At least two differing points make a visible route; otherwise the route is dropped
            // so the map does not zoom to a single spot.
            if (hasDistinctPositions(track)) {
                showMarkers(markers, true);
            } else if (addressMarker != null) {
                List<MapMarkerDescriptor> addressMarkers = new ArrayList<>();
                addressMarkers.add(addressMarker);
                showMarkers(addressMarkers, true);
            }
        }
    }

    /**
     * Frames the departure together with crews in three ways. With a valid selected crew it fits
     * the crew and the departure (the draft's, else the order's). With at most one address it fits
     * every crew plus the departure, posted to run later. With more addresses it fits them and the
     * route track, falling back to the departure or the default position when no centre is found.
     */
    private void moveCameraToDepartureWithCrews() {
        AssignedCrew selectedCrew = OrderManager.getInstance().getSelectedCrew();
        List<AddressBeforeCreating> addressList = OrderManager.getInstance().getAddressList();
        GeoPosition position;
        if (selectedCrew != null && selectedCrew.isValid()) {
            position = new GeoPosition(selectedCrew);
            AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();
            if (departure == null) {
                Order order = OrderManager.getInstance().getCurrentOrder();
                if (order != null) {
                    AddressItem orderDeparture = order.getFirstRoutePoint();
                    if (orderDeparture != null && orderDeparture.hasLocation()) {
                        departure = new AddressBeforeCreating(orderDeparture);
                    }
                }
            }
            if (departure != null && departure.hasLocation()) {
                GeoPosition[] points = {position, new GeoPosition(departure)};
                LatLng center = GeoUtils.findCenter(points);
                cameraTarget = center;
                if (center != null) {
                    GeoPosition target = new GeoPosition(center.latitude, center.longitude);
                    setMapCenter(target);
                    fitBounds(target, points);
                    return;
                }
            }
        } else {
            if (addressList == null || addressList.size() <= 1) {
                List<AssignedCrew> crews = CrewManager.getInstance().getCrews();
                if (crews != null && !crews.isEmpty()) {
                    GeoPosition departurePoint = null;
                    AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();
                    if (departure != null && departure.hasLocation()) {
                        departurePoint = new GeoPosition(departure);
                    }
                    // Example: three crews and a departure give count 4, the crews in slots 0 to 2
                    // and the departure in slot 3.
                    int count = crews.size() + (departurePoint != null ? 1 : 0);
                    GeoPosition[] points = new GeoPosition[count];
                    int size = crews.size();
                    for (int i = 0; i < size; i++) {
                        points[i] = new GeoPosition(crews.get(i));
                    }
                    if (departurePoint != null) {
                        points[count - 1] = departurePoint;
                    }
                    // Crews without a located departure leave the camera unchanged, as does an
                    // empty crew list.
                    if (departurePoint != null) {
                        LatLng center = GeoUtils.findCenter(points);
                        cameraTarget = center;
                        if (center != null) {
                            GeoPosition target = new GeoPosition(center.latitude, center.longitude);
                            // Posted to a new Handler so the fit runs on a later pass of the
                            // looper.
                            new Handler().post(() -> fitBoundsWithCrews(target, points));
                            return;
                        }
                        GeoPosition defaultPosition = MapSettings.getInstance().getDefaultPosition();
                        new Handler().post(() -> fitDefaultPositionWithCrews(defaultPosition, points));
                        return;
                    }
                }
                return;
            }
            GeoPosition[] routeTrack = OrderManager.getInstance().getRouteTrack();
            int length;
            if (routeTrack != null) {
                length = routeTrack.length;
            } else {
                length = 0;
            }
            int size = addressList.size();
            // Sized for all addresses plus all track points; an address or track point without a
            // location leaves its slot null.
            GeoPosition[] points = new GeoPosition[addressList.size() + length];
            for (int i = 0; i < size; i++) {
                AddressBeforeCreating address = addressList.get(i);
                if (address != null && !address.hasLocation()) {
                    // A copy gets the default coordinates so the draft's own address stays
                    // unchanged.
                    address = new AddressBeforeCreating(address);
                    setDefaultCoordinates(address);
                }
                if (address != null && address.hasLocation()) {
                    points[i] = new GeoPosition(address);
                }
            }
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    GeoPosition trackPoint = routeTrack[i];
                    if (trackPoint != null && trackPoint.isValid()) {
                        // Track points go after the addresses, at offset size.
                        points[i + size] = trackPoint;
                    }
                }
            }
            LatLng center = GeoUtils.findCenter(points);
            cameraTarget = center;
            if (center != null) {
                fitBounds(new GeoPosition(center.latitude, center.longitude), points);
                return;
            }
            AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();
            if (departure == null || !departure.hasLocation()) {
                GeoPosition defaultPosition = MapSettings.getInstance().getDefaultPosition();
                if (defaultPosition != null && defaultPosition.isValid()) {
                    moveMapToPoint(defaultPosition, true);
                }
                return;
            }
            position = new GeoPosition(departure);
        }
        // Reached with a selected crew when there is no located departure or no centre, and from
        // the departure fallback; the camera moves to that single point.
        moveMapToPoint(position, true);
    }

    /**
     * Posted by moveCameraForChat; jumps without animation, like the other moveTo helpers.
     */
    private void moveToOrderDeparture(GeoPosition position) {
        moveMapToPoint(position, false);
    }

    /**
     * The transit stop-selection layer: addresses, crews, the user, road events, the chosen start
     * and end stops, and the selected route (the flagged one, else the first) with its style.
     */
    private void drawStopsModeMarkers() {
        Route selectedRoute = null;
        selectedListTab = null;
        List<AssignedCrew> crews = CrewManager.getInstance().getCrewsForMap();
        List<LocatedCrewType> addresses = getAddresses();
        boolean zoomRequired = CrewTypeProvider.getInstance().isZoomRequired();
        AssignedCrew preselectedCrew = OrderManager.getInstance().getOrderDraft().getPaymentType();
        boolean crewPreselected = OrderManager.getInstance().isCrewPreselected();
        Location location = LocationState.getInstance().getLocation();
        // Crews are passed separately, so the factory builds only address markers here.
        List markers = CrewMarkerFactory.createMarkersWithPositions(null, addresses, !crewPreselected ? null : preselectedCrew,
                MapSettings.getInstance().shouldShowCrewInfo(true));
        ArrayList<MapMarkerDescriptor> crewMarkers = CrewMarkerFactory.createCrewMarkers(crews);
        if (!CollectionUtils.isEmptyList(crewMarkers)) {
            markers.addAll(crewMarkers);
        }
        if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
            MapMarkerDescriptor locationMarker = createUserLocationMarker(location);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        if (StateRepository.getInstance().isThrottled()) {
            List<RoadEvent> mapObjects = StateRepository.getInstance().getOffers();
            if (!mapObjects.isEmpty()) {
                List mapObjectMarkers = CrewMarkerFactory.createSquadMarkers(mapObjects);
                if (!mapObjectMarkers.isEmpty()) {
                    markers.addAll(mapObjectMarkers);
                }
            }
        }
        Stop startStop = RouteManager.getInstance().getStartStop();
        Stop endStop = RouteManager.getInstance().getEndStop();
        List<Stop> stops = new ArrayList<>();
        if (startStop != null && startStop.isValid()) {
            stops.add(startStop);
        }
        if (endStop != null && endStop.isValid()) {
            stops.add(endStop);
        }
        if (!stops.isEmpty()) {
            // true marks these as selection stops; drawSelectedRouteMarkers passes false for a
            // route's stops.
            List stopMarkers = CrewMarkerFactory.createOrderMarkers(stops, true);
            if (!stopMarkers.isEmpty()) {
                markers.addAll(stopMarkers);
            }
        }
        List<RouteSelection> routeSelections = RouteManager.getInstance().getRouteSelections();
        if (!CollectionUtils.isEmptyList(routeSelections)) {
            for (RouteSelection selection : routeSelections) {
                if (selection != null && selection.getRoute() != null && selection.isSelected()) {
                    selectedRoute = selection.getRoute();
                    break;
                }
            }
            // With no route flagged as selected, the first entry's route is used if it has one.
            if (selectedRoute == null && routeSelections.get(0) != null
                    && routeSelections.get(0).getRoute() != null) {
                selectedRoute = routeSelections.get(0).getRoute();
            }
            if (selectedRoute != null) {
                GeoPosition[] track = filterValidPositions(selectedRoute.getTrack());
                if (!CollectionUtils.isEmptyArray(track)) {
                    MapMarkerDescriptor routeMarker = CrewMarkerFactory.createRouteMarker(track,
                            selectedRoute.getTitle(), -109);
                    // The cast fails when createRouteMarker does not return a MapRouteDescriptor;
                    // the error is logged and the marker is added without the style.
                    try {
                        ((MapRouteDescriptor) routeMarker).setStyle(selectedRoute.getStyle());
                    } catch (ClassCastException e) {
                        DebugLogger.getInstance().logException(e);
                    }
                    markers.add(routeMarker);
                }
            }
        }
        // Entering stop selection forces one zoom to the new markers; the flag keeps later
        // drawings from zooming again.
        if (RouteManager.getInstance().isStopsSelectionActive() && !stopsModeActive) {
            stopsModeActive = true;
            zoomRequired = true;
        }
        clearAnimations();
        showMarkers(markers, zoomRequired);
        // Route visibility is switched on for this layer, unlike the main crews layer.
        updateRouteVisibility(true);
        if (zoomRequired) {
            CrewTypeProvider.getInstance().setZoomRequired(false);
        }
    }

    /**
     * Frames the crew for the driver-location screen. With an active order the crew position comes
     * from the live location, else from the active bid, and the zoom covers the farther of the
     * departure and the user. Without an order the selected history item and the history manager's
     * current location are used, and only the departure distance counts.
     */
    private void moveCameraToDriverLocation() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        GeoPosition departurePoint = null;
        if (order != null) {
            Location crewLocation = order.getCrewLocation();
            AssignedCrew crew = order.getActiveBid();
            GeoPosition crewPosition;
            // A zero latitude or longitude counts as no live location.
            if (crewLocation != null && crewLocation.getLatitude() != 0.0 && crewLocation.getLongitude() != 0.0) {
                crewPosition = new GeoPosition();
                crewPosition.setLatitude(crewLocation.getLatitude());
                crewPosition.setLongitude(crewLocation.getLongitude());
            } else if (crew != null) {
                crewPosition = new GeoPosition();
                crewPosition.setLatitude(crew.getLatitude());
                crewPosition.setLongitude(crew.getLongitude());
            } else {
                crewPosition = null;
            }
            Location userLocation = LocationState.getInstance().getLocation();
            GeoPosition userPosition;
            if (userLocation != null) {
                userPosition = new GeoPosition();
                userPosition.setLatitude(userLocation.getLatitude());
                userPosition.setLongitude(userLocation.getLongitude());
            } else {
                userPosition = null;
            }
            AddressItem departure = order.getFirstRoutePoint();
            if (departure != null) {
                departurePoint = new GeoPosition();
                departurePoint.setLatitude(departure.getLatitude());
                departurePoint.setLongitude(departure.getLongitude());
            }
            // One-element arrays for Location.distanceBetween; they stay 0 when a pair is missing,
            // which can make the radius 0.
            float[] departureDistance = new float[1];
            if (crewPosition != null && crewPosition.isValid() && departurePoint != null
                    && departurePoint.isValid()) {
                Location.distanceBetween(crewPosition.getLatitude(), crewPosition.getLongitude(),
                        departurePoint.getLatitude(), departurePoint.getLongitude(), departureDistance);
            }
            float[] userDistance = new float[1];
            if (crewPosition != null && crewPosition.isValid() && userPosition != null && userPosition.isValid()) {
                Location.distanceBetween(crewPosition.getLatitude(), crewPosition.getLongitude(),
                        userPosition.getLatitude(), userPosition.getLongitude(), userDistance);
            }
            // Example: a departure 800 m away and a user 300 m away give a radius of 800 m, so
            // points 800 m around the crew are fitted.
            double radius = Math.max(departureDistance[0], userDistance[0]);
            if (radius > 0.0) {
                List positions = new ArrayList<>();
                // A positive radius implies that the crew position exists and is valid.
                if (crewPosition.isValid()) {
                    // Points around the crew at the distance of the farthest point keep both in view
                    for (int i = 0; i < 20; i++) {
                        Location center = new Location("");
                        center.setLatitude(crewPosition.getLatitude());
                        center.setLongitude(crewPosition.getLongitude());
                        Location aroundLocation = GeoUtils.getRandomLocationAtDistance(center, radius);
                        if (aroundLocation != null) {
                            positions.add(new GeoPosition(aroundLocation.getLatitude(), aroundLocation.getLongitude()));
                        }
                    }
                }
                if (!positions.isEmpty()) {
                    // The camera is centred on the crew and fitted to the surrounding points, so
                    // the crew stays in the middle.
                    GeoPosition[] points = (GeoPosition[]) positions.toArray(new GeoPosition[positions.size()]);
                    if (crewPosition.isValid()) {
                        LatLng center = new LatLng(crewPosition.getLatitude(), crewPosition.getLongitude());
                        cameraTarget = center;
                        GeoPosition target = new GeoPosition(center.latitude, center.longitude);
                        setMapCenter(target);
                        fitBounds(target, points);
                    }
                }
            } else {
                // Radius 0 (no crew, or the crew on both points): the departure and the user are
                // framed instead.
                List positions = new ArrayList<>();
                if (departurePoint != null && departurePoint.isValid()) {
                    positions.add(departurePoint);
                }
                if (userPosition != null && userPosition.isValid()) {
                    positions.add(userPosition);
                }
                if (!positions.isEmpty()) {
                    if (positions.size() == 1) {
                        GeoPosition single = (GeoPosition) positions.get(0);
                        if (single != null) {
                            // A single point jumps while the map is hidden and animates while it
                            // is visible.
                            moveMapToPoint(single, mapVisible);
                        }
                    } else {
                        GeoPosition[] points = (GeoPosition[]) positions.toArray(new GeoPosition[positions.size()]);
                        LatLng center = GeoUtils.findCenter(points);
                        cameraTarget = center;
                        if (center != null) {
                            GeoPosition target = new GeoPosition(center.latitude, center.longitude);
                            setMapCenter(target);
                            fitBounds(target, points);
                        }
                    }
                }
            }
        } else {
            OrdersHistoryItem item = OrderHistoryManager.getInstance().getSelectedOrder();
            Location crewLocation = OrderHistoryManager.getInstance().getCurrentLocation();
            HistoryItemDetails details = item != null ? item.getHistoryItemDetails() : null;
            GeoPosition crewPosition;
            // The crew is placed only when history details exist and the location is non-zero.
            if (crewLocation != null && crewLocation.getLatitude() != 0.0 && crewLocation.getLongitude() != 0.0
                    && details != null) {
                crewPosition = new GeoPosition();
                crewPosition.setLatitude(crewLocation.getLatitude());
                crewPosition.setLongitude(crewLocation.getLongitude());
            } else {
                crewPosition = null;
            }
            if (item != null) {
                AddressItem departureAddress = item.getDepartureAddress();
                if (departureAddress != null) {
                    departurePoint = new GeoPosition();
                    departurePoint.setLatitude(departureAddress.getLatitude());
                    departurePoint.setLongitude(departureAddress.getLongitude());
                }
            }
            float[] departureDistance = new float[1];
            if (crewPosition != null && crewPosition.isValid() && departurePoint != null
                    && departurePoint.isValid()) {
                Location.distanceBetween(crewPosition.getLatitude(), crewPosition.getLongitude(),
                        departurePoint.getLatitude(), departurePoint.getLongitude(), departureDistance);
            }
            // Only the departure distance counts here; with radius 0 the camera stays.
            double radius = departureDistance[0];
            if (radius > 0.0) {
                List positions = new ArrayList<>();
                if (crewPosition.isValid()) {
                    for (int i = 0; i < 20; i++) {
                        Location center = new Location("");
                        center.setLatitude(crewPosition.getLatitude());
                        center.setLongitude(crewPosition.getLongitude());
                        Location aroundLocation = GeoUtils.getRandomLocationAtDistance(center, radius);
                        if (aroundLocation != null) {
                            positions.add(new GeoPosition(aroundLocation.getLatitude(), aroundLocation.getLongitude()));
                        }
                    }
                }
                if (!positions.isEmpty()) {
                    GeoPosition[] points = (GeoPosition[]) positions.toArray(new GeoPosition[positions.size()]);
                    if (crewPosition.isValid()) {
                        LatLng center = new LatLng(crewPosition.getLatitude(), crewPosition.getLongitude());
                        cameraTarget = center;
                        GeoPosition target = new GeoPosition(center.latitude, center.longitude);
                        setMapCenter(target);
                        fitBounds(target, points);
                    }
                }
            }
        }
    }

    private void moveToUserLocation(GeoPosition position) {
        moveMapToPoint(position, false);
    }

    /**
     * Frames the main crews screen: the preliminary route track first, else the order addresses
     * (skipped for routeless crew types), else the departure alone; one point is centred and more
     * are fitted.
     */
    private void moveCameraToMainScreenCrews() {
        if (!cameraPositioningEnabled) {
            return;
        }
        if (!MapServiceHelper.getInstance().isGeocodingEnabled()) {
            return;
        }
        // While the map's next move is geocoded (an address picked on the map), framing the route
        // would write its centre into that address.
        if (MapServiceHelper.getInstance().isGeocoding() || canGeocode()) {
            return;
        }
        GeoPosition[] points = OrderManager.getInstance().getPreliminaryTrack();
        CrewType type = CrewTypeProvider.getInstance().getSelectedCrewType();
        boolean routeless = type != null && type.isRouteless();
        // Routeless crew types keep a null or empty track and fall through to the departure.
        if (!routeless && (points == null || points.length == 0)) {
            List<LocatedCrewType> addresses = getAddresses();
            if (!addresses.isEmpty()) {
                int size = addresses.size();
                points = new GeoPosition[size];
                for (int i = 0; i < size; i++) {
                    LocatedCrewType point = addresses.get(i);
                    if (point != null) {
                        AddressBeforeCreating address = point.position;
                        if (address != null) {
                            // Entries whose LocatedCrewType or address is null leave a null slot,
                            // dropped later by filterValidPositions.
                            points[i] = new GeoPosition(address.getLatitude(), point.position.getLongitude());
                        }
                    }
                }
            }
        }
        if (points == null || points.length == 0) {
            AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();
            if (departure != null && departure.hasLocation()) {
                points = new GeoPosition[]{new GeoPosition(departure.getLatitude(), departure.getLongitude())};
            }
        }
        // points stays null with no track, no addresses and no located departure, and the camera
        // then stays.
        if (points != null) {
            if (points.length == 1) {
                moveMapToPoint(points[0], true);
            } else {
                GeoPosition[] validPoints = filterValidPositions(points);
                LatLng center = GeoUtils.findCenter(validPoints);
                cameraTarget = center;
                if (center != null && !suppressAutoZoom) {
                    GeoPosition target = new GeoPosition(center.latitude, center.longitude);
                    setMapCenter(target);
                    fitBounds(target, validPoints);
                }
            }
        }
    }

    private void moveToCityCenter(GeoPosition position) {
        moveMapToPoint(position, false);
    }

    /**
     * Starts a Flowable ticking every 3000 ms; onBackpressureDrop discards ticks the main thread
     * has not taken yet, so refreshes do not queue up. Each tick runs onRefreshTimer on the main
     * thread and errors are logged. A new timer is created only while the field is null.
     */
    private void startRefreshTimer() {
        if (refreshTimerSubscription == null) {
            refreshTimerSubscription = Flowable.interval(3000L, TimeUnit.MILLISECONDS).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> onRefreshTick(tick), DebugLogger.getInstance()::logException);
        }
    }

    /**
     * Moves to the address being edited in the order work copy: the first address when no arrival
     * is selected (-1), else the address after the selected arrival index. Nothing moves when that
     * address has no location, or when geocoding is off or running.
     */
    private void moveCameraToEditedOrderAddress() {
        if (!MapServiceHelper.getInstance().isGeocodingEnabled()) {
            return;
        }
        if (MapServiceHelper.getInstance().isGeocoding()) {
            return;
        }
        Order2 editedOrder = this.updatedOrderWorkCopy;
        if (editedOrder != null) {
            int arrivalIndex = editedOrder.getSelectedArrivalIndex();
            GeoPosition position;
            if (arrivalIndex == -1) {
                AddressBeforeCreating departure = this.updatedOrderWorkCopy.getFirstAddressCopy();
                if (departure == null || !departure.hasLocation()) {
                    return;
                }
                position = new GeoPosition(departure);
            } else {
                AddressBeforeCreating arrival = this.updatedOrderWorkCopy.getAddressAfter(arrivalIndex);
                if (arrival == null || !arrival.hasLocation()) {
                    return;
                }
                position = new GeoPosition(arrival);
            }
            moveMapToPoint(position, true);
        }
    }

    private void moveToDefaultPositionInCity(GeoPosition position) {
        moveMapToPoint(position, false);
    }

    /**
     * Frames the order's crew with the arrival. With both valid, the two points are centred on
     * their geographic middle; with one valid, that point alone; with neither, the default
     * coordinates. Any user interaction leaves the camera where it is.
     */
    private void moveCameraToCrewAndArrival() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        AddressItem arrival = null;
        AssignedCrew crew;
        if (order != null && !OrderManager.getInstance().isCrewHidden()) {
            crew = order.getActiveBid();
        } else {
            crew = null;
        }
        if (order != null) {
            arrival = order.getArrivalAddress();
        }
        if (crew != null && crew.isValid() && arrival != null && arrival.hasLocation()) {
            // getMiddleLocation gives the midpoint used as the centre instead of findCenter.
            Location middle = GeoMath.getMiddleLocation(crew.getLatitude(), crew.getLongitude(),
                    arrival.getLatitude(), arrival.getLongitude());
            GeoPosition middlePosition = new GeoPosition(middle);
            GeoPosition[] points = new GeoPosition[2];
            // The two points are ordered by latitude, the southern one first.
            if (arrival.getLatitude() > crew.getLatitude()) {
                points[0] = new GeoPosition(crew);
                points[1] = new GeoPosition(arrival);
            } else {
                points[0] = new GeoPosition(arrival);
                points[1] = new GeoPosition(crew);
            }
            if (!userInteracted && !suppressAutoZoom) {
                LatLng center = new LatLng(middlePosition.getLatitude(), middlePosition.getLongitude());
                cameraTarget = center;
                GeoPosition target = new GeoPosition(center.latitude, center.longitude);
                setMapCenter(target);
                fitBounds(target, points);
            }
        } else {
            GeoPosition position;
            if (crew != null && crew.isValid() || arrival != null && arrival.hasLocation()) {
                if (arrival != null && arrival.hasLocation() && (crew == null || !crew.isValid())) {
                    position = new GeoPosition(arrival);
                    if (userInteracted) {
                        return;
                    }
                } else {
                    if (crew != null && crew.isValid() && (arrival == null || !arrival.hasLocation())) {
                        GeoPosition crewPosition = new GeoPosition(crew);
                        if (!userInteracted) {
                            moveMapToPoint(crewPosition, true);
                        }
                        return;
                    }
                    AddressItem defaultAddress = new AddressItem();
                    setDefaultCoordinates(defaultAddress);
                    position = new GeoPosition(defaultAddress);
                    if (userInteracted) {
                        return;
                    }
                }
            } else {
                AddressItem defaultAddress = new AddressItem();
                setDefaultCoordinates(defaultAddress);
                position = new GeoPosition(defaultAddress);
                if (userInteracted) {
                    return;
                }
            }
            moveMapToPoint(position, true);
        }
    }

    private void moveToDefaultPosition(GeoPosition position) {
        moveMapToPoint(position, false);
    }

    /**
     * Frames the crew and the departure together with the crew's recorded track.
     * getCrewTrackPoints leaves free slots at the end that are filled with the crew and/or the
     * departure; without a track the crew-departure pair is centred on its middle. The last
     * fallback is the coordinates stored in MapSettings, and nothing moves after user interaction.
     */
    private void moveCameraToCrewAndDeparture() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        AssignedCrew crew = null;
        AddressItem departure;
        if (order != null) {
            departure = order.getFirstRoutePoint();
        } else {
            departure = null;
        }
        if (order != null && !OrderManager.getInstance().isCrewHidden()) {
            crew = order.getActiveBid();
        }
        if (crew != null && crew.isValid() && departure != null && departure.hasLocation()) {
            if (!userInteracted) {
                // Example: a passed track of 5 points, a current stop and a remaining track of 4
                // give 10 points in an array of 12, so slots 10 and 11 take the crew and the
                // departure.
                GeoPosition[] points = getCrewTrackPoints(2);
                if (points != null) {
                    GeoPosition crewPosition = new GeoPosition(crew);
                    GeoPosition departurePoint = new GeoPosition(departure);
                    points[points.length - 2] = crewPosition;
                    points[points.length - 1] = departurePoint;
                    LatLng center = GeoUtils.findCenter(points);
                    if (center != null) {
                        GeoPosition centerPosition = new GeoPosition(center.latitude, center.longitude);
                        LatLng centerLatLng = new LatLng(centerPosition.getLatitude(), centerPosition.getLongitude());
                        cameraTarget = centerLatLng;
                        GeoPosition target = new GeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                        setMapCenter(target);
                        fitBounds(target, points);
                    }
                } else {
                    GeoPosition[] crewAndDeparture = {new GeoPosition(crew), new GeoPosition(departure)};
                    Location middle = GeoMath.getMiddleLocation(crew.getLatitude(), crew.getLongitude(),
                            departure.getLatitude(), departure.getLongitude());
                    GeoPosition middlePosition = new GeoPosition(middle);
                    LatLng center = new LatLng(middlePosition.getLatitude(), middlePosition.getLongitude());
                    cameraTarget = center;
                    GeoPosition target = new GeoPosition(center.latitude, center.longitude);
                    setMapCenter(target);
                    fitBounds(target, crewAndDeparture);
                }
            }
        } else {
            GeoPosition position;
            if (crew != null && crew.isValid()) {
                if (userInteracted) {
                    return;
                }
                GeoPosition[] points = getCrewTrackPoints(1);
                if (points != null) {
                    GeoPosition crewPosition = new GeoPosition(crew);
                    points[points.length - 1] = crewPosition;
                    LatLng center = GeoUtils.findCenter(points);
                    if (center != null) {
                        GeoPosition centerPosition = new GeoPosition(center.latitude, center.longitude);
                        LatLng centerLatLng = new LatLng(centerPosition.getLatitude(), centerPosition.getLongitude());
                        cameraTarget = centerLatLng;
                        GeoPosition target = new GeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                        setMapCenter(target);
                        fitBounds(target, points);
                    }
                    return;
                }
                position = new GeoPosition(crew);
            } else if (departure != null && departure.hasLocation()) {
                if (userInteracted) {
                    return;
                }
                GeoPosition[] points = getCrewTrackPoints(1);
                if (points != null) {
                    GeoPosition departurePoint = new GeoPosition(departure);
                    points[points.length - 1] = departurePoint;
                    LatLng center = GeoUtils.findCenter(points);
                    if (center != null) {
                        GeoPosition centerPosition = new GeoPosition(center.latitude, center.longitude);
                        LatLng centerLatLng = new LatLng(centerPosition.getLatitude(), centerPosition.getLongitude());
                        cameraTarget = centerLatLng;
                        GeoPosition target = new GeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                        setMapCenter(target);
                        fitBounds(target, points);
                    }
                    return;
                }
                position = new GeoPosition(departure);
            } else {
                if (userInteracted) {
                    return;
                }
                // With neither crew nor departure, the track alone is framed.
                GeoPosition[] points = getCrewTrackPoints(0);
                if (points != null) {
                    LatLng center = GeoUtils.findCenter(points);
                    if (center != null) {
                        GeoPosition centerPosition = new GeoPosition(center.latitude, center.longitude);
                        LatLng centerLatLng = new LatLng(centerPosition.getLatitude(), centerPosition.getLongitude());
                        cameraTarget = centerLatLng;
                        GeoPosition target = new GeoPosition(centerLatLng.latitude, centerLatLng.longitude);
                        setMapCenter(target);
                        fitBounds(target, points);
                    }
                    return;
                }
                MapSettings mapSettings = MapSettings.getInstance();
                // Location("") builds a point with no provider from the stored map coordinates.
                Location location = new Location("");
                location.setLongitude(mapSettings.getLongitude());
                location.setLatitude(mapSettings.getLatitude());
                position = new GeoPosition(location);
            }
            moveMapToPoint(position, true);
        }
    }

    /**
     * Posted by moveCameraToDepartureWithCrews so the fit runs on a later looper pass.
     */
    private void fitBoundsWithCrews(GeoPosition center, GeoPosition[] points) {
        fitBounds(center, points);
    }

    /**
     * Frames a history order: its recorded track, departure, stops and arrival; one point is
     * centred, more are fitted unless suppressAutoZoom, and an empty set leaves the camera.
     */
    private void moveCameraToOrdersHistory() {
        OrdersHistoryItem item = OrderHistoryManager.getInstance().getSelectedOrder();
        if (item == null) {
            return;
        }
        AddressItem departureAddress = item.getDepartureAddress();
        List<AddressItem> stopsAddress = item.getStopsAddress();
        AddressItem arrivalAddress = item.getArrivalAddress();
        ArrayList orderTrack = item.getOrderTrack();
        // Copied so adding addresses does not change the item's own track list.
        List positions = orderTrack != null ? new ArrayList<>(orderTrack) : new ArrayList<>();
        if (departureAddress != null && departureAddress.hasLocation()) {
            positions.add(new GeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude()));
        }
        if (stopsAddress != null && !stopsAddress.isEmpty()) {
            for (AddressItem stop : stopsAddress) {
                if (stop != null) {
                    positions.add(new GeoPosition(stop.getLatitude(), stop.getLongitude()));
                }
            }
        }
        if (arrivalAddress != null && arrivalAddress.hasLocation()) {
            positions.add(new GeoPosition(arrivalAddress.getLatitude(), arrivalAddress.getLongitude()));
        }
        if (positions.isEmpty()) {
            return;
        }
        GeoPosition[] points = new GeoPosition[positions.size()];
        positions.toArray(points);
        if (points.length == 1) {
            moveMapToPoint(points[0], true);
        } else {
            LatLng center = GeoUtils.findCenter(points);
            cameraTarget = center;
            if (center != null && !suppressAutoZoom) {
                GeoPosition target = new GeoPosition(center.latitude, center.longitude);
                setMapCenter(target);
                fitBounds(target, points);
            }
        }
    }

    /**
     * Wraps the array in a mutable ArrayList for fitPositionList; Arrays.asList alone would be
     * fixed-size.
     */
    private void fitDefaultPositionWithCrews(GeoPosition center, GeoPosition[] points) {
        fitPositionList(center, new ArrayList<>(Arrays.asList(points)));
    }

    /**
     * Positions the camera for the ripple layer of an active order. After acceptance with the crew
     * not yet under way it centres the departure. Otherwise it fits the route track (route
     * enabled, crew not under way), the remaining track plus a circle around the departure (crew
     * under way), the departure alone (route off), or the order's route points, and starts the
     * ripple. Without an order nothing happens.
     */
    private void moveCameraForRippleAnimation() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        if (order != null) {
            AddressItem departure = order.getFirstRoutePoint();
            // A missing order departure is taken from the draft's first point.
            if (departure == null && draft != null) {
                AddressBeforeCreating draftDeparture = draft.getFirstPoint();
                if (draftDeparture != null) {
                    departure = new AddressItem(draftDeparture, true);
                }
            }
            GeoPosition[] routeTrack = order.getRouteTrack();
            int crewGroupId = order.getCrewGroupId();
            CrewType type = CrewTypeProvider.getInstance().getCrewType(crewGroupId);
            boolean routeless = type != null && type.isRouteless();
            boolean crewOnTheWay = OrderManager.getInstance().isCrewOnTheWay();
            boolean orderAccepted = OrderManager.getInstance().isOrderAccepted();
            if (departure != null && !departure.hasLocation()) {
                departure = new AddressItem(departure);
                setDefaultCoordinates(departure);
            }
            // An accepted order whose crew is not yet under way only centres the departure,
            // without the ripple.
            if (orderAccepted && !crewOnTheWay) {
                if (departure != null && departure.hasLocation()) {
                    moveMapToPoint(new GeoPosition(departure.getLatitude(), departure.getLongitude()), true);
                }
            } else {
                Handler handler;
                Runnable runnable;
                // Routeless types, short or missing tracks, disabled routes and a crew under way
                // all skip the route fit.
                if (!routeless && routeTrack != null && routeTrack.length > 1 && isRouteEnabled() && !crewOnTheWay) {
                    GeoPosition[] points = filterValidPositions(routeTrack);
                    LatLng center = GeoUtils.findCenter(points);
                    cameraTarget = center;
                    if (center == null) {
                        return;
                    }
                    GeoPosition target = new GeoPosition(center.latitude, center.longitude);
                    setMapCenter(target);
                    handler = new Handler();
                    // The fit runs on a later looper pass, after setMapCenter.
                    runnable = () -> fitOrderRoute(target, points);
                } else {
                    if (!OrderManager.getInstance().isOrderRouteEnabled() || crewOnTheWay) {
                        if (crewOnTheWay) {
                            GeoPosition[] remainingTrack = order.getRemainingTrack();
                            if (remainingTrack != null && remainingTrack.length > 1 && departure != null) {
                                GeoPosition[] points = filterValidPositions(remainingTrack);
                                LatLng departureLatLng = new LatLng(departure.getLatitude(), departure.getLongitude());
                                // Distance in metres from the departure to the active bid's
                                // position, used as the circle radius.
                                double radius = SphericalUtil.computeDistanceBetween(departureLatLng, new LatLng(
                                        order.getActiveBid().getLatitude(), order.getActiveBid().getLongitude()));
                                // Bounds around the departure with the crew's distance as radius
                                LatLng north = SphericalUtil.computeOffset(departureLatLng, radius, 0.0);
                                LatLng south = SphericalUtil.computeOffset(departureLatLng, radius, 180.0);
                                LatLng east = SphericalUtil.computeOffset(departureLatLng, radius, 90.0);
                                LatLng west = SphericalUtil.computeOffset(departureLatLng, radius, 270.0);
                                // Example: a crew 1.2 km away adds points 1.2 km north, south,
                                // east and west of the departure, so the fit keeps that whole
                                // circle in view together with the remaining track.
                                List bounds = new ArrayList<>(Arrays.asList(points));
                                bounds.add(new GeoPosition(north.latitude, north.longitude));
                                bounds.add(new GeoPosition(south.latitude, south.longitude));
                                bounds.add(new GeoPosition(east.latitude, east.longitude));
                                bounds.add(new GeoPosition(west.latitude, west.longitude));
                                GeoPosition[] boundsPoints = new GeoPosition[bounds.size()];
                                bounds.toArray(boundsPoints);
                                LatLng center = GeoUtils.findCenter(boundsPoints);
                                cameraTarget = center;
                                if (center != null) {
                                    GeoPosition target = new GeoPosition(center.latitude, center.longitude);
                                    setMapCenter(target);
                                    startRippleAnimation();
                                    // Stopping and then starting restarts the three-second timer
                                    // from now.
                                    stopRefreshTimer();
                                    startRefreshTimer();
                                    new Handler().post(() -> fitCrewRoute(target, boundsPoints));
                                    return;
                                }
                            }
                            return;
                        }
                        if (departure != null && departure.hasLocation()) {
                            // Animates only when the layer changed since the previous
                            // setMarkersDisplayingType, so routine refreshes jump.
                            moveMapToPointWithFlag(new GeoPosition(departure),
                                    previousMarkersDisplayingType != this.markersDisplayingType);
                        }
                        return;
                    }
                    List<AddressItem> addresses = order.getRoutePoints();
                    int size = addresses.size();
                    GeoPosition[] points = new GeoPosition[size];
                    for (int i = 0; i < size; i++) {
                        AddressItem address = addresses.get(i);
                        if (address != null) {
                            points[i] = new GeoPosition(address.getLatitude(), address.getLongitude());
                        }
                    }
                    // An order with no route points leaves the camera.
                    if (size <= 0) {
                        return;
                    }
                    GeoPosition[] validPoints = filterValidPositions(points);
                    LatLng center = GeoUtils.findCenter(validPoints);
                    cameraTarget = center;
                    if (center == null) {
                        return;
                    }
                    GeoPosition target = new GeoPosition(center.latitude, center.longitude);
                    setMapCenter(target);
                    handler = new Handler();
                    runnable = () -> fitOrderAddresses(target, validPoints);
                }
                handler.post(runnable);
                // The ripple starts at once; the posted fit follows on a later pass.
                startRippleAnimation();
            }
        }
    }

    /**
     * Posted target of moveCameraForRippleAnimation that fits the route track.
     */
    private void fitOrderRoute(GeoPosition center, GeoPosition[] points) {
        fitBounds(center, points);
    }

    /**
     * Frames the secondary item's track together with the bundle request's address. With no centre
     * for the track the address alone becomes the target; otherwise the address is appended to the
     * track. A track with distinct points is fitted, otherwise the camera centres the address or
     * the target.
     */
    private void moveCameraToJaldaToHistory() {
        OrderManager provider = OrderManager.getInstance();
        JaldaToOrder historyOrder = provider.getSecondaryItem();
        if (historyOrder != null && historyOrder.getEntries() != null) {
            SpecialTransportRequest request = SpecialTransportRequest.of(provider.getBundle());
            GeoPosition[] track = historyOrder.getEntries();
            // The field is assigned inside the condition, so cameraTarget holds the track centre
            // or null.
            if ((this.cameraTarget = GeoUtils.findCenter(track)) == null) {
                if (request != null) {
                    AddressItem address = request.getAddress();
                    if (address != null && address.hasLocation()) {
                        this.cameraTarget = new LatLng(address.getLatitude(), address.getLongitude());
                    }
                }
            } else if (request != null) {
                AddressItem address = request.getAddress();
                if (address != null && address.hasLocation()) {
                    GeoPosition addressPosition = new GeoPosition(address.getLatitude(), address.getLongitude());
                    // Example: a track of 6 points becomes 7, with the address in the last slot.
                    int length = track.length + 1;
                    GeoPosition[] extendedTrack = new GeoPosition[length];
                    if (track.length > 0) {
                        System.arraycopy(track, 0, extendedTrack, 0, track.length);
                    }
                    extendedTrack[length - 1] = addressPosition;
                    this.cameraTarget = GeoUtils.findCenter(extendedTrack);
                    track = extendedTrack;
                }
            }
            LatLng cameraTarget = this.cameraTarget;
            if (cameraTarget != null && !suppressAutoZoom) {
                GeoPosition target = new GeoPosition(cameraTarget.latitude, cameraTarget.longitude);
                setMapCenter(target);
                if (hasDistinctPositions(track)) {
                    fitBounds(target, track);
                } else {
                    if (request != null) {
                        AddressItem address = request.getAddress();
                        if (address != null && address.hasLocation()) {
                            moveMapToPoint(new GeoPosition(address.getLatitude(), address.getLongitude()), true);
                            return;
                        }
                    }
                    moveMapToPoint(target, true);
                }
            }
        }
    }

    /**
     * Posted target of moveCameraForRippleAnimation that fits the order's route points.
     */
    private void fitOrderAddresses(GeoPosition center, GeoPosition[] points) {
        fitBounds(center, points);
    }

    /**
     * Frames the stop-selection screen: the user's location, the start and end stops, order
     * addresses, crews, and the track of the selected or first route; it is guarded like the other
     * address-picking camera methods.
     */
    private void moveCameraToStopsMode() {
        if (!cameraPositioningEnabled) {
            return;
        }
        if (!MapServiceHelper.getInstance().isGeocodingEnabled()) {
            return;
        }
        if (MapServiceHelper.getInstance().isGeocoding()) {
            return;
        }
        List positions = new ArrayList<>();
        Location location = LocationState.getInstance().getLocation();
        if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            positions.add(new GeoPosition(location.getLatitude(), location.getLongitude()));
        }
        Stop startStop = RouteManager.getInstance().getStartStop();
        if (startStop != null && startStop.isValid()) {
            positions.add(new GeoPosition(startStop.getLatitude(), startStop.getLongitude()));
        }
        Stop endStop = RouteManager.getInstance().getEndStop();
        if (endStop != null && endStop.isValid()) {
            positions.add(new GeoPosition(endStop.getLatitude(), endStop.getLongitude()));
        }
        List<LocatedCrewType> addresses = getAddresses();
        if (!addresses.isEmpty()) {
            for (LocatedCrewType point : addresses) {
                AddressBeforeCreating address = point.position;
                if (address != null && address.hasLocation()) {
                    positions.add(new GeoPosition(point.position.getLatitude(), point.position.getLongitude()));
                }
            }
        }
        List<AssignedCrew> crews = CrewManager.getInstance().getCrewsForMap();
        if (!CollectionUtils.isEmptyList(crews)) {
            for (AssignedCrew crew : crews) {
                if (crew != null && crew.getLatitude() > 0.0 && crew.getLongitude() > 0.0) {
                    positions.add(new GeoPosition(crew.getLatitude(), crew.getLongitude()));
                }
            }
        }
        List<RouteSelection> routeSelections = RouteManager.getInstance().getRouteSelections();
        if (!CollectionUtils.isEmptyList(routeSelections)) {
            Route selectedRoute = null;
            for (RouteSelection selection : routeSelections) {
                if (selection != null && selection.getRoute() != null && selection.isSelected()) {
                    selectedRoute = selection.getRoute();
                    break;
                }
            }
            if (selectedRoute == null && routeSelections.get(0) != null
                    && routeSelections.get(0).getRoute() != null) {
                selectedRoute = routeSelections.get(0).getRoute();
            }
            if (selectedRoute != null) {
                GeoPosition[] track = filterValidPositions(selectedRoute.getTrack());
                if (!CollectionUtils.isEmptyArray(track)) {
                    for (GeoPosition trackPoint : track) {
                        if (trackPoint != null && trackPoint.isValid()) {
                            positions.add(new GeoPosition(trackPoint.getLatitude(), trackPoint.getLongitude()));
                        }
                    }
                }
            }
        }
        int size = positions.size();
        GeoPosition[] points = new GeoPosition[size];
        positions.toArray(points);
        if (size == 1) {
            moveMapToPoint(points[0], true);
        } else {
            GeoPosition[] validPoints = filterValidPositions(points);
            LatLng center = GeoUtils.findCenter(validPoints);
            cameraTarget = center;
            if (center != null && !suppressAutoZoom) {
                GeoPosition target = new GeoPosition(center.latitude, center.longitude);
                setMapCenter(target);
                fitBounds(target, validPoints);
            }
        }
    }

    /**
     * Posted target of moveCameraForRippleAnimation that fits the remaining track and the circle
     * points.
     */
    private void fitCrewRoute(GeoPosition center, GeoPosition[] points) {
        fitBounds(center, points);
    }

    /**
     * With a selected item the camera goes to its crew, or to the work address when the crew is
     * missing or invalid; without one it goes to the bundle's first address. Nothing moves without
     * a bundle or addresses.
     */
    private void moveCameraToWorkAddress() {
        JaldaToOrder activeOrder = OrderManager.getInstance().getSelectedItem();
        GeoPosition position;
        if (activeOrder != null) {
            AssignedCrew crew = activeOrder.getCrewInfo();
            AddressItem workAddress = getWorkAddress();
            if (crew == null || !crew.isValid()) {
                if (workAddress != null && workAddress.hasLocation()) {
                    moveMapToPoint(new GeoPosition(workAddress), true);
                }
                return;
            }
            position = new GeoPosition(crew);
        } else {
            OrderBundle bundle = OrderManager.getInstance().getBundle();
            if (bundle == null) {
                return;
            }
            List<AddressItem> addresses = bundle.getAddresses();
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            AddressItem firstAddress = addresses.get(0);
            position = new GeoPosition(firstAddress);
        }
        moveMapToPoint(position, true);
    }

    /**
     * Error fallback: logs the error and returns an address holding only the pin coordinates.
     */
    private static AddressBeforeCreating fallbackAddress(GeoPosition position, Throwable e) throws Exception {
        DebugLogger.getInstance().logException(e);
        return new CoordinatesAddress(position);
    }

    /**
     * Always returns an array, never null: the non-null valid entries in their order, or an empty
     * array when none remain.
     */
    private GeoPosition[] filterValidPositions(GeoPosition[] positions) {
        if (positions != null) {
            List validPositions = new ArrayList<>();
            for (GeoPosition position : positions) {
                if (position != null && position.isValid()) {
                    validPositions.add(position);
                }
            }
            if (!validPositions.isEmpty()) {
                return (GeoPosition[]) validPositions.toArray(new GeoPosition[validPositions.size()]);
            }
        }
        return new GeoPosition[0];
    }

    private void enableMarkers() {
        markersEnabled = true;
    }

    /**
     * Decides where the camera goes. On the first call, unless MapSettings reports the provider
     * checked first, it marks initiation done and, except for one more provider and the history
     * layers, centres mapInitialPosition. Later calls pick the camera method of the current layer,
     * and a null or unlisted layer falls back to moveCameraToSelectedAddress. While the state is
     * still FIRST_INITIATING with the provider checked first, nothing moves here.
     */
    private void updateCameraPosition() {
        if (initiatingState.equals(InitiatingState.FIRST_INITIATING)
                && MapSettings.getInstance().getMapProvider() != MapSettings.MapProvider.YANDEX) {
            initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
            if (MapSettings.getInstance().getMapProvider() != MapSettings.MapProvider.DOUBLE_GIS_VECTOR) {
                MapLayer markersDisplayingType = this.markersDisplayingType;
                if (markersDisplayingType != MapLayer.ORDERS_HISTORY
                        && markersDisplayingType != MapLayer.ORDERS_HISTORY_DETAIL) {
                    moveMapToPoint(mapInitialPosition, false);
                }
            }
        } else if (initiatingState.equals(InitiatingState.AFTER_FIRST_INITIATING)) {
            MapLayer markersDisplayingType = this.markersDisplayingType;
            if (markersDisplayingType != null) {
                switch (markersDisplayingType) {
                    case MAIN_SCREEN_CREWS:
                        moveCameraToMainScreenCrews();
                        return;
                    case RIPPLE_ANIMATION:
                        moveCameraForRippleAnimation();
                        return;
                    case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                        moveCameraToDepartureWithCrews();
                        return;
                    case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                        moveCameraToCrewAndDeparture();
                        return;
                    case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                        moveCameraToCrewAndArrival();
                        return;
                    case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                        moveCameraToWorkAddress();
                        return;
                    case SPECIAL_TRANSPORT_HISTORY:
                        moveCameraToJaldaToHistory();
                        return;
                    case ORDERS_HISTORY:
                    case ORDERS_HISTORY_DETAIL:
                        moveCameraToOrdersHistory();
                        return;
                    case CHAT:
                        moveCameraForChat();
                        return;
                    case ORDER_EDIT:
                        moveCameraToEditedOrderAddress();
                        return;
                    case DRIVER_LOCATION:
                        moveCameraToDriverLocation();
                        return;
                    case STOPS_BUSES_ADDRESSES:
                        // Stop selection uses its own framing; otherwise the selected route is
                        // shown.
                        if (RouteManager.getInstance().isStopsSelectionActive()) {
                            moveCameraToStopsMode();
                            return;
                        }
                        moveCameraToSelectedRoute();
                        return;
                    default:
                        break;
                }
            }
            moveCameraToSelectedAddress();
        }
    }

    /**
     * Timer callback of scheduleCrewSelectionReset: re-enables crew taps and drops the handler
     * references.
     */
    private void resetCrewSelection() {
        crewSelectionEnabled = true;
        cancelCrewSelectionReset();
    }

    /**
     * Error handler for the geocoding chains; position is captured when the function is created.
     */
    private Function<Throwable, AddressBeforeCreating> fallbackAddressOnError(GeoPosition position) {
        return e -> fallbackAddress(position, e);
    }

    /**
     * Interval callback; the tick count is ignored.
     */
    private void onRefreshTick(Long tick) throws Exception {
        onRefreshTimer();
    }

    /**
     * Returns the average and the maximum distance between neighbouring track points.
     */
    private Pair<Integer, Integer> getSegmentDistanceStats(GeoPosition[] track) {
        // Measures each neighbouring pair of valid points in whole metres, truncated. Example:
        // segments of 100, 100 and 400 m give a total of 600, an average of 200 and a maximum of
        // 400. Pairs with an invalid point are skipped and not counted; fewer than two points, or
        // a zero total, give (0, 0).
        int i = 0;
        Integer zero = 0;
        if (track != null && track.length > 1) {
            List distances = new ArrayList<>(track.length);
            long totalDistance = 0L;
            int maxDistance = 0;
            int next;
            for (; i < track.length; i = next) {
                next = i + 1;
                if (next < track.length) {
                    GeoPosition from = track[i];
                    GeoPosition to = track[next];
                    if (from != null && from.isValid() && to != null && to.isValid()) {
                        int distance = (int) SphericalUtil.computeDistanceBetween(new LatLng(from.getLatitude(), from.getLongitude()),
                                new LatLng(to.getLatitude(), to.getLongitude()));
                        distances.add(Integer.valueOf(distance));
                        totalDistance += (long) distance;
                        if (distance > maxDistance) {
                            maxDistance = distance;
                        }
                    }
                }
            }
            if (totalDistance > 0.0 && !distances.isEmpty()) {
                return Pair.create((int) (totalDistance / distances.size()), maxDistance);
            }
        }
        return Pair.create(zero, zero);
    }

    /**
     * Result handler of the map-position subscription. Depending on displayType the address
     * becomes the edited favourite, a field of the order work copy, or the draft's departure or
     * arrival; then the listener is told and the camera updated unless one update was suppressed.
     */
    private void onMapAddressGeocoded(AddressBeforeCreating address) throws Exception {
        // Results of outdated requests are dropped
        if (lastPositionChangeMillis != address.getGeocodeStartTime()) {
            // On a dropped result the geocoding flag is cleared and map-position geocoding is
            // armed again, so the next stop of the map geocodes.
            OrderManager.getInstance().setLastMapAddress(null);
            MapServiceHelper.getInstance().setGeocoding(false);
            setCanGeocodeFromMapPosition(true);
            return;
        }
        MapDisplayType displayType = this.displayType;
        if (displayType == MapDisplayType.FAVORITE_ADDRESS) {
            address.setObtainedFrom("map");
            SavedAddressesProvider.getInstance().setCurrentAddress(address);
            FavoriteEditListener favoriteEditListener = this.favoriteEditListener;
            if (favoriteEditListener != null) {
                favoriteEditListener.onResult(address);
            }
        } else if (displayType == MapDisplayType.UPDATE_ORDER) {
            if (updatedOrderWorkCopy != null) {
                // The edited arrival is written only when an index is selected; both departure pin
                // kinds replace the first address.
                if (addressTypeToSelectByMoving.equals(PinType.ARRIVAL)) {
                    int arrivalIndex = updatedOrderWorkCopy.getSelectedArrivalIndex();
                    if (arrivalIndex != -1) {
                        updatedOrderWorkCopy.setAddressAt(address, arrivalIndex);
                    }
                } else if (addressTypeToSelectByMoving.equals(PinType.DEPARTURE)
                        || addressTypeToSelectByMoving.equals(PinType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                    updatedOrderWorkCopy.replaceFirstAddress(address);
                }
            }
        } else {
            OrderManager.getInstance().setLastMapAddress(null);
            if (addressTypeToSelectByMoving.equals(PinType.ARRIVAL)) {
                int arrivalIndex = OrderManager.getInstance().getSelectedArrivalIndex();
                if (arrivalIndex != -1) {
                    // A selected arrival index is replaced; with none (-1) the address is appended
                    // as a new point.
                    OrderManager.getInstance().getOrderDraft().putPoint(arrivalIndex, address);
                } else {
                    OrderManager.getInstance().getOrderDraft().addPoint(address);
                }
            } else if (addressTypeToSelectByMoving.equals(PinType.DEPARTURE)
                    || addressTypeToSelectByMoving.equals(PinType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
                OrderManager.getInstance().setDepartureAddress(address);
                if (listener != null) {
                    // The departure's city is looked up and reported when one is found.
                    City city = LocationState.getInstance().findPointForLocation(address, false);
                    if (city != null) {
                        listener.onCityChanged(city);
                    }
                }
            }
        }
        // Without a listener the geocoding flag stays as it is.
        if (listener != null) {
            MapServiceHelper.getInstance().setGeocoding(false);
            listener.onAddressSelected();
            listener.onAddressApplied();
        }
        // With the one-shot flag cleared the camera stays, and the flag is reset for the next
        // result.
        if (needToAnimateAfterGeocodingFlag) {
            updateCameraPosition();
        } else {
            needToAnimateAfterGeocodingFlag = true;
        }
    }

    /**
     * Draws the work address and every bundle item's valid crew, zooming to them.
     */
    private void drawWorkAddressMarkers() {
        List markers = new ArrayList<>();
        AddressItem workAddress = getWorkAddress();
        if (workAddress != null) {
            markers.add(new MapMarkerDescriptor(workAddress, true));
        }
        List<JaldaToOrder> orders = OrderManager.getInstance().getBundleItems();
        if (!orders.isEmpty()) {
            for (JaldaToOrder order : orders) {
                if (order != null) {
                    AssignedCrew crew = order.getCrewInfo();
                    if (crew != null && crew.isValid()) {
                        MapMarkerDescriptor techMarker = CrewMarkerFactory.createMarkerFromCrew(crew);
                        if (techMarker != null) {
                            markers.add(techMarker);
                        }
                    }
                }
            }
        }
        if (StateRepository.getInstance().isThrottled()) {
            List<RoadEvent> mapObjects = StateRepository.getInstance().getOffers();
            if (!mapObjects.isEmpty()) {
                List mapObjectMarkers = CrewMarkerFactory.createSquadMarkers(mapObjects);
                if (!mapObjectMarkers.isEmpty()) {
                    markers.addAll(mapObjectMarkers);
                }
            }
        }
        if (!markers.isEmpty()) {
            showMarkers(markers, true);
        }
    }

    /**
     * Error consumer of the map-position subscription: logs the error and clears the geocoding
     * flag.
     */
    private static void onMapAddressError(Throwable e) throws Exception {
        DebugLogger.getInstance().logException(e);
        MapServiceHelper.getInstance().setGeocoding(false);
    }

    /**
     * Start point for the pin: the current map position for useCurrentPosition, while geocoding,
     * without a draft, for NONE, for an unset kind or an unselected arrival; the selected arrival
     * point for ARRIVAL; the draft departure for both departure kinds, or null when it has no
     * location.
     */
    private LatLng getPositionForAddressType(boolean useCurrentPosition) {
        if (useCurrentPosition) {
            GeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        if (MapServiceHelper.getInstance().isGeocoding()) {
            GeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        if (draft == null) {
            GeoPosition currentPosition = getCurrentPosition();
            return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        }
        if (addressTypeToSelectByMoving != null) {
            OrderDraft currentDraft = OrderManager.getInstance().getOrderDraft();
            switch (addressTypeToSelectByMoving) {
                case ARRIVAL:
                    {
                        int arrivalIndex = OrderManager.getInstance().getSelectedArrivalIndex();
                        AddressBeforeCreating arrival = arrivalIndex != -1
                                ? currentDraft.getPoints().get(arrivalIndex) : null;
                        if (arrival != null) {
                            return new LatLng(arrival.getLatitude(), arrival.getLongitude());
                        }
                        GeoPosition currentPosition = getCurrentPosition();
                        return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
                    }
                case NONE:
                    {
                        GeoPosition currentPosition = getCurrentPosition();
                        return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
                    }
                case DEPARTURE_ENTRANCE_IN_FOCUS:
                case DEPARTURE:
                    {
                        AddressBeforeCreating departure = draft.getFirstPoint();
                        if (departure != null && departure.hasLocation()) {
                            return new LatLng(departure.getLatitude(), departure.getLongitude());
                        }
                        return null;
                    }
                default:
                    break;
            }
        }
        GeoPosition currentPosition = getCurrentPosition();
        return new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
    }

    /**
     * Collects the crew track points of the current order into an array with the given number of free slots at
     * the end.
     */
    private GeoPosition[] getCrewTrackPoints(int extraSlots) {
        // Returns null without an order or without any track points.
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            List points = new ArrayList<>();
            GeoPosition[] passedTrack = order.getPassedTrack(false);
            if (passedTrack != null && passedTrack.length > 1) {
                points.addAll(Arrays.asList(passedTrack));
            }
            GeoPosition stopPosition = order.getCurrentStopPosition();
            if (stopPosition != null && stopPosition.isValid()) {
                points.add(stopPosition);
            }
            GeoPosition[] remainingTrack = order.getRemainingTrack();
            if (remainingTrack != null && remainingTrack.length > 1) {
                points.addAll(Arrays.asList(remainingTrack));
            }
            if (!points.isEmpty()) {
                // List.toArray into a larger array fills the first points.size() slots and leaves
                // the rest null, giving extraSlots free slots at the end for the caller.
                return (GeoPosition[]) points.toArray(new GeoPosition[points.size() + extraSlots]);
            }
        }
        return null;
    }

    /**
     * Collects the unique valid stops of a route: forward stops, backward stops, then the stops of
     * every trip's forward and backward stop times, in that order; duplicates by equals are kept
     * once.
     */
    private List<Stop> collectRouteStops(Route route) {
        List<Stop> stops = new ArrayList<>();
        Stop[] forwardStops = route.getForwardStops();
        if (!CollectionUtils.isEmptyArray(forwardStops)) {
            for (Stop stop : forwardStops) {
                if (stop != null && stop.isValid() && !stops.contains(stop)) {
                    stops.add(stop);
                }
            }
        }
        Stop[] backwardStops = route.getBackwardStops();
        if (!CollectionUtils.isEmptyArray(backwardStops)) {
            for (Stop stop : backwardStops) {
                if (stop != null && stop.isValid() && !stops.contains(stop)) {
                    stops.add(stop);
                }
            }
        }
        Trip[] trips = route.getTrips();
        if (!CollectionUtils.isEmptyArray(trips)) {
            for (Trip trip : trips) {
                StopTime[] forwardStopTimes = trip.getForwardStopTimes();
                if (!CollectionUtils.isEmptyArray(forwardStopTimes)) {
                    for (StopTime stopTime : forwardStopTimes) {
                        Stop stop = stopTime.getStop();
                        if (stop != null && stop.isValid() && !stops.contains(stop)) {
                            stops.add(stop);
                        }
                    }
                }
                StopTime[] backwardStopTimes = trip.getBackwardStopTimes();
                if (!CollectionUtils.isEmptyArray(backwardStopTimes)) {
                    for (StopTime stopTime : backwardStopTimes) {
                        Stop stop = stopTime.getStop();
                        if (stop != null && stop.isValid() && !stops.contains(stop)) {
                            stops.add(stop);
                        }
                    }
                }
            }
        }
        return stops;
    }

    /**
     * Thins out tracks longer than 270 points.
     */
    private GeoPosition[] reduceTrackPoints(GeoPosition[] track) {
        // Only tracks over 270 points are thinned. At a ratio of two or more every round(ratio)-th
        // point is kept: 810 points give ratio 3 and keep indices 0, 3, ... 807, that is 270
        // points.
        if (track != null && track.length > 270) {
            int length = track.length;
            float ratio = length / 270.0F;
            Object[] reduced;
            if (ratio >= 2.0F) {
                int step = Math.round(ratio);
                ArrayList points = new ArrayList<>(track.length);
                for (int i = 0; i < length && i >= 0; i += step) {
                    points.add(track[i]);
                }
                reduced = points.toArray(new GeoPosition[0]);
            } else {
                // Up to 297 points (ratio at most 1.1) stay unchanged.
                if (!(ratio > 1.1F)) {
                    return track;
                }
                ArrayList points = new ArrayList<>(track.length);
                // Example: 405 points give ratio 1.5 and step 5; since i starts at 0 and always
                // jumps by step, indices 0, 5, ... 400 are kept, 81 points. Ratios below 1.2 give
                // step 1 and keep every point.
                int step = (int) ((ratio - 1.0F) * 10.0F);
                int i = 0;
                // The i >= 0 test ends the loop if i overflows.
                while (i < length && i >= 0) {
                    points.add(track[i]);
                    if (i % step == 0) {
                        i += step;
                        continue;
                    }
                    i++;
                }
                reduced = points.toArray(new GeoPosition[0]);
            }
            return (GeoPosition[]) reduced;
        }
        return track;
    }

    /**
     * Inserts midpoints until no segment is longer than twice the given average distance.
     */
    private List<GeoPosition> densifyTrack(List<GeoPosition> track, int averageDistance) {
        // Each pass copies the track and inserts a midpoint into every segment of two valid points
        // longer than twice averageDistance; a pass that inserted anything is followed by another.
        // Example with an average of 100: a 500 m segment becomes two of 250, then four of 125,
        // which stay. Null, empty input or a non-positive average gives null.
        if (track != null && !track.isEmpty() && averageDistance > 0) {
            int size = track.size();
            List<GeoPosition> result = new ArrayList<>((int) (size * 1.25));
            int i = 0;
            boolean inserted = false;
            while (i < size) {
                GeoPosition from = track.get(i);
                result.add(from);
                if (++i < size) {
                    GeoPosition to = track.get(i);
                    if (from != null && from.isValid() && to != null && to.isValid()) {
                        LatLng fromLatLng = new LatLng(from.getLatitude(), from.getLongitude());
                        LatLng toLatLng = new LatLng(to.getLatitude(), to.getLongitude());
                        // The distance is truncated to whole metres before the comparison.
                        if ((double) (int) SphericalUtil.computeDistanceBetween(fromLatLng, toLatLng) / averageDistance > 2.0) {
                            result.add(GeoUtils.midpoint(fromLatLng.latitude, fromLatLng.longitude,
                                    toLatLng.latitude, toLatLng.longitude));
                            inserted = true;
                        }
                    }
                }
            }
            if (inserted) {
                return densifyTrack(result, averageDistance);
            }
            return result;
        }
        return null;
    }

    /**
     * Order addresses for the marker and camera methods, with kind 0 for the departure, 2 for
     * intermediate draft points and 1 for the last draft point. Returns an empty list on the
     * pre-screen layer, while address selection is locked outside route mode, in hidden-addresses
     * or tech mode, and in crews-only mode outside route mode.
     */
    private List<LocatedCrewType> getAddresses() {
        List<LocatedCrewType> addresses = new ArrayList<>();
        if (markersDisplayingType == MapLayer.PRE_SCREEN_CREWS) {
            return addresses;
        }
        if (MapServiceHelper.getInstance().isAddressSelectionLocked()
                && !RouteManager.getInstance().isRouteModeEnabled()) {
            return addresses;
        }
        if (CrewTypeProvider.getInstance().isHiddenAddressesMode()) {
            return addresses;
        }
        if (CrewTypeProvider.getInstance().isTechMode()) {
            return addresses;
        }
        if (CrewTypeProvider.getInstance().isCrewsOnlyMode() && !RouteManager.getInstance().isRouteModeEnabled()) {
            return addresses;
        }
        OrderManager orderManager = OrderManager.getInstance();
        AddressBeforeCreating departure = orderManager.getDepartureAddress();
        if (departure != null && departure.hasLocation()) {
            addresses.add(new LocatedCrewType(departure, 0));
        }
        if (!RouteManager.getInstance().isStopsSelectionActive()) {
            List<AddressBeforeCreating> draftAddresses = orderManager.getOrderDraft().getPoints();
            // Intermediate points exist only with three or more; example: four points give indices
            // 1 and 2 as stops. Active stop selection leaves them out.
            if (draftAddresses != null && draftAddresses.size() > 2) {
                int last = draftAddresses.size() - 1;
                for (int i = 1; i < last; i++) {
                    AddressBeforeCreating stop = draftAddresses.get(i);
                    if (stop != null) {
                        addresses.add(new LocatedCrewType(stop, 2));
                    }
                }
            }
        }
        AddressBeforeCreating finalAddress = orderManager.getOrderDraft().getLastPoint();
        if (finalAddress != null && finalAddress.hasLocation()) {
            addresses.add(new LocatedCrewType(finalAddress, 1));
        }
        return addresses;
    }

    /**
     * Defaults the tab to NEAREST; a tab other than the three handled gives null.
     */
    private List<AssignedCrew> getAvailableCrews() {
        if (selectedListTab == null) {
            selectedListTab = CrewTab.NEAREST;
        }
        List<AssignedCrew> crews = null;
        CrewManager crewManager = CrewManager.getInstance();
        if (selectedListTab.equals(CrewTab.NEAREST)) {
            crews = crewManager.getNearestCrews();
        } else if (selectedListTab.equals(CrewTab.MOST_RATED)) {
            crews = crewManager.getMostRatedCrews();
        } else if (selectedListTab.equals(CrewTab.FAVOURITE)) {
            crews = crewManager.getFavouriteCrews();
        }
        return crews;
    }

    /**
     * null when there is no active city or its centre is invalid.
     */
    private GeoPosition getCityCenter() {
        City city = VirtualServiceManager.getInstance().getActiveAddress();
        if (city != null) {
            City.Center center = city.getCenter();
            if (center != null && center.isValid()) {
                return new GeoPosition(center.getLatitude(), center.getLongitude());
            }
        }
        return null;
    }

    /**
     * Crew group of the active order, else the selected type's id, else 0.
     */
    private int getCrewGroupFromOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            return order.getCrewGroupId();
        }
        CrewType type = CrewTypeProvider.getInstance().getSelectedCrewType();
        if (type != null) {
            return type.getTypeId();
        }
        return 0;
    }

    /**
     * Centre stored in MapSettings; a zero latitude or longitude means it is not set and gives
     * null.
     */
    private GeoPosition getMapCenter() {
        MapSettings mapSettings = MapSettings.getInstance();
        double latitude = mapSettings.getLatitude();
        double longitude = mapSettings.getLongitude();
        if (latitude != 0.0 && longitude != 0.0) {
            return new GeoPosition(latitude, longitude);
        }
        return null;
    }

    /**
     * The order's located departure, unless it sits exactly on the default position, in which case
     * null is returned.
     */
    private GeoPosition getOrderDeparture() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        GeoPosition defaultPosition = MapSettings.getInstance().getDefaultPosition();
        if (order != null) {
            AddressItem departure = order.getFirstRoutePoint();
            if (departure != null && departure.hasLocation()
                    && (defaultPosition == null || departure.getLatitude() != defaultPosition.getLatitude()
                    || departure.getLongitude() != defaultPosition.getLongitude())) {
                return new GeoPosition(departure);
            }
        }
        return null;
    }

    /**
     * A positive order group with a known type wins; otherwise the selected type.
     */
    private CrewType getSelectedCrewGrewType() {
        int crewGroupFromOrder = getCrewGroupFromOrder();
        if (crewGroupFromOrder > 0) {
            CrewType orderType = CrewTypeProvider.getInstance().getCrewType(crewGroupFromOrder);
            if (orderType != null) {
                return orderType;
            }
        }
        return CrewTypeProvider.getInstance().getSelectedCrewType();
    }

    private AddressItem getWorkAddress() {
        OrderBundle bundle = OrderManager.getInstance().getBundle();
        if (bundle == null) {
            return null;
        }
        List<AddressItem> addresses = bundle.getAddresses();
        if (addresses != null && !addresses.isEmpty()) {
            return addresses.get(0);
        }
        return null;
    }

    /**
     * Track colours from the accent colour: a dark accent (brightness below 127) gets alpha 40, a
     * light one 70, about 16% and 27% opacity; the light variant keeps the colour at alpha 0.
     */
    private void initTrackColors() {
        int color;
        int alpha;
        if (BitmapUtils.getColorBrightness(ContextCompat.getColor(getContext(), ru.zenrenix.taxophone.R.color.accent))
                < 127) {
            color = getResources().getColor(ru.zenrenix.taxophone.R.color.accent);
            alpha = 40;
        } else {
            color = getResources().getColor(ru.zenrenix.taxophone.R.color.accent);
            alpha = 70;
        }
        accentTrackColor = ColorUtils.setAlphaComponent(color, alpha);
        accentTrackColorLight = ColorUtils.setAlphaComponent(accentTrackColor, 0);
    }

    /**
     * True only when both the passed and the remaining track have points.
     */
    private boolean hasFullCrewTrack() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        boolean result = false;
        if (order != null) {
            GeoPosition[] passedTrack = order.getPassedTrack(true);
            GeoPosition[] remainingTrack = order.getRemainingTrack();
            if (passedTrack != null && passedTrack.length > 0 && remainingTrack != null && remainingTrack.length > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Removes a pending selection reset and re-enables crew taps at once.
     */
    private void cancelCrewSelectionReset() {
        Runnable runnable = this.updateRunnable;
        if (runnable != null) {
            Handler handler = this.updateHandler;
            if (handler != null) {
                handler.removeCallbacks(runnable);
                this.updateHandler = null;
                this.updateRunnable = null;
            }
        }
        crewSelectionEnabled = true;
    }

    /**
     * Drops null entries; when every entry is null, or the array is null or empty, the input is
     * returned as it is.
     */
    private GeoPosition[] removeNullPositions(GeoPosition[] positions) {
        if (positions != null && positions.length > 0) {
            List allPositions = new ArrayList<>(Arrays.asList(positions));
            List nonNullPositions = new ArrayList<>();
            for (GeoPosition position : (List<GeoPosition>) allPositions) {
                if (position != null) {
                    nonNullPositions.add(position);
                }
            }
            if (!nonNullPositions.isEmpty()) {
                positions = (GeoPosition[]) nonNullPositions.toArray(new GeoPosition[nonNullPositions.size()]);
            }
        }
        return positions;
    }

    /**
     * The Handler uses the calling thread's looper; the runnable re-enables crew taps after 1000
     * ms.
     */
    private void scheduleCrewSelectionReset() {
        updateHandler = new Handler();
        Runnable runnable = updateRunnable = () -> resetCrewSelection();
        updateHandler.postDelayed(runnable, 1000L);
    }

    /**
     * Crew taps count only in layers that show selectable crews. None count while
     * markersDisplayingType is null.
     */
    private boolean isCrewSelectionAllowed(MapMarkerDescriptor marker) {
        return marker != null && markersDisplayingType != null
                && (markersDisplayingType.equals(MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)
                || markersDisplayingType.equals(MapLayer.MAIN_SCREEN_CREWS)
                || markersDisplayingType.equals(MapLayer.PRE_SCREEN_CREWS)
                || markersDisplayingType.equals(MapLayer.WORK_ADDRESS_WITH_ASSIGNED_TECH)
                || markersDisplayingType.equals(MapLayer.RIPPLE_ANIMATION)
                || markersDisplayingType.equals(MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS)
                || markersDisplayingType.equals(MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS)
                || markersDisplayingType.equals(MapLayer.STOPS_BUSES_ADDRESSES));
    }

    /**
     * True without an order or a state, and in the states "waiting_confirm" and "driver_refused".
     */
    private boolean isWaitingForCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order == null || order.getState() == null || order.getState().equals("waiting_confirm")
                || order.getState().equals("driver_refused");
    }

    /**
     * Address markers for the ripple layer with an order: the departure always, the arrival and
     * stops only before acceptance and when the departure had its own location. Crews are added
     * only inside SelectCrewActivity with crews visible. After acceptance the full crew track is
     * highlighted with the crew marker; before it, the route track is drawn.
     */
    private void drawOrderAddressesMarkers() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        CrewManager crewManager = CrewManager.getInstance();
        AddressItem departure;
        if (order != null) {
            departure = order.getFirstRoutePoint();
        } else {
            departure = null;
        }
        AddressItem arrival;
        if (order != null) {
            arrival = order.getArrivalAddress();
        } else {
            arrival = null;
        }
        boolean orderAccepted = OrderManager.getInstance().isOrderAccepted();
        ArrayList addressMarkers = new ArrayList<>();
        // Checked before defaulting, so a departure given default coordinates does not enable the
        // arrival and stops.
        boolean hasValidDeparture = departure != null && departure.hasLocation();
        if (departure != null) {
            if (!departure.hasLocation()) {
                departure = new AddressItem(departure);
                setDefaultCoordinates(departure);
            }
            MapMarkerDescriptor departureMarker = CrewMarkerFactory.createMarkerFromPositionChecked(
                    new LocatedCrewType(new AddressBeforeCreating(departure), 0));
            if (departureMarker != null) {
                addressMarkers.add(departureMarker);
            }
        }
        if (arrival != null && arrival.hasLocation() && !orderAccepted && hasValidDeparture) {
            MapMarkerDescriptor arrivalMarker = CrewMarkerFactory.createMarkerFromPositionChecked(
                    new LocatedCrewType(new AddressBeforeCreating(arrival), 1));
            if (arrivalMarker != null) {
                addressMarkers.add(arrivalMarker);
            }
        }
        if (order != null && !orderAccepted && hasValidDeparture) {
            List<AddressItem> addresses = order.getRoutePoints();
            if (addresses != null && addresses.size() > 2) {
                int last = addresses.size() - 1;
                for (int i = 1; i < last; i++) {
                    AddressItem stop = addresses.get(i);
                    if (stop != null && stop.hasLocation()) {
                        addressMarkers.add(CrewMarkerFactory.createMarkerFromPositionChecked(
                                new LocatedCrewType(new AddressBeforeCreating(stop), 2)));
                    }
                }
            }
        }
        List<AssignedCrew> crews;
        if (getContext() instanceof SelectCrewActivity && !CrewManager.getInstance().isCrewsHidden()) {
            int crewGroupFromOrder = getCrewGroupFromOrder();
            crews = crewManager.filterCrews(crewManager.getCrews(), false, crewGroupFromOrder);
        } else {
            crews = null;
        }
        ArrayList noCrewMarkers = new ArrayList<>();
        ArrayList crewMarkers = crews != null ? CrewMarkerFactory.createCrewMarkers(crews) : noCrewMarkers;
        List markers = new ArrayList<>();
        markers.addAll(addressMarkers);
        markers.addAll(crewMarkers);
        if (StateRepository.getInstance().isThrottled()) {
            List<RoadEvent> mapObjects = StateRepository.getInstance().getOffers();
            if (!mapObjects.isEmpty()) {
                List mapObjectMarkers = CrewMarkerFactory.createSquadMarkers(mapObjects);
                if (!mapObjectMarkers.isEmpty()) {
                    markers.addAll(mapObjectMarkers);
                }
            }
        }
        if (order != null) {
            MapMarkerDescriptor marker;
            if (orderAccepted) {
                GeoPosition[] crewTrack = getFullCrewTrack(order);
                if (crewTrack != null && crewTrack.length > 1) {
                    MapMarkerDescriptor trackMarker = CrewMarkerFactory.createRouteMarker(crewTrack, null, -107);
                    if (trackMarker instanceof MapRouteDescriptor) {
                        ((MapRouteDescriptor) trackMarker).setHighlighted(true);
                    }
                    markers.add(trackMarker);
                }
                AssignedCrew assignedCrew = order.getActiveBid();
                if (assignedCrew != null && assignedCrew.isValid()) {
                    marker = CrewMarkerFactory.createMarkerForCrew(assignedCrew, false);
                    markers.add(marker);
                }
            } else {
                GeoPosition[] routeTrack = order.getRouteTrack();
                if (routeTrack != null && routeTrack.length > 1) {
                    marker = CrewMarkerFactory.createRouteMarker(routeTrack, null, -104);
                    markers.add(marker);
                }
            }
        }
        if (!markers.isEmpty()) {
            // The one-shot zoom request is consumed by this drawing.
            showMarkers(markers, zoomOnNextMarkersDraw);
            zoomOnNextMarkersDraw = false;
        }
    }

    /**
     * The same layer built from the draft when no order exists: departure, final point, located
     * intermediate points, crews inside SelectCrewActivity, and the preliminary route.
     */
    private void drawDraftAddressesMarkers() {
        OrderManager orderManager = OrderManager.getInstance();
        CrewManager crewManager = CrewManager.getInstance();
        OrderDraft draft = orderManager.getOrderDraft();
        if (draft != null) {
            AddressBeforeCreating departure = draft.getFirstPoint();
            AddressBeforeCreating finalAddress = draft.getLastPoint();
            ArrayList addressMarkers = new ArrayList<>();
            if (departure != null) {
                if (!departure.hasLocation()) {
                    departure = new AddressBeforeCreating(departure);
                    setDefaultCoordinates(departure);
                }
                MapMarkerDescriptor departureMarker = CrewMarkerFactory.createMarkerFromPositionChecked(
                        new LocatedCrewType(departure, 0));
                if (departureMarker != null) {
                    addressMarkers.add(departureMarker);
                }
            }
            if (finalAddress != null && finalAddress.hasLocation()) {
                MapMarkerDescriptor finalMarker = CrewMarkerFactory.createMarkerFromPositionChecked(
                        new LocatedCrewType(finalAddress, 1));
                if (finalMarker != null) {
                    addressMarkers.add(finalMarker);
                }
            }
            List<AddressBeforeCreating> addresses = draft.getPoints();
            if (addresses != null && addresses.size() > 2) {
                int last = addresses.size() - 1;
                for (int i = 1; i < last; i++) {
                    AddressBeforeCreating stop = addresses.get(i);
                    if (stop != null && stop.hasLocation()) {
                        addressMarkers.add(CrewMarkerFactory.createMarkerFromPositionChecked(new LocatedCrewType(stop, 2)));
                    }
                }
            }
            List<AssignedCrew> crews;
            if (getContext() instanceof SelectCrewActivity && !CrewManager.getInstance().isCrewsHidden()) {
                int crewGroupFromOrder = getCrewGroupFromOrder();
                crews = crewManager.filterCrews(crewManager.getCrews(), false, crewGroupFromOrder);
            } else {
                crews = null;
            }
            ArrayList noCrewMarkers = new ArrayList<>();
            ArrayList crewMarkers = crews != null ? CrewMarkerFactory.createCrewMarkers(crews) : noCrewMarkers;
            List markers = new ArrayList<>();
            markers.addAll(addressMarkers);
            markers.addAll(crewMarkers);
            if (StateRepository.getInstance().isThrottled()) {
                List<RoadEvent> mapObjects = StateRepository.getInstance().getOffers();
                if (!mapObjects.isEmpty()) {
                    List mapObjectMarkers = CrewMarkerFactory.createSquadMarkers(mapObjects);
                    if (!mapObjectMarkers.isEmpty()) {
                        markers.addAll(mapObjectMarkers);
                    }
                }
            }
            OrderPreliminaryInfo info = orderManager.getPreliminaryInfo();
            if (info != null) {
                GeoPosition[] track = info.getRoute();
                if (track != null && track.length > 1) {
                    markers.add(CrewMarkerFactory.createRouteMarker(track, null, -104));
                }
            }
            if (!markers.isEmpty()) {
                showMarkers(markers, zoomOnNextMarkersDraw);
                zoomOnNextMarkersDraw = false;
            }
        }
    }

    /**
     * The selected-route layer: address markers, crews, the user, road events, the route's stops
     * and its styled track.
     */
    private void drawSelectedRouteMarkers() {
        selectedListTab = null;
        List<AssignedCrew> crews = CrewManager.getInstance().getCrewsForMap();
        List<LocatedCrewType> addresses = getAddresses();
        boolean zoomRequired = CrewTypeProvider.getInstance().isZoomRequired();
        AssignedCrew preselectedCrew = OrderManager.getInstance().getOrderDraft().getPaymentType();
        boolean crewPreselected = OrderManager.getInstance().isCrewPreselected();
        Location location = LocationState.getInstance().getLocation();
        List markers = CrewMarkerFactory.createMarkersWithPositions(null, addresses, !crewPreselected ? null : preselectedCrew,
                MapSettings.getInstance().shouldShowCrewInfo(true));
        ArrayList<MapMarkerDescriptor> crewMarkers = CrewMarkerFactory.createCrewMarkers(crews);
        if (!CollectionUtils.isEmptyList(crewMarkers)) {
            markers.addAll(crewMarkers);
        }
        if (location != null && location.getLongitude() != 0.0 && location.getLatitude() != 0.0) {
            MapMarkerDescriptor locationMarker = createUserLocationMarker(location);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        if (StateRepository.getInstance().isThrottled()) {
            List<RoadEvent> mapObjects = StateRepository.getInstance().getOffers();
            if (!mapObjects.isEmpty()) {
                List mapObjectMarkers = CrewMarkerFactory.createSquadMarkers(mapObjects);
                if (!mapObjectMarkers.isEmpty()) {
                    markers.addAll(mapObjectMarkers);
                }
            }
        }
        Route route = RouteManager.getInstance().getSelectedRoute();
        if (route != null) {
            List<Stop> stops = collectRouteStops(route);
            if (!stops.isEmpty()) {
                List stopMarkers = CrewMarkerFactory.createOrderMarkers(stops, false);
                if (!stopMarkers.isEmpty()) {
                    markers.addAll(stopMarkers);
                }
            }
            GeoPosition[] track = filterValidPositions(route.getTrack());
            if (!CollectionUtils.isEmptyArray(track)) {
                MapMarkerDescriptor routeMarker = CrewMarkerFactory.createRouteMarker(track, route.getTitle(), -109);
                try {
                    ((MapRouteDescriptor) routeMarker).setStyle(route.getStyle());
                } catch (ClassCastException e) {
                    DebugLogger.getInstance().logException(e);
                }
                markers.add(routeMarker);
            }
        }
        // Leaving stop selection forces one zoom and clears the flag.
        if (!RouteManager.getInstance().isStopsSelectionActive() && stopsModeActive) {
            stopsModeActive = false;
            zoomRequired = true;
        }
        clearAnimations();
        showMarkers(markers, zoomRequired);
        updateRouteVisibility(true);
        if (zoomRequired) {
            CrewTypeProvider.getInstance().setZoomRequired(false);
        }
    }

    /**
     * True as soon as two neighbouring entries differ by equals; example: [A, A, B] is true at B,
     * [A, A] is false, and arrays shorter than 2 are false.
     */
    private boolean hasDistinctPositions(GeoPosition[] positions) {
        if (positions != null && positions.length > 1) {
            GeoPosition previous = null;
            for (GeoPosition position : positions) {
                if (previous != null && !previous.equals(position)) {
                    return true;
                }
                previous = position;
            }
        }
        return false;
    }

    /**
     * Draws the user's location only; without a location an empty list is shown with zoom.
     */
    private void drawUserLocationMarker() {
        List<MapMarkerDescriptor> markers = new ArrayList<>();
        Location location = LocationState.getInstance().getLocation();
        if (location != null) {
            MapMarkerDescriptor locationMarker = createUserLocationMarker(location);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        clearAnimations();
        showMarkers(markers, true);
    }

    /**
     * Geocodes the map position a second after it stops changing.
     */
    private void initGeocoding() {
        // Every pushed position first marks geocoding as started, before the debounce; then
        // debounce keeps the last position after 1000 ms of quiet and hands it back to the main
        // thread, the listener hears the position, CHAT positions are filtered out and the rest
        // are geocoded. Example: positions at 0, 400 and 900 ms, then quiet, give three start
        // calls and one geocode near 1900 ms. getPinPosition() is evaluated once, when the chain
        // is built.
        mapPositionObservable = positionObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(position -> onGeocodingStarted(position)).debounce(1000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(position -> notifyPositionChanged(position)).filter(position -> isGeocodingAllowed(position))
                .flatMapSingle(position -> geocode(position)).onErrorReturn(fallbackAddressOnError(getPinPosition()));
    }

    /**
     * The departure-with-crews layer: the departure (the order's, else the draft's), available
     * crews when crews are enabled and no crew is assigned or scheduled, road events, the route
     * and arrival when the selected crew is invalid, the active bid's marker and the current stop.
     */
    private void drawDepartureWithCrewsMarkers() {
        needToUpdateCrewsFlag = true;
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        GeoPosition stopPosition = null;
        AddressItem departure;
        if (order != null) {
            departure = order.getFirstRoutePoint();
        } else {
            departure = null;
        }
        boolean crewAssigned = order != null && order.isCrewAssigned() && order.getActiveBid() != null;
        List<AssignedCrew> availableCrews;
        if (!CrewManager.getInstance().isCrewsDisabled() && !crewAssigned && (order == null || !order.isScheduled())) {
            availableCrews = getAvailableCrews();
        } else {
            availableCrews = null;
        }
        ArrayList markers = new ArrayList<>();
        // The map is first asked to show no markers, then the full list at the end.
        showMarkers(null, true);
        MapMarkerDescriptor departureMarker;
        if (departure == null) {
            AddressBeforeCreating draftDeparture = orderManager.getDepartureAddress();
            if (draftDeparture != null) {
                departureMarker = new MapMarkerDescriptor(draftDeparture, true);
            } else {
                departureMarker = null;
            }
        } else {
            departureMarker = new MapMarkerDescriptor(departure, true);
        }
        if (departureMarker != null) {
            markers.add(departureMarker);
        }
        List<AssignedCrew> crews = new ArrayList<>();
        AssignedCrew selectedCrew = orderManager.getSelectedCrew();
        if (availableCrews != null) {
            // The selected crew is removed from the list and appended last; with an empty list it
            // is shown alone.
            if (selectedCrew != null && !availableCrews.isEmpty()) {
                for (AssignedCrew crew : availableCrews) {
                    if (crew != null && !crew.equals(selectedCrew)) {
                        crews.add(crew);
                    }
                }
                crews.add(selectedCrew);
            } else if (!availableCrews.isEmpty()) {
                crews.addAll(availableCrews);
            } else if (selectedCrew != null) {
                crews.add(selectedCrew);
            }
            // The selected crew is highlighted only while the order waits for a crew.
            markers.addAll(isWaitingForCrew() ? CrewMarkerFactory.createCrewMarkersHighlighted(crews, selectedCrew)
                    : CrewMarkerFactory.createCrewMarkersHighlighted(crews, null));
        }
        if (StateRepository.getInstance().isThrottled()) {
            List<RoadEvent> mapObjects = StateRepository.getInstance().getOffers();
            if (!mapObjects.isEmpty()) {
                List mapObjectMarkers = CrewMarkerFactory.createSquadMarkers(mapObjects);
                if (!mapObjectMarkers.isEmpty()) {
                    markers.addAll(mapObjectMarkers);
                }
            }
        }
        // The route and the arrival are added only when a selected crew exists but is not valid.
        if (selectedCrew != null && !selectedCrew.isValid()) {
            if (OrderManager.getInstance().hasRoute() && OrderManager.getInstance().isRouteVisible()) {
                GeoPosition[] track = OrderManager.getInstance().getRouteTrack();
                if (track == null || track.length == 0) {
                    track = OrderManager.getInstance().getPreliminaryTrack();
                }
                CrewType type = CrewTypeProvider.getInstance().getSelectedCrewType();
                boolean routeless = type != null && type.isRouteless();
                // A null track still produces a route marker; a one-point track does not.
                if (!routeless && (track == null || track.length > 1)) {
                    markers.add(CrewMarkerFactory.createRouteMarker(track, null, -104));
                }
            }
            AddressItem arrival;
            if (order != null) {
                arrival = order.getArrivalAddress();
            } else {
                arrival = null;
            }
            if (arrival != null && arrival.hasLocation()) {
                MapMarkerDescriptor arrivalMarker = CrewMarkerFactory.createMarkerFromPositionChecked(
                        new LocatedCrewType(new AddressBeforeCreating(arrival), 1));
                if (arrivalMarker != null) {
                    markers.add(arrivalMarker);
                }
            }
        }
        if (order != null && order.getActiveBid() != null && order.getActiveBid().isValid()) {
            // The active bid is highlighted while the order waits for confirmation.
            markers.add(CrewMarkerFactory.createMarkerForCrew(order.getActiveBid(),
                    order.getState() != null && order.getState().equals("waiting_confirm")));
        }
        if (order != null) {
            stopPosition = order.getCurrentStopPosition();
        }
        if (stopPosition != null && stopPosition.isValid()) {
            AddressBeforeCreating stopAddress = new AddressBeforeCreating();
            stopAddress.setLatitude(stopPosition.getLatitude());
            stopAddress.setLongitude(stopPosition.getLongitude());
            MapMarkerDescriptor stopMarker = CrewMarkerFactory.createMarkerFromPositionChecked(new LocatedCrewType(stopAddress, 2));
            if (stopMarker != null) {
                markers.add(stopMarker);
            }
        }
        showMarkers(markers, true);
        stopRefreshTimer();
    }

    /**
     * Driver-location layer: the crew, the user and the departure for an active order; the history
     * crew and departure otherwise. Nothing happens when no marker results; otherwise the refresh
     * timer stops and the markers are zoomed to.
     */
    private void drawDriverLocationMarkers() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        MapMarkerDescriptor departureMarker = null;
        List<MapMarkerDescriptor> markers;
        if (order != null) {
            Location crewLocation = order.getCrewLocation();
            MapMarkerDescriptor crewMarker;
            if (crewLocation != null && crewLocation.getLatitude() != 0.0 && crewLocation.getLongitude() != 0.0) {
                AssignedCrew orderCrew = order.getActiveBid();
                if (orderCrew != null) {
                    // A separate AssignedCrew at the live location carries the crew's id and
                    // description, so the order's crew object is not changed.
                    AssignedCrew locatedCrew = new AssignedCrew();
                    locatedCrew.setLatitude(crewLocation.getLatitude());
                    locatedCrew.setLongitude(crewLocation.getLongitude());
                    locatedCrew.setCrewId(orderCrew.getCrewId());
                    locatedCrew.setDescription(orderCrew.getDescription());
                    if (locatedCrew.isValid()) {
                        crewMarker = CrewMarkerFactory.createMarkerForCrew(locatedCrew, false);
                    } else {
                        crewMarker = null;
                    }
                } else {
                    crewMarker = null;
                }
            } else {
                AssignedCrew orderCrew = order.getActiveBid();
                if (orderCrew != null && orderCrew.isValid()) {
                    crewMarker = CrewMarkerFactory.createMarkerForCrew(orderCrew, false);
                } else {
                    crewMarker = null;
                }
            }
            Location userLocation = LocationState.getInstance().getLocation();
            MapMarkerDescriptor userMarker;
            if (userLocation != null && userLocation.getLatitude() != 0.0 && userLocation.getLongitude() != 0.0) {
                userMarker = createUserLocationMarker(userLocation);
            } else {
                userMarker = null;
            }
            AddressItem departure = order.getFirstRoutePoint();
            if (departure != null && departure.hasLocation()) {
                departureMarker = new MapMarkerDescriptor(departure, true);
            }
            markers = new ArrayList<>();
            if (crewMarker != null) {
                markers.add(crewMarker);
            }
            if (userMarker != null) {
                markers.add(userMarker);
            }
            if (departureMarker != null) {
                markers.add(departureMarker);
            }
            if (markers.isEmpty()) {
                return;
            }
        } else {
            OrdersHistoryItem item = OrderHistoryManager.getInstance().getSelectedOrder();
            Location crewLocation = OrderHistoryManager.getInstance().getCurrentLocation();
            if (crewLocation == null) {
                return;
            }
            HistoryItemDetails historyItemDetails;
            if (item != null) {
                historyItemDetails = item.getHistoryItemDetails();
            } else {
                historyItemDetails = null;
            }
            MapMarkerDescriptor crewMarker;
            if (crewLocation.getLatitude() != 0.0 && crewLocation.getLongitude() != 0.0 && historyItemDetails != null) {
                AssignedCrew historyCrew = new AssignedCrew();
                historyCrew.setDescription(historyItemDetails.getCrewDescription());
                historyCrew.setLatitude(crewLocation.getLatitude());
                historyCrew.setLongitude(crewLocation.getLongitude());
                // The history order id, cast to int, is used as the crew id.
                historyCrew.setCrewId((int) item.getOrderId());
                if (historyCrew.isValid()) {
                    crewMarker = CrewMarkerFactory.createMarker(historyCrew);
                } else {
                    crewMarker = null;
                }
            } else {
                crewMarker = null;
            }
            if (item != null) {
                AddressItem departureAddress = item.getDepartureAddress();
                if (departureAddress != null && departureAddress.hasLocation()) {
                    departureMarker = new MapMarkerDescriptor(departureAddress, true);
                }
            }
            markers = new ArrayList<>();
            if (crewMarker != null) {
                markers.add(crewMarker);
            }
            if (departureMarker != null) {
                markers.add(departureMarker);
            }
            if (markers.isEmpty()) {
                return;
            }
        }
        stopRefreshTimer();
        showMarkers(markers, true);
    }

    /**
     * Runs for every pushed position before the debounce; the geocoding flag is set only with a
     * listener.
     */
    private void onGeocodingStarted(GeoPosition position) throws Exception {
        DebugLogger.getInstance().debugTagged(getClass(), "geocoding");
        if (listener != null) {
            MapServiceHelper.getInstance().setGeocoding(true);
            listener.onGeocodingStarted();
        }
    }

    /**
     * True when the first position is strictly closer to the point; a tie gives false.
     */
    private boolean isFirstCloser(BasePoint point, GeoPosition first, GeoPosition second) {
        return GeoUtils.distance(point.getLatitude(), point.getLongitude(), first.getLatitude(), first.getLongitude())
                < GeoUtils.distance(point.getLatitude(), point.getLongitude(), second.getLatitude(),
                second.getLongitude());
    }

    /**
     * Runs after the debounce with the settled position.
     */
    private void notifyPositionChanged(GeoPosition position) throws Exception {
        MapViewListener listener = this.listener;
        if (listener != null) {
            listener.onMapPositionChanged(position);
        }
    }

    /**
     * The main crews layer: crews (outside an active state, for visible non-routeless types),
     * tariff markers in crews-only mode or address markers otherwise, the user when there are no
     * addresses, the preliminary route for non-routeless types, and road events; route visibility
     * is switched off.
     */
    private void drawMainScreenCrewsMarkers() {
        selectedListTab = null;
        CrewType type = CrewTypeProvider.getInstance().getSelectedCrewType();
        List<AssignedCrew> crews;
        if (!OrderManager.getInstance().isActive() && type != null && !type.isHiddenCrews()
                && !type.isRouteless()) {
            crews = CrewManager.getInstance().getCrewsForMap();
        } else {
            crews = null;
        }
        List<LocatedCrewType> addresses = getAddresses();
        boolean zoomRequired = CrewTypeProvider.getInstance().isZoomRequired();
        AssignedCrew preselectedCrew = OrderManager.getInstance().getOrderDraft().getPaymentType();
        boolean crewPreselected = OrderManager.getInstance().isCrewPreselected();
        Location location = LocationState.getInstance().getLocation();
        List markers;
        if (CrewTypeProvider.getInstance().isCrewsOnlyMode()) {
            markers = CrewMarkerFactory.createMarkersWithTariff(crews);
        } else {
            markers = CrewMarkerFactory.createMarkersWithPositions(crews, addresses, !crewPreselected ? null : preselectedCrew,
                    MapSettings.getInstance().shouldShowCrewInfo(true));
        }
        if (location != null && addresses.isEmpty() && OrderManager.getInstance().isUserLocationVisible()) {
            MapMarkerDescriptor locationMarker = createUserLocationMarker(location);
            if (locationMarker != null) {
                markers.add(locationMarker);
            }
        }
        if (type != null && !type.isRouteless()) {
            markers.add(CrewMarkerFactory.createRouteMarker(OrderManager.getInstance().getPreliminaryTrack(), null,
                    -104));
        }
        if (StateRepository.getInstance().isThrottled()) {
            List<RoadEvent> mapObjects = StateRepository.getInstance().getOffers();
            if (!mapObjects.isEmpty()) {
                List mapObjectMarkers = CrewMarkerFactory.createSquadMarkers(mapObjects);
                if (!mapObjectMarkers.isEmpty()) {
                    markers.addAll(mapObjectMarkers);
                }
            }
        }
        clearAnimations();
        showMarkers(markers, zoomRequired);
        updateRouteVisibility(false);
        if (zoomRequired) {
            CrewTypeProvider.getInstance().setZoomRequired(false);
        }
    }

    /**
     * Chat keeps the map position out of geocoding.
     */
    private boolean isGeocodingAllowed(GeoPosition position) throws Exception {
        return markersDisplayingType != MapLayer.CHAT;
    }

    /**
     * Order editing shows the user and a redrawn ripple, without the refresh timer.
     */
    private void drawOrderEditMarkers() {
        stopRefreshTimer();
        drawUserLocationMarker();
        redrawDepartureMarker();
    }

    /**
     * Turns geocoder results into an address: a first result without location gets the pin
     * coordinates and is wrapped with origin "map", and an empty list yields a coordinates-only
     * address. Every address carries the request time for the outdated check in
     * onMapAddressGeocoded.
     */
    private static AddressBeforeCreating toAddress(GeoPosition position, GeocodeRequest request, ArrayList results)
            throws Exception {
        if (!results.isEmpty() && results.get(0) != null) {
            SuggestedAddress geocoded = (SuggestedAddress) results.get(0);
            if (geocoded != null && !geocoded.hasLocation()) {
                geocoded.setLatitude(position.getLatitude());
                geocoded.setLongitude(position.getLongitude());
            }
        }
        if (!results.isEmpty() && results.get(0) != null) {
            SuggestedAddress geocoded = (SuggestedAddress) results.get(0);
            if (geocoded != null && !geocoded.hasLocation()) {
                geocoded.setLatitude(position.getLatitude());
                geocoded.setLongitude(position.getLongitude());
            }
        }
        AddressBeforeCreating address;
        if (!results.isEmpty() && results.get(0) != null) {
            address = new AddressBeforeCreating((SuggestedAddress) results.get(0), "map");
        } else {
            address = new CoordinatesAddress(position);
        }
        address.setGeocodeStartTime(request.getRequestTime());
        return address;
    }

    /**
     * Ordered crew heading to the arrival: the crew marker (the order's crew, or the selected
     * one), then the order's arrival, else the draft's last point, else default coordinates when
     * no valid order crew is shown.
     */
    private void drawOrderedCrewAndArrivalMarkers() {
        AssignedCrew orderCrew = null;
        selectedListTab = null;
        List markers = new ArrayList<>();
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        AssignedCrew selectedCrew = orderManager.getSelectedCrew();
        AddressBeforeCreating finalAddress = orderManager.getOrderDraft().getLastPoint();
        AssignedCrew crew = order != null ? order.getActiveBid() : null;
        AddressItem arrival;
        if (order != null) {
            arrival = order.getArrivalAddress();
        } else {
            arrival = null;
        }
        if (orderManager.isCrewHidden()) {
            selectedCrew = null;
        } else {
            orderCrew = crew;
        }
        MapMarkerDescriptor crewMarker;
        if (orderCrew != null && orderCrew.isValid()) {
            crewMarker = CrewMarkerFactory.createMarkerForCrew(orderCrew, false);
            markers.add(crewMarker);
        } else if (selectedCrew != null && selectedCrew.isValid()) {
            crewMarker = CrewMarkerFactory.createMarkerForCrew(selectedCrew, false);
            markers.add(crewMarker);
        }
        MapMarkerDescriptor arrivalMarker;
        if (arrival != null && arrival.hasLocation()) {
            arrivalMarker = new MapMarkerDescriptor(arrival, false);
            markers.add(arrivalMarker);
        } else if (finalAddress == null || !finalAddress.hasLocation()) {
            if (orderCrew == null || !orderCrew.isValid()) {
                AddressBeforeCreating defaultAddress = new AddressBeforeCreating();
                setDefaultCoordinates(defaultAddress);
                markers.add(new MapMarkerDescriptor(defaultAddress, false));
            }
        } else {
            arrivalMarker = new MapMarkerDescriptor(finalAddress, false);
            markers.add(arrivalMarker);
        }
        if (StateRepository.getInstance().isThrottled()) {
            List<RoadEvent> mapObjects = StateRepository.getInstance().getOffers();
            if (!mapObjects.isEmpty()) {
                List mapObjectMarkers = CrewMarkerFactory.createSquadMarkers(mapObjects);
                if (!mapObjectMarkers.isEmpty()) {
                    markers.addAll(mapObjectMarkers);
                }
            }
        }
        if (!markers.isEmpty()) {
            clearAnimations();
            // Zooms only when needToUpdateCrewsFlag is set, then clears it so later refreshes keep
            // the camera.
            showMarkers(markers, needToUpdateCrewsFlag);
            needToUpdateCrewsFlag = false;
        }
        stopRefreshTimer();
    }

    /**
     * Disposes the geocode timer and nulls the field, so a repeated call does nothing.
     */
    protected void disposeGeocodeTimerSubscription() {
        Disposable subscription = geocodeTimerSubscription;
        if (subscription != null) {
            subscription.dispose();
            geocodeTimerSubscription = null;
        }
    }

    protected boolean isReady() {
        return isMapReady();
    }

    /**
     * The lock is released after 1500 ms through a new Handler; cancelCameraUnlock removes the
     * pending release.
     */
    protected void scheduleCameraUnlock() {
        delayRunnable = () -> unlockCamera();
        (delayHandler = new Handler()).postDelayed(delayRunnable, 1500L);
    }

    /**
     * Drawing and camera both wait for isMapReady and setInitialized; markers are drawn first,
     * then the camera is placed.
     */
    public void update() {
        if (isReady() && initialized) {
            if (markersDisplayingType != null) {
                DebugLogger.getInstance().debugMessage("MapViewBase", markersDisplayingType.toString());
            }
            updateMarkers();
            updateCameraPosition();
        }
    }

    /**
     * Implemented by each map provider subclass; animate chooses between an animated move and a
     * jump.
     */
    public abstract void moveMapToPoint(GeoPosition position, boolean animate);

    /** Every refresh tick redraws the markers of the current layer from fresh data. */
    protected void onRefreshTimer() {
        updateMarkers();
    }

    public abstract void moveMapToPointWithFlag(GeoPosition position, boolean animate);

    /**
     * Cancels each running animator, empties the list, and clears the subscriptions in
     * mapCompositeSubscription; CompositeDisposable.clear, unlike dispose, keeps the composite
     * usable for new ones.
     */
    public void clearAnimations() {
        List<ValueAnimator> animators = this.animators;
        if (animators != null && !animators.isEmpty()) {
            for (ValueAnimator animator : this.animators) {
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }
            }
            this.animators.clear();
        }
        if (mapCompositeSubscription.size() > 0) {
            mapCompositeSubscription.clear();
        }
    }

    /**
     * Disposes only a live timer and nulls the field, which lets startRefreshTimer create a new
     * one.
     */
    public void stopRefreshTimer() {
        Disposable subscription = this.refreshTimerSubscription;
        if (subscription != null && !subscription.isDisposed()) {
            this.refreshTimerSubscription.dispose();
            this.refreshTimerSubscription = null;
        }
    }

    public abstract void stopFollowing();

    public abstract void startRippleAnimation();

    /** Removes the ripple circles of startRippleAnimation. */
    protected abstract void stopRippleAnimation();

    /** Stops the camera animation in progress, and the slow zoom move with it. */
    public abstract void stopMapAnimation();

    public abstract void onMapPaused();

    public abstract GeoPosition toMapPoint(double x, double y);

    /**
     * Writes the coordinates into the order's active bid object itself, so later reads of it see
     * the new position.
     */
    protected void updateCrewPosition(double latitude, double longitude) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            AssignedCrew crew = order.getActiveBid();
            if (crew != null) {
                crew.setLatitude(latitude);
                crew.setLongitude(longitude);
            }
        }
    }

    /**
     * Draw dispatcher for the current layer; with no layer, crews and the user's location are
     * drawn by drawDefaultMarkers.
     */
    protected void updateMarkers() {
        MapLayer markersDisplayingType = this.markersDisplayingType;
        if (markersDisplayingType != null) {
            switch (markersDisplayingType) {
                case MAIN_SCREEN_CREWS:
                    drawMainScreenCrewsMarkers();
                    break;
                case PRE_SCREEN_CREWS:
                    drawPreScreenCrewsMarkers();
                    break;
                case RIPPLE_ANIMATION:
                    drawRippleAnimationMarkers();
                    break;
                case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                    drawDepartureWithCrewsMarkers();
                    break;
                case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                    drawOrderedCrewAndDepartureMarkers();
                    break;
                case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                    drawOrderedCrewAndArrivalMarkers();
                    break;
                case WORK_ADDRESS_WITH_ASSIGNED_TECH:
                    drawWorkAddressMarkers();
                    break;
                case SPECIAL_TRANSPORT_HISTORY:
                    drawJaldaToHistoryMarkers();
                    break;
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                    drawOrdersHistoryMarkers();
                    break;
                case CHAT:
                    drawUserLocationMarker();
                    break;
                case ORDER_EDIT:
                    drawOrderEditMarkers();
                    break;
                case DRIVER_LOCATION:
                    drawDriverLocationMarkers();
                    break;
                case STOPS_BUSES_ADDRESSES:
                    if (RouteManager.getInstance().isStopsSelectionActive()) {
                        drawStopsModeMarkers();
                        break;
                    }
                    drawSelectedRouteMarkers();
                    break;
                default:
                    break;
            }
        } else {
            selectedListTab = null;
            drawDefaultMarkers(LocationState.getInstance().getLocation());
        }
    }

    /**
     * Forwards a pre-screen action only on the PRE_SCREEN_CREWS layer.
     */
    protected void notifyPreScreenAction() {
        MapViewListener listener = this.listener;
        if (listener != null && markersDisplayingType == MapLayer.PRE_SCREEN_CREWS) {
            listener.onPreScreenAction();
        }
    }

    protected abstract void setMapCenter(GeoPosition position);

    /**
     * Puts the city center, or the default map center, into a point without coordinates.
     */
    protected void setDefaultCoordinates(BasePoint point) {
        if (point != null) {
            GeoPosition cityCenter = getCityCenter();
            if (cityCenter == null) {
                cityCenter = getMapCenter();
                // With neither a city centre nor a stored map centre the point keeps its values.
                if (cityCenter == null) {
                    return;
                }
            }
            point.setLatitude(cityCenter.getLatitude());
            point.setLongitude(cityCenter.getLongitude());
        }
    }

    /**
     * The stored balanced track wins over the route's own.
     */
    protected GeoPosition[] getBalancedTrackPoints(MapRouteDescriptor route) {
        MapRouteDescriptor balancedTrack = this.balancedTrack;
        if (balancedTrack != null && balancedTrack.getBalancedTrack() != null) {
            return this.balancedTrack.getBalancedTrack();
        }
        if (route != null) {
            return route.getBalancedTrack();
        }
        return null;
    }

    /**
     * Sets the marker scale, then: outside route mode, for types without custom icons, returns the
     * icon; otherwise draws the crew whose id equals the marker type, with no type in route mode.
     * null when no crew matches.
     */
    protected Bitmap getCrewBitmap(int state, float scale, MapMarkerDescriptor marker) {
        CrewType noType = null;
        if (marker != null) {
            marker.setScale(scale);
            boolean routeMode = RouteManager.getInstance().isRouteModeEnabled()
                    || RouteManager.getInstance().isStopsSelectionActive();
            CrewType crewType = CrewTypeProvider.getInstance().getCrewType(marker.getCrewTypeId());
            if (!routeMode && (crewType == null || !crewType.hasCustomIcons())) {
                return CrewMarkerFactory.createIconBitmap(marker.getIconId(), scale);
            }
            List<AssignedCrew> crews = CrewManager.getInstance().getAllCrews();
            if (crews != null && !crews.isEmpty()) {
                for (AssignedCrew crew : crews) {
                    if (crew != null && crew.getCrewId() == marker.getMarkerType().intValue()) {
                        return CrewMarkerFactory.createCrewBitmap(crew, !routeMode ? crewType : noType, scale);
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when any non-null marker has an equal marker type; example: ids [5, 7] and a marker of
     * type 7 give true.
     */
    protected boolean containsMarker(List<MapMarkerDescriptor> markers, MapMarkerDescriptor marker) {
        boolean result = false;
        if (markers != null && marker != null) {
            Iterator<MapMarkerDescriptor> iterator = markers.iterator();
            MapMarkerDescriptor current;
            do {
                if (!iterator.hasNext()) {
                    return result;
                }
                current = iterator.next();
            } while (current == null || current.getMarkerType() == null || !current.getMarkerType().equals(marker.getMarkerType()));
            result = true;
        }
        return result;
    }

    /**
     * Passed track followed by remaining track; example: 3 and 4 points give 7. When either part
     * is empty the remaining track alone is returned, which may be null or empty.
     */
    protected GeoPosition[] getFullCrewTrack(Order order) {
        if (order != null) {
            GeoPosition[] passedTrack = order.getPassedTrack(true);
            GeoPosition[] remainingTrack = order.getRemainingTrack();
            if (passedTrack != null && passedTrack.length > 0 && remainingTrack != null && remainingTrack.length > 0) {
                // Arrays.copyOf pads with nulls, which arraycopy then overwrites with the
                // remaining track.
                GeoPosition[] fullTrack = Arrays.copyOf(passedTrack, passedTrack.length + remainingTrack.length);
                System.arraycopy(remainingTrack, 0, fullTrack, passedTrack.length, remainingTrack.length);
                return fullTrack;
            }
            return remainingTrack;
        }
        return null;
    }

    public abstract void onGeocodingFinished(GeoPosition position);

    /**
     * Balanced points when present, else the raw track.
     */
    protected GeoPosition[] getTrackPoints(MapRouteDescriptor route) {
        if (route != null) {
            if (route.getBalancedTrack() != null && route.getBalancedTrack().length > 0) {
                return route.getBalancedTrack();
            }
            return route.getTrack();
        }
        return null;
    }

    /**
     * Without an order the ripple layer alone counts; with one it also needs exactly one arrival.
     */
    protected boolean isSingleArrivalRipple() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            MapLayer markersDisplayingType = this.markersDisplayingType;
            return markersDisplayingType != null && markersDisplayingType.equals(MapLayer.RIPPLE_ANIMATION);
        }
        List<AddressItem> arrivalAddresses = order.getArrivalAddresses();
        MapLayer markersDisplayingType = this.markersDisplayingType;
        return markersDisplayingType != null && markersDisplayingType.equals(MapLayer.RIPPLE_ANIMATION)
                && arrivalAddresses != null && arrivalAddresses.size() == 1;
    }

    public MapMarkerDescriptor createUserLocationMarker(Location location) {
        return new MapMarkerDescriptor(location);
    }

    /**
     * False without an order; true on either ordered-crew layer.
     */
    protected boolean isOrderedCrewMode() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        }
        MapLayer markersDisplayingType = this.markersDisplayingType;
        return markersDisplayingType == MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                || markersDisplayingType == MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
    }

    /**
     * The tag of the marker's first image view when it is an Integer, else null.
     */
    protected Integer getMarkerTag(MapMarkerDescriptor marker) {
        List<ImageView> imageViews;
        Object tag;
        if (marker != null && (imageViews = marker.getImageViews()) != null && imageViews.size() > 0) {
            tag = imageViews.get(0).getTag();
        } else {
            tag = null;
        }
        if (tag instanceof Integer) {
            return (Integer) tag;
        }
        return null;
    }

    protected boolean isLoadingComplete() {
        int total = totalMarkerCount;
        return total != 0 && loadedMarkerCount == total;
    }

    protected boolean isCrewNotOnTheWay() {
        return !OrderManager.getInstance().isCrewOnTheWay();
    }

    /**
     * By precedence the track shows outside the main-crews and ripple layers, and on any layer
     * once the order is accepted.
     */
    protected boolean shouldShowOrderTrack() {
        MapLayer markersDisplayingType = this.markersDisplayingType;
        return markersDisplayingType != MapLayer.MAIN_SCREEN_CREWS
                && markersDisplayingType != MapLayer.RIPPLE_ANIMATION || OrderManager.getInstance().isOrderAccepted();
    }

    /**
     * Inserts midpoints at random places until the track has at least 50 points.
     */
    protected GeoPosition[] insertMidpoints(GeoPosition[] track) {
        // One random midpoint per call, recursing until 50 points: a two-point track gets its
        // middle at index 1; longer ones split the segment after the random index, or the one
        // before it when the index is the last-but-one or later. Example: 2 points grow to 3, 4,
        // ... 50 over 48 calls.
        if (track != null && track.length > 1 && track.length < 50) {
            int index = RandomUtils.randomInt(1, track.length - 1);
            GeoPosition midpoint = null;
            GeoPosition[] extendedTrack = new GeoPosition[track.length + 1];
            int length = track.length;
            boolean insertAfter = false;
            GeoPosition from;
            GeoPosition to;
            if (length == 2) {
                from = track[0];
                to = track[1];
                if (from != null && from.isValid() && to != null && to.isValid()) {
                    midpoint = GeoMath.getMiddlePosition(from.getLatitude(), from.getLongitude(), to.getLatitude(),
                            to.getLongitude());
                }
            } else {
                int next = index + 1;
                if (next < track.length - 1) {
                    GeoPosition current = track[index];
                    GeoPosition following = track[next];
                    if (current != null && current.isValid() && following != null && following.isValid()) {
                        midpoint = GeoMath.getMiddlePosition(current.getLatitude(), current.getLongitude(),
                                following.getLatitude(), following.getLongitude());
                    }
                    insertAfter = true;
                } else {
                    from = track[index];
                    to = track[index - 1];
                    if (from != null && from.isValid() && to != null && to.isValid()) {
                        midpoint = GeoMath.getMiddlePosition(from.getLatitude(), from.getLongitude(),
                                to.getLatitude(), to.getLongitude());
                    }
                }
            }
            List points = new ArrayList<>(Arrays.asList(track));
            if (track.length == 2) {
                points.add(1, midpoint);
            } else {
                points.add(insertAfter ? index + 1 : index, midpoint);
            }
            points.toArray(extendedTrack);
            return insertMidpoints(extendedTrack);
        }
        return track;
    }

    /**
     * Linear search by marker type; null for a null id, a null or empty list, or no match.
     */
    protected MapMarkerDescriptor findMarkerById(Integer id, List<MapMarkerDescriptor> markers) {
        if (markers != null && !markers.isEmpty() && id != null) {
            for (MapMarkerDescriptor marker : markers) {
                if (marker == null) {
                    continue;
                }
                Integer markerId = marker.getMarkerType();
                if (markerId != null && markerId.equals(id)) {
                    return marker;
                }
            }
        }
        return null;
    }

    public void cancelPendingCrewSelection() {
        cancelCrewSelectionReset();
    }

    /**
     * Clears everything drawn and ends the position and crew-tap subscriptions and the geocode
     * timer; clear keeps the composite reusable, so init can subscribe again.
     */
    public void release() {
        clear(true);
        CompositeDisposable lifecycle = mapLifecycle;
        if (lifecycle != null) {
            lifecycle.clear();
        }
        disposeGeocodeTimerSubscription();
    }

    /**
     * Start target for the camera: the favourite screen uses the edited address unless
     * useCurrentPosition; the listed order and history layers return null; other layers use
     * getPositionForAddressType, but return null when the draft already has two or more points.
     */
    protected LatLng getInitialCameraPosition(boolean useCurrentPosition) {
        if (displayType == MapDisplayType.FAVORITE_ADDRESS) {
            AddressBeforeCreating editedAddress = SavedAddressesProvider.getInstance().getCurrentAddress();
            if (editedAddress != null && !useCurrentPosition) {
                return new LatLng(editedAddress.getLatitude(), editedAddress.getLongitude());
            }
            return getPositionForAddressType(useCurrentPosition);
        }
        MapLayer markersDisplayingType = this.markersDisplayingType;
        if (markersDisplayingType != MapLayer.SPECIAL_TRANSPORT_HISTORY
                && markersDisplayingType != MapLayer.ORDERS_HISTORY
                && markersDisplayingType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                && markersDisplayingType != MapLayer.RIPPLE_ANIMATION
                && markersDisplayingType != MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                && markersDisplayingType != MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                && markersDisplayingType != MapLayer.WORK_ADDRESS_WITH_ASSIGNED_TECH
                && markersDisplayingType != MapLayer.STOPS_BUSES_ADDRESSES) {
            if (markersDisplayingType != MapLayer.PRE_SCREEN_CREWS) {
                OrderDraft draft = OrderManager.getInstance().getOrderDraft();
                if (draft.getPoints() != null && draft.getPoints().size() > 1) {
                    return null;
                }
                return getPositionForAddressType(useCurrentPosition);
            }
            return getPositionForAddressType(useCurrentPosition);
        }
        return null;
    }

    /**
     * Re-enables markers 500 ms later through a new Handler.
     */
    protected void enableMarkersDelayed() {
        new Handler().postDelayed(() -> enableMarkers(), 500L);
    }

    public void stopMapPositionUpdates() {
        Disposable disposable = mapPositionDisposable;
        if (disposable != null && !disposable.isDisposed()) {
            mapPositionDisposable.dispose();
        }
    }

    /**
     * Order matters: colours, then the geocoding chain and its subscription (only when
     * shouldUseGeocoding was set), then the crew-tap subscription, then a new overlay.
     */
    public void init() {
        initTrackColors();
        if (shouldUseGeocoding) {
            initGeocoding();
            startMapPositionUpdates();
        }
        initCrewSelection();
        mapMarkerProvider = new ViewOverlay();
    }

    public abstract void zoomToMax();

    /**
     * Route colour at alpha 90, about 35% opacity, computed once.
     */
    protected int getAnimTrackBackgroundColor() {
        if (animTrackBackgroundColor == 0) {
            animTrackBackgroundColor = ColorUtils.setAlphaComponent(
                    getResources().getColor(ru.zenrenix.taxophone.R.color.route_color), 90);
        }
        return animTrackBackgroundColor;
    }

    /**
     * null without an order, without an active bid, or with an invalid one.
     */
    protected GeoPosition getAssignedCrewPosition() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return null;
        }
        AssignedCrew assignedCrew = order.getActiveBid();
        if (assignedCrew == null) {
            return null;
        }
        if (!assignedCrew.isValid()) {
            return null;
        }
        return new GeoPosition(assignedCrew.getLatitude(), assignedCrew.getLongitude());
    }

    public abstract GeoPosition getCurrentPosition();

    public abstract float getCurrentZoom();

    protected abstract LatLng getMapCurrentPoint();

    public MapSettings.MapProvider getMapType() {
        return mapType;
    }

    public MapLayer getMarkersDisplayingType() {
        return markersDisplayingType;
    }

    protected abstract GeoPosition getPinPosition();

    /**
     * Top margin plus the approximate pin height, each rounded to whole pixels.
     */
    protected int getPinViewTopMarginPx() {
        Resources resources = getResources();
        int dimenId;
        float margin;
        switch (displayType) {
            case FAVORITE_ADDRESS:
                {
                    int topMargin = pinTopMargin;
                    if (topMargin > 0) {
                        margin = topMargin;
                        break;
                    }
                    dimenId = ru.zenrenix.taxophone.R.dimen.favor_screen_position_pin_top_margin;
                    margin = resources.getDimension(dimenId);
                    break;
                }
            default:
                dimenId = ru.zenrenix.taxophone.R.dimen.pre_screen_position_pin_top_margin;
                margin = resources.getDimension(dimenId);
                break;
        }
        return Math.round(margin)
                + Math.round(resources.getDimension(ru.zenrenix.taxophone.R.dimen.pin_approximate_height));
    }

    /**
     * Accent-tinted selection background at its intrinsic size; null when the drawable is missing.
     */
    protected Bitmap getSelectionBitmap() {
        Drawable drawable = BitmapUtils.getTintedDrawable(
                ru.zenrenix.taxophone.R.drawable.ic_selected_crew_background,
                ru.zenrenix.taxophone.R.color.accent);
        if (drawable != null) {
            return BitmapUtils.drawableToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return null;
    }

    /**
     * Midpoint of the two pointers of the last touch event; example: (100, 200) and (300, 400)
     * give (200, 300). Other pointer counts give null, as does an IllegalArgumentException from
     * getX or getY.
     */
    protected Point getTouchEventMiddlePoint() {
        MotionEvent touchEvent = this.touchEvent;
        if (touchEvent != null && touchEvent.getPointerCount() == 2) {
            Point first = new Point();
            Point second = new Point();
            Point middle = new Point();
            try {
                MotionEvent event = this.touchEvent;
                first.x = (int) event.getX(0);
                first.y = (int) event.getY(0);
                second.x = (int) event.getX(1);
                int secondY = second.y = (int) event.getY(1);
                middle.x = (first.x + second.x) / 2;
                middle.y = (first.y + secondY) / 2;
                return middle;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    public Order2 getUpdatedOrderWorkCopy() {
        return updatedOrderWorkCopy;
    }

    /**
     * Puts position first. An invalid position leaves the track as it is, and an empty or null
     * track becomes a one-element array. Example: [B, C] with A gives [A, B, C].
     */
    protected GeoPosition[] prependPosition(GeoPosition[] track, GeoPosition position) {
        if (position != null && !position.isValid()) {
            return track;
        }
        if (track != null && track.length != 0) {
            GeoPosition[] result = new GeoPosition[track.length + 1];
            result[0] = position;
            System.arraycopy(track, 0, result, 1, track.length);
            return result;
        }
        return new GeoPosition[]{position};
    }

    /** Removes every marker and route from the map. */
    public void clearMapMarkers() {
        clear(true);
    }

    /**
     * zoomToMarkers asks the subclass to fit the camera to the list; callers also pass null or
     * empty lists.
     */
    protected abstract void showMarkers(List<MapMarkerDescriptor> markers, boolean zoomToMarkers);

    /** The departure moved: its ripple is drawn again at the new place. */
    protected void redrawDepartureMarker() {
        // Stopping first removes the old circles, so only the new ripple remains.
        stopRippleAnimation();
        startRippleAnimation();
    }

    /**
     * The selected arrival for ARRIVAL, the departure for NONE and both departure kinds; when that
     * has no location, the order's first route point is used if it has one.
     */
    public void moveToAddress(PinType addressType) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        AddressBeforeCreating address;
        switch (addressType) {
            case ARRIVAL:
                {
                    int arrivalIndex = OrderManager.getInstance().getSelectedArrivalIndex();
                    address = arrivalIndex != -1
                            ? OrderManager.getInstance().getOrderDraft().getPoints().get(arrivalIndex) : null;
                    break;
                }
            case NONE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
            case DEPARTURE:
                address = OrderManager.getInstance().getDepartureAddress();
                break;
            default:
                address = null;
                break;
        }
        if (address != null && address.hasLocation()) {
            moveMapToPoint(new GeoPosition(address), true);
        } else if (order != null && order.getFirstRoutePoint() != null && order.getFirstRoutePoint().hasLocation()) {
            moveMapToPoint(new GeoPosition(order.getFirstRoutePoint()), true);
        }
    }

    /**
     * True only on the three crew-picking layers, and only when the marker type equals the
     * preselected crew's id.
     */
    protected boolean isPreselectedCrewMarker(MapMarkerDescriptor marker) {
        MapLayer markersDisplayingType = this.markersDisplayingType;
        if (markersDisplayingType != MapLayer.MAIN_SCREEN_CREWS && markersDisplayingType != MapLayer.PRE_SCREEN_CREWS
                && markersDisplayingType != MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            return false;
        }
        if (marker == null) {
            return false;
        }
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        if (draft == null) {
            return false;
        }
        AssignedCrew preselectedCrew = draft.getPaymentType();
        if (preselectedCrew == null) {
            return false;
        }
        Integer markerId = marker.getMarkerType();
        if (markerId == null) {
            return false;
        }
        return preselectedCrew.getCrewId() == markerId.intValue();
    }

    /**
     * Records the request time in milliseconds.
     */
    public void markGeocodeRequest() {
        lastGeocodeMillis = System.currentTimeMillis();
    }

    protected abstract void fitPositionList(GeoPosition center, List<GeoPosition> positions);

    /**
     * A crew turned to its bearing: drawn from the crew itself when its type has custom icons,
     * otherwise the crew type's map icon (or the given default).
     */
    protected Bitmap createMarkerBitmap(int defaultIcon, float bearing, MapMarkerDescriptor marker) {
        // A marker type equal to a crew id selects that crew; the Integer is unboxed for the
        // comparison.
        List<AssignedCrew> crews = CrewManager.getInstance().getAllCrews();
        if (!useDefaultCrewIcons() && crews != null && marker.getMarkerType() != null) {
            for (AssignedCrew crew : crews) {
                if (crew != null && crew.getCrewId() == marker.getMarkerType()) {
                    return CrewMarkerFactory.renderCrewIcon(crew, getSelectedCrewGrewType(), bearing);
                }
            }
        }
        return BitmapUtils.rotateBitmapOrRandom(CrewType.getIcon(marker.getCrewTypeValue(defaultIcon)), bearing);
    }

    /** The map is laid out: what the layer needs is drawn. */
    @Override
    public void onReadyToShow() {
        update();
    }

    /** Layers where the client picks from the crews around the departure. */
    protected boolean isCrewsLayer() {
        return markersDisplayingType == MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                || markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS;
    }

    protected boolean isUserOrDepartureMarker(MapMarkerDescriptor marker) {
        if (marker == null) {
            return false;
        }
        Integer markerId = marker.getMarkerType();
        if (markerId == null) {
            return false;
        }
        return markerId.intValue() == -101 || markerId.intValue() == -100;
    }

    /**
     * Framing primitive used by the camera methods with a centre and the points to keep visible;
     * showPreliminaryRoute may pass a null centre.
     */
    protected abstract void fitBounds(GeoPosition center, GeoPosition[] positions);

    protected abstract boolean isMapReady();

    /**
     * Fits the preliminary route unless suppressAutoZoom; a missing centre is passed to fitBounds
     * as null.
     */
    public void showPreliminaryRoute() {
        OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
        if (info == null) {
            return;
        }
        GeoPosition[] track = info.getRoute();
        if (track != null && track.length > 0 && !suppressAutoZoom) {
            LatLng center = GeoUtils.findCenter(track);
            cameraTarget = center;
            fitBounds(center != null ? new GeoPosition(center.latitude, center.longitude) : null, track);
        }
    }

    /**
     * Whether this view's provider is the one configured in MapSettings.
     */
    public boolean isCurrentMapType() {
        return MapSettings.getInstance().getMapProvider() == getMapType();
    }

    public void enableCameraPositioning() {
        cameraPositioningEnabled = true;
    }

    /**
     * Example: value 250 becomes 50, then 150, and a long step gives 40 / 150 * 30 = 8. Values
     * over 100 end in 100 to 199; smaller ones are used as they are, so 50 gives 24.
     */
    protected int getAnimationStep(int value, boolean shortStep) {
        int base = shortStep ? 20 : 40;
        if (value > 100) {
            value -= value / 100 * 100;
            if (value < 100) {
                value += 100;
            }
        }
        return (int) ((double) base / value * 30.0);
    }

    public abstract void onMapResumed();

    /**
     * Returns 1 when the point lies beyond the maximums, -1 when below both minimums, else 0.
     */
    protected int compareBounds(double maxLatitude, double minLatitude, double maxLongitude, double minLongitude,
            double latitude, double longitude) {
        // Example with latitudes 10 to 20 and longitudes 30 to 40: (25, 35) gives 1, (5, 25) gives
        // -1, and (5, 35) gives 0 because only one coordinate is below its minimum.
        return !(latitude > maxLatitude) && !(longitude > maxLongitude)
                ? latitude < minLatitude && longitude < minLongitude ? -1 : 0 : 1;
    }

    /**
     * On the main crews layer always true; otherwise compares the distances from the departure
     * (the order's, else the draft's) to the first and last track points. False without a located
     * departure or with fewer than two points.
     */
    protected boolean isTrackStartCloserToDeparture(GeoPosition[] track) {
        if (track != null && track.length > 1) {
            if (markersDisplayingType == MapLayer.MAIN_SCREEN_CREWS) {
                return true;
            }
            Order order = OrderManager.getInstance().getCurrentOrder();
            BasePoint departurePoint;
            GeoPosition first;
            GeoPosition last;
            if (order != null) {
                AddressItem departure = order.getFirstRoutePoint();
                departurePoint = departure;
                if (departurePoint == null || !departure.hasLocation()) {
                    return false;
                }
                first = track[0];
                last = track[track.length - 1];
            } else {
                OrderDraft draft = OrderManager.getInstance().getOrderDraft();
                if (draft == null) {
                    return false;
                }
                AddressBeforeCreating departure = draft.getFirstPoint();
                departurePoint = departure;
                if (departurePoint == null || !departure.hasLocation()) {
                    return false;
                }
                first = track[0];
                last = track[track.length - 1];
            }
            return isFirstCloser(departurePoint, first, last);
        }
        return false;
    }

    /**
     * Lets update() draw and place the camera from now on.
     */
    public void setInitialized() {
        initialized = true;
    }

    /**
     * The refresh timer is stopped when the view leaves the window, before the superclass
     * handling.
     */
    @Override
    protected void onDetachedFromWindow() {
        stopRefreshTimer();
        super.onDetachedFromWindow();
    }

    /**
     * On the first layout the camera is placed unless the last position is restored, and the state
     * always moves on, so later layouts do nothing here.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (initiatingState.equals(InitiatingState.FIRST_INITIATING)) {
            if (!AppSettings.getInstance().isRestoreLastPosition()) {
                updateCameraPosition();
            }
            initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
        }
    }

    /**
     * An order uses its own route switch and the draft its own; the history layers always allow
     * the route.
     */
    protected boolean isRouteEnabled() {
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            return OrderManager.getInstance().isOrderRouteEnabled();
        }
        MapLayer markersDisplayingType = this.markersDisplayingType;
        if (markersDisplayingType != MapLayer.SPECIAL_TRANSPORT_HISTORY
                && markersDisplayingType != MapLayer.ORDERS_HISTORY
                && markersDisplayingType != MapLayer.ORDERS_HISTORY_DETAIL) {
            return OrderManager.getInstance().isDraftRouteEnabled();
        }
        return true;
    }

    /**
     * True needs one of the two permissions, outside crews-only and tech modes.
     */
    public boolean canGeocode() {
        boolean crewsOnlyMode = CrewTypeProvider.getInstance().isCrewsOnlyMode();
        boolean techMode = CrewTypeProvider.getInstance().isTechMode();
        return !crewsOnlyMode && !techMode && (canGeocodeFromCurrentPosition || canGeocodeFromMapPosition);
    }

    /**
     * Compares the marker type with the active bid's crew id; no order or bid gives false.
     */
    protected boolean isOrderCrewMarker(MapMarkerDescriptor marker) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return false;
        }
        AssignedCrew crew = order.getActiveBid();
        if (crew == null) {
            return false;
        }
        return marker != null && marker.getMarkerType().intValue() == crew.getCrewId();
    }

    /**
     * Default icons unless the relevant crew type has custom icons.
     */
    protected boolean useDefaultCrewIcons() {
        CrewType selectedCrewGrewType = getSelectedCrewGrewType();
        return selectedCrewGrewType == null || !selectedCrewGrewType.hasCustomIcons();
    }

    /**
     * The current time is shifted by TimeManager's hours offset before the range check.
     */
    protected boolean isNowBetween(Date from, Date to) {
        return DateUtils.isBetween(TimeManager.getInstance().subtractHoursOffset(new Date()), from, to);
    }

    /**
     * Adds midpoints to a track whose longest segment is more than twice the average one.
     */
    protected GeoPosition[] balanceTrack(GeoPosition[] track) {
        // Example: an average of 200 and a maximum of 500 give 2.5, so densifyTrack runs with 200.
        // When every segment is zero the average is 0 and 0 / 0 is NaN, which fails the test and
        // leaves the track unchanged.
        if (track != null && track.length > 1) {
            Pair<Integer, Integer> stats = getSegmentDistanceStats(track);
            int averageDistance = stats.first.intValue();
            if ((double) stats.second.intValue() / averageDistance > 2.0) {
                List<GeoPosition> points = densifyTrack(new ArrayList<>(Arrays.asList(track)), averageDistance);
                if (points != null && !points.isEmpty()) {
                    track = points.toArray(new GeoPosition[points.size()]);
                }
            }
        }
        return track;
    }

    public void setAddressTypeToSelectByMoving(PinType addressTypeToSelectByMoving) {
        this.addressTypeToSelectByMoving = addressTypeToSelectByMoving;
    }

    /**
     * Midpoints first, then balancing, then thinning by reduceTrackPoints, stored as the route's
     * balanced track; System.gc only requests a collection.
     */
    protected void setBalancedOrderTrack(MapRouteDescriptor route) {
        if (route != null) {
            GeoPosition[] track = insertMidpoints(removeNullPositions(route.getTrack()));
            GeoPosition[] balanced = balanceTrack(track);
            if (track != null && balanced != null && track.length != balanced.length) {
                route.setBalancedTrack(balanced);
            }
            route.setBalancedTrack(reduceTrackPoints(balanced));
            System.gc();
        }
    }

    /**
     * For order tracks: when the full crew track is missing, the assigned crew's position is put
     * first; a balanced track is stored only when none is stored yet and balancing added points.
     */
    protected void setBalancedTrack(MapRouteDescriptor route) {
        GeoPosition[] track = insertMidpoints(removeNullPositions(route.getTrack()));
        GeoPosition crewPosition;
        if (hasFullCrewTrack()) {
            crewPosition = null;
        } else {
            crewPosition = getAssignedCrewPosition();
        }
        if (crewPosition != null) {
            GeoPosition[] trackWithCrew = prependPosition(track, crewPosition);
            MapRouteDescriptor balancedTrack = this.balancedTrack;
            if (balancedTrack == null || balancedTrack.getBalancedTrack() == null) {
                GeoPosition[] balanced = balanceTrack(trackWithCrew);
                if (trackWithCrew != null && balanced != null && trackWithCrew.length != balanced.length) {
                    route.setBalancedTrack(reduceTrackPoints(balanced));
                }
            }
        } else {
            MapRouteDescriptor balancedTrack = this.balancedTrack;
            if (balancedTrack == null || balancedTrack.getBalancedTrack() == null) {
                GeoPosition[] balanced = balanceTrack(track);
                if (track != null && balanced != null && track.length != balanced.length) {
                    route.setBalancedTrack(reduceTrackPoints(balanced));
                }
            }
        }
        System.gc();
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    public void setCanGeocodeFromCurrentPosition(boolean canGeocode) {
        canGeocodeFromCurrentPosition = canGeocode;
    }

    public void setCanGeocodeFromMapPosition(boolean canGeocode) {
        canGeocodeFromMapPosition = canGeocode;
    }

    public void setDisplayType(MapDisplayType displayType) {
        this.displayType = displayType;
    }

    public void setFavoriteEditListener(FavoriteEditListener favoriteEditListener) {
        this.favoriteEditListener = favoriteEditListener;
    }

    public void setListener(MapViewListener listener) {
        this.listener = listener;
    }

    public void setMapInitialPosition(GeoPosition mapInitialPosition) {
        this.mapInitialPosition = mapInitialPosition;
    }

    public void setMapType(MapSettings.MapProvider mapType) {
        this.mapType = mapType;
    }

    public void setMapVisible(boolean visible) {
        mapVisible = visible;
    }

    /**
     * Keeps the previous layer for moveCameraForRippleAnimation.
     */
    public void setMarkersDisplayingType(MapLayer markersDisplayingType) {
        previousMarkersDisplayingType = this.markersDisplayingType;
        this.markersDisplayingType = markersDisplayingType;
    }

    public void setNeedCheckAllPointVisible(boolean needCheckAllPointVisible) {
        this.needCheckAllPointVisible = needCheckAllPointVisible;
    }

    /**
     * One-shot: false skips the camera update after the next geocoded address only.
     */
    public void setNeedToAnimateAfterGeocoding(boolean needToAnimate) {
        needToAnimateAfterGeocodingFlag = needToAnimate;
    }

    public void setNeedToUpdateCrews(boolean needToUpdateCrews) {
        needToUpdateCrewsFlag = needToUpdateCrews;
    }

    public void setPinTopMargin(int pinTopMargin) {
        this.pinTopMargin = pinTopMargin;
    }

    public void setSelectedListTab(CrewTab selectedListTab) {
        this.selectedListTab = selectedListTab;
    }

    public void setShouldUseCoordinatesCorrection(boolean shouldUseCoordinatesCorrection) {
        this.shouldUseCoordinatesCorrection = shouldUseCoordinatesCorrection;
    }

    public void setShouldUseGeocoding(boolean shouldUseGeocoding) {
        this.shouldUseGeocoding = shouldUseGeocoding;
    }

    public void setTouchedByUser(boolean touchedByUser) {
        this.touchedByUser = touchedByUser;
    }

    public void setUpdatedOrderWorkCopy(Order2 updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    public abstract void setZoom(float zoom);

    public abstract void clear(boolean full);

    protected boolean isOrderCrew(int crewId) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        boolean result = false;
        if (order != null) {
            AssignedCrew crew = order.getActiveBid();
            if (crew == null) {
                crew = OrderManager.getInstance().getSelectedCrew();
            }
            if (crew != null && crew.getCrewId() == crewId) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Default markers when no layer is set: crews and addresses unless OrderManager is active,
     * plus the user's location; with neither, nothing is drawn and the previous markers stay.
     */
    public void drawDefaultMarkers(Location location) {
        boolean jaldaToMode = OrderManager.getInstance().isActive();
        AssignedCrew noCrew = null;
        List<AssignedCrew> crews;
        if (!jaldaToMode) {
            crews = CrewManager.getInstance().getCrewsForMap();
        } else {
            crews = null;
        }
        List markers;
        if (crews != null && !crews.isEmpty()) {
            AssignedCrew preselectedCrew = OrderManager.getInstance().getOrderDraft().getPaymentType();
            boolean crewPreselected = OrderManager.getInstance().isCrewPreselected();
            markers = CrewMarkerFactory.createMarkersWithPositions(crews, getAddresses(), crewPreselected ? preselectedCrew : noCrew,
                    true);
        } else {
            markers = new ArrayList<>();
        }
        if (location != null) {
            markers.add(createUserLocationMarker(location));
        }
        if (!markers.isEmpty()) {
            clearAnimations();
            showMarkers(markers, false);
        }
    }

    /**
     * True only when the user has touched the map and route mode is on.
     */
    protected boolean isTouchedInRouteMode() {
        return touchedByUser && RouteManager.getInstance().isRouteModeEnabled();
    }

    /**
     * Subscribes only when there is no subscription or the last one is disposed; each new one is
     * added to mapLifecycle so release ends it.
     */
    public void startMapPositionUpdates() {
        if (mapPositionObservable != null) {
            Disposable disposable = mapPositionDisposable;
            if (disposable == null || disposable.isDisposed()) {
                Disposable newDisposable = mapPositionDisposable = mapPositionObservable.subscribe(
                        address -> onMapAddressGeocoded(address), e -> onMapAddressError(e));
                mapLifecycle.add(newDisposable);
            }
        }
    }

    /**
     * Each call adds a new subscription; init calls it once.
     */
    protected void initCrewSelection() {
        Disposable disposable = crewsObservable.filter(marker -> isCrewSelectionAllowed(marker))
                .subscribe(marker -> onCrewMarkerSelected(marker), e -> logCrewSelectionError(e));
        mapLifecycle.add(disposable);
    }

    /**
     * Same source type, icon and exact coordinates (Double.compare), regardless of marker type.
     */
    protected boolean isSameMarker(MapMarkerDescriptor first, MapMarkerDescriptor second) {
        boolean result = false;
        if (first != null && second != null) {
            if (first.getSourceType() != second.getSourceType()) {
                return false;
            }
            if (first.getIconId() != second.getIconId()) {
                return false;
            }
            LatLng firstPosition = first.getPosition();
            LatLng secondPosition = second.getPosition();
            if (firstPosition != null && secondPosition != null
                    && Double.compare(firstPosition.latitude, secondPosition.latitude) == 0
                    && Double.compare(firstPosition.longitude, secondPosition.longitude) == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds a marker view from the descriptor's layout. With scaleIcons, images are scaled to
     * 0.65 for positive marker types and for -100 and -103, and to 0.5 for -101; others keep their
     * size.
     */
    protected MarkerCustomView createMarkerView(MapMarkerDescriptor marker, boolean scaleIcons) {
        MarkerCustomView markerView = new MarkerCustomView(getContext());
        markerView.setRootViewLayoutResource(marker.getLayoutResId());
        if (scaleIcons) {
            List<ImageView> imageViews = marker.getImageViews();
            if (imageViews != null && !imageViews.isEmpty()) {
                for (ImageView view : imageViews) {
                    if (view != null) {
                        if (marker.getMarkerType().intValue() > 0 || marker.getMarkerType().intValue() == -100
                                || marker.getMarkerType().intValue() == -103) {
                            view.setScaleX(0.65F);
                            view.setScaleY(0.65F);
                            continue;
                        }
                        if (marker.getMarkerType().intValue() == -101) {
                            view.setScaleX(0.5F);
                            view.setScaleY(0.5F);
                        }
                    }
                }
                markerView.setImageViewDrawable(imageViews);
            }
        } else {
            markerView.setImageViewDrawable(marker.getImageViews());
        }
        markerView.inflateRootView();
        markerView.onReadyToShow();
        return markerView;
    }

    protected abstract void updateRouteVisibility(boolean visible);

    /**
     * Disposes a live markers subscription and nulls the field.
     */
    protected void disposeMarkersSubscription() {
        Disposable subscription = this.markersSubscription;
        if (subscription != null && !subscription.isDisposed()) {
            this.markersSubscription.dispose();
            this.markersSubscription = null;
        }
    }

    /**
     * Removes a pending camera unlock; the lock itself stays as it is.
     */
    protected void cancelCameraUnlock() {
        Handler handler = this.delayHandler;
        if (handler != null) {
            Runnable runnable = this.delayRunnable;
            if (runnable != null) {
                handler.removeCallbacks(runnable);
                this.delayHandler = null;
                this.delayRunnable = null;
            }
        }
    }

    public void initMapView() {
        init();
    }

    /** Undoes everything the map has drawn and subscribed to. */
    public void onDestroyMap() {
        // Timer first, then position updates, animators and the pending unlock, and last release,
        // which clears the map.
        stopRefreshTimer();
        stopMapPositionUpdates();
        cancelAnimators();
        release();
    }

    /** Stops running marker animations and the pending camera unlock. */
    public void cancelAnimators() {
        clearAnimations();
        cancelCameraUnlock();
    }

    /**
     * The subclass resumes its map before update draws.
     */
    public void onResumeMap() {
        onMapResumed();
        update();
    }

    /**
     * The refresh timer stops before the subclass pauses.
     */
    public void onPauseMap() {
        stopRefreshTimer();
        onMapPaused();
    }

    public void onStartMap() {
        startMapPositionUpdates();
    }

    /**
     * Mirrors onStartMap and also stops the refresh timer.
     */
    public void onStopMap() {
        stopMapPositionUpdates();
        stopRefreshTimer();
    }

    /**
     * Stops the camera animation and removes the pending unlock.
     */
    public void stopCameraUpdates() {
        stopMapAnimation();
        cancelCameraUnlock();
    }

    /** Moves the camera back to where the current layer starts; before the map exists its first drawing places it. */
    public void restoreCamera() {
        if (getCurrentPosition() == null) {
            return;
        }
        // A null start target leaves the camera where it is.
        LatLng start = getInitialCameraPosition(false);
        if (start != null) {
            moveMapToPoint(new GeoPosition(start.latitude, start.longitude), false);
        }
    }

    /** The next drawing positions the camera as on the first one. */
    public void resetCamera() {
        initiatingState = InitiatingState.FIRST_INITIATING;
        cameraPositioningEnabled = true;
    }

    /** Shows the order's crew when it has a position, otherwise the address the pin stands for. */
    public void moveToCrewOrDeparture(PinType addressType) {
        GeoPosition crewPosition = getAssignedCrewPosition();
        if (crewPosition != null) {
            moveMapToPoint(crewPosition, true);
        } else {
            moveToAddress(addressType);
        }
    }

    /**
     * Records the time and sets the flag that stops the ordered-crew camera methods from moving
     * the camera.
     */
    public void markUserInteraction() {
        lastUserInteractionMillis = System.currentTimeMillis();
        userInteracted = true;
    }

    /** Lets both the current position and the map position be geocoded again. */
    public void allowGeocoding() {
        canGeocodeFromCurrentPosition = true;
        canGeocodeFromMapPosition = true;
    }

    /**
     * Disposes a running geocode and its timer, and clears the shared geocoding flag even when
     * nothing ran.
     */
    public void cancelGeocoding() {
        Disposable subscription = geocodeSubscription;
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        geocodeSubscription = null;
        disposeGeocodeTimerSubscription();
        MapServiceHelper.getInstance().setGeocoding(false);
    }

    /** Crews are drawn again on the next update. */
    public void showCrewMarkers() {
        // Re-enables markers and requests a crew zoom, then redraws at once.
        markersEnabled = true;
        needToUpdateCrewsFlag = true;
        updateMarkers();
    }

    /** The next crews drawing fits the camera to all of them. */
    public void showAllCrews() {
        zoomOnNextMarkersDraw = true;
    }

    public void showMarkers() {
        updateMarkers();
    }

    /** A layer change: markers are held back for a moment so the old ones do not flash. */
    public void prepareMarkersLayer() {
        // Cancels animations and hides markers for 500 ms.
        clearAnimations();
        markersEnabled = false;
        enableMarkersDelayed();
    }

    public void cancelMapTimeout() {
        cancelCameraUnlock();
        stopRefreshTimer();
    }

    /** A locked map has dropped its routes (and, while locked, its markers). */
    public void setMapLocked(boolean locked) {
        // clear(locked): locking clears fully, unlocking calls clear(false).
        mapLocked = locked;
        clear(locked);
    }

    public boolean isMapLocked() {
        return mapLocked;
    }

    public void setGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Without gestures the touches stop here and never reach the map.
        return !gesturesEnabled || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // As in onInterceptTouchEvent, returning true with gestures disabled consumes the touch
        // here.
        return !gesturesEnabled || super.onTouchEvent(event);
    }

    public int getBottomPadding() {
        return bottomPadding;
    }

    public boolean getShouldUseCoordinatesCorrection() {
        return shouldUseCoordinatesCorrection;
    }

    /**
     * Screen modes: FAVORITE_ADDRESS stores geocoded addresses as the saved address, UPDATE_ORDER
     * stores them in the order work copy, and the others store them in the draft.
     */
    public enum MapDisplayType {
        CREATE_ORDER,
        FAVORITE_ADDRESS,
        UPDATE_ORDER
    }

    /**
     * Callbacks to the hosting screen: geocoding start and finish, the debounced map position,
     * applied and selected addresses, city changes, crew taps and pre-screen actions.
     */
    public interface MapViewListener {
        void onMapMoved();

        void onAddressApplied();

        void onMapPositionChanged(GeoPosition position);

        void onPreScreenAction();

        void onGeocodingFinished();

        void onCrewMarkerSelected(MapMarkerDescriptor marker);

        void onGeocodingStarted();

        void onCityChanged(City city);

        void onAddressSelected();

        void onCrewsUpdated();
    }
}
