/*
 * Gson-mapped reply describing one order's current state: its status string, addresses, routes,
 * crew, bill, feedback, chat counters, waiting terms and fiscal operations. Most fields come
 * straight from the annotated JSON keys and are read through plain getters, while setters let code
 * build or adjust an instance after parsing. A few getters derive values: getRoute never returns
 * null, the bill totals fall back to 0 without a bill, and isValid checks that an order id and a
 * state are present. routePoints and stateType carry no key annotation and have setters for
 * filling them locally.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import order_map.GeoPosition;

import java.util.ArrayList;
import java.util.List;

import app.address2.AddressItem;

import app.timezone.DriverTrack;

import app.order4.RequirementState;
import app.order4.TripSummary;
import app.order4.CrewInfo;

import app.crew5.AssignedCrew;
import app.crew5.CrewTrack;

public class OrderForStateResponse {

    /**
     * Kept as an array; a missing key leaves it null, which getRoute turns into an empty array.
     */
    @SerializedName("route")
    private GeoPosition[] route;

    @SerializedName("attribute_values")
    private List<RequirementState> attributeValues;

    @SerializedName("abort_reason")
    private String abortReason;

    @SerializedName("state")
    private String state;

    @SerializedName("customer")
    private String customer;

    @SerializedName("flight_number")
    private String flightNumber;

    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("addresses")
    private List<AddressItem> addresses;

    @SerializedName("is_taxophone_order")
    private boolean isTaxophoneOrder;

    @SerializedName("crew_info")
    private CrewInfo crewInfo;

    @SerializedName("crew_track")
    private CrewTrack crewTrack;

    /**
     * Unlike route, these route lists are returned as parsed and may be null when their key is
     * missing.
     */
    @SerializedName("route_to_release_point")
    private List<GeoPosition> routeToReleasePoint;

    @SerializedName("client_id")
    private int clientId;

    @SerializedName("client_name")
    private String clientName;

    @SerializedName("client_type")
    private String clientType;

    @SerializedName("source_time_iso8601")
    private String sourceTimeIso8601;

    @SerializedName("phone_to_dial")
    private String phoneToDial;

    /**
     * Primitive fields keep 0 or false when their key is absent, so an order_id missing from the
     * JSON reads as 0, which isValid rejects.
     */
    @SerializedName("order_id")
    private long orderId;

    @SerializedName("vtm_key")
    private String vtmKey;

    @SerializedName("is_prior")
    private boolean isPriorFlag;

    @SerializedName("is_really_prior")
    private boolean isReallyPrior;

    @SerializedName("create_time")
    private String createTime;

    @SerializedName("comment")
    private String comment;

    @SerializedName("bill")
    private TripSummary bill;

    @SerializedName("feedback")
    private Feedback feedback;

    @SerializedName("auction_drivers")
    private List<AssignedCrew> auctionDrivers;

    @SerializedName("is_auction")
    private boolean auction;

    @SerializedName("auto_payment")
    private AutoPaymentForState autoPayment;

    @SerializedName("crew_group")
    private int crewGroup;

    @SerializedName("use_cancel_order_penalty")
    private boolean useCancelOrderPenalty;

    @SerializedName("is_prize")
    private boolean prize;

    @SerializedName("client_can_chat_with_driver")
    private boolean clientCanChatWithDriver;

    @SerializedName("orders_count")
    private int ordersCount;

    /**
     * Boxed Integer, so a missing or null employee_id stays null instead of becoming 0; unboxing
     * it into an int then throws NullPointerException.
     */
    @SerializedName("employee_id")
    private Integer employeeId;

    @SerializedName("employee_name")
    private String employeeName;

    @SerializedName("chat_client_unread_messages_count")
    private int chatClientUnreadMessagesCount;

    @SerializedName("chat_driver_max_read_message_id")
    private long chatDriverMaxReadMessageId;

    @SerializedName("prior_to_current_before_minutes")
    private int priorToCurrentBeforeMinutes;

    @SerializedName("waiting_minute_cost")
    private double waitingMinuteCost;

    @SerializedName("free_waiting_time")
    private int freeWaitingTime;

    @SerializedName("waiting_start_time")
    private String waitingStartTime;

    @SerializedName("release_point")
    private GeoPosition releasePoint;

    @SerializedName("route_to_source_address")
    private List<GeoPosition> routeToSourceAddress;

    @SerializedName("fiscal_operations")
    private List<FiscalOperation> fiscalOperations;

    @SerializedName("source_time_calculated_by_route")
    private boolean sourceTimeCalculatedByRoute;

    @SerializedName("passenger")
    private String passenger;

    @SerializedName("finish_time_iso8601")
    private String finishTimeIso8601;

    @SerializedName("order_ownership")
    private Ownership ownership;

    /**
     * No SerializedName here, so Gson would only match these by their Java field names;
     * setRoutePoints and setStateType exist for filling them.
     */
    private ArrayList<GeoPosition> routePoints;
    private DriverTrack stateType;

    public ArrayList<GeoPosition> getRoutePoints() {
        return routePoints;
    }

    public int getOrdersCount() {
        return ordersCount;
    }

    public String getPassenger() {
        return passenger;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public int getPriorToCurrentBeforeMinutes() {
        return priorToCurrentBeforeMinutes;
    }

    public GeoPosition getReleasePoint() {
        return releasePoint;
    }

    public List<RequirementState> getAttributeValues() {
        return attributeValues;
    }

    public GeoPosition[] getRoute() {
        // Returns a fresh empty array when route is null, so callers can loop without a null
        // check; a non-null array is returned itself, so writes to it change this object.
        return route == null ? new GeoPosition[0] : route;
    }

    public List<GeoPosition> getRouteToReleasePoint() {
        return routeToReleasePoint;
    }

    public List<GeoPosition> getRouteToSourceAddress() {
        return routeToSourceAddress;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getSourceTimeIso8601() {
        return sourceTimeIso8601;
    }

    public String getState() {
        return state;
    }

    public int getChatClientUnreadMessagesCount() {
        return chatClientUnreadMessagesCount;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public double getWaitingMinuteCost() {
        return waitingMinuteCost;
    }

    public String getWaitingStartTime() {
        return waitingStartTime;
    }

    /** Total of the trip's bill; 0 without a bill. */
    public double getTotal() {
        // Reads the bill through getBill on each use, so setBill changes what getTotal, getBonuses
        // and getPaidAmount report.
        return getBill() != null ? getBill().getSum() : 0d;
    }

    /** Part of the bill paid with bonuses. */
    public double getBonuses() {
        return getBill() != null ? getBill().getBonusSum() : 0d;
    }

    /** Part of the bill already paid without cash (card and account). */
    public double getPaidAmount() {
        // Sums the bank-card and cashless parts of the bill: 300 on card and 200 cashless gives
        // 500, while the bonus part is left to getBonuses.
        return getBill() != null ? getBill().getBankCardSum() + getBill().getCashlessSum() : 0d;
    }

    /** A reply that names an order and its state. */
    public boolean isValid() {
        // Both conditions must hold: orderId 15 with a null state is invalid, as is any state with
        // orderId 0 or negative.
        return getOrderId() > 0 && getState() != null;
    }

    public boolean isAuction() {
        return auction;
    }

    public boolean isClientCanChatWithDriver() {
        return clientCanChatWithDriver;
    }

    public boolean isPrior() {
        return isPriorFlag;
    }

    public boolean isPrize() {
        return prize;
    }

    public boolean isReallyPrior() {
        return isReallyPrior;
    }

    public boolean isSourceTimeCalculatedByRoute() {
        return sourceTimeCalculatedByRoute;
    }

    public boolean isTaxophoneOrder() {
        return isTaxophoneOrder;
    }

    public boolean isUseCancelOrderPenalty() {
        return useCancelOrderPenalty;
    }

    public void setAbortReason(String state) {
        this.abortReason = state;
    }

    public String getAbortReason() {
        return abortReason;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getAddresses and
     * getFirstAddress.
     */
    public void setAddresses(List<AddressItem> addresses) {
        this.addresses = addresses;
    }

    public List<AddressItem> getAddresses() {
        return addresses;
    }

    public void setBill(TripSummary bill) {
        this.bill = bill;
    }

    public List<AssignedCrew> getAuctionDrivers() {
        return auctionDrivers;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public AutoPaymentForState getAutoPayment() {
        return autoPayment;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public TripSummary getBill() {
        return bill;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public int getClientId() {
        return clientId;
    }

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public String getClientName() {
        return clientName;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    public String getClientType() {
        return clientType;
    }

    public void setStateType(DriverTrack driverTrack) {
        this.stateType = driverTrack;
    }

    public String getComment() {
        return comment;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public int getCrewGroup() {
        return crewGroup;
    }

    public void setRoutePoints(ArrayList<GeoPosition> routePoints) {
        this.routePoints = routePoints;
    }

    public CrewInfo getCrewInfo() {
        return crewInfo;
    }

    public void setAttributeValues(List<RequirementState> attributeValues) {
        this.attributeValues = attributeValues;
    }

    public CrewTrack getCrewTrack() {
        return crewTrack;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCustomer() {
        return customer;
    }

    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    /**
     * Returns the first address, or null when the list is null or empty, so it does not throw on a
     * missing address list.
     */
    public AddressItem getFirstAddress() {
        if ((addresses != null) && (addresses.size() > 0))
            return addresses.get(0);

        return null;
    }

    public DriverTrack getStateType() {
        return stateType;
    }

    public Integer getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public String getFinishTimeIso8601() {
        return finishTimeIso8601;
    }

    public List<FiscalOperation> getFiscalOperations() {
        return fiscalOperations;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public int getFreeWaitingTime() {
        return freeWaitingTime;
    }

    public long getChatDriverMaxReadMessageId() {
        return chatDriverMaxReadMessageId;
    }

    public long getOrderId() {
        return orderId;
    }

    public Ownership getOwnership() {
        return ownership;
    }

    @Override
    public String toString() {
        // Prints only the order id, e.g. OrderForStateResponse{orderId=42}.
        return "OrderForStateResponse{" +
                "orderId=" + orderId +
                '}';
    }

    /**
     * Read from order_ownership; a value outside these three names leaves ownership null after
     * Gson parsing.
     */
    @Keep
    public enum Ownership {
        @SerializedName("normal") NORMAL,
        @SerializedName("family_owner") FAMILY_OWNER,
        @SerializedName("family_member") FAMILY_MEMBER
    }
}
