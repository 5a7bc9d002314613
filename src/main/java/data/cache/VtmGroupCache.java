/*
 * Two-level, process-wide cache keyed by a signature string for group info, crew types,
 * requirements, contact info and customization. Each read checks the memory cache first and falls
 * back to the database cache, and each write goes to memory and then to the database. Both backing
 * caches are created lazily. clearCaches and deleteGroup drop them, and the next access builds new
 * instances. The config helpers store one contact info under several keys, so it can be found by
 * label, by company id or as the current one.
 */
package data.cache;

import contacts.ContactInfoHolder;
import crew.ClientCrewTypes;
import data.storage.DatabaseCache;
import data.storage.MemoryCache;
import data.storage.VtmCache;
import json.JsonDataObject;

import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSnapshot;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

public class VtmGroupCache extends VtmCache {

    private static volatile VtmGroupCache instance;

    /**
     * Double-checked lazy singleton; the field is volatile.
     */
    public static VtmGroupCache getInstance() {
        if (instance == null) {
            synchronized (VtmGroupCache.class) {
                if (instance == null) {
                    instance = new VtmGroupCache();
                }
            }
        }

        return instance;
    }


    /**
     * Reads the field once into a local, so the null check and the return see the same reference;
     * getMemoryCache follows the same pattern.
     */
    private DatabaseCache getDatabaseCache() {
        DatabaseCache cache = databaseCache;
        if (cache == null) {
            cache = new DatabaseCache();
            databaseCache = cache;
        }

        return cache;
    }

    private MemoryCache getMemoryCache() {
        MemoryCache cache = memoryCache;
        if (cache == null) {
            cache = new MemoryCache();
            memoryCache = cache;
        }

        return cache;
    }

    @Override
    public ClientCrewTypes getClientCrewTypes(String signature) {
        // A memory miss falls through to the database. A database hit is not copied back into
        // memory, so repeat reads of that key keep reaching the database until a put stores it.
        // The other getters here behave the same way.
        ClientCrewTypes clientCrewTypes = getMemoryCache().getClientCrewTypes(signature);
        if (clientCrewTypes == null) {
            clientCrewTypes = getDatabaseCache().getClientCrewTypes(signature);
        }

        return clientCrewTypes;
    }

    @Override
    public RequirementsSnapshot getRequirementsSnapshot(String signature) {
        RequirementsSnapshot requirementsSnapshot = getMemoryCache().getRequirementsSnapshot(signature);
        if (requirementsSnapshot == null) {
            requirementsSnapshot = getDatabaseCache().getRequirementsSnapshot(signature);
        }

        return requirementsSnapshot;
    }

    @Override
    public void putClientCrewTypes(ClientCrewTypes clientCrewTypes, String signature) {
        getMemoryCache().putClientCrewTypes(clientCrewTypes, signature);
        getDatabaseCache().putClientCrewTypes(clientCrewTypes, signature);
    }

    @Override
    public void putRequirementsSnapshot(RequirementsSnapshot requirementsSnapshot, String signature) {
        getMemoryCache().putRequirementsSnapshot(requirementsSnapshot, signature);
        getDatabaseCache().putRequirementsSnapshot(requirementsSnapshot, signature);
    }


    @Override
    public ContactInfoHolder getContactInfo(String signature) {
        ContactInfoHolder contactInfoHolder = getMemoryCache().getContactInfo(signature);
        if (contactInfoHolder == null) {
            contactInfoHolder = getDatabaseCache().getContactInfo(signature);
        }

        return contactInfoHolder;
    }

    @Override
    public JsonDataObject getCustomization(String signature) {
        JsonDataObject customization = getMemoryCache().getCustomization(signature);
        if (customization == null) {
            customization = getDatabaseCache().getCustomization(signature);
        }

        return customization;
    }

    @Override
    public void putCustomization(JsonDataObject customization, String signature) {
        getMemoryCache().putCustomization(customization, signature);
        getDatabaseCache().putCustomization(customization, signature);
    }


    /**
     * Drops both references rather than emptying them; the next get or put creates fresh
     * instances.
     */
    public void clearCaches() {
        databaseCache = null;
        memoryCache = null;
    }

    public void deleteGroup(String signature) {
        // Deletes from the database and drops the memory cache, so getGroupInfo cannot return
        // the deleted entry.
        getDatabaseCache().deleteGroup(signature);
        databaseCache = null;
        memoryCache = null;
    }

    public VtmGroupInfo getGroupInfo(String signature) {
        VtmGroupInfo vtmGroupInfo = getMemoryCache().getGroupInfo(signature);
        if (vtmGroupInfo == null) {
            vtmGroupInfo = getDatabaseCache().getGroupInfo(signature);
        }

        return vtmGroupInfo;
    }


    public void putGroupInfo(VtmGroupInfo vtmGroupInfo, String signature) {
        getMemoryCache().putGroupInfo(vtmGroupInfo, signature);
        getDatabaseCache().putGroupInfo(vtmGroupInfo, signature);
    }

    public void putServiceData(ContactInfoHolder contactInfoHolder, String signature) {
        getMemoryCache().putServiceData(contactInfoHolder, signature);
        getDatabaseCache().putServiceData(contactInfoHolder, signature);
    }


    // The contact info saved last, and the one of each company, beside the one under its label.
    private static final String CURRENT_CONFIG = "current_config";

    /**
     * Key for a company's config; for example, id 42 gives "company_config:42".
     */
    private static String companySignature(long companyId) {
        return "company_config:" + companyId;
    }

    /**
     * A null config is ignored. Otherwise the same object is written up to three times: under the
     * label when one is given, under its company key from getId, and under the current-config key.
     * Each write goes to memory and database. getCurrentConfig and getCompanyConfig read these
     * keys back through getContactInfo.
     */
    public void saveConfig(ContactInfoHolder config, String label) {
        if (config == null) {
            return;
        }
        if (label != null) {
            putServiceData(config, label);
        }
        putServiceData(config, companySignature(config.getId()));
        putServiceData(config, CURRENT_CONFIG);
    }

    public ContactInfoHolder getCurrentConfig() {
        return getContactInfo(CURRENT_CONFIG);
    }

    public ContactInfoHolder getCompanyConfig(long companyId) {
        return getContactInfo(companySignature(companyId));
    }

    private DatabaseCache databaseCache;
    private MemoryCache memoryCache;
}
