package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import app.address2.AddressBeforeCreating;
import app.cache.AddressCache;
import app.events.VirtualServiceManager;
import app.history.HistoryRepository;
import app.order.repository.CompanyInfo;
import app.promo.PromoManager;
import app.rx.schedulers.DebugLogger;
import app.session.SessionManager;
import app.time.TimeManager;
import app.util.PhoneUtils;
import auth.AuthManager;
import callbacks.ActivityCallbacks;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import order.OrderManager;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/**
 * Launcher: loads the cities and companies, then opens city or company selection when one is
 * still to be chosen, the privacy policy on first run or after an update, the push screen when it
 * was restarted for a push, and the main screen otherwise. Deep-link data goes on to the main
 * screen; a FAVORITE_ID (a favourite's shortcut) and a DEPARTURE_STRING (the restart with a
 * departure) are applied to the order first.
 */
public class InitialActivity extends BaseLoadingActivity implements ActivityCallbacks {
    public static final String FAVORITE_ID = "FAVORITE_ID";
    public static final String DEPARTURE_STRING = "DEPARTURE_STRING";
    private static final String PUSH_EXTRA = "ru.zenrenix.taxophone.push_extra";

    private HashMap<String, String> pushExtras;

    public static void startInitial(Context context) {
        context.startActivity(createIntent(context));
    }

    /**
     * Restarts loading for a push that needs it (a change of company); the push is handled once
     * loading is done.
     */
    public static void startWithExtras(Context context, Map<String, String> extras) {
        Intent intent = createIntent(context);
        if (extras != null) intent.putExtra(PUSH_EXTRA, new HashMap<>(extras));
        context.startActivity(intent);
    }

    private static Intent createIntent(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initData() {
        Intent intent = getIntent();
        pushExtras = (HashMap<String, String>) intent.getSerializableExtra(PUSH_EXTRA);
        PromoManager.getInstance().handleDeepLink(intent);
        if (AuthManager.getInstance().hasDeepLinkSession(intent)) {
            AuthManager.getInstance().handleUri(intent.getData());
        }
    }

    @Override
    public void setupViews() {
        // Without network the cached cities and companies still decide where to go.
        disposables8.add(VirtualServiceManager.getInstance().reloadServices(false)
                .andThen(Completable.defer(this::loadCompanyData))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoaded, error -> {
                    DebugLogger.getInstance().logException(error);
                    onLoaded();
                }));
    }

    // The chosen company's settings, contact info, server time and news, which the main screen and its menu check.
    private Completable loadCompanyData() {
        VirtualServiceManager services = VirtualServiceManager.getInstance();
        if (services.isCitySelectionRequired() || services.isVtmSelectionRequired()) return Completable.complete();
        CompanyInfo info = CompanyInfo.getInstance();
        return Completable.mergeArrayDelayError(AddressCache.getInstance().loadData(),
                info.loadOrderAsync(info.getCurrentOrderKey()).ignoreElement(),
                HistoryRepository.getInstance().loadHistory().ignoreElement(),
                TimeManager.getInstance().loadServerTimeAndSet().doOnSuccess(time -> SessionManager.getInstance().onLogin()).ignoreElement());
    }

    // With nothing loaded and nothing cached there is no city to go on with: the user may retry.
    private void onLoaded() {
        if (VirtualServiceManager.getInstance().needsInitialization()) {
            showNetworkErrorDialog(this);
        } else {
            openNextScreen();
        }
    }

    @Override
    public void onRetry() {
        setupViews();
    }

    @Override
    public void onCall() {
        String phone = CompanyInfo.getInstance().getPhone();
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.callPhone(this, phone);
            finish();
        }
    }

    @Override
    public void onCityOffer() {
        super.openNextScreen();
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void openNextScreen() {
        VirtualServiceManager services = VirtualServiceManager.getInstance();
        if (services.isCitySelectionRequired() || services.isVtmSelectionRequired()) {
            super.openNextScreen();
            return;
        }
        AuthManager auth = AuthManager.getInstance();
        if (auth.isFirstRun() || auth.isVersionChanged()) {
            PrivacyPolicyActivity.start(this, auth.isFirstRun() ? 0 : 1);
        } else if (pushExtras != null) {
            startActivity(new Intent(this, PushActivity.class).putExtra(PUSH_EXTRA, pushExtras));
        } else {
            applyShortcutExtras(getIntent());
            Intent main = new Intent(this, MainActivity.class);
            main.setData(getIntent().getData());
            if (getIntent().getExtras() != null) main.putExtras(getIntent().getExtras());
            startActivity(main);
        }
        finish();
    }

    // The favourite's id is kept for the main screen, which restores it as the destination
    // (MainActivity.restoreSavedAddress); the departure is the address that
    // AppRestoringActivity.restartWithDeparture was given as JSON, and the map moves to it.
    private void applyShortcutExtras(Intent intent) {
        SavedAddressesProvider.getInstance().setServerTime(intent.getLongExtra(FAVORITE_ID, 0L));
        String departure = intent.getStringExtra(DEPARTURE_STRING);
        if (!TextUtils.isEmpty(departure)) {
            AddressBeforeCreating address = new Gson().fromJson(departure, AddressBeforeCreating.class);
            OrderManager.getInstance().setDepartureAddress(address);
            OrderManager.getInstance().setAddressToShow(address);
        }
    }
}
