/*
 * Loads the available languages off the main thread and shows them as menu items whose click
 * reports an index. A valid pick is kept in selected and reported through callback.onPhotoTaken.
 * When hideTopBar confirms it, the language is saved, then downloaded, and onLanguageChanged is
 * called. onData must come before onStart and bindTopBar, which use the view. Every subscription
 * goes into one CompositeDisposable that onStop clears, so no result reaches the view after a
 * stop.
 */
package priravan;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.analytics.ActivityNames;
import app.analytics.Analytics;
import app.locale2.LanguageOption;
import app.rx.schedulers.DebugLogger;
import app.ui.base.Callback;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import language.LanguageManager;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Presenter of the language selection: lists the languages the app may switch to; a picked one is
 * confirmed by the screen (onPhotoTaken), then saved and sent to the server, and the screen
 * restarts the app in it (onLanguageChanged). The fields are set by MenuInjector.
 */
public class ResultFilters implements TopBarMenuPresenter {
    /**
     * Assigned by the inject(this) call in the constructor.
     */
    Analytics analyticsProvider;
    LanguageManager languageProvider;
    DebugLogger loggingProvider;

    /**
     * Cleared, not disposed, in onStop, so it still takes new subscriptions after a later onStart.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The list last shown; indices coming from the view point into it.
     */
    private final List<LanguageOption> languages = new ArrayList<>();
    private TopBarView2 view;
    private TopBarMenuCallback callback;
    /**
     * The pick waiting for confirmation; it is not cleared after saving, so another hideTopBar
     * saves it again.
     */
    private LanguageOption selected;

    public ResultFilters(Context context) {
        TaxophoneApplication.getInstance().getInjector().getComponent().inject(this);
    }

    @Override
    public void onData(TopBarView2 view) {
        this.view = view;
    }

    @Override
    public void bindCallback(TopBarMenuCallback callback) {
        this.callback = callback;
    }

    @Override
    public void bindTopBar(TopBarView bar, Callback listener) {
        view.bindTopBar(bar, listener);
    }

    @Override
    public void onStart() {
        // Loads on the io scheduler and delivers on the main thread, where showLanguages touches
        // the view; a failure is only logged and the menu stays as it was.
        disposables.add(languageProvider.loadAvailableLanguages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showLanguages, loggingProvider::logException));
    }

    private void showLanguages(List<LanguageOption> options) {
        // Replaced rather than added to, so a second onStart does not list a language twice.
        languages.clear();
        languages.addAll(options);
        view.showMenuItems(languages, this::onLanguageSelected);
    }

    private Unit onLanguageSelected(Integer index) {
        // Null or out-of-range indices are ignored, e.g. index 3 with three languages leaves
        // selected as it was and asks for no confirmation.
        if (index != null && index >= 0 && index < languages.size()) {
            selected = languages.get(index);
            if (callback != null) {
                callback.onPhotoTaken();
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * The change is confirmed: the picked language is saved, then sent to the server (a failed
     * send keeps the saved language).
     */
    @Override
    public void hideTopBar() {
        // Read once, so the whole chain works on the language picked at confirmation.
        LanguageOption language = selected;
        if (language == null) {
            return;
        }
        // A download error is logged and turned into completion, so onLanguageSaved runs once the
        // save succeeds; only a failed save skips it, and that failure is logged.
        disposables.add(languageProvider.saveLanguageAsync(language)
                .andThen(languageProvider.downloadLanguage(language)
                        .doOnError(loggingProvider::logException)
                        .onErrorComplete())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLanguageSaved, loggingProvider::logException));
    }

    private void onLanguageSaved() {
        if (callback != null) {
            callback.onLanguageChanged();
        }
    }

    @Override
    public void openScreen(AppCompatActivity activity, Class<?> screenClass) {
        // Reports the screen under the language-screen name with an empty bundle.
        analyticsProvider.trackScreen(activity, ActivityNames.selectLangActivity, screenClass, new Bundle());
    }

    @Override
    public void onStop() {
        // Disposes any pending load or save; a save cut off here never reaches onLanguageChanged.
        disposables.clear();
    }
}
