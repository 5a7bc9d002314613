/*
 * Holds one order as the client sees it. A constructor copies a server state response into fields,
 * and the other methods derive answers from that snapshot: which lifecycle group the state string
 * falls in, whether the order can be cancelled, arrival texts, and map geometry for the route, the
 * crew's track and crew markers. The static methods return fixed lists of state strings, and
 * isAwaitingPayment, isCompleted and isDepartureRouteHidden test membership in them. Crew and
 * client locations, crew ids, assigned crews, available and pending crews are not filled from the
 * response; they are set afterwards, and OrderStore carries some of them across refreshes. Orders
 * sort with non-preorders before preorders, then by time.
 */
package app.order3;

import android.location.Location;
import android.text.TextUtils;

import app.address2.AddressItem;

import app.rx.schedulers.DebugLogger;

import app.order4.RequirementState;

import app.session.SessionManager;

import app.time.TimeManager;

import app.util.DateUtils2;

import app.crew5.AssignedCrew;
import app.crew5.CrewTrack;
import app.crew5.KeyPoint;

import catalog.Option;

import clientinfo.ClientInfoRepository;

import geo.Point2;

import app.timezone.DriverTrack;

import order_map.GeoPosition;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class Order implements OrderEntity, Comparable<Order> {

    private long id;
    private long price;
    private long timestamp;
    private int count;
    private int ordersCount;
    private int passengers;
    private int queueNumber;
    private int waitMinutes;
    private int clientId;
    private double distance;
    private double fare;
    private double rate;

    private boolean preorder;
    private boolean urgent;
    private boolean active;
    private boolean fromCorporate;
    private boolean shared;
    private boolean bonusApplied;
    private boolean confirmed;
    private boolean autoAccepted;
    private boolean pendingConfirm;
    private boolean extrasEnabled;
    private boolean fixedRoute;
    /**
     * Starts true for every new order, but OrderStore.refreshOrders overwrites it for each order
     * with OrderManager's isOrderChanged result.
     */
    private boolean visible = true;
    private boolean valid;

    private String state;
    private String cancelReason;
    private String passenger;
    private String zone;
    private String plannedTime;
    private String crewArrival;
    private String orderTime;
    private String vtmKey;
    private String comment;
    private String abortReason;
    private String clientName;
    private String crewPhone;
    private String extraInfo;
    private String paymentMethod;
    private String tripType;
    private String currency;
    private String scheduleDate;

    /**
     * -1 is the marker for "no employee id in the response"; isUnassigned treats -1 together with
     * a null cancelReason as the unassigned case.
     */
    private int stateCode = -1;

    private Location clientLocation;
    private Location crewLocation;

    private GeoPosition selectedCrew;
    private GeoPosition[] assignedCrews;

    private DriverTrack track;
    private Feedback feedback;

    /**
     * Starts as an empty list, but the response constructor replaces it with the response's
     * address list, so route methods below still guard against null.
     */
    private List<AddressItem> routePoints = new ArrayList<>();
    private List<AssignedCrew> offers;
    private List<OrderWaypoint> waypoints;
    private List<RequirementState> options;
    private List<Requirement> requirements;
    /**
     * Starts non-null so addCrewId and hasCrewId can call contains without a null check;
     * setCrewIds refills this same list instead of replacing it.
     */
    private List<Integer> crewIds = new ArrayList<>();
    private List<GeoPosition> availableCrewsList;
    private List<GeoPosition> pendingCrewsList;
    private List<FiscalOperation> fiscalOperations;
    /**
     * The crew attached to the order; null means none, which makes hasBid and isCrewAssigned
     * false, getCrewId 0 and canCancel false.
     */
    private AssignedCrew bid;

    private Option tariff;
    private CrewTrack crewTrack;
    private OrderForStateResponse.Ownership ownership;
    private OrdersHistoryItem.PaySystem paySystem;

    /**
     * Used by OrderStore.createOrderIfMissing for a placeholder: state stays null, stateCode -1,
     * routePoints an empty list and every flag false except visible.
     */
    public Order() {

    }

    /**
     * Several fields take response values with different names, and the accessors getFlightNumber,
     * getFinishDate, getPhoneToDial and getCrewGroupId read those fields back. The response's bill
     * must be non-null, since getBill() is dereferenced without a check.
     */
    public Order(OrderForStateResponse item) {
        this();
        this.id = item.getOrderId();
        this.crewArrival = item.getSourceTime();
        this.orderTime = item.getCreateTime();
        this.plannedTime = item.getSourceTime();
        this.preorder = item.isPrior();
        this.urgent = item.isReallyPrior();
        this.active = item.isTaxophoneOrder();
        this.vtmKey = item.getVtmKey();
        // Math.round gives the nearest whole value, while fare keeps the exact sum: a sum of 149.5
        // stores price 150 and fare 149.5.
        this.price = Math.round(item.getBill().getSum());
        this.distance = item.getBill().getTripDistance();
        this.comment = item.getComment();
        this.state = item.getState();
        this.abortReason = item.getAbortReason();
        this.routePoints = item.getAddresses();
        this.passengers = item.getCrewGroup();
        // The crew info is wrapped only when present, so a response without crew info leaves bid
        // null.
        this.bid = item.getCrewInfo() == null ? null : new AssignedCrew(item.getCrewInfo());
        this.waitMinutes = item.getPriorToCurrentBeforeMinutes();
        this.clientName = item.getFlightNumber();
        this.feedback = item.getFeedback();
        this.options = item.getAttributeValues();
        this.crewPhone = item.getClientName();
        this.extraInfo = item.getClientType();
        this.clientId = item.getClientId();
        this.crewTrack = item.getCrewTrack();
        this.zone = item.getFinishTimeIso8601();
        this.count = item.getChatClientUnreadMessagesCount();
        this.timestamp = item.getChatDriverMaxReadMessageId();
        this.fromCorporate = item.isClientCanChatWithDriver();
        this.track = item.getStateType();
        this.fare = item.getBill().getSum();
        this.fixedRoute = item.getBill().isFixedRoute();
        this.shared = item.getBill().isShared();
        this.paymentMethod = item.getPhoneToDial();
        this.tripType = item.getSourceTimeIso8601();
        // Without auto payment, paySystem stays null and isCardPayment and the other pay-system
        // checks all return false.
        if (item.getAutoPayment() != null) this.paySystem = item.getAutoPayment().getPaySystem();
        this.bonusApplied = item.isUseCancelOrderPenalty();
        this.confirmed = item.isSourceTimeCalculatedByRoute();
        this.ownership = item.getOwnership();

        // The employee id is a boxed value, and unboxing null would throw; when it is absent,
        // stateCode keeps -1.
        if (item.getEmployeeId() != null) {
            this.stateCode = item.getEmployeeId();
        }

        // When the employee name is absent, cancelReason stays null, which isUnassigned needs
        // alongside stateCode -1.
        if (item.getEmployeeName() != null) {
            this.cancelReason = item.getEmployeeName();
        }

        this.currency = item.getCustomer();
        this.ordersCount = item.getOrdersCount();
        this.extrasEnabled = item.isPrize();
        this.passenger = item.getPassenger();
        this.valid = item.isValid();
        this.offers = item.getAuctionDrivers();
        this.queueNumber = item.getFreeWaitingTime();
        this.rate = item.getWaitingMinuteCost();
        this.scheduleDate = item.getWaitingStartTime();
        this.fiscalOperations = item.getFiscalOperations();
    }

    @Override
    public long getId() {
        return id;
    }

    public long getPrice() {
        return price;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Option getTariff() {
        return tariff;
    }

    public String getPassenger() {
        return passenger;
    }

    public void setTariff(Option tariff) {
        this.tariff = tariff;
    }

    /**
     * Each call builds a fresh list through an anonymous ArrayList with an instance initializer
     * and wraps it read-only, so add or remove throws UnsupportedOperationException. Membership
     * tests on these lists are exact and case-sensitive, unlike the equalsIgnoreCase check in
     * canCancel.
     */
    public static List<String> workflowStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("in_queue");
            add("crew_assigned");
            add("moving_to_source_address");
            add("crew_at_place");
            add("client_inside");
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
        }});
    }

    public static List<String> waitingStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
            add("crew_assigned");
            add("waiting_confirm");
            add("driver_refused");
        }});
    }

    public static List<String> newStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
        }});
    }

    public static List<String> availableStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("crew_assigned");
            add("in_queue");
            add("crew_at_place");
            add("moving_to_source_address");
            add("client_inside");
        }});
    }

    public static List<String> cancellableStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("crew_assigned");
            add("in_queue");
            add("crew_at_place");
            add("client_inside");
            add("moving_to_source_address");
        }});
    }

    public static List<String> queueStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
            add("crew_assigned");
            add("crew_at_place");
            add("moving_to_source_address");
            add("crew_at_place");
            add("client_inside");
        }});
    }

    /**
     * isAwaitingPayment and isCompleted test against this list; it includes calc_completed and
     * pay_type_defined but not finished.
     */
    public static List<String> payableStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("crew_assigned");
            add("in_queue");
            add("crew_at_place");
            add("client_inside");
            add("calc_completed");
            add("moving_to_source_address");
            add("pay_type_defined");
        }});
    }

    public static List<String> refusableStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("new");
            add("in_queue");
            add("crew_assigned");
            add("crew_at_place");
            add("waiting_confirm");
            add("driver_refused");
        }});
    }

    /**
     * isDepartureRouteHidden uses this list: a crew track is drawn only while the state is one of
     * these five.
     */
    public static List<String> movingStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("crew_assigned");
            add("crew_at_place");
            add("moving_to_source_address");
            add("client_inside");
            add("in_queue");
        }});
    }

    /**
     * This list overlaps payableStates in crew_at_place, client_inside, calc_completed and
     * pay_type_defined, so isCompleted is true only for finished, aborted and driver_refused.
     */
    public static List<String> completedStates() {
        return Collections.unmodifiableList(new ArrayList<String>() {{
            add("crew_at_place");
            add("client_inside");
            add("calc_completed");
            add("pay_type_defined");
            add("finished");
            add("aborted");
            add("driver_refused");
        }});
    }

    public List<OrderWaypoint> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(List<OrderWaypoint> waypoints) {
        this.waypoints = waypoints;
    }

    public void setRoutePoints(List<AddressItem> points) {
        this.routePoints = points;
    }

    public List<AddressItem> getRoutePoints() {
        return routePoints;
    }

    /**
     * Returns null, not an empty list, when there are no route points. Otherwise it returns a new
     * list holding an AddressItem built from each non-null point that passes hasLocation2, and
     * that list may itself be empty.
     */
    public List<AddressItem> getActiveRoutePoints() {
        if (routePoints == null || routePoints.isEmpty())
            return null;

        List<AddressItem> activeRoutePoints = new ArrayList<>();

        for (AddressItem point : routePoints) {
            if (point != null && point.hasLocation2())
                activeRoutePoints.add(new AddressItem(point));
        }

        return activeRoutePoints;
    }

    /**
     * Drops the first and last point and returns the stored objects in between: A,B,C,D gives B,C.
     * Two or fewer points give an empty list, never null.
     */
    public List<AddressItem> getMiddleRoutePoints() {
        ArrayList<AddressItem> middlePoints = new ArrayList<>();

        if (routePoints == null || routePoints.size() <= 2)
            return middlePoints;

        for (int i = 1, size = routePoints.size(); i < size - 1; i++) {
            middlePoints.add(routePoints.get(i));
        }
        return middlePoints;
    }

    /**
     * Null entries are skipped rather than counted as undone. A null or empty route returns false,
     * so only a non-empty route whose non-null points all pass hasLocation returns true.
     */
    public boolean isAllRoutePointsDone() {
        if (routePoints != null && !routePoints.isEmpty()) {
            for (AddressItem point : routePoints) {
                if (point != null && !point.hasLocation())
                    return false;
            }
            return true;
        }
        return false;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String getState() {
        return state;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public boolean isPreorder() {
        return preorder;
    }

    public String getPlannedTime() {
        return plannedTime;
    }

    /**
     * Only preorders can be overdue. The planned time is parsed as yyyyMMddHHmmss and shifted by
     * TimeManager's hours offset, then moved back by waitMinutes. For example, a planned 12:00
     * with waitMinutes 15 turns overdue once the device clock passes 11:45.
     */
    public boolean isOverdue() {
        if (!preorder)
            return false;

        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // must not be shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        try {
            if (getPlannedTime() != null) {
                Date plannedTime = sdf.parse(getPlannedTime());

                plannedTime = TimeManager.getInstance().subtractHoursOffset(plannedTime);

                Calendar warningMarkerTime = Calendar.getInstance();
                warningMarkerTime.setTime(plannedTime);
                warningMarkerTime.add(Calendar.MINUTE, waitMinutes * -1);

                Calendar now = Calendar.getInstance();

                return now.after(warningMarkerTime);
            }
        } catch (ParseException ex) {
            // An unparseable planned time is logged, and the method falls through to false.
            DebugLogger.getInstance().logException(ex);
        }

        return false;
    }

    public String getZone() {
        return zone;
    }

    public int getPassengers() {
        return passengers;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public int getStateCode() {
        return stateCode;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public List<RequirementState> getOptions() {
        return options;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isTaxophoneOrder() {
        return active;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public String getCrewArrival() {
        return crewArrival;
    }

    /**
     * The parsed arrival is compared with the device time shifted by applyHoursOffset, and whole
     * minutes are truncated. For example, 150 s ahead is 150000 ms, which exceeds 60000 and gives
     * 2 minutes. A difference of one minute or less, including a time already past, gives the
     * "now" text. Returns null when crewArrival is empty.
     */
    public String getArrivalText() {
        if (!TextUtils.isEmpty(crewArrival)) {
            Date date = DateUtils2.parseDate(crewArrival);
            long msDiff = date.getTime() - TimeManager.getInstance().applyHoursOffset(new Date()).getTime();
            if (msDiff > 60 * 1000) {
                long minutes = msDiff / (60 * 1000);
                return TaxophoneApplication.instance().getString(R.string.time_minutes_approximately, minutes);
            } else {
                return TaxophoneApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);
            }
        }
        return null;
    }

    /**
     * The same computation as getArrivalText, but based on plannedTime.
     */
    public String getPlannedArrivalText() {
        if (!TextUtils.isEmpty(plannedTime)) {
            Date date = DateUtils2.parseDate(plannedTime);
            long msDiff = date.getTime() - TimeManager.getInstance().applyHoursOffset(new Date()).getTime();
            if (msDiff > 60 * 1000) {
                long minutes = msDiff / (60 * 1000);
                return TaxophoneApplication.instance().getString(R.string.time_minutes_approximately, minutes);
            } else {
                return TaxophoneApplication.instance().getString(R.string.available_crews_time_to_arrive_now_2);
            }
        }
        return null;
    }

    /**
     * True when the arrival is less than a minute ahead or already past.
     */
    public boolean isArrivingSoon() {
        Date date = DateUtils2.parseDate(crewArrival);
        long msDiff = date.getTime() - TimeManager.getInstance().applyHoursOffset(new Date()).getTime();
        return msDiff < 60 * 1000;
    }

    public GeoPosition[] getAssignedCrews() {
        return assignedCrews;
    }

    public void setAssignedCrews(GeoPosition[] crewLocations) {
        this.assignedCrews = crewLocations;
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    public boolean isExtrasEnabled() {
        return extrasEnabled;
    }

    public AssignedCrew getActiveBid() {
        // For a new order, the crew is exposed only if canCancel holds (server API 1.12 or later,
        // preorder and crew present). So a new non-preorder returns null, and any other state,
        // including a null state, returns bid as is.
        if (state != null && state.equalsIgnoreCase("new")) {
            if (canCancel()) return this.bid;
            else return null;
        }
        return this.bid;
    }

    /**
     * Returns the crew only while the state is new (ignoring case); in every other state it
     * returns null.
     */
    public AssignedCrew getBidIfNew() {
        if (state != null && state.equalsIgnoreCase("new"))
            return this.bid;
        return null;
    }

    public List<Integer> getCrewIds() {
        return crewIds;
    }

    /**
     * The caller's list is copied into this order's own list, so later changes to the argument are
     * not seen here. A null or empty argument leaves the list empty.
     */
    public void setCrewIds(List<Integer> crewIds) {
        if (this.crewIds == null) {
            this.crewIds = new ArrayList<>();
        } else {
            this.crewIds.clear();
        }

        if (crewIds != null && !crewIds.isEmpty())
            this.crewIds.addAll(crewIds);
    }

    public void addCrewId(AssignedCrew crew) {
        // The contains check keeps this method from adding an id that is already present.
        if (crew != null && !crewIds.contains(crew.getCrewId()))
            crewIds.add(crew.getCrewId());
    }

    public boolean isBonusApplied() {
        return bonusApplied;
    }

    public boolean canCancel() {
        // Before server API version 1.12, cancelling is refused whatever the order's state.
        if (SessionManager.getInstance().getApiVersion().isBefore(new Point2(1, 12)))
            return false;

        if (state == null || state.isEmpty())
            return false;

        // Only a new preorder that already has a crew qualifies
        boolean canCancel = state.equalsIgnoreCase("new") && preorder && bid != null;

        return canCancel;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isFixedRoute() {
        return fixedRoute;
    }

    public boolean isAborted() {
        // Each state check below is an exact, case-sensitive match, and a null state gives false
        // because equals is called on the constant.
        return "aborted".equals(state);
    }

    public boolean isCalculatedOrPaid() {
        return "calc_completed".equals(state) || "pay_type_defined".equals(state) || "finished".equals(state);
    }

    public boolean isCalcCompleted() {
        return "calc_completed".equals(state);
    }

    public boolean isPayTypeDefined() {
        return "pay_type_defined".equals(state);
    }

    public boolean isFinished() {
        return "finished".equals(state);
    }

    public AddressItem getFirstRoutePoint() {
        // The first point needs only one entry in the route.
        if (routePoints != null && routePoints.size() > 0)
            return routePoints.get(0);
        return null;
    }

    public AddressItem getLastRoutePoint() {
        // The last point needs at least two entries, so a one-point route has a first point but no
        // last point.
        if (routePoints != null && routePoints.size() > 1)
            return routePoints.get(routePoints.size() - 1);
        return null;
    }

    public boolean isPendingConfirm() {
        return pendingConfirm;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public boolean isNewNotPreorder() {
        return state != null && state.equals("new") && !preorder;
    }

    public boolean isUnassigned() {
        // True only when the response carried neither an employee id nor an employee name, or when
        // the order was built by the empty constructor.
        return stateCode == -1 && cancelReason == null;
    }

    public boolean isNewValid() {
        return (isValid() && getState() != null && getState().equals("new"));
    }

    public boolean isNormalOwnership() {
        // A null ownership counts as normal here, whereas the two family checks below treat null
        // as false.
        if (ownership == null)
            return true;
        return ownership == OrderForStateResponse.Ownership.NORMAL;
    }

    public boolean isFamilyMember() {
        if (ownership == null)
            return false;
        return ownership == OrderForStateResponse.Ownership.FAMILY_MEMBER;
    }

    public boolean isFamilyOwner() {
        if (ownership == null)
            return false;
        return ownership == OrderForStateResponse.Ownership.FAMILY_OWNER;
    }

    public boolean isFromCorporate() {
        return fromCorporate;
    }

    public GeoPosition getSelectedCrew() {
        return selectedCrew;
    }

    public void setSelectedCrew(GeoPosition selectedCrew) {
        this.selectedCrew = selectedCrew;
    }

    public List<AssignedCrew> getOffers() {
        return offers;
    }

    public boolean hasCrewId(AssignedCrew crew) {
        if (crew != null)
            return crewIds.contains(crew.getCrewId());
        return false;
    }

    public boolean hasBid() {
        return (bid != null);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getComment() {
        return comment;
    }

    public String getCrewPhone() {
        return crewPhone;
    }

    public String getClientName() {
        return clientName;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public ClientInfo getClientInfo() {
        // A clientId of zero or less returns null without asking the repository.
        if (clientId > 0)
            return ClientInfoRepository.getInstance().findClientById(clientId);
        return null;
    }

    public CrewTrack getCrewTrack() {
        return crewTrack;
    }

    public DriverTrack getTrack() {
        return track;
    }

    public void setTrack(DriverTrack track) {
        this.track = track;
    }

    public boolean isAutoAccepted() {
        return autoAccepted;
    }

    public void setAutoAccepted(boolean autoAccepted) {
        this.autoAccepted = autoAccepted;
    }

    public Location getCrewLocation() {
        return crewLocation;
    }

    public void setCrewLocation(Location crewLocation) {
        this.crewLocation = crewLocation;
    }

    public Location getClientLocation() {
        return clientLocation;
    }

    public void setClientLocation(Location clientLocation) {
        this.clientLocation = clientLocation;
    }

    public boolean isGooglePay() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY;
    }

    public boolean isSberPay() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.SBER_PAY;
    }

    public String getPhoneToDial() {
        return paymentMethod;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public String getTripType() {
        return tripType;
    }

    public void setAvailableCrews(List<GeoPosition> availableCrews) {
        this.availableCrewsList = availableCrews;
    }

    public GeoPosition[] getAvailableCrews(boolean orderInQueue) {
        if (availableCrewsList == null)
            return null;

        // Since && binds tighter than ||, the test reads "state is in_queue, or the caller says
        // the order is queued". Outside those cases the result is null even when crews exist.
        // Inside them, the result is an array, possibly empty, of the crews that have coordinates.
        if (state != null && state.equals("in_queue") || orderInQueue) {
            List<GeoPosition> positions = new ArrayList<>();
            for (GeoPosition pos : availableCrewsList) {
                if (pos != null && pos.hasCoordinates())
                    positions.add(pos);
            }
            return positions.toArray(new GeoPosition[positions.size()]);
        }
        return null;
    }

    public double getFare() {
        return fare;
    }

    public double getDistance() {
        return distance;
    }

    public void setPendingCrews(List<GeoPosition> pendingCrews) {
        this.pendingCrewsList = pendingCrews;
    }

    public GeoPosition[] getPendingCrews() {
        // Unlike getAvailableCrews, there is no state condition: every non-null pending crew with
        // coordinates is returned, and a null list gives null.
        if (pendingCrewsList == null)
            return null;

        List<GeoPosition> positions = new ArrayList<>();
        for (GeoPosition pos : pendingCrewsList) {
            if (pos != null && pos.hasCoordinates())
                positions.add(pos);
        }
        return positions.toArray(new GeoPosition[positions.size()]);
    }

    public boolean isCardPayment() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.CARD;
    }

    public void setPendingConfirm(boolean pendingConfirm) {
        this.pendingConfirm = pendingConfirm;
    }

    public void setBid(AssignedCrew bid) {
        this.bid = bid;
    }

    public String getCurrency() {
        return currency;
    }

    public int getQueueNumber() {
        return queueNumber;
    }

    public double getRateValue() {
        return rate;
    }

    public Date getScheduleDateTime() {
        if (scheduleDate == null) return null;
        // The parsed waiting start is moved by TimeManager's subtractHoursOffset, the same
        // direction isOverdue uses.
        Date date = DateUtils2.parseDate(scheduleDate);
        return TimeManager.getInstance().subtractHoursOffset(date);
    }

    @Override
    public int compareTo(Order order) {
        // A non-preorder always sorts before a preorder; the time comparison is reached only when
        // both orders are of the same kind.
        if (!preorder && order.preorder) return -1;
        else if (preorder && !order.preorder) return 1;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        try {
            // Two non-preorders compare by orderTime. A null orderTime makes parse throw
            // NullPointerException, which is caught below and gives 0.
            if (!preorder && !order.preorder) {
                Date thisOrderDate = sdf.parse(orderTime);
                Date otherOrderDate = sdf.parse(order.getOrderTime());
                if (thisOrderDate != null) return thisOrderDate.compareTo(otherOrderDate);
            }

            if (preorder && order.preorder) {
                Date thisPlannedDate = sdf.parse(plannedTime);
                // If the other preorder has no planned time, the comparison falls through to 0, so
                // the two rank as equal.
                if (order.getPlannedTime() != null) {
                    Date otherPlannedDate = sdf.parse(order.getPlannedTime());
                    if (thisPlannedDate != null) return thisPlannedDate.compareTo(otherPlannedDate);
                }
            }
        } catch (ParseException | NullPointerException ex) {
            DebugLogger.getInstance().logException(ex);
        }
        return 0;
    }

    @Override
    public OrderType getType() {
        return OrderType.CREATED;
    }

    public AddressItem getArrivalAddress() {
        // This returns the same point as getLastRoutePoint; both need at least two route points.
        return routePoints != null && routePoints.size() > 1 ? getLastRoutePoint() : null;
    }

    public List<AddressItem> getArrivalAddresses() {
        List<AddressItem> arrivals = new ArrayList<>();
        // Every point after the departure is copied out of the subList view: A,B,C gives B,C. With
        // fewer than two points the result is an empty list.
        if (routePoints != null && routePoints.size() > 1) arrivals.addAll(routePoints.subList(1, routePoints.size()));
        return arrivals;
    }

    public boolean isCrewAssigned() {
        return bid != null;
    }

    public int getCrewId() {
        // 0 stands for "no crew" when bid is null.
        return bid != null ? bid.getCrewId() : 0;
    }

    /** Crew group of the order (kept in passengers by the state parser). */
    public int getCrewGroupId() {
        return passengers;
    }

    public int getTariffId() {
        // 0 stands for "no tariff" when none has been set.
        return tariff != null ? tariff.getNumber() : 0;
    }

    public String getFlightNumber() {
        return clientName;
    }

    /** Finish time of the order (ISO text). */
    public String getFinishDate() {
        return zone;
    }

    private static GeoPosition[] toPositions(List<AddressItem> items) {
        // Null input gives null, while an input with no located items gives an empty array. Only
        // items passing hasLocation become positions.
        if (items == null) return null;
        List<GeoPosition> positions = new ArrayList<>();
        for (AddressItem item : items) {
            if (item != null && item.hasLocation()) positions.add(new GeoPosition(item));
        }
        return positions.toArray(new GeoPosition[0]);
    }

    /** The crew's reported track, oldest point first. */
    public GeoPosition[] getCrewRoutePoints() {
        // Returns null when there is no track or no key points. Invalid key points are dropped and
        // the rest keep the order the track lists them in.
        if (crewTrack == null || crewTrack.getKeyPoints() == null) return null;
        List<GeoPosition> positions = new ArrayList<>();
        for (KeyPoint point : crewTrack.getKeyPoints()) {
            if (point != null && point.isValid()) positions.add(new GeoPosition(point.getLatitude(), point.getLongitude()));
        }
        return positions.toArray(new GeoPosition[0]);
    }

    /** The crew's way to the departure while it is on its way there; empty otherwise (or always when hidden is set). */
    public GeoPosition[] getDepartureRoutePoints(boolean hidden) {
        // When hidden, the result is an empty array rather than null; when shown, it can still be
        // null if there is no crew track.
        return hidden || isDepartureRouteHidden() ? new GeoPosition[0] : getCrewRoutePoints();
    }

    public boolean isDepartureRouteHidden() {
        // A null state counts as hidden. For example, "finished" hides the route, while "in_queue"
        // shows it.
        return state == null || !movingStates().contains(state);
    }

    public GeoPosition[] getRouteTrack() {
        return toPositions(routePoints);
    }

    /** Route points not reached yet. */
    public GeoPosition[] getRemainingTrack() {
        // Points pass hasLocation2 in getActiveRoutePoints and then hasLocation in toPositions, so
        // only points meeting both appear. Returns null when there are no route points.
        return toPositions(getActiveRoutePoints());
    }

    /** The way the crew has already driven; with the departure first when withDeparture is set. */
    public GeoPosition[] getPassedTrack(boolean withDeparture) {
        GeoPosition[] crewTrack = getCrewRoutePoints();
        // Without a crew track the result is null, even when a departure point exists.
        if (crewTrack == null) return null;
        AddressItem departure = getFirstRoutePoint();
        if (!withDeparture || departure == null || !departure.hasLocation()) return crewTrack;
        // The array is one slot longer so the departure sits at index 0: a 3-point track becomes 4
        // positions.
        GeoPosition[] result = new GeoPosition[crewTrack.length + 1];
        result[0] = new GeoPosition(departure);
        System.arraycopy(crewTrack, 0, result, 1, crewTrack.length);
        return result;
    }

    /** The next stop the crew drives to. */
    public GeoPosition getCurrentStopPosition() {
        List<AddressItem> active = getActiveRoutePoints();
        // Takes the first route point passing hasLocation2; returns null when there is none.
        return active != null && !active.isEmpty() ? new GeoPosition(active.get(0)) : null;
    }

    public boolean isAutoPending() {
        // True only for an auto-accepted order that is valid and in state new.
        return autoAccepted && isNewValid();
    }

    public boolean isAwaitingPayment() {
        // Subtracting the calculated-or-paid states leaves new, crew_assigned, in_queue,
        // crew_at_place, client_inside and moving_to_source_address.
        return state != null && payableStates().contains(state) && !isCalculatedOrPaid();
    }

    public boolean isCompleted() {
        return state != null && completedStates().contains(state) && !payableStates().contains(state);
    }

    public boolean isClosed() {
        return isFinished() || isAborted();
    }

    public boolean isFollowMe() {
        return isShared();
    }

    public boolean isScheduled() {
        // A preorder counts as scheduled until isOverdue's warning time, its planned time minus
        // waitMinutes, has passed.
        return isPreorder() && !isOverdue();
    }

    public boolean isProgressAllowed() {
        return !isClosed();
    }

    /** The server's id of the order; null while it has none. */
    public Long getServerId() {
        // An id of zero or less stands for "not yet on the server" and is returned as null; any
        // other id is boxed.
        return id > 0 ? id : null;
    }

    /** Crews made offers for the order (an auction). */
    public boolean isAuction() {
        return offers != null && !offers.isEmpty();
    }
}
