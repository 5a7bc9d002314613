/*
 * Mutable draft of an order: an ordered list of route points plus comment, schedule, payment,
 * requirements and flags. Most point edits first clear the cached route and duration through
 * resetPreliminaryInfo, then change the list, then emit true on the changes subject. setPoints,
 * setComment, setScheduledDate, setNowOrder, setCrewTypeId, setRequirements and markPaymentUpdated
 * record a Part in updatedParts, which the has…Update methods report and reset clears.
 * updatePreliminaryInfo forwards new routes and changed preliminary info to subjects the caller
 * supplies. Destination counts depend on OrderManager state, and the stored schedule on
 * OrderManager and TimeManager.
 */
package app.order3;

import android.location.Location;
import android.text.TextUtils;

import app.address2.AddressBeforeCreating;
import app.address2.AddressCode;
import app.crew.CrewManager;
import app.time.TimeManager;

import app.crew5.AssignedCrew;

import app.timezone.DriverTrack;

import order.OrderManager;

import order_map.GeoPosition;


import io.reactivex.subjects.PublishSubject;

import io.reactivex.subjects.Subject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderDraft implements OrderEntity {

    private boolean active = true;
    private String comment;
    private Date scheduledDate = new Date();
    private DriverTrack serviceClass;
    /**
     * Emits true after point edits; a PublishSubject delivers only to current subscribers, so one
     * added later misses earlier edits.
     */
    private final PublishSubject<Boolean> changes = PublishSubject.create();
    private OrderPreliminaryInfo preliminaryInfo;
    private OrderPreliminaryInfo previousPreliminaryInfo;
    /**
     * Route in order: index 0 is the start point, the last entry is the destination once size
     * exceeds 1, and entries in between are intermediate stops; entries may be null.
     */
    private List<AddressBeforeCreating> points = new ArrayList<>();
    private String contactPhone;
    private String cityName;
    private String zoneName;
    private AssignedCrew paymentType;
    private PaymentOptions paymentData;
    private boolean routeChanged;
    private boolean sharedRide;
    private boolean showPrices = true;
    private boolean pendingConfirm;
    private String state = "new";
    private AddressCode priceCalculation;
    private boolean fixedCost;
    private UUID orderUuid;
    private int crewTypeId;
    private String serviceId;
    private String passengerName;
    private String flightNumber;
    private boolean nowOrder = true;
    private boolean canCreateOrder = true;
    private boolean handled = true;
    private boolean changed;
    private Date changeDate;
    private List<Requirement> requirements = new ArrayList<>();
    /**
     * Parts set since creation or the last reset; an EnumSet, so marking the same part twice
     * counts once.
     */
    private final EnumSet<Part> updatedParts = EnumSet.noneOf(Part.class);

    /** Parts of an existing order that this draft changes. */
    private enum Part {ADDRESSES, COMMENT, PRE_ORDER, CREW_TYPE, REQUIREMENTS, PAYMENT}

    public boolean allPointsValid(){
        // A null or empty list is invalid. Otherwise the first non-null point without a location
        // fails the check; null entries are skipped, so [null, null] passes.
        if(points == null || points.isEmpty()){
            return false;
        } else {
            for(AddressBeforeCreating point : points){
                if(point != null){
                    if (!point.hasLocation())
                        return false;
                }
            }
        }
        return true;
    }

    public boolean isFixedCost() {
        return fixedCost;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isShowPrices() {
        return showPrices;
    }

    public boolean isSharedRide() {
        return sharedRide;
    }

    public boolean isInactive(){
        return !active;
    }

    public boolean hasMultipleDestinations(){
        // Always false on an unlinked order, because getDestinationCount is then 0.
        return getDestinationCount() >= 2;
    }

    private boolean hasNamedDestination(){
        // A single destination also needs a last point with a non-empty title; getLastPoint is
        // null for fewer than two points.
        return hasMultipleDestinations() || (getLastPoint() != null && !TextUtils.isEmpty(getLastPoint().getTitle()));
    }

    public boolean isPendingConfirm(){
        return pendingConfirm;
    }

    public void clearDestinations(){
        resetPreliminaryInfo();
        if(points != null && points.size() > 1){
            // Keeps only the start point. subList returns a view backed by the old list, so points
            // now refers to that view. A change is emitted even if nothing was removed.
            points = points.subList(0, 1);
        }
        changes.onNext(true);
    }

    public void removePoint(int index){
        resetPreliminaryInfo();
        // The index counts positions after the start point, so removePoint(0) on [A, B, C] removes
        // B.
        index++;
        // Only an index of -1 on a one-point list reaches here: that point is blanked in place and
        // the method returns without emitting a change.
        if(index == 0
                && index == points.size() - 1){
            points.set(index, null);
            return;
        } else {
            // Out-of-range positions are ignored, but a change is still emitted.
            if(index < points.size()){
                points.remove(index);
            }
        }
        changes.onNext(true);
    }

    public void putPoint(int index, AddressBeforeCreating address){
        resetPreliminaryInfo();
        // An existing slot is overwritten. Any other index, negative or past the end, appends
        // instead: putPoint(5, X) on a two-point list makes X the third point.
        if(index >= 0
                && index< points.size()){
            points.set(index, address);
        } else {
            points.add(address);
        }
        changes.onNext(true);
    }

    public void setRouteChanged(boolean routeChanged) {
        this.routeChanged = routeChanged;
    }

    public void setPriceCalculation(AddressCode priceCalculation){
        this.priceCalculation = priceCalculation;
    }

    public void setPoints(List<AddressBeforeCreating> points){
        resetPreliminaryInfo();
        // The list is kept by reference, so later point edits through this draft also change the
        // caller's list.
        this.points = points;
        updatedParts.add(Part.ADDRESSES);
        changes.onNext(true);
    }

    public void setComment(String comment) {
        this.comment = comment;
        updatedParts.add(Part.COMMENT);
    }

    public void setFixedCost(boolean fixedCost) {
        this.fixedCost = fixedCost;
    }

    public void setOrderUuid(UUID orderUuid) {
        this.orderUuid = orderUuid;
    }

    @Override
    public long getId() {
        // Always 0: a draft carries no id here.
        return 0;
    }

    public void replaceFirstPoint(AddressBeforeCreating newAddress){
        resetPreliminaryInfo();
        // On an empty list, the new address becomes the start point. The route is flagged as
        // changed only when that address has a location and is not resolved.
        if(points.size() == 0){
            points.add(0, newAddress);
            if(newAddress != null && newAddress.hasLocation() && !newAddress.isResolved()){
                this.routeChanged = true;
            }
        }  else {
            AddressBeforeCreating previousAddress = points.get(0);
            points.set(0, newAddress);
            if(previousAddress != null){
                AddressBeforeCreating currentAddress = points.get(0);
                if(currentAddress != null){
                    // distanceBetween writes the distance in metres into element 0 and the
                    // bearings into the later elements.
                    float[] distance = new float[3];
                    Location.distanceBetween(previousAddress.getLatitude(), previousAddress.getLongitude(),
                            currentAddress.getLatitude(), currentAddress.getLongitude(), distance);
                    // Both addresses need a location and must be more than 20 m apart. A smaller
                    // correction leaves routeChanged as it was; this method only ever sets the
                    // flag to true.
                    if(previousAddress.hasLocation() && currentAddress.hasLocation() && distance[0] > 20){
                        this.routeChanged = true;
                    }
                }
            }
        }
        changes.onNext(true);
    }

    public void setScheduledDate(Date scheduledDate) {
        // PRE_ORDER is marked before storing. While OrderManager reports an active order, seconds
        // are dropped; otherwise TimeManager applies its hours offset.
        updatedParts.add(Part.PRE_ORDER);
        if(OrderManager.getInstance().isActive()) {
            this.scheduledDate = TimeManager.getInstance().getDateWithoutSeconds(scheduledDate);
        } else {
            this.scheduledDate = TimeManager.getInstance().applyHoursOffset(scheduledDate);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setServiceClass(DriverTrack clazz){
        // Null is replaced with DriverTrack.TimeZoneInfo, so getServiceClass returns null only
        // before the first call.
        this.serviceClass = clazz != null ? clazz : DriverTrack.TimeZoneInfo;
    }

    public void setLastPoint(AddressBeforeCreating point){
       resetPreliminaryInfo();
        // The point always lands at index 1 or later. An empty list gets a blank start first, a
        // one-point list has it appended, and a longer list has its last entry overwritten.
        if(points.size() == 0){
            points.add(new AddressBeforeCreating()); // Начальный адрес пустой
            points.add(point);
        } else if(points.size() == 1){
            points.add(point);
        } else {
            points.set(points.size()-1, point);
        }
        changes.onNext(true);
    }

    public void insertPoint(AddressBeforeCreating address, int index){
        resetPreliminaryInfo();
        // Shifted by one like removePoint. One past the end appends, and a larger index pads with
        // nulls: insertPoint(X, 3) on [A, B] gives [A, B, null, null, X]. Inside the list it
        // overwrites: insertPoint(X, 0) on [A, B, C] gives [A, X, C].
        index++;
        if(index == points.size()){
            points.add(address);
        } else {
            while(index >= points.size()){
                points.add(null);
            }
            points.set(index, address);
        }
        changes.onNext(true);
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public void setShowPrices(boolean showPrices) {
        this.showPrices = showPrices;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public void addPoint(AddressBeforeCreating point) {
        resetPreliminaryInfo();
        points.add(point);
        changes.onNext(true);
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void clearPoints() {
        // Unlike the other point edits, this neither resets preliminary info nor emits on changes.
        if (points != null)
            points.clear();
        else
            points = new ArrayList<>();
    }

    public void setSharedRide(boolean sharedRide) {
        this.sharedRide = sharedRide;
    }

    public void resetPreliminaryInfo() {
        // Only route and duration are cleared on the held object; preliminaryInfo stays non-null,
        // so updatePreliminaryInfo does not treat the next value as a first arrival.
        if (preliminaryInfo != null) {
            preliminaryInfo.setRoute(null);
            preliminaryInfo.setDurationMinutes(0);
        }
    }

    public void setPreliminaryInfo(OrderPreliminaryInfo preliminaryInfo) {
        this.preliminaryInfo = preliminaryInfo;
    }

    public AddressCode getPriceCalculation() {
        return priceCalculation;
    }

    public int getStopCount() {
        // Destinations count only when hasNamedDestination holds, and a present start point adds
        // one. Three points on a linked order give 2 + 1 = 3; an unlinked order gives at most 1.
        int result = hasNamedDestination() ? getDestinationCount() : 0;
        if (getFirstPoint() != null) result++;
        return result;
    }

    public String getComment() {
        // A null comment is returned as an empty string; isEmpty reads the field directly instead.
        return comment == null ? "" : comment;
    }

    public int getMaxPoints() {
        return CrewManager.getInstance().getCurrentCrewId();
    }

    public UUID getOrderUuid() {
        return orderUuid;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public OrderEntity.OrderType getType() {
        return OrderEntity.OrderType.UNCREATED;
    }

    public AddressBeforeCreating getFirstPoint() {
        if(points.size() > 0)
            return points.get(0);
        else
            return null;
    }

    public Date getScheduledDate() {
        return scheduledDate;
    }

    public String formatScheduledDate(){
        // The pattern yields 14 digits from year down to second, in the default time zone;
        // Locale.US keeps the output independent of the device locale.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(scheduledDate);
    }

    public DriverTrack getServiceClass() {
        return serviceClass;
    }

    public AddressBeforeCreating getLastPoint(){
        // A lone start point is not a destination, so a list with fewer than two points gives
        // null.
        if(points.size() > 1){
            return points.get(points.size() - 1);
        } else {
            return null;
        }
    }

    public AddressBeforeCreating getNextPoint(int pos){
        // Returns the point after pos, so pos 0 gives index 1. Returns null past the end or when
        // only the start exists.
        pos++;
        if (points.size() > 1 && pos < points.size()) {
            return points.get(pos);
        } else {
            return null;
        }
    }

    public int getDestinationCount(){
        // Unlinked gives 0. Otherwise every point after the start counts, with a floor of 1: [] or
        // [A] gives 1, and [A, B, C] gives 2.
        boolean isOrderLinked = OrderManager.getInstance().isOrderLinked();
        if (!isOrderLinked) {
            return 0;
        } else {
            int size = points.size() - 1;
            if (size < 1) {
                return 1;
            } else {
                return size;
            }
        }
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getCityName() {
        return cityName;
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public AssignedCrew getPaymentType() {
        return paymentType;
    }

    public List<AddressBeforeCreating> getPoints() {
        return points;
    }

    public List<AddressBeforeCreating> getIntermediatePoints(){
        // Builds a new list of the points strictly between start and destination, such as indices
        // 1 and 2 of a four-point route. Fewer than three points give an empty list.
        List<AddressBeforeCreating> result = new ArrayList<>();
        if(points != null){
            if(points.size() > 2){
                int count = points.size() - 1;
                for(int i = 1; i < count; i++){
                    result.add(points.get(i));
                }
            }
        }
        return result;
    }

    public GeoPosition[] getPreliminaryRoutes() {
        if(preliminaryInfo == null)
            return null;
        else
            return preliminaryInfo.getRoute();
    }

    public boolean isRouteChanged() {
        return routeChanged;
    }

    /** No particular crew is asked for: any crew may take the order. */
    public boolean isAnyCrew() {
        return paymentType == null;
    }

    public void setPaymentType(AssignedCrew paymentType) {
        this.paymentType = paymentType;
    }

    /** The payment the draft was made with; null when it keeps none. */
    public void setPaymentData(PaymentOptions paymentData) {
        this.paymentData = paymentData;
    }

    public boolean isUseBonuses() {
        return paymentData != null && paymentData.isUseBonus();
    }

    public boolean isCashPayment() {
        // Cash means payment data exists with neither card nor cashless mode set. Without payment
        // data, none of the payment checks is true and getCardId is null.
        return paymentData != null && !paymentData.isCardMode() && !paymentData.isCashlessMode();
    }

    public boolean isContractPayment() {
        return paymentData != null && paymentData.isCashlessMode();
    }

    public boolean isCardPayment() {
        return paymentData != null && paymentData.isCardMode();
    }

    public String getCardId() {
        return paymentData != null ? paymentData.getSelectedCardId() : null;
    }

    public void setPendingConfirm(boolean pendingConfirm) {
        this.pendingConfirm = pendingConfirm;
    }

    public void updatePreliminaryInfo(OrderPreliminaryInfo preliminaryInfo,
                                      Subject<OrderPreliminaryInfo> deadPreliminaryInfo,
                                      Subject<GeoPosition[]> preliminaryRoutes) {
        // First arrival: with nothing held, the incoming info is stored, and both its route and
        // the info itself are emitted.
        if (this.preliminaryInfo == null && preliminaryInfo != null) {
            this.preliminaryInfo = preliminaryInfo;
            // Если появилась новая прелиминарка, помещаем ее в результат для дальнейшей обработки
            preliminaryRoutes.onNext(preliminaryInfo.getRoute());
            deadPreliminaryInfo.onNext(preliminaryInfo);
        } else {
            // Otherwise the route is emitted only when it differs, element by element, from the
            // held route.
            if (preliminaryInfo != null) {
                if (!Arrays.equals(this.preliminaryInfo.getRoute(), preliminaryInfo.getRoute())) {
                    preliminaryRoutes.onNext(preliminaryInfo.getRoute());
                }
            }
            if (this.preliminaryInfo != null && preliminaryInfo != null) {
                // The info itself is emitted only when it is not equal to the held one.
                if (!this.preliminaryInfo.equals(preliminaryInfo)) {
                    // Прелиминарка изменилась, передаём её в deadPreliminaryInfo
                    deadPreliminaryInfo.onNext(preliminaryInfo);
                }
            }
            // The held info is replaced even by null, so the next non-null call takes the
            // first-arrival branch again.
            previousPreliminaryInfo = this.preliminaryInfo;
            this.preliminaryInfo = preliminaryInfo;
        }
    }

    public PublishSubject<Boolean> getChanges() {
        return changes;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public void setCrewTypeId(int crewTypeId) {
        this.crewTypeId = crewTypeId;
        updatedParts.add(Part.CREW_TYPE);
    }

    /** The service (company) the draft was made for. */
    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        // Null becomes an empty list, so getRequirements never returns null.
        this.requirements = requirements != null ? requirements : new ArrayList<>();
        updatedParts.add(Part.REQUIREMENTS);
    }

    public void markPaymentUpdated() {
        updatedParts.add(Part.PAYMENT);
    }

    public boolean hasAddressUpdate() {
        return updatedParts.contains(Part.ADDRESSES);
    }

    public boolean hasCommentUpdate() {
        return updatedParts.contains(Part.COMMENT);
    }

    public boolean hasPreOrderUpdate() {
        return updatedParts.contains(Part.PRE_ORDER);
    }

    public boolean hasCrewTypeUpdate() {
        return updatedParts.contains(Part.CREW_TYPE);
    }

    public boolean hasRequirementsUpdate() {
        return updatedParts.contains(Part.REQUIREMENTS);
    }

    public boolean hasPaymentUpdate() {
        return updatedParts.contains(Part.PAYMENT);
    }

    public boolean isNowOrder() {
        return nowOrder;
    }

    public void setNowOrder(boolean nowOrder) {
        this.nowOrder = nowOrder;
        // PRE_ORDER is marked whichever way the flag moves, as setScheduledDate does.
        updatedParts.add(Part.PRE_ORDER);
    }

    public boolean isPreOrder() {
        return !nowOrder;
    }

    public boolean getCanCreateOrder() {
        return canCreateOrder;
    }

    public void setCanCreateOrder(boolean canCreateOrder) {
        this.canCreateOrder = canCreateOrder;
    }

    /** The server's answer to this draft has been dealt with (a new draft has none to deal with): only then is the draft no pending request. */
    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChangeDate(Date changeDate) {
        this.changeDate = changeDate;
    }

    public Date getChangeDate() {
        return changeDate;
    }

    /** Nothing entered yet: no points and no comment. */
    public boolean isEmpty() {
        // Only points and comment count; a draft with a schedule or payment set but no points or
        // comment is still empty.
        return (points == null || points.isEmpty()) && TextUtils.isEmpty(comment);
    }

    /** A crew can be chosen once every point of the route is placed. */
    public boolean isCrewSelectable() {
        return allPointsValid();
    }

    /** Back to an empty draft for a new order now. */
    public void reset() {
        // Only the fields below and updatedParts go back to their defaults; payment, crew type,
        // service, schedule, preliminary info, routeChanged and active are kept. clearPoints emits
        // no change here.
        clearPoints();
        comment = null;
        flightNumber = null;
        passengerName = null;
        nowOrder = true;
        changed = false;
        handled = true;
        requirements = new ArrayList<>();
        updatedParts.clear();
    }
}
