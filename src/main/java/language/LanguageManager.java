/*
 * Manages the app's language choice on top of one shared LocaleManager. It lists the offered
 * languages minus a comma-separated excluded list, reports the saved, system and current locale,
 * and selects languages asynchronously. loadLanguages and applyLanguage subscribe on the io
 * scheduler and keep their subscriptions in one CompositeDisposable, so dispose() cancels pending
 * work from both. saveLanguageAsync instead runs only when the caller subscribes to the
 * Completable it returns.
 */
package language;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;

import app.locale.DeviceLocale;
import app.locale.ExcludedLanguageConfig;
import app.locale.LocaleManager;
import app.locale.LocaleRequestSender;

import app.locale2.LanguageOption;
import app.locale2.LanguageOption.LanguageKind;

import app.rx.schedulers.DebugLogger;

import prefs.PrefsStore;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Completable;
import io.reactivex.Single;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class LanguageManager {

    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static LanguageManager instance;

    /**
     * Static, so every use of LanguageManager goes through this same LocaleManager.
     */
    private static final LocaleManager languageRepository = new LocaleManager();

    private final CompositeDisposable disposables = new CompositeDisposable();

    public static LanguageManager getInstance() {
        if (instance == null) {
            synchronized (LanguageManager.class) {
                if (instance == null) {
                    instance = new LanguageManager();
                }
            }
        }

        return instance;
    }

    /**
     * clear() disposes the held subscriptions but leaves the container usable, so later
     * loadLanguages or applyLanguage calls are still tracked.
     */
    public void dispose() {
        disposables.clear();
    }

    /**
     * Builds USUAL-kind options from the excluded-language setting. For example, "EN,,de" splits
     * into "EN", "" and "de"; the empty piece is skipped and the rest are lowercased, giving en
     * and de. Spaces are not trimmed, so "en, de" yields " de". A null or empty setting gives an
     * empty list.
     */
    List<LanguageOption> parseStoredLanguages() {
        List<LanguageOption> options = new ArrayList<>();

        String storedLanguages = ExcludedLanguageConfig.getExcludedLanguages();
        if (!TextUtils.isEmpty(storedLanguages)) {
            String[] separated = storedLanguages.split("\\,");
            for (String codeRaw : separated) {
                if (!TextUtils.isEmpty(codeRaw)) {
                    String code = codeRaw.toLowerCase();
                    options.add(new LanguageOption(code, LanguageKind.USUAL));
                }
            }
        }

        return options;
    }

    public String getSavedLanguageCode(Context context) {
        return languageRepository.getSavedLanguage(context);
    }

    /**
     * Filtering happens right away on the calling thread; the returned Single only hands back the
     * already filtered list. Removal relies on LanguageOption equality with the USUAL-kind entries
     * built by parseStoredLanguages.
     */
    public Single<List<LanguageOption>> loadAvailableLanguages() {
        List<LanguageOption> options = languageRepository.getOptions();
        options.removeAll(parseStoredLanguages());
        return Single.fromCallable(() -> passList(options));
    }

    public String getSelectedLanguageCode() {
        return PrefsStore.getString("SelectedLanguageCode");
    }

    public Locale getSystemLocale() {
        TaxophoneApplication application = TaxophoneApplication.getApplication();
        return application.getResources().getConfiguration().locale;
    }

    /**
     * A non-empty saved code wins, so "de" gives new Locale("de"); a null or empty code falls back
     * to the configuration locale.
     */
    public Locale getCurrentLocale() {
        Context context = TaxophoneApplication.instance();
        String savedLanguageCode = getSavedLanguageCode(context);
        if (!TextUtils.isEmpty(savedLanguageCode)) {
            return new Locale(savedLanguageCode);
        } else {
            return getSystemLocale();
        }
    }

    public boolean isLanguageSupported(String languageCode) {
        return languageRepository.isSupported(languageCode);
    }

    public boolean hasLanguage(LanguageOption language) {
        return languageRepository.isSelected(language);
    }

    /**
     * Checks the device language against LocaleManager's static supported list, not against the
     * saved choice.
     */
    public boolean isLanguageUnsupported() {
        String systemLanguageCode = DeviceLocale.getDeviceLanguage();
        return !LocaleManager.supportedLanguages.contains(systemLanguageCode);
    }

    public Completable saveLanguageAsync(LanguageOption language) {
        return Completable.fromAction(() -> saveLanguage(language));
    }

    private static void saveLanguage(LanguageOption language) throws Exception {
        languageRepository.selectLanguage(language);
    }

    /**
     * Wraps the saved code as a USUAL option and looks it up among the excluded ones. The parsed
     * codes are lowercased, but the saved code is not.
     */
    public boolean isUsualLanguage(Context context) {
        String savedLanguageCode = getSavedLanguageCode(context);
        LanguageOption language = new LanguageOption(savedLanguageCode, LanguageKind.USUAL);
        List<LanguageOption> excludedLanguages = parseStoredLanguages();
        return excludedLanguages.contains(language);
    }

    public Completable downloadLanguage(LanguageOption language) {
        return LocaleRequestSender.sendLanguage(language);
    }

    /**
     * The result is also handled on io. The subscription goes into disposables so that dispose()
     * can cancel it.
     */
    public void loadLanguages() {
        Disposable disposable = loadAvailableLanguages()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this::selectDefaultLanguage);
        disposables.add(disposable);
    }

    /**
     * Applies only the first DEFAULT-kind option; if there is none, nothing changes.
     */
    private void selectDefaultLanguage(List<LanguageOption> languages) throws Exception {
        for (LanguageOption language : languages) {
            if (language.getKind() == LanguageKind.DEFAULT) {
                applyLanguage(language);
                break;
            }
        }
    }

    public Context getLocalizedContext(Context context) {
        return languageRepository.wrapContextWithLocale(context);
    }

    /**
     * Identity pass-through used as the Single's callable.
     */
    private static List passList(List options) throws Exception {
        return options;
    }

    /**
     * Errors from the selection are sent to DebugLogger; completion triggers nothing further.
     */
    public void applyLanguage(LanguageOption language) {
        Disposable disposable = languageRepository.selectLanguage(language)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(LanguageManager::emptyAction, DebugLogger.getInstance()::logException);
        disposables.add(disposable);
    }

    private static void emptyAction() throws Exception {
    }
}
