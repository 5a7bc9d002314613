/*
 * Builds MapMarkerDescriptor objects for crews, stops, road events, route points and routes, each
 * with a layout, position, marker type and either ImageViews or a rendered bitmap as its icon.
 * Crew icon ids come from a chain: a fallback from the current crew type or the current order,
 * then resolveIconId swaps in the crew group's own map icon when the client's crew-group filter
 * allows it. Headings come from the crew's angle, from the bearing of its first two key points, or
 * from a random angle. All views are created on the application context.
 */
package app.map.markers;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import order.OrderManager;

import app.crew.CrewManager;
import app.map.MapSettings;
import app.order3.Order;
import app.util.GeoUtils;
import app.crew5.AssignedCrew;
import app.crew5.KeyPoint;
import clientinfo.ClientInfoRepository;
import crew.ClientCrewTypes;
import mapmarkers.BusMarkerView;
import order_map.GeoPosition;
import order_map.MapMarkerDescriptor;
import order_map.MapRouteDescriptor;
import order_map.TimestampedMarker;
import velvadex.RoadEvent;
import velvadex.RoadEventType;
import routes.RouteManager;
import transit.Route;
import transit.Stop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;

/**
 * Provides map markers creating.
 */
public class CrewMarkerFactory {

    /** Returns comparator ordering markers by the date of their first key point. */
    public static Comparator<MapMarkerDescriptor> comparator() {
        // Markers whose key-point queue is empty sort as if their first point were now; see
        // compareMarkers.
        return (o1, o2) -> CrewMarkerFactory.compareMarkers(o1, o2);
    }

    /** Returns default crew icon id. */
    public static int defaultIcon() {
        // Same value as getVehicleCrewType: the current crew type's map icon, or 1.
        return getVehicleCrewType();
    }

    /** Creates icons [selected_background + icon] for selected crew marker. */
    private static void addCrewIcon(MapMarkerDescriptor marker, int crewTypeIcon, boolean selected, float angle) {
        // Selected markers get two views, the accent-tinted selection background added first and
        // the crew icon second; unselected markers get only the icon.
        final List<ImageView> imageViews = new ArrayList<>();
        if (selected) {
            final ImageView selectionView = new ImageView(TaxophoneApplication.instance());
            selectionView.setLayoutParams(createCenteredParams());
            selectionView.setAdjustViewBounds(true);
            selectionView.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_selected_crew_background));
            imageViews.add(selectionView);
        }

        final Bitmap iconBitmap = CrewType.getIcon(crewTypeIcon);
        // Each marker gets freshly created ImageViews; no view is shared between markers.
        final ImageView markerView = new ImageView(TaxophoneApplication.instance());
        markerView.setLayoutParams(createCenteredParams());
        markerView.setAdjustViewBounds(true);
        markerView.setScaleType(ImageView.ScaleType.CENTER);
        markerView.setImageBitmap(BitmapUtils.rotateBitmapOrRandom(iconBitmap, angle));

        imageViews.add(markerView);
        // Focus follows the selection flag, so a marker rebuilt with selected false loses its
        // focus.
        marker.setFocused(selected);
        marker.setImageViews(imageViews);
    }

    /** Adds the road event type icon to the marker. */
    private static void addSquadIcon(MapMarkerDescriptor marker, RoadEvent roadEvent) {
        // A missing event, marker or event type leaves the marker untouched.
        if (roadEvent == null || marker == null || roadEvent.getType() == null) {
            return;
        }
        final List<ImageView> imageViews = new ArrayList<>();
        final Bitmap iconBitmap = RoadEventType.getBitmap(roadEvent.getType().getId());
        // If no bitmap exists for the event type id, the marker keeps whatever image views it
        // already had.
        if (iconBitmap != null) {
            final ImageView markerView = new ImageView(TaxophoneApplication.instance());
            markerView.setLayoutParams(createCenteredParams());
            markerView.setScaleType(ImageView.ScaleType.CENTER);
            markerView.setAdjustViewBounds(true);
            markerView.setImageBitmap(iconBitmap);

            imageViews.add(markerView);
            marker.setImageViews(imageViews);
        }
    }

    /** Creates crew icon [taxi_view] for selected crew marker. */
    private static void addTaxiIcon(MapMarkerDescriptor marker, AssignedCrew crewInfo, float angle) {
        final List<ImageView> imageViews = new ArrayList<>();

        // Render icon from crew data
        final Bitmap iconBitmap = renderCrewIcon(crewInfo, null, angle);

        // Wrap icon to main layout
        final ImageView markerView = new ImageView(TaxophoneApplication.instance());
        markerView.setLayoutParams(createCenteredParams());
        markerView.setAdjustViewBounds(true);
        markerView.setScaleType(ImageView.ScaleType.CENTER);
        // The rendered bitmap already carries the heading, so no rotation is applied here, unlike
        // in addCrewIcon.
        markerView.setImageBitmap(iconBitmap);

        imageViews.add(markerView);
        marker.setImageViews(imageViews);
    }

    /** Adds icon to marker. */
    private static void addStatusIcon(MapMarkerDescriptor marker, boolean isDeparture) {
        if (marker != null) {
            final List<ImageView> imageViews = new ArrayList<>();
            // A true flag gives the legend pin and false a plain pin; any earlier image views on
            // the marker are replaced.
            imageViews.add(isDeparture ? PinViewFactory.createLegendPinView() : PinViewFactory.createPlainPinView());
            marker.setImageViews(imageViews);
        }
    }

    /**
     * @return LayoutParams fixed for wrapping.
     */
    private static FrameLayout.LayoutParams createCenteredParams() {
        // Wrap-content size centred in the parent, so each icon keeps its own size and all layers
        // share one centre.
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
    }

    /** Returns map icon of the crew type of the current order's crew. */
    private static int resolveCrewTypeIcon() {
        // Walks current order, its active bid, the bid's crew group id and the stored crew types;
        // any missing link, a zero group id, no matching type or a non-positive icon falls through
        // to getVehicleCrewType().
        final Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            final AssignedCrew crew = order.getActiveBid();
            if (crew != null) {
                final int typeId = crew.getCrewGroupId();
                if (typeId != 0) {
                    // Reads the stored crew types, not the current state that
                    // resolveSelectedCrewIcon and createMarkerFromCrew read.
                    final ClientCrewTypes crewTypes = app.crew.CrewManager.getInstance().getStoredState();
                    if (crewTypes != null) {
                        final List<CrewType> crewTypeList = crewTypes.getCrewTypes();
                        if (crewTypeList != null && !crewTypeList.isEmpty()) {
                            for (CrewType type : crewTypeList) {
                                // The first matching type with a positive icon wins; a match with
                                // icon 0 keeps scanning the rest of the list.
                                if (type != null && type.getTypeId() == typeId) {
                                    final int iconId = type.getCrewMapIcon();
                                    if (iconId > 0) {
                                        return iconId;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return getVehicleCrewType();
    }

    /** Returns map icon of the crew type matching the current order. */
    private static int resolveSelectedCrewIcon() {
        // Matches crew types against currentOrder.getPassengers() and returns the first match's
        // map icon as is, even when it is 0 or negative; without an order, a type list or a match
        // it returns defaultIcon().
        final Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            final ClientCrewTypes crewTypes = CrewManager.getInstance().getCurrentState();
            if (crewTypes != null) {
                final List<CrewType> crewTypeList = crewTypes.getCrewTypes();
                if (crewTypeList != null) {
                    final int orderTypeId = currentOrder.getPassengers();
                    for (CrewType type : crewTypeList) {
                        if (type.getTypeId() == orderTypeId) {
                            return type.getCrewMapIcon();
                        }
                    }
                }
            }
        }
        return defaultIcon();
    }

    /** Returns map icon of the current crew type, or 1 if there is none. */
    private static int getVehicleCrewType() {
        final CrewType currentCrewType = CrewManager.getInstance().getCurrentCrewType();
        final int defaultValue = 1;
        // Placeholder crew types and types whose map icon is 0 or less also fall back to 1.
        if (currentCrewType != null && !(currentCrewType instanceof PlaceholderCrewType) && currentCrewType.getCrewMapIcon() > 0) {
            return currentCrewType.getCrewMapIcon();
        } else {
            return defaultValue;
        }
    }

    /** Draws crew icon with angle. */
    public static Bitmap renderCrewIcon(AssignedCrew crewInfo, CrewType crewType, float angle) {
        // The marker view is built off-screen; all setters run before onReadyToShow so it is drawn
        // with angle, crew data and crew type in place, and viewToBitmap then snapshots it.
        // crewType may be null, as addTaxiIcon passes.
        final BusMarkerView markerView = new BusMarkerView(TaxophoneApplication.instance());
        markerView.setAngle(angle);
        markerView.setCrewInfo(crewInfo);
        markerView.setCrewType(crewType);
        markerView.onReadyToShow();

        return BitmapUtils.viewToBitmap(markerView);
    }

    /** Returns crew icon by type and settings applied. */
    private static int resolveIconId(int iconId, AssignedCrew crewInfo) {
        // The filter applies only when the current client has crew-group filtering switched on;
        // otherwise it stays null and any found icon is accepted.
        final ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        final List<Integer> filter = currentClient != null && currentClient.isUseCrewGroupsFilter()
                ? currentClient.getCrewGroupsFilter()
                : null;
        if (crewInfo != null) {
            final ClientCrewTypes crewTypes = app.crew.CrewManager.getInstance().getStoredState();
            if (crewTypes != null) {
                final List<CrewType> crewTypeList = crewTypes.getCrewTypes();
                if (crewTypeList != null && !crewTypeList.isEmpty()) {
                    for (CrewType type : crewTypeList) {
                        // Only the first type with the crew's group id is considered; if its map
                        // icon is not in the filter, iconId keeps the caller's fallback and the
                        // search still stops. Example: fallback 8, group icon 5 and filter [3, 4]
                        // give 8; a null filter gives 5.
                        if (type != null && type.getTypeId() == crewInfo.getCrewGroupId()) {
                            final int newCrewId = type.getCrewMapIcon();
                            if (filter == null || filter.contains(newCrewId)) {
                                iconId = newCrewId;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return iconId;
    }

    /** Creates AssignedCrew markers from list. The result is never null. */
    public static ArrayList<MapMarkerDescriptor> createCrewMarkers(List<AssignedCrew> crewInfoList) {
        final ArrayList<MapMarkerDescriptor> resultList = new ArrayList<>();
        // Each crew becomes one marker whose marker type is the crew id; the result keeps the
        // input order.
        for (AssignedCrew crew : crewInfoList) {
            final MapMarkerDescriptor markerDescriptor = new MapMarkerDescriptor();
            markerDescriptor.setLayoutResId(R.layout.layout_available_crew_marker_view);
            markerDescriptor.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            markerDescriptor.setMarkerType(crew.getCrewId());
            markerDescriptor.setState(crew.getState());
            markerDescriptor.setCrewTypeId(crew.getCrewGroupId());
            // Icon chain: order-based fallback, replaced by the group icon in resolveIconId, then
            // mapped through getCrewTypeValue; never selected, random heading.
            addCrewIcon(markerDescriptor, markerDescriptor.getCrewTypeValue(resolveIconId(resolveCrewTypeIcon(), crew)), false, BitmapUtils.randomAngle());
            resultList.add(markerDescriptor);
        }

        return resultList;
    }

    public static ArrayList<MapMarkerDescriptor> createCrewMarkersHighlighted(List<AssignedCrew> crewInfoList, AssignedCrew selected) {
        final ArrayList<MapMarkerDescriptor> resultList = new ArrayList<>();
        // Iterates a copy of the input, so changes to the caller's list during the loop do not
        // reach it; null entries are skipped.
        final List<AssignedCrew> crewInfoListThreadSafe = new CopyOnWriteArrayList<>(crewInfoList);
        for (AssignedCrew crew : crewInfoListThreadSafe) {
            if (crew == null) continue;
            final MapMarkerDescriptor markerDescriptor = new MapMarkerDescriptor();
            markerDescriptor.setLayoutResId(R.layout.layout_available_crew_marker_view);
            markerDescriptor.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            markerDescriptor.setMarkerType(crew.getCrewId());
            // Unlike createCrewMarkers, no crew state is set on these markers.
            markerDescriptor.setCrewTypeId(crew.getCrewGroupId());

            // Selection is by crew id equality, so a different object with the same id still
            // counts as selected.
            final boolean isCrewSelected = selected != null && (crew.getCrewId() == selected.getCrewId());
            addCrewIcon(markerDescriptor, markerDescriptor.getCrewTypeValue(resolveIconId(resolveCrewTypeIcon(), crew)), isCrewSelected, BitmapUtils.randomAngle());

            resultList.add(markerDescriptor);
        }

        return resultList;
    }

    /** Creates markers for stops that have coordinates. */
    public static ArrayList<MapMarkerDescriptor> createOrderMarkers(List<Stop> stopPlaces, boolean isFullTracking) {
        final ArrayList<MapMarkerDescriptor> resultList = new ArrayList<>();
        if (stopPlaces != null && !stopPlaces.isEmpty()) {
            for (Stop stop : stopPlaces) {
                // Stops without coordinates are skipped, so the result can be shorter than the
                // input.
                if (stop == null || !stop.hasCoordinates())
                    continue;

                // The marker receives the stop's coordinates, the tracking flag and the stop id;
                // the same flag picks the legend or plain pin below.
                final MapMarkerDescriptor markerDescriptor = new TimestampedMarker(stop.getLat(), stop.getLon(), isFullTracking, stop.getStopId());
                markerDescriptor.setLayoutResId(R.layout.layout_available_crew_marker_view);
                // Every stop marker gets the fixed marker type -108 instead of a crew id.
                markerDescriptor.setMarkerType(-108);

                addStatusIcon(markerDescriptor, isFullTracking);

                resultList.add(markerDescriptor);
            }
        }

        return resultList;
    }

    /** Creates icon for {@link AssignedCrew}. */
    public static MapMarkerDescriptor createMarker(AssignedCrew crewInfo) {
        if (crewInfo == null)
            return null;

        final MapMarkerDescriptor markerDescriptor = new MapMarkerDescriptor();
        markerDescriptor.setLayoutResId(R.layout.layout_available_crew_marker_view);
        markerDescriptor.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
        // A crew id of 0 falls back to the rating truncated to int, so a rating of 4.7 gives
        // marker type 4.
        markerDescriptor.setMarkerType(crewInfo.getCrewId() != 0 ? crewInfo.getCrewId() : (int) crewInfo.getRating());
        markerDescriptor.setCrewTypeId(crewInfo.getCrewGroupId());

        // Icon 8 is the fallback when the crew's group icon is missing or filtered out; an angle
        // of -1 means no heading and is replaced by a random one.
        addCrewIcon(markerDescriptor, resolveIconId(8, crewInfo), false,
                crewInfo.getAngle() != -1 ? crewInfo.getAngle() : BitmapUtils.randomAngle());

        // Key points are attached so comparator() can order this marker by its first point's date.
        markerDescriptor.setKeyPoints(crewInfo.getRouteQueue());

        return markerDescriptor;
    }

    /** Crew type map icon, scaled by the marker's zoom factor. */
    public static Bitmap createIconBitmap(int iconId, float scale) {
        // The raw icon goes through scaled(), so a scale of 1, or of 0 or less, returns it
        // unscaled.
        return scaled(CrewType.getIcon(iconId), scale);
    }

    /** Crew drawn along its heading (a random one when unknown), scaled by the marker's zoom factor. */
    public static Bitmap createCrewBitmap(AssignedCrew crew, CrewType crewType, float scale) {
        // An angle of -1 marks an unknown heading.
        final float angle = crew.getAngle() != -1 ? crew.getAngle() : BitmapUtils.randomAngle();
        return scaled(renderCrewIcon(crew, crewType, angle), scale);
    }

    private static Bitmap scaled(Bitmap bitmap, float scale) {
        // Null bitmaps, non-positive scales and scale 1 return the input bitmap itself.
        if (bitmap == null || scale <= 0f || scale == 1f) {
            return bitmap;
        }
        // Each side is rounded and clamped to at least 1 pixel: a 40-pixel side at scale 1.5
        // becomes 60, while at 0.01 it rounds to 0 and is raised to 1.
        return BitmapUtils.scaleBitmap(bitmap, Math.max(1, Math.round(bitmap.getHeight() * scale)),
                Math.max(1, Math.round(bitmap.getWidth() * scale)));
    }

    /** Creates icon for {@link AssignedCrew}. Resolves correct icon. */
    public static MapMarkerDescriptor createMarkerForCrew(AssignedCrew crewInfo, boolean selected) {
        if (crewInfo == null)
            return null;

        final MapMarkerDescriptor markerDescriptor = new MapMarkerDescriptor();
        markerDescriptor.setLayoutResId(R.layout.layout_available_crew_marker_view);
        markerDescriptor.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
        markerDescriptor.setMarkerType(crewInfo.getCrewId());
        markerDescriptor.setCrewTypeId(crewInfo.getCrewGroupId());

        // The icon comes from the current order through resolveSelectedCrewIcon, not from this
        // crew's group, and the heading is always random.
        addCrewIcon(markerDescriptor, resolveSelectedCrewIcon(), selected, BitmapUtils.randomAngle());
        markerDescriptor.setKeyPoints(crewInfo.getRouteQueue());

        return markerDescriptor;
    }

    /** Creates markers for crews and for list of positions. */
    public static ArrayList<MapMarkerDescriptor> createMarkersWithPositions(List<AssignedCrew> crewInfs, List<LocatedCrewType> positions, AssignedCrew selectedCrew, boolean showCrewIcons) {
        final ArrayList<MapMarkerDescriptor> markers = new ArrayList<>();
        final OrderManager orderBuilder = OrderManager.getInstance();
        if (crewInfs != null) {
            for (AssignedCrew crew : crewInfs) {
                final MapMarkerDescriptor markerDescriptor = new MapMarkerDescriptor();
                markerDescriptor.setLayoutResId(R.layout.layout_available_crew_marker_view);
                markerDescriptor.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
                markerDescriptor.setKeyPoints(crew.getRouteQueue());
                markerDescriptor.setMarkerType(crew.getCrewId());
                markerDescriptor.setState(crew.getState());
                markerDescriptor.setCrewTypeId(crew.getCrewGroupId());

                final boolean isCrewSelected = selectedCrew != null && (crew.getCrewId() == selectedCrew.getCrewId());
                // Crew icons here start from the current crew type's icon rather than from the
                // current order's crew.
                addCrewIcon(markerDescriptor, markerDescriptor.getCrewTypeValue(resolveIconId(getVehicleCrewType(), crew)), isCrewSelected, BitmapUtils.randomAngle());

                markers.add(markerDescriptor);
            }
        }
        if (positions != null) {
            for (LocatedCrewType location : positions) {
                // Route points lacking an address or a location are skipped.
                if (location == null || location.position == null || !location.position.hasLocation()) {
                    continue;
                }

                // Only points of type 1 get the priced-stop flag and tariff count, and only when
                // the order has priced stops: such a point with 3 tariffs gets true and 3, any
                // other point false and 0.
                MapMarkerDescriptor markerDescriptor = new MapMarkerDescriptor(location.position, location.type, showCrewIcons,
                                                                               location.type == 1 && orderBuilder.hasPricedStops(),
                                                                               location.type == 1 && orderBuilder.hasPricedStops()
                                                                                       ? orderBuilder.getTariffCount()
                                                                                       : 0);
                // Only type 0 points can be dragged, and only when MapSettings allows it.
                if (location.type == 0) {
                    markerDescriptor.setDraggable(MapSettings.getInstance().isAllowed(true));
                }

                markers.add(markerDescriptor);
            }
        }

        return markers;
    }

    /** Creates icons for {@link AssignedCrew} as bitmap. */
    public static ArrayList<MapMarkerDescriptor> createMarkersWithTaxi(List<AssignedCrew> crewInfs) {
        final ArrayList<MapMarkerDescriptor> markers = new ArrayList<>();
        // Null or empty input gives an empty list.
        if (crewInfs == null || crewInfs.isEmpty()) {
            return markers;
        }

        for (AssignedCrew crew : crewInfs) {
            MapMarkerDescriptor markerDescriptor = new MapMarkerDescriptor();
            markerDescriptor.setLayoutResId(R.layout.layout_available_crew_marker_view);
            markerDescriptor.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            markerDescriptor.setKeyPoints(crew.getRouteQueue());
            markerDescriptor.setMarkerType(crew.getCrewId());
            markerDescriptor.setState(crew.getState());
            markerDescriptor.setCrewTypeId(crew.getCrewGroupId());

            // Heading is the bearing from the first to the second key point, or random when there
            // are fewer than two valid points.
            addTaxiIcon(markerDescriptor, crew, distanceBetweenFirstTwo(crew.getRouteQueue()));

            markers.add(markerDescriptor);
        }

        return markers;
    }

    private static int compareMarkers(final MapMarkerDescriptor descriptor1, final MapMarkerDescriptor descriptor2) {
        // peek() reads without removing, so sorting leaves the queues intact; both empty cases
        // share one now, so two markers without key points compare equal.
        final KeyPoint firstPoint = descriptor1.getKeyPoints().peek();
        final KeyPoint secondPoint = descriptor2.getKeyPoints().peek();

        final Date now = new Date();
        final Date firstDate = firstPoint != null ? firstPoint.getDate() : now;
        final Date secondDate = secondPoint != null ? secondPoint.getDate() : now;

        return firstDate.compareTo(secondDate);
    }

    /**
     * Calculates bearing between first and second points in queue
     *
     * @param keyPoints queue with points
     *
     * @return bearing, or a random angle if it can't be calculated
     */
    private static float distanceBetweenFirstTwo(Queue<KeyPoint> keyPoints) {
        // calculate rotation angle
        if (keyPoints != null && keyPoints.size() >= 2) {
            // get first 2 points
            final List<KeyPoint> rearPoints = new ArrayList<>(keyPoints);
            // The first two points are read from a list copy, leaving the queue itself untouched.
            final KeyPoint a = rearPoints.get(0);
            final KeyPoint b = rearPoints.get(1);
            // Both points must exist and be valid; otherwise the caller gets a random angle.
            if (a != null && a.isValid() && b != null && b.isValid()) {
                final GeoUtils geoUtils = new GeoUtils();
                return geoUtils.bearingBetween(a.getLatLng(), b.getLatLng());
            }
        }
        return BitmapUtils.randomAngle();
    }

    /** Creates markers for road events. */
    public static ArrayList<MapMarkerDescriptor> createSquadMarkers(List<RoadEvent> roadEventList) {
        final ArrayList<MapMarkerDescriptor> markers = new ArrayList<>();
        if (roadEventList != null && !roadEventList.isEmpty()) {
            for (RoadEvent event : roadEventList) {
                if (event != null) {
                    MapMarkerDescriptor markerDescriptor = new MapMarkerDescriptor();
                    // Timing fields are always copied, while the position stays unset when the
                    // event has no coordinates.
                    markerDescriptor.setTimeoutMillis(event.getTimeoutMillis());
                    markerDescriptor.setStartTime(event.getStartTime());
                    markerDescriptor.setEndTime(event.getEndTime());
                    markerDescriptor.setLayoutResId(R.layout.layout_available_crew_marker_view);

                    final GeoPosition geoPosition = event.getPosition();
                    if (geoPosition != null && geoPosition.hasCoordinates()) {
                        markerDescriptor.setPosition(new LatLng(geoPosition.getLatitude(), geoPosition.getLongitude()));
                    }

                    // Every road-event marker gets the fixed marker type -105.
                    markerDescriptor.setMarkerType(-105);

                    // If the event has no type or no icon bitmap, the marker is still added,
                    // without image views from this call.
                    addSquadIcon(markerDescriptor, event);

                    markers.add(markerDescriptor);
                }
            }
        }

        return markers;
    }

    public static MapMarkerDescriptor createRouteMarker(final GeoPosition[] route, final String routeChosen, final int routeChosenColor) {
        // The line colour always comes from the route_color resource; routeChosenColor is used
        // only as the marker type below.
        final MapRouteDescriptor descriptor = new MapRouteDescriptor(route, routeChosen,
                ContextCompat.getColor(TaxophoneApplication.instance(), R.color.route_color));
        // Callers pass the route kind here (-104 order route, -106 passed track, -107 remaining
        // track, -109 bus route); the map views tell routes apart by it.
        descriptor.setMarkerType(routeChosenColor);
        return descriptor;
    }

    public static ArrayList<MapMarkerDescriptor> createMarkersWithTariff(final List<AssignedCrew> crewInfs) {
        final ArrayList<MapMarkerDescriptor> markers = new ArrayList<>();
        if (crewInfs == null || crewInfs.isEmpty()) {
            return markers;
        }

        for (AssignedCrew crew : crewInfs) {
            MapMarkerDescriptor markerDescriptor = new MapMarkerDescriptor();
            markerDescriptor.setLayoutResId(R.layout.layout_available_crew_marker_view);
            markerDescriptor.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            markerDescriptor.setKeyPoints(crew.getRouteQueue());
            markerDescriptor.setMarkerType(crew.getCrewId());
            markerDescriptor.setState(crew.getState());
            markerDescriptor.setCrewTypeId(crew.getCrewGroupId());
            // Unlike createMarkersWithTaxi, these markers are animated and get the route number.
            markerDescriptor.setAnimated(true);

            // When the crew's route is found and named, its trimmed name is written into the
            // passed crew object before addTaxiIcon, so the crew already holds it when
            // renderCrewIcon receives it.
            if (crew.getRouteId() != null) {
                final Route route = RouteManager.getInstance().getRoute(crew.getRouteId());
                if (route != null && route.getName() != null && !route.getName().isEmpty()) {
                    crew.setRouteNumber(route.getName().trim());
                }
            }

            addTaxiIcon(markerDescriptor, crew, distanceBetweenFirstTwo(crew.getRouteQueue()));
            markers.add(markerDescriptor);
        }

        return markers;
    }

    /** Creates icon for {@link LocatedCrewType}. */
    public static MapMarkerDescriptor createMarkerFromPosition(LocatedCrewType located) {
        // Passes the position as is, even without a location; both flags are false and the order's
        // tariff count is always supplied.
        return located != null ? new MapMarkerDescriptor(located.position, located.type, false, false, OrderManager.getInstance().getTariffCount()) : null;
    }

    public static MapMarkerDescriptor createMarkerFromPositionChecked(LocatedCrewType located) {
        // Same as createMarkerFromPosition but returns null when the position is missing or has no
        // location.
        return located != null && located.position != null && located.position.hasLocation() ? new MapMarkerDescriptor(located.position, located.type, false, false, OrderManager.getInstance().getTariffCount()) : null;
    }

    public static MapMarkerDescriptor createMarkerFromCrew(AssignedCrew crew) {
        if (crew == null) {
            return null;
        }

        // Starts from the raw group id as the icon id and replaces it with the map icon of a
        // matching type from the current crew state.
        int crewTypeId = crew.getCrewGroupId();
        final MapMarkerDescriptor markerDescriptor = new MapMarkerDescriptor();
        markerDescriptor.setLayoutResId(R.layout.layout_available_crew_marker_view);
        markerDescriptor.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
        markerDescriptor.setMarkerType(crew.getCrewId());
        markerDescriptor.setCrewTypeId(crew.getCrewGroupId());

        final ClientCrewTypes profileCrewTypes = app.crew.CrewManager.getInstance().getCurrentState();
        if (profileCrewTypes != null) {
            final List<CrewType> crewTypes = profileCrewTypes.getCrewTypes();
            if (crewTypes != null && !crewTypes.isEmpty()) {
                for (CrewType type : crewTypes) {
                    // There is no break, so if several types share the id, the last one wins.
                    if (type.getTypeId() == crew.getCrewGroupId()) {
                        crewTypeId = type.getCrewMapIcon();
                    }
                }
            }
        }

        // Neither the client's crew-group filter nor selection applies here; the heading is
        // random.
        addCrewIcon(markerDescriptor, crewTypeId, false, BitmapUtils.randomAngle());

        markerDescriptor.setKeyPoints(crew.getRouteQueue());

        return markerDescriptor;
    }
}
