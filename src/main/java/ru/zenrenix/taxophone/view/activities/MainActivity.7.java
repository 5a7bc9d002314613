package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.gson.Gson;

import app.address2.AddressBeforeCreating;

import app.analytics.Analytics;

import auth.AuthManager;

import callbacks.ActivityCallbacks;

import clientinfo.ClientInfoRepository;

import crew.AssignedCrew;

import app.crew.CrewManager;

import ui.dialog.AppDialogFragment;

import app.dialogs.InvoiceRequestDialog;
import app.dialogs.RoadEventDialog;
import app.dialogs.SelectCrewDialog;

import errors.ErrorHandler;

import geocoding.GeocodingManager;

import java.util.List;

import app.location.nearby.LocationState;

import order.OrderManager;

import order_map.GeoPosition;
import order_map.MapLayer;
import order_map.MapMarkerDescriptor;
import order_map.OrderFlowStep;
import order_map.OrderScreenState;
import order_map.PinType;

import app.orders.OrderListManager;

import app.order.payment.PaymentManager;

import route.RouteManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.payment_provider.models.ClientInvoice;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

import session.OrderSession;

import settings.AppSettings;

import tiles.TileCacheManager;

/**
 * Main map screen that forwards menu, map-touch, marker and dialog callbacks into order, route and
 * crew state. Most view fields may be null when a callback arrives, so handlers check before use.
 */
public class MainActivity extends OrderChecksActivity
    implements MainMenuView.MainMenuCallbacks,
    MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener,
    RoadEventDialog.RoadEventDialogListener, ActivityCallbacks, SelectCrewDialog.SelectCrewListener,
    InvoiceRequestDialog.InvoiceRequestListener, CrewTypesSwitch.SelectionListener {

    private boolean addressChangeInProgress;
    private MapViewBase mapView;
    private MainMenuView mainMenuView;
    private CrewTypesSwitch crewTypesSwitch;
    private ConstraintLayout bonusesLayout;
    private View orderPanel;
    private View bottomPanel;
    private TextView availableCrewsText;
    private boolean mapNeedsRefresh;
    private ConstraintLayout bottomLayout;
    private boolean hasPendingPayment;
    private PinView pinView;
    private Button actionButton;
    private ImageView currentLocationImage;
    private Handler handler;
    private Runnable hideRunnable;
    private boolean busy;
    private x8.b_2 cacheSubscription;
    private x8.b_2 loadSubscription;
    private x8.b_2 retryDisposable;
    private Handler geocodeHandler;
    private Runnable geocodeRunnable;
    private x8.b_2 locationSubscription;
    private Handler pendingHandler;
    private Handler delayHandler;
    private Runnable delayRunnable;
    private Runnable pendingRunnable;
    private final x8.a_2 disposables5 = new x8.a_2();
    private boolean isRefreshing = false;

    public void setPanelsVisibility(boolean visible) {
        // Only panels that are currently visible are animated. Hidden ones keep their state, so
        // hiding and then showing does not reveal panels that were hidden beforehand.
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            setViewShownAnimated(bottomLayout, visible);
        }
        if (companyLogoLayout.getVisibility() == View.VISIBLE) {
            setViewShownAnimated(companyLogoLayout, visible);
        }
        if (orderPanel.getVisibility() == View.VISIBLE) {
            setViewShownAnimated(orderPanel, visible);
        }
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            setViewShownAnimated(bottomPanel, visible);
        }
        if (crewTypesSwitch.getVisibility() == View.VISIBLE) {
            setViewShownAnimated(crewTypesSwitch, visible);
        }
        if (bonusesLayout.getVisibility() == View.VISIBLE) {
            setViewShownAnimated(bonusesLayout, visible);
        }

    }

    @Override
    public void animateMenuOpening(final View actionButtonListLayout, final View buttonOpenMenu, final View bottomPanel,
                              final View[] spareViews, final int adapterCount, final AnimationUtils3.AnimationCallback callback) {

        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
        // The menu is animated only for a known crew type that is not a bus. In every other case
        // callback is not called here.
        if (crewType != null && !crewType.isBuses()) {
            final View menuTabsAndButtonView = this.mainMenuView.getMenuTabsAndButtonView();
            final int containerTopMargin = AnimationUtils.getTopMargin(mainMenuView.getTabsAndButtonView()
                .getAdditionalGroup());
            final int crewTypeViewHeight = mainMenuView.getCrewTypeViewHeight();
            AnimationUtils.animateMenu(
                actionButtonListLayout,
                buttonOpenMenu,
                bottomPanel,
                spareViews,
                this.bottomLayout,
                menuTabsAndButtonView,
                adapterCount,
                AnimationUtils.calculateOffset(
                    containerTopMargin,
                    crewTypeViewHeight,
                    0
                ),
                wrapPaddingCallback(callback)
            );
        }

    }

    @Override
    public void showPaymentOptions() {
        super.showPaymentOptions();
        if (mainMenuView != null) {
            mainMenuView.setScreenState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    @Override
    public void setBottomLayoutVisible(boolean state) {
        boolean isRouteEmpty = OrderManager.getInstance().isRouteEmpty();
        // The bottom layout may be shown only while the route is empty. A non-empty route forces
        // it to GONE whatever the state argument is.
        bottomLayout.setVisibility(state && isRouteEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCrewTypeChanged() {
        applyCurrentCrewType();
    }

    @Override
    public void restoreMainScreen() {
        ConstraintLayout layout = mainLayout;
        if (layout != null) {
            resetLayout(layout);
        }
        if (mainMenuView != null) {
            mainMenuView.resetState();
        }
    }

    @Override
    public void updateBottomPanelVisibility(boolean state) {
        // The bottom panel requires booking to be available and the session to be unlocked, and
        // for showing also an allowed booking time. Otherwise it is always hidden.
        if (isBookingAvailable() && !OrderSession.getInstance().isLocked()) {
            if (bottomPanel != null) {
                bottomPanel.setVisibility(state && isBookingTimeAllowed() ? View.VISIBLE : View.GONE);
            }
        } else {
            if (bottomPanel != null) {
                bottomPanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showAddingPhone() {
        ConstraintLayout layout = mainLayout;
        if (layout != null) {
            resetLayout(layout);
        }
        if (mainMenuView != null) {
            mainMenuView.setScreenState(OrderScreenState.ADDING_PHONE);
        }
    }

    @Override
    protected void showBecomeDriver() {
        if (mainMenuView != null) {
            mainMenuView.setScreenState(OrderScreenState.BECOME_DRIVER);
        }
    }

    @Override
    public boolean ensureEmailSet() {
        // When no value is stored, the no-mail dialog is shown and false is returned so the caller
        // stops its flow.
        boolean isStored = hasStoredValue();
        if (!isStored) {
            InvoiceRequestDialog invoiceRequestDialog = new InvoiceRequestDialog(
                InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            invoiceRequestDialog.setListener(this);
            invoiceRequestDialog.show(getSupportFragmentManager(), null, this);
        }
        return isStored;
    }

    /**
     * The same event object is sent twice, as DOWN and then as UP, to emulate a tap. The event's
     * action is left as ACTION_UP afterwards.
     */
    @Override
    public void simulateClick(MotionEvent event) {
        event.setAction(MotionEvent.ACTION_DOWN);
        forwardTouchEvent(event);
        event.setAction(MotionEvent.ACTION_UP);
        forwardTouchEvent(event);
    }

    @Override
    protected void onMapIdle() {
        if (OrderManager.getInstance().isOrderRestricted() && isCrewMenuActive()) {
            final AddressBeforeCreating departure = OrderManager.getInstance()
                .getFirstAddress();
            if (pinView.isCollapsed() && departure != null && departure.hasLocation()) {
                pinView.showAddress(this::clearPinSelection);
            }
        }
        if (mainMenuView != null && mainMenuView.isTopPosition()) {
            // Hides after a 500 ms idle when the menu is at the top. onMapDragStarted and
            // updatePinState2 cancel it through the same runnable.
            handler.postDelayed(hideRunnable, 500);
        }
    }

    @Override
    public void onMenuRefreshRequested() {
        refreshMenu();
    }

    @Override
    protected void onMapMoving() {
        if (!pinView.isCollapsed()) {
            pinView.hideAddress(false);
        }
    }

    /**
     * Only one delayed map-stop action is kept. The previous one is cancelled before a new 500 ms
     * one is posted, so fast repeated releases end in a single handleMapStop.
     */
    @Override
    public void onMapTouchReleased() {
        if (isCrewMenuActive()) {
            cancelDelayedAction();
            delayHandler = new Handler();
            delayRunnable = this::handleMapStop;
            delayHandler.postDelayed(delayRunnable, 500);
        }
    }

    public boolean isMenuIdle() {
        return mainMenuView == null || !mainMenuView.isExpanded();
    }

    @Override
    public void showMessage(int messageRes) {
        showViewMessageById(mainLayout, messageRes, false);
    }

    @Override
    public void handleClose() {
        performClose();
    }

    public boolean isCrewMenuActive() {
        return mainMenuView != null && mainMenuView.isCrewMenuShown();
    }

    @Override
    public void onOptionSelected(boolean canShowPayments, boolean authRequested) {
        if (authRequested) {
            // Returns before opening auth when the menu is absent, so the screen state is never
            // left unset after auth starts.
            if (mainMenuView == null) return;
            AuthActivity.startWithMode(this, false);
            mainMenuView.setScreenState(OrderScreenState.NOTHING_SELECTED);
        } else if (canShowPayments) {
            if (mapView != null) {
                final double invoiceValue = mainMenuView.getInvoiceRequestValue();
                final ClientInfo clientInfo = ClientInfoRepository
                    .getInstance()
                    .getCurrentClient();
                // The invoice is sent only for a known client and a positive amount taken from the
                // menu.
                if (clientInfo != null && invoiceValue > 0) {
                    final ClientInvoice invoice = new ClientInvoice(
                        clientInfo.getClientId(),
                        invoiceValue
                    );
                    requestPayment(invoice);
                }

            }
        } else {
            if (mainMenuView != null) {
                mainMenuView.preparePaymentOptions();
                mainMenuView.setScreenState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    @Override
    public void moveToCurrentLocation() {
        Location location = LocationState.getInstance().getLocation();
        // A coordinate of exactly 0 on either axis counts as no fix. Location is requested
        // instead, but only when route transport is off.
        if (location == null || location.getLongitude() == 0 || location.getLatitude() == 0) {
            boolean hasRoute = RouteManager.getInstance().isRouteTransportEnabled();
            if (!hasRoute) {
                requestLocation(createLocationCallback(), true);
            }
        } else if (mapView != null) {
            GeoPosition pos = new GeoPosition(
                location.getLatitude(),
                location.getLongitude()
            );
            mapView.moveMapToPoint(pos, true);
        }
    }

    @Override
    public void startArrivalSelection() {
        OrderManager.getInstance().clearDraft();
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.ARRIVAL);
            mapView.onResumeMap();
        }
        if (pinView != null) pinView.setPoint(1);
        if (mainMenuView != null) {
            mainMenuView.showArrivalSelection();
        }

    }

    public void updatePinState2() {
        if (isSelectingOnMap()) {
            handler.removeCallbacks(hideRunnable);
            if (pinView != null && !pinView.isCollapsed()) {
                pinView.hideAddressWithCallback(
                    true,
                    this::onAddressHidden
                );
            }
        } else if (isCrewMenuActive()) {
            // The menu is restored 1750 ms after the move. This post is not tracked, so it cannot
            // be cancelled.
            new Handler().postDelayed(
                () -> restoreMenuAfterMove(),
                1750
            );
        }
    }

    @Override
    public void disableRouteTransport() {
        OrderManager.getInstance().resetRoute();
        RouteManager.getInstance().setSelectedRoute(null);
        RouteManager.getInstance().setRouteTransportEnabled(false);
        RouteManager.getInstance().clear();
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        CrewType crewType = CrewManager.getInstance().getDefaultCrewType(client);
        if (crewType != null && mainMenuView != null) {
            showCrewTypesSwitch();
            // The session is locked before the default crew type is selected, so selection runs
            // under the lock. It stays locked only when a default type and the menu both exist.
            OrderSession.getInstance().setLocked(true);
            mainMenuView.selectCrewType(crewType);
        }
        if (mapView != null) {
            mapView.setTouchedByUser(false);
        }
        updateBonusesPanel();
    }

    @Override
    public void selectCrewTypesTab(CrewTypesSwitch.SelectionType type) {
        if (crewTypesSwitch != null && (type != null)) {
            crewTypesSwitch.setSelection(type);
            crewTypesSwitch.refresh();
        }
    }

    @Override
    public void onMessage(String message) {
        AddCardActivity.start(this, message);
    }

    @Override
    public void refreshMap() {
        if (mapView != null) {
            mapView.onResumeMap();
        }
    }

    public boolean isSelectingOnMap() {
        return mainMenuView != null && mainMenuView.isSelectingOnMap();
    }

    @Override
    public void requestInvoice(double amount) {
        // Invoices are requested only after the stored-value check passes, for a known client and
        // a positive amount. Zero or negative amounts are ignored silently.
        if (!hasStoredValue()) {
            InvoiceRequestDialog invoiceRequestDialog = new InvoiceRequestDialog(
                InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            invoiceRequestDialog.setListener(this);
            invoiceRequestDialog.show(getSupportFragmentManager(), null, this);
        } else {
            final ClientInfo clientInfo = ClientInfoRepository
                .getInstance()
                .getCurrentClient();
            if (clientInfo != null && amount > 0) {
                requestPayment(
                    new ClientInvoice(
                        clientInfo.getClientId(),
                        amount
                    )
                );
            }
        }
    }

    @Override
    public void startStopSelection() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.ARRIVAL);
            mapView.onResumeMap();
            // The stop being edited is read through the stop error index. The map moves only when
            // that address already has a location.
            int errorStopIndex = OrderManager.getInstance().getStopErrorIndex();
            final AddressBeforeCreating stop = OrderManager
                .getInstance()
                .getOrderDraft()
                .getAddress(errorStopIndex);
            if (stop != null && stop.hasLocation()) {
                mapView.moveToCrewOrDeparture(PinType.ARRIVAL);
            }
        }
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }
        if (pinView != null) pinView.setPoint(2);
        refreshMapIfNeeded();
    }

    @Override
    protected OrdersHistoryActivity.CloseListener getOrdersHistoryCallback() {
        return () -> updateDisplayState();
    }

    @Override
    public void stopUpdates() {
        stopCrewUpdates();
        stopCostUpdates();
    }

    @Override
    public void onLoadingFinished() {
        if (mainMenuView != null) {
            mainMenuView.postMainContainerUpdate(false);
        }
    }

    @Override
    public void onCrewSelected(MapMarkerDescriptor marker) {
        if (marker != null && mainMenuView != null) {
            final Integer position = marker.getPosition();
            if (position != null) {
                // Positive ids belong to crews on the map
                if (position > 0 && isBookingAvailable() && !OrderManager.getInstance().isCrewSelectionDisabled()) {
                    prepareCrewSelection();
                    selectCrew(position);
                    Analytics.getInstance().logCustomEvent(
                        "on_main_crew_select_on_map",
                        new Bundle()
                    );
                    return;
                }
                // Non-positive positions are fixed marker kinds and are dispatched by exact value.
                // Any other value falls to default and is ignored.
                switch (position) {
                    case -108:
                        showRoadEventDialogs(marker);
                        break;
                    case -105:
                        if (AppSettings.getInstance().isMarkerActionEnabled()) {
                            showSelectCrewDialog(marker);
                        }
                        break;
                    case -103:
                        // Stop marker
                        if (RouteManager.getInstance().isRouteTransportEnabled()) {
                            return;
                        }
                        removeRoutePoint(marker);
                        mainMenuView.onStopRemoved();
                        Analytics.getInstance().logStopMarkerClick();
                        Analytics.getInstance().logCustomEvent(
                            "on_stop_marker_click",
                            new Bundle()
                        );

                        break;
                    case -101:
                        // Arrival marker
                        if (RouteManager.getInstance().isRouteTransportEnabled()) {
                            return;
                        }
                        int currentPointIndex = getCurrentPointIndex(marker);
                        OrderManager.getInstance().setStopErrorIndex(currentPointIndex);
                        startArrivalEditing();
                        mainMenuView.onArrivalMarkerSelected();
                        Analytics.getInstance().logArrivalMarkerClick();
                        Analytics.getInstance().logCustomEvent(
                            "on_arrival_marker_click",
                            new Bundle()
                        );

                        break;
                    case -100:
                        // Departure marker
                        if (RouteManager.getInstance().isRouteTransportEnabled()) {
                            return;
                        }
                        startDepartureEditing();
                        mainMenuView.onDepartureMarkerSelected();
                        Analytics.getInstance().logDepartureMarkerClick();
                        Analytics.getInstance().logCustomEvent(
                            "on_departure_marker_click",
                            new Bundle()
                        );

                        break;
                    default:
                        break;
                }

            }
        }
    }

    public boolean isMenuHidden() {
        return mainMenuView != null && mainMenuView.isHidden();
    }

    @Override
    public void enableRouteTransport() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // Route transport is enabled only for clients with the route-transport option. The order
        // panel is refreshed only when it is shown.
        if (client != null && client.isUseRouteTransport()) {
            RouteManager.getInstance().setRouteTransportEnabled(true);
            resetMainMenu();
            if (mainMenuView != null) {
                if (mainMenuView.isOrderPanelShown()) {
                    mainMenuView.setNeedToLoadRouteTransport(true);
                    mainMenuView.setRouteTransportCrew(CrewManager.getInstance().createDefaultCrew());
                    updateOrderPanel();
                } else {
                    mainMenuView.setNeedToLoadRouteTransport(true);
                    mainMenuView.setRouteTransportCrew(CrewManager.getInstance().createDefaultCrew());
                }
            }
            updateBonusesPanel();
        }
    }

    @Override
    public void onAddressSearchClosed() {
        PinType filter = SavedAddressesProvider.getInstance().getSearchFilter();
        OrderManager orderManager = OrderManager.getInstance();
        if (filter != null) {
            switch (filter) {
                case DEPARTURE:
                    showDepartureSelection();
                    break;
                case ARRIVAL:
                    // A stop error index of -1 means no stop is being edited, and the last address
                    // is targeted. For example, with 3 addresses and index -1 the target is 2.
                    // That is not less than 2, so the arrival address is selected. Index 0 would
                    // be less, so the screen switches to the arrival screen.
                    int targetIndex = orderManager.getStopErrorIndex() != -1 ? orderManager.getStopErrorIndex() :
                        orderManager.getOrderDraft()
                            .getAddressCount() -
                            1;
                    if (targetIndex < orderManager.getOrderDraft().getAddressCount() - 1) {
                        switchToArrivalScreen();
                    } else {
                        selectArrivalAddress();
                    }
                    break;
                default:
                    break;
            }
        }
        AnimationUtils2.animateVisibility(actionButton, true, null);
        if (mapView != null) {
            CrewManager.getInstance().setCrewSelected(true);
            mapView.setMarkersDisplayingType(MapLayer.PRE_SCREEN_CREWS);
            mapView.onResumeMap();
        }
        refreshMapSelection();
        if (pinView != null) {
            pinView.setNeedToShowTimeInPin(false);
            pinView.hideAddress(false);
            AnimationUtils2.animateVisibility(pinView, true, null);
        }
        AnimationUtils2.resetAnimation(bottomLayout);
        AnimationUtils2.animateVisibility(bottomLayout, true, null);
        if (isBookingAvailable() && bottomPanel.getVisibility() == View.VISIBLE) {
            AnimationUtils2.animateVisibility(bottomPanel, false, null);
        }

    }

    public void onMapDragStarted() {
        List<AssignedCrew> sharedCrews = OrderListManager.getInstance().getSharedOrders();
        if (sharedCrews != null && !sharedCrews.isEmpty()) {
            pinView.showCrewsRequest();
        }

        // isRefreshing guards collapsing the menu and hiding panels, so they run once per drag and
        // not on every drag event. This method never sets it back to false.
        if (isSelectingOnMap() || isCrewMenuActive()) {
            if (!isRefreshing) {
                mainMenuView.onCollapseStart();
                setPanelsVisibility(false);
            }
            isRefreshing = true;
            // Removing the pending hide stops onMapIdle's delayed hide from firing in the middle
            // of a drag.
            handler.removeCallbacks(hideRunnable);
        }

        if (!pinView.isCollapsed()) {
            pinView.hideAddress(true);
        }
    }

    @Override
    public void onLoadingStarted() {
        // Unlike its counterpart, this assumes mainMenuView and actionButton are set.
        mainMenuView.postMainContainerUpdate(true);
        actionButton.setEnabled(false);
    }

    @Override
    public void onCallRequested() {
        super.onCallRequested();
    }

    @Override
    public void onOrderConfirmationDeclined() {
        super.onOrderConfirmationDeclined();
        if (OrderManager.getInstance().getOrderDraft() != null) {
            OrderManager.getInstance().getOrderDraft().setPaymentData(null);
        }
        if (PaymentManager.getInstance().isPrepaidAllowed()) {
            if (mainMenuView != null) {
                mainMenuView.setScreenState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    public void showJaldaToOptions() {
        mainMenuView.setDisplayingType(OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        mainMenuView.refresh();
    }

    @Override
    public void openFundsFilling() {
        FundsFillingActivity.launchNewOrder(
            this,
            this::onMenuShown
        );
    }

    @Override
    public void postSelectionRestore() {
        // Posted so that the selection controls are restored after the current message has been
        // handled.
        new Handler().post(
            () -> restoreSelectionControls()
        );
    }

    public void retryTransportRequest() {
        if (mainMenuView != null) {
            mainMenuView.reloadJaldaTo();
        }
    }

    @Override
    public void recalculateCost() {
        // With a locked session, or with no departure when one is required, the last cost is shown
        // as determinate and no update is started.
        if (OrderSession.getInstance().isLocked()) {
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.showCost();
            return;
        }
        if (OrderManager.getInstance().getFirstAddress() == null && !OrderManager.getInstance().isDepartureOptional()) {
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.showCost();
            return;
        }
        // An active location subscription is disposed before cost updates restart, so a stale
        // result cannot arrive after the new request.
        x8.b_2 subscription = this.locationSubscription;
        if (subscription != null && !subscription.k()) {
            this.locationSubscription.f();
            this.locationSubscription = null;
        }
        // The loading indicator is shown only for authorized clients.
        if (AuthManager.getInstance().hasAccessToken()) {
            if (mainMenuView != null) {
                mainMenuView.setCostLoading(true);
            }
        }
        cancelPendingRunnable();
        startCostUpdates();
    }

    @Override
    public void onSubmitRejected(boolean state, String message) {
        toggleProgressDialog(state, message);
    }

    @Override
    public void setMapBottomPadding(int padding) {
        // Zero or negative padding is ignored, and the previous padding is kept.
        if (mapView != null && padding > 0) {
            mapView.setBottomPadding(padding);
            mapView.onResumeMap();
        }
    }

    public void resetAddressChange() {
        addressChangeInProgress = false;
    }

    public void showStopsBusesAddresses() {
        if (mainMenuView != null) {
            mainMenuView.showBusStops();
        }
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapLayer.STOPS_BUSES_ADDRESSES);
            mapView.reloadMarkers();
            mapView.onResumeMap();
        }
    }

    protected void clearTileCache() {
        // The tile cache and the provider cache are cleared one after the other. Errors go to the
        // shared error handler, and the disposable is kept in disposables5.
        x8.b_2 disposable = TileCacheManager.getInstance().clearCache().D(t9.a_2.b())
            .e(CacheableTileProvider.clearCache()).D(t9.a_2.b()).u(t9.a_2.b())
            .B(() -> doNothing2(), ErrorHandler.getInstance()::handle);
        disposables5.b(disposable);
    }

    public void sendDepartureAddress() {
        // Pending geocoding is cancelled first, so a late reverse-geocode result cannot overwrite
        // the departure that is sent.
        GeocodingManager.getInstance().cancelRequests();
        AddressBeforeCreating departure = OrderManager.getInstance().getFirstAddress();
        if (departure != null) {
            applyAddressJson(new Gson().toJson(departure));
        }
        addressChangeInProgress = false;
    }

    protected void showTransportUnavailableAlert() {
        // hasPendingPayment stops a second copy of this alert from being shown. The dismiss
        // listener clears it.
        if (!hasPendingPayment) {
            hasPendingPayment = true;
            new AppDialogFragment
                .Builder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.sp_trans_unavailable_msg)
                .setFirstButton(
                    R.string.sp_trans_unavailable_try_again_msg,
                    this::retryTransportRequest
                )
                .setCancelable(false)
                .setOnDismissListener(this::clearPendingFlag)
                .show(AppDialogFragment.Builder.randomTag());
        }
    }

    @Override
    protected void onConnectionLost() {
        if (!isOnline()) {
            showPaymentFailureDialog();
        }
    }

    @Override
    public void openFamily() {
        FamilyActivity.start(
            this,
            this::onFamilyScreenClosed
        );
    }

    @Override
    public void startArrivalEditing() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.ARRIVAL);
            mapView.onResumeMap();
            AddressBeforeCreating address = OrderManager
                .getInstance()
                .getDestination();
            if (address != null && address.hasLocation()) {
                mapView.moveToCrewOrDeparture(PinType.ARRIVAL);
            }
        }
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }
        if (pinView != null) pinView.setPoint(1);
        refreshMapIfNeeded();
    }

    @Override
    public void startDepartureEditing() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
            mapView.onResumeMap();
            AddressBeforeCreating address = OrderManager
                .getInstance()
                .getFirstAddress();
            if (address != null && address.hasLocation()) {
                mapView.moveToCrewOrDeparture(PinType.DEPARTURE);
            }
        }
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.GONE);
        }
        if (pinView != null) pinView.setPoint(0);
        refreshMapIfNeeded();
        // The pin visibility update waits 500 ms, which gives the map move started above time to
        // run.
        new Handler().postDelayed(this::updatePinVisibility, 500);
    }

    @Override
    protected void onConnectionRestored() {
        if (isOnline()) {
            dismissPaymentFailureDialog();
        }
    }

    /**
     * Clears both fields only when both are set, so a later call to cancelDelayedAction does
     * nothing.
     */
    public void cancelDelayedAction() {
        if (delayHandler != null && delayRunnable != null) {
            delayHandler.removeCallbacks(delayRunnable);
            delayHandler = null;
            delayRunnable = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are handled only on RESULT_OK. Request code 457 is checked separately from the
        // chain above.
        if (resultCode == RESULT_OK) {
            if (requestCode == 421) {
                if (mainMenuView != null) {
                    mainMenuView.reloadPaymentMethods();
                }
            } else if (requestCode == 422) {
                handleIntentData(data);
            } else if (requestCode == 42) {
                handleRouteResult(data);
            }
            if (requestCode == 457) {
                // data is dereferenced without a null check here, so a 457 result must carry an
                // Intent.
                Bundle extras = data.getExtras();
                if (extras != null && extras.getBoolean("change")) {
                    if (mainMenuView != null) {
                        mainMenuView.reloadClientInfo();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The menu consumes back first, and the screen's own back handling runs only if the menu
        // did not.
        boolean handled = mainMenuView != null && mainMenuView.handleBackPress();
        if (!handled) {
            handleBack();
        }
    }
}
