/*
 * Keeps cached items in memory, one OrderContext per signature held in a HashMap, and maps each
 * cache slot onto a getter and setter pair of that context. Every get and put first goes through
 * context, which creates an empty OrderContext the first time a signature is used. A get for an
 * unknown signature therefore adds an entry and returns whatever a fresh OrderContext holds.
 * Nothing is written to storage, and this class has no method that removes an entry.
 */
package data.storage;

import java.util.HashMap;
import java.util.Map;

import contacts.ContactInfoHolder;
import crew.ClientCrewTypes;
import json.JsonDataObject;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSnapshot;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import validation.OrderContext;

/**
 * The cache for the running process: one OrderContext per signature.
 */
public class MemoryCache extends VtmCache {
    private final Map<String, OrderContext> contexts = new HashMap<>();

    /**
     * Synchronized so that two threads asking for a new signature at the same moment share one
     * created context instead of each putting its own.
     */
    private synchronized OrderContext context(String signature) {
        OrderContext context = contexts.get(signature);
        if (context == null) {
            context = new OrderContext();
            contexts.put(signature, context);
        }
        return context;
    }

    @Override
    public ClientCrewTypes getClientCrewTypes(String signature) {
        return context(signature).getPaymentInfo();
    }

    @Override
    public RequirementsSnapshot getRequirementsSnapshot(String signature) {
        return context(signature).getRequirements();
    }

    @Override
    public void putClientCrewTypes(ClientCrewTypes clientCrewTypes, String signature) {
        context(signature).setPaymentInfo(clientCrewTypes);
    }

    @Override
    public void putRequirementsSnapshot(RequirementsSnapshot requirementsSnapshot, String signature) {
        context(signature).setRequirements(requirementsSnapshot);
    }

    @Override
    public ContactInfoHolder getContactInfo(String signature) {
        return context(signature).getZoneInfo();
    }

    @Override
    public JsonDataObject getCustomization(String signature) {
        return context(signature).getTariffInfo();
    }

    @Override
    public void putCustomization(JsonDataObject customization, String signature) {
        context(signature).setTariffInfo(customization);
    }

    public VtmGroupInfo getGroupInfo(String signature) {
        return context(signature).getVtmGroupInfo();
    }

    public void putGroupInfo(VtmGroupInfo groupInfo, String signature) {
        context(signature).setVtmGroupInfo(groupInfo);
    }

    public void putServiceData(ContactInfoHolder contactInfoHolder, String signature) {
        context(signature).setZoneInfo(contactInfoHolder);
    }
}
