/*
 * Builds the list of selectable languages, records the user's choice and applies it to contexts.
 * The choice is stored under the key SelectedLanguageCode as either a language code or the word
 * "system"; readers turn "system" or an empty value back into the device language. Selecting a
 * language stores it, updates the process default locale, and returns a Completable that reports
 * the choice to the server when subscribed.
 */
package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import app.locale2.LanguageComparator;
import app.locale2.LanguageOption;

import prefs.PrefsStore;

import app.rx.schedulers.DebugLogger;

import io.reactivex.Completable;

public class LocaleManager {
    private LanguageOption createSystemOption() {
        String sysLanguageCode = getSystemLanguageCode();
        return new LanguageOption(sysLanguageCode, LanguageOption.LanguageKind.SYSTEM);
    }

    private String getDefaultLocale() {
        return TaxophoneApplication.instance().getApplicationContext().getString(R.string.defaultLocale);
    }

    /**
     * The order here does not affect display, since getOptions sorts the options.
     */
    public static final List<String> supportedLanguages = Collections.unmodifiableList(Arrays.asList("ar",
            "az",
            "de",
            "en",
            "fr",
            "hy",
            "kk",
            "ky",
            "lt",
            "ru",
            "sr",
            "tg",
            "tr",
            "tt",
            "uk",
            "uz",
            "ka",
            "et",
            "lv",
            "cs",
            "pl",
            "nb",
            "es",
            "bs",
            "ab",
            "ro",
            "zh",
            "me"
    ));

    /**
     * An empty code gives null; otherwise the kind is DEFAULT when the code equals the app's
     * defaultLocale string resource, and USUAL for every other code.
     */
    private LanguageOption createOption(String code) {
        if (TextUtils.isEmpty(code)) return null;
        LanguageOption.LanguageKind kind = resolveOptionType(code);
        return new LanguageOption(code, kind);
    }

    private LanguageOption.LanguageKind resolveOptionType(String lang) {
        String defaultLocale = getDefaultLocale();
        return lang.equals(defaultLocale) ? LanguageOption.LanguageKind.DEFAULT : LanguageOption.LanguageKind.USUAL;
    }

    private Context localizeContext(Context context, String lang) {
        return createLocalizedContext(context, lang);
    }

    /**
     * Changes the JVM-wide default locale as a side effect, then returns a new context built on a
     * copy of the configuration; the passed context's own resources stay unchanged.
     */
    private static Context createLocalizedContext(Context context, String lang) {
        Locale locale;
        // Serbian is shown in Latin script
        if (lang.equalsIgnoreCase("sr")) {
            locale = new Locale.Builder().setLanguage("sr").setScript("Latn").build();
        } else {
            locale = new Locale(lang);
        }

        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());

        config.setLocale(locale);

        return context.createConfigurationContext(config);
    }

    /**
     * Returns one option per supported code plus a single SYSTEM option, so 28 codes give 29
     * options; the SYSTEM option carries the device language code, which may equal a usual
     * option's code.
     */
    public List<LanguageOption> getOptions() {
        List<LanguageOption> options = new ArrayList<>();
        for (String lang : supportedLanguages) {
            options.add(createOption(lang));
        }

        options.add(createSystemOption());

        Collections.sort(options, new LanguageComparator());

        return options;
    }

    private String getSystemLanguageCode() {
        return DeviceLocale.getDeviceLanguage();
    }

    /**
     * Example: a stored "system" on a device set to fr gives "fr", and on a device whose language
     * is not in the list it gives the defaultLocale string resource. An explicit stored code is
     * returned unchanged, even if it is not in the list.
     */
    public String getSavedLanguage(Context context) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("SelectedLanguageCode", "");
        if (saved != null && ("system".equals(saved) || saved.equals(""))) {
            saved = DeviceLocale.getDeviceLanguage();
            if (!supportedLanguages.contains(saved)) {
                saved = context.getString(R.string.defaultLocale);
            }
        }
        return saved;
    }

    /**
     * Reads through PrefsStore rather than the default shared preferences used by
     * getSavedLanguage, under the same key; an explicit code becomes a DEFAULT or USUAL option,
     * and anything else becomes the SYSTEM option.
     */
    public LanguageOption getSelectedOption() {
        String code = PrefsStore.getString("SelectedLanguageCode");
        if (!TextUtils.isEmpty(code) && !"system".equals(code)) {
            return createOption(code);
        }
        return createSystemOption();
    }

    public boolean isSupported(String code) {
        return !TextUtils.isEmpty(code) && supportedLanguages.contains(code);
    }

    /**
     * Two non-system options match by code; otherwise both must be SYSTEM, so a SYSTEM option
     * never matches a usual option of the same language.
     */
    public boolean isSelected(LanguageOption option) {
        LanguageOption selected = getSelectedOption();
        if (selected != null) {
            if (!selected.getKind().equals(LanguageOption.LanguageKind.SYSTEM) && !option.getKind().equals(LanguageOption.LanguageKind.SYSTEM)) {
                return selected.getCode().equals(option.getCode());
            } else {
                return selected.getKind().equals(LanguageOption.LanguageKind.SYSTEM) && option.getKind().equals(LanguageOption.LanguageKind.SYSTEM);
            }
        }
        return false;
    }

    public Context wrapContextWithLocale(Context context) {
        String lang = getSavedLanguage(context);
        return localizeContext(context, lang);
    }

    public Completable selectLanguage(LanguageOption option) {
        String code;

        code = option.getCode();

        // A system choice is stored as the literal "system" rather than the device code, so later
        // reads follow changes to the device language.
        PrefsStore.putString("SelectedLanguageCode", option.getKind().equals(LanguageOption.LanguageKind.SYSTEM) ? "system" : code);

        // The returned context is discarded; the call still sets the process default locale right
        // away through Locale.setDefault.
        wrapContextWithLocale(TaxophoneApplication.instance());

        // Nothing is sent until the caller subscribes; errors are logged here and still passed on
        // to the subscriber.
        return LocaleRequestSender.sendLanguage(option)
                .doOnError(LocaleManager::logError)
                .doOnComplete(this::logSendSuccess);
    }

    private static void logError(Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
    }

    private void logSendSuccess() throws Exception {
        DebugLogger.getInstance().debugTagged(getClass(), "Send locale options success");
    }
}
