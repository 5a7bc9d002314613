package ru.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.address2.AddressBeforeCreating;
import auth.AuthManager;
import bundles.BundlesManager;
import cache.GeocodeCache;
import cache.SearchCache;
import callbacks.ActivityCallbacks;
import clientinfo.ClientInfoRepository;
import config.AppConfig;
import app.crew.CrewManager;
import app.dialogs.InvoiceRequestDialog;
import app.dialogs.RoadEventDialog;
import app.dialogs.SelectCrewDialog;
import app.location.nearby.LocationState;
import app.rx.schedulers.DebugLogger;
import map.MapServiceHelper;
import app.map.markers.DeparturePointMapSetup;
import offer_models.CrewOffer;
import offers.CrewOfferProvider;
import order.OrderDraft;
import order.OrderManager;
import order_map.GeoPosition;
import order_map.MapMarkerDescriptor;
import order_map.MenuAction;
import order_map.OrderFlowStep;
import order_map.PinType;
import order_map.StopMarker;
import app.order.payment.PaymentManager;
import permissions.PermissionRequestState;
import app.promo.PromoManager;
import app.repository.StateRepository;
import route.RouteManager;
import settings.CompanySettings;
import app.timezone.DriverTrack;
import transit.Stop;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

import u8.n_2;

import u9.b_2;

public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuCallbacks, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener, RoadEventDialog.RoadEventDialogListener, ActivityCallbacks, SelectCrewDialog.SelectCrewListener, InvoiceRequestDialog.InvoiceRequestListener, CrewTypesSwitch.SelectionListener {

    private View newsAvailableIcon;
    private View progressShadow;
    private ProgressBar loadingProgressBar;
    private MapViewBase mapView;
    private TextView progressTitleText;
    private MapViewTouchableLayer mapTouchableLayer;
    private TextView messageTextView;
    private MainMenuView mainMenuView;
    private FrameLayout mapContainer;
    private View orderPanel;
    private TextView ordersBadge;
    private View bottomPanel;
    private boolean errorDialogShown;
    private ConstraintLayout bottomLayout;
    private boolean hasPendingPayment;
    private PinView pinView;
    private Button actionButton;
    private SelectCrewDialog selectCrewDialog;
    private View currentLocationButton;
    private ImageView currentLocationImage;
    private boolean needsReload;
    private boolean mapNeedsRefresh;
    private x8.b_2 activeDisposable;
    private boolean addressEmpty;
    private boolean hasPendingLoad;
    private Runnable afterLayoutRunnable;
    private Handler actionHandler;
    private Runnable pendingRunnable;
    private boolean layoutReady;
    private final x8.a_2 disposables = new x8.a_2();
    private final b_2<Boolean> debounceSubject = b_2.j0();

    /**
     * Address restores are held until 750 ms pass with no new value; only the last value in a
     * burst reaches restoreSelectedAddress. The work is moved off the main thread and the result
     * comes back to it. The subscription goes into disposables so it ends together with the
     * activity.
     */
    private void subscribeDebouncedUpdate() {
        x8.b_2 disposable = debounceSubject.n(750L, TimeUnit.MILLISECONDS).a0(t9.a_2.b()).S(w8.a_2.a()).W(enabled -> restoreSelectedAddress((boolean) enabled));

        disposables.b(disposable);
    }

    private void initMapView() {
        mapView = new DeparturePointMapSetup().createMap(this, this);

        if (mapView != null) {
            if (hasCurrentRoute()) {
                Location lastLocation = LocationState.getInstance().getLocation();

                // A coordinate of exactly 0.0 on either axis is treated as no fix, so the map
                // keeps its default start position.
                if (lastLocation != null && lastLocation.getLongitude() != 0.0 && lastLocation.getLatitude() != 0.0) {
                    mapView.setMapInitialPosition(new GeoPosition(lastLocation.getLatitude(), lastLocation.getLongitude()));
                }
            }

            FrameLayout mapContainer = findViewById(R.id.main_activity_map_view_container);

            // The container is emptied before the new map is attached, so a repeated call leaves
            // only one map view.
            mapContainer.removeAllViews();

            attachView(R.id.main_activity_map_view_container, mapView);

            mapView.onResumeMap();
        }
    }

    /**
     * Retries and polling stop once data arrives.
     */
    private void onDataLoaded(List<?> list) throws Exception {
        cancelRetryAndPoll();

        subscribeToOrders();

        hasPendingLoad = true;
    }

    private void moveMapToAddress(GeoPosition position) throws Exception {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
            mapView.moveMapToPoint(position, false);
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so this always returns false.
     */
    private boolean needsLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean fineLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // From API 33 on, the two legacy storage flags are forced to true, so only the
            // location grants and the flag on line 163 can make the method return true there.
            boolean writeExternalStorageGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean readExternalStorageGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            // On API 33 and above this asks for READ_EXTERNAL_STORAGE again, and a missing grant
            // makes the method return true even when isPermissionRequestAllowed() is false. Below
            // API 33 this flag is always true.
            boolean readExternalImagesGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            // Location and storage permissions matter only when a request is allowed; the API 33+ storage check always counts
            return isPermissionRequestAllowed() && (!fineLocationGranted || !coarseLocationGranted || !writeExternalStorageGranted || !readExternalStorageGranted) || !readExternalImagesGranted;
        }

        return false;
    }

    private void showDepartureSelection() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.SELECTING_DEPARTURE_ADDRESS);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
            mapView.moveToCrewOrDeparture(PinType.DEPARTURE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    /**
     * When there is no draft, this geocodes from the last known position. When a draft exists, it
     * does so only if the departure is empty, the device location is off or not permitted, and the
     * position is not locked.
     */
    private void geocodeLastPositionIfNeeded() {
        if (mapView == null) {
            return;
        }

        GeoPosition lastPosition = LocationState.getInstance().getLastPosition();
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();

        if (orderDraft == null) {
            scheduleGeocodeFromPosition(lastPosition);
            return;
        }

        AddressBeforeCreating departure = orderDraft.getDeparture();

        // Fall back to the last known position while no departure is set and the device location cannot be used
        if ((departure == null || departure.isEmpty())
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? (!hasLocationPermission() || !isLocationEnabled()) && !MapServiceHelper.getInstance().isPositionLocked()
                : !isLocationEnabled() && !MapServiceHelper.getInstance().isPositionLocked())) {
            scheduleGeocodeFromPosition(lastPosition);
        }
    }

    /**
     * The listener removes itself on the first layout pass, so it fires only once. After that
     * point layoutReady is true. A runnable waiting for layout is posted to the main thread one
     * time and then dropped.
     */
    private void setupScreenHeightListener() {
        View contentView = findViewById(android.R.id.content);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int screenHeight = contentView.getHeight();

                layoutReady = true;

                if (afterLayoutRunnable != null) {
                    final Handler tempHandler = new Handler(Looper.getMainLooper());

                    tempHandler.post(afterLayoutRunnable);

                    afterLayoutRunnable = null;
                }

                if (mainMenuView != null) {
                    mainMenuView.setScreenHeight(screenHeight);
                }
            }
        });
    }

    private void initMapListeners() {
        mapContainer = findViewById(R.id.main_activity_map_view_container);

        mapTouchableLayer.setListener(this);

        mapTouchableLayer.setMapUserInteractionEnabled(true);

        boolean isThrottled = StateRepository.getInstance().isThrottled();

        mapTouchableLayer.setLongPressable(isThrottled);
    }

    /**
     * Errors that shouldSuppressError accepts are dropped. The 3000 ms limit bounds the wait.
     */
    private yb.a_2 loadWithTimeout(u8.f_2 source) throws Exception {
        return source.C((a9.h_2<Throwable>) error -> shouldSuppressError(error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    private void onAddressSet(GeoPosition position) throws Exception {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
            mapView.moveMapToPoint(position, false);
        }

        if (mainMenuView != null) {
            mainMenuView.setGeocodingInProgress(false);
        }
    }

    /**
     * Bundles access alone is enough. Otherwise the orders list must be enabled and there must be
     * active orders.
     */
    private boolean isOrderActive() {
        OrderManager orderManager = OrderManager.getInstance();

        return orderManager.isOrdersListEnabled() && orderManager.hasActiveOrders() || hasBundlesAccess();
    }

    /**
     * Sub-crews take priority over everything else. The pre-screen is used only when neither a
     * deep link nor bundles mode is active.
     */
    private void updateBottomState() {
        if (CrewManager.getInstance().hasSubCrews()) {
            selectDepartureByMap();
        } else if (OrderManager.getInstance().isPreScreenEnabled() && !PromoManager.getInstance().isDeepLinkEnabled() && !BundlesManager.getInstance().isActive()) {
            switchToPreScreen();
        } else {
            resetDisplayState();
        }
    }

    private void refreshPinAndButton() {
        refreshMapIfNeeded();

        updateAvailableCrewsCount();

        if (!bottomPanel.isEnabled()) {
            bottomPanel.setEnabled(true);
        }

        if (pinView != null) {
            pinView.refreshPoint(true);
        }
    }

    private boolean isBookingAvailable() {
        return OrderManager.getInstance().isBookingEnabled() && !isBonusPricingApplicable();
    }

    private void initMainMenu() {
        mainMenuView = new MainMenuView(this);

        mainMenuView.setNeedToMeasureView(true);

        mainMenuView.setListener(this);
    }

    /**
     * The selection reset runs only once after each data load, because onDataLoaded sets
     * hasPendingLoad.
     */
    private void onMenuDataUpdated(List<?> list) throws Exception {
        if (mainMenuView != null) {
            if (hasPendingLoad) {
                hasPendingLoad = false;

                mainMenuView.resetSelectable();
            }
        }

        refreshPinAndButton();
    }

    private void onPinAnimationEnd() {
        pinView.finishAnimation();
    }

    private void updateBonusValue() {
        if (mainMenuView != null) {
            if (PaymentManager.getInstance().getPaymentOptions() != null) {
                double defaultValue = mainMenuView.getComputedBonusMaxValue();

                mainMenuView.setBonusCurrent(defaultValue);

                mainMenuView.onCodeSelected();

                mainMenuView.resetBonusView();
                mainMenuView.onReadyToShow();
            }
        }
    }

    private void setNewsIconVisible(int count) {
        newsAvailableIcon.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void refreshMapIfNeeded() {
        if (mapView != null && mapNeedsRefresh) {
            mapView.allowGeocoding();
            mapView.onResumeMap();
        }
    }

    /**
     * This assumes payment options are already loaded. If they are null, the call throws.
     */
    private boolean canUseBonuses() {
        return PaymentManager.getInstance().getPaymentOptions().isBonusAvailable() && !PaymentManager.getInstance().getPaymentOptions().isUseBonus() && !PaymentManager.getInstance().isBonusBlocked() && OrderManager.getInstance().isClientRegistered()
                && OrderManager.getInstance().isBonusPaymentEnabled();
    }

    private void initPinView() {
        pinView.setPoint(0);

        pinView.setOnClickListener(this::onPinClick);
    }

    private void onPanelUpdate(DriverTrack driverTrack) throws Exception {
        if (mainMenuView != null) {
            mainMenuView.onMenuClosed();
        }
    }

    /**
     * This fires at most once per needsReload. The flag is cleared only when a collapsed pin and a
     * departure that has a location are both present.
     */
    private void checkPinLocation(AddressBeforeCreating address) throws Exception {
        if (needsReload && OrderManager.getInstance().isPreScreenEnabled() && isCrewMenuActive()) {
            if (pinView != null && pinView.isCollapsed() && address != null && address.hasLocation()) {
                needsReload = false;

                pinView.showAddress(this::onPinAnimationEnd);
            }
        }
    }

    /**
     * The bonus sum is cleared while useBonus is set to true, presumably so the menu treats it as
     * an active reset. After that, bonus use, cash-only and the applied sum are all cleared.
     */
    private void resetBonus() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (paymentOptions != null && mainMenuView != null) {
            paymentOptions.setUseBonus(true);

            mainMenuView.setBonusCurrent(0.0);

            paymentOptions.setUseBonus(false);
            paymentOptions.setCashOnly(false);
            paymentOptions.applyBonusSum(0.0);

            mainMenuView.onCodeSelected();

            mainMenuView.onReadyToShow();
        }
    }

    /**
     * Runs as two 300 ms steps on the main thread. The first step points map selection at
     * departure and moves the map; the second step clears the geocoding spinner. The full sequence
     * takes about 600 ms, and any error goes to the debug log.
     */
    private void scheduleGeocodeFromPosition(GeoPosition position) {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);

            TimeUnit unit = TimeUnit.MILLISECONDS;

            // Enabling geocoding from the current position must happen before the delayed move, so
            // the map move on the first step can start a geocode.
            x8.b_2 geocodeDisposable = u8.b_2.E(300L, unit).D(t9.a_2.b()).u(w8.a_2.a()).m(() -> moveMapToAddress(position)).j(300L, unit)
                    .u(w8.a_2.a()).B(() -> onAddressSet(position), DebugLogger.getInstance()::logException);

            disposables.b(geocodeDisposable);
        }
    }

    private void updateOrdersButton() {
        orderPanel.setVisibility(isOrderActive() ? View.VISIBLE : View.GONE);

        setBadgeCount(getActiveOrdersCount(), ordersBadge);
    }

    /**
     * A request is blocked once it has been disabled and already made, or while a postponement
     * covers the current time for a user with an access token. Otherwise a request is allowed only
     * when there is no access token or the profile is not filled yet.
     */
    private boolean isPermissionRequestAllowed() {
        if (PermissionRequestState.getInstance().isRequestDisabled() && PermissionRequestState.getInstance().wasRequested()) {
            return false;
        }

        if (AppConfig.getInstance().isRequestPostponable() && PermissionRequestState.getInstance().isPostponedAt(new Date()) && AuthManager.getInstance().hasAccessToken()) {
            return false;
        }

        return !AuthManager.getInstance().hasAccessToken() || !AuthManager.getInstance().isProfileFilled();
    }

    private void initProgressViews() {
        progressShadow = findViewById(R.id.wait_progress_shadow);
        loadingProgressBar = findViewById(R.id.wait_progress_transfer_progress);
        progressTitleText = findViewById(R.id.wait_progress_transfer_progress_title);
        messageTextView = findViewById(R.id.wait_progress_transfer_progress_msg);
    }

    private void onAddressTextReceived(String text) throws Exception {
        if (mainMenuView != null) {
            mainMenuView.updateSearchResults();
        }
    }

    /**
     * When isFirstAddress is true, the move geocodes the new point. Location markers are drawn
     * only when a device fix exists.
     */
    private void applyGeocodedAddress(GeoPosition locationPoint, boolean isFirstAddress, Location location) throws Exception {
        if (locationPoint != null) {
            mapView.setCanGeocodeFromCurrentPosition(isFirstAddress);

            mapView.moveMapToPoint(locationPoint, true);

            if (location != null) {
                mapView.buildLocationMarkers(location);
            }
        }
    }

    /**
     * BundlesManager is marked active before its status screen opens. The map stays locked
     * afterwards.
     */
    private void startNewOrder() {
        OrderManager.getInstance().setNoCrewFound(true);

        selectDepartureAddress();

        trackCreateOrderClick();

        BundlesManager.getInstance().setActive(true);

        NorneRexActivity.startScreen(this);

        BundlesManager.getInstance().setDirty(false);

        if (mapView != null) {
            mapView.setMapLocked(true);
        }
    }

    private void updateDisplayState2() {
        if (isWithinLocationDeadline()) {
            if (mapView != null) {
                if (OrderManager.getInstance().isPreScreenEnabled()) {
                    mainMenuView.setDisplayingType(OrderFlowStep.PRE_SCREEN);
                } else {
                    mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                }

                mapView.onResumeMap();
            }
        } else {
            updateBottomState();
        }
    }

    /**
     * For bus crews the pin is always hidden. In map selection outside bundles mode, the pin is
     * shown only once the map is ready, and it is hidden when address selection is turned off. In
     * every other case it is shown.
     */
    private void updatePinVisibility2() {
        if (CrewManager.getInstance().isBusesCrew()) {
            pinView.setVisibility(View.GONE);
        } else {
            if (pinView != null) {
                boolean hasToken = AuthManager.getInstance().hasAccessToken();

                pinView.refreshPoint(!hasToken);

                if (!BundlesManager.getInstance().isActive() && isSelectingOnMap()) {
                    if (OrderManager.getInstance().isAddressSelectionEnabled()) {
                        if (pinView.getVisibility() == View.VISIBLE || !MapServiceHelper.getInstance().isMapReady() || CrewManager.getInstance().isBusesCrew()) {
                            return;
                        }
                    } else {
                        if (pinView.getVisibility() != View.VISIBLE) {
                            return;
                        }

                        AnimationUtils2.animateVisibility(pinView, false, null);

                        return;
                    }
                }

                AnimationUtils2.animateVisibility(pinView, true, null);
            }
        }
    }

    private boolean isCrewCallAllowed() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

        return client != null && client.isCrewCallEnabled() && AuthManager.getInstance().hasAccessToken() && !BundlesManager.getInstance().isActive() && !RouteManager.getInstance().isRouteMode() && !CrewManager.getInstance().isBusesCrew();
    }

    private void initViews() {
        currentLocationButton = findViewById(R.id.current_location_button_clickable);
        currentLocationImage = findViewById(R.id.current_location_button_image);
        mainViewGroup = findViewById(R.id.main_activity_view_group);
        mapTouchableLayer = findViewById(R.id.main_activity_map_touchable_layer);
        pinView = findViewById(R.id.pre_screen_position_pin);
        actionButton = findViewById(R.id.geocoding_finish);
        newsAvailableIcon = findViewById(R.id.taxi_company_news_available_icon);
    }

    private static u8.v_2 loadRoutesSource(RouteManager routeManager, List<?> list) throws Exception {
        return routeManager.loadRoutes();
    }

    private void closeOrderDialogAndReset() {
        closeOrderDialog();

        errorDialogShown = false;
    }

    /**
     * Any marker that is not a StopMarker is only logged.
     */
    private void onStopMarkerSelected(MapMarkerDescriptor marker) {
        if (marker != null) {
            try {
                StopMarker stopMarker = (StopMarker) marker;
                Stop stop = RouteManager.getInstance().getStopById(stopMarker.getStopId());

                if (stop != null) {
                    RouteManager.getInstance().selectStop(stop);

                    if (mainMenuView != null) {
                        mainMenuView.handleAction(MenuAction.SHOW_STOPS_LIST);
                    }
                }
            } catch (ClassCastException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
    }

    private void resetDisplayState() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
            mapView.moveToCrewOrDeparture(PinType.DEPARTURE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    /**
     * A settings change wipes order, address, route, tile, search and geocode data before the menu
     * is rebuilt. The menu must be measured again because its content changed. A null settings
     * value is ignored.
     */
    private void onCompanySettingsUpdated(CompanySettings settings) {
        if (settings != null) {
            resetOrderData();
            resetAddressData();
            updateAvailableCrewsCount();

            RouteManager.getInstance().clear();

            CacheableTileProvider.clearCache();
            SearchCache.clear();
            GeocodeCache.clear();

            if (mainMenuView != null) {
                resetMenuData();

                mainMenuView.clearContent();

                setupMenuContent();

                mainMenuView.setNeedToMeasureView(true);
                mainMenuView.onReadyToShow();
            }

            if (bottomPanel != null) {
                bottomPanel.setVisibility(isBookingAvailable() ? View.VISIBLE : View.GONE);
            }

            if (bottomLayout != null) {
                AnimationUtils2.animateVisibility(bottomLayout, true, null);
            }

            updateBottomState();
        }
    }

    private boolean canShowCrewTypes() {
        CrewType selectedCrewType = CrewManager.getInstance().getCurrentCrewType();

        // This assumes the order draft is not null.
        return AuthManager.getInstance().hasAccessToken() && isBookingAvailable() && OrderManager.getInstance().getOrderDraft().isActive() && !BundlesManager.getInstance().isActive() && selectedCrewType != null && !selectedCrewType.isPartner() && !selectedCrewType.isDelivery() && !isBonusPricingApplicable() && !isCashlessOrderAllowed();
    }

    private boolean hasPaymentOptions() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        return paymentOptions != null && (paymentOptions.isUseBonus() || paymentOptions.getEffectiveBonusSum() > 0.0);
    }

    private static n_2 loadStopsObservable(RouteManager routeManager, Integer value) throws Exception {
        return routeManager.loadStops().E().y(t9.a_2.b());
    }

    private void resetOrderFlag() {
        errorDialogShown = false;
    }

    /**
     * The pair holds the previous crew type id first and the newly selected one second. The
     * route-mode check means crew changes are ignored while a route is shown.
     */
    private void onCrewChanged(Pair<Integer, Integer> crewPair) {
        if (crewPair != null && !RouteManager.getInstance().isRouteMode()) {
            ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

            CrewType previousCrew = CrewManager.getInstance().getCrewTypeById(crewPair.first.intValue());

            CrewType selectedCrew;

            // -100 stands for the client's default crew type
            if (crewPair.second.intValue() == -100) {
                selectedCrew = CrewManager.getInstance().getDefaultCrewType(client);
            } else {
                selectedCrew = CrewManager.getInstance().getCrewTypeById(crewPair.second.intValue());
            }

            // The bus route is dropped only when switching away from a bus crew type. Leaving
            // buses also brings the pin back.
            if (previousCrew != null && selectedCrew != null && previousCrew.isBuses() && !selectedCrew.isBuses()) {
                OrderManager.getInstance().clearBusRoute();

                updatePinVisibility2();

                if (mainMenuView != null) {
                    mainMenuView.onReadyToShow();
                }
            }
        }
    }

    /**
     * This only runs while selection of an address on the map is enabled. Outside the departure,
     * nothing-selected and pre-screen steps, it clears the saved-address search filter and leaves
     * the map alone.
     */
    private void updateDepartureFromLocation(Location location) {
        if (!OrderManager.getInstance().isAddressSelectionEnabled()) {
            return;
        }

        if (mapView != null && mainMenuView != null) {
            OrderFlowStep displayingType = mainMenuView.getDisplayingType();

            if (displayingType != OrderFlowStep.SELECTING_DEPARTURE_ADDRESS && mainMenuView.getDisplayingType() != OrderFlowStep.NOTHING_SELECTED
                    && mainMenuView.getDisplayingType() != OrderFlowStep.PRE_SCREEN) {
                SavedAddressesProvider.getInstance().setSearchFilter(null);
                return;
            }

            AddressBeforeCreating orderDeparturePoint = OrderManager.getInstance().getOrderDraft().getDeparture();

            GeoPosition locationPoint = null;
            boolean isFirstAddress = false;

            // A departure already in the draft wins over the device fix while
            // isWithinLocationDeadline() holds. Only a fresh device fix marks the first address
            // and refreshes the location timestamp.
            if (orderDeparturePoint != null && isWithinLocationDeadline()) {
                locationPoint = new GeoPosition(orderDeparturePoint);
            } else if (location != null) {
                locationPoint = new GeoPosition(location);

                LocationState.getInstance().updateTimestamp();

                isFirstAddress = true;
            }

            // These copies are needed because the lambdas below can capture only effectively final
            // locals.
            GeoPosition finalLocationPoint = locationPoint;

            boolean finalIsFirstAddress = isFirstAddress;

            TimeUnit unit = TimeUnit.MILLISECONDS;

            // The two-step timing matches scheduleGeocodeFromPosition. The pin check runs after
            // 300 ms, and the map move runs 300 ms after that. If both points are null, the second
            // step does nothing.
            x8.b_2 positionDisposable = u8.b_2.E(300L, unit).D(t9.a_2.b()).u(w8.a_2.a()).m(() -> checkPinLocation(orderDeparturePoint)).j(300L, unit)
                    .u(w8.a_2.a()).B(() -> applyGeocodedAddress(finalLocationPoint, finalIsFirstAddress, location), DebugLogger.getInstance()::logException);

            disposables.b(positionDisposable);
        }
    }

    /**
     * Dynamic shortcuts are kept only for a registered client outside bundles mode. In all other
     * cases they are removed.
     */
    private void updateShortcuts() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        if (OrderManager.getInstance().isClientRegistered() && !BundlesManager.getInstance().isActive()) {
            if (shortcutManager != null) {
                addDynamicShortcuts();
            }
        } else if (shortcutManager != null) {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    private boolean hasActiveClient() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

        return client != null && client.isActive();
    }

    private boolean shouldShowLocationButton() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

        return client != null && !client.isLocatorHidden();
    }

    private static n_2 loadLinesObservable(RouteManager routeManager, List<?> list) throws Exception {
        return routeManager.loadLines().E().y(t9.a_2.b());
    }

    private void clearOrderFlag() {
        errorDialogShown = false;
    }

    /**
     * Offer ids of zero or less are ignored. The dialog opens only when the offer is found.
     */
    private void showSelectCrewDialog(int offerId) {
        if (offerId > 0) {
            selectCrewDialog = new SelectCrewDialog();
            selectCrewDialog.setListener(this);

            CrewOffer offer = CrewOfferProvider.getInstance().getOfferById(offerId);

            if (offer != null) {
                selectCrewDialog.setOffer(offer);
                selectCrewDialog.show(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            }
        }
    }

    /**
     * Map movement selects the departure only in the nothing-selected and pre-screen steps. In
     * every other step it selects the arrival.
     */
    private void updateAddressTypeToSelect() {
        PinType addressType;

        if (mainMenuView != null && (mainMenuView.getDisplayingType() == OrderFlowStep.NOTHING_SELECTED || mainMenuView.getDisplayingType() == OrderFlowStep.PRE_SCREEN)) {
            addressType = PinType.DEPARTURE;
        } else {
            addressType = PinType.ARRIVAL;
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(addressType);
        }
    }

    /**
     * The handler and the runnable are cleared together, so a second call does nothing.
     */
    private void cancelPendingRunnable() {
        if (actionHandler != null && pendingRunnable != null) {
            actionHandler.removeCallbacks(pendingRunnable);

            actionHandler = null;
            pendingRunnable = null;
        }
    }

    private static n_2 loadSchedulesObservable(RouteManager routeManager, List<?> list) throws Exception {
        return routeManager.loadSchedules().E().y(t9.a_2.b());
    }

    private void clearPendingFlag() {
        hasPendingPayment = false;
    }
}
