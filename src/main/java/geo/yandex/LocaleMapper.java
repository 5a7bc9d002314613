/*
 * Converts the app's saved language into a geocoder locale of the form language_COUNTRY, using a
 * fixed table of five languages with en_US as the fallback.
 */
package geo.yandex;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import language.LanguageManager;

import ru.zenrenix.taxophone.TaxophoneApplication;

import map.MapServiceHelper;

/**
 * Мэпит язык и код страны в формате Яндекса
 */
public class LocaleMapper {
    private static final Map<String, String> localeMap;
    static {
         localeMap = Collections.unmodifiableMap(new HashMap<String, String>() {{
             put("ru", "ru_RU");
             put("uk", "uk_UA");
             put("be", "be_BY");
             put("tr", "tr_TR");
             put("en", "en_US");
         }});
    }

    /**
     * Returns null while the map provider is not ready. A null locale gives en_US; otherwise only
     * the saved language code is looked up, so "uk" gives "uk_UA" and an unlisted code such as
     * "de" falls back to "en_US".
     */
    public static String toYandexLocale(Locale locale) {
        if (!MapServiceHelper.getInstance().isProviderReady()) {
            return null;
        }
        String yandexDefaultLocale = localeMap.get("en");
        if (locale == null) {
            return yandexDefaultLocale;
        }
        Context context = TaxophoneApplication.instance();
        String localeCode = LanguageManager.getInstance()
                .getSavedLanguageCode(context);
        String yandexLocale = localeMap.get(localeCode);
        if (yandexLocale != null) {
            return yandexLocale;
        }
        return yandexDefaultLocale;
    }
}
