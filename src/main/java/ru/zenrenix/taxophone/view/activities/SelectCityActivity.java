/*
 * Lets the user pick a city, either by tapping the list or automatically from a location fix, and
 * then routes the app onward. A tap goes to selectCity, which records the city in
 * VirtualServiceManager. If several services cover that city, selectCity opens SelectVtmActivity;
 * otherwise it calls applyCity. The static startedFromInitial flag, set by the three start
 * methods, decides what applyCity does. In one mode it restarts through InitialActivity. In the
 * other it reverse-geocodes a point through MapServiceHelper and passes a Gson-serialized
 * AddressBeforeCreating to restartWithDeparture. Asynchronous subscriptions are collected in
 * disposables6 and disposed in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import app.address2.AddressBeforeCreating;
import app.analytics.Analytics;
import city.City;
import order_map.GeoPosition;
import order_map.ThemeColor;
import disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import address.model.LocationPoint;
import address.model.SuggestedAddress;
import map.MapServiceHelper;
import app.util.GeoUtils;
import app.model.HistoryAddress;
import app.location.nearby.LocationState;
import app.rx.schedulers.DebugLogger;
import schedulers.MainThreadScheduler;
import app.map.MapSettings;
import order.OrderManager;
import schedulers.IoScheduler;
import app.analytics.ActivityNames;
import app.session.SessionManager;
import app.events.VirtualServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.CityAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class SelectCityActivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance and survives between launches.
     * startForCitySelection and startForReselection set it true and startForSettings sets it
     * false. A launch through any other intent keeps whatever value the last start method left.
     */
    private static boolean startedFromInitial = false;
    private final boolean initialized = false;

    private RecyclerView cityRecycler;
    private TextView manualSelectionTitle;
    private TopBarView topBarView;
    private CityAdapter cityAdapter;
    private List<City> cities;
    private View progressBackground;
    private ProgressBar progressBar;
    /**
     * Holds the geocoding and recent-address subscriptions. onDestroy disposes it and sets it to
     * null.
     */
    private CompositeDisposable disposables6 = new CompositeDisposable();

    public static void startForCitySelection(Context context) {
        startedFromInitial = true;
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    /**
     * Clears the VirtualServiceManager changed flag, so setupTopBar shows no back button for this
     * launch.
     */
    public static void startForReselection(Context context) {
        startedFromInitial = true;
        VirtualServiceManager.getInstance().setChanged(false);
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    /**
     * Sets the changed flag to true, which makes setupTopBar show a working back button. It also
     * resets LocationState before the screen opens.
     */
    public static void startForSettings(Context context) {
        startedFromInitial = false;
        LocationState.getInstance().resetState();
        VirtualServiceManager.getInstance().setChanged(true);
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    private void findViews() {
        cityRecycler = findViewById(R.id.select_city_recycler);
        manualSelectionTitle = findViewById(R.id.select_city_activity_manual_selection_title);
        topBarView = findViewById(R.id.select_city_activity_top_bar);
        progressBackground = findViewById(R.id.work_in_progress_background);
        progressBar = findViewById(R.id.work_in_progress_progress);
    }

    /**
     * setupTopBar sets START gravity just before calling this, so the centered gravity set here is
     * the one that takes effect.
     */
    private void setTitleText() {
        if (topBarView != null) {
            topBarView.setTitle(getString(R.string.activity_select_city_title));
            topBarView.setTitleGravity(Gravity.CENTER_HORIZONTAL);
            topBarView.onReadyToShow();
        }
    }

    private void setupTopBar() {
        topBarView.setBackgroundType(ThemeColor.WHITE);
        topBarView.setBackBackgroundType(ThemeColor.WHITE);
        topBarView.applyTitleStyle();
        topBarView.setShouldShowTitle(true);
        topBarView.setTitleGravity(Gravity.START);
        setTitleText();

        // A back button with a listener appears only when the changed flag is true, as
        // startForSettings leaves it. Otherwise the button is turned off and has no listener.
        if (VirtualServiceManager.getInstance().isChanged()) {
            topBarView.setBackButtonFlags(true, false);
            topBarView.setClickListener((v) -> onTopBarBack(v));
        } else {
            topBarView.setBackButtonFlags(false, false);
        }

        topBarView.onReadyToShow();
    }

    private void setHintText() {
        if (manualSelectionTitle != null) {
            manualSelectionTitle.setText(R.string.select_city_manual_hint);
        }
    }

    private void onTopBarBack(View v) {
        onBackPressed();
    }

    private void setupRecycler() {
        cityAdapter = new CityAdapter();
        VirtualServiceManager servicesManager = VirtualServiceManager.getInstance();
        // The position indexes the cities field. reloadCities assigns that field the same list it
        // gives the adapter, so positions match only while both are refreshed together. The City
        // returned by applySelectedAddress, not the tapped entry, is what selectCity receives.
        cityAdapter.setOnItemClickListener((position) -> {
            City selected = servicesManager.applySelectedAddress(cities.get(position));
            selectCity(selected);
        });
        cityRecycler.setLayoutManager(new LinearLayoutManager(this));
        cityRecycler.setAdapter(cityAdapter);
    }

    /**
     * Called from the location auto-pick. The city is stored and marked selected only in the
     * startedFromInitial mode, but the list is reloaded in both modes. A null city does nothing.
     */
    private void applySelectedCity(City city) {
        if (city != null) {
            if (startedFromInitial) {
                VirtualServiceManager.getInstance().setSelectedAddress(city);
                VirtualServiceManager.getInstance().markAddressSelected(city);
            }
            reloadCities();
        }
    }

    /**
     * In the settings mode (flag false) the point comes from the city's own valid coordinates, or
     * else from the MapSettings default position. With either point found, selectStep and onLogout
     * run before geocoding. If neither gives a point, a message is shown instead. In the initial
     * mode the app restarts through InitialActivity and this screen finishes. A null city in the
     * settings mode does nothing.
     */
    private void applyCity(City city) {
        if (!startedFromInitial) {
            GeoPosition driverPos = MapSettings.getInstance().getDefaultPosition();
            if (city != null) {
                City.Coordinates coord = city.getCoordinates();
                if (coord != null && coord.isValid()) {
                    LocationPoint point = new LocationPoint();
                    point.setLatitude(coord.getLatitude());
                    point.setLongitude(coord.getLongitude());
                    VirtualServiceManager.getInstance().selectStep();
                    SessionManager.getInstance().onLogout();
                    resolveAddressForCity(point, city);
                } else if (driverPos != null && driverPos.hasCoordinates()) {
                    LocationPoint point = new LocationPoint();
                    point.setLatitude(driverPos.getLatitude());
                    point.setLongitude(driverPos.getLongitude());
                    VirtualServiceManager.getInstance().selectStep();
                    SessionManager.getInstance().onLogout();
                    resolveAddressForCity(point, city);
                } else {
                    showLayoutMessageById(R.string.dialog_about_unable_to_cancel_order_title);
                }
                // Runs even when no point was found and only the message was shown.
                VirtualServiceManager.getInstance().markAddressFocused(city);
            }
        } else {
            VirtualServiceManager.getInstance().markAddressFocused(city);
            VirtualServiceManager.getInstance().selectStep();
            SessionManager.getInstance().onLogout();
            InitialActivity.startInitial(this);
            finish();
        }
    }

    /**
     * Does nothing when the point has no coordinates. The progress overlay shown here is hidden in
     * both callbacks, and the result arrives on the main thread.
     */
    private void resolveAddressForCity(LocationPoint point, City city) {
        if (point != null && point.hasCoordinates()) {
            showProgress();
            Disposable disposable = MapServiceHelper.getInstance()
                    .fetchAsync(point)
                    .subscribeOn(IoScheduler.get())
                    .observeOn(MainThreadScheduler.get())
                    .subscribe((result) -> onAddressLoaded(point, city, result),
                            (error) -> onAddressError(point, city, error));
            disposables6.add(disposable);
        }
    }

    // The city's own company becomes the selected one, so the restart finds the city among its cities.
    private void applyCityAfterConfirm(City city) {
        VirtualServiceManager.getInstance().selectServiceRemote(city.getCompany());
        applyCity(city);
    }

    /**
     * If the device's current location lies inside the chosen city, auto-navigation is blocked
     * first, so a later location update does not override the manual choice.
     */
    private void selectCity(City city) {
        Location currentLocation = LocationState.getInstance().getLocation();
        if (currentLocation != null && city != null) {
            City.Coordinates coords = city.getCoordinates();
            if (coords != null && coords.isValid() && GeoUtils.isInsideCity(currentLocation, city, false)) {
                LocationState.getInstance().blockAutoNavigation();
            }
        }

        // A city missing from a non-null selected list makes the method return with nothing
        // changed and no feedback. A null list lets any city through.
        List<City> selectedCities = VirtualServiceManager.getInstance().getSelectedAddresses(true);
        if (selectedCities != null && !selectedCities.contains(city)) {
            return;
        }

        VirtualServiceManager.getInstance().setSelectedAddress(city);
        LocationState.getInstance().setEnabled(true);

        // Several services cover the city, so the user chooses one in SelectVtmActivity. The
        // initial mode opens it for reselection, and the settings mode opens it for initial setup
        // after marking the city focused.
        if (VirtualServiceManager.getInstance().hasMultipleServicesForSelectedAddress()) {
            if (startedFromInitial) {
                SelectVtmActivity.startForCompanyReselection(this);
            } else {
                VirtualServiceManager.getInstance().markAddressFocused(city);
                SelectVtmActivity.startForInitialSetup(this);
            }

            finish();

        } else {
            // The city's company differs from the currently selected service, and both are
            // non-null. If at least one order exists (count > 0), the change waits for the user to
            // confirm the dialog. With zero orders it is applied at once.
            if (city != null && city.getCompany() != null && !(VirtualServiceManager.getInstance().getSelectedServiceOrNull() == null) &&
                    !city.getCompany().equals(VirtualServiceManager.getInstance().getSelectedServiceOrNull())) {
                if (OrderManager.getInstance().getOrderCount() > 0) {
                    showVtmChangeDialog(() -> {
                        applyCityAfterConfirm(city);
                    });
                } else {
                    applyCityAfterConfirm(city);
                }
            } else {
                applyCity(city);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateDynamicShortcuts();
        }
    }

    /**
     * Replaces the field and the adapter contents together. It needs setupRecycler to have run,
     * because it uses cityAdapter.
     */
    private void reloadCities() {
        cities = VirtualServiceManager.getInstance().getSelectedAddresses(true);
        cityAdapter.setCities(cities);
        cityAdapter.notifyDataSetChanged();
    }

    private void showProgress() {
        progressBackground.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBackground.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Takes the first geocoder suggestion. If the list is null or empty, it builds a
     * coordinates-only address from the requested point, so the flow always continues.
     */
    private void onAddressLoaded(LocationPoint point, City city, List<SuggestedAddress> addresses) throws Exception {
        hideProgress();
        SuggestedAddress selectedAddress = addresses != null && !addresses.isEmpty()
                ? addresses.get(0)
                : null;

        if (selectedAddress == null) {
            selectedAddress = new SuggestedAddress(TaxophoneApplication.instance()
                    .getString(R.string.address_view_only_coordinates));
            selectedAddress.setLatitude(point.getLatitude());
            selectedAddress.setLongitude(point.getLongitude());
        }

        sendSelectedCityJson(selectedAddress, city);
    }

    /**
     * On failure the same coordinates-only fallback is sent, so the restart still happens. The
     * error is logged afterwards.
     */
    private void onAddressError(LocationPoint point, City city, Throwable error) throws Exception {
        SuggestedAddress selectedAddress = new SuggestedAddress(
                TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));

        selectedAddress.setLatitude(point.getLatitude());
        selectedAddress.setLongitude(point.getLongitude());

        sendSelectedCityJson(selectedAddress, city);
        hideProgress();
        DebugLogger.getInstance().logException(error);
    }

    /**
     * The city name is chosen in priority order: the geocoder's city, then the selected city's
     * name, then the active address's name, then "" if there is no active address. For example, a
     * suggestion with an empty city and a selected city named "Kazan" produces JSON whose city is
     * "Kazan".
     */
    private void sendSelectedCityJson(SuggestedAddress suggestedAddress, City selectedCity) {
        String json;
        if (suggestedAddress.getCity() != null && !suggestedAddress.getCity().isEmpty()) {
            AddressBeforeCreating address = new AddressBeforeCreating(suggestedAddress);
            Gson gson = new Gson();
            json = gson.toJson(address);
        } else if (selectedCity != null && !(selectedCity.getName() == null) && !selectedCity.getName().isEmpty()) {
            AddressBeforeCreating address = new AddressBeforeCreating(suggestedAddress);
            address.setCity(selectedCity.getName());
            Gson gson = new Gson();
            json = gson.toJson(address);
        } else {
            City current = VirtualServiceManager.getInstance().getActiveAddress();
            AddressBeforeCreating address = new AddressBeforeCreating(suggestedAddress);
            address.setCity(current != null ? current.getName() : "");
            Gson gson = new Gson();
            json = gson.toJson(address);
        }

        restartWithDeparture(json);
    }

    private void requestLocation() {
        requestLocationNow((location) -> {
            onLocationReceived(location);
        }, true);
    }

    /**
     * Returns true when either the fine or the coarse permission is missing on API 23+. Below API
     * 23 permissions are granted at install, so it returns false.
     */
    private boolean lacksLocationPermission() {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean fine = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarse = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            result = !fine || !coarse;
        }

        return result;
    }

    private void logScreenView() {
        Bundle arguments = new Bundle();
        Analytics.getInstance()
                .trackScreen(this, ActivityNames.selectCityActivity, this.getClass(), arguments);
    }

    /**
     * A preferred city containing the location wins at once. Otherwise the first city that
     * contains it is applied once the loop has checked every city.
     */
    private void onLocationReceived(Location location) {
        City candidate = null;

        for (City city : VirtualServiceManager.getInstance().getSelectedAddresses(false)) {
            if (GeoUtils.isInsideOrderZone(location.getLatitude(), location.getLongitude(),
                    city.getCoordinates())) {
                if (city.isPreferred()) {
                    applySelectedCity(city);
                    return;
                }
                // Keeps only the first non-preferred match, so later matches cannot replace it.
                if (candidate == null) {
                    candidate = city;
                }
            }
        }
        if (candidate != null) {
            applySelectedCity(candidate);
        }
    }

    /**
     * Shortcuts are rebuilt only when an order is linked and none is active; otherwise they are
     * left as they are. The list starts empty on each call and is filled in the callback.
     */
    private void updateDynamicShortcuts() {
        if (OrderManager.getInstance().isOrderLinked()
                && !OrderManager.getInstance().hasActiveOrder()) {
            ShortcutManager shortcutManager = (ShortcutManager) getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcutInfoList = new ArrayList<>();

            SavedAddressesProvider provider = SavedAddressesProvider.getInstance();

            Disposable disposable = provider.getRecentAddresses()
                    .subscribeOn(IoScheduler.get())
                    .observeOn(MainThreadScheduler.get())
                    .subscribe((recentAddresses) -> updateShortcutList(provider, shortcutInfoList, shortcutManager, recentAddresses),
                            DebugLogger.getInstance()::logException);

            disposables6.add(disposable);
        }
    }

    // At most five named saved addresses become launcher shortcuts.
    private void updateShortcutList(SavedAddressesProvider provider,
                                    List<ShortcutInfo> out,
                                    ShortcutManager manager,
                                    List<HistoryAddress> recentAddresses) throws Exception {
        // An empty or null history clears every dynamic shortcut.
        if (recentAddresses == null || recentAddresses.isEmpty()) {
            manager.removeAllDynamicShortcuts();
            return;
        }

        List<HistoryAddress> filtered = provider.filterAvailable(recentAddresses,
                VirtualServiceManager.getInstance().getSelectedAddress());

        // Sorting happens before the cap, so the five shortcuts are the first five named entries
        // in date order.
        Collections.sort(filtered, new HistoryAddress.ByDateComparator());

        for (HistoryAddress value : filtered) {
            String name = value.getName();
            if (name == null || name.isEmpty()) {
                continue;
            }
            // The check runs before adding, and skipped unnamed entries do not count toward the
            // cap. With seven named addresses, the first five are kept.
            if (out.size() >= 5) {
                break;
            }
            // The numeric id, turned into a string, serves as the shortcut id.
            ShortcutInfo info = new ShortcutInfo.Builder(this, "" + value.getId())
                    .setShortLabel(name)
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                    .setIntent(createFavoriteIntent(value.getId()))
                    .build();
            out.add(info);
        }

        // The shortcut set is replaced as a whole rather than merged.
        manager.removeAllDynamicShortcuts();
        manager.setDynamicShortcuts(out);
    }

    /**
     * findViews must run before the setup calls that use the views, and setupRecycler must run
     * before reloadCities. Without both location permissions no fix is requested, so no city is
     * auto-picked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_city);
        findViews();
        setHintText();
        setupTopBar();
        setupRecycler();

        reloadCities();

        if (!lacksLocationPermission()) {
            requestLocation();
        }
    }

    @Override
    protected void onDestroy() {
        // Guards against a second call, since the field is set to null after disposal.
        if (disposables6 != null) {
            disposables6.dispose();
            disposables6 = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Blocks auto-navigation before leaving, so a location fix after closing the screen does
        // not pick a city.
        LocationState.getInstance().blockAutoNavigation();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        logScreenView();
        super.onResume();
    }
}
