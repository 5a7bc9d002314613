/*
 * Lists the companies (services) that serve the chosen city and confirms one of them. A tap is
 * applied 150 ms later by applyCompanySelection, which stores the company and its matching city in
 * VirtualServiceManager. When the screen was opened through startForInitialSetup, that step also
 * reverse-geocodes the active address into a JSON departure. The select button starts
 * TaxiCompanyActivity with that JSON and finishes. The start methods set the static
 * startedFromInitial flag and the manager's pending-reload flag; onDestroy resets
 * startedFromInitial to true, and back navigation reads the pending-reload flag.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

import app.address2.AddressBeforeCreating;
import app.analytics.Analytics;
import callbacks.ActivityCallbacks;
import city.City;
import company.Company;
import order_map.ThemeColor;
import app.order.repository.CompanyInfo;
import io.reactivex.disposables.Disposable;
import address.model.LocationPoint;
import address.model.SuggestedAddress;
import map.MapServiceHelper;
import app.location.nearby.LocationState;
import app.rx.schedulers.DebugLogger;
import schedulers.MainThreadScheduler;
import app.util.PhoneUtils;
import push2.PushNotificationHandler;
import schedulers.IoScheduler;
import app.analytics.ActivityNames;
import app.events.VirtualServiceManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import ru.zenrenix.taxophone.view.adapters.CompanyListAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class SelectVtmActivity extends ConnectivityActivity implements ActivityCallbacks {

    /**
     * Static and true by default. Only startForInitialSetup sets it to false, and onDestroy
     * restores true.
     */
    private static boolean startedFromInitial = true;

    private CompanyListAdapter vtmAdapter;
    private Button selectButton;
    private List<Company> companies = Collections.emptyList();
    private Company selectedCompany;
    private View progressBackground;
    private ProgressBar progressBar;
    /**
     * Set only by onAddressLoaded when the suggestion carries a city. Otherwise it stays null, and
     * null is what the select button passes on.
     */
    private String selectedCityJson;

    private Disposable addressDisposable;
    /**
     * False until a tap has been applied. If it is still false, the select button saves the
     * preselected company instead.
     */
    private boolean hasAppliedSelection;
    /**
     * The no-argument Handler binds to the creating thread's looper, which here is the main
     * thread.
     */
    private final Handler selectionHandler = new Handler();

    private void findViews() {
        selectButton = findViewById(R.id.select_vtm_button);
        // selectedCompany is still null when onCreate calls this, so the button starts disabled
        // until onCreate checks it again.
        selectButton.setEnabled(selectedCompany != null);
        progressBackground = findViewById(R.id.work_in_progress_background);
        progressBar = findViewById(R.id.work_in_progress_progress);
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);

        topBarView.setBackButtonFlags(true, false);
        topBarView.setClickListener((v) -> onTopBarBack(v));
        topBarView.setShouldShowTitle(true);
        topBarView.setTitle(getString(R.string.nav_item_select_company));
        topBarView.applyTitleStyle();
        topBarView.setBackgroundType(ThemeColor.WHITE);
        topBarView.setBackBackgroundType(ThemeColor.WHITE);
        topBarView.onReadyToShow();
    }

    private void onTopBarBack(View v) {
        onBackPressed();
    }

    private void setupRecycler() {
        vtmAdapter = new CompanyListAdapter();
        vtmAdapter.setOnItemClickListener((position) -> onCompanyClicked(position));

        RecyclerView recyclerView = findViewById(R.id.select_vtm_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(vtmAdapter);
    }

    private void setupSelectButton() {
        selectButton.setText(R.string.activity_taxi_company_select_button);
        selectButton.setOnClickListener((v) -> onSelectButtonClick(v));
    }

    private void onCompanyClicked(int itemPosition) {
        // The selection is applied 150 ms after the click. Pending callbacks are removed when the
        // screen is destroyed.
        selectionHandler.postDelayed(() -> applyCompanySelection(itemPosition), 150L);
    }

    /**
     * Both paths save the company, update the button, refresh and redraw the list, and set the
     * flag. Saving comes first, so refreshCompanies marks the new company as selected. Geocoding
     * is added only when startedFromInitial is false and the active address has valid coordinates.
     */
    private void applyCompanySelection(int itemPosition) {
        City activeAddress = VirtualServiceManager.getInstance().getActiveAddress();
        if (!startedFromInitial && activeAddress != null) {
            City.Coordinates coord = activeAddress.getCoordinates();
            if (coord != null && coord.isValid()) {
                LocationPoint point = new LocationPoint();
                point.setLatitude(coord.getLatitude());
                point.setLongitude(coord.getLongitude());
                saveCompanySelection(itemPosition);
                selectButton.setEnabled(selectedCompany != null);
                refreshCompanies();
                vtmAdapter.notifyDataSetChanged();
                hasAppliedSelection = true;
                loadAddressForCity(point);
                return;
            }
        }

        saveCompanySelection(itemPosition);
        selectButton.setEnabled(selectedCompany != null);
        refreshCompanies();
        vtmAdapter.notifyDataSetChanged();
        hasAppliedSelection = true;
    }

    private void loadAddressForCity(LocationPoint point) {
        if (point != null && point.hasCoordinates()) {
            showProgress();

            MapServiceHelper helper = MapServiceHelper.getInstance();
            // Only one lookup is kept. A second quick click disposes the earlier one first.
            if (addressDisposable != null) {
                addressDisposable.dispose();
            }
            addressDisposable = helper.fetchAsync(point)
                    .subscribeOn(IoScheduler.get())
                    .observeOn(MainThreadScheduler.get())
                    .subscribe((result) -> onAddressLoaded(point, result),
                            (error) -> onAddressError(point, error));
        }
    }

    /**
     * When the suggestion has no city, selectedCityJson keeps its earlier value.
     */
    private void onAddressLoaded(LocationPoint point, List<SuggestedAddress> addresses) throws Exception {
        SuggestedAddress suggested = addresses != null && !addresses.isEmpty()
                ? addresses.get(0)
                : null;
        hideProgress();
        if (suggested == null) {
            suggested = new SuggestedAddress(TaxophoneApplication.instance()
                .getString(R.string.address_view_only_coordinates));
            suggested.setLatitude(point.getLatitude());
            suggested.setLongitude(point.getLongitude());
        }

        if (suggested.getCity() != null && !suggested.getCity().isEmpty()) {
            AddressBeforeCreating address = new AddressBeforeCreating(suggested);
            Gson gson = new Gson();
            selectedCityJson = gson.toJson(address);
        }
    }

    /**
     * Hides the progress overlay and logs the error. selectedCityJson is left unchanged.
     */
    private void onAddressError(LocationPoint point, Throwable error) throws Exception {
        SuggestedAddress selectedAddress = new SuggestedAddress(
                TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));

        selectedAddress.setLatitude(point.getLatitude());
        selectedAddress.setLongitude(point.getLongitude());

        hideProgress();
        DebugLogger.getInstance().logException(error);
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
     * The city is chosen in order: the selected address, then the nearest city, then the active
     * address. With none of these, every service is listed.
     */
    private void refreshCompanies() {
        City selectedAddress = VirtualServiceManager.getInstance().getSelectedAddress();

        if (selectedAddress == null) {
            selectedAddress = findNearestCity();

            if (selectedAddress == null) {
                selectedAddress = VirtualServiceManager.getInstance().getActiveAddress();
            }

            if (selectedAddress == null) {
                companies = VirtualServiceManager.getInstance().getServices();
            } else {
                companies = VirtualServiceManager.getInstance().findServicesContaining(selectedAddress);
            }
        } else {
            companies = VirtualServiceManager.getInstance().findServicesContaining(selectedAddress);
        }

        // An empty list is treated as a connectivity problem and the adapter is cleared. The
        // company marked selected is matched by exact name.
        if (!companies.isEmpty()) {
            if (selectedCompany != null) {
                for (Company company : companies) {
                    company.setSelected(selectedCompany.getName().equals(company.getName()));
                }
            }
            vtmAdapter.setItems(companies);
        } else {
            vtmAdapter.setItems(companies);
            vtmAdapter.notifyDataSetChanged();
            showNetworkErrorDialog(this);
        }
    }

    /**
     * Does nothing while no company is chosen. Without a tap, the current service is saved at the
     * index from findSelectedIndex, which is 0 when it is not found. The push queue is dropped
     * before the next screen takes over.
     */
    private void onSelectButtonClick(View view) {
        if (selectedCompany != null) {
            if (!hasAppliedSelection) {
                saveCompanySelection(findSelectedIndex());
            }

            TaxiCompanyActivity.startWithDeparture(this, selectedCityJson);
            PushNotificationHandler.getInstance().dropQueue();
            finish();
        }
    }

    private void logScreenView() {
        Bundle arguments = new Bundle();
        Analytics.getInstance().trackScreen(this, ActivityNames.selectVtmActivity, this.getClass(), arguments);
    }

    @Override
    public void onBackPressed() {
        // With a pending reload, SelectCityActivity is opened and this screen finishes.
        // super.onBackPressed still runs afterwards.
        if (VirtualServiceManager.getInstance().isPendingReload()) {
            SelectCityActivity.startForCitySelection(this);
            finish();
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_vtm);
        findViews();
        selectedCompany = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
        selectButton.setEnabled(selectedCompany != null);
        hasAppliedSelection = false;
        setupTopBar();
        setupSelectButton();
        setupRecycler();
        refreshCompanies();
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's memory cache, resets the static flag, and cancels any delayed selection
        // and any geocoding, so no callback touches the destroyed views.
        Glide.get(this).clearMemory();
        startedFromInitial = true;
        selectionHandler.removeCallbacksAndMessages(null);

        if (addressDisposable != null) {
            addressDisposable.dispose();
            addressDisposable = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        logScreenView();
        super.onResume();
    }

    @Override
    public void onCityOffer() {
    }

    @Override
    public void onRetry() {
        refreshCompanies();
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void onCall() {
        // Calls only when a phone number exists, and then closes the screen.
        String phone = CompanyInfo.getInstance().getPhone();
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.callPhone(this, phone);
            finish();
        }
    }

    /**
     * Matches by name ignoring case, unlike the exact match in refreshCompanies. Any miss gives 0.
     * For example, selected "Alpha" in the list ["beta", "ALPHA"] gives 1.
     */
    private int findSelectedIndex() {
        Company selected = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
        if (selected == null) {
            return 0;
        }

        String selectedName = selected.getName();
        if (TextUtils.isEmpty(selectedName)) {
            return 0;
        }

        if (companies == null) {
            return 0;
        }

        int size = companies.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                Company company = companies.get(i);
                if (company != null && company.getName().equalsIgnoreCase(selectedName)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * itemPosition must be a valid index into companies. The forced flag is set on every call. The
     * city is stored only when the company serves the currently selected city.
     */
    private void saveCompanySelection(int itemPosition) {
        VirtualServiceManager serviceManager = VirtualServiceManager.getInstance();
        selectedCompany = companies.get(itemPosition);
        serviceManager.setSelectedService(selectedCompany);

        City city = findCityForCompany(itemPosition);
        if (city != null) {
            serviceManager.markAddressChecks(city);
            serviceManager.setSelectedAddress(city);
        }
        serviceManager.setForced(true);
    }

    private City findCityForCompany(int itemPosition) {
        if (companies == null) {
            return null;
        }

        Company company = companies.get(itemPosition);
        if (company == null) {
            return null;
        }

        // The company's own entry for the currently selected city, if it serves it
        List<City> availableCities = companies.get(itemPosition).getCities();
        if (availableCities != null && !availableCities.isEmpty()) {
            City activeAddress = VirtualServiceManager.getInstance().getSelectedAddress();
            for (City city : companies.get(itemPosition).getCities()) {
                if (city.equals(activeAddress)) {
                    return city;
                }
            }
        }
        return null;
    }

    /**
     * A zero latitude or longitude counts as having no fix and falls back to the active address.
     * Otherwise the nearest of the selected addresses is returned.
     */
    private City findNearestCity() {
        Location location = LocationState.getInstance().getLocation();
        if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
            return VirtualServiceManager.getInstance().getActiveAddress();
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        List<City> cities = VirtualServiceManager.getInstance().getSelectedAddresses(true);
        return LocationState.getInstance().findNearestPoint(latitude, longitude, cities);
    }

    /**
     * Opens the screen with pending reload cleared, so back navigation does not return to city
     * selection.
     */
    public static void startForCompanySelection(Context context) {
        startedFromInitial = true;
        VirtualServiceManager.getInstance().setPendingReload(false);
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    /**
     * Sets pending reload, so pressing back reopens SelectCityActivity.
     */
    public static void startForCompanyReselection(Context context) {
        startedFromInitial = true;
        VirtualServiceManager.getInstance().setPendingReload(true);
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    /**
     * The only mode with startedFromInitial false, so tapping a company also geocodes the active
     * address. Pending reload is set as well.
     */
    public static void startForInitialSetup(Context context) {
        startedFromInitial = false;
        VirtualServiceManager.getInstance().setPendingReload(true);
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    /**
     * Resets the selected address to the active one before opening, so refreshCompanies lists that
     * city's companies.
     */
    public static void startForCityReset(Context context) {
        startedFromInitial = true;
        VirtualServiceManager.getInstance().setPendingReload(false);
        City active = VirtualServiceManager.getInstance().getActiveAddress();
        VirtualServiceManager.getInstance().setSelectedAddress(active);
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }

    /**
     * Leaves the pending-reload flag at whatever value an earlier start set.
     */
    public static void startForDefault(Context context) {
        startedFromInitial = true;
        context.startActivity(new Intent(context, SelectVtmActivity.class));
    }
}
