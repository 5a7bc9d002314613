package app.config;

import company.Company;
import contacts.ContactInfoHolder;
import data.cache.VtmGroupCache;

/**
 * Main config model holder
 */
public class ConfigHolder {

    private final s9.a_2<ContactInfoHolder> updates;
    private ContactInfoHolder config;

    /**
     * Seeds the stream with the cached config, so subscribers get a value at once when one was
     * saved.
     */
    public ConfigHolder() {
        updates = s9.a_2.A0();
        config = VtmGroupCache.getInstance().getCurrentConfig();
        if (config != null) {
            updates.c(config);
        }
    }

    public static void saveConfig(ContactInfoHolder config, String label) {
        VtmGroupCache.getInstance().saveConfig(config, label);
    }

    /**
     * The same stream instance is returned every time; each non-null setConfig call pushes to it.
     */
    public s9.a_2<ContactInfoHolder> observeConfig() {
        return updates;
    }

    public ContactInfoHolder getConfig() {
        return config;
    }

    public ContactInfoHolder findConfig(Company company) {
        if (company != null) {
            return VtmGroupCache.getInstance().getCompanyConfig(company.getId());
        }
        return null;
    }

    /**
     * A null config clears the field but emits nothing, so observers keep the last non-null value.
     */
    public void setConfig(ContactInfoHolder config) {
        this.config = config;
        if (config != null) {
            updates.c(config);
        }
    }
}
