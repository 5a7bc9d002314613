/*
 * Keeps the current ContactInfoHolder and publishes each non-null change on a BehaviorProcessor,
 * so subscribers that join late still receive the latest config.
 */
package app.config;

import company.Company;
import contacts.ContactInfoHolder;
import data.cache.VtmGroupCache;
import io.reactivex.processors.BehaviorProcessor;

/**
 * Main config model holder
 */
public class ConfigHolder {

    private final BehaviorProcessor<ContactInfoHolder> updates;
    private ContactInfoHolder config;

    /**
     * Seeds both the field and the processor from VtmGroupCache's current config, if there is one.
     */
    public ConfigHolder() {
        updates = BehaviorProcessor.create();
        config = VtmGroupCache.getInstance().getCurrentConfig();
        if (config != null) {
            updates.onNext(config);
        }
    }

    /**
     * Writes only to the cache; it changes neither this holder's config nor its stream.
     */
    public static void saveConfig(ContactInfoHolder config, String label) {
        VtmGroupCache.getInstance().saveConfig(config, label);
    }

    public BehaviorProcessor<ContactInfoHolder> observeConfig() {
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
     * A null config is stored but not emitted, so observers keep the previous value.
     */
    public void setConfig(ContactInfoHolder config) {
        this.config = config;
        if (config != null) {
            updates.onNext(config);
        }
    }
}
