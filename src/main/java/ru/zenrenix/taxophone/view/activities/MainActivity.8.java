package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import auth.AuthManager;

import callbacks.ActivityCallbacks;

import app.crew.CrewManager;

import crew.ClientCrewTypes;

import app.dialogs.InvoiceRequestDialog;
import app.dialogs.RoadEventDialog;
import app.dialogs.SelectCrewDialog;

import geo.City;

import app.history.HistoryRepository;

import java.util.Date;
import java.util.List;

import app.location.nearby.LocationState;

import app.rx.schedulers.DebugLogger;

import map.MapServiceHelper;

import app.map.MapSettings;

import order_map.GeoPosition;
import order_map.MapLayer;
import order_map.OrderFlowStep;
import order_map.PinType;

import app.orders.OrderListManager;

import order.OrderManager;

import app.order.payment.PaymentManager;

import app.promo.PromoManager;

import push2.PushNotificationHandler;

import app.repository.StateRepository;

import route.RouteManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

import transport.TransportModeManager;

import u9.b_2;

import app.events.VirtualServiceManager;

import app.webview.WebContentHelper;

public class MainActivity extends OrderChecksActivity implements
        MainMenuView.MainMenuCallbacks,
        MapViewBase.MapViewListener,
        MapViewTouchableLayer.TouchListener,
        RoadEventDialog.RoadEventDialogListener,
        ActivityCallbacks,
        SelectCrewDialog.SelectCrewListener,
        InvoiceRequestDialog.InvoiceRequestListener,
        CrewTypesSwitch.SelectionListener {

    private static boolean launchedExternally;
    private static RouteInfo routeInfo;

    private final x8.a_2 disposables5 = new x8.a_2();
    private final b_2<Boolean> debounceSubject = b_2.j0();
    private MapViewBase mapView;
    private PinView pinView;
    private MainMenuView mainMenuView;

    private View bottomPanel;

    private City pendingPoint;

    private ConstraintLayout bottomLayout;

    private Button actionButton;

    private Handler handler;
    private Runnable hideRunnable;

    private boolean initialLoadStarted;

    private ConstraintLayout bonusesLayout;
    private View orderPanel;

    private CrewTypesSwitch crewTypesSwitch;
    private CrewType selectedCrewType;

    private x8.b_2 clientDisposable;
    private x8.b_2 locationSubscription;
    private x8.b_2 pollDisposable;

    private Handler geocodeHandler;
    private Runnable geocodeRunnable;

    private Handler cancelHandler;
    private Runnable cancelRunnable;

    private Handler geocodeHandler2;
    private Runnable geocodeRunnable2;

    private Runnable pendingRunnable;
    private int ordersListSize;
    private int ordersMapSize;
    private boolean needsReload;
    private boolean initialLoadDone;
    private boolean locationPending;

    private boolean hasPendingPayment;

    private boolean mapNeedsRefresh;

    private boolean addressEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenType(MenuActivity.ActivityKind.MAIN_ACTIVITY);
        initActivity(R.layout.activity_main);

        // With deep links enabled, the deep link state is applied first and the pin is reset two
        // seconds later, after the views set up below exist.
        if (PromoManager.getInstance().isDeepLinkEnabled()) {
            applyDeepLinkState();
            new Handler().postDelayed(() -> {
                resetPinIfNeeded();
            }, 2000L);
        }

        MapServiceHelper.getInstance().setAutoUpdate(true);

        initMapView();
        initViews();
        initBonusesButton();
        initPinView();
        initMapListeners();
        initMainMenu();
        initReferralButton();

        initHandler();
        subscribeToStartupData();
        updateDisplayState2();
        loadTiles();

        subscribeToHeightChanges();
        subscribeToAuthState();
        signInAnonymouslyIfNeeded();

        setupObservers();

        loadCachedItems();
        subscribeDebouncedUpdate();
        startPositionUpdates();

        initProgressViews();

        initCrewTypesSwitch();
        updateCrewTypesSwitch();
        updateBonusesPanel();
        updateBonusesVisibility();
    }

    @Override
    protected void onDestroy() {
        DebugLogger.getInstance().debugTagged(MainActivity.class, "onDestroy");

        // Disposing the composite first stops pending Rx callbacks from touching views that are
        // released below.
        disposables5.e();
        locationSubscription = null;

        cancelPendingRunnable();
        cancelPendingCallback();
        cancelDelayedAction();

        if (mainMenuView != null) {
            mainMenuView.releaseViews();
        }

        if (mapView != null) {
            mapView.release();
            mapView = null;
        }

        if (cancelHandler != null && cancelRunnable != null) {
            cancelHandler.removeCallbacks(cancelRunnable);
            cancelHandler = null;
            cancelRunnable = null;
        }

        if (geocodeHandler != null && geocodeRunnable != null) {
            geocodeHandler.removeCallbacks(geocodeRunnable);
            geocodeHandler = null;
            geocodeRunnable = null;
        }

        // The location cache and the Glide image memory are cleared as the activity goes away.
        LocationState.getInstance().clearCache();
        com.bumptech.glide.b_2.d(this).c();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (launchedExternally && (mainMenuView != null)) {
            mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
            mainMenuView.onReadyToShow();
        }

        if (TransportModeManager.getInstance().isActive() && (mainMenuView != null)) {
            mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
            mainMenuView.onReadyToShow();
        }

        MapServiceHelper.getInstance().setAutoUpdate(true);

        handleReferralStatus();

        if (PromoManager.getInstance().isDeepLinkEnabled()) {
            applyDeepLinkState();
            if (pinView != null) {
                pinView.onReadyToShow();
            }
        }

        // A map view whose engine is no longer current is detached and built again, so a changed
        // map engine takes effect without restarting the activity.
        if (mapView != null) {
            if (!mapView.isMapEngineActual()) {
                detachMapView();
                initMapView();
            }
        }

        restoreDisplayingType();
        updateAddressSelectionType();
        scheduleGuides();

        // With an active order, stored push data is cleared before the pending order opens, so the
        // same notification is not handled twice.
        if (hasActiveOrder()) {
            PushNotificationHandler.getInstance().setData(null);
            PushNotificationHandler.getInstance().setEventType(null);
            openPendingOrder();
        }
    }

    @Override
    protected void onPause() {
        hideMap();

        if (geocodeHandler2 != null) {
            if (geocodeRunnable2 != null) {
                geocodeHandler2.removeCallbacks(geocodeRunnable2);
                geocodeHandler2 = null;
                geocodeRunnable2 = null;
            }
        }

        if (mapView != null) {
            mapView.onPauseMap();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            // Geocoding is turned off while paused so camera moves in the background do not start
            // address lookups; onResume sets mapNeedsRefresh again.
            mapNeedsRefresh = false;
        }

        handler.removeCallbacks(hideRunnable);

        if (mainMenuView != null) {
            mainMenuView.stopUpdates();
        }

        cancelRetryAndPoll();
        cancelCrewListLoading();

        cancelLocationSubscription();
        disposeOrderSubscription();
        OrderListManager.getInstance().pause();

        // needsReload marks that data may have gone stale while paused.
        needsReload = true;
        unregisterConnectivityListener();

        if (mainMenuView != null) {
            hideKeyboard(mainMenuView);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerConnectivityListener();
        mapNeedsRefresh = true;

        if (mainMenuView != null) {
            mainMenuView.onReadyToShow();
        }

        if (mapView != null) {
            if (isCrewMenuActive()) {
                mapView.setMarkersDisplayingType(MapLayer.PRE_SCREEN_CREWS);
            } else if (isSelectingOnMap()) {
                mapView.setMarkersDisplayingType(MapLayer.MAIN_SCREEN_CREWS);
            }
            subscribeToCrewTypeState();

            mapView.onReadyToShow();
            OrderListManager.getInstance().resume();
            subscribeToOrderUpdates();

            refreshOrdersPanel();
            refreshCrewMarkers();
            refreshPinAndButton();
        }

        updatePinVisibility2();
        updateBottomLayoutVisibility();

        if (OrderManager.getInstance().getPendingOrder().getSource() != null) {
            needsReload = true;
        }

        returnToInitialActivity();
        updateButtonVisibility();

        if (!PromoManager.getInstance().isDeepLinkEnabled()
                && !OrderManager.getInstance().isOrderCreating() && !OrderManager.getInstance().isOrderRestoring()) {
            LocationState locationState = LocationState.getInstance();

            // The first resume with location permission and no current route starts the initial
            // address load once; initialLoadStarted keeps later resumes from repeating it.
            if ((!hasCurrentRoute() && hasLocationPermission2()) && (initialLoadStarted == false)) {
                initialLoadStarted = true;
                updateInitialAddress();
                refreshLocationState();
            } else {
                DebugLogger.getInstance().debugWithTag(getClass(), "Initial_load", "coords exists");

                if (!LocationState.getInstance().isLocationDisabled()) {
                    if (locationState.hasLocation()) {
                        Location currentPos = locationState.getLastLocation();
                        if (currentPos != null) {
                            GeoPosition position = new GeoPosition(currentPos.getLatitude(), currentPos.getLongitude());
                            // With a known position, geocoding starts only when a location is
                            // pending or the map is 2GIS vector; without a fix the saved route is
                            // applied.
                            if (locationPending || isAllaLinVector()) {
                                initialLoadDone = true;
                                locationState.setWaitingForLocation(false);
                                scheduleGeocodeFromPosition(position);
                            }
                        } else {
                            applySavedRoute();
                        }
                    } else {
                        applySavedRoute();
                    }
                } else if (locationPending || isAllaLinVector()) {
                    City city = VirtualServiceManager.getInstance().getCurrentCity();
                    if (city != null) {
                        City.Coordinates coords = city.getCoordinates();
                        if (coords != null && coords.isValid()) {
                            GeoPosition position = new GeoPosition(coords.getLatitude(), coords.getLongitude());
                            initialLoadDone = true;
                            locationState.setWaitingForLocation(false);
                            scheduleGeocodeFromPosition(position);
                        }
                    }
                }
            }
        }

        updateOrdersMapSizeCheck();
        startPeriodicRefresh();

        // The order sync starts with no delay only when no location subscription is active.
        if (locationSubscription == null) {
            subscribeToOrderSync(0L);
        }

        hideKeyboard(rootLayout);

        selectedCrewType = CrewManager.getInstance().getSelectedCrewType();

        if (mainMenuView != null && PaymentManager.getInstance().isMenuRefreshNeeded()) {
            mainMenuView.refreshPayment();
            PaymentManager.getInstance().setMenuRefreshNeeded(false);
        }

        // A static route info means a bus route is pending, so the switch is moved to bus.
        if (routeInfo != null) {
            crewTypesSwitch.selectBus();
        }

        updateBonusesPanel();
    }

    @Override
    protected void onStart() {
        super.onStart();

        subscribeToConnectionState();
        scheduleGuides();

        // Location permission checks apply only from API 23, and app shortcuts exist only from API
        // 25.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (needsLocationPermission()) {
                subscribeToMapEvents();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            restoreSavedAddress();
            updateShortcuts();
        }

        dispatchOrderState();
        setupScreenHeightListener();

        refreshScreen();

        if (mapView != null) {
            mapView.onStartMap();
            mapView.restoreCamera();

            if (isSelectingOnMap()) {
                mapView.setMarkersDisplayingType(MapLayer.MAIN_SCREEN_CREWS);
            } else if (isCrewMenuActive()) {
                mapView.setMarkersDisplayingType(MapLayer.PRE_SCREEN_CREWS);
            }

            if (!OrderManager.getInstance().isPinModeEnabled()) {
                mapView.showCrewMarkers();
            }

            mapView.onReadyToShow();
        }

        if (HistoryRepository.getInstance().hasPois()) {
            if (WebContentHelper.getInstance().isExpired(new Date())) {
                if (AuthManager.getInstance().hasAccessToken()) {
                    NewsActivity.launch(this, true, 1, -1, true);
                }
            }
        }

        subscribeToTariffs();
        requestAddressIfNeeded();

        if (mainMenuView != null) {
            CrewType type = CrewManager.getInstance().getSelectedCrewType();
            if (type != null) {
                TransportModeManager.getInstance().setActive(type.isBus());
            }
            // Bus display is dropped when the selected type is neither bus nor external, so the
            // menu does not stay in bus mode after the type changed.
            if (mainMenuView.getDisplayingType() == OrderFlowStep.BUS_SELECTED) {
                if (type != null && !type.isExternal() && !type.isBus()) {
                    mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                }
            }
            mainMenuView.updateDisplayingType();
        }

        if (TransportModeManager.getInstance().isActive()) {
            pinView.hideAddress(false);
        }

        subscribeToLocationPair();
    }

    @Override
    protected void onStop() {
        if(mapView != null) {
            mapView.onStopMap();
            mapView.stopCameraUpdates();
            mapView.clearMarkers();
        }
        if (pollDisposable != null) {
            // The poll subscription is disposed and cleared only if it is still active; an already
            // finished one keeps its reference.
            if (!pollDisposable.k()) {
                pollDisposable.f();
                pollDisposable = null;
            }
        }
        super.onStop();
    }

    @Override
    public void onExitRequested() {
        exitApp();
    }

    @Override
    public void onMenuTabsLayoutChanged(MenuTabsAndButtonView tabs) {
        CrewType currentCrewType = CrewManager.getInstance().getSelectedCrewType();
        // The bottom layout is moved only for a selected non external crew type, by the height of
        // the extra group plus the crew type view plus the normal margin.
        if (currentCrewType != null && !currentCrewType.isExternal()) {
            int margin = (int)getResources().getDimension(R.dimen.normal_margin);

            AnimationUtils.animateBottomLayout(
                    tabs,
                    bottomLayout,
                    TransportModeManager.getInstance().isActive(),
                    AnimationUtils.sumHeights(
                            AnimationUtils.measureHeight(tabs.getAdditionalGroup()),
                            mainMenuView.getCrewTypeViewHeight(),
                            margin));
        }
    }

    @Override
    protected void refreshMenuView() {
        if (mainMenuView != null) {
            mainMenuView.refreshMenu();
        }
    }

    @Override
    public void onAddressChanged(PinType pinType, String address) {
        // Only a non departure point with an empty address counts as empty; an empty departure
        // address never sets the flag.
        addressEmpty = (pinType != PinType.DEPARTURE) && TextUtils.isEmpty(address);
    }

    @Override
    public void onAutoSelected() {
        OrderManager.getInstance().resetOrder();
        RouteManager.getInstance().setRoute(null);
        RouteManager.getInstance().setRouteBuilt(false);
        RouteManager.getInstance().clear();

        // After a reset the first crew type in the list becomes the selection; nothing is selected
        // when the list is null, empty or starts with null, or when the menu view is gone.
        List<CrewType> list = CrewManager.getInstance().getCrewTypes();
        if (list != null && !list.isEmpty()) {
            CrewType item = list.get(0);
            if (item != null) {
                if (mainMenuView != null) {
                    CrewManager.getInstance().setSelectedCrewType(item);
                    applySelectedCrewType();
                    TransportModeManager.getInstance().setActive(false);
                    mainMenuView.selectCrewType(item);
                }
            }
        }

        if (mapView != null) {
            mapView.setTouchedByUser(false);
        }

        updateBonusesPanel();
    }

    @Override
    public void onOrdersChanged() {
        cancelCrewListLoading();
        cancelRetryAndPoll();
        refreshCrewState();

        // The orders panel is shown when the list and map counts add up to at least 1, or whenever
        // transport mode asks for it regardless of the counts.
        boolean showOrderPanel = ((ordersListSize + ordersMapSize) > 0);
        if (TransportModeManager.getInstance().shouldShowOrdersPanel()) {
            orderPanel.setVisibility(View.VISIBLE);
        } else {
            orderPanel.setVisibility(showOrderPanel ? View.VISIBLE : View.GONE);
        }

        onCrewTypeChanged(CrewManager.getInstance().getSelectedCrewType());
        updateCrewTypesSwitch();
        updateBonusesPanel();
    }

    @Override
    public void onCrewTypeSelected() {
        if(pinView != null){
            pinView.refreshPoint(!AuthManager.getInstance().hasAccessToken());
        }
        if (mapView != null) {
            mapView.onReadyToShow();
            if(RouteManager.getInstance().isRouteBuilt()){
                mapView.setTouchedByUser(false);
            }
        }

        CrewType currentCrewType = CrewManager.getInstance().getSelectedCrewType();
        // Crew types that do not allow a pin and are hourly or rental have no address to point at,
        // so the pin and bottom layout are animated and the order draft is cleared;
        // resetToNothingSelected runs only after the pin animation ends.
        if ((currentCrewType != null) && (currentCrewType.isPinAllowed() == false)) {
            if (currentCrewType.isHourly() || currentCrewType.isRental()) {
                if (pinView != null) {
                    AnimationUtils2.animateVisibility(pinView, true, () -> {
                        resetToNothingSelected();
                    });
                }
                if (bottomLayout != null) {
                    AnimationUtils2.animateVisibility(bottomLayout, true, null);
                }
                OrderManager.getInstance().clearDraft();
                if (mapView != null) {
                    mapView.onReadyToShow();
                }
            }
        }

        if ((currentCrewType != null) && currentCrewType.isExternal()) {
            subscribeToOrderUpdates();
            AnimationUtils2.animateVisibility(bonusesLayout, false, null);
        } else {
            cancelRetryAndPoll();
            if (canShowBonuses()) {
                AnimationUtils2.animateVisibility(bonusesLayout, true, null);
            }
        }

        if (mapView != null) {
            mapView.onReadyToShow();
        }

        // In transport mode the crew panel is hidden, the draft is dropped and the bonus state is
        // zeroed, so a bus selection never carries bonuses chosen for a taxi crew type.
        if (TransportModeManager.getInstance().isActive()) {
            AnimationUtils2.animateVisibility(bottomPanel, false, null);
            OrderManager.getInstance().clearDraft();
            if (pinView != null) {
                AnimationUtils2.animateVisibility(pinView, true, () -> {
                    resetToNothingSelected();
                });
            }
            if (bottomLayout != null) {
                AnimationUtils2.animateVisibility(bottomLayout, true, null);
            }
            cancelRetryAndPoll();
            cancelCrewListLoading();
            if (mapView != null) {
                mapView.onReadyToShow();
            }
            PaymentManager.getInstance().setBonusesUsed(false);
            PaymentManager.getInstance().setBonusesAmount(0.0);
            if (mainMenuView != null) {
                mainMenuView.resetBonuses();
            }
        } else {
            // The crew type panel is hidden for hourly or rental types, when booking is
            // unavailable, when bonus pricing or cashless ordering applies, or when no crew type
            // or an external one is selected. The null check on currentCrewType comes after
            // isHourly is tried only behind its own null guard, so no branch dereferences null.
            if (((currentCrewType != null) &&
                    (currentCrewType.isHourly() || currentCrewType.isRental())) ||
                    (isBookingAvailable() == false)
                        || isBonusPricingApplicable() || isCashlessOrderAllowed()
                        || (currentCrewType == null) || currentCrewType.isExternal()) {
                AnimationUtils2.animateVisibility(bottomPanel, false, null);
            } else {
                AnimationUtils2.animateVisibility(bottomPanel, true, null);
            }

            cancelRetryAndPoll();
            cancelCrewListLoading();
            resetOfferDialogShown();
            refreshCrewState();

            // Bonuses are cleared whenever the new crew type is missing or does not accept bonus
            // payment, so an amount picked for one type is never applied to another.
            if ((currentCrewType == null) || (currentCrewType.isBonusPaymentAllowed() == false)) {
                PaymentManager.getInstance().setBonusesUsed(false);
                PaymentManager.getInstance().setBonusesAmount(0.0);
                if (mainMenuView != null) {
                    mainMenuView.resetBonuses();
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcuts();
        }

        selectedCrewType = CrewManager.getInstance().getSelectedCrewType();

        if (mainMenuView != null && mainMenuView.isCrewGroupSelected()) {
            trackCrewGroupSelect();
        }

        if (crewTypesSwitch != null && currentCrewType != null) {
            if (!currentCrewType.isExternal()) {
                if (crewTypesSwitch.getVisibility() == View.VISIBLE) {
                    updateCrewTypesSwitch();
                }
            }
        }
    }

    @Override
    public void onCrewTypesAvailabilityChanged() {
        // Crew type availability changes do not touch the bottom panel while a route is being
        // calculated.
        if (bottomPanel != null && !isRouteCalcActive()) {
            bottomPanel.setVisibility(canShowCrewTypes() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onMarkersDisplayingTypeChanged(MapLayer displayingType) {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(displayingType);
            mapView.onReadyToShow();
        }
    }

    @Override
    protected void onUiRefreshRequested() {
        if (isScreenActive()) {
            refreshPreliminaryCost(true);

            if (CrewManager.getInstance().hasCrewTypes()) {
                // The debounce subject gets a value only when crew types are loaded; its
                // subscriber collapses repeated refresh requests.
                debounceSubject.c(Boolean.TRUE);
            }
        }
    }

    @Override
    public void onDisplayingTypeChanged(OrderFlowStep displayingType) {
        if (displayingType != null) {
            switch(displayingType) {
                case SELECTING_DEPARTURE_ADDRESS:
                case SELECTING_ARRIVAL_ADDRESS: {
                    // The pin check flag is cleared before the request is made, so crews are
                    // requested once per flagged selection and never while an order is being
                    // edited.
                    boolean needCheckPin = OrderManager.getInstance().getPendingOrder().isPinCheckNeeded();
                    if ((pinView != null) && needCheckPin) {
                        OrderManager.getInstance().getPendingOrder().setPinCheckNeeded(false);
                        if (OrderManager.getInstance().isEditing() == false) {
                            pinView.showCrewsRequest();
                            cancelRetryAndPoll();
                            cancelCrewListLoading();
                            refreshCrewState();
                        }
                    }
                    break;
                }
                // Only the nothing selected step unlocks the drawer; every other non null step
                // falls through to lockDrawerMenu.
                case NOTHING_SELECTED: {
                    unlockDrawerMenu();
                    return;
                }
                default:
                    break;
            }
            lockDrawerMenu();
        }
    }

    @Override
    public void hideActionButton() {
        actionButton.setVisibility(View.GONE);
    }

    @Override
    public void onLocationResolved(City item) {
        // When a route is being calculated or the location did not change, the resolved point is
        // only stored in pendingPoint; the saved address lookup and confirmation run only for a
        // changed location outside route calculation.
        if (isRouteCalcActive() || !isCurrentChanged(item)) {
            if (!isRouteCalcActive()) {
                // The pin shows point 4 when map settings disallow the position and point 0
                // otherwise; the same choice is repeated in each branch below.
                if (!MapSettings.getInstance().isAllowed(true)) {
                    if (pinView != null) {
                        pinView.setPoint(4);
                        pinView.onReadyToShow();
                    }
                } else if (pinView != null) {
                    pinView.setPoint(0);
                    pinView.onReadyToShow();
                }
            }
            pendingPoint = item;
        } else {
            City item2 = findSavedAddress(item);
            // Crew selection is locked while the active item is looked up and unlocked only when
            // one is found; when none is found the lock stays held here.
            CrewManager.getInstance().lockSelection();
            City item3 = findActiveItem(item2);
            if (item3 != null) {
                CrewManager.getInstance().unlockSelection();
                if (isNameAvailable(item3.getName())) {
                    showConfirmationDialog(item2);
                } else {
                    saveRoutePoint(item3);
                }
                MainMenuView mainMenuView = this.mainMenuView;
                if (mainMenuView != null) {
                    mainMenuView.onReadyToShow();
                }
                if (!isRouteCalcActive()) {
                    if (!MapSettings.getInstance().isAllowed(true)) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.onReadyToShow();
                        }
                    } else if (pinView != null) {
                        pinView.setPoint(0);
                        pinView.onReadyToShow();
                    }
                }
            } else if (isNotFavorite(item2)) {
                if (!isRouteCalcActive()) {
                    if (!MapSettings.getInstance().isAllowed(true)) {
                        if (pinView != null) {
                            pinView.setPoint(4);
                            pinView.onReadyToShow();
                        }
                    } else if (pinView != null) {
                        pinView.setPoint(0);
                        pinView.onReadyToShow();
                    }
                }
                MainMenuView mainMenuView2 = this.mainMenuView;
                if (mainMenuView2 != null) {
                    mainMenuView2.onReadyToShow();
                }
            }
        }

        ClientCrewTypes crewTypes = CrewManager.getInstance().getClientCrewTypes();
        if (crewTypes != null) {
            List<CrewType> crewList = crewTypes.getCrewTypes();
            // A list with exactly one crew type that is marked auto select is chosen without
            // asking the user; an empty list or a longer one leaves the selection as it is.
            if (crewList != null && crewList.size() == 1) {
                CrewType crew = crewList.get(0);
                if (crew != null && crew.isAutoSelect()) {
                    CrewManager.getInstance().selectSingleCrewType();
                }
            }
        }

        // Any pending crew type update is removed first, so only the last of several quick
        // location results triggers updateCrewType, 150 ms after it arrives.
        if (geocodeHandler != null) {
            if (geocodeRunnable != null) {
                geocodeHandler.removeCallbacks(geocodeRunnable);
                geocodeHandler = null;
                geocodeRunnable = null;
            }
        }
        // Crew type update waits briefly so quick successive location changes collapse into one
        geocodeHandler = new Handler();
        geocodeRunnable = this::updateCrewType;
        geocodeHandler.postDelayed(geocodeRunnable, 150L);
    }

    @Override
    public void loadPreliminaryInfo() {
        costAtStart = getPreliminaryCost();
        mainMenuView.setBottomViewAnimated(false);

        // The auth result is checked on the io scheduler and the chain returns to the main thread
        // for the UI callbacks. Tariffs, crews, filtered crew types and preliminary info are
        // requested in that order, each step feeding the next. Errors from any step go to
        // handleOrderError.
        x8.b_2 disposable = AuthManager.getInstance()
                .observeAuthorization()
                .C(t9.a_2.b())
                .t(w8.a_2.a())
                .k(authorized -> checkAuthorization(authorized))
                .q(t9.a_2.b())
                .i(result -> requestTariffs(result))
                .i(response -> requestCrews(response))
                .i(list -> filterCrewTypes(list))
                .i(crewTypesResponse -> requestPreliminaryInfo(crewTypesResponse))
                .q(w8.a_2.a())
                .v(
                        this::onPreliminaryInfoLoaded,
                        this::handleOrderError
                );
        // Adding the subscription to disposables5 ties it to the activity, so onDestroy ends it
        // along with the others.
        disposables5.b(disposable);
    }

    @Override
    public void onMapLongPress(MotionEvent event) {
        // Road events can be created only for an authorized user when the feature is enabled and
        // at least one event type exists; the press point is converted to map coordinates for the
        // dialog.
        if (StateRepository.getInstance().isVelvaDexEnabled() &&
                (AuthManager.getInstance().hasAccessToken() == true)) {
            if ((StateRepository.getInstance().getEventTypes() != null) &&
                    (StateRepository.getInstance().getEventTypes().size() > 0)) {
                GeoPosition position = mapView.toMapPoint(event.getX(), event.getY());
                RoadEventDialog dialog = new RoadEventDialog();
                dialog.setListener(this);
                dialog.setLocation(position);
                dialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
            }
        }
    }

    @Override
    public void onMapDragStarted() {
        // In pin mode an expanded pin first switches the map to main screen crews and hides its
        // address, and pin visibility is updated only after that animation finishes.
        if (OrderManager.getInstance().isPinModeEnabled()) {
            if (pinView != null && !pinView.isCollapsed()) {
                onMarkersDisplayingTypeChanged(MapLayer.MAIN_SCREEN_CREWS);

                pinView.hideAddressWithCallback(true, () -> {
                    updatePinVisibility2();
                });
            }
        } else {
            updatePinVisibility2();
        }
    }

    @Override
    public void hidePin() {
        AnimationUtils2.animateVisibility(pinView, false, null);
    }

    @Override
    public void onDeprecatedVersionDismissed() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        // The market link is built from this package name; when no app can open it, an error
        // message is shown instead, but only while the screen is active.
        Uri address = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, address);
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);
            // exitApp is posted to the main looper so the store activity starts before the app
            // exits.
            new Handler(Looper.getMainLooper()).post(this::exitApp);
        } else if (isScreenActive()) {
            showViewMessageById(rootLayout, R.string.play_market_not_exists_error_msg, true);
        }
    }

    @Override
    public void onFinished() {
        if (mainMenuView != null) {
            mainMenuView.setNeedToLoadRouteTransport(false);
            mainMenuView.setTransportLoading(false);
        }
        if(pinView != null){
            pinView.refreshPoint(!AuthManager.getInstance().hasAccessToken());
            pinView.setGeocodeInProgress(false);
        }

        if ((pinView != null) && (isCrewMenuActive() || isRouteCalcActive())) {
            if (pinView.isCollapsed() && isAddressChecked()) {
                pinView.setShowPencil(isCrewMenuActive());
                pinView.showAddress(() -> {
                    refreshPin();
                });
            } else {
                new Handler().postDelayed(() -> {
                    refreshPinDelayed();
                }, 200L);
            }
        }

        if (SavedAddressesProvider.getInstance().getSearchFilter() == PinType.DEPARTURE) {
            updateDepartureAddress();
        }

        cancelRetryAndPoll();
        cancelCrewListLoading();
        subscribeToOrderUpdates();

        updatePinVisibility2();
        updateBottomLayoutVisibility();

        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(false);
        }
        actionButton.setEnabled(true);

        // The preliminary cost is refreshed only when the bottom layout is visible, as that is
        // where it is shown.
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            refreshPreliminaryCost(true);
        }
    }

    public void resetMenuCrewTypes() {
        if (mainMenuView != null) {
            mainMenuView.resetCrewTypes();
        }
    }
}
