package data.storage;

import contacts.ContactInfoHolder;
import crew.ClientCrewTypes;
import json.JsonDataObject;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSnapshot;

/**
 * What the app caches per company key (signature): the crew types, requirements, contact info and
 * customization loaded for it.
 */
public abstract class VtmCache {

    public abstract ClientCrewTypes getClientCrewTypes(String signature);

    public abstract RequirementsSnapshot getRequirementsSnapshot(String signature);

    public abstract void putClientCrewTypes(ClientCrewTypes clientCrewTypes, String signature);

    public abstract void putRequirementsSnapshot(RequirementsSnapshot requirementsSnapshot, String signature);

    public abstract ContactInfoHolder getContactInfo(String signature);

    public abstract JsonDataObject getCustomization(String signature);

    public abstract void putCustomization(JsonDataObject customization, String signature);
}
