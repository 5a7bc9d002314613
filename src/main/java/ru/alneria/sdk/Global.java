/*
 * Native bindings: $createContext builds a Context from platform, app, HTTP, log, vendor, key and
 * consent settings, and the other three return managers for that Context.
 */
package ru.alneria.sdk;

public final class Global {
    public static final native Context $createContext(Object platform, VendorAppInfo vendorAppInfo, HttpOptions httpOptions, LogOptions logOptions, VendorConfig vendorConfig, KeySource keySource, PersonalDataCollectionConsent collectPersonalData);

    public static final native HttpCacheManager getHttpCacheManager(Context context);

    public static final native LocaleManager getLocaleManager(Context context);

    public static final native SystemMemoryManager getSystemMemoryManager(Context context);
}
