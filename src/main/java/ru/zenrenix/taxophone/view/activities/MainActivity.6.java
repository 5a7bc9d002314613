package ru.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.address2.AddressCode;
import app.analytics.Analytics;
import assigned.AssignedCrew;
import auth.AuthManager;
import callbacks.ActivityCallbacks;
import clientinfo.ClientInfoRepository;
import company.CompanyInfo;
import contacts.ContactInfoHolder;
import app.crew.CrewManager;
import json.JsonDataObject;
import app.dialogs.InvoiceRequestDialog;
import app.dialogs.RoadEventDialog;
import app.dialogs.SelectCrewDialog;
import app.util.EmailSender;
import app.util.PhoneUtils;
import app.location.nearby.LocationState;
import app.rx.schedulers.DebugLogger;
import map.MapServiceHelper;
import order.OrderManager;
import order_map.GeoPosition;
import order_map.MapLayer;
import order_map.OrderFlowStep;
import order_map.PinType;
import ordering.OrderService;
import app.orders.OrderListManager;
import app.order.payment.PaymentManager;
import routes.RouteManager;
import app.analytics.ActivityNames;
import app.map.MapSettings;
import app.repository.StateRepository;
import app.timezone.DriverTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

import u8.n_2;

public class MainActivity extends OrderChecksActivity implements
        MainMenuView.MainMenuCallbacks, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener,
        RoadEventDialog.RoadEventDialogListener, ActivityCallbacks, SelectCrewDialog.SelectCrewListener,
        InvoiceRequestDialog.InvoiceRequestListener, CrewTypesSwitch.SelectionListener {

    private static final int ANIMATION_DURATION = 250;
    private static final int EXIT_ACTIVITY_CODE = 1;

    private View mainScreenContainer;
    private MapViewBase mapView;
    private MapViewTouchableLayer mapTouchableLayer;
    private MainMenuView mainMenuView;
    private FrameLayout mapContainer;
    private TextView ordersBadge;
    private Handler geocodeHandler;
    private View bottomPanel;
    private TextView availableCrewsText;
    private ConstraintLayout bottomLayout;
    private boolean hasPendingPayment;
    private PinView pinView;
    private Button crewsButton;
    private View currentLocationButton;
    private Handler handler;
    private Runnable hideRunnable;
    private boolean pendingRefresh;
    private x8.b_2 loadSubscription;
    private x8.b_2 cacheSubscription;
    private x8.b_2 clientDisposable;
    private Handler geocodeHandler2;
    private Runnable geocodeRunnable2;
    private Handler actionHandler;
    private Runnable pendingRunnable2;
    private boolean locationPending;
    private boolean initialLoadDone;
    private final x8.a_2 disposables5 = new x8.a_2();
    private boolean orderAllowed = false;
    private boolean isFollowingLocation = true;

    private void logMainScreenMode() {
        String mode = OrderManager.getInstance().isFastMode() ? "fast" : "full";
        Bundle bundle = new Bundle();
        bundle.putString("mode", mode);
        Analytics.getInstance().logEvent("main_screen_mode", bundle);
    }

    private void logPreScreenOpen() {
        if (OrderManager.getInstance().isPreScreenEnabled()) {
            Bundle params = new Bundle();
            Analytics.getInstance().logEvent("on_pre_screen_open", params);
        }
    }

    private void updateCurrentLocationButton(boolean enabled) {
        if (currentLocationButton != null) {
            currentLocationButton.setEnabled(enabled);
            currentLocationButton.setClickable(enabled);
            currentLocationButton.setFocusable(enabled);

            // The parent container is dimmed and takes the clicks while the button is disabled
            View parent = (View) currentLocationButton.getParent();
            if (parent != null) {
                parent.setAlpha(enabled ? 1f : 0.65f);
                parent.setEnabled(!enabled);
                parent.setClickable(!enabled);
                parent.setFocusable(!enabled);
            }
        }
    }

    private yb.a_2 withTimeout(u8.f_2 flowable) throws Exception {
        // Errors for which shouldSuppressError returns true are filtered out of the stream. The
        // rest of the flowable is then bounded by a 3000 ms timeout.
        return flowable.C((a9.h_2<Throwable>) error -> shouldSuppressError(error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    private void subscribeToCache() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return;
        }
        StateRepository repository = StateRepository.getInstance();
        if (!repository.isEnabled()) {
            return;
        }
        // Only one cache subscription is ever created per activity instance, because the field is
        // checked before assignment. Repeated calls after the first are no-ops, even if the first
        // subscription has since ended.
        if (cacheSubscription == null) {
            // The initial load is sent through withTimeout and then followed by the repository's
            // change stream. Work runs on the t9 scheduler, and results are delivered on the w8
            // scheduler before onStateLoaded touches the map.
            x8.b_2 subscription = cacheSubscription = repository.loadState().o()
                    .y(flowable -> withTimeout(flowable))
                    .D(t9.a_2.b())
                    .f(repository.observeChanges())
                    .q0(t9.a_2.b())
                    .X(w8.a_2.a())
                    .m0(list -> onStateLoaded(list), DebugLogger.getInstance()::log);
            disposables5.b(subscription);
        }
    }

    private void onStateLoaded(List list) throws Exception {
        // The repository is flagged loaded before the map redraw, so code run by mapView.update()
        // already sees the loaded state.
        StateRepository.getInstance().setLoaded(true);
        if (mapView != null) {
            mapView.update();
        }
    }

    private void subscribeToOrders() {
        OrderManager orderManager = OrderManager.getInstance();
        if (!AuthManager.getInstance().isAuthorized()) {
            return;
        }
        if (!orderManager.isOrdersPollingEnabled()) {
            return;
        }

        // The order list goes through two separately scheduled stages, each with its own timeout
        // operator. Sizes are recorded after each stage. The badge is updated only on the w8
        // scheduler.
        x8.b_2 subscription = loadSubscription = orderManager.observeOrders()
                .q0(t9.a_2.b())
                .i0(flowable -> applyRequestTimeout(flowable))
                .w(list -> updateOrdersListSize(list))
                .q0(t9.a_2.b())
                .i0(flowable -> applyOrderTimeout(flowable))
                .L(list -> fetchOrderBundles(list))
                .w(map -> updateOrdersMapSize(map))
                .X(w8.a_2.a())
                .m0(map -> updateOrdersBadge(map), error -> logError5(error));
        disposables5.b(subscription);
    }

    private void trackMainScreen() {
        Analytics.getInstance().logScreenView(this, ActivityNames.mainActivity, getClass(), new Bundle());
    }

    private static final String KEY_CU = "customization";
    private static final String KEY_TA = "taxiCompanyTimestamped";
    private static final String KEY_SE = "serverTimeCheckSucceed";

    private void exitApp() {
        // The exit activity is started and the result code 1 is set before finish(), so the caller
        // receives EXIT_ACTIVITY_CODE when this activity closes.
        startExitActivity();
        setResult(EXIT_ACTIVITY_CODE);
        finish();
    }

    private void bindMainMenu() {
        MainMenuView view = mainMenuView;
        if (view != null) {
            bindMenuView(view);
        }
    }

    /**
     * The three startup values are packed into one map under fixed keys. handleStartupResult reads
     * them back with the same keys, so the keys and casts in both methods must stay in step. Null
     * values are stored as they are.
     */
    private static HashMap buildStartupParams(JsonDataObject customization,
                                               ContactInfoHolder taxiCompanyTimestamped, Boolean serverTimeCheckSucceed) throws Exception {
        HashMap map = new HashMap<>();
        map.put(KEY_CU, customization);
        map.put(KEY_TA, taxiCompanyTimestamped);
        map.put(KEY_SE, serverTimeCheckSucceed);
        return map;
    }

    private void handleStartupResult(HashMap map) throws Exception {
        JsonDataObject customization = (JsonDataObject) map.get(KEY_CU);
        ContactInfoHolder taxiCompanyTimestamped = (ContactInfoHolder) map.get(KEY_TA);
        Boolean serverTimeCheckSucceed = (Boolean) map.get(KEY_SE);

        checkOrderRequirements(customization, taxiCompanyTimestamped, serverTimeCheckSucceed);
    }

    private void subscribeToClientInfo() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Client info is loaded first, then the order form is loaded from it on the t9 scheduler.
        // Views are reset on the w8 scheduler only if the chain completes; errors are only logged.
        x8.b_2 disposable = ClientInfoRepository.getInstance().loadClientInfo()
                .m(clientInfo -> loadOrderForm(paymentManager, clientInfo))
                .D(t9.a_2.b())
                .u(w8.a_2.a())
                .B(() -> resetOrderViews(),
                        DebugLogger.getInstance()::log);
        disposables5.b(disposable);
    }

    private void scheduleSubscribe() {
        // Any earlier handler and runnable held in these fields is replaced without being
        // cancelled. The preliminary info subscription starts 500 ms after this call.
        actionHandler = new Handler();
        Runnable runnable = pendingRunnable2 = () -> subscribeToPreliminaryInfo();
        actionHandler.postDelayed(runnable, 500L);
    }

    @Override
    public void onMapResume() {
        if (mapView != null) {
            mapView.update();
        }
    }

    @Override
    public void onMapRefresh() {
        if (mapView != null) {
            mapView.update();
        }
    }

    /**
     * Обновление главного экрана с учетом настроек приложения и состояния основной логики приложения
     */
    @Override
    public void refreshMainScreen() {
        if (mainMenuView == null || mapView == null) {
            return;
        }
        // When the previous step was choosing a suggested departure, route transport is not
        // reloaded on this refresh.
        if (mainMenuView.getPreviousDisplayingType() == OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED) {
            mainMenuView.setNeedToLoadRouteTransport(false);
        }

        if (mainMenuView != null) {
            int stopsCount = OrderManager.getInstance().getRoute().getStopsCount();
            boolean isSingleOrderType = OrderManager.getInstance().isSingleOrderType();
            boolean isIndefinitePrice = OrderManager.getInstance().isIndeterminateCostAllowed();
            // Cost is shown as indeterminate only when the setting allows it and the route has at
            // least one stop or the order type is single. For example, allowed with 0 stops and a
            // non-single type shows a normal cost.
            mainMenuView.setIndeterminateCostState(isIndefinitePrice && (stopsCount >= 1 || isSingleOrderType));
            mainMenuView.updateCostView();
        }

        if (mapView != null && mainMenuView != null) {
            // The map's bottom padding follows the current height of the menu's child views, so
            // pins and centering stay above the menu.
            mapView.setBottomPadding(mainMenuView.getChildViewsHeight());
        }

        if (OrderManager.getInstance().isMapSelectionEnabled()) {
            // In the departure, nothing-selected and pre-screen steps, moving the map picks the
            // departure. Every other step picks the arrival.
            if (mainMenuView.getDisplayingType() == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS ||
                    mainMenuView.getDisplayingType() == OrderFlowStep.NOTHING_SELECTED ||
                    mainMenuView.getDisplayingType() == OrderFlowStep.PRE_SCREEN) {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
                    mapView.centerOnAddress(PinType.DEPARTURE);
                }
            } else if (mapView != null) {
                        mapView.setAddressTypeToSelectByMoving(PinType.ARRIVAL);
                        mapView.centerOnAddress(PinType.ARRIVAL);
                    }
        }

        if (mapView != null) {
            // Stop and bus markers replace crew markers while a stop is being selected or route
            // transport exists.
            if (RouteManager.getInstance().isSelectingStop() || RouteManager.getInstance().hasRouteTransport()) {
                mapView.setMarkersDisplayingType(MapLayer.STOPS_BUSES_ADDRESSES);
            } else {
                mapView.setMarkersDisplayingType(MapLayer.MAIN_SCREEN_CREWS);
            }
            mapView.reloadMarkers();
            mapView.update();
            mapTouchableLayer.setMapUserInteractionEnabled(true);
        }

        if (bottomLayout != null &&
                MapServiceHelper.getInstance().isGeocodingEnabled() &&
                !CrewManager.getInstance().isCrewListShown()) {
            AnimationUtils2.animateVisibility(this.bottomLayout, true, null);
        }
        if (bottomPanel != null && canShowCrewTypes()) {
            bottomPanel.setVisibility(View.VISIBLE);
        }
        if (pinView != null) {
            // Point 0 is used when the pin is enabled and point 4 when it is not. The hint appears
            // only in the enabled case.
            if (MapSettings.getInstance().isPinEnabled(true)) {
                pinView.setPoint(0);
                if (OrderService.getInstance().isPinHintEnabled()) {
                    pinView.showHint();
                }
            } else {
                pinView.setPoint(4);
            }
            pinView.update();
        }
        updatePinVisibility2();
        // Button visibility is recalculated only while the orders badge has no text.
        if (TextUtils.isEmpty(ordersBadge.getText())) {
            updateButtonVisibility();
        }
        updateBottomLayoutVisibility();
        // Without an active order, crew state is refreshed, and crew types are reloaded after any
        // running crew list load is cancelled. With an active order, both retry polling and crew
        // list loading are stopped.
        if (!OrderService.getInstance().hasActiveOrder()) {
            refreshCrewState();
            if (isBookingAvailable()) {
                cancelCrewListLoading();
                loadCrewTypes();
            }
        } else {
            cancelRetryAndPoll();
            cancelCrewListLoading();
        }
        // The pin is hidden with animation when map selection is off. It is shown only if it is
        // not already visible and the crew list is not open, which avoids repeating the animation.
        if (!OrderManager.getInstance().isMapSelectionEnabled()) {
            if (pinView.getVisibility() == View.VISIBLE) {
                AnimationUtils2.animateVisibility(this.pinView, false, null);
            }
        } else if (pinView.getVisibility() != View.VISIBLE &&
                        !CrewManager.getInstance().isCrewListShown()) {
                    AnimationUtils2.animateVisibility(this.pinView, true, null);
        }
        refreshSideButtons();
    }


    @Override
    public void onTouch(MotionEvent ev) {
        if (mapTouchableLayer == null || mapView == null || pinView == null) {
            return;
        }
        // A back gesture is handled as a back press and ends touch processing, so the event is not
        // forwarded.
        if (mapTouchableLayer.isBackGesture(ev)) {
            onBackPressed();
            return;
        }
        if (mapTouchableLayer.isSwipeConsumed(ev)) {
            return;
        }
        // On ACTION_DOWN with no scroll in progress, pending hide and geocode callbacks are
        // cancelled and map following stops. The pin is marked as geocoding until the touch ends.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !mapTouchableLayer.isScrolling()) {
            if (this.handler != null && this.hideRunnable != null) {
                this.handler.removeCallbacks(this.hideRunnable);
            }
            if (geocodeHandler2 != null && geocodeRunnable2 != null) {
                geocodeHandler2.removeCallbacks(geocodeRunnable2);
            }
            if (mapView != null) {
                if (RouteManager.getInstance().isSelectingStop()) {
                    mapView.setTouchedByUser(true);
                }
                mapView.stopFollowing();
            }
            MapServiceHelper.getInstance().setTouchReleased(false);
            MapServiceHelper.getInstance().setGeocodeRequested(false);
            pinView.setGeocodeInProgress(true);
            cancelDelayedAction();
            if (isSelectingOnMap()) {
                if (!MapServiceHelper.getInstance().isGeocodingEnabled()
                        || !MapServiceHelper.getInstance().isMapGeocodeAllowed()) {
                    if (mapView != null) {
                        mapView.setCanGeocodeFromMapPosition(false);
                    }
                } else {
                    // pendingRefresh records that a map refresh was scheduled during this touch.
                    // The cancel branch clears it and shows the bottom panel.
                    pendingRefresh = true;
                    if (mapView != null) {
                        mapView.setCanGeocodeFromMapPosition(true);
                    }
                    scheduleMapRefresh();
                }
            } else if (isCrewMenuActive()) {
                if (mapView != null) {
                    pendingRefresh = true;
                    mapView.setCanGeocodeFromMapPosition(true);
                }
                scheduleMapRefresh();
            } else if (isRouteCalcActive()) {
                if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(true);
                    pinView.lift();
                    refreshRouteState();
                }
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP && !mapTouchableLayer.isTapBlocked()) {
            MapServiceHelper.getInstance().setTouchReleased(true);
            cancelPendingCallback();
            if (geocodeHandler2 != null && geocodeRunnable2 != null) {
                geocodeHandler2.removeCallbacks(geocodeRunnable2);
                geocodeHandler2 = null;
                geocodeRunnable2 = null;
            }
            if (isRouteCalcActive()) {
                geocodeHandler2 = new Handler();
                geocodeRunnable2 = () -> refreshAfterPinLoaded();
                geocodeHandler2.postDelayed(geocodeRunnable2, 1750L);
            } else if (isCrewMenuActive()) {
                if (mainMenuView != null && orderAllowed) {
                    // handler and hideRunnable are used here without a null check, unlike in the
                    // ACTION_DOWN branch. This branch therefore assumes both are set whenever
                    // mainMenuView exists and orderAllowed is true.
                    handler.removeCallbacks(hideRunnable);
                    handler.postDelayed(hideRunnable, 500L);
                }
                geocodeHandler2 = new Handler();
                geocodeRunnable2 = () -> refreshIfPending();
                geocodeHandler2.postDelayed(geocodeRunnable2, 1750L);
            } else if (isSelectingOnMap()) {
                if (mainMenuView != null && orderAllowed) {
                    handler.removeCallbacks(hideRunnable);
                    handler.postDelayed(hideRunnable, 500L);
                }
            }
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (geocodeHandler2 != null && geocodeRunnable2 != null) {
                geocodeHandler2.removeCallbacks(geocodeRunnable2);
                geocodeHandler2 = null;
                geocodeRunnable2 = null;
            }
            if (isSelectingOnMap()) {
                if (mainMenuView != null && orderAllowed) {
                    handler.removeCallbacks(hideRunnable);
                    handler.postDelayed(hideRunnable, 500L);
                }
                // This delayed call is not kept in a field, so a later touch cannot cancel it.
                new Handler().postDelayed(() -> onMapIdle(), 1750L);
            } else if (isCrewMenuActive()) {
                geocodeHandler2 = new Handler();
                geocodeRunnable2 = () -> onPinIdle();
                geocodeHandler2.postDelayed(geocodeRunnable2, 1750L);
                if (OrderManager.getInstance().isMapSelectionEnabled() || pendingRefresh) {
                    pendingRefresh = false;
                    showBottomPanel();
                }
            }
        }
        // ACTION_CANCEL events are never forwarded. All other events reach forwardTouchEvent
        // unless an earlier branch returned.
        if (ev.getAction() != MotionEvent.ACTION_CANCEL) {
            forwardTouchEvent(ev);
        }
    }

    private void refreshPinView() {
        pinView.update();
    }

    private void refreshPinIfVisible() {
        if (pinView != null && pinView.isAnimationRunning()) {
            // The pin view is updated only after its running animation has stopped. The map
            // refresh is requested right away, without waiting.
            pinView.stopAnimation(() -> refreshPinView());
            refreshMapIfNeeded();
        }
    }

    public void refreshCrewTypes() {
        if (mainMenuView != null) {
            mainMenuView.updateCrewTypes();
        }
    }

    @Override
    public void onOrderRequested() {
        mainMenuView.setBottomViewAnimated(false);
        // The bottom view animation is turned off before the address checks run, and the order is
        // submitted only when the checks allow it.
        runAddressChecks(proceed -> submitOrder(proceed));
    }

    @Override
    public void onDepartureSelected() {
        if (SavedAddressesProvider.getInstance().getSearchFilter() == PinType.DEPARTURE) {
            subscribeToTariffs();
        }
    }

    @Override
    public void onCallCompany() {
        final String phone = CompanyInfo.getInstance().getPhone();
        if (!TextUtils.isEmpty(phone)) {
            // The app exits right after starting the call. If the company phone is empty, nothing
            // happens.
            PhoneUtils.call(this, phone);
            exitApp();
        }
    }

    @Override
    public void onCrewsUpdated() {
        // Location-based departure setup runs at most once, because initialLoadDone is set before
        // scheduling. It runs only if no departure is set and a stored location is pending.
        locationPending = true;
        if (!initialLoadDone) {
            boolean departureSet = OrderManager.getInstance().isDepartureSet();
            if (!departureSet) {
                LocationState state = LocationState.getInstance();
                if (state.isLocationUpdatePending()) {
                    state.setLocationUpdatePending(false);
                    Location location = state.getLastLocation();
                    if (location != null) {
                        GeoPosition point = new GeoPosition(location.getLatitude(), location.getLongitude());
                        initialLoadDone = true;
                        state.setLocationUpdatePending(false);
                        // With Yandex maps, the crew selection at this point is delayed by 500 ms.
                        // Other maps geocode the position directly.
                        if (isYandexMap()) {
                            new Handler().postDelayed(() -> onCrewSelected(point), 500L);
                        } else {
                            scheduleGeocodeFromPosition(point);
                        }
                    }
                }
            }
        }
    }

    private void refreshPinVisibility() {
        if (!OrderManager.getInstance().isMapSelectionEnabled()) {
            AnimationUtils2.animateVisibility(pinView, false, null);
        }
        refreshPinAndButton();
    }

    @Override
    public void onOrdersNotified() {
        mainMenuView.update();
    }

    @Override
    public void openOrders() {
        OrderManager.getInstance().markOrdersViewed();
        CurrentOrdersActivity.start(this, getOrderListType());
    }

    @Override
    public void onAcknowledged() {
        mainMenuView.setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_ADDRESS);
        mainMenuView.update();
    }

    @Override
    protected void onOfferDeclined() {
        if (mainMenuView != null) {
            mainMenuView.setBottomViewAnimated(true);
        }
    }

    public void scaleView(View view, boolean isExpand) {
        float scaleTo = isExpand ? 1f : 0f;
        view.animate()
                .scaleX(scaleTo)
                .scaleY(scaleTo)
                .setDuration(ANIMATION_DURATION);
    }

    @Override
    public void onLogout() {
        logoutToInitial();
    }

    @Override
    public void onAdditionalGroupShown(MenuTabsAndButtonView menuTabsAndButtonView) {
        CrewType crew = CrewManager.getInstance().getSelectedCrewType();
        if (crew != null && !crew.isCompact()) {
            AnimationUtils.slideInto(menuTabsAndButtonView, bottomLayout,
                    AnimationUtils.buildOffsetAnimation(AnimationUtils.getGroupViews(menuTabsAndButtonView.getAdditionalGroup()),
                            mainMenuView.getCrewTypeViewHeight(), 0));
        }
    }

    @Override
    public void onDialogCancelled() {
        mainMenuView.setBottomViewAnimated(true);
    }

    @Override
    public void showBottomPanel() {
        AnimationUtils2.slideTo(bottomLayout, computeCrewTypeOffset());
        setCrewsButtonMargin(computeCrewTypeOffset());
        setPanelsVisibility(true);
    }

    @Override
    public void onPositionChanged(GeoPosition point) {
        // While the bottom layout is visible, the current-location button is disabled during map
        // movement.
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            updateCurrentLocationButton(false);
        }
        if (isCrewMenuActive()) {
            // A running pin animation is stopped before the pin state update. Otherwise the pin is
            // dropped.
            if (pinView != null && pinView.isAnimationRunning() && isNotInCrewSelection()) {
                pinView.stopAnimation(() -> updatePinState3());
            } else {
                if (pinView != null) {
                    pinView.drop();
                }
            }
        }
        if (mainMenuView != null) {
            mainMenuView.setMenuExpanded(false);
        }
    }

    @Override
    public void animateExpand(View crewsButton, View orderAcceptView, View orderDeclineView,
                              View[] groupItems, int groupSize, int cost,
                              AnimationUtils3.AnimationCallback animationCallback) {
        CrewType crew = CrewManager.getInstance().getSelectedCrewType();
        if (crew != null && !crew.isCompact()) {
            AnimationUtils.animateExpandViews(crewsButton, orderAcceptView, orderDeclineView, groupItems,
                    bottomLayout, groupSize, cost,
                    AnimationUtils.buildOffsetAnimation(AnimationUtils.getGroupViews(mainMenuView.getTabsAndButtonView()
                            .getAdditionalGroup()), mainMenuView.getCrewTypeViewHeight(), 0),
                    wrapPaddingCallback(animationCallback));
        }
    }

    @Override
    public void resetToDeparture() {
        if (mainMenuView != null) {
            // Addresses are reset only when the menu exists. The map is then set back to selecting
            // the departure.
            OrderManager.getInstance().resetAddresses();
            mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
            mapView.update();
        }
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
            mainMenuView.update();
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
        updateMapForAddressType(PinType.DEPARTURE);
        updatePinVisibility2();
        updateBottomLayoutVisibility();
        refreshPinAndButton();
    }

    @Override
    public void onCancelOrderRequested() {
        super.onCancelOrderRequested();
    }

    @Override
    public void onNoAction() {
    }

    @Override
    public void onAddressTypeChecked(AddressCode addressCode) {
        if (mainMenuView != null) {
            mainMenuView.onAddressChecked(addressCode);
        }
    }

    @Override
    public void updateBottomPadding() {
        if (mapView != null && mainMenuView != null) {
            mapView.setBottomPadding(mainMenuView.getChildViewsHeight());
            mapView.update();
        }
    }

    @Override
    protected void onPriceOutOfRange() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.AUCTION);
            mainMenuView.update();
        }
    }

    @Override
    protected void onOrderChanged() {
        if (mainMenuView != null) {
            mainMenuView.resetState();
            mainMenuView.refreshLayout();
        }
    }

    @Override
    public void onOrdersStart() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return;
        }
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
        if (clientInfo == null || !clientInfo.isTransportEnabled()) {
            return;
        }
        RouteManager mgr = RouteManager.getInstance();
        showRouteTransportLoading();
        cancelRetryAndPoll();
        OrderListManager.getInstance().reset();
        // Any earlier transport state is cleared before loading. The tariffs are loaded from the
        // order ids, then a 500 ms delay is applied on the t9 scheduler. After that, the route id
        // is handled on the w8 scheduler, and the crew types, crews and details are chained on t9.
        // The result is delivered back on w8.
        x8.b_2 sub = OrderListManager.getInstance()
                .loadOrderIds()
                .l(list -> loadTariffs(mgr, list))
                .C(t9.a_2.b())
                .e(500L, TimeUnit.MILLISECONDS)
                .t(w8.a_2.a())
                .k(routeId -> handleTransportChange((int) routeId))
                .y(t9.a_2.b())
                .i(routeId -> loadCrewTypeObservable(mgr, routeId))
                .i(loadedTransport -> loadOrderCrews(mgr, loadedTransport))
                .i(crewTypes -> loadDetailedCrews(mgr, crewTypes))
                .q(w8.a_2.a())
                .v(transportPoints -> onTransportLoaded(mgr, transportPoints), error -> onRouteLoadError(error));
        disposables5.b(sub);
    }

    private n_2 loadPreliminaryInfo(DriverTrack driverTrack) throws Exception {
        return getPreliminaryInfoSource().E();
    }

    @Override
    protected void onOfferAccepted() {
        CrewType crew = CrewManager.getInstance().getSelectedCrewType();
        if (mainMenuView != null && crew != null && crew.hasAgreement()) {
            String downloadAgreementLink = crew.getAgreementUrl();
            // The link is opened only when the agreement URL is non-empty. The inner null and
            // empty check repeats the outer one on the same value, so its else branch is never
            // reached.
            if (crew.getAgreementUrl() != null && !crew.getAgreementUrl().isEmpty()) {
                if (downloadAgreementLink != null && !downloadAgreementLink.isEmpty()) {
                    EmailSender.openLink(this, downloadAgreementLink, DebugLogger.getInstance());
                } else {
                    showLayoutMessageById(ru.zenrenix.taxophone.R.string.download_agreement_error);
                }
            }
        }
    }

    @Override
    protected void onReadyToPayChanged() {
        if (mainMenuView != null) {
            mainMenuView.updatePaymentState();
        }
    }

    private List<AssignedCrew> filterCrewsByType(List<AssignedCrew> crews) {
        // Without a hidden crew type, or with an empty or null list, the input is returned as it
        // is. Otherwise a new list is returned that keeps only non-null crews whose type id
        // matches.
        CrewType type = getHiddenCrewType();
        if (crews == null || crews.isEmpty() || type == null) {
            return crews;
        }
        List<AssignedCrew> result = new ArrayList<>();
        for (AssignedCrew crew : crews) {
            if (crew != null && crew.getCrewTypeId() == type.getId().intValue()) {
                result.add(crew);
            }
        }
        return result;
    }

    private n_2 loadCrewTypesSource(List list) throws Exception {
        return createCrewTypesObservable();
    }

    private static n_2 loadCurrentOrdersSource(Boolean ready) throws Exception {
        return OrderListManager.getInstance().loadOrders().E();
    }

    private void submitOrder(boolean proceed) {
        // A false result from the checks sends nothing. A true result creates the order and then
        // loads the order bundle and the address bundle on the t9 scheduler, with the result
        // delivered on w8.
        if (proceed) {
            OrderService service = OrderService.getInstance();
            x8.b_2 sub = service.createOrder()
                    .C(t9.a_2.b())
                    .l(orderResponse -> fetchBundleResponse(service, orderResponse))
                    .l(bundle -> fetchAddressBundle(service, bundle))
                    .t(w8.a_2.a())
                    .A(route -> onOrdersLoaded(route),
                            error -> handleLoadError(error));
            disposables5.b(sub);
        }
    }
}
