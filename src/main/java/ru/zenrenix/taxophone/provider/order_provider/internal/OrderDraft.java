/*
 * Mutable holder for an order form before it is submitted. It holds route points, addresses, crew
 * id, comment, client name and phone, requirements, favourite crew, payment and ride flags, and
 * the server's creation response. Setters fill it (OrderUtils.fillOrderDraft copies one draft into
 * another) and getters read it back. isEmpty reports whether any tracked input has been set, and
 * the is*Error methods classify the errorSource of the stored response. Nothing is validated or
 * synchronized.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import androidx.annotation.Nullable;

import java.util.Date;
import java.util.List;

import app.address2.AddressBeforeCreating;

import app.crew5.AssignedCrew;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderDraft
{
    /**
     * Zero counts as "no crew chosen" in isEmpty.
     */
    private int crewId;
    /**
     * This class has no setter for this field and never assigns it, so it stays null.
     */
    private String sourceAddress;
    private String destinationAddress;
    private String comment;
    @Nullable
    private List<Requirement> requirements;
    private AssignedCrew favourite;
    /**
     * Set when the draft is constructed, and setCreatedAt swaps null for the current time, so
     * getCreatedAt does not return null.
     */
    private Date createdAt = new Date();
    private String clientName;
    private String clientPhone;
    /**
     * Data from the last creation response. Every is*Error method reads its errorSource, and all
     * of them return false while this field is null.
     */
    private OrderForCreatingResponse.Data creationData;
    @Nullable
    private List<AddressBeforeCreating> points;
    private String promoCode;
    private boolean priority;
    private boolean fixedPrice;
    private boolean sharedRide;
    private boolean cardOnly;
    /**
     * Copied from the response's canCreateOrder flag by fillOrderDraft, and false when the
     * response has no data.
     */
    private boolean canCreateOrder;

    public void setPoints(@Nullable List<AddressBeforeCreating> points)
    {
        this.points = points;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void setCrewId(int crewId)
    {
        this.crewId = crewId;
    }

    /**
     * A null argument becomes the current time instead of clearing the field.
     */
    public void setCreatedAt(Date sourceTime)
    {
        this.createdAt = sourceTime == null ? new Date() : sourceTime;
    }

    public void setCreationData(OrderForCreatingResponse.Data creationData)
    {
        this.creationData = creationData;
    }

    public void setClientPhone(String clientPhone)
    {
        this.clientPhone = clientPhone;
    }

    public void setClientName(String clientName)
    {
        this.clientName = clientName;
    }

    public void setRequirements(@Nullable List<Requirement> requirements)
    {
        this.requirements = requirements;
    }

    public String getPromoCode()
    {
        return promoCode;
    }

    public void setPromoCode(String promoCode)
    {
        this.promoCode = promoCode;
    }

    public void setFavourite(AssignedCrew favourite)
    {
        this.favourite = favourite;
    }

    public void setPriority(boolean priority)
    {
        this.priority = priority;
    }

    public void setFixedPrice(boolean fixedPrice)
    {
        this.fixedPrice = fixedPrice;
    }

    public void setSharedRide(boolean sharedRide)
    {
        this.sharedRide = sharedRide;
    }

    public void setCardOnly(boolean cardOnly)
    {
        this.cardOnly = cardOnly;
    }

    public void setDestinationAddress(String destinationAddress)
    {
        this.destinationAddress = destinationAddress;
    }

    public void setCanCreateOrder(boolean canCreateOrder)
    {
        this.canCreateOrder = canCreateOrder;
    }

    @Nullable
    public List<AddressBeforeCreating> getPoints()
    {
        return points;
    }

    public String getSourceAddress()
    {
        return sourceAddress;
    }

    public String getComment()
    {
        return comment;
    }

    public int getCrewId()
    {
        return crewId;
    }

    public Date getCreatedAt()
    {
        return createdAt;
    }

    public String getClientName()
    {
        return clientName;
    }

    public String getClientPhone()
    {
        return clientPhone;
    }

    @Nullable
    public List<Requirement> getRequirements()
    {
        return requirements;
    }

    public AssignedCrew getFavourite()
    {
        return favourite;
    }

    public String getDestinationAddress()
    {
        return destinationAddress;
    }

    public boolean getCanCreateOrder()
    {
        return canCreateOrder;
    }

    /**
     * True only when every listed field is unset. The check leaves out promoCode, favourite,
     * createdAt and canCreateOrder, so a draft holding only a promo code still counts as empty. An
     * empty but non-null points or requirements list makes the draft non-empty.
     */
    public boolean isEmpty()
    {
        return sourceAddress == null && destinationAddress == null && crewId == 0 && points == null
               && comment == null && clientName == null && clientPhone == null
               && requirements == null && creationData == null && !fixedPrice && !sharedRide && !priority
               && !cardOnly;
    }

    public boolean isPriority()
    {
        return priority;
    }

    public boolean isFixedPrice()
    {
        return fixedPrice;
    }

    public boolean isSharedRide()
    {
        return sharedRide;
    }

    public boolean isCardOnly()
    {
        return cardOnly;
    }

    /**
     * The error checks compare one errorSource value, so at most one of them is true for a given
     * response.
     */
    public boolean isAttributesError()
    {
        return creationData != null && creationData.errorSource == OrderForCreatingResponse.ErrorSource.ATTRIBUTES;
    }

    public boolean isClientError()
    {
        return creationData != null && creationData.errorSource == OrderForCreatingResponse.ErrorSource.CLIENT;
    }

    public boolean isCrewGroupError()
    {
        return creationData != null && creationData.errorSource == OrderForCreatingResponse.ErrorSource.CREW_GROUP;
    }

    public boolean isDestinationAddressError()
    {
        return creationData != null && creationData.errorSource == OrderForCreatingResponse.ErrorSource.DESTINATION_ADDRESS;
    }

    public boolean isSourceAddressError()
    {
        return creationData != null && creationData.errorSource == OrderForCreatingResponse.ErrorSource.SOURCE_ADDRESS;
    }

    public boolean isSourceTimeError()
    {
        return creationData != null && creationData.errorSource == OrderForCreatingResponse.ErrorSource.SOURCE_TIME;
    }
}
