/*
 * Holds an editable ride order. Its addresses run from the pick-up at index 0 to the final
 * destination at the end. Requirement edits are staged in added and removed lists until
 * getMergedRequirements folds them into the base list. The nested ChangeDetector compares this
 * copy against OrderManager's current order, field by field, to tell whether anything was edited.
 * applyRequirementValues pushes the stored requirement values into RequirementsManager, and
 * setAddressAt signals OrderManager's result subject after every write.
 */
package app.order3;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import order.OrderManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.time.TimeManager;

import app.util.DateUtils2;

import auth.AuthManager;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;

import app.crew.CrewManager;

import app.order4.RequirementState;

import app.requirements.RequirementsManager;

import app.timezone.DriverTrack;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class Order2 {

    public static final class ValueHolder {
        public String label;
        public boolean flag;
        public int number;
        public String text;
    }

    /**
     * Inner (non-static) class, so every check reads the enclosing Order2's fields. Each check
     * compares against OrderManager's current order at the moment of the call, so results change
     * if that order is replaced. When there is no current order, each check reports no change.
     */
    public class ChangeDetector {

        /**
         * Compares the current order's located route points with this order's address list. A size
         * difference, an address present on one side only, or the same addresses in a different
         * order all count as a change.
         */
        private boolean addressesChanged() {
            boolean changed;

            Order order = OrderManager.getInstance().getCurrentOrder();

            if (order != null) {
                // Route points without a location are dropped first. A trailing unset destination
                // in the current order therefore does not count against this list.
                List<AddressItem> activeAddresses = activeAddresses(order.getRoutePoints());
                List<AddressItem> orderMutatedAddresses = Order2.this.getAddresses();

                // A null list on either side, including a current order with no located points, is
                // treated as unchanged rather than as a difference.
                if (activeAddresses == null || orderMutatedAddresses == null) {
                    changed = false;
                } else {
                    // Equal sizes are also what make the index loop below stay within both lists.
                    if (activeAddresses.size() != orderMutatedAddresses.size()) {
                        return true;
                    }

                    // The two containment loops catch an address present on one side only. They
                    // cannot see reordering: [A, B] against [B, A] passes both loops and is only
                    // caught by the index loop.
                    for (AddressItem address : activeAddresses) {
                        if (address != null && !orderMutatedAddresses.contains(address)) {
                            return true;
                        }
                    }

                    for (AddressItem mutatedAddress : orderMutatedAddresses) {
                        if (mutatedAddress != null && !activeAddresses.contains(mutatedAddress)) {
                            return true;
                        }
                    }

                    int orderMutatedAddressesLength = orderMutatedAddresses.size();
                    // Position-by-position comparison. For [A, B] against [B, A], index 0 compares
                    // A with B, so the method returns true.
                    for (int valueIndex = 0; valueIndex < orderMutatedAddressesLength; valueIndex++) {
                        if (!((AddressItem) activeAddresses.get(valueIndex)).equals((AddressItem) orderMutatedAddresses.get(valueIndex))) {
                            return true;
                        }
                    }
                    changed = false;
                }
            } else {
                changed = false;
            }

            return changed;
        }

        /**
         * Compares the current order's passenger count with this order's crew group id, with a
         * null crew group counted as 0. Example: passengers 0 and crewGroup null gives no change;
         * passengers 0 and crewGroup 5 gives a change.
         */
        private boolean crewGroupChanged() {
            boolean changed = true;
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order == null || order.getPassengers() == (Order2.this.getCrewGroup() != null ? Order2.this.getCrewGroup().intValue() : 0)) {
                changed = false;
            }
            return changed;
        }

        /**
         * Dispatches to one per-field check. Returns false for a null field or when OrderManager
         * has no current order.
         */
        public boolean hasChanged(ChangeField type) {
            boolean changed = false;
            Order order = OrderManager.getInstance().getCurrentOrder();

            if (type != null && order != null) {
                switch (type) {
                    case ADDRESSES:
                        changed = addressesChanged();
                        break;
                    case CREW_GROUP:
                        changed = crewGroupChanged();
                        break;
                    case PAYMENTS:
                        changed = paymentsChanged();
                        break;
                    case REQUIREMENTS:
                        changed = requirementsChanged();
                        break;
                    case COMMENT:
                        changed = commentChanged();
                        break;
                    case PHONE:
                        changed = phoneChanged();
                        break;
                    case ORDER_TIME:
                        changed = orderTimeChanged();
                        break;
                    case ALL:
                        // ALL short-circuits left to right, so later checks are skipped once one
                        // reports a change. The flight number is checked only here, because
                        // ChangeField has no separate constant for it.
                        if (!crewGroupChanged() && !addressesChanged() && !commentChanged() && !phoneChanged() && !paymentsChanged() && !orderTimeChanged() && !requirementsChanged() && !flightChanged()) {
                            changed = false;
                            break;
                        } else {
                            changed = true;
                            break;
                        }
                    default:
                        break;
                }
            }

            return changed;
        }
    }

    /**
     * Selects which check ChangeDetector.hasChanged runs. ALL combines every check, including the
     * flight number.
     */
    public enum ChangeField {
        ADDRESSES,
        CREW_GROUP,
        PAYMENTS,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME,
        ALL
    }

    public static int sharedValue;

    @SerializedName("order_id")
    @Expose
    private long orderId;

    @SerializedName("source_time")
    @Expose
    private String sourceTime;

    @SerializedName("source_time_iso8601")
    @Expose
    private String sourceTimeIso8601;

    @SerializedName("comment")
    @Expose
    private String comment;

    @SerializedName("passenger")
    @Expose
    private String passenger;

    @SerializedName("addresses")
    @Expose
    private List<AddressItem> addresses;

    @SerializedName("crew_group")
    @Expose
    private Integer crewGroup;

    /**
     * Starts true, so a newly created order asks for the custom validation unless it is switched
     * off.
     */
    @SerializedName("need_custom_validate")
    @Expose
    private boolean needCustomValidate = true;

    @SerializedName("source_time_is_now")
    @Expose
    private Boolean sourceTimeIsNow;

    @SerializedName("flight_number")
    @Expose
    private String flightNumber;

    @SerializedName("phone_to_dial")
    @Expose
    private String phoneToDial;

    @SerializedName("requirements")
    @Expose
    private List<RequirementState> requirements;

    /**
     * Bound to this instance. The copy constructors create a fresh detector for the copy rather
     * than sharing the source's.
     */
    private final ChangeDetector changeDetector = new ChangeDetector();

    private DriverTrack tariff;
    private int paymentType;
    /**
     * Pending requirement edits relative to requirements. addRequirement and
     * markRequirementRemoved each take an entry out of the opposite list, so one requirement does
     * not sit in both.
     */
    private List<RequirementState> addedRequirements;
    private List<RequirementState> removedRequirements;
    private boolean preorder;
    private boolean sourceTimeSet;
    private boolean locked;
    private List<Requirement> availableRequirements;
    private List<OrderWaypoint> extraServices;
    private int version;

    public static int DEFAULT_VALUE = 135;

    /**
     * Only the id is set. Every list stays null until a setter or add method creates it, and
     * crewGroup stays null, which getCrewGroupId reports as -1.
     */
    public Order2(long orderId) {
        this.orderId = orderId;
    }

    /**
     * Copy constructor. A null source leaves every field at its default, with needCustomValidate
     * still true.
     */
    public Order2(Order2 order) {
        if (order != null) {
            this.orderId = order.orderId;
            this.sourceTime = order.sourceTime;
            this.sourceTimeIso8601 = order.sourceTimeIso8601;

            // Builds new lists holding a new AddressItem per entry, so adding, removing or
            // replacing entries here does not touch the source's lists.
            if (order.addresses != null) {
                this.addresses = new ArrayList<>();

                for (AddressItem address : order.addresses) {
                    this.addresses.add(new AddressItem(address));
                }
            }

            this.crewGroup = order.crewGroup;
            this.sourceTimeIsNow = order.sourceTimeIsNow;
            this.comment = order.comment;
            this.flightNumber = order.flightNumber;
            this.phoneToDial = order.phoneToDial;

            if (order.requirements != null) {
                this.requirements = new ArrayList<>();

                for (RequirementState requirement : order.requirements) {
                    this.requirements.add(new RequirementState(requirement));
                }
            }

            // These references are assigned directly. The added, removed, available-requirement
            // and extra-service lists stay shared with the source, so edits through one order show
            // in the other.
            this.tariff = order.tariff;
            this.addedRequirements = order.addedRequirements;
            this.removedRequirements = order.removedRequirements;
            this.paymentType = order.paymentType;
            this.preorder = order.preorder;
            this.sourceTimeSet = order.sourceTimeSet;
            this.locked = order.locked;
            this.availableRequirements = order.availableRequirements;
            this.extraServices = order.extraServices;
            this.version = order.version;
            this.needCustomValidate = order.needCustomValidate;
            this.passenger = order.passenger;
        }
    }

    /**
     * Copies only the id and validation flag. When areCopyingAddressItems is false, the source's
     * address list object is shared. When it is true, addresses is left null.
     */
    public Order2(Order2 order, boolean areCopyingAddressItems) {
        if (order != null) {
            orderId = order.orderId;
            needCustomValidate = order.needCustomValidate;
            if (!areCopyingAddressItems) {
                addresses = order.addresses;
            }
        }
    }

    /**
     * Puts a new AddressItem built from the given address at index 0. It is inserted into an empty
     * or null list, otherwise it replaces the old first address and the rest of the route is kept.
     */
    private void setFirstAddress(AddressBeforeCreating addrWithRef) {
        AddressItem addressItem = new AddressItem(addrWithRef, true);
        if (this.addresses == null) {
            this.addresses = new ArrayList();
        }
        if (this.addresses.size() == 0) {
            this.addresses.add(0, addressItem);
        } else {
            AddressItem oldAddress = (AddressItem) this.addresses.get(0);
            this.addresses.set(0, addressItem);
            if (oldAddress != null) {
                AddressItem newAddress = (AddressItem) this.addresses.get(0);
                float[] distance = new float[3];
                Location.distanceBetween(oldAddress.getLatitude(), oldAddress.getLongitude(), newAddress.getLatitude(), newAddress.getLongitude(), distance);
            }
        }
    }

    /**
     * The phone counts as unchanged when either side is null or both are equal. The passenger
     * counts as unchanged when this passenger is null or matches the old one ignoring case. Both
     * conditions must hold for the method to return false.
     */
    private boolean phoneChanged() {
        boolean changed = true;
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String oldPhone = order.getPhoneToDial();
            String oldPassenger = order.getPassenger();
            if ((oldPhone == null || this.phoneToDial == null || oldPhone.equals(this.phoneToDial)) && (this.passenger == null || oldPassenger.equalsIgnoreCase(this.passenger))) {
                changed = false;
            }
            return changed;
        }
        changed = false;
        return changed;
    }

    /**
     * Reports a change only when both comments are non-null and differ. Clearing the comment to
     * null is therefore not reported.
     */
    private boolean commentChanged() {
        boolean changed = false;
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String oldComment = order.getComment();
            if (!(oldComment == null || this.comment == null || oldComment.equals(this.comment))) {
                changed = true;
            }
            return changed;
        }

        return changed;
    }

    /**
     * Compared only when both the current order and this copy are preorders. For immediate orders
     * the time is not checked at all.
     */
    private boolean orderTimeChanged() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null || !order.isPreorder() || !this.preorder) {
            return false;
        } else {
            Calendar oldDateCalendar = DateUtils2.parseCalendar(order.getTripType());
            // Calendar fields 13 and 14 are SECOND and MILLISECOND. Zeroing them compares the
            // times to the minute, so 10:15:30 against 10:15:59 counts as unchanged.
            oldDateCalendar.set(13, 0);
            oldDateCalendar.set(14, 0);

            Calendar newDateCalendar = DateUtils2.parseCalendar(this.sourceTimeIso8601);
            newDateCalendar.set(13, 0);
            newDateCalendar.set(14, 0);

            return !oldDateCalendar.equals(newDateCalendar);
        }
    }

    /**
     * A null flight number on the current order means unchanged. Otherwise any difference counts,
     * including this order's flight number being null.
     */
    private boolean flightChanged() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        boolean changed = false;
        if (order != null) {
            String flightNumberInOld = order.getFlightNumber();
            if (!(flightNumberInOld == null || flightNumberInOld.equals(this.flightNumber))) {
                changed = true;
            }
        }
        return changed;
    }

    private boolean paymentsChanged() {
        return false;
    }

    /**
     * True as soon as either pending list holds an entry. The values themselves are not compared
     * with the base requirements.
     */
    private boolean requirementsChanged() {
        boolean changed = true;
        if ((this.addedRequirements == null || this.addedRequirements.isEmpty()) && (this.removedRequirements == null || this.removedRequirements.isEmpty())) {
            changed = false;
        }
        return changed;
    }

    /**
     * Keeps only non-null entries whose hasLocation2 is true, preserving their original order.
     * Returns null, not an empty list, for null or empty input.
     */
    private List<AddressItem> activeAddresses(List<AddressItem> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return null;
        }
        List<AddressItem> result = new ArrayList();
        // Walks from the end and reverses afterwards, so the result ends up in the same order as
        // the input.
        for (int i = addresses.size() - 1; i >= 0; i--) {
            AddressItem address = (AddressItem) addresses.get(i);
            if (address != null && address.hasLocation2()) {
                result.add(address);
            }
        }
        Collections.reverse(result);
        return result;
    }

    /**
     * Returns the entry itself, not a copy, so changes to it show in this order. An unlocated
     * first address gives null.
     */
    public AddressItem getFirstAddress() {
        if (this.addresses == null || this.addresses.isEmpty()) {
            return null;
        }
        AddressItem firstAddress = (AddressItem) this.addresses.get(0);
        if (firstAddress == null || !firstAddress.hasLocation2()) {
            return null;
        }
        return firstAddress;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Like getFirstAddress, but wraps the entry in a new AddressBeforeCreating.
     */
    public AddressBeforeCreating getFirstAddressCopy() {
        if (this.addresses == null || this.addresses.isEmpty()) {
            return null;
        }
        AddressItem firstAddress = (AddressItem) this.addresses.get(0);
        if (firstAddress == null || !firstAddress.hasLocation2()) {
            return null;
        }
        return new AddressBeforeCreating(firstAddress);
    }

    /**
     * Falls back to the current moment when no ISO time is stored, so callers always get a Date.
     */
    public Date getSourceTimeDate() {
        if (this.sourceTimeIso8601 == null || this.sourceTimeIso8601.isEmpty()) {
            return new Date();
        }
        return DateUtils2.parseCalendar(this.sourceTimeIso8601).getTime();
    }

    /**
     * Formats as yyyyMMddHHmmss with Locale.US digits, so a time of 14:05:09 ends the string with
     * 140509. Without an ISO time, the current moment is formatted.
     */
    public String getSourceTimeString() {
        Date sourceDate;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        if (this.sourceTimeIso8601 == null || this.sourceTimeIso8601.isEmpty()) {
            sourceDate = new Date();
        } else {
            Calendar calendar = DateUtils2.parseCalendar(this.sourceTimeIso8601);
            sourceDate = calendar.getTime();
        }
        return sdf.format(sourceDate);
    }

    public DriverTrack getTariff() {
        return this.tariff;
    }

    /**
     * Needs at least two entries, so the pick-up is never returned as the destination. For a list
     * of one, this returns null. Unlike getAddressAfter, a last entry without a location is still
     * returned.
     */
    public AddressBeforeCreating getLastAddress() {
        if (this.addresses == null || this.addresses.size() <= 1) {
            return null;
        }
        AddressItem lastAddress = (AddressItem) this.addresses.get(this.addresses.size() - 1);
        return lastAddress != null ? new AddressBeforeCreating(lastAddress) : null;
    }

    /**
     * Returns the entry one past afterPosition. For example, afterPosition 0 reads index 1. Null
     * results for a missing index, a null slot, or an address without a location.
     */
    public AddressBeforeCreating getAddressAfter(int afterPosition) {
        int index = afterPosition + 1;
        if (this.addresses == null || this.addresses.size() <= 1 || index >= this.addresses.size()) {
            return null;
        }
        AddressItem address = (AddressItem) this.addresses.get(index);
        return (address == null || !address.hasLocation2()) ? null : new AddressBeforeCreating(address);
    }

    /**
     * Counts stops only while OrderManager reports a linked order. Otherwise the result is 0.
     */
    public int getStopsCount() {
        if (!OrderManager.getInstance().isOrderLinked()) {
            return 0;
        }
        // One entry per address after the pick-up, but at least one. Sizes 1 and 2 both give 1,
        // and size 4 gives 3.
        return (this.addresses == null || this.addresses.isEmpty()) ? 0 : Math.max(this.addresses.size() - 1, 1);
    }

    public List<OrderWaypoint> getExtraServices() {
        return this.extraServices;
    }

    public List<Requirement> getAvailableRequirements() {
        return this.availableRequirements;
    }

    public String getFlightNumber() {
        return this.flightNumber;
    }

    public String getPassenger() {
        return this.passenger;
    }

    public String getPhoneToDial() {
        return this.phoneToDial;
    }

    public List<RequirementState> getRequirements() {
        return this.requirements;
    }

    public int getPaymentType() {
        return this.paymentType;
    }

    /**
     * Maps a missing crew group to -1. getCrewGroup returns the raw, possibly null value.
     */
    public int getCrewGroupId() {
        return this.crewGroup != null ? this.crewGroup : -1;
    }

    public Boolean getSourceTimeIsNow() {
        return sourceTimeIsNow;
    }

    public String getSourceTimeIso8601() {
        return sourceTimeIso8601;
    }

    /**
     * Returns copies of the entries strictly between the first and last addresses, skipping null
     * slots. With four addresses, indices 1 and 2 are returned. Fewer than three addresses give an
     * empty list.
     */
    public List<AddressBeforeCreating> getIntermediateAddresses() {
        ArrayList<AddressBeforeCreating> addresses = new ArrayList();

        if (this.addresses != null && this.addresses.size() > 2) {
            int size = this.addresses.size() - 1;

            for (int i = 1; i < size; i++) {
                AddressItem item = this.addresses.get(i);
                if (item != null) {
                    addresses.add(new AddressBeforeCreating(this.addresses.get(i)));
                }
            }
        }
        return addresses;
    }

    /**
     * Returns a new list of copies with null slots dropped. Never returns null.
     */
    public List<AddressBeforeCreating> getAddressCopies() {
        if (this.addresses == null || this.addresses.isEmpty()) {
            return new ArrayList();
        }
        List<AddressBeforeCreating> copies = new ArrayList();
        for (AddressItem address : this.addresses) {
            if (address != null) {
                copies.add(new AddressBeforeCreating(address));
            }
        }
        return copies;
    }

    /**
     * Applies the pending edits to the base list without changing which lists this order holds.
     * Returns null when there is no base list.
     */
    public List<RequirementState> getMergedRequirements() {
        if (this.requirements == null) {
            return null;
        }
        // The merged list is new, but its elements are the same objects held in requirements.
        // Values copied onto them below therefore also change the entries in requirements.
        List<RequirementState> merged = new ArrayList();
        if (!this.requirements.isEmpty()) {
            merged.addAll(this.requirements);
        }
        if (!(this.removedRequirements == null || this.removedRequirements.isEmpty())) {
            merged.removeAll(this.removedRequirements);
        }
        if (!(this.addedRequirements == null || this.addedRequirements.isEmpty())) {
            // For each base entry whose requirement id matches an added one, the added entry's
            // bool, string and number values are copied over.
            for (RequirementState reqInMerged : merged) {
                for (RequirementState reqInAdded : this.addedRequirements) {
                    if (reqInMerged.getRequirementId() == reqInAdded.getRequirementId()) {
                        reqInMerged.setBoolValue(reqInAdded.getBoolValue());
                        reqInMerged.setStrValue(reqInAdded.getStrValue());
                        reqInMerged.setNumValue(reqInAdded.getNumValue());
                        break;
                    }
                }
            }
            // Added entries not already present by equals are appended, so newly chosen
            // requirements appear after the base ones.
            for (RequirementState req : this.addedRequirements) {
                if (!(req == null || merged.contains(req))) {
                    merged.add(req);
                }
            }
        }
        return merged;
    }

    /**
     * Never returns null. A missing or zero crew group, or an id CrewManager does not know, gives
     * a PlaceholderCrewType.
     */
    public CrewType getCrewType() {
        if (this.crewGroup == null || this.crewGroup.intValue() == 0) {
            return new PlaceholderCrewType();
        }
        CrewType crewType = CrewManager.getInstance().getCrewTypeById(this.crewGroup);
        if (crewType != null) {
            return crewType;
        }
        return new PlaceholderCrewType();
    }

    /**
     * Rebuilds addresses from the given order's route points or, when order is null, from
     * OrderManager's draft. Points are copied into new AddressItem objects. Every point but the
     * last is kept even if blank, while a blank last point is dropped. Example: [A, B, C] with C
     * unlocated gives [A, B].
     */
    public void setAddressesFrom(Order order) {
        List<AddressItem> result = new ArrayList();
        int size;
        List<AddressItem> routePoints;
        int pointCount;
        if (order != null && order.getRoutePoints() != null) {
            this.addresses = new ArrayList(order.getRoutePoints());
        }

        if (order != null) {
            routePoints = order.getRoutePoints();

            if (routePoints != null && !routePoints.isEmpty()) {
                size = routePoints.size();

                for (int i = 0; i < size; i++) {
                    AddressItem routePoint = (AddressItem) routePoints.get(i);

                    if (routePoint != null) {
                        // The last-point test keeps an unset destination from being carried over
                        // as a real address.
                        if (i < size - 1) {
                            result.add(new AddressItem(routePoint));
                        } else if (routePoint.hasLocation2()) {
                            result.add(new AddressItem(routePoint));
                        }
                    }
                }
            }
        } else {
            // The draft path uses isEmptyAddress on AddressBeforeCreating instead of the location
            // check used for route points. Without a draft, addresses ends up as an empty list.
            OrderDraft draft = OrderManager.getInstance().getOrderDraft();

            if (draft != null) {
                List<AddressBeforeCreating> points = draft.getPoints();
                pointCount = points.size();

                for (int i = 0; i < pointCount; i++) {
                    AddressBeforeCreating point = points.get(i);

                    if (point != null) {
                        if (i < pointCount - 1) {
                            result.add(new AddressItem(point, true));
                        } else if (!point.isEmptyAddress()) {
                            result.add(new AddressItem(point, true));
                        }
                    }
                }
            }
        }
        addresses = result;
    }

    public boolean isPreorder() {
        return this.preorder;
    }

    /**
     * True from two stops, which getStopsCount reaches from three addresses upward, and only while
     * the order is linked.
     */
    public boolean hasMultipleStops() {
        return getStopsCount() >= 2;
    }

    public boolean isSourceTimeSet() {
        return this.sourceTimeSet;
    }

    public boolean isLocked() {
        return this.locked;
    }

    /**
     * Removes only from the pending-added list. A base requirement is not marked removed here;
     * markRequirementRemoved does that.
     */
    public void removeRequirement(RequirementState requirement) {
        if (requirement != null && this.addedRequirements != null) {
            this.addedRequirements.remove(requirement);
        }
    }

    /**
     * The index is offset by one because slot 0 holds the pick-up, so index 0 removes the first
     * address after it.
     */
    public void removeAddress(int index) {
        int addressIndex = index + 1;

        if (this.addresses != null && !this.addresses.isEmpty()) {

            // Reached only for index -1 on a list of exactly one address. The pick-up slot is then
            // set to null instead of being removed, so the list keeps its size of one.
            if (addressIndex == 0 && addressIndex == this.addresses.size() - 1) {
                this.addresses.set(addressIndex, null);
            } else if (addressIndex < this.addresses.size()) {
                this.addresses.remove(addressIndex);
            }
        }
    }

    public void setAddresses(List<AddressItem> addresses) {
        this.addresses = addresses;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewGroup(Integer crewGroup) {
        this.crewGroup = crewGroup;
    }

    /**
     * Adds a requirement to the pending list. If an equal entry is already there, its values are
     * overwritten from the argument instead of adding a second entry.
     */
    public void addRequirement(RequirementState requirement) {
        if (this.addedRequirements == null) {
            this.addedRequirements = new ArrayList();
        }

        if (requirement != null) {

            // Equality here uses RequirementState.equals, while the update loop below matches by
            // requirement id.
            if (!this.addedRequirements.contains(requirement)) {
                this.addedRequirements.add(requirement);
            } else {
                if (this.addedRequirements.contains(requirement)) {

                    for (RequirementState req : this.addedRequirements) {
                        if (req != null && req.getRequirementId() == requirement.getRequirementId()) {
                            req.setBoolValue(requirement.getBoolValue());
                            req.setStrValue(requirement.getStrValue());
                            req.setNumValue(requirement.getNumValue());
                            break;
                        }
                    }
                }
            }

            // Re-adding a requirement cancels a pending removal of it.
            if (this.removedRequirements != null) {
                this.removedRequirements.remove(requirement);
            }
        }
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Appends a destination, but reuses a trailing null or location-less slot first. That keeps a
     * placeholder end point from leaving a gap before the new address.
     */
    public void addAddress(AddressBeforeCreating address) {
        if (this.addresses == null) {
            this.addresses = new ArrayList();
        }

        if (this.addresses.isEmpty()) {
            this.addresses.add(new AddressItem(address, true));
        } else {
            AddressItem last = (AddressItem) this.addresses.get(this.addresses.size() - 1);

            if (last == null || last.isEmptyLocation()) {
                this.addresses.set(this.addresses.size() - 1, new AddressItem(address, true));
            } else {
                this.addresses.add(new AddressItem(address, true));
            }
        }
    }

    /**
     * Ignores null. updateFirstAddress passes its argument through to setFirstAddress without this
     * check.
     */
    public void replaceFirstAddress(AddressBeforeCreating newAddress) {
        if (newAddress != null) {
            setFirstAddress(newAddress);
        }
    }

    /**
     * Only requirements present in the base list can be marked. An entry already marked, or one
     * only in the pending-added list, leaves the removed list unchanged.
     */
    public void markRequirementRemoved(RequirementState requirement) {
        if (this.removedRequirements == null) {
            this.removedRequirements = new ArrayList();
        }

        if (requirement != null && !this.removedRequirements.contains(requirement)
                && this.requirements != null && this.requirements.contains(requirement)) {
            this.removedRequirements.add(requirement);

            if (this.addedRequirements != null) {
                this.addedRequirements.remove(requirement);
            }
        }
    }

    public void updateFirstAddress(AddressBeforeCreating newAddress) {
        setFirstAddress(newAddress);
    }

    public void setTariff(DriverTrack tariff) {
        this.tariff = tariff;
    }

    /**
     * Writes a destination at index + 1, since slot 0 is the pick-up. Writing exactly one past the
     * end appends. Writing further out pads with null slots: with two addresses, index 3 adds
     * nulls at slots 2, 3 and 4 and then fills slot 4.
     */
    public void setAddressAt(AddressBeforeCreating address, int index) {
        int addressIndex = index + 1;

        if (this.addresses == null) {
            this.addresses = new ArrayList();
        }

        if (addressIndex == this.addresses.size()) {
            this.addresses.add(new AddressItem(address, true));
        } else {
            while (addressIndex >= this.addresses.size()) {
                this.addresses.add(null);
            }
            this.addresses.set(addressIndex, new AddressItem(address, true));
        }

        // Every write emits TRUE on OrderManager's result subject, so subscribers hear of each
        // address change made through this method.
        OrderManager.getInstance().getResultSubject().onNext(Boolean.TRUE);
    }

    public void setExtraServices(List<OrderWaypoint> services) {
        this.extraServices = services;
    }

    public void setAvailableRequirements(List<Requirement> requirements) {
        this.availableRequirements = requirements;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    /**
     * Clears the existing lists in place rather than dropping them. Any holder of the same list
     * objects, such as a copy made by the copy constructor, sees them emptied as well.
     */
    public void clearRequirementLists() {
        if (this.addedRequirements != null && !this.addedRequirements.isEmpty()) {
            this.addedRequirements.clear();
        }
        if (this.removedRequirements != null && !this.removedRequirements.isEmpty()) {
            this.removedRequirements.clear();
        }
    }

    /**
     * Replaces the contents of the existing list in place, so an order sharing this list object
     * through the two-argument constructor also sees the change. Null entries are skipped.
     */
    public void setAddressesFromCopies(List<AddressBeforeCreating> addrs) {
        if (this.addresses != null) {
            this.addresses.clear();
        } else {
            this.addresses = new ArrayList();
        }
        if (!(addrs == null || addrs.isEmpty())) {
            for (AddressBeforeCreating addr : addrs) {
                if (addr != null) {
                    this.addresses.add(new AddressItem(addr, true));
                }
            }
        }
    }

    /**
     * Runs only with a non-empty base requirement list and a set crew group. Non-acceleration
     * requirements for the crew type get their current values set from matching stored states.
     * Stored states matching a known requirement outside that filtered set are marked removed.
     * Finally, acceleration requirements from the restored cache are filled the same way.
     */
    public void applyRequirementValues() {
        if (this.requirements != null && !this.requirements.isEmpty() && this.crewGroup != null) {
            RequirementsManager manager = RequirementsManager.getInstance();
            CrewType crewType = getCrewType();
            // The originals are kept so the manager's cache can be restored after the crew's
            // entries have been replaced by sorted copies.
            List<Requirement> copyReqs = manager.getSortedCopies(crewType);
            List<Requirement> originalReqs = manager.fetchRequirements(crewType);
            manager.clearCrewRequirements(crewType);
            manager.addRequirements(crewType, new ArrayList(copyReqs));
            // Each requirement takes its value from the first stored state that matches. The break
            // after a match stops the search for further states.
            List<Requirement> ordinary = manager.getFilteredRequirements(crewType, false, false);
            if (!(ordinary == null || ordinary.isEmpty())) {
                ordinaryLoop:
                for (Requirement requirement : ordinary) {
                    for (RequirementState item : this.requirements) {
                        if (!(requirement == null || item == null || requirement.isAcceleration() || !item.matches(requirement))) {
                            Requirement.Value value = requirement.getValue();
                            if (value != null) {
                                Object val;
                                // Converts the stored value to the requirement's type. Any type
                                // not handled here skips the requirement through the labelled
                                // continue, leaving its current value as it was.
                                switch (value.getValueType()) {
                                    case BOOL:
                                        val = item.getBoolValue();
                                        break;
                                    case STR:
                                        val = item.getStrValue();
                                        break;
                                    case NUM:
                                    case NUM_LIST:
                                        val = item.getNumValue();
                                        break;
                                    // The stored number is an index into the enum values, with a
                                    // null number counting as index 0. An index past the end skips
                                    // the requirement; with three values, index 3 is skipped.
                                    case ENUM:
                                        List<Requirement.EnumValue> values = value.getTypeEnumValues();
                                        int index = 0;
                                        if (item.getNumValue() != null) {
                                            index = item.getNumValue().intValue();
                                        }
                                        if (index >= values.size()) {
                                            continue ordinaryLoop;
                                        }
                                        val = ((Requirement.EnumValue) values.get(index)).getName();
                                        break;
                                    // The stored number is taken as seconds, shifted back by the
                                    // timezone offset and turned into milliseconds. Example:
                                    // 1000000 with an offset of 3600 gives (1000000 - 3600) * 1000
                                    // = 996400000.
                                    case DATE:
                                    case DATE_TIME:
                                        if (item.getNumValue() == null) {
                                            continue ordinaryLoop;
                                        } else {
                                            val = Long.valueOf((item.getNumValue().longValue() - TimeManager.getInstance().getTimezoneOffsetSeconds()) * 1000L);
                                            break;
                                        }
                                    default:
                                        continue ordinaryLoop;
                                }
                                value.setCurrentValue(val);
                            }
                            break;
                        }
                    }
                }
                // Runs only when the filtered set is non-empty. A stored state matching a known
                // non-acceleration requirement that this crew type does not offer is marked
                // removed, so getMergedRequirements drops it.
                List<Requirement> allReqs = manager.getSortedCopies(null);
                for (RequirementState item : this.requirements) {
                    for (Requirement req : allReqs) {
                        if (!(req == null || item == null || req.isAcceleration() || !item.matches(req) || ordinary.contains(req))) {
                            markRequirementRemoved(item);
                            break;
                        }
                    }
                }
            }
            // Restores the original requirements before the acceleration pass, so that pass reads
            // the manager's cache filled with the originals rather than the sorted copies.
            manager.clearCache();
            manager.cacheRequirements(originalReqs);
            List<Requirement> accelReqs = manager.getCachedRequirements(Boolean.valueOf(false));
            if (!(accelReqs == null || accelReqs.isEmpty())) {
                accelLoop:
                for (Requirement accelRequirement : accelReqs) {
                    for (RequirementState accelState : this.requirements) {
                        if (!(accelRequirement == null || accelState == null || !accelRequirement.isAcceleration() || !accelState.matches(accelRequirement))) {
                            Requirement.Value accelValue = accelRequirement.getValue();
                            if (accelValue != null) {
                                Object accelVal;
                                // Same conversion as the first pass, except that DATE and
                                // DATE_TIME fall to the default branch. Acceleration requirements
                                // of those types are therefore skipped.
                                switch (accelValue.getValueType()) {
                                    case BOOL:
                                        accelVal = accelState.getBoolValue();
                                        break;
                                    case STR:
                                        accelVal = accelState.getStrValue();
                                        break;
                                    case NUM:
                                    case NUM_LIST:
                                        accelVal = accelState.getNumValue();
                                        break;
                                    case ENUM:
                                        List<Requirement.EnumValue> accelEnumValues = accelValue.getTypeEnumValues();
                                        int accelIndex = 0;
                                        if (accelState.getNumValue() != null) {
                                            accelIndex = accelState.getNumValue().intValue();
                                        }
                                        if (accelIndex >= accelEnumValues.size()) {
                                            continue accelLoop;
                                        }
                                        accelVal = ((Requirement.EnumValue) accelEnumValues.get(accelIndex)).getName();
                                        break;
                                    default:
                                        continue accelLoop;
                                }
                                accelValue.setCurrentValue(accelVal);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public List<AddressItem> getAddresses() {
        return this.addresses;
    }

    /**
     * A null argument, or one equal to AuthManager's phone, stores AuthManager's phone. Any other
     * number is stored as given.
     */
    public void setPhoneToDial(String phoneToQuickDial) {
        String staticPhone = AuthManager.getInstance().getPhone();
        if (phoneToQuickDial == null || staticPhone.equals(phoneToQuickDial)) {
            this.phoneToDial = staticPhone;
        } else {
            this.phoneToDial = phoneToQuickDial;
        }
    }

    public List<RequirementState> getAddedRequirements() {
        return this.addedRequirements;
    }

    public void setPreorder(boolean preorderFlag) {
        this.preorder = preorderFlag;
    }

    public List<RequirementState> getRemovedRequirements() {
        return this.removedRequirements;
    }

    public void setRequirements(List<RequirementState> requirements) {
        this.requirements = requirements;
    }

    public String getComment() {
        return this.comment;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }


    public ChangeDetector getChangeDetector() {
        return this.changeDetector;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    public void setSourceTimeIsNow(Boolean isNow) {
        this.sourceTimeIsNow = isNow;
    }

    public Integer getCrewGroup() {
        return this.crewGroup;
    }

    public void setSourceTimeIso8601(String sourceTimeIso8601) {
        this.sourceTimeIso8601 = sourceTimeIso8601;
    }

    public int getVersion() {
        return version;
    }

    public void setSourceTimeSet(boolean sourceTimeSet) {
        this.sourceTimeSet = sourceTimeSet;
    }

    private boolean pinCheckNeeded;

    /**
     * Counts null placeholder slots too, so a list padded by setAddressAt reports its full size.
     */
    public int getAddressCount() {
        return addresses != null ? addresses.size() : 0;
    }

    /** Replaces the final address; null removes it (the order then has no destination). */
    public void setArrivalAddress(AddressBeforeCreating address) {
        // The count - 2 argument offsets the +1 that removeAddress and setAddressAt apply. With
        // three addresses, index 1 addresses slot 2, the last one. With zero or one address, a
        // non-null address is appended through addAddress, and null changes nothing.
        int count = getAddressCount();
        if (address == null) {
            if (count > 1) removeAddress(count - 2);
        } else if (count > 1) {
            setAddressAt(address, count - 2);
        } else {
            addAddress(address);
        }
    }

    /** The pick-up pin must be checked against the address before the change is sent. */
    public boolean isPinCheckNeeded() {
        return pinCheckNeeded;
    }

    public void setPinCheckNeeded(boolean pinCheckNeeded) {
        this.pinCheckNeeded = pinCheckNeeded;
    }

    /**
     * A plain value that nothing in this class reads back; it is not tied to the address list's
     * size.
     */
    private int selectedArrivalIndex;

    /** Which destination of the edited order the map pin changes. */
    public int getSelectedArrivalIndex() {
        return selectedArrivalIndex;
    }

    public void setSelectedArrivalIndex(int index) {
        selectedArrivalIndex = index;
    }
}
