/*
 * Mutable holder that groups five pieces of order data, each with a plain getter and setter. No
 * defaults or checks are applied, so every field stays null until set, and readers must handle
 * null.
 */
package validation;

import json.JsonDataObject;

import contacts.ContactInfoHolder;

import crew.ClientCrewTypes;

import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSnapshot;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

public class OrderContext {
    /**
     * The setters store the reference passed in, so later changes to that object are visible
     * through the getters.
     */
    private ClientCrewTypes paymentInfo;
    private RequirementsSnapshot requirements;
    private ContactInfoHolder zoneInfo;
    private JsonDataObject tariffInfo;
    private VtmGroupInfo vtmGroupInfo;

    public JsonDataObject getTariffInfo() {
        return tariffInfo;
    }

    public ClientCrewTypes getPaymentInfo() {
        return paymentInfo;
    }

    public RequirementsSnapshot getRequirements() {
        return requirements;
    }

    public ContactInfoHolder getZoneInfo() {
        return zoneInfo;
    }

    public VtmGroupInfo getVtmGroupInfo() {
        return vtmGroupInfo;
    }

    public void setTariffInfo(JsonDataObject tariffInfo) {
        this.tariffInfo = tariffInfo;
    }

    public void setPaymentInfo(ClientCrewTypes paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    public void setRequirements(RequirementsSnapshot requirements) {
        this.requirements = requirements;
    }

    public void setZoneInfo(ContactInfoHolder zoneInfo) {
        this.zoneInfo = zoneInfo;
    }

    public void setVtmGroupInfo(VtmGroupInfo vtmGroupInfo) {
        this.vtmGroupInfo = vtmGroupInfo;
    }
}
