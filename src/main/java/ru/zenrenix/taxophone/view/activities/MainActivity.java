package ru.zenrenix.taxophone.view.activities;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.analytics.Analytics;
import auth.AuthManager;
import callbacks.ActivityCallbacks;
import cities.CitiesProvider;
import app.crew.CrewManager;
import app.dialogs.AttributeErrorDialog;
import app.dialogs.InsufficientFundsDialog;
import app.dialogs.InvoiceRequestDialog;
import app.dialogs.OrderCostChangedDialog;
import app.dialogs.RoadEventDialog;
import app.dialogs.SelectCrewDialog;
import favorites.FavoritesProvider;
import app.model.HistoryAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import app.rx.schedulers.DebugLogger;
import news.NewsProvider;
import order_details.LastOrderInfo;
import order_details.OrderDetails;
import order_map.GeoPosition;
import order_map.OrderFlowStep;
import order_map.OrderScreenState;
import order.OrderManager;
import app.order.payment.PaymentManager;
import app.promo.PromoManager;
import promocode.PromoCodeResult;
import app.requirements.RequirementsManager;
import app.session.SessionManager;
import settings.LocationSettings;
import special_services.SpecialServicesManager;
import status.StatusChecker;
import tracking.DriverTrackProvider;
import app.timezone.DriverTrack;
import app.events.VirtualServiceManager;
import virtual_services_models.City;
import virtual_services_models.VirtualService;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderPreliminaryCostApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.ClientInvoice;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimator;
import ru.zenrenix.taxophone.view.activities.base.LocationActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

import u8.j_2;
import u8.n_2;
import u8.t_2;

import u9.b_2;

public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuCallbacks, MapViewBase.MapViewListener,
        MapViewTouchableLayer.TouchListener, RoadEventDialog.RoadEventDialogListener, ActivityCallbacks,
        SelectCrewDialog.SelectCrewListener, InvoiceRequestDialog.InvoiceRequestListener, CrewTypesSwitch.SelectionListener {

    private static boolean launchedExternally;
    private static RouteInfo routeInfo;
    private City pendingPoint;
    private View errorView;
    private boolean busy;
    private View crewsLoadingView;
    private ProgressBar loadingProgressBar;
    private MapViewBase mapView;
    private TextView availableCrewsText;
    private MapViewTouchableLayer mapTouchableLayer;
    private TextView messageTextView;
    private MainMenuView mainMenuView;
    private CrewTypesSwitch crewTypesSwitch;
    private FrameLayout mapContainer;
    private ConstraintLayout bonusesLayout;
    private View currentLocationButton;
    private CrewType selectedCrewType;
    private TextView firstHintText;
    private Handler pendingHandler;
    private View orderPanel;
    private Runnable pendingRunnable;
    private TextView ordersBadge;
    private boolean pendingRefresh;
    private ConstraintLayout mainLayout;
    private boolean initialLoadStarted;
    private PinView pinView;
    private boolean locationRequestedAfterPermission;
    private Button actionButton;
    private x8.b_2 heightSubscription;
    private SelectCrewDialog activeDialog;
    private View bottomPanel;
    private ImageView currentLocationImage;
    private Handler geocodeHandler;
    private Runnable geocodeRunnable;
    private boolean layoutReady;
    private boolean addressEmpty;
    private boolean needsReload;
    private x8.b_2 cacheSubscription;
    private x8.b_2 retryDisposable;
    private x8.b_2 promosSubscription;
    private x8.b_2 clientDisposable;
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    private x8.b_2 locationSubscription;
    private boolean initialLoadDone;
    private boolean hasPendingLoad;
    private Handler retryHandler;
    private Runnable retryRunnable;
    private Handler hintHandler;
    private Runnable hintRunnable;
    private Runnable hideHintRunnable;
    private Handler costHandler;
    private Runnable costRunnable;
    private boolean mapNeedsRefresh;
    private x8.b_2 connectionStateSubscription;
    private x8.b_2 pollDisposable;
    private Handler pollHandler;
    private Runnable pollRunnable;
    private int ordersListSize;
    private int ordersMapSize;
    private boolean hasPendingPayment;
    private boolean pendingData;
    private final x8.a_2 disposables = new x8.a_2();
    private boolean isRefreshing = false;
    private boolean isFollowingLocation = true;
    private final b_2<Boolean> debounceSubject = b_2.j0();

    /**
     * Returns the stored City equal to the given one, so callers work with the saved instance
     * rather than a new copy. The argument itself comes back when no service is selected, when
     * nothing matches, or when the service's city list is null or empty.
     */
    private City findSavedAddress(City address) {
        VirtualService service = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
        if (service == null) {
            return address;
        }

        List savedAddresses = service.getCities();
        if (savedAddresses != null && !savedAddresses.isEmpty()) {
            // Look for matching address
            for (City savedAddr : (List<City>) savedAddresses) {
                if (savedAddr != null && savedAddr.equals(address)) {
                    return savedAddr;
                }
            }

            // If not found there, check the manager's own list
            for (City savedAddr : VirtualServiceManager.getInstance().getSelectedAddresses(false)) {
                if (savedAddr != null && savedAddr.equals(address)) {
                    return savedAddr;
                }
            }
        }

        return address;
    }

    private void onPreliminaryInfoLoaded(OrderPreliminaryInfo result) throws Exception {
        observeOnlineState();
    }

    private void onCrewSelected(GeoPosition position) {
        scheduleGeocodeFromPosition(position);
    }

    private static void reportError(Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
    }

    private void detachMapView() {
        if (mapView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
    }

    private void cancelCrewListLoading() {
        if (clientDisposable != null) {
            clientDisposable.f();
            clientDisposable = null;
        }
    }

    private ViewAnimator.AnimationCallback wrapPaddingCallback(ViewAnimator.AnimationCallback callback) {
        return () -> onPaddingAnimationEnd(callback);
    }

    private void handleOrderError(Throwable throwable) throws Exception {
        // The order uuid is reset for every kind of error, before the dialog is chosen, so no
        // error branch keeps the old uuid.
        OrderManager.getInstance().resetOrderUuid();

        // Cost changes, blocked clients and all other failures each get their own dialog.
        // Declining the cost change only re-enables the menu controls and leaves the order flow
        // open.
        if (throwable instanceof OrderPreliminaryCostApi.PreliminaryCostException) {
            showOrderCostChangedDialog(new OrderCostChangedDialog.OrderCostChangedDialogListener() {
                @Override
                public void onAccept() {
                    MainActivity.this.closeOrderFlow();
                }

                @Override
                public void onDecline() {
                    if (MainActivity.this.mainMenuView != null) {
                        MainActivity.this.mainMenuView.setControlsEnabled(true);
                    }
                }
            });
        } else if (throwable instanceof ru.zenrenix.taxophone.provider.auth_provider.internal.AuthApi.ClientBlockedException) {
            showBlackListDialog();
        } else {
            showCreateOrderError();
        }
    }

    private void showPaymentOptions() {
        MainMenuView menu = mainMenuView;
        if (menu != null) {
            menu.setScreenState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * Zero and negative heights are ignored, so a collapsed measurement does not strip the map
     * padding. The bottom margin is the height plus small_margin: a height of 300 with a margin of
     * 8 gives 308.
     */
    private void applyBottomPadding(Integer updatedHeight) throws Exception {
        if (mapView == null) return;

        if (updatedHeight.intValue() > 0) {
            mapView.setBottomPadding(updatedHeight);
            int smallMargin = (int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.small_margin);
            setBottomLayoutMargin(updatedHeight.intValue() + smallMargin);
        }
    }

    private void refreshLocationState() {
        // Nothing happens when location is turned off in the settings or cannot be used.
        if (LocationSettings.getInstance().isLocationDisabled()) return;
        if (!canUseLocation()) return;

        // Freshness is read before the departure is updated from location. A recent fix only stops
        // the searching indicator, while a stale one triggers a new request whose result goes to
        // the cost callback.
        boolean recentFix = isWithinLocationDeadline();
        updateDepartureFromLocation(null);

        if (recentFix) {
            if (mainMenuView != null) mainMenuView.setLocationSearching(false);
        } else {
            requestLocationNow(createCostLocationCallback(), true);
        }
    }

    /**
     * Bus mode takes precedence over a selected special service, and AUTO is the fallback.
     */
    private CrewTypesSwitch.SelectionType currentCrewTypeMode() {
        if (CrewManager.getInstance().isBusMode()) return CrewTypesSwitch.SelectionType.BUS;
        if (SpecialServicesManager.getInstance().isSpecialServiceSelected()) return CrewTypesSwitch.SelectionType.SPECIAL;
        return CrewTypesSwitch.SelectionType.AUTO;
    }

    private boolean checkAuthorization(Boolean result) throws Exception {
        boolean hasSavedToken = AuthManager.getInstance().isAuthorized();

        // A verified client needs both a saved token and an unexpired one. If either is missing,
        // the auth screen opens and false is returned. An unverified client only needs a saved
        // token.
        if (isClientVerified()) {
            boolean tokenExpired = AuthManager.getInstance().isTokenExpired();
            if (!hasSavedToken || tokenExpired) {
                AuthActivity.startWithMode(this, true);
            }
            return hasSavedToken && !tokenExpired;
        }

        return hasSavedToken;
    }

    private void refreshPinView() {
        pinView.resetTimeRequest();
        pinView.refreshState();
    }

    private void onCrewTypesChanged(GeoPosition[] positions) throws Exception {
        if (isSelectingOnMap()) {
            MainMenuView menu = mainMenuView;
            if (menu != null && !menu.isExpanded()) {
                refreshPinAndButton();
            }
        }
    }

    /**
     * The subscription is added to the shared container so it is disposed along with the others.
     */
    private void subscribeToMapEvents() {
        x8.b_2 sub = subscribeWithTimeoutSource()
                .a0(t9.a_2.b())
                .S(w8.a_2.a())
                .X(this::onPermissionResult, DebugLogger.getInstance()::logException);
        disposables.b(sub);
    }

    private void subscribeToConnectionState() {
        x8.b_2 sub = connectionStateSubscription = OrderManager.getInstance().observeConnectionState()
                .b0()
                .n(500L, TimeUnit.MILLISECONDS)
                .q0(t9.a_2.b())
                .X(w8.a_2.a())
                .m0(online -> onOnlineChanged((boolean) online), DebugLogger.getInstance()::logException);
        disposables.b(sub);
    }

    private InsufficientFundsDialog.InsufficientFundsListener createFundsCallback() {
        return new InsufficientFundsDialog.InsufficientFundsListener() {
            @Override
            public void onFillFunds() {
                OrderManager.getInstance().setInsufficientFundsInfo(null);
                FundsFillingActivity.launchNewOrder(MainActivity.this, null);
            }

            @Override
            public void onCancel() {
                OrderManager.getInstance().setInsufficientFundsInfo(null);
            }
        };
    }

    private static n_2 prepareCrewRequest(Boolean ready) throws Exception {
        return OrderManager.getInstance().observeReadiness().K(Boolean.TRUE).E();
    }

    /**
     * The pin is compact when the user is not authorized. If an animation is running, the refresh
     * waits until it ends.
     */
    private void updatePinState() {
        pinView.setCompactMode(!AuthManager.getInstance().isAuthorized());
        pinView.setGeocodeInProgress(false);
        if (pinView != null && pinView.isAnimating()) {
            pinView.runAfterAnimation(() -> refreshPinView());
        }
    }

    private void showMap() throws Exception {
        if (mapView != null) mapView.setMapVisible(true);
    }

    private void subscribeToPreliminaryInfo() {
        x8.b_2 sub = OrderManager.getInstance().calculatePreliminaryInfo()
                .C(t9.a_2.b())
                .t(w8.a_2.a())
                .A(this::onPreliminaryInfoUpdated, this::onPreliminaryInfoError);
        disposables.b(sub);
    }

    private void subscribeToLocationPair() {
        x8.b_2 sub = CrewManager.getInstance().observeCrewTypeCounts()
                .S(w8.a_2.a())
                .X(this::onCrewChanged, DebugLogger.getInstance()::logException);
        disposables.b(sub);
    }

    private AttributeErrorDialog.AttributeErrorListener createOrderChecksCallback() {
        return new AttributeErrorDialog.AttributeErrorListener() {
            @Override
            public void onReloadDraft() {
                OrderDraft order = OrderManager.getInstance().getSavedDraft();
                if (order != null && !order.isEmpty()) {
                    MainActivity.this.applySavedOrder(order);
                }
            }

            @Override
            public void onMessage(int code) {
                MainActivity.this.showMessage(code);
            }

            @Override
            public void onContinue() {
                OrderManager.getInstance().clearOrderAttributes();
                OrderManager.getInstance().setAttributesCheckEnabled(false);
                MainActivity.this.createOrder();
            }
        };
    }

    /**
     * The caller supplies the list that is filled. Items already in it count toward the limit of
     * five.
     */
    private void updateShortcuts(List shortcuts, ShortcutManager shortcutManager, List historyAddresses) throws Exception {
        // With no history, every dynamic shortcut is removed so stale entries do not remain.
        if (historyAddresses == null || historyAddresses.isEmpty()) {
            shortcutManager.removeAllDynamicShortcuts();
            return;
        }

        City currentCity = VirtualServiceManager.getInstance().getActiveAddress();
        List sorted = SavedAddressesProvider.getInstance().filterForCity(historyAddresses, currentCity);
        // The order set by ByDateComparator decides which addresses fill the five slots.
        Collections.sort(sorted, new HistoryAddress.ByDateComparator());

        for (HistoryAddress current : (List<HistoryAddress>) sorted) {
            String shortLabel = current.getTitle();
            // Entries with a null or empty title are skipped, and at most five shortcuts are
            // built.
            if (shortLabel != null && !shortLabel.isEmpty() && shortcuts.size() < 5) {
                // The shortcut id is the history id as text, so two addresses with the same id
                // would collide.
                ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "" + current.getId())
                        .setShortLabel(shortLabel)
                        .setIcon(Icon.createWithResource(this, ru.zenrenix.taxophone.R.drawable.ic_bookmark))
                        .setIntent(createFavoriteIntent(current.getId().intValue()))
                        .build();
                shortcuts.add(shortcut);
            }
        }

        // Existing dynamic shortcuts are cleared first, so the published set is exactly this list.
        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    private void onSelectionToggled(boolean isSelected) {
        // When payment is ready, the payment is requested and the controls stay disabled until a
        // refresh is scheduled, but only if the menu already shows a step. Otherwise crew
        // selection starts over, with no crew preselected.
        if (isSelected) {
            selectDepartureAddress();
            if (isPaymentReady()) {
                requestPayment();
                MainMenuView menu = mainMenuView;
                if (menu != null) {
                    menu.setControlsEnabled(false);
                    if (menu.getDisplayingType() != OrderFlowStep.NOTHING_SELECTED) {
                        scheduleRefresh();
                    }
                }
            } else {
                OrderManager.getInstance().setSelectingCrew(true);
                OrderManager.getInstance().setCrewPreselected(false);
                dismissAllDialogs();
                showSelectCrew();
            }
            MapViewBase base = mapView;
            if (base != null) base.setGesturesEnabled(true);
        } else {
            // Deselecting closes any open crew dialog and gives the controls back.
            if (activeDialog != null) activeDialog.dismiss();
            mainMenuView.setControlsEnabled(true);
        }
    }

    private void onBonusButtonClick(View v) {
        MainMenuView menu = mainMenuView;
        if (menu != null) {
            menu.setDisplayingType(OrderFlowStep.BONUS_SELECT);
            menu.setNeedToUseAnimation(true);
            menu.setOpenedFromMainScreenButton(true);
            menu.open();
            // The event is flushed immediately instead of waiting for the next batch.
            Analytics.getInstance().logEvent("on_open_bonus_main", new Bundle());
            Analytics.getInstance().flush();
        }
    }

    /**
     * The result is stored in locationSubscription, and that field being non-null is what prevents
     * a second sync from starting.
     */
    private void subscribeToOrderSync(long timeout) {
        x8.b_2 sub = locationSubscription = OrderManager.getInstance().observePreliminaryUpdates(timeout)
                .i0(source -> subscribeWithTimeout(source))
                .b0()
                .q0(t9.a_2.b())
                .X(w8.a_2.a())
                .m0(this::onSyncedPreliminaryInfo, this::onLoadError);
        disposables.b(sub);
    }

    private void subscribeToStartupData() {
        x8.b_2 sub = u8.f_2.h(CitiesProvider.getInstance().observeCities(), FavoritesProvider.getInstance().observeFavorites(),
                        SessionManager.getInstance().observeMeta(), (cities, favorites, meta) -> combineSources(cities, favorites, meta))
                .q0(t9.a_2.b())
                .X(w8.a_2.a())
                .m0(this::onOrdersMapLoaded, error -> reportError(error));
        disposables.b(sub);
    }

    /**
     * The offset comes from the measured height of the additional tab group and the crew type view
     * height, with a zero base.
     */
    private int computeCrewTypeOffset() {
        int rowHeight = AnimationUtils.measureHeight(mainMenuView.getTabsAndButtonView().getAdditionalGroup());
        return AnimationUtils.calculateOffset(rowHeight, mainMenuView.getCrewTypeViewHeight(), 0);
    }

    private void refreshRouteAndMap() {
        refreshRouteState();
        refreshMapSelection();
    }

    private static u8.d_2 reloadPaymentMethods(PaymentManager paymentManager, List list) throws Exception {
        return paymentManager.loadPaymentMethods(true).Q();
    }

    /**
     * Disabling clears the selection before turning bonuses off, then resets the bonus shown on
     * screen.
     */
    private void applyBonusState(PaymentManager paymentManager, boolean enabled) {
        if (enabled) {
            paymentManager.setBonusesEnabled(true);
            updateBonusValue();
        } else {
            paymentManager.setBonusesSelected(false);
            paymentManager.setBonusesEnabled(false);
            resetBonus();
        }
    }

    /**
     * Only non-empty drafts are applied. A draft saved under a different service id is dropped
     * without being applied. When no service id is selected, the draft is kept and applied.
     */
    private void restoreOrderDraft(OrderDraft draft) {
        if (draft != null && !draft.isEmpty()) {
            String serviceId = VirtualServiceManager.getInstance().getSelectedServiceId();
            // A draft saved for another service is discarded
            if (serviceId != null && !serviceId.equals(draft.getServiceId())) {
                OrderManager.getInstance().clearSavedDraft();
                return;
            }
            OrderDetails details = OrderManager.getInstance().getOrderDetails();
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            // Each field is copied only when the draft holds a non-empty value, so existing
            // details are not overwritten with blanks.
            if (draft.getRoutePoints() != null && !draft.getRoutePoints().isEmpty()) {
                details.setRoutePoints(draft.getRoutePoints());
            }
            // A crew type id of 0 means no type. An id that cannot be found leaves the current
            // selection unchanged.
            if (draft.getCrewTypeId() != 0) {
                CrewType type = CrewManager.getInstance().findCrewType(draft.getCrewTypeId());
                if (type != null) {
                    CrewManager.getInstance().selectCrewType(type);
                }
            }
            if (draft.getComment() != null && !draft.getComment().isEmpty()) {
                details.setComment(draft.getComment());
            }
            if (draft.getPassengerPhone() != null && !draft.getPassengerPhone().isEmpty()) {
                details.setPassengerPhone(draft.getPassengerPhone());
            }
            if (draft.getPassengerName() != null && !draft.getPassengerName().isEmpty()) {
                details.setPassengerName(draft.getPassengerName());
            }
            // Requirements are restored only together with a non-zero crew type id, and the
            // looked-up type is passed on as found.
            if (draft.getRequirements() != null && !draft.getRequirements().isEmpty() && draft.getCrewTypeId() != 0) {
                CrewType type = CrewManager.getInstance().findCrewType(draft.getCrewTypeId());
                RequirementsManager.getInstance().setRequirements(type, draft.getRequirements());
            }
            if (draft.getOrderTime() != null) {
                details.setOrderTime(draft.getOrderTime());
            }
            // Payment precedence is cash, then contract, then card. A card is chosen only when it
            // has a non-empty id. When none applies, the current payment choice stays.
            options.setUseBonuses(draft.isUseBonuses());
            if (draft.isCashPayment()) {
                options.selectCash();
            } else if (draft.isContractPayment()) {
                options.selectContract();
            } else if (draft.isCardPayment() && draft.getCardId() != null && !draft.getCardId().isEmpty()) {
                options.selectCard(draft.getCardId());
            }
            // The draft is cleared after it is applied, so it is restored only once.
            OrderManager.getInstance().clearSavedDraft();
        }
    }

    private void updatePromoState() {
        // Promos load only for an authorized user, when promos are enabled or bus mode is on, and
        // when no special service is selected.
        if (!AuthManager.getInstance().isAuthorized()) {
            return;
        }
        if (!PromoManager.getInstance().isPromoEnabled() && !CrewManager.getInstance().isBusMode()) {
            return;
        }
        if (SpecialServicesManager.getInstance().isSpecialServiceSelected()) {
            return;
        }
        String serviceId = VirtualServiceManager.getInstance().getSelectedServiceId();
        setNewsIconVisible((int) NewsProvider.getInstance().getUnreadCount(serviceId));
        // Booking availability decides between the per-client promo feed and the general one.
        if (isBookingAvailable()) {
            subscribeToClientPromos();
        } else {
            subscribeToPromos();
        }
    }

    private LocationActivity.LocationListener createLocationFoundCallback() {
        return location -> onLocationFound(location);
    }

    private void resetPinIfIdle() {
        PinView view = pinView;
        if (view != null && !view.isAnimating()) {
            pinView.setRaised(false);
        }
    }

    private void refreshPaymentAndClient() throws Exception {
        togglePaymentDisplay();
        checkClientInfo();
    }

    private void subscribeToClientPromos() {
        // At most one client promo subscription exists at a time. Clearing clientDisposable, as
        // the cancel method does, allows a new one.
        if (AuthManager.getInstance().isAuthorized() && clientDisposable == null) {
            x8.b_2 sub = clientDisposable = PromoManager.getInstance().observeClientPromos()
                    .i0(source -> subscribeWithTimeoutAndHandling(source))
                    .q0(t9.a_2.b())
                    .X(w8.a_2.a())
                    .m0(list -> onDataLoaded(list), DebugLogger.getInstance()::logException);
            disposables.b(sub);
        }
    }

    private void showSelectCrew() {
        dismissAllDialogs();
        OrderManager orderManager = OrderManager.getInstance();
        // When booking is available and a crew is already preselected, the selection screen is
        // skipped and the order is created directly.
        if (isBookingAvailable() && orderManager.isCrewPreselected()) {
            createOrder();
        } else {
            if (activeDialog != null) activeDialog.dismiss();
            MapViewBase base = mapView;
            if (base != null) base.setGesturesEnabled(true);
            MainMenuView menu = mainMenuView;
            if (menu != null) menu.hideDetails();
            // The previous crew choice is cleared before the selection screen opens, so it starts
            // empty.
            OrderManager.getInstance().clearCrewSelection();
            trackCreateOrderClick();
            SelectCrewActivity.start(this, () -> showOrderPanelContent(), () -> resetOrderPanel());
            scheduleRefresh();
        }
    }

    private void subscribeToMenuHeight() {
        x8.b_2 sub = heightSubscription = mainMenuView.getHeightMeasureSubject()
                .a0(t9.a_2.b())
                .S(w8.a_2.a())
                .X(this::applyBottomPadding, DebugLogger.getInstance()::logException);
        disposables.b(sub);
    }

    private LocationActivity.LocationListener createCostLocationCallback() {
        return location -> onLocationUpdated(location);
    }

    private static u8.p_2 checkStatusOnTick(StatusChecker checker, String key, Long tick) throws Exception {
        return checker.check(key).F();
    }

    private void onPermissionResult(z7.a_2 permission) throws Exception {
        if (!permission.a.equals("android.permission.ACCESS_FINE_LOCATION")
                && !permission.a.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            // Storage permission results are handled only below SDK 33. Any other permission, and
            // storage on 33 and later, is ignored.
            if (Build.VERSION.SDK_INT < 33 && (permission.a.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                    || permission.a.equals("android.permission.READ_EXTERNAL_STORAGE"))) {
                onStoragePermissionResult(permission);
            }
        } else {
            onLocationPermissionResult(permission);
            // Request the location only once after the permission is first granted
            if (permission.b && !locationRequestedAfterPermission && !LocationSettings.getInstance().isLocationDisabled()) {
                locationRequestedAfterPermission = true;
                refreshLocationState();
            }
        }
    }

    private void subscribeToPromos() {
        // The general promo feed is subscribed once, and only while the map follows the location.
        if (promosSubscription == null && isFollowingLocation) {
            x8.b_2 sub = promosSubscription = PromoManager.getInstance().observePromos()
                    .i0(source -> loadWithTimeout(source))
                    .q0(t9.a_2.b())
                    .X(w8.a_2.a())
                    .m0(list -> onMenuDataUpdated(list), DebugLogger.getInstance()::logException);
            disposables.b(sub);
        }
    }

    private void syncOrderId() {
        LastOrderInfo lastOrder = OrderManager.getInstance().getLastOrderInfo();
        // Only positive ids are stored as the last order id. Zero and negative ids leave it
        // untouched.
        if (lastOrder != null && lastOrder.getId() > 0L) {
            OrderManager.getInstance().setLastOrderId(String.valueOf(lastOrder.getId()));
        }
    }

    private void subscribeToCrewPositions() {
        x8.b_2 sub = OrderManager.getInstance().observeCrewPositions()
                .n(1500L, TimeUnit.MILLISECONDS)
                .a0(t9.a_2.b())
                .S(w8.a_2.a())
                .X(this::onCrewTypesChanged, DebugLogger.getInstance()::logException);
        disposables.b(sub);
    }

    /**
     * The bottom panel height plus the special info panel height when that panel is shown: 200
     * plus 60 gives 260.
     */
    private int computeBottomOffset() {
        return OrderManager.getInstance().getBottomPanelHeight()
                + (isSpecialInfoPanelShown() ? SpecialServicesManager.getInstance().getInfoPanelHeight() : 0);
    }

    private void onCodeApplied(AuthManager authManager, String code, PromoCodeResult result) throws Exception {
        authManager.clearPendingCode();
        authManager.setAppliedCode(code);
        showCodeAppliedSnackbar();
        openReferralOrPromo(result.getUrl());
    }

    private void onPreliminaryInfoUpdated(OrderPreliminaryInfo info) throws Exception {
        MainMenuView menu = mainMenuView;
        if (menu != null) {
            // A null result only ends the loading state. A real result also refreshes the route,
            // payment and cost.
            if (info != null) {
                MapViewBase base = mapView;
                if (base != null) {
                    base.setNeedCheckAllPointVisible(true);
                    mapView.refreshRoute();
                }
                mainMenuView.setIndeterminateCostState(false);
                PaymentManager.getInstance().refreshPaymentState();
                mainMenuView.setCostLoading(false);
                mainMenuView.updateCost();
                // The 60-unit sync starts only once, because the subscription field stays set
                // afterwards.
                if (locationSubscription == null) {
                    subscribeToOrderSync(60L);
                }
                // A complete route switches the pin to compact mode.
                if (pinView != null && OrderManager.getInstance().isRouteComplete()) {
                    pinView.setCompactMode(true);
                }
            } else {
                menu.setCostLoading(false);
                mainMenuView.setIndeterminateCostState(false);
                mainMenuView.updateCost();
            }
        }
    }

    /**
     * An active route asks for a fresh track. Without one, the last known track is reused.
     */
    private j_2<DriverTrack> fetchDriverTrack() {
        return (OrderManager.getInstance().getOrderDetails().hasActiveRoute()
                ? DriverTrackProvider.getInstance().requestTrack()
                : t_2.p(DriverTrackProvider.getInstance().getLastTrack())).E();
    }

    private void subscribeToServiceChanges() {
        x8.b_2 sub = VirtualServiceManager.getInstance().observeSelectedService()
                .a0(t9.a_2.b())
                .S(w8.a_2.a())
                .X(this::onLogout, DebugLogger.getInstance()::logException);
        disposables.b(sub);
    }

    /**
     * When the cost is skipped or disabled, an empty info object is returned, so subscribers still
     * receive a value.
     */
    private t_2<OrderPreliminaryInfo> loadPreliminaryInfo() {
        if (isPreliminaryCostSkipped()) {
            return t_2.p(new OrderPreliminaryInfo());
        }
        if (OrderManager.getInstance().isPreliminaryCostEnabled()) {
            return OrderManager.getInstance().calculatePreliminaryInfo();
        }
        return t_2.p(new OrderPreliminaryInfo());
    }

    /**
     * The wrapped callback runs first, and the map padding then follows the menu's child height.
     */
    private void onPaddingAnimationEnd(ViewAnimator.AnimationCallback callback) {
        if (callback != null) {
            callback.onAnimationEnd();
        }
        MapViewBase base = mapView;
        if (base != null) {
            MainMenuView menu = mainMenuView;
            if (menu != null) {
                base.setBottomPadding(menu.getChildViewsHeight());
            }
        }
    }

    /**
     * A failed calculation is logged and the cost view leaves the loading state, so it does not
     * spin indefinitely.
     */
    private void onPreliminaryInfoError(Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
        MainMenuView menu = mainMenuView;
        if (menu != null) {
            menu.setCostLoading(false);
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.updateCost();
        }
    }

    private void requestDriverTrack() {
        x8.b_2 sub = DriverTrackProvider.getInstance().requestTrack().E()
                .y(t9.a_2.b())
                .q(w8.a_2.a())
                .v(this::onPanelUpdate, DebugLogger.getInstance()::logException);
        disposables.b(sub);
    }

    private void sendInvoiceRequest(ClientInvoice invoice) {
        // The progress indicator is shown before the request, and the success or error handler is
        // what follows it.
        showWorkInProgress();
        x8.b_2 sub = PaymentManager.getInstance().requestInvoice(invoice)
                .C(t9.a_2.b())
                .t(w8.a_2.a())
                .A(this::showRequestSuccess, this::showRequestError);
        disposables.b(sub);
    }
}
