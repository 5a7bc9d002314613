/*
 * Models one order history entry, deserialized by Gson from snake_case JSON fields such as order
 * id, times, sum, state, ownership, addresses and auto-payment. The order track, a details-loaded
 * flag and a HistoryItemDetails are attached afterwards through setters. Detail-backed getters
 * return null until those details are set. Derived views split the address list into departure,
 * stops and arrival, and classify state, ownership and pay system. They also build display strings
 * for the order's requirements by comparing its chosen requirement states with the current
 * catalogue from RequirementsManager, skipping values equal to their defaults. Two entries are
 * equal when their order ids match.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import order_map.GeoPosition;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.time.TimeManager;

import app.util.FormatUtils;
import app.util.MathUtils;
import app.util.FractionFormatter;
import app.util.StringUtils;
import app.util.CollectionUtils;

import app.requirements.RequirementsManager;

import app.order4.RequirementState;

import app.address2.AddressItem;

import app.crew.CrewManager;

import crew.ClientCrewTypes;

import orderhistory.OrderHistoryManager;

import app.crew5.AssignedCrew;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSnapshot;

/**
 * Keep, together with the serialized names, holds the field and type names stable for Gson mapping
 * after code shrinking.
 */
@Keep
public class OrdersHistoryItem implements Serializable {

    /**
     * These formatters are shared by all instances. getRequirementsList sets DECIMAL_FORMAT's
     * minimum fraction digits per value, and that setting stays in effect for later formatting.
     */
    private static final DecimalFormat INTEGERS_FORMAT = FormatUtils.getIntegerFormat();
    private static final DecimalFormat DECIMAL_FORMAT = FormatUtils.getDecimalFormat();

    @SerializedName("order_id")
    private long orderId;

    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("finish_time")
    private String finishTime;

    @SerializedName("finish_time_iso8601")
    private String finishTimeIso;

    @SerializedName("sum")
    private double totalSum;

    @SerializedName("state")
    private String state;

    @SerializedName("order_ownership")
    private OrderForStateResponse.Ownership orderOwnership;

    /**
     * Has no serialized name and is normally supplied through setOrderTrack.
     */
    private ArrayList<GeoPosition> orderTrack;

    /**
     * While this is false, getCrewGroup and getRequirementsList return null. It is set by
     * setDetailsLoaded, independently of setHistoryItemDetails.
     */
    private boolean detailsLoaded;

    @SerializedName("create_time")
    private String createTime;

    @SerializedName("addresses")
    private List<AddressItem> addresses;

    @SerializedName("client_name")
    private String clientName;

    @SerializedName("employee_id")
    private int employeeId;

    @SerializedName("employee_name")
    private String employeeName;

    @SerializedName("auto_payment")
    private AutoPayment autoPayment;

    @SerializedName("at_place_time_iso8601")
    private String atPlaceTime;

    @SerializedName("moving_to_source_address_time_iso8601")
    private String movingSourceAddressTime;

    @SerializedName("client_inside_time_iso8601")
    private String clientInsideTime;

    @SerializedName("is_prize")
    private boolean isPrize;

    @SerializedName("client_id")
    private int clientId;

    /**
     * Null until setHistoryItemDetails is called. The delegating getters below return null while
     * it is null.
     */
    private HistoryItemDetails historyItemDetails;

    /**
     * Sets only the list-level fields; ownership, auto-payment and details stay null. As a result,
     * isNormalOrder returns true and every pay-system check returns false until those fields are
     * filled.
     */
    public OrdersHistoryItem(long orderId, List<AddressItem> addresses, String sourceTime, String finishTime, double totalSum) {
        this.orderId = orderId;
        this.addresses = addresses;
        this.sourceTime = sourceTime;
        this.finishTime = finishTime;
        this.totalSum = totalSum;
    }

    /**
     * Linear search that returns the first non-null state whose matches accepts the requirement. A
     * null or empty list, or a null requirement, gives null.
     */
    public static RequirementState getTheSameRequirementForState(List<RequirementState> statesList,
                                                                 Requirement requirement) {
        if (statesList != null && !statesList.isEmpty() && requirement != null) {
            for (RequirementState requirementState : statesList) {
                if (requirementState != null && requirementState.matches(requirement)) {
                    return requirementState;
                }
            }
        }
        return null;
    }

    /**
     * Only the order id is compared, so entries that differ in every other field are still equal.
     * The exact-class check means a subclass instance never equals a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrdersHistoryItem that = (OrdersHistoryItem) o;

        return orderId == that.orderId;

    }

    public List<AddressItem> getAddresses() {
        return addresses;
    }

    /**
     * The last address is the arrival. With a single address, it is also the departure address.
     */
    public AddressItem getArrivalAddress() {
        if (addresses != null && !addresses.isEmpty()) {
            return addresses.get(addresses.size() - 1);
        }
        return null;
    }

    /**
     * Looks up by the park id and crew id taken from the details. Returns null until details are
     * attached.
     */
    public AssignedCrew getAssignedCrew() {
        if (historyItemDetails == null) {
            return null;
        }
        return OrderHistoryManager.getInstance().findOrder(historyItemDetails.getParkId(),
                                                           historyItemDetails.getCrewId());
    }

    public String getClientInsideTime() {
        return clientInsideTime;
    }

    public String getClientName() {
        if (historyItemDetails == null) {
            return null;
        }

        return historyItemDetails.getClientName();
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * Matches the details' crew type id against the crew types stored in CrewManager. Returns a
     * PlaceholderCrewType when the id is 0, when no stored types exist, or when nothing matches;
     * returns null only while details are not loaded. Example: id 7 with stored types 3 and 7
     * returns the type whose id is 7.
     */
    public CrewType getCrewGroup() {
        if (!detailsLoaded) {
            return null;
        }
        if (historyItemDetails.getCrewTypeId() == 0) {
            return new PlaceholderCrewType();
        }

        ClientCrewTypes crewTypes = CrewManager.getInstance().getStoredState();
        if (crewTypes == null) {
            return new PlaceholderCrewType();
        }
        List<CrewType> types = crewTypes.getCrewTypes();
        if (types == null || types.isEmpty()) {
            return new PlaceholderCrewType();
        }

        for (CrewType type : types) {
            if (type.getTypeId() == historyItemDetails.getCrewTypeId()) {
                return type;
            }
        }

        return new PlaceholderCrewType();
    }

    /**
     * The first address is the departure. Null is returned for a null or empty list.
     */
    public AddressItem getDepartureAddress() {
        if (addresses != null && !addresses.isEmpty()) {
            return addresses.get(0);
        }
        return null;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public Feedback getFeedback() {
        if (historyItemDetails == null) {
            return null;
        }
        return historyItemDetails.getFeedback();
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getFinishTimeIso() {
        return finishTimeIso;
    }

    public HistoryItemDetails getHistoryItemDetails() {
        return historyItemDetails;
    }

    public String getMovingSourceAddressTime() {
        return movingSourceAddressTime;
    }

    public long getOrderId() {
        return orderId;
    }

    public ArrayList<GeoPosition> getOrderTrack() {
        return orderTrack;
    }

    public PaymentOptions2 getPaymentOptions() {
        if (historyItemDetails == null) {
            return null;
        }
        return historyItemDetails.getPaymentOptions();
    }

    public List<RequirementState> getRequirements() {
        if (historyItemDetails == null) {
            return null;
        }
        return historyItemDetails.getRequirements();
    }

    /**
     * Builds "name - value" lines, in catalogue order, for requirements whose chosen state differs
     * from the catalogue default. Returns null when details are not loaded, when the order has no
     * requirement states, or when the catalogue snapshot is missing or empty. Otherwise it returns
     * a list, which may be empty.
     */
    public List<String> getRequirementsList() {
        if (!detailsLoaded) {
            return null;
        }
        if (historyItemDetails.getRequirements() == null || historyItemDetails.getRequirements().isEmpty()) {
            return null;
        }

        // States whose id equals that of the requirement from getTipsRequirement are excluded.
        // When that requirement is null, every state is copied, including null entries.
        Requirement tipsRequirement = getTipsRequirement();
        List<RequirementState> stateList = new ArrayList<>();

        if (tipsRequirement != null) {
            for (RequirementState requirementState : historyItemDetails.getRequirements()) {
                if (requirementState == null) continue;
                if (requirementState.getRequirementId() == tipsRequirement.getRequirementId()) continue;
                stateList.add(requirementState);
            }
        } else {
            stateList.addAll(historyItemDetails.getRequirements());
        }

        RequirementsSnapshot snapshot = RequirementsManager.getInstance().getRequirementsState();
        if (snapshot == null) {
            return null;
        }
        List<Requirement> requirementsList = snapshot.getRequirements();
        if (requirementsList == null || requirementsList.isEmpty()) {
            return null;
        }

        List<String> strings = new ArrayList<>();
        for (Requirement requirement : requirementsList) {
            if (requirement == null) continue;
            // Acceleration requirements and requirements without a default value are never listed.
            if (requirement.isAcceleration()) continue;
            Requirement.Value value = requirement.getValue();
            if (value == null) continue;

            // Requirements for which the order holds no state are skipped.
            RequirementState requirementState = getTheSameRequirementForState(stateList, requirement);
            if (requirementState == null) continue;
            switch (value.getValueType()) {
                case NUM:
                    // A missing number is treated as 0, both for the comparison and for printing.
                    double stateNumberValue = requirementState.getNumValue() != null ?
                            requirementState.getNumValue() : 0;
                    if (value.isDecimalValue()) {
                        // Exact double comparison with the default; an equal value produces no
                        // line.
                        if (value.getDecimalValue() == stateNumberValue) {
                            continue;
                        }
                        String stateNumberValueStr = String.valueOf(stateNumberValue);
                        if (TextUtils.isEmpty(stateNumberValueStr)) {
                            continue;
                        }
                        // Fraction digits are counted on the float form of the value. A count of 0
                        // falls through to whole-number formatting below.
                        int decimalDigits = MathUtils.countFractionDigits((float) stateNumberValue);
                        if (decimalDigits > 0) {
                            DECIMAL_FORMAT.setMinimumFractionDigits(decimalDigits);
                            FractionFormatter fractionFormatter = new FractionFormatter(DECIMAL_FORMAT,
                                                                                        decimalDigits);
                            String formattedValue = fractionFormatter.format(stateNumberValueStr,
                                                                             stateNumberValue);
                            // Counts the characters after the format's decimal separator. If the
                            // text has no separator, indexOf gives -1, so the whole string is
                            // counted.
                            int realFractionPart = formattedValue
                                    .substring(formattedValue.indexOf(DECIMAL_FORMAT.getDecimalFormatSymbols()
                                                                              .getDecimalSeparator()) + 1)
                                    .length();
                            // pad the fraction part with zeros up to the required number of digits
                            if (formattedValue.endsWith(MathUtils.getDecimalSeparator())) {
                                // Text ending in the separator gets decimalDigits zeros appended.
                                // Example: with decimalDigits 2, "00" is added.
                                String toAppend = StringUtils.repeat("0", decimalDigits);
                                formattedValue = formattedValue + toAppend;
                                strings.add(String.format("%1$s - %2$s", requirement.getName(), formattedValue));
                            } else {
                                // Otherwise, zeros make up the shortfall. Example: with
                                // decimalDigits 3 and 1 digit after the separator, "00" is
                                // appended.
                                if (realFractionPart < decimalDigits) {
                                    String toAppend = StringUtils.repeat("0", decimalDigits - realFractionPart);
                                    formattedValue = formattedValue + toAppend;
                                    strings.add(String.format("%1$s - %2$s", requirement.getName(), formattedValue));
                                } else {
                                    strings.add(String.format("%1$s - %2$s", requirement.getName(),
                                                              fractionFormatter.format(stateNumberValueStr,
                                                                                       stateNumberValue)));
                                }
                            }
                        } else {
                            // The cast to int drops any fraction before integer formatting.
                            strings.add(String.format("%1$s - %2$s", requirement.getName(),
                                                      INTEGERS_FORMAT.format((int) stateNumberValue)));
                        }
                    } else {
                        // A non-decimal default is truncated to long before comparing. Example:
                        // default 3.0 with state 3 adds nothing, while state 3.5 adds a line
                        // printed as 3.
                        if ((long) value.getDecimalValue() == stateNumberValue) {
                            continue;
                        }
                        strings.add(String.format("%1$s - %2$s", requirement.getName(),
                                                  INTEGERS_FORMAT.format((long) stateNumberValue)));
                    }
                    break;
                case NUM_LIST:
                    double stateListValue = requirementState.getNumValue() != null ?
                            requirementState.getNumValue() : 0;
                    double listDecimalValue = value.getDecimalValue();
                    // a whole default value is shown without a fraction part
                    if (listDecimalValue - (int) listDecimalValue == 0.0) {
                        // Example: default 2.0 with state 4 prints "4", and state 2.0 adds
                        // nothing. The continue skips the fractional branch in both cases.
                        if (value.getDecimalValue() != stateListValue) {
                            strings.add(String.format("%1$s - %2$s", requirement.getName(),
                                                      INTEGERS_FORMAT.format((long) stateListValue)));
                        }
                        continue;
                    }
                    // For a fractional default, a differing state is formatted with as many
                    // fraction digits as it has, with no zero padding.
                    if (value.getDecimalValue() != stateListValue) {
                        String stateListValueStr = String.valueOf(stateListValue);
                        if (!TextUtils.isEmpty(stateListValueStr)) {
                            int listDecimalDigits = MathUtils.countFractionDigits((float) stateListValue);
                            FractionFormatter listFormatter = new FractionFormatter(DECIMAL_FORMAT,
                                                                                    listDecimalDigits);
                            strings.add(String.format("%1$s - %2$s", requirement.getName(),
                                                      listFormatter.format(stateListValueStr, stateListValue)));
                        }
                    }
                    break;
                case BOOL:
                    boolean boolSelectedValue = false;
                    if (requirementState.getBoolValue() != null) {
                        boolSelectedValue = requirementState.getBoolValue();
                    }
                    // Only a selected flag that differs from the default is listed, and by name
                    // alone. An unselected state adds no line even when the default is true.
                    if (boolSelectedValue && boolSelectedValue != value.getBooleanValue()) {
                        strings.add(requirement.getName());
                    }
                    break;
                case STR:
                    String stateStringValue = "";
                    // A missing string counts as empty. It is listed unless it equals the default,
                    // and an empty value prints an em dash.
                    if (requirementState.getStrValue() != null) {
                        stateStringValue = requirementState.getStrValue();
                    }
                    if (value.getStringValue() != null && value.getStringValue().equals(stateStringValue)) {
                        continue;
                    }
                    strings.add(String.format("%1$s - %2$s", requirement.getName(),
                                              TextUtils.isEmpty(stateStringValue) ? "\u2014" : stateStringValue));
                    break;
                case ENUM:
                    // The number is used as an index into the option list. A missing list or an
                    // index past the end skips the requirement. Example: with 3 options, index 3
                    // is skipped because 3 <= 3.
                    double stateEnumIndex = requirementState.getNumValue() != null ?
                            requirementState.getNumValue() : 0;
                    List<String> enumValues = value.getTypeStrListValues();
                    if (enumValues == null || enumValues.size() <= stateEnumIndex) {
                        continue;
                    }
                    String enumSubject = value.getStringValue();
                    // A fractional index is truncated. The chosen option is compared with the
                    // default string, and an empty option prints an em dash.
                    String valueString = enumValues.get((int) stateEnumIndex);
                    if (valueString != null && valueString.equals(enumSubject)) {
                        continue;
                    }
                    strings.add(String.format("%1$s - %2$s", requirement.getName(),
                                              TextUtils.isEmpty(valueString) ? "\u2014" : valueString));
                    break;
                case DATE:
                case DATE_TIME:
                    if (requirementState.getNumValue() != null) {
                        // The stored number is seconds since the epoch, and times of zero or below
                        // are skipped. DATE shows the day only. DATE_TIME adds hours and minutes,
                        // plus seconds when the requirement asks for them.
                        long dateTimeInSeconds = requirementState.getNumValue().longValue();
                        long dateTimeInMills = dateTimeInSeconds * 1000L;
                        if (dateTimeInMills > 0L) {
                            Date date = new Date(dateTimeInMills);
                            String stringDate;
                            if (value.getValueType() == Requirement.ValueType.DATE) {
                                stringDate = TimeManager.getInstance().formatWith(date, "dd.MM.yyyy");
                            } else {
                                String pattern = "dd.MM.yyyy HH:mm";
                                if (value.isUseSecondsForDateTime()) {
                                    pattern += ":ss";
                                }
                                stringDate = TimeManager.getInstance().formatWith(date, pattern);
                            }
                            strings.add(String.format("%1$s - %2$s", requirement.getName(),
                                                      stringDate));
                        }
                    }
                    break;
            }

        }
        return strings;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getState() {
        return state;
    }

    /**
     * Returns the addresses between the first and the last, which needs at least three entries. A
     * two-point trip gives an empty list, never null. Example: A, B, C, D returns B and C.
     */
    public List<AddressItem> getStopsAddress() {
        ArrayList<AddressItem> addresses = new ArrayList<>();
        if (this.addresses != null && this.addresses.size() > 2) {
            int endIndex = this.addresses.size() - 1;
            for (int i = 1; i < endIndex; i++) {
                addresses.add(this.addresses.get(i));
            }
        }
        return addresses;
    }

    /**
     * Resolves the crew type by the id held in the details and asks RequirementsManager for that
     * type's first requirement. It reads historyItemDetails directly, so details must already be
     * attached.
     */
    public Requirement getTipsRequirement() {
        int typeId = historyItemDetails.getCrewTypeId();
        CrewType crewType = CrewManager.getInstance().getCrewTypeById(typeId);
        return RequirementsManager.getInstance().getFirstRequirement(crewType);
    }

    public double getTotalSum() {
        return totalSum;
    }

    /**
     * State names are compared without regard to case, here and in isFinished.
     */
    public boolean isAborted() {
        return state != null && state.equalsIgnoreCase("aborted");
    }

    /**
     * A null autoPayment or a null pay system makes this check false, as it does the other pay
     * checks.
     */
    public boolean isApplePayUsed() {
        return autoPayment != null && autoPayment.paySystem != null
                && autoPayment.paySystem == PaySystem.APPLE_PAY;
    }

    /**
     * The card the order was paid with automatically, or null.
     */
    public String getAutoPaymentCardId() {
        return autoPayment != null ? autoPayment.cardId : null;
    }

    public boolean isCardPayUsed() {
        return autoPayment != null && autoPayment.paySystem != null
                && autoPayment.paySystem == PaySystem.CARD;
    }

    public boolean isDetailsLoaded() {
        return detailsLoaded;
    }

    public boolean isFamilyMemberOrder() {
        if (orderOwnership == null) {
            return false;
        }
        return orderOwnership == OrderForStateResponse.Ownership.FAMILY_MEMBER;
    }

    public boolean isFamilyOwnerOrder() {
        if (orderOwnership == null) {
            return false;
        }
        return orderOwnership == OrderForStateResponse.Ownership.FAMILY_OWNER;
    }

    public boolean isFinished() {
        return state != null && state.equalsIgnoreCase("finished");
    }

    /**
     * The fiscal checks split by count: this one needs one or more operations, the multiple check
     * needs more than one, and the single check needs exactly one. All three are false without
     * details.
     */
    public boolean isFiscalOperationsExists() {
        return historyItemDetails != null &&
                !CollectionUtils.isEmptyList(historyItemDetails.getFiscalOperations());
    }

    public boolean isGooglePayUsed() {
        return autoPayment != null && autoPayment.paySystem != null
                && autoPayment.paySystem == PaySystem.GOOGLE_PAY;
    }

    public boolean isMultipleFiscalOperationExists() {
        return historyItemDetails != null &&
                !CollectionUtils.isEmptyList(historyItemDetails.getFiscalOperations()) &&
                historyItemDetails.getFiscalOperations().size() > 1;
    }

    /**
     * Missing ownership counts as a normal order, while both family checks return false for it.
     */
    public boolean isNormalOrder() {
        if (orderOwnership == null) {
            return true;
        }
        return orderOwnership == OrderForStateResponse.Ownership.NORMAL;
    }

    public boolean isOnlySingleFiscalOperationExists() {
        return historyItemDetails != null &&
                !CollectionUtils.isEmptyList(historyItemDetails.getFiscalOperations()) &&
                historyItemDetails.getFiscalOperations().size() == 1;
    }

    public boolean isQrPayUsed() {
        return autoPayment != null && autoPayment.paySystem != null
                && autoPayment.paySystem == PaySystem.QR;
    }

    public boolean isSberPayUsed() {
        return autoPayment != null && autoPayment.paySystem != null && autoPayment.paySystem == PaySystem.SBER_PAY;
    }

    public void setAddresses(List<AddressItem> addressesItems) {
        this.addresses = addressesItems;
    }

    /**
     * Only changes the flag. Once it is true, getCrewGroup reads the details, so they need to be
     * attached by then.
     */
    public void setDetailsLoaded(boolean processed) {
        this.detailsLoaded = processed;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public void setHistoryItemDetails(HistoryItemDetails historyItemDetails) {
        this.historyItemDetails = historyItemDetails;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setOrderTrack(ArrayList<GeoPosition> orderTrack) {
        this.orderTrack = orderTrack;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    public void setTotalSum(double totalSum) {
        this.totalSum = totalSum;
    }

    /**
     * Gson maps the JSON pay_system strings onto these constants through their serialized names.
     */
    @Keep
    public enum PaySystem {
        @SerializedName("card")
        CARD,
        @SerializedName("gpay")
        GOOGLE_PAY,
        @SerializedName("apple_pay")
        APPLE_PAY,
        @SerializedName("qr")
        QR,
        @SerializedName("sber_pay")
        SBER_PAY
    }

    /**
     * The outer class reads these fields directly in its pay checks and in getAutoPaymentCardId;
     * there are no accessors.
     */
    @Keep
    public static class AutoPayment implements Serializable {

        @SerializedName("pay_system")
        private PaySystem paySystem;

        @SerializedName("card_id")
        private String cardId;
    }

}
