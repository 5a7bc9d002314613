/*
 * Holds the detail data for one history order: client and employee names, crew identifiers, rating
 * and comment, crew notes, feedback, fiscal operations, payment breakdown, chosen requirement
 * states and cancel reason. It is a mutable holder filled through setters and read through
 * getters. OrdersHistoryItem attaches it through setHistoryItemDetails and then delegates several
 * getters to it. Its crew type, park and crew ids are resolved there against app-wide managers.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import java.io.Serializable;
import java.util.List;

import app.order4.RequirementState;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation;

public class HistoryItemDetails implements Serializable {

    private String clientName;
    private String clientPhone;
    private String employeeName;
    /**
     * A crew type id of 0 makes OrdersHistoryItem.getCrewGroup return a placeholder type instead
     * of searching the stored crew types.
     */
    private int crewTypeId;

    /**
     * Park id and crew id are passed together as the lookup pair in
     * OrdersHistoryItem.getAssignedCrew.
     */
    private int parkId;
    private int crewId;

    private int rating;
    private String comment;
    /**
     * Read through getCrewDescription, not through a getter named after the field.
     */
    private String notes;

    private Feedback feedback;

    private List<FiscalOperation> fiscalOperations;

    private PaymentOptions2 paymentOptions;
    /**
     * OrdersHistoryItem compares these states with the current requirement catalogue, so that it
     * lists only choices that differ from their defaults.
     */
    private List<RequirementState> requirements;

    private String cancelReason;

    public String getClientPhone() {
        return clientPhone;
    }

    public int getRating() {
        return rating;
    }

    public String getClientName() {
        return clientName;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public int getParkId() {
        return parkId;
    }

    public int getCrewId() {
        return crewId;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public List<FiscalOperation> getFiscalOperations() {
        return fiscalOperations;
    }

    public PaymentOptions2 getPaymentOptions() {
        return paymentOptions;
    }

    public String getComment() {
        return comment;
    }

    public List<RequirementState> getRequirements() {
        return requirements;
    }

    /**
     * Whether there is a phone to call about the order.
     */
    public boolean canCall() {
        // An empty string counts as no phone, the same as null.
        return clientPhone != null && !clientPhone.isEmpty();
    }

    public boolean hasComment() {
        // An empty comment counts as no comment, the same as null.
        return this.comment != null && !this.comment.isEmpty();
    }

    public void setClientPhone(String clientPhone) {
        this.clientPhone = clientPhone;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public void setCrewTypeId(int crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    public void setParkId(int parkId) {
        this.parkId = parkId;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    /**
     * The crew's notes from the order state, shown on the history map's crew marker.
     */
    public String getCrewDescription() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    public void setFiscalOperations(List<FiscalOperation> fiscalOperations) {
        this.fiscalOperations = fiscalOperations;
    }

    public void setPaymentOptions(PaymentOptions2 paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setRequirements(List<RequirementState> requirements) {
        this.requirements = requirements;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }
}
