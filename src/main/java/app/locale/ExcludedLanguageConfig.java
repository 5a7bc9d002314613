/*
 * Reads the excluded languages setting from AddressCache as a raw, unparsed string.
 */
package app.locale;

import app.cache.AddressCache;

public class ExcludedLanguageConfig {

    public static String getExcludedLanguages() {
        AddressCache cache = AddressCache.getInstance();

        return cache.getStringValue("exclude_languages");
    }
}
