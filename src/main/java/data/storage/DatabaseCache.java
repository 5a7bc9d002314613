/*
 * Stores each cached item per signature as a Gson JSON string in PrefsStore, under a key built
 * from a fixed prefix, the signature and a part name. Every getter goes through read and every
 * setter through write, so all parts share the same rules: a missing key reads as null, JSON that
 * no longer parses is deleted and read as null, and writing null deletes the key. Values that are
 * ValidationStatus objects come back marked CACHE_UNCHECKED on every read. deleteGroup clears all
 * five parts of one signature at once.
 */
package data.storage;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import contacts.ContactInfoHolder;
import crew.ClientCrewTypes;
import json.JsonDataObject;
import prefs.PrefsStore;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSnapshot;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import validation.ValidationStatus;

/**
 * The cache that outlives the process: each item is kept as JSON under its signature. What it
 * reads back is marked CACHE_UNCHECKED until the server confirms it.
 */
public class DatabaseCache extends VtmCache {
    private static final String PREFIX = "VtmCache:";
    private static final String CREW_TYPES = "crew_types";
    private static final String REQUIREMENTS = "requirements";
    private static final String CONTACT_INFO = "contact_info";
    private static final String CUSTOMIZATION = "customization";
    private static final String GROUP = "group";
    /**
     * These are the part names deleteGroup walks through, so a new part must be listed here as
     * well or its key survives a deleteGroup.
     */
    private static final String[] PARTS = {CREW_TYPES, REQUIREMENTS, CONTACT_INFO, CUSTOMIZATION, GROUP};

    private final Gson gson = new Gson();

    private static String key(String signature, String part) {
        // For example, signature "abc" and part "group" give the key "VtmCache:abc:group", so each
        // signature and part pair maps to exactly one stored string.
        return PREFIX + signature + ":" + part;
    }

    private <T> T read(String signature, String part, Class<T> type) {
        String json = PrefsStore.getString(key(signature, part));
        if (json == null) {
            return null;
        }
        try {
            T value = gson.fromJson(json, type);
            if (value instanceof ValidationStatus) {
                ((ValidationStatus) value).setState(ValidationStatus.ValidationState.CACHE_UNCHECKED);
            }
            return value;
        } catch (JsonParseException e) {
            PrefsStore.remove(key(signature, part));
            return null;
        }
    }

    private void write(String signature, String part, Object value) {
        // Null is not stored as JSON: it removes the key, so putting null clears that part and a
        // later read returns null.
        if (value == null) {
            PrefsStore.remove(key(signature, part));
        } else {
            PrefsStore.putString(key(signature, part), gson.toJson(value));
        }
    }

    @Override
    public ClientCrewTypes getClientCrewTypes(String signature) {
        return read(signature, CREW_TYPES, ClientCrewTypes.class);
    }

    @Override
    public RequirementsSnapshot getRequirementsSnapshot(String signature) {
        return read(signature, REQUIREMENTS, RequirementsSnapshot.class);
    }

    @Override
    public void putClientCrewTypes(ClientCrewTypes clientCrewTypes, String signature) {
        write(signature, CREW_TYPES, clientCrewTypes);
    }

    @Override
    public void putRequirementsSnapshot(RequirementsSnapshot requirementsSnapshot, String signature) {
        write(signature, REQUIREMENTS, requirementsSnapshot);
    }

    @Override
    public ContactInfoHolder getContactInfo(String signature) {
        return read(signature, CONTACT_INFO, ContactInfoHolder.class);
    }

    @Override
    public JsonDataObject getCustomization(String signature) {
        return read(signature, CUSTOMIZATION, JsonDataObject.class);
    }

    @Override
    public void putCustomization(JsonDataObject customization, String signature) {
        write(signature, CUSTOMIZATION, customization);
    }

    public VtmGroupInfo getGroupInfo(String signature) {
        return read(signature, GROUP, VtmGroupInfo.class);
    }

    public void putGroupInfo(VtmGroupInfo groupInfo, String signature) {
        write(signature, GROUP, groupInfo);
    }

    /**
     * This writes the same contact_info key that getContactInfo reads.
     */
    public void putServiceData(ContactInfoHolder contactInfoHolder, String signature) {
        write(signature, CONTACT_INFO, contactInfoHolder);
    }

    public void deleteGroup(String signature) {
        for (String part : PARTS) {
            PrefsStore.remove(key(signature, part));
        }
    }
}
