/*
 * Runs the client's main map screen: a map view, a centre pin, a bottom MainMenuView and floating
 * buttons are kept in step with order, crew, route and payment state held in singletons such as
 * OrderManager, CrewManager, RouteManager and PaymentManager. onCreate builds the views in a fixed
 * order, onStart and onResume lay out the buttons, start data streams and place the map on a
 * departure, and onPause, onStop and onDestroy stop that work. Most Rx work runs on the io
 * scheduler and returns to the main thread, and it is held in disposables and disposables5, which
 * are cleared only in onDestroy. Touches, marker taps, menu callbacks and dialog answers arrive
 * through the listener interfaces and become flow-step changes, pin states and server requests.
 * Delayed steps use Handler posts kept in field pairs, so a later touch or lifecycle call can
 * cancel them before they run.
 */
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
import app.crew.CrewManager;
import app.dialogs.AttributeErrorDialog;
import app.dialogs.InsufficientFundsDialog;
import app.dialogs.InvoiceRequestDialog;
import app.dialogs.OrderCostChangedDialog;
import app.dialogs.RoadEventDialog;
import app.dialogs.SelectCrewDialog;
import app.model.HistoryAddress;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import app.rx.schedulers.DebugLogger;
import order_details.LastOrderInfo;
import order_details.OrderDetails;
import order_map.GeoPosition;
import order_map.OrderFlowStep;
import order_map.OrderScreenState;
import order.OrderManager;
import app.order.payment.PaymentManager;
import app.promo.PromoManager;
import promocode.PromoCode;
import app.requirements.RequirementsManager;
import app.session.SessionManager;
import special_services.SpecialServicesManager;
import status.StatusChecker;
import app.timezone.DriverTrack;
import app.events.VirtualServiceManager;
import city.City;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import app.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderPreliminaryCostApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.ClientInvoice;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.activities.base.LocationActivity;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.MotionEvent;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.model.LatLng;
import app.address2.AddressBeforeCreating;
import clientinfo.ClientInfoRepository;
import app.crew5.AssignedCrew;
import crew.ClientCrewTypes;
import app.payment2.PaymentRequestSender;
import app.util.GeoUtils;
import app.location.nearby.LocationState;
import map.MapServiceHelper;
import order_map.MapMarkerDescriptor;
import order_map.PinType;
import app.orders.OrderListManager;
import promocode.PromoStatus;
import metrics.ReferralCode;
import java.util.HashMap;
import java.util.Map;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewTreeObserver;
import bundles.BundlesManager;
import config.AppConfig;
import app.map.markers.DeparturePointMapSetup;
import offers.CrewOfferProvider;
import order_map.MenuAction;
import order_map.StopMarker;
import permissions.PermissionRequestState;
import app.repository.StateRepository;
import routes.RouteManager;
import transit.Stop;
import java.util.Date;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import ui.dialog.AppDialogFragment;
import contacts.ContactInfoHolder;
import dialogs.RoadEventViewDialog;
import app.cache.AddressCache;
import app.history.HistoryRepository;
import app.time.TimeManager;
import json.JsonDataObject;
import app.util.MathUtils;
import order_map.MapLayer;
import push2.PushNotificationHandler;
import velvadex.RoadEvent;
import app.map.MapSettings;
import transit.Route;
import validation.ValidationStatus;
import company.Company;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRecord;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import androidx.core.view.ViewCompat;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.material.snackbar.Snackbar;
import app.util.CollectionUtils;
import app.util.DisplayUtils;
import mainscreen.CityChangeMessage;
import transit.RouteSelection;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteSuggest;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import app.webview.WebContentHelper;
import java.util.ArrayList;
import app.address2.AddressCode;
import app.order.repository.CompanyInfo;
import app.util.EmailSender;
import app.util.PhoneUtils;
import app.analytics.ActivityNames;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import com.google.gson.Gson;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import session.OrderSession;
import settings.AppSettings;
import tiles.TileCacheManager;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import transport.TransportModeManager;
import com.tbruyelle.rxpermissions2.Permission;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import org.reactivestreams.Publisher;

/**
 * Главная активность приложения
 *
 * Main map screen. It switches the map, pin and bottom menu between order-flow steps and handles
 * marker taps, crew selection, order creation replies and route-transport loading. Rx
 * subscriptions are collected in disposables5.
 *
 * Main map screen. It implements the callbacks of the menu, the map, its touch layer and the crew,
 * road-event and invoice dialogs, so all of those events come back to this one activity.
 *
 * Main map screen that forwards menu, map-touch, marker and dialog callbacks into order, route and
 * crew state. Most view fields may be null when a callback arrives, so handlers check before use.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuCallbacks, MapViewBase.MapViewListener,
        MapViewTouchableLayer.TouchListener, RoadEventDialog.RoadEventDialogListener, ActivityCallbacks,
        SelectCrewDialog.SelectCrewListener, InvoiceRequestDialog.InvoiceRequestListener, CrewTypesSwitch.SelectionListener {

    /**
     * Static so the launch helpers can set it before the activity receives the intent.
     * startFromShortcut and startWithRoute set it to true, and launch and start set it to false.
     * While it is true, onNewIntent resets the menu to NOTHING_SELECTED.
     */
    private static boolean launchedExternally;
    /**
     * Route suggestions waiting to be applied, shared across instances. startWithRoute and
     * onRouteInfoReceived set it. While it is set, onResume switches the crew-type switch to
     * buses. applyPendingRoute and handleBack clear it.
     */
    private static RouteInfo routeInfo;
    /**
     * City that onCityChanged received but did not apply, because a route was being calculated or
     * the city had not changed. While it is non-null, showMainScreenState schedules the
     * nearest-city check after 1000 ms.
     */
    private City pendingPoint;
    private View errorView;
    /**
     * Set while the city-change confirmation is on screen, so a second request does not stack
     * another dialog. Both dialog buttons clear it through clearBusyFlag.
     */
    private boolean busy;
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
    /**
     * Together with pendingRunnable, holds the 150 ms refreshMap post made by scheduleMapRefresh.
     * cancelPendingCallback removes the post when a finger lifts and in onDestroy, so a tap
     * shorter than 150 ms never reaches refreshMap.
     */
    private Handler pendingHandler;
    private View orderPanel;
    private Runnable pendingRunnable;
    private TextView ordersBadge;
    /**
     * Raised on ACTION_DOWN when a map drag may move the selected address. refreshIfPending and
     * the ACTION_CANCEL branch read it and clear it, so the pin is refreshed once after the drag
     * rather than on every move.
     */
    private boolean pendingRefresh;
    private ConstraintLayout mainLayout;
    /**
     * Keeps onResume from starting the first location lookup twice. It is set before
     * geocodeLastPositionIfNeeded and refreshLocationState run, and onLocationUpdated sets it back
     * to false once a location arrives.
     */
    private boolean initialLoadStarted;
    private PinView pinView;
    /**
     * Makes a granted location permission call refreshLocationState once per activity instance.
     * Nothing in this class clears it, so later grants in the same instance only record the
     * answer.
     */
    private boolean locationRequestedAfterPermission;
    private Button actionButton;
    /**
     * Subscription to the menu's height measurements that pads the map. cancelRouteRequest
     * disposes it and clears the field.
     */
    private Disposable heightSubscription;
    private SelectCrewDialog activeDialog;
    private View bottomPanel;
    private ImageView currentLocationImage;
    /**
     * Together with geocodeRunnable, the 150 ms delayed updateCrewType posted by onCityChanged. A
     * new city change, sendDepartureAddress and onDestroy each remove any waiting post first, so
     * quick changes run the update once.
     */
    private Handler geocodeHandler;
    private Runnable geocodeRunnable;
    private boolean layoutReady;
    private boolean addressEmpty;
    /**
     * Set in onPause, and in onResume when a pending order already has a departure.
     * checkPinLocation consumes it to show the pin's address once on the pre-screen.
     */
    private boolean needsReload;
    /**
     * Road-event cache subscription. subscribeToCache creates it only while this field is null,
     * which keeps a second chain from starting.
     */
    private Disposable cacheSubscription;
    private Disposable retryDisposable;
    /**
     * General promo stream. subscribeToPromos creates it only while this is null, so a stored
     * value blocks later subscriptions.
     */
    private Disposable promosSubscription;
    /**
     * Client promo stream from subscribeToClientPromos. cancelCrewListLoading disposes it and sets
     * it to null so the next call can subscribe again; refreshMainScreen relies on this to restart
     * the stream.
     */
    private Disposable clientDisposable;
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    /**
     * Holds the preliminary-cost update stream from subscribeToOrderSync. onLocationFound,
     * recalculateCost, stopCostUpdates and onPause dispose it; a null value lets onResume or
     * onPreliminaryInfoUpdated start a new one.
     */
    private Disposable locationSubscription;
    /**
     * Becomes true once a first position has been sent to the map for geocoding; after that,
     * onCrewsUpdated does nothing.
     */
    private boolean initialLoadDone;
    /**
     * Set by onDataLoaded so that the next onMenuDataUpdated resets the menu's selectable state
     * once and then clears the flag.
     */
    private boolean hasPendingLoad;
    private Handler retryHandler;
    private Runnable retryRunnable;
    private Handler hintHandler;
    private Runnable hintRunnable;
    private Runnable hideHintRunnable;
    private Handler costHandler;
    private Runnable costRunnable;
    /**
     * True from onResume until onPause. refreshMapIfNeeded resumes the map only while it is set,
     * so a paused screen skips the map work.
     */
    private boolean mapNeedsRefresh;
    private Disposable connectionStateSubscription;
    /**
     * Crew-track polling stream. pollCrewTracks disposes the old one before replacing it and
     * onStop disposes it, so at most one poll runs; it is not added to either composite.
     */
    private Disposable pollDisposable;
    private Handler pollHandler;
    private Runnable pollRunnable;
    /**
     * Size of the last order list from subscribeToOrders. updateOrdersBadge and onOrdersChanged
     * add it to ordersMapSize; for example, 2 orders and 1 bundle give a badge of 3.
     */
    private int ordersListSize;
    private int ordersMapSize;
    /**
     * Guards showTransportUnavailableAlert so only one alert is open at a time. The alert's
     * dismiss listener clears it through clearPendingFlag.
     */
    private boolean hasPendingPayment;
    private boolean pendingData;
    /**
     * Composite for screen-level subscriptions. onDestroy clears it together with disposables5;
     * clear() disposes every member and leaves the composite usable.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * True from the start of a map drag until onDelayedReset runs. onMapDragStarted collapses the
     * menu and hides the panels only when it is false, that is, on the first drag event.
     */
    private boolean isRefreshing = false;
    /**
     * onLocationFound sets it to false and resetLocationTracking sets it back to true two seconds
     * later. subscribeToPromos subscribes only while it is true.
     */
    private boolean isFollowingLocation = true;
    /**
     * Feeds subscribeDebouncedUpdate. onUiRefreshRequested pushes TRUE, and only the last push in
     * a 750 ms quiet window recentres the map.
     */
    private final PublishSubject<Boolean> debounceSubject = PublishSubject.create();

    /**
     * Returns the stored City instance equal to the given one. The selected service's cities are
     * searched first, then the manager's selected addresses; the second list is searched only when
     * the service has at least one city. With no selected service or no match the argument itself
     * comes back, so a non-null input always gives a non-null result.
     */
    private City findSavedAddress(City address) {
        Company service = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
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

    /**
     * End of the loadPreliminaryInfo chain. When info arrived and the menu exists, the
     * indeterminate cost state ends and the menu views refresh. The order checks then run through
     * observeOnlineState, whose Boolean result reaches onSelectionToggled, whether or not the menu
     * is still there.
     */
    private void onPreliminaryInfoLoaded(final OrderPreliminaryInfo orderPreliminaryInfo) throws Exception {
        if (orderPreliminaryInfo != null && mainMenuView != null) {
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.refreshMenuViews();
        }
        observeOnlineState();
    }

    private void onCrewSelected(GeoPosition position) {
        scheduleGeocodeFromPosition(position);
    }

    private static void reportError(Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
    }

    /**
     * Removes the map from its parent so that onNewIntent can build a new map in the same
     * container after the map type changed. A map whose parent is not a ViewGroup is left where it
     * is.
     */
    private void detachMapView() {
        if (mapView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
    }

    private void cancelCrewListLoading() {
        if (clientDisposable != null) {
            clientDisposable.dispose();
            clientDisposable = null;
        }
    }

    /**
     * Wraps an animation callback so that, after it runs, the map's bottom padding is set to the
     * menu's child height. animateExpand and animateMenuOpening pass their callbacks through it,
     * so the map padding follows the menu after each animation.
     */
    private AnimationUtils3.AnimationCallback wrapPaddingCallback(AnimationUtils3.AnimationCallback callback) {
        return () -> onPaddingAnimationEnd(callback);
    }

    /**
     * Failure handler of loadPreliminaryInfo. The order uuid is reset first, so a retried creation
     * uses a new uuid. A changed preliminary cost asks the user, restarting creation on accept or
     * re-enabling the controls on reject; a blocked client gets the blacklist dialog, and any
     * other error a generic creation message. The Rx chain ends with the error, so authorization
     * changes are not followed until loadPreliminaryInfo runs again.
     */
    private void handleOrderError(Throwable throwable) throws Exception {
        OrderManager.getInstance().resetOrderUuid();

        if (throwable instanceof OrderPreliminaryCostApi.PreliminaryCostException) {
            showOrderCostChangedDialog(new OrderCostChangedDialog.OrderCostChangedDialogListener() {
                @Override
                public void onAccept() {
                    MainActivity.this.startOrderCreation();
                }

                @Override
                public void onReject() {
                    if (MainActivity.this.mainMenuView != null) {
                        MainActivity.this.mainMenuView.setControlsEnabled(true);
                    }
                }
            });
        } else if (throwable instanceof ru.zenrenix.taxophone.provider.order_provider.internal.OrderRemoteApi.OrderBlockedException) {
            showBlackListDialog();
        } else {
            showCreateOrderError();
        }
    }

    /**
     * Opens the base class's payment options and moves the menu to the payment-options state.
     * togglePaymentDisplay stores this method in hideRunnable2 while formatBalances is false.
     */
    @Override
    public void showPaymentOptions() {
        super.openPaymentOptions();
        if (mainMenuView != null) {
            mainMenuView.setScreenState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * Receives each menu height from subscribeToMenuHeight. Heights of zero or less are ignored,
     * so a collapsed measurement leaves the last padding in place. Otherwise the map is padded by
     * the height and the location-button layout sits small_margin above it; for example, with a
     * small_margin of 8 px, a height of 400 gives a bottom margin of 408.
     */
    private void applyBottomPadding(Integer updatedHeight) throws Exception {
        if (mapView == null) return;

        if (updatedHeight.intValue() > 0) {
            mapView.setBottomPadding(updatedHeight);
            int smallMargin = (int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.small_margin);
            setBottomLayoutMargin(updatedHeight.intValue() + smallMargin);
        }
    }

    /**
     * Runs only when location is not disabled, is permitted and is online.
     * updateDepartureFromLocation(null) reuses the stored departure when the last location is
     * recent. Without a recent location a new one is requested, and onLocationUpdated moves the
     * departure when it arrives.
     */
    private void refreshLocationState() {
        if (LocationState.getInstance().isLocationDisabled()) return;
        if (!canUseLocation()) return;

        boolean recentFix = isWithinLocationDeadline();
        updateDepartureFromLocation(null);

        if (recentFix) {
            if (mainMenuView != null) mainMenuView.setLocationSearching(false);
        } else {
            requestLocationNow(createCostLocationCallback(), true);
        }
    }

    /**
     * Bus mode is checked before special services, which are checked before the regular mode. So a
     * bus crew with a special service selected still shows the BUS tab.
     */
    private CrewTypesSwitch.SelectionType currentCrewTypeMode() {
        if (CrewManager.getInstance().isBusesCrew()) return CrewTypesSwitch.SelectionType.BUS;
        if (SpecialServicesManager.getInstance().isSpecialServiceSelected()) return CrewTypesSwitch.SelectionType.SPECIAL;
        return CrewTypesSwitch.SelectionType.AUTO;
    }

    /**
     * Filter step of loadPreliminaryInfo. A verified account needs a saved token that has not
     * expired, and the authorization screen opens when either part is missing. An unverified
     * account only needs the saved token. Example: verified, token saved but expired returns false
     * and starts AuthActivity.
     */
    private boolean checkAuthorization(Boolean result) throws Exception {
        boolean hasSavedToken = AuthManager.getInstance().isAuthorized();

        if (isAccountVerified()) {
            boolean tokenExpired = AuthManager.getInstance().isTokenExpired();
            if (!hasSavedToken || tokenExpired) {
                AuthActivity.startWithMode(this, true);
            }
            return hasSavedToken && !tokenExpired;
        }

        return hasSavedToken;
    }

    private void refreshPinView() {
        pinView.cancelWaitingForTime();
        pinView.refreshPoint(false);
        pinView.refresh();
    }

    /**
     * Receives debounced crew positions. The pin and crews button refresh only while an address is
     * picked on the map and the menu is collapsed, so an expanded menu is not disturbed.
     */
    private void onCrewTypesChanged(List<AssignedCrew> positions) throws Exception {
        if (isSelectingOnMap()) {
            MainMenuView menu = mainMenuView;
            if (menu != null && !menu.isExpanded()) {
                refreshPinAndButton();
            }
        }
    }

    /**
     * Requests location and storage permissions in one request. Each answer arrives separately in
     * onPermissionResult on the main thread. onStart calls this only when needsLocationPermission
     * is true.
     */
    private void subscribeToMapEvents() {
        Disposable sub = requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPermissionResult, DebugLogger.getInstance()::logException);
        disposables.add(sub);
    }

    /**
     * Called from every onStart. The previous subscription is removed from the composite, which
     * also disposes it, so only one connection stream runs. The 500 ms debounce passes on only the
     * last state of a burst: going offline and back online within 300 ms reaches only
     * onConnectionRestored, so no failure dialog appears.
     */
    private void subscribeToConnectionState() {
        if (connectionStateSubscription != null) {
            disposables.remove(connectionStateSubscription);
        }
        Disposable sub = connectionStateSubscription = OrderManager.getInstance().observeConnectionState()
                .onBackpressureDrop()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(online -> onOnlineChanged((boolean) online), DebugLogger.getInstance()::logException);
        disposables.add(sub);
    }

    private void onOnlineChanged(boolean online) {
        if (online) {
            onConnectionRestored();
        } else {
            onConnectionLost();
        }
    }

    /**
     * Both answers drop the pending order. Filling funds also opens the funds screen for a new
     * order.
     */
    private InsufficientFundsDialog.InsufficientFundsListener createFundsCallback() {
        return new InsufficientFundsDialog.InsufficientFundsListener() {
            @Override
            public void onFillFunds() {
                OrderManager.getInstance().setPendingOrder(null);
                FundsFillingActivity.launchNewOrder(MainActivity.this, null);
            }

            @Override
            public void onCancel() {
                OrderManager.getInstance().setPendingOrder(null);
            }
        };
    }

    /**
     * The Boolean argument is ignored. This step waits for the requirements to load, then emits
     * TRUE so the chain goes on to load the current orders.
     */
    private static MaybeSource prepareCrewRequest(Boolean ready) throws Exception {
        return RequirementsManager.getInstance().load().toSingleDefault(Boolean.TRUE).toMaybe();
    }

    /**
     * The pin is compact for an unauthorized client and leaves the geocoding state. While it is
     * still animating, its refresh waits for the animation to end.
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

    /**
     * One-shot cost calculation. Each call adds its own subscription, so overlapping calls each
     * update the menu when they finish. onStart, onFinished, onDepartureSelected, recalculateCost
     * and the 500 ms scheduleSubscribe post all call it.
     */
    private void subscribeToPreliminaryInfo() {
        Disposable sub = OrderManager.getInstance().calculatePreliminaryInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPreliminaryInfoUpdated, this::onPreliminaryInfoError);
        disposables.add(sub);
    }

    /**
     * Follows pairs of previous and new crew-type ids from CrewManager into onCrewChanged on the
     * main thread. onStart adds a new subscription each time it runs.
     */
    private void subscribeToLocationPair() {
        Disposable sub = CrewManager.getInstance().observeCrewTypeCounts()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewChanged, DebugLogger.getInstance()::logException);
        disposables.add(sub);
    }

    /**
     * Answers of the attribute error dialog. The negative button restores a saved, non-empty
     * draft. The positive button drops the order attributes, turns the attribute check off and
     * creates the order again.
     */
    private AttributeErrorDialog.AttributeErrorListener createOrderChecksCallback() {
        return new AttributeErrorDialog.AttributeErrorListener() {
            @Override
            public void onNegativeClicked() {
                OrderDraft order = OrderManager.getInstance().getSavedDraft();
                if (order != null && !order.isEmpty()) {
                    MainActivity.this.restoreOrderDraft(order);
                }
            }

            @Override
            public void showError(int code) {
                MainActivity.this.showMessage(code);
            }

            @Override
            public void onPositiveClicked() {
                OrderManager.getInstance().clearOrderAttributes();
                OrderManager.getInstance().setAttributesCheckEnabled(false);
                MainActivity.this.createOrder();
            }
        };
    }

    /**
     * Rebuilds the dynamic shortcuts from recent addresses; with none, every dynamic shortcut is
     * removed. Otherwise the addresses available in the active city are sorted by date, and the
     * first five with a non-empty title become shortcuts whose id is the address id. Example:
     * seven sorted addresses where the second has no title give shortcuts for the first, third,
     * fourth, fifth and sixth.
     */
    private void updateShortcuts(List shortcuts, ShortcutManager shortcutManager, List historyAddresses) throws Exception {
        if (historyAddresses == null || historyAddresses.isEmpty()) {
            shortcutManager.removeAllDynamicShortcuts();
            return;
        }

        City currentCity = VirtualServiceManager.getInstance().getActiveAddress();
        List sorted = SavedAddressesProvider.getInstance().filterAvailable(historyAddresses, currentCity);
        Collections.sort(sorted, new HistoryAddress.ByDateComparator());

        for (HistoryAddress current : (List<HistoryAddress>) sorted) {
            String shortLabel = current.getTitle();
            if (shortLabel != null && !shortLabel.isEmpty() && shortcuts.size() < 5) {
                ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "" + current.getId())
                        .setShortLabel(shortLabel)
                        .setIcon(Icon.createWithResource(this, ru.zenrenix.taxophone.R.drawable.ic_bookmark))
                        .setIntent(createFavoriteIntent(current.getId().intValue()))
                        .build();
                shortcuts.add(shortcut);
            }
        }

        // The old set is removed before the new list is set, so addresses missing from the new
        // list disappear.
        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    /**
     * Receives the result of the order checks started by observeOnlineState. On success the map
     * returns to departure selection. With a wallet payment flow, payment is requested and the
     * controls stay disabled; otherwise the crew-selection flags are set and the crew selection
     * opens. A false result closes the crew dialog and enables the controls again.
     */
    private void onSelectionToggled(boolean isSelected) {
        if (isSelected) {
            selectDepartureAddress();
            if (PaymentManager.getInstance().isGooglePayFlow()) {
                requestPayment();
                MainMenuView menu = mainMenuView;
                if (menu != null) {
                    menu.setControlsEnabled(false);
                    // Outside the first step, the nearest-city check runs 500 ms later.
                    if (menu.getDisplayingType() != OrderFlowStep.NOTHING_SELECTED) {
                        scheduleRefresh(500L);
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
            if (activeDialog != null) activeDialog.dismiss();
            mainMenuView.setControlsEnabled(true);
        }
    }

    /**
     * Opens the menu on the bonus step with animation, marks it as opened from the main-screen
     * button, logs the event and flushes the analytics queue.
     */
    private void onBonusButtonClick(View v) {
        MainMenuView menu = mainMenuView;
        if (menu != null) {
            menu.setDisplayingType(OrderFlowStep.BONUS_SELECT);
            menu.setNeedToUseAnimation(true);
            menu.setOpenedFromMainScreenButton(true);
            menu.open();
            Analytics.getInstance().logEvent("on_open_bonus_main", new Bundle());
            Analytics.getInstance().flush();
        }
    }

    /**
     * Streams preliminary-cost updates with the given timeout argument: onResume passes 0 and
     * onPreliminaryInfoUpdated passes 60. Network errors resubscribe 3000 ms later through
     * subscribeWithTimeout, and other errors reach onLoadError. Values that arrive faster than the
     * main thread takes them are dropped.
     */
    private void subscribeToOrderSync(long timeout) {
        Disposable sub = locationSubscription = OrderManager.getInstance().observePreliminaryUpdates(timeout)
                .retryWhen(source -> subscribeWithTimeout(source))
                .onBackpressureDrop()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPreliminaryInfoUpdated, this::onLoadError);
        disposables.add(sub);
    }

    /**
     * Waits until customization, company info and session meta have each emitted, then packs the
     * latest three into a map for handleStartupResult. A later emission from any one source runs
     * the check again with the others' latest values. onRetry calls this again from the network
     * error dialog.
     */
    private void subscribeToStartupData() {
        Disposable sub = Flowable.combineLatest(AddressCache.getInstance().getState(), CompanyInfo.getInstance().getOrderCache(),
                        SessionManager.getInstance().observeMeta(), (customization, companyInfo, meta) -> buildStartupParams(customization, companyInfo, meta))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleStartupResult, error -> reportError(error));
        disposables.add(sub);
    }

    /**
     * Offset used to slide the location-button layout and the crews button. It is computed from
     * the measured height of the menu's additional group and the crew-type row height, so it needs
     * a non-null mainMenuView.
     */
    private int computeCrewTypeOffset() {
        int rowHeight = AnimationUtils.measureHeight(mainMenuView.getTabsAndButtonView().getAdditionalGroup());
        return AnimationUtils.calculateOffset(rowHeight, mainMenuView.getCrewTypeViewHeight(), 0);
    }

    private void refreshRouteAndMap() {
        scheduleMapRefresh();
        refreshMapSelection();
    }

    /**
     * The loaded client infos are ignored. The payment methods are reloaded, and only their
     * completion is passed on.
     */
    private static CompletableSource reloadPaymentMethods(PaymentManager paymentManager, List clientInfos) throws Exception {
        return paymentManager.loadPaymentMethods(true).ignoreElements();
    }

    /**
     * Listener of the bonus switch. Turning it on enables bonuses and sets the current bonus to
     * the computed maximum. Turning it off unselects and disables bonuses first, then zeroes the
     * bonus in the menu.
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
     * Copies a saved draft into the live order and payment options, then deletes it so it is
     * applied only once. An empty or missing draft is ignored, and a draft saved for another
     * service is deleted without being applied.
     */
    private void restoreOrderDraft(OrderDraft draft) {
        if (draft != null && !draft.isEmpty()) {
            String serviceId = VirtualServiceManager.getInstance().getSelectedServiceId();
            // A draft saved for another service is discarded
            if (serviceId != null && !serviceId.equals(draft.getServiceId())) {
                OrderManager.getInstance().clearSavedDraft();
                return;
            }
            // Each field is copied only when present, so a missing part keeps the value already in
            // the order.
            OrderDetails details = OrderManager.getInstance().getOrderDetails();
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            if (draft.getPoints() != null && !draft.getPoints().isEmpty()) {
                details.setRoutePoints(draft.getPoints());
            }
            if (draft.getCrewTypeId() != 0) {
                CrewType type = CrewManager.getInstance().getCrewTypeById(draft.getCrewTypeId());
                if (type != null) {
                    CrewManager.getInstance().selectCrewType(type);
                }
            }
            if (draft.getComment() != null && !draft.getComment().isEmpty()) {
                details.setComment(draft.getComment());
            }
            if (draft.getContactPhone() != null && !draft.getContactPhone().isEmpty()) {
                details.setPassengerPhone(draft.getContactPhone());
            }
            if (draft.getPassengerName() != null && !draft.getPassengerName().isEmpty()) {
                details.setPassengerName(draft.getPassengerName());
            }
            // Requirements are stored against the draft's crew type, so they also need a non-zero
            // crew type id.
            if (draft.getRequirements() != null && !draft.getRequirements().isEmpty() && draft.getCrewTypeId() != 0) {
                CrewType type = CrewManager.getInstance().getCrewTypeById(draft.getCrewTypeId());
                RequirementsManager.getInstance().saveCrewRequirements(type, draft.getRequirements());
            }
            if (draft.getScheduledDate() != null) {
                details.setOrderTime(draft.getScheduledDate());
            }
            // Payment is chosen in this order: cash, then contract, then card, and a card only
            // with a non-empty card id. Example: a draft marked both cash and card selects cash.
            options.setUseBonuses(draft.isUseBonuses());
            if (draft.isCashPayment()) {
                options.selectCash();
            } else if (draft.isContractPayment()) {
                options.selectContract();
            } else if (draft.isCardPayment() && draft.getCardId() != null && !draft.getCardId().isEmpty()) {
                options.selectCard(draft.getCardId());
            }
            OrderManager.getInstance().clearSavedDraft();
        }
    }

    /**
     * Runs only for an authorized client with no special service selected, and only when promos
     * are enabled or bus crews are active. The news icon shows when the stored history timestamp
     * for the service, cast to int, is positive. Client promos are then followed when booking is
     * available, and general promos otherwise.
     */
    private void updatePromoState() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return;
        }
        if (!PromoManager.getInstance().isPromoEnabled() && !CrewManager.getInstance().isBusesCrew()) {
            return;
        }
        if (SpecialServicesManager.getInstance().isSpecialServiceSelected()) {
            return;
        }
        String serviceId = VirtualServiceManager.getInstance().getSelectedServiceId();
        setNewsIconVisible((int) HistoryRepository.getInstance().getStoredTimestamp(serviceId));
        if (isBookingAvailable()) {
            subscribeToClientPromos();
        } else {
            subscribeToPromos();
        }
    }

    private LocationActivity.LocationListener createLocationFoundCallback() {
        return location -> onLocationFound(location);
    }

    /**
     * Lowers the pin 500 ms after a crew-menu touch ends (see onMapTouchReleased), unless the pin
     * is still animating.
     */
    private void resetPinIfIdle() {
        PinView view = pinView;
        if (view != null && !view.isAnimating()) {
            pinView.setRaised(false);
        }
    }

    /**
     * Runs after the client infos and payment methods reload, and when the family screen closes.
     */
    private void refreshPaymentAndClient() {
        togglePaymentDisplay();
        checkClientInfo();
        updateCrewTypesSwitch();  // the client's info decides its bus and special-transport options
    }

    /**
     * Follows client promos for an authorized client, unless a stream already exists. Network
     * errors retry after 3000 ms. Each emission cancels polling and restarts the order list
     * through onDataLoaded.
     */
    private void subscribeToClientPromos() {
        if (AuthManager.getInstance().isAuthorized() && clientDisposable == null) {
            Disposable sub = clientDisposable = PromoManager.getInstance().observeClientPromos()
                    .retryWhen(source -> subscribeWithTimeoutAndHandling(source))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(clientPromos -> onDataLoaded(clientPromos), DebugLogger.getInstance()::logException);
            disposables.add(sub);
        }
    }

    /**
     * When booking is available and a crew was already chosen, the order is created at once.
     * Otherwise the crew choice is cleared, the click is logged and the crew-selection screen
     * opens, with callbacks that animate the menu back or reset the pre-order view. The
     * nearest-city check follows 500 ms later.
     */
    private void showSelectCrew() {
        dismissAllDialogs();
        OrderManager orderManager = OrderManager.getInstance();
        if (isBookingAvailable() && orderManager.isCrewPreselected()) {
            createOrder();
        } else {
            if (activeDialog != null) activeDialog.dismiss();
            MapViewBase base = mapView;
            if (base != null) base.setGesturesEnabled(true);
            MainMenuView menu = mainMenuView;
            if (menu != null) menu.hideDetails();
            OrderManager.getInstance().clearCrewSelection();
            trackCreateOrderClick();
            // A draft the screen does not offer crews for (a pre-order, a card order) is searched for automatically.
            orderManager.setAutoSearchRequested(true);
            SelectCrewActivity.start(this, () -> showOrderPanelContent(), () -> resetOrderPanel());
            scheduleRefresh(500L);
        }
    }

    /**
     * Pads the map from the menu's height measurements through applyBottomPadding. It must run
     * after initMainMenu so that mainMenuView exists.
     */
    private void subscribeToMenuHeight() {
        Disposable sub = heightSubscription = mainMenuView.getHeightMeasureSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyBottomPadding, DebugLogger.getInstance()::logException);
        disposables.add(sub);
    }

    private LocationActivity.LocationListener createCostLocationCallback() {
        return location -> onLocationUpdated(location);
    }

    private static ObservableSource checkStatusOnTick(StatusChecker checker, String key, Long tick) throws Exception {
        return checker.check(key).toObservable();
    }

    /**
     * A refusal without the rationale flag is a "don't ask again" answer.
     */
    private void onPermissionAnswered(Permission permission) {
        PermissionRequestState.getInstance().onRequested(permission.granted, !permission.shouldShowRequestPermissionRationale);
    }

    /**
     * Storage answers are recorded only below API 33, and location answers are always recorded.
     * Example: a first ACCESS_FINE_LOCATION grant with location enabled sets
     * locationRequestedAfterPermission and refreshes the location state; a later coarse grant only
     * records the answer.
     */
    private void onPermissionResult(Permission permission) throws Exception {
        if (!permission.name.equals("android.permission.ACCESS_FINE_LOCATION")
                && !permission.name.equals("android.permission.ACCESS_COARSE_LOCATION")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && (permission.name.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                    || permission.name.equals("android.permission.READ_EXTERNAL_STORAGE"))) {
                onPermissionAnswered(permission);
            }
        } else {
            onPermissionAnswered(permission);
            // Request the location only once after the permission is first granted
            if (permission.granted && !locationRequestedAfterPermission && !LocationState.getInstance().isLocationDisabled()) {
                locationRequestedAfterPermission = true;
                refreshLocationState();
            }
        }
    }

    /**
     * Follows general promos once, while isFollowingLocation is true. Network errors retry after
     * 3000 ms, and each emission goes to onMenuDataUpdated.
     */
    private void subscribeToPromos() {
        if (promosSubscription == null && isFollowingLocation) {
            Disposable sub = promosSubscription = PromoManager.getInstance().observePromos()
                    .retryWhen(source -> loadWithTimeout(source))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(promos -> onMenuDataUpdated(promos), DebugLogger.getInstance()::logException);
            disposables.add(sub);
        }
    }

    /**
     * Copies the last order's id into OrderManager as text when it is positive; for example, 1234
     * becomes "1234". Ids of zero or less are skipped.
     */
    private void syncOrderId() {
        LastOrderInfo lastOrder = OrderManager.getInstance().getLastOrderInfo();
        if (lastOrder != null && lastOrder.getId() > 0L) {
            OrderManager.getInstance().setLastOrderId(String.valueOf(lastOrder.getId()));
        }
    }

    /**
     * Crew positions are debounced by 1500 ms, so a burst of updates refreshes the pin once, 1.5 s
     * after the last update.
     */
    private void subscribeToCrewPositions() {
        Disposable sub = OrderManager.getInstance().observeCrewPositions()
                .debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewTypesChanged, DebugLogger.getInstance()::logException);
        disposables.add(sub);
    }

    /**
     * Bottom panel height plus the special-service info panel height when a special service is
     * selected; for example, 200 + 80 gives 280. Without a special service the result is 200.
     */
    private int computeBottomOffset() {
        return OrderManager.getInstance().getBottomPanelHeight()
                + (SpecialServicesManager.getInstance().isSpecialServiceSelected() ? SpecialServicesManager.getInstance().getInfoPanelHeight() : 0);
    }

    /**
     * Clears the pending code and records the applied one before telling the user, then logs
     * analytics according to the result's kind.
     */
    private void onCodeApplied(AuthManager authManager, String code, PromoStatus result) throws Exception {
        authManager.clearPendingCode();
        authManager.setAppliedCode(code);
        showCodeAppliedSnackbar();
        openReferralOrPromo(result.getKind());
    }

    /**
     * Shared by the one-shot cost request and the sync stream. With info, the map checks again
     * that all points are visible, payment state and cost refresh, the 60 s sync starts if none
     * runs, and the pin turns compact once the route is complete. Without info, only the loading
     * state ends and the cost is redrawn. Nothing happens while the menu is gone.
     */
    private void onPreliminaryInfoUpdated(OrderPreliminaryInfo info) throws Exception {
        MainMenuView menu = mainMenuView;
        if (menu != null) {
            if (info != null) {
                MapViewBase base = mapView;
                if (base != null) {
                    base.setNeedCheckAllPointVisible(true);
                    mapView.update();
                }
                mainMenuView.setIndeterminateCostState(false);
                PaymentManager.getInstance().refreshPaymentState();
                mainMenuView.setCostLoading(false);
                mainMenuView.updateCost();
                if (locationSubscription == null) {
                    subscribeToOrderSync(60L);
                }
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
     * With an active route the current zone is loaded; otherwise TimeManager creates a zone and no
     * request is made.
     */
    private Maybe<DriverTrack> fetchDriverTrack() {
        return (OrderManager.getInstance().getOrderDetails().hasActiveRoute()
                ? TimeManager.getInstance().loadCurrentZone()
                : Single.just(TimeManager.getInstance().createZone())).toMaybe();
    }

    /**
     * Each newly selected service resets the order and the screen through
     * onCompanySettingsUpdated.
     */
    private void subscribeToServiceChanges() {
        Disposable sub = VirtualServiceManager.getInstance().observeSelectedService()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(service -> onCompanySettingsUpdated((Company) service), DebugLogger.getInstance()::logException);
        disposables.add(sub);
    }

    /**
     * The cost at start is remembered and the bottom view set non-animated before loading begins.
     * Each authorization emission then passes the filter on the main thread and loads
     * requirements, current orders, crews and finally the preliminary cost on io. The result and
     * any error come back on the main thread.
     */
    @Override
    public void loadPreliminaryInfo() {
        costAtStart = getPreliminaryCost();
        mainMenuView.setBottomViewAnimated(false);

        Disposable disposable = AuthManager.getInstance()
                .observeAuthorization()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(authorized -> checkAuthorization(authorized))
                .observeOn(Schedulers.io())
                .flatMapMaybe(result -> prepareCrewRequest(result))
                .flatMapMaybe(response -> loadCurrentOrdersSource((Boolean) response))
                .flatMapMaybe(currentOrders -> loadCrewTypesSource((List) currentOrders))
                .flatMapSingle(crewTypesResponse -> requestPreliminaryInfo(crewTypesResponse))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        info -> onPreliminaryInfoLoaded((OrderPreliminaryInfo) info),
                        error -> handleOrderError((Throwable) error)
                );
        disposables5.add(disposable);
    }

    /**
     * A scheduled order gets no preliminary cost (OrderManager.isCostCalculationEnabled).
     */
    private boolean isPreliminaryCostSkipped() {
        return OrderManager.getInstance().isOrderScheduled();
    }

    /**
     * A scheduled order, or one with the preliminary cost disabled, gets an empty info object
     * instead of a request, so the chain still reaches the order checks. The argument is not read.
     */
    private Single<OrderPreliminaryInfo> requestPreliminaryInfo(Object crewTypesResponse) {
        if (isPreliminaryCostSkipped()) {
            return Single.just(new OrderPreliminaryInfo());
        }
        if (OrderManager.getInstance().isPreliminaryCostEnabled()) {
            return OrderManager.getInstance().calculatePreliminaryInfo();
        }
        return Single.just(new OrderPreliminaryInfo());
    }

    private void onPaddingAnimationEnd(AnimationUtils3.AnimationCallback callback) {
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
     * Logs the failure and leaves the menu in a settled cost state instead of a loading one.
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

    /**
     * Closes the menu once the current zone has loaded.
     */
    private void requestDriverTrack() {
        Disposable sub = TimeManager.getInstance().loadCurrentZone().toMaybe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPanelUpdate, DebugLogger.getInstance()::logException);
        disposables.add(sub);
    }

    /**
     * Shows the work-in-progress overlay and sends the invoice. Either result hides the overlay
     * and opens a success or error dialog.
     */
    private void sendInvoiceRequest(ClientInvoice invoice) {
        showWorkInProgress();
        Disposable sub = PaymentManager.getInstance().requestInvoice(invoice)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showRequestSuccess, this::showRequestError);
        disposables.add(sub);
    }
    /**
     * Container of the current-location button. setupLocationButton assigns it during onStart
     * (through refreshScreen) and also hands it to the menu as the pre-order view.
     */
    private ConstraintLayout bottomLayout;

    /**
     * handler and hideRunnable are created by initHandler in onCreate. hideRunnable runs
     * onDelayedReset, which touch and drag handling post after 500 ms and cancel on a new touch.
     */
    private Handler handler;
    private Runnable hideRunnable;

    /**
     * Session-update stream from subscribeToOrderUpdates. cancelRetryAndPoll disposes it and
     * clears the field, so the next call can subscribe again.
     */
    private Disposable ordersSubscription;

    /**
     * Order-list polling from subscribeToOrders. disposeOrderSubscription, called in onPause,
     * disposes it.
     */
    private Disposable loadSubscription;

    private boolean isInitialized;

    /**
     * Set by onCrewsUpdated once crews have loaded. onResume and applySavedRoute geocode a stored
     * position only when it is set, or when isAllaLinVector() is true.
     */
    private boolean locationPending;

    /**
     * Shows the map once, 1000 ms later. onResume, onLocationFound and onLocationUpdated call it,
     * for example after onPause has hidden the map.
     */
    private void startPeriodicRefresh() {
        final Disposable refreshDisposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showMap, DebugLogger.getInstance()::logException);
        disposables.add(refreshDisposable);
    }

    /**
     * Maps a tapped marker to an index for setStopErrorIndex. For marker type -101 it is the last
     * point's index, or 0 with fewer than two points; 4 points give 3. For -103 the intermediate
     * points 1 to size-2 are compared by coordinates, and a match at i gives i-1; a match at 2
     * gives 1. Anything else, including no match, gives 0.
     */
    private int getCurrentPointIndex(MapMarkerDescriptor mapMarkerDescriptor) {
        if (mapMarkerDescriptor != null) {
            Integer position = mapMarkerDescriptor.getMarkerType();
            if (position != null) {
                final OrderManager orderManager = OrderManager.getInstance();
                if (position == -101) {
                    int numOfAddresses = orderManager.getOrderDraft().getPoints().size();
                    return numOfAddresses >= 2 ? numOfAddresses - 1 : 0;
                } else if (position == -103) {
                    final List<AddressBeforeCreating> addresses = orderManager.getOrderDraft().getPoints();
                    if (addresses != null && addresses.size() > 2) {
                        final int size = addresses.size() - 1;
                        for (int i = 1; i < size; ++i) {
                            final AddressBeforeCreating location = addresses.get(i);
                            if (location != null && GeoUtils.sameLatLng(new LatLng(location.getLatitude(), location.getLongitude()), mapMarkerDescriptor.getPosition())) {
                                return i - 1;
                            }
                        }
                    }
                }
            }

        }
        return 0;
    }

    /**
     * Runs two seconds after the location button's result: following resumes, crew types refresh
     * and the location state is read again.
     */
    private void resetLocationTracking() {
        isFollowingLocation = true;
        refreshCrewTypes();
        refreshLocationState();
    }

    /**
     * retryWhen handler. A network error is re-emitted 3000 ms later, which resubscribes the
     * source; any other error ends the stream. There is no limit on the number of retries.
     */
    private Publisher subscribeWithTimeout(final Flowable errors) throws Exception {
        return retryNetworkErrors(errors)
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Loads the order items only when a crew can be used. Otherwise an empty map lets the
     * order-list chain go on with no bundles.
     */
    private Single<Map<OrderBundle, List<JaldaToOrder>>> getJaldaToBundles() {
        if (OrderManager.getInstance().canUseCrew()) {
            return OrderManager.getInstance().loadOrderItems();
        } else {
            return Single.just(new HashMap<>());
        }
    }

    /**
     * Передаем {@link MotionEvent} контейнеру карты
     */
    private void forwardTouchEvent(final MotionEvent ev) {
        mapContainer.dispatchTouchEvent(ev);
    }


    /**
     * Stops the order-update stream and clears both fields so later calls start afresh. Many state
     * changes call it before restarting the lists.
     */
    private void cancelRetryAndPoll() {
        if (retryDisposable != null) {
            retryDisposable.dispose();
            retryDisposable = null;
        }

        if (ordersSubscription != null) {
            ordersSubscription.dispose();
            ordersSubscription = null;
        }
    }

    /**
     * The menu's single hidden crew type, or null when there is no menu. filterCrewsByType counts
     * only crews of this type.
     */
    private CrewType getHiddenCrewType() {
        if (mainMenuView != null) {
            return mainMenuView.getSingleHiddenCrewType();
        }

        return null;
    }

    /**
     * Result of the location button. Following pauses, order polling and the cost sync stop, and
     * the map draws default markers at the location. The drop-off point is cleared and the
     * location time renewed, the map geocodes the point, the location button is enabled again, and
     * after 2000 ms tracking resumes.
     */
    private void onLocationFound(final Location location) {
        isFollowingLocation = false;
        cancelRetryAndPoll();
        cancelLocationSubscription();

        MapServiceHelper.getInstance().cancelPending();
        MapServiceHelper.getInstance().setVisibleByDefault(true);
        if (pinView != null) {
            pinView.showCrewsRequest();
        }

        if (mapView != null) {
            mapView.markUserInteraction();
            mapView.drawDefaultMarkers(location);
        }

        OrderManager.getInstance().setDropoffPoint(null);
        LocationState.getInstance().updateTimestamp();

        final GeoPosition destination = new GeoPosition();
        destination.setLatitude(location.getLatitude());
        destination.setLongitude(location.getLongitude());

        if (mapView != null) {
            mapView.setNeedToAnimateAfterGeocoding(false);
            startPeriodicRefresh();
            mapView.onGeocodingFinished(destination);
        }

        updateCurrentLocationButton(true);

        new Handler().postDelayed(this::resetLocationTracking, 2000L);
    }

    /**
     * наводим заказ параметрами полученными при переходе по диплинку
     */
    private void handleIntentData(final Intent intent) {
        if (intent == null) {
            return;
        }

        final Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        // A contact picked for the order (request 422) is read off the main thread and its phone
        // applied on the main thread; a view link goes to the promo deep links.
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
            disposables.add(OrderManager.getInstance().parseDeepLinkAsync(uri)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::applyDeepLinkResult, DebugLogger.getInstance()::logException));
            return;
        }
        final Disposable deepLinkDisposable = Completable.fromAction(() -> PromoManager.getInstance().handleDeepLink(intent))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::clearPendingData, DebugLogger.getInstance()::logException);
        disposables.add(deepLinkDisposable);
    }

    /**
     * The picked contact (its phone, then the name after ContactInfoReader's mark): its phone goes to the order being
     * built and to the phone step that asked for it.
     */
    private void applyDeepLinkResult(final String contact) {
        OrderManager.getInstance().getOrderDraft().setContactPhone(contact.split("#\\*/\\*#")[0]);
        if (mainMenuView != null) {
            mainMenuView.reloadPhone();
        }
    }

    /**
     * Если есть реферальный код - запрашиваем по нему результат промокода
     */
    private void requestAddressIfNeeded() {
        // Sends the profile's referral code only when no promo token is saved and the client may
        // use referral codes. The client must also have neither used an invite code nor set its
        // own referral code, the code must be valid and the session open. A matching result shows
        // the snackbar through handleReferralOrPromo.
        if (!AuthManager.getInstance().hasAccessToken()) {
            return;
        }

        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return;
        }

        final String checkedPromoCode = PromoManager.getInstance().getSavedToken();
        final ReferralCode referralCode = AuthManager.getInstance().getProfile();
        final boolean isSessionClosed = AuthManager.getInstance().isSessionClosed();
        final boolean isReferralCodeAvailable = clientInfo.canUseReferralCodes();

        if ((checkedPromoCode == null || checkedPromoCode.isEmpty())
                && isReferralCodeAvailable
                && !clientInfo.isInviteReferralCodeUsed()
                && (clientInfo.getReferralCode() == null || clientInfo.getReferralCode().isEmpty())
                && referralCode != null
                && referralCode.isValid()
                && !isSessionClosed) {

            final Disposable referralSubscription = PromoManager.getInstance()
                    .getPromoResult(referralCode.getCode())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleReferralOrPromo, DebugLogger.getInstance()::logException);
            disposables.add(referralSubscription);
        }
    }

    private void disposeOrderSubscription() {
        if (loadSubscription != null) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
    }

    /**
     * Hides the floating panels with animation.
     */
    private void refreshMapSelection() {
        setPanelsVisibility(false);
    }

    /**
     * Callback of refreshLocationState's location request. With auto update on and no deep link
     * active, the map is shown again a second later and the departure moves to the new location.
     * initialLoadStarted is cleared in every case, so a later onResume may run the first lookup
     * again.
     */
    private void onLocationUpdated(final Location location) {
        if (MapServiceHelper.getInstance().isAutoUpdate()) {
            if (mainMenuView != null) {
                mainMenuView.postMainContainerUpdate(true);
            }

            if (!PromoManager.getInstance().isDeepLinkEnabled()) {
                startPeriodicRefresh();
                updateDepartureFromLocation(location);
            }
        }
        initialLoadStarted = false;
    }

    /**
     * Final error of the cost sync. Dragging the menu is turned off, the indeterminate cost state
     * ends and the menu views refresh.
     */
    private void onLoadError(final Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
        if (mainMenuView != null) {
            mainMenuView.setDraggingEnabled(false);
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.refreshMenuViews();
        }
    }

    /**
     * Reads the value of getServerTime() as an address id and clears the provider's cache. When
     * the id is positive and an order is linked but not active, that address loads and, after 1000
     * ms, becomes the last route point through onPositionChanged.
     */
    private void restoreSavedAddress() {
        final long id = SavedAddressesProvider.getInstance().getServerTime();
        SavedAddressesProvider.getInstance().clearCache();

        final boolean activeOrderExist = OrderManager.getInstance().isOrderLinked()
                && !OrderManager.getInstance().isActive();

        if (id > 0L && activeOrderExist) {
            final Disposable addressDisposable = SavedAddressesProvider.getInstance()
                    .getAddressById(id)
                    .subscribeOn(Schedulers.io())
                    .delay(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onPositionChanged, DebugLogger.getInstance()::logException);

            disposables.add(addressDisposable);
        }
    }

    /**
     * Moves to arrival selection on the map and sets the pin to point 1, the value
     * startArrivalEditing also uses. Stop editing uses point 2 instead.
     */
    private void selectArrivalByMap() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_ADDRESS);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.ARRIVAL);
            mapView.moveToCrewOrDeparture(PinType.ARRIVAL);
        }

        if (pinView != null) {
            pinView.setPoint(1);
        }
    }

    private void cancelLocationSubscription() {
        if (locationSubscription != null) {
            locationSubscription.dispose();
            locationSubscription = null;
        }
    }

    /**
     * Прячем индикатор загрузки и подписи
     */
    private void hideFirstPanelViews() {
        // Hides the shared overlay used by showWorkInProgress and showRouteTransportLoading.
        // errorView and firstHintText are the same views as progressShadow and progressTitleText,
        // and all four fields exist only after initProgressViews has run.
        errorView.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.GONE);
        firstHintText.setVisibility(View.GONE);
        messageTextView.setVisibility(View.GONE);
    }

    /**
     * Runs when the orders history closes. The menu returns to its first step (the bus step in bus
     * mode), the pin address collapses, the nearest-city check is scheduled and the screen view is
     * logged.
     */
    private void updateDisplayState() {
        if (mainMenuView != null) {
            if (CrewManager.getInstance().isBusesCrew()) {
                mainMenuView.setDisplayingType(OrderFlowStep.BUS_SELECTED);
            } else {
                mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
            }
            mainMenuView.onReadyToShow();
        }

        if (pinView != null && !pinView.isCollapsed()) {
            pinView.hideAddress(false);
        }

        scheduleRefresh(500L);
        trackMainScreen();
    }

    private void showOrderPanelContent() {
        if (mainMenuView != null) {
            mainMenuView.setBottomViewAnimated(true);
        }
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    /**
     * Подготавливаем {@link #bonusesLayout} для отображения
     */
    private void updateBonusesVisibility() {
        if (bonusesLayout != null) {
            final int visibility = (AuthManager.getInstance().hasAccessToken()) ? View.VISIBLE : View.GONE;
            bonusesLayout.setVisibility(visibility);
        }
    }

    /**
     * Настраиваем и отображаем кнопку с количеством бонусов
     */
    private void updateBonusesPanel() {
        // Rebuilds the bonus button. isCrewCallAllowed already requires a current client, so
        // clientInfo is non-null after that check.
        if (bonusesLayout == null) {
            return;
        }

        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        final boolean isBonusPanelAvailable = isCrewCallAllowed();

        if (!isBonusPanelAvailable) {
            AnimationUtils.animateVisibility(bonusesLayout, false, null);
            return;
        }

        AnimationUtils.animateVisibility(bonusesLayout, true, null);

        final View bonusButton = bonusesLayout.findViewById(R.id.bonuses_clickable);
        final TaxophoneSwitchView switchButton = bonusesLayout.findViewById(R.id.taxophone_checkbox_switch);
        final View backView = bonusesLayout.findViewById(R.id.bonuses_back);

        final double availableBonuses = clientInfo.getBonusBalance();
        final TextView bonusesTitle = bonusesLayout.findViewById(R.id.bonuses_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bonusesTitle.setFirstBaselineToTopHeight(0);
        }
        bonusButton.setOnClickListener(this::onBonusButtonClick);
        final PaymentManager paymentManager = PaymentManager.getInstance();
        // The switch is locked when a minimum balance applies and reaches the bonus balance. With
        // a minimum of 100, a balance of 80 or 100 locks it and a balance of 150 leaves it usable.
        // The locked state also removes the switch listener and connects the button to the
        // layout's end.
        if (clientInfo.isUseMinBalanceForUseBonus()
                && clientInfo.getMinBalanceForUseBonus() >= clientInfo.getBonusBalance()) {

            switchButton.setEnabled(false);
            switchButton.setClickable(false);
            backView.setEnabled(false);
            backView.setClickable(false);
            setBonusIconTint(false);
            switchButton.setOnCheckedChangeListener(null);
            if (clientInfo.isTaxophoneCanViewBalance()) {
                // getCurrency() supplies the format pattern for the balance. The title is hidden
                // when the client may not see its balance.
                bonusesTitle.setText(String.format(paymentManager.getCurrency(), availableBonuses));
                bonusesTitle.setVisibility(View.VISIBLE);
            } else {
                bonusesTitle.setText(null);
                bonusesTitle.setVisibility(View.GONE);
            }
            setBonusesLayoutConstraints(true);
        } else {
            switchButton.setEnabled(true);
            switchButton.setClickable(true);
            backView.setEnabled(true);
            backView.setClickable(true);
            setBonusIconTint(true);
            if (clientInfo.isTaxophoneCanViewBalance()) {
                bonusesTitle.setText(String.format(paymentManager.getCurrency(), availableBonuses));
                bonusesTitle.setVisibility(View.VISIBLE);
            } else {
                bonusesTitle.setText(null);
                bonusesTitle.setVisibility(View.GONE);
            }
            // The switch is on when bonuses are in use or a positive bonus sum is set. The
            // listener is attached after setChecked, so restoring the state does not toggle
            // bonuses.
            switchButton.setChecked(hasPaymentOptions());
            switchButton.setOnCheckedChangeListener(isChecked ->
                    applyBonusState(paymentManager, isChecked));
            setBonusesLayoutConstraints(false);
        }
    }

    /**
     * Must run before touch and pause handling: onPause and onMapDragStarted use handler and
     * hideRunnable without null checks.
     */
    private void initHandler() {
        handler = new Handler();
        hideRunnable = this::onDelayedReset;
    }

    /**
     * Вызывается через {@link #hideRunnable}
     */
    private void onDelayedReset() {
        // Posted 500 ms after a touch ends, and by onMapMoved. It brings the menu back, shows the
        // panels and ends the drag state, so the next drag collapses the menu again.
        mainMenuView.returnToMainAnimated();
        setPanelsVisibility(true);
        isRefreshing = false;
    }

    /**
     * Сбрасываем панель в первоначальное состояние
     */
    private void resetOrderPanel() {
        if (mainMenuView != null) {
            mainMenuView.resetPreOrderView();
        }
    }

    /**
     * Fallback when no device location is usable. The active city's coordinates are geocoded once
     * crews have loaded (locationPending) or when isAllaLinVector() is true. Missing or invalid
     * coordinates leave the map unchanged.
     */
    private void applySavedRoute() {
        final City addressInfo = VirtualServiceManager.getInstance().getActiveAddress();

        if (addressInfo == null) {
            return;
        }
        final City.Coordinates coordinates = addressInfo.getCoordinates();
        if (coordinates == null || !coordinates.isValid()) {
            return;
        }

        final GeoPosition geoPosition = new GeoPosition(coordinates.getLatitude(), coordinates.getLongitude());

        if (locationPending || isAllaLinVector()) {
            initialLoadDone = true;
            LocationState.getInstance().setActive(false);
            scheduleGeocodeFromPosition(geoPosition);
        }
    }

    /**
     * Active state uses the accent-tinted icon and the info text colour. Inactive state greys both
     * with the order-history header colour.
     */
    private void setBonusIconTint(final boolean isActive) {
        if (bonusesLayout != null) {
            final TextView bonusesTitle = bonusesLayout.findViewById(R.id.bonuses_title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                bonusesTitle.setFirstBaselineToTopHeight(0);
            }
            final ImageView bonusIcon = bonusesLayout.findViewById(R.id.bonus_icon);
            int textColor;
            if (isActive) {
                bonusIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus_main, R.color.accent));
                textColor = R.color.vtm_info_text_color;
            } else {
                textColor = R.color.order_history_header_text_color;
                bonusIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus_main, R.color.order_history_header_text_color));
            }
            bonusesTitle.setTextColor(ContextCompat.getColor(this, textColor));
        }
    }

    /**
     * Настраиваем переключалку типов
     */
    private void updateCrewTypesSwitch() {
        if (!AuthManager.getInstance().hasAccessToken()) {
            crewTypesSwitch.setVisibility(View.GONE);
            return;
        }

        final CrewManager crewManager = CrewManager.getInstance();
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        final boolean showSpec = crewManager.hasRegularTypes() && isJaldaToEnabled();
        final boolean showBus = clientInfo != null && clientInfo.isUseRouteTransport();
        // hasRegularTypes counts the special-transport types; the usual ones are the rest
        final boolean showUsual = !CollectionUtils.isEmptyList(crewManager.getSystemCrewTypes());

        // Without an access token the switch stays hidden. Otherwise it appears only with at least
        // two options: special and usual types without buses count 2 and show it, while usual
        // types alone count 1 and hide it.
        int options = 0;

        if (showSpec) {
            options++;
        }

        if (showBus) {
            options++;
        }

        if (showUsual) {
            options++;
        }

        if (options < 2) {
            crewTypesSwitch.setVisibility(View.GONE);

            return;
        }

        crewTypesSwitch.setSelection(currentCrewTypeMode());
        crewTypesSwitch.setShowSpec(showSpec);
        crewTypesSwitch.setShowBus(showBus);
        crewTypesSwitch.setShowUsual(showUsual);

        crewTypesSwitch.setVisibility(View.VISIBLE);
        crewTypesSwitch.onReadyToShow();
    }

    /**
     * Needs the layout set by initActivity. bonusesLayout is assigned here, and the bonus panel
     * methods read it later.
     */
    private void initBonusesButton() {
        bonusesLayout = findViewById(R.id.bonuses_button);
        final ImageView bonusIcon = bonusesLayout.findViewById(R.id.bonus_icon);
        bonusIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_bonus_main));
        final TextView bonusesSupTitle = bonusesLayout.findViewById(R.id.bonuses_sup_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bonusesSupTitle.setFirstBaselineToTopHeight(0);
        }
        bonusesSupTitle.setText(R.string.select_payment_options_bonus);
    }

    private void onReferralClicked(View view) {
        refreshMainScreen();
    }

    /**
     * Hides the overlay and opens the success dialog, with this activity listening to its buttons.
     */
    private void showRequestSuccess(Boolean aBoolean) throws Exception {
        hideFirstPanelViews();
        final InvoiceRequestDialog requestPaymentDialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.REQUEST_SUCCESS);
        requestPaymentDialog.setListener(this);
        requestPaymentDialog.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * ConstraintSet side 7 is END and side 6 is START. True joins the clickable's end to the
     * button's end with no margin. False joins it to the barrier's start with smallest_margin.
     */
    private void setBonusesLayoutConstraints(boolean addMargin) {
        int rightView, leftSide, margin;

        final ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(bonusesLayout);

        if (addMargin) {
            leftSide = 7;
            margin = 0;
            rightView = R.id.bonuses_button;
        } else {
            leftSide = 6;
            margin = (int) getResources().getDimension(R.dimen.smallest_margin);
            rightView = R.id.barrier;
        }

        constraintSet.connect(R.id.bonuses_clickable, 7, rightView, leftSide, margin);
        constraintSet.applyTo(bonusesLayout);
        bonusesLayout.requestLayout();
    }

    /**
     * Used when the crew manager has sub-crews. The menu shows the bus step, the map selects the
     * departure and the pin is hidden.
     */
    private void selectDepartureByMap() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.BUS_SELECTED);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
            mapView.moveToCrewOrDeparture(PinType.DEPARTURE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
            pinView.setVisibility(View.GONE);
        }
    }

    /**
     * Counts crews only when booking is available. With a single hidden crew type, only crews of
     * that type are counted, but the padding still follows the full list: 12 crews with 3 matching
     * show "3" with the micro_margin padding used for 10 or more. A missing list shows "0".
     */
    private void updateAvailableCrewsCount() {
        if (isBookingAvailable()) {
            final List<AssignedCrew> ordersList = OrderListManager.getInstance().getOrdersList();

            if (ordersList != null) {
                if (hasSingleBusCrewType()) {
                    final List<AssignedCrew> busCrews = filterCrewsByType(ordersList);
                    availableCrewsText.setText(String.valueOf(busCrews.size()));
                } else {
                    availableCrewsText.setText(String.valueOf(ordersList.size()));
                }

                final int padding = (ordersList.size() < 10)
                        ? (int) getResources().getDimension(R.dimen.smallest_margin)
                        : (int) getResources().getDimension(R.dimen.micro_margin);

                availableCrewsText.setPadding(padding, 0, padding, 0);
            } else {
                availableCrewsText.setText("0");
            }
        }
    }

    private void initCrewTypesSwitch() {
        crewTypesSwitch = findViewById(R.id.crew_types_switch);
        crewTypesSwitch.setListener(this);
    }

    /**
     * While the crew menu is open, the screen returns to departure selection and the menu updates.
     */
    private void onBonusesClick(final View bonusesButton) {
        if (isCrewMenuActive()) {
            clearMenuState();
        } else {
            if (isCrewMenuActive() && mainMenuView != null) {
                refreshMainScreen();
            }
        }
    }

    /**
     * A RequestRejectedException shows the NO_MAIL_ERROR state and other failures show
     * REQUEST_ERROR. The overlay hides first and the error is logged.
     */
    private void showRequestError(Throwable throwable) throws Exception {
        hideFirstPanelViews();
        final InvoiceRequestDialog.InvoiceRequestState requestState = (throwable instanceof PaymentRequestSender.RequestRejectedException) ? InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR : InvoiceRequestDialog.InvoiceRequestState.REQUEST_ERROR;
        final InvoiceRequestDialog errorDialog = new InvoiceRequestDialog(requestState);
        errorDialog.setListener(this);
        errorDialog.showSafely(getSupportFragmentManager(), null, this);
        DebugLogger.getInstance().logException(throwable);
    }

    private void moveMapToPoint(GeoPosition geoPosition) {
        if (mapView != null && geoPosition != null && geoPosition.hasCoordinates()) {
            mapView.moveMapToPoint(geoPosition, true);
        }
    }

    /**
     * ConstraintSet side 4 is BOTTOM, so the crews button's bottom margin becomes the given pixel
     * value, for example the crew-type offset. The change is applied only while booking is
     * available.
     */
    private void setCrewsButtonMargin(int marginId) {
        if (isBookingAvailable()) {
            final ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(mainLayout);
            constraintSet.setMargin(R.id.show_available_crews_button, 4, marginId);
            constraintSet.applyTo(mainLayout);
        }
    }

    private void setBottomLayoutMargin(final int margin) {
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomLayout.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = margin;
            bottomLayout.setLayoutParams(layoutParams);
            bottomLayout.requestLayout();
        }
    }

    /**
     * With pending tariffs, the preliminary route is shown instead of moving to the address.
     */
    private void updateMapForAddressType(PinType requiredAddress) {
        final GeoPosition[] pendingTarif = OrderManager.getInstance().getPendingTariffs();

        if (mapView != null) {
            if (pendingTarif != null && pendingTarif.length > 0) {
                mapView.showPreliminaryRoute();
            } else {
                mapView.moveToCrewOrDeparture(requiredAddress);
            }
        }
    }

    /**
     * actionButton comes from initViews, so that must run first. The button starts hidden and
     * returns to the main screen when clicked.
     */
    private void initReferralButton() {
        actionButton.setText(R.string.fragment_referral_code_checked_button);
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(this::onReferralClicked);
    }

    private Publisher subscribeWithTimeoutAndHandling(final Flowable flowable) throws Exception {
        return retryNetworkErrors(flowable)
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Only results of type "referral" or "promo" are acted on.
     */
    private void handleReferralOrPromo(final PromoStatus promoStatus) throws Exception {
        if (promoStatus != null && (promoStatus.getType().equals("referral") || promoStatus.getType().equals("promo"))) {
            AuthManager.getInstance().onAppPause();
            showCodeAppliedSnackbar();
            openReferralOrPromo(promoStatus.getType());
        }
    }

    /**
     * True only when the stored state has exactly one crew type and that type is hidden.
     * updateAvailableCrewsCount then counts only crews of that type.
     */
    private boolean hasSingleBusCrewType() {
        boolean hasBusType = false;

        final ClientCrewTypes storedState = CrewManager.getInstance().getStoredState();
        if (storedState != null) {
            final List<CrewType> crewTypes = storedState.getCrewTypes();
            if (crewTypes != null && crewTypes.size() == 1) {
                final CrewType crewType = crewTypes.get(0);
                hasBusType = crewType != null && crewType.isHide();
            }
        }

        return hasBusType;
    }

    private void resetToNothingSelected() {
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

    private void updateBottomLayoutVisibility() {
        if (bottomLayout != null) {
            // Hidden only when no crew menu is open, no route is being chosen and the route is not
            // empty. Hiding uses INVISIBLE, which keeps the space, when crew types can show, and
            // GONE otherwise. Example: a route is set and crew types can show, so the layout
            // becomes INVISIBLE.
            final boolean shouldBeHidden = !isCrewMenuActive() && !isRouteCalcActive() && !OrderManager.getInstance().isRouteEmpty();
            bottomLayout.setVisibility(shouldBeHidden ? (canShowCrewTypes() ? View.INVISIBLE : View.GONE) : View.VISIBLE);
        }
    }

    private View newsAvailableIcon;
    private View progressShadow;
    private TextView progressTitleText;
    /**
     * Keeps showErrorDialog to one dialog at a time. Both buttons and the dismiss listener clear
     * it.
     */
    private boolean errorDialogShown;
    /**
     * Crew dialog opened from a map marker. onCrewPicked dismisses it and onDialogDismissed clears
     * the field.
     */
    private SelectCrewDialog selectCrewDialog;
    private Disposable activeDisposable;
    /**
     * Work waiting for the first layout pass. The global layout listener posts it once and then
     * clears it.
     */
    private Runnable afterLayoutRunnable;
    /**
     * Together with pendingRunnable2, the 500 ms delayed preliminary cost request from
     * scheduleSubscribe. cancelPendingRunnable removes the post and clears both fields.
     */
    private Handler actionHandler;

    /**
     * Example: TRUE pushed at 0, 300 and 600 ms recentres the map once, at 1350 ms.
     */
    private void subscribeDebouncedUpdate() {
        Disposable disposable = debounceSubject.debounce(750L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(enabled -> restoreSelectedAddress((boolean) enabled));

        disposables.add(disposable);
    }

    /**
     * DeparturePointMapSetup builds the map view. A stored location with non-zero coordinates
     * becomes its first camera position. The container is emptied first because onNewIntent may
     * call this again after detachMapView.
     */
    private void initMapView() {
        mapView = new DeparturePointMapSetup().createMap(this, this);

        if (mapView != null) {
            if (hasCurrentRoute()) {
                Location lastLocation = LocationState.getInstance().getLocation();

                if (lastLocation != null && lastLocation.getLongitude() != 0.0 && lastLocation.getLatitude() != 0.0) {
                    mapView.setMapInitialPosition(new GeoPosition(lastLocation.getLatitude(), lastLocation.getLongitude()));
                }
            }

            FrameLayout mapContainer = findViewById(R.id.main_activity_map_view_container);

            mapContainer.removeAllViews();

            attachViewById(R.id.main_activity_map_view_container, mapView);

            mapView.onResumeMap();
        }
    }

    /**
     * Each client promo emission restarts order polling and marks the menu's selectable state for
     * a single reset in onMenuDataUpdated.
     */
    private void onDataLoaded(List<?> clientPromos) throws Exception {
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

    private boolean needsLocationPermission() {
        // The return groups as (request allowed and a location or storage grant missing) or images
        // missing. Example: on API 34 with the request not allowed and images granted it returns
        // false; with images missing it returns true whatever the rest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean fineLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean writeExternalStorageGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean readExternalStorageGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            // On API 33 and above this asks for READ_MEDIA_IMAGES, and a missing grant
            // makes the method return true even when isPermissionRequestAllowed() is false. Below
            // API 33 this flag is always true.
            boolean readExternalImagesGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;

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
     * Without a draft, the last known position is geocoded at once.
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

        AddressBeforeCreating departure = orderDraft.getFirstPoint();

        // Fall back to the last known position while no departure is set and the device location cannot be used
        if ((departure == null || departure.isEmptyAddress())
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? (!hasLocationPermission() || !LocationState.getInstance().isOnline()) && !MapServiceHelper.getInstance().isPositionLocked()
                : !LocationState.getInstance().isOnline() && !MapServiceHelper.getInstance().isPositionLocked())) {
            scheduleGeocodeFromPosition(lastPosition);
        }
    }

    /**
     * Registers a one-shot global layout listener. On the first layout it removes itself, marks
     * the layout ready, posts afterLayoutRunnable once on the main looper and passes the content
     * height to the menu. onStart adds a fresh listener each time it runs.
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

    /**
     * Map long presses are enabled only in the throttled state, which onMapLongPress also checks.
     */
    private void initMapListeners() {
        mapContainer = findViewById(R.id.main_activity_map_view_container);

        mapTouchableLayer.setListener(this);

        mapTouchableLayer.setMapUserInteractionEnabled(true);

        boolean isThrottled = StateRepository.getInstance().isThrottled();

        mapTouchableLayer.setLongPressable(isThrottled);
    }

    /**
     * Errors that shouldSuppressError accepts are retried; others end the stream. The 3000 ms limit bounds the wait.
     */
    private Publisher loadWithTimeout(Flowable source) throws Exception {
        return retryNetworkErrors(source).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Second step of scheduleGeocodeFromPosition, 300 ms after the first move. The map is moved to
     * the position again without animation and the menu leaves the geocoding state.
     */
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
     * Groups as (orders list enabled and active orders) or bundle access, so bundle access alone
     * is enough to show the orders panel.
     */
    private boolean isOrderActive() {
        OrderManager orderManager = OrderManager.getInstance();

        return orderManager.isOrdersListEnabled() && orderManager.hasActiveOrders() || hasBundlesAccess();
    }

    /**
     * Picks the first step. Sub-crews lead to the map selection of selectDepartureByMap; an
     * enabled pre-screen with no deep link and no active bundle leads to PRE_SCREEN; anything else
     * leads to NOTHING_SELECTED.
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

    /**
     * Resumes the map when needed, updates the crews count, enables the crews button and refreshes
     * the pin point.
     */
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

    /**
     * Booking needs the order setting and no bonus pricing. Many visibility rules in this class
     * depend on this result.
     */
    private boolean isBookingAvailable() {
        return OrderManager.getInstance().isBookingEnabled() && !isBonusPricingApplicable();
    }

    private void initMainMenu() {
        mainMenuView = new MainMenuView(this);

        mainMenuView.setNeedToMeasureView(true);

        mainMenuView.setListener(this);
    }

    private void onMenuDataUpdated(List<?> promos) throws Exception {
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

    /**
     * Sets the current bonus to the menu's computed maximum when payment options exist, then
     * redraws the bonus views.
     */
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
     * True when bonuses are available but not yet in use and not blocked, and the client is
     * registered with bonus payment enabled. onCrewTypeSelected then shows the bonus button.
     */
    private boolean canUseBonuses() {
        return PaymentManager.getInstance().getPaymentOptions().isBonusAvailable() && !PaymentManager.getInstance().getPaymentOptions().isUseBonus() && !PaymentManager.getInstance().isBonusBlocked() && OrderManager.getInstance().isClientRegistered()
                && OrderManager.getInstance().isBonusPaymentEnabled();
    }

    /**
     * Starts the pin on point 0. Tapping the pin runs onPinIdle, which shows the address when the
     * pin is collapsed.
     */
    private void initPinView() {
        pinView.setPoint(0);

        pinView.setOnClickListener(view -> onPinIdle());
    }

    private void onPanelUpdate(DriverTrack driverTrack) throws Exception {
        if (mainMenuView != null) {
            mainMenuView.onMenuClosed();
        }
    }

    /**
     * First step of updateDepartureFromLocation. After a pause (needsReload), on an enabled
     * pre-screen with the crew menu open, a collapsed pin shows the departure address once,
     * provided the address has a location.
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
     * Zeroes the menu's bonus while use-bonus is on, then turns use-bonus and cash-only off and
     * clears the bonus sum before redrawing.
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
     * Lets the map geocode the current position, then works in two main-thread steps: 300 ms later
     * the map moves to the position, and 300 ms after that the move is repeated and the menu
     * leaves the geocoding state, about 600 ms in all.
     */
    private void scheduleGeocodeFromPosition(GeoPosition position) {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);

            TimeUnit unit = TimeUnit.MILLISECONDS;

            Disposable geocodeDisposable = Completable.timer(300L, unit).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> moveMapToAddress(position)).delay(300L, unit)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(() -> onAddressSet(position), DebugLogger.getInstance()::logException);

            disposables.add(geocodeDisposable);
        }
    }

    private void updateOrdersButton() {
        orderPanel.setVisibility(isOrderActive() ? View.VISIBLE : View.GONE);

        setCounterText(getActiveOrdersCount(), ordersBadge);
    }

    /**
     * Decides whether the permissions may be requested. It returns false after a disabled request
     * that was already made, and false while a postponement runs for a client with a token.
     * Otherwise it returns true only for a client without a token or without a filled profile; a
     * token and a filled profile give false.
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

    /**
     * Runs late in onCreate. The overlay methods read these fields, so they need this to have run.
     * The overlay shadow and title are each stored in two fields.
     */
    private void initProgressViews() {
        errorView = progressShadow = findViewById(R.id.wait_progress_shadow);
        loadingProgressBar = findViewById(R.id.wait_progress_transfer_progress);
        firstHintText = progressTitleText = findViewById(R.id.wait_progress_transfer_progress_title);
        messageTextView = findViewById(R.id.wait_progress_transfer_progress_msg);
    }

    private void onAddressTextReceived(String text) throws Exception {
        if (mainMenuView != null) {
            mainMenuView.updateSearchResults();
        }
    }

    /**
     * Last step of updateDepartureFromLocation. A null point, meaning neither a recent departure
     * nor a new location, leaves the map untouched. isFirstAddress lets the map geocode a device
     * location.
     */
    private void applyGeocodedAddress(GeoPosition locationPoint, boolean isFirstAddress, Location location) throws Exception {
        if (locationPoint != null) {
            mapView.setCanGeocodeFromCurrentPosition(isFirstAddress);

            mapView.moveMapToPoint(locationPoint, true);

            if (location != null) {
                mapView.drawDefaultMarkers(location);
            }
        }
    }

    /**
     * Runs after a bundle order loads. It marks that no crew was found, returns to departure
     * selection, activates bundles and opens NorneRexActivity, then clears the bundle dirty flag
     * and locks the map.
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

    /**
     * Initial step choice in onCreate. With a location younger than five minutes, the menu goes to
     * the pre-screen or the first step and the map resumes; otherwise updateBottomState chooses.
     * It uses mainMenuView directly, so it runs after initMainMenu.
     */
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
     * Bus crews hide the pin. Otherwise, while an address is picked on the map outside bundles:
     * with address selection enabled, the pin is shown unless it is already visible or the map is
     * not ready; with it disabled, a visible pin is hidden. In every other state the pin is shown.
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

    /**
     * Gate for the bonus panel. It needs a current client without the callback disabled, an access
     * token, no active bundle, no route mode and no bus crews.
     */
    private boolean isCrewCallAllowed() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

        return client != null && !client.isDisableCallback() && AuthManager.getInstance().hasAccessToken() && !BundlesManager.getInstance().isActive() && !RouteManager.getInstance().isRouteMode() && !CrewManager.getInstance().isBusesCrew();
    }

    /**
     * Looks up views used by later init steps, so initPinView, initMapListeners and
     * initReferralButton need this to run first.
     */
    private void initViews() {
        currentLocationButton = findViewById(R.id.current_location_button_clickable);
        currentLocationImage = findViewById(R.id.current_location_button_image);
        mainLayout = findViewById(R.id.main_activity_view_group);
        mapTouchableLayer = findViewById(R.id.main_activity_map_touchable_layer);
        pinView = findViewById(R.id.pre_screen_position_pin);
        actionButton = findViewById(R.id.geocoding_finish);
        newsAvailableIcon = findViewById(R.id.taxi_company_news_available_icon);
    }

    private static SingleSource loadRoutesSource(RouteManager routeManager, List<?> reservations) throws Exception {
        return routeManager.loadRoutes();
    }

    private void closeOrderDialog() {
        if (activeDialog != null) activeDialog.dismiss();
    }

    private void closeOrderDialogAndReset() {
        closeOrderDialog();

        errorDialogShown = false;
    }

    /**
     * Selects the tapped stop and opens the stops list. A marker that is not a StopMarker is only
     * logged.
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
     * A newly selected service clears the order, addresses, routes and tile cache and rebuilds the
     * menu. The crews button shows only when booking is available, and the first step is chosen
     * again.
     */
    private void onCompanySettingsUpdated(Company settings) {
        if (settings != null) {
            OrderManager.getInstance().reset();
            OrderManager.getInstance().clearAddresses();
            updateAvailableCrewsCount();

            RouteManager.getInstance().clear();

            CacheableTileProvider.clearCache();

            if (mainMenuView != null) {
                mainMenuView.resetState();

                mainMenuView.clearContent();

                mainMenuView.refreshContent();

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

    /**
     * Every condition must hold: a token, booking, an active draft, no bundle, and a current crew
     * type that is neither partner nor delivery. Bonus pricing and cashless orders must also be
     * off.
     */
    private boolean canShowCrewTypes() {
        CrewType selectedCrewType = CrewManager.getInstance().getCurrentCrewType();

        return AuthManager.getInstance().hasAccessToken() && isBookingAvailable() && OrderManager.getInstance().getOrderDraft().isActive() && !BundlesManager.getInstance().isActive() && selectedCrewType != null && !selectedCrewType.isPartner() && !selectedCrewType.isDelivery() && !isBonusPricingApplicable() && !isCashlessOrderAllowed();
    }

    /**
     * True when bonuses are in use or a positive bonus sum is set. The bonus switch's checked
     * state follows this result.
     */
    private boolean hasPaymentOptions() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        return paymentOptions != null && (paymentOptions.isUseBonus() || paymentOptions.getEffectiveBonusSum() > 0.0);
    }

    private static MaybeSource loadStopsObservable(RouteManager routeManager, Integer value) throws Exception {
        return routeManager.loadStops().toMaybe().subscribeOn(Schedulers.io());
    }

    private void resetOrderFlag() {
        errorDialogShown = false;
    }

    /**
     * Ignored in route mode. Leaving bus crews for another type clears the bus route and updates
     * the pin. Example: the pair (bus id, -100) resolves -100 to the client's default type; when
     * that type is not a bus, the bus route is cleared.
     */
    private void onCrewChanged(Pair<Integer, Integer> crewPair) {
        if (crewPair != null && !RouteManager.getInstance().isRouteMode()) {
            ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

            CrewType previousCrew = CrewManager.getInstance().getCrewTypeById(crewPair.first.intValue());

            CrewType selectedCrew;

            // -100 stands for the client's default crew type
            if (crewPair.second.intValue() == -100) {
                selectedCrew = CrewManager.getInstance().getInfoCrew(client);
            } else {
                selectedCrew = CrewManager.getInstance().getCrewTypeById(crewPair.second.intValue());
            }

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
     * Only the departure step, the first step and the pre-screen follow the location; in other
     * steps the search filter is cleared and nothing moves. The stored departure wins while the
     * last location is recent; otherwise the given location is used and its time recorded.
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

            AddressBeforeCreating orderDeparturePoint = OrderManager.getInstance().getOrderDraft().getFirstPoint();

            GeoPosition locationPoint = null;
            boolean isFirstAddress = false;

            if (orderDeparturePoint != null && isWithinLocationDeadline()) {
                locationPoint = new GeoPosition(orderDeparturePoint);
            } else if (location != null) {
                locationPoint = new GeoPosition(location);

                LocationState.getInstance().updateTimestamp();

                isFirstAddress = true;
            }

            GeoPosition finalLocationPoint = locationPoint;

            boolean finalIsFirstAddress = isFirstAddress;

            TimeUnit unit = TimeUnit.MILLISECONDS;

            Disposable positionDisposable = Completable.timer(300L, unit).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> checkPinLocation(orderDeparturePoint)).delay(300L, unit)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(() -> applyGeocodedAddress(finalLocationPoint, finalIsFirstAddress, location), DebugLogger.getInstance()::logException);

            disposables.add(positionDisposable);
        }
    }

    /**
     * Shortcuts exist only for a registered client outside bundle mode. Otherwise any dynamic
     * shortcuts are removed.
     */
    private void updateShortcuts() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        if (OrderManager.getInstance().isClientRegistered() && !BundlesManager.getInstance().isActive()) {
            if (shortcutManager != null) {
                updateShortcuts2();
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

    private static MaybeSource loadLinesObservable(RouteManager routeManager, List<?> stops) throws Exception {
        return routeManager.loadLines().toMaybe().subscribeOn(Schedulers.io());
    }

    private void clearOrderFlag() {
        errorDialogShown = false;
    }

    private void resetOrderAndStop() {
        errorDialogShown = false;
        if (mainMenuView != null) {
            mainMenuView.resetTrip();
            mainMenuView.setBottomViewAnimated(true);
        }
    }

    /**
     * Only offer ids above zero are handled, and the dialog is shown only when the offer is found.
     */
    private void showSelectCrewDialog(int offerId) {
        if (offerId > 0) {
            selectCrewDialog = new SelectCrewDialog();
            selectCrewDialog.setListener(this);

            AssignedCrew offer = CrewOfferProvider.getInstance().getOfferById(offerId);

            if (offer != null) {
                selectCrewDialog.setSelectedCrew(offer);
                selectCrewDialog.show(getSupportFragmentManager(), "SELECT_CREW_DIALOG_TAG");
            }
        }
    }

    /**
     * Map moves select the departure on the first step and the pre-screen, and the arrival in
     * every other case, including when there is no menu.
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

    private void cancelPendingRunnable() {
        if (actionHandler != null && pendingRunnable2 != null) {
            actionHandler.removeCallbacks(pendingRunnable2);

            actionHandler = null;
            pendingRunnable2 = null;
        }
    }

    private static MaybeSource loadSchedulesObservable(RouteManager routeManager, List<?> workDayTypes) throws Exception {
        return routeManager.loadSchedules().toMaybe().subscribeOn(Schedulers.io());
    }

    private void clearPendingFlag() {
        hasPendingPayment = false;
    }
    private boolean formatBalances;
    private Handler geocodeHandler2;
    private Runnable geocodeRunnable2;
    private Runnable hideRunnable2;

    /**
     * Matches offers to the marker by their timeout value. Each matching offer opens its own
     * dialog.
     */
    private void showRoadEventDialogs(MapMarkerDescriptor markerDescriptor) {
        // Если по тапу на маркер получить тип маркера не удалось.
        if (markerDescriptor == null || markerDescriptor.getTimeoutMillis() == -1L) {
            return;
        }

        List<RoadEvent> offers = StateRepository.getInstance().getOffers();
        if (offers.isEmpty()) {
            return;
        }
        for (RoadEvent offer : offers) {
            if (offer == null) {
                continue;
            }
            if (offer.getTimeoutMillis() == markerDescriptor.getTimeoutMillis()) {
                // Покажем соответствующий дорожному событию диалог.
                RoadEventViewDialog dialog = new RoadEventViewDialog();
                dialog.setRoadEvent(offer);
                dialog.showSafely(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
            }
        }

    }

    /**
     * After a new intent, sets the first step when the menu has none and the family-access flag is
     * off.
     */
    private void restoreDisplayingType() {
        if (mainMenuView != null && mainMenuView.getDisplayingType() == null) {
            if (!hasActiveOrder()) {
                mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
            }
        }
    }

    /**
     * Attaches each cached promo on io. onRouteListLoaded receives the resulting list and discards
     * it.
     */
    private void loadCachedItems() {
        PromoManager promoManager = PromoManager.getInstance();
        List<PromoCode> items = promoManager.getPromos();
        if (items == null || items.isEmpty()) {
            return;
        }

        Disposable subscription = Flowable.just(items)
                .flatMap(page -> buildRouteRequests(promoManager, page))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> onRouteListLoaded((List) list), e -> DebugLogger.getInstance().logException((Throwable) e));

        disposables5.add(subscription);
    }

    private static void onRouteListLoaded(List ignored) throws Exception {
        // Method left intentionally empty
    }

    /**
     * Order matters: applyPendingRoute needs the loaded routes and stops to resolve its
     * suggestions. Then the overlay hides, the data check runs, the routes update and the map
     * shows stops and buses.
     */
    private void onTransportLoaded(RouteManager routeManager, List ignored) throws Exception {
        applyPendingRoute();
        hideTransportLoading();
        hideFirstPanelViews();
        checkTransportLoadError();
        routeManager.updateRoutes();
        showStopsBusesAddresses();
    }

    /**
     * Shows the load error message, and checkTransportLoadError may then turn route transport off.
     */
    private void onRouteLoadError(Throwable throwable) throws Exception {
        hideTransportLoading();
        hideFirstPanelViews();
        showLayoutMessageById(R.string.route_transport_load_error);
        checkTransportLoadError();
        DebugLogger.getInstance().logException(throwable);
    }

    private void openPaymentOptions(View view) {
        if (mainMenuView != null) {
            mainMenuView.switchToState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    /**
     * Switches the map back to main-screen crews and computes the indeterminate cost: it is on for
     * a scheduled order with at least one stop or a routable order. Example: a scheduled order
     * with 0 stops and no valid route gives false.
     */
    private void showMainScreenState() {
        if (mapView != null) {
            OrderManager.getInstance().copyStops();
            mapView.allowGeocoding();
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setMarkersDisplayingType(MapLayer.MAIN_SCREEN_CREWS);

            refreshMapIfNeeded();

            int stopPointsCount = OrderManager.getInstance().getOrderDraft().getStopCount();
            boolean hasValidRoute = OrderManager.getInstance().isOrderRoutable2();
            boolean isScheduledOrder = OrderManager.getInstance().isOrderScheduled();

            mainMenuView.setIndeterminateCostState(
                    isScheduledOrder && (stopPointsCount >= 1 || hasValidRoute)
            );

            mainMenuView.refreshMenuViews();
        }

        if (mainMenuView != null && mainMenuView.isAddressPanelShown()) {
            if (!pinView.isCollapsed()) {
                pinView.hideAddressWithCallback(true, this::onMenuRefresh);
            } else {
                mainMenuView.hideAddressPanel();

            }
        }

        if (pinView != null) {
            if (!MapSettings.getInstance().isAllowed(true)) {
                pinView.setPoint(4);
            } else {
                pinView.setNeedToShowTimeInPin(true);
            }
            pinView.refresh();
        }
        updatePinState2();

        AnimationUtils2.setVisibleAnimated(actionButton, false, null);
        if (!OrderManager.getInstance().isRouteEmpty()) {
            AnimationUtils2.setVisibleAnimated(pinView, false, null);
        }

        // An empty route brings the location layout in and then offsets it. With a route, the
        // layout slides out by the crew-type offset and turns INVISIBLE.
        if (OrderManager.getInstance().isRouteEmpty()) {
            AnimationUtils2.setVisibleAnimated(bottomLayout, true, this::updateLocationButton);
        } else {

            AnimationUtils2.slideOut(bottomLayout, computeCrewTypeOffset());
            bottomLayout.setVisibility(View.INVISIBLE);

        }

        setCrewsButtonMargin(computeCrewTypeOffset());

        refreshPinView2();

        MapServiceHelper.getInstance().setCityMode(false);

        boolean bookingAvailable = isBookingAvailable();

        if (bookingAvailable && !OrderManager.getInstance().isActive()) {
            AnimationUtils2.setVisibleAnimated(bottomPanel, true, null);
        }

        if (pendingPoint != null) {
            scheduleRefresh(1000L);
        }
    }

    /**
     * Makes the city the selected, forced and checked address of the service manager.
     */
    private void saveRoutePoint(City point) {
        if (point != null) {
            VirtualServiceManager.getInstance()
                    .markAddressChecks(point);

            VirtualServiceManager.getInstance()
                    .setSelectedAddress(point);

            VirtualServiceManager.getInstance()
                    .setForced(true);

            VirtualServiceManager.getInstance()
                    .markAddressSelected(point);
        }
    }

    /**
     * Searches every service for a city whose area contains the draft's departure. With several
     * matches the last one scanned wins, and a match goes to onCityChanged. It runs through
     * scheduleRefresh.
     */
    private void selectNearestPoint() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft == null) {
            return;
        }
        AddressBeforeCreating startPoint = orderDraft.getFirstPoint();
        if (startPoint == null) {
            return;
        }

        Location startLocation = new Location("");
        startLocation.setLatitude(startPoint.getLatitude());
        startLocation.setLongitude(startPoint.getLongitude());

        List<Company> companies = VirtualServiceManager.getInstance().getServices();
        City nearestPoint = null;

        for (Company company : companies) {
            if (company == null || company.getCities() == null) {
                continue;
            }
            for (City point : company.getCities()) {
                if (point == null) {
                    continue;
                }
                if (GeoUtils.isInsideCity(startLocation, point, true)) {
                    nearestPoint = point;
                }
            }

        }

        if (nearestPoint != null) {
            onCityChanged(nearestPoint);
        }

    }

    /**
     * Both fine and coarse location must be granted on API 23 and above; older versions grant
     * permissions at install.
     */
    private boolean hasLocationPermission2() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            hasPermission = fineLocation && coarseLocation;
        }

        return hasPermission;
    }

    private static SingleSource fetchGpayPayment(String query, GpayTransaction token) throws Exception {
        return PaymentManager.getInstance().fetchPaymentOptionsAsync(query);
    }

    private void startPositionUpdates() {
        if (AuthManager.getInstance().hasAccessToken()) {
            // Count updates are throttled to 500 ms and delivered on the scheduler from AndroidSchedulers
            // before the news icon is touched. Without a token, only the news icon is
            // hidden.
            Disposable newsIconSubscription = HistoryRepository.getInstance()
                    .getCountObservable()
                    .debounce(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(count -> setNewsIconVisible((int) count), DebugLogger.getInstance()::logException);
            disposables5.add(newsIconSubscription);
        } else {
            newsAvailableIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a snackbar when the type id differs from the last one seen, except in transport mode
     * or with an active order, then remembers the current type. onResume also records the type, so
     * changes made on other screens show no snackbar.
     */
    private void onCrewTypeChanged(CrewType crewType) {
        if (crewType != null && !RouteManager.getInstance().isTransportMode()
                && !OrderManager.getInstance().isActive()) {
            if (selectedCrewType != null && !selectedCrewType.getTypeId().equals(crewType.getTypeId())) {
                showCrewTypeChangedSnackbar(mainLayout);
            }
        }
        selectedCrewType = CrewManager.getInstance().getCurrentCrewType();
    }

    /**
     * True when the current client's name is not empty. The invoice methods check this before
     * sending.
     */
    private boolean hasStoredValue() {
        ClientInfoRepository repository = ClientInfoRepository.getInstance();
        return !TextUtils.isEmpty(repository.getCurrentClientName());
    }

    /**
     * Sets the loaded address as the last route point, resumes the map and shows the pin only
     * while the route is empty.
     */
    private void onPositionChanged(HistoryAddress address) throws Exception {
        if (address == null) return;

        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        if (draft == null) return;

        draft.setLastPoint(new AddressBeforeCreating(address));

        if (mapView != null) {
            mapView.onResumeMap();
        }

        if (mainMenuView != null) {
            mainMenuView.onReadyToShow();
            AnimationUtils2.setVisibleAnimated(
                    pinView, OrderManager.getInstance().isRouteEmpty(), null
            );
        }
    }

    private static SingleSource createOrderAsync(PaymentRecord paymentRecord) throws Exception {
        return OrderManager.getInstance().createOrderAsync()
                .subscribeOn(Schedulers.io());
    }

    private final CompositeDisposable disposables5 = new CompositeDisposable();

    /**
     * Centres the map on the active city's map centre when it has coordinates, and on the current
     * position otherwise. The flag is not read.
     */
    private void restoreSelectedAddress(boolean canAnimate) {
        City selected = VirtualServiceManager.getInstance().getActiveAddress();
        if (selected != null && selected.getMapCenter() != null && selected.getMapCenter().hasCoordinates()) {
            GeoPosition position = new GeoPosition(selected.getMapCenter().getLatitude(), selected.getMapCenter().getLongitude());
            moveMapToPoint(position);
        } else {
            GeoPosition current = LocationState.getInstance().getCurrentPosition();
            if (current != null) {
                moveMapToPoint(current);
            }
        }
    }

    /**
     * Colours the orders badge background with the accent colour.
     */
    private void updateRequirementsBadge() {
        GradientDrawable shape = (GradientDrawable) ContextCompat.getDrawable(this, R.drawable.requirements_count_background);

        if (shape != null) {
            int accentColor = ContextCompat.getColor(this, R.color.accent);

            shape.setColor(accentColor);
            ordersBadge.setBackground(shape);
            ordersBadge.postInvalidate();
        }
    }

    /**
     * Startup check. With the flag TRUE, both objects valid and status Ok, only the app version is
     * checked. Both valid but any other status leads to the network error dialog. Either one
     * invalid returns silently. With the flag FALSE or null the network error dialog shows.
     */
    private void checkOrderRequirements(JsonDataObject mailEntity, ContactInfoHolder userProfile, Boolean shouldCheckRequirements) {
        boolean propsVisible = ValidationStatus.isValid(mailEntity);
        boolean summaryVisible = ValidationStatus.isValid(userProfile);

        if (shouldCheckRequirements != null && shouldCheckRequirements) {
            if (propsVisible && summaryVisible) {
                if (mailEntity.getWorkStatus() == JsonDataObject.WorkStatus.Ok) {
                    if (!SessionManager.getInstance().isAppVersionSupported(getApplicationContext())) {
                        showDeprecatedVersionDialog();
                    }
                    return;
                }
            } else {
                return;
            }
        }

        showNetworkErrorDialog(this);
    }

    private void refreshPin() {
        if (pinView != null) {
            pinView.refresh();
        }
    }

    /**
     * Runs in doOnSuccess on the main thread, so a throw here becomes the chain's error for
     * handleOrderError2. Code 135 saves the response and refreshes the map, then throws unless
     * data is null. Codes 140 and 122 show the insufficient-funds dialog, with a first flag of
     * true or false, and throw a rejection. Code 112 shows the cannot-cancel dialog and throws.
     * Other codes pass on to the payment check.
     */
    private void handleOrderResponse(OrderForCreatingResponse entry) throws Exception {
        toggleProgressDialog(false, null);

        if (entry.code == 135) {
            OrderManager.getInstance().saveCreateOrderResponse(entry);

            if (mapView != null) {
                mapView.onResumeMap();
            }

            if (entry.data == null || entry.data.getRouteInfo() == null) {
                if (entry.data == null) {
                    return;
                }

                throw new OrderForCreatingResponse.OrderCreatingException(entry.data.message);
            }

            throw new OrderForCreatingResponse.OrderCreatingException(
                    entry.data.message,
                    entry.data
            );
        }

        if (entry.code == 140) {
            showInsufficientFundsDialog(true, hasActiveClient(), false, createFundsCallback());
            throw new OrderForCreatingResponse.OrderRejectedException();
        }

        if (entry.code == 122) {
            showInsufficientFundsDialog(false, hasActiveClient(), false, createFundsCallback());
            throw new OrderForCreatingResponse.OrderRejectedException();
        }

        if (entry.code == 112) {
            showCannotCancelOrderDialog();
            throw new OrderForCreatingResponse.OrderConflictException();
        }
    }

    /**
     * The map stays unlocked only when no other city was found: no near city, no active city, or
     * the same id. Example: active city 5 and near city 7 lock the map.
     */
    private void refreshNearestPoint(boolean forceUpdate) {
        OrderManager.getInstance().clearDraft();

        City lastLocation = VirtualServiceManager.getInstance().getActiveAddress();
        AddressBeforeCreating user = OrderManager.getInstance().getFirstAddress();

        if (user == null || user.isEmptyAddress()) {
            return;
        }

        City nearPoint = LocationState.getInstance().findPointForLocation(user, true);
        if (nearPoint != null) {
            onCityChanged(nearPoint);
        }

        if (mapView != null) {
            boolean isRoute = nearPoint == null
                    || lastLocation == null
                    || nearPoint.getId() == lastLocation.getId();

            mapView.setMapLocked(!isRoute);
            mapView.allowGeocoding();
            mapView.onResumeMap();
        }
    }

    private void switchToPreScreen() {

        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.PRE_SCREEN);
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
     * True when a device location is stored.
     */
    private boolean hasCurrentRoute() {
        return LocationState.getInstance().getLocation() != null;
    }

    /**
     * Reads the push handler's family-access flag. When it is set, dispatchOrderState and
     * onNewIntent clear the push data.
     */
    private boolean hasActiveOrder() {
        PushNotificationHandler handler = PushNotificationHandler.getInstance();
        return handler.isFamilyAccessOpened();
    }

    private void refreshPinView2() {
        pinView.refresh();
    }

    /**
     * Errors accepted by shouldSuppressError are retried and others end the stream, then the
     * stream has a 3000 ms operator applied.
     */
    private Publisher withLoadTimeout(Flowable flow) throws Exception {
        return retryNetworkErrors(flow)
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * While formatBalances is false, showPaymentOptions is only stored in hideRunnable2. Otherwise
     * the payment step is toggled on or off.
     */
    private void togglePaymentDisplay() {
        if (!formatBalances) {
            hideRunnable2 = this::showPaymentOptions;
            return;
        }

        if (mainMenuView != null) {
            if (mainMenuView.getDisplayingType() == OrderFlowStep.SELECTING_PAYMENT_OPTIONS) {
                mainMenuView.resetPreOrderView();
            } else {
                mainMenuView.switchToState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    /**
     * Marks the stop under a tapped marker for editing. Both positions go through
     * MathUtils.round(…, 6) before an exact comparison, and a match at index i stores i-1; for
     * example, index 2 stores 1. A marker with a zero latitude or longitude is ignored.
     */
    private void removeRoutePoint(MapMarkerDescriptor markerDescriptor) {
        if (markerDescriptor == null || markerDescriptor.getPosition() == null) {
            return;
        }

        if (markerDescriptor.getPosition().latitude == 0.0 || markerDescriptor.getPosition().longitude == 0.0) {
            return; // Если координаты 0-е ничего не делаем.
        }

        LatLng distinctPosition = new LatLng(
                MathUtils.round(markerDescriptor.getPosition().latitude, 6),
                MathUtils.round(markerDescriptor.getPosition().longitude, 6)

        );

        List<AddressBeforeCreating> stops = OrderManager.getInstance().getStopsList();
        if (stops == null || stops.isEmpty()) {
            return;
        }

        int size = stops.size();

        for (int index = 0; index < size; index++) {
            AddressBeforeCreating stop = stops.get(index);
            if (stop == null) {
                continue;
            }

            AddressBeforeCreating formatterStop = new AddressBeforeCreating(stop);
            formatterStop.setLatitude(MathUtils.round(formatterStop.getLatitude(), 6));
            formatterStop.setLongitude(MathUtils.round(formatterStop.getLongitude(), 6));

            if (distinctPosition.longitude == formatterStop.getLongitude() &&
                    distinctPosition.latitude == formatterStop.getLatitude()) {
                OrderManager.getInstance().setStopErrorIndex(index - 1);
                return;
            }

        }
    }

    /**
     * Drops the promo cache when a token is saved but the client no longer has an invite referral
     * code.
     */
    private void checkClientInfo() {
        ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        ClientInfo clientInfo = clientInfoRepository.getCurrentClient();

        if (clientInfo != null) {
            String existingToken = PromoManager.getInstance().getSavedToken();
            String newToken = clientInfo.getInviteReferralCode();
            if ((newToken == null || newToken.isEmpty()) && existingToken != null && !existingToken.isEmpty()) {
                PromoManager.getInstance().clearCache();
            }
        }
    }

    private void refreshPinAfterGeocode() {
        AnimationUtils2.setVisibleAnimated(
                pinView,
                OrderManager.getInstance().isRouteEmpty(), null
        );
    }

    /**
     * Last step of createOrder. It checks the order's payment and retries network errors every
     * 3000 ms; the response argument only orders the steps.
     */
    private SingleSource createOrderObservable(PaymentManager paymentManager, OrderForCreatingResponse orderForCreatingResponse) throws Exception {
        return paymentManager.checkOrderPayment()
                .retryWhen(this::withLoadTimeout)
                .subscribeOn(Schedulers.io());
    }

    private void logError5(Throwable throwable) {
        DebugLogger.getInstance().logException(throwable);
    }

    private void switchToArrivalScreen() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_ADDRESS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.ARRIVAL);
            mapView.moveToCrewOrDeparture(PinType.ARRIVAL);
        }
        if (pinView != null) {
            pinView.setPoint(2);
        }

    }

    /**
     * Only with a token: a client without route transport, or loaded data with no stops and no
     * routes, turns route transport off and shows the load error.
     */
    private void checkTransportLoadError() {
        if (AuthManager.getInstance().hasAccessToken()) {
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            if (clientInfo == null || !clientInfo.isUseRouteTransport()) {
                disableRouteTransport();
                showLayoutMessageById(R.string.route_transport_load_error);
            }

            RouteManager manager = RouteManager.getInstance();

            List<Stop> stops = manager.getStops();
            List<Route> routes = manager.getRoutes();

            if ((stops == null || stops.isEmpty()) &&
                    (routes == null || routes.isEmpty())) {
                disableRouteTransport();
                showLayoutMessageById(R.string.route_transport_load_error);
            }
        }
    }

    /**
     * True for one map provider constant. onResume and applySavedRoute treat it like loaded crews
     * when deciding to geocode.
     */
    private boolean isAllaLinVector() {
        MapSettings manager = MapSettings.getInstance();
        MapSettings.MapProvider provider = manager.getMapProvider();
        return provider == MapSettings.MapProvider.DOUBLE_GIS_VECTOR;
    }

    private void updatePinState3() {
        if (isCrewMenuActive()) {
            if (pinView != null) {
                pinView.showProgress();
            }
        } else {
            if (isCrewMenuActive()) {
                if (pinView != null) {
                    pinView.hideAddressWithCallback(false, this::refreshPinAfterGeocode);
                }
            }
        }
    }

    private void resetMainMenuVisibility() {
        if (mainMenuView != null) {
            mainMenuView.setBottomViewAnimated(true);
        }
    }

    /**
     * Shows the text between the first and last "^^^"; for example, "attr error ^^^Wrong value^^^"
     * shows "Wrong value". A second call while the dialog is open is ignored.
     */
    private void showErrorDialog(String message) {
        if (!errorDialogShown) {
            errorDialogShown = true;

            // Текст ошибки находится между маркерами "^^^".
            int startIndex = message.indexOf("^^^");
            int endIndex = message.lastIndexOf("^^^");

            String formattedMessage = message.substring(startIndex + 3, endIndex);

            AppDialogFragment.Builder builder = new AppDialogFragment.Builder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessage(formattedMessage)
                    .setFirstButton(R.string.sp_transport_attr_error_pos_btn, this::resetOrderAndStop)
                    .setSecondButton(R.string.app_error_dialog_btn, this::resetOrderFlag)
                    .setOnDismissListener(this::clearOrderFlag)
                    .setCancelable(false);

            builder.show(AppDialogFragment.Builder.randomTag());
        }
    }

    /**
     * Filter of onOrdersStart. When the id equals the current transport id, the screen is
     * refreshed from cached data and false stops the chain. A different id returns true and goes
     * on to load stops, lines and schedules.
     */
    private boolean handleTransportChange(int transportId) {
        RouteManager manager = RouteManager.getInstance();
        boolean isCurrentTransport = transportId == manager.getCurrentTransportId();

        if (isCurrentTransport) {

            subscribeToOrders();

            manager.clearPending();
            applyPendingRoute();

            manager.updateRoutes();
            hideFirstPanelViews();
            checkTransportLoadError();

            hideTransportLoading();
            showStopsBusesAddresses();
        }

        return !isCurrentTransport;
    }

    private boolean isYandexMap() {
        MapSettings mapSettings = MapSettings.getInstance();
        MapSettings.MapProvider mapProvider = mapSettings.getMapProvider();
        return mapProvider == MapSettings.MapProvider.YANDEX;
    }

    private void resetGeocodeState() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.cancelWaitingForTime();

        geocodeHandler2 = null;
        geocodeRunnable2 = null;
    }

    private void cancelCrewSelection() {
        if (mainMenuView != null) {
            mainMenuView.resetPreOrderView();
        }
    }

    /**
     * Uses the shared overlay with a one-line, start-aligned title, unlike the two-line centred
     * transport message.
     */
    private void showWorkInProgress() {
        firstHintText.setLines(1);
        firstHintText.setGravity(Gravity.START);
        firstHintText.setText(R.string.work_in_progress_title);
        messageTextView.setText(R.string.work_in_progress_msg);
        errorView.setBackgroundResource(R.color.funds_filling_shadow_color);
        errorView.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        firstHintText.setVisibility(View.VISIBLE);
        messageTextView.setVisibility(View.VISIBLE);
    }

    /**
     * When the list manager's crew mode is 1, map animators stop, shared crews are cleared and a
     * crew is marked selected before the marker dialog opens.
     */
    private void clearPendingState() {
        if (OrderListManager.getInstance().getCrewMode() == 1) {
            if (mapView != null) {
                mapView.cancelAnimators();
            }
            OrderListManager.getInstance().clearShared();
            CrewManager.getInstance().setCrewSelected(true);
        }
    }

    private static Publisher buildRouteRequests(PromoManager promoManager, List<PromoCode> routeUuids) throws Exception {
        // Each uuid is processed on the scheduler from Schedulers and passed through attachPromo, then
        // collected into one list.
        return Flowable.fromIterable(routeUuids).subscribeOn(
                        Schedulers.io())
                .map(promoManager::attachPromo)
                .toList().toFlowable();
    }

    private void refreshAfterPinLoaded() {
        if (pinView.isCollapsed()) {
            refreshPinView2();
            pinView.showAddress(this::resetGeocodeState);
        }
    }

    /**
     * Success end of createOrder. It resets arrival and selection state, dismisses a marker crew
     * dialog, syncs the last order id, locks the map, closes requirements and opens the crew
     * selection with callbacks that animate the menu back or reset the pre-order view. The
     * progress dialog closes last.
     */
    private void onCrewPicked(Boolean showSelectCrewActivity) throws Exception {
        OrderManager.getInstance().setNoCrewFound(true);
        mainMenuView.setBottomViewAnimated(true);
        OrderManager.getInstance().setDriverArrived(false);

        if (selectCrewDialog != null) {
            selectCrewDialog.dismiss();
        }

        syncOrderId();
        OrderManager.getInstance().clearSelectedCrew();
        trackCreateOrderClick();
        OrderListManager.getInstance().setFromCache(true);

        if (mapView != null) {
            mapView.setMapLocked(true);
        }

        if (mainMenuView != null) {
            mainMenuView.closeRequirements();
        }

        SelectCrewActivity.startWithCallbacks(this, this::resetMainMenuVisibility, this::cancelCrewSelection);
        toggleProgressDialog(false, null);
    }

    private void showRouteTransportLoading() {
        firstHintText.setLines(2);
        firstHintText.setGravity(Gravity.CENTER);
        firstHintText.setText(R.string.route_transport_load_msg);
        messageTextView.setText(null);
        errorView.setBackgroundResource(R.color.route_transport_shadow_color);
        errorView.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        firstHintText.setVisibility(View.VISIBLE);
        messageTextView.setVisibility(View.VISIBLE);
    }

    private void cancelRouteRequest() {
        if (heightSubscription != null) {
            heightSubscription.dispose();
            heightSubscription = null;
        }
    }

    private static void doNothing2() throws Exception {
        // Method left intentionally empty
    }

    /**
     * Keeps the server's route suggestions for applyPendingRoute and selects buses on the switch.
     */
    private void onRouteInfoReceived(OrderForCreatingResponse.OrderCreatingException exception) {
        routeInfo = exception.getErrorData().getRouteInfo();
        crewTypesSwitch.selectBus();
    }

    private void updatePinAfterLoad() {
        if (pinView.isCollapsed()) {
            refreshPinView2();
            pinView.showAddress(this::resetGeocodeStateAfterPin);
        }
    }

    /**
     * Entry point for a confirmed order: a progress dialog shows, the uuid is reset and automatic
     * crew choice turned off, then createOrder runs.
     */
    private void startOrderCreation() {
        toggleProgressDialog(true, getString(R.string.progress_dialog_create_order));

        OrderManager.getInstance().resetOrderUuid();
        OrderManager.getInstance().setAutoSelectCrew(false);

        createOrder();
    }

    private void scheduleMenuReset() {
        // The menu is reset to NOTHING_SELECTED after a 1000 ms timer, with the result delivered
        // on the scheduler from AndroidSchedulers. City mode is turned off at once, before the timer fires.
        Disposable refreshSubscription = Completable
                .timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetMainMenuState, DebugLogger.getInstance()::logException);

        disposables5.add(refreshSubscription);

        MapServiceHelper.getInstance().setCityMode(false);
    }

    private void resetMainMenuState() throws Exception {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
            mainMenuView.onReadyToShow();
        }
    }

    private void resetGeocodeStateAfterPin() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.cancelWaitingForTime();

        geocodeHandler2 = null;
        geocodeRunnable2 = null;
    }

    /**
     * Runs 1750 ms after a crew-menu touch ends. The pin refreshes when the route is empty or a
     * drag left pendingRefresh set.
     */
    private void refreshIfPending() {
        if (OrderManager.getInstance().isRouteEmpty() || pendingRefresh) {
            pendingRefresh = false;
            refreshPinView2();
        }
    }
    /**
     * Together with cancelRunnable, the delayed selectNearestPoint post from scheduleRefresh. Each
     * new call and onDestroy remove the waiting post.
     */
    private Handler cancelHandler;
    private Runnable cancelRunnable;

    /**
     * Error end of createOrder. A creating exception with route suggestions opens the route
     * dialog, whose choices select buses or create the order again. Other creating exceptions open
     * the attribute dialog, which allows creation when the request state permits it. Every error
     * is logged and the progress dialog closes.
     */
    private void handleOrderError2(Throwable throwable) throws Exception {
        if (activeDialog != null && activeDialog.isShown()) {
            activeDialog.dismiss();
        }

        if (throwable instanceof OrderForCreatingResponse.OrderCreatingException) {
            OrderForCreatingResponse.OrderCreatingException creatingException = (OrderForCreatingResponse.OrderCreatingException) throwable;
            if (creatingException.getErrorData() != null && creatingException.getErrorData().getRouteInfo() != null &&
                    !CollectionUtils.isEmptyList(creatingException.getErrorData().getRouteInfo().getRouteSuggests())) {
                showRouteErrorDialog(creatingException.getErrorData(), () -> onRouteInfoReceived(creatingException), this::startOrderCreation, null);
            } else {
                OrderDraft draft = OrderManager.getInstance().getRequestState();
                boolean canCreateOrder = draft != null && draft.getCanCreateOrder();
                showAttributeValueErrorDialog(throwable.getMessage(), canCreateOrder, false, this.createOrderChecksCallback());
            }
        }

        DebugLogger.getInstance().logException(throwable);
        toggleProgressDialog(false, null);
    }

    private void clearMenuState() {
        showDepartureSelection();
        MainMenuView mainMenuView = this.mainMenuView;
        if (mainMenuView != null) {
            mainMenuView.onOrderUpdated();
        }
    }

    /**
     * Duration -1 is Snackbar.LENGTH_SHORT. The action opens the payment options.
     */
    private void showCodeAppliedSnackbar() {
        Snackbar snackbar = Snackbar.make(mainLayout, R.string.code_applied_success_msg, -1);
        snackbar.setAction(R.string.code_applied_action_msg, (view) -> {
            openPaymentOptions(view);
        });
        snackbar.show();
    }

    /**
     * Visibility values 0 and 4 are VISIBLE and INVISIBLE. The button starts disabled until
     * refreshPinAndButton enables it.
     */
    private void initCrewsViews() {
        this.bottomPanel = findViewById(R.id.show_available_crews_button);
        this.bottomPanel.setEnabled(false);
        this.bottomPanel.setVisibility(this.canShowCrewTypes() ? 0 : 4);
        this.availableCrewsText = findViewById(R.id.crews_count);
        findViewById(R.id.crews_clickable).setOnClickListener((view) -> {
            this.onCrewsClicked(view);
        });
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_crews, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.crews_img)).setImageDrawable(drawable);
    }

    private void restorePinVisibility() {
        if (pinView != null && !pinView.isCollapsed()) {
            this.pinView.hideAddress(false);
        }
    }

    private void finishGeocode() {
        this.pinView.setGeocodeInProgress(false);
        this.pinView.refresh();
        this.pinView.cancelWaitingForTime();
        geocodeHandler2 = null;
        geocodeRunnable2 = null;
    }

    /**
     * Opens the guides screen only when pages exist and guides are enabled, stopping the map's
     * refresh timer first.
     */
    private void showGuidesIfNeeded() {
        if (!WebContentHelper.getInstance().hasPages() || !WebContentHelper.getInstance().isEnabled()) {
            return;
        }

        synchronized (MainActivity.class) {
            if (mapView != null) {
                mapView.stopRefreshTimer();
            }
            GuidesActivity.start(this, true);
            Analytics.getInstance().logRideRated();
        }
    }

    private void cancelPendingCallback() {
        if (this.pendingHandler != null && this.pendingRunnable != null) {
            this.pendingHandler.removeCallbacks(this.pendingRunnable);
            this.pendingHandler = null;
            this.pendingRunnable = null;
        }
    }

    /**
     * The city change was declined: another confirmation may be shown.
     */
    private void clearBusyFlag() {
        busy = false;
    }

    private void showConfirmationDialog(City city) {
        // The flag is set only after the null check, so a missing city leaves later
        // confirmations possible.
        if (!this.busy) {
            City current = VirtualServiceManager.getInstance().getActiveAddress();
            if (city == null || current == null) {
                return;
            }
            this.busy = true;

            new AppDialogFragment.Builder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessage(CityChangeMessage.build(current.getName(), city.getName()))
                    .setFirstButton(android.R.string.yes, () -> {
                        clearBusyFlag();
                        refreshNearestPoint(true);
                    })
                    .setSecondButton(android.R.string.no, this::clearBusyFlag)
                    .setCancelable(false)
                    .show(AppDialogFragment.Builder.randomTag());
        }
    }

    /**
     * Part of onStart. It applies the current step again, shows the pin address when a departure
     * exists and the crew menu is open, attaches the menu if needed and rebuilds the orders, crews
     * and location buttons; the last of these assigns bottomLayout.
     */
    private void refreshScreen() {
        onDisplayingTypeChanged(mainMenuView.getDisplayingType());
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        if (OrderManager.getInstance().getOrderDraft().getFirstPoint() != null && this.isCrewMenuActive()) {
            if (OrderManager.getInstance().getOrderDraft().getFirstPoint() != null && this.isCrewMenuActive()) {
                this.pinView.showAddress(null);
            }
        } else {
            this.pinView.hideAddressWithCallback(false, null);
        }

        if (!ViewCompat.isAttachedToWindow(this.mainMenuView)) {
            attachViewById(R.id.main_activity_view_container, this.mainMenuView);
        }

        this.setupOrdersButton();
        this.initCrewsViews();
        this.updateOrdersButton();
        this.setupLocationButton();
        provider.setDisplayType(null);
        provider.setBundleOptions(null);
    }

    /**
     * Starts crew selection in the menu. If the crew menu is then open, the pin address collapses
     * 250 ms later.
     */
    private void onCrewsClicked(View view) {
        if (this.mainMenuView != null && this.canShowCrewTypes()) {
            this.mainMenuView.onCrewSelectionStart();
            if (this.isCrewMenuActive()) {
                (new Handler()).postDelayed(this::restorePinVisibility, 250L);
            }
        }
    }

    private void onPinIdle() {
        if (this.pinView.isCollapsed()) {
            this.pinView.showAddress(this::finishGeocode);
        }
    }

    private void refreshAll() throws Exception {
        this.refreshCrewTypes();
        this.updateCrewTypesSwitch();
        this.updateBonusesPanel();
    }

    /**
     * Starts the screen as an internal launch without intent flags.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        launchedExternally = false;
        context.startActivity(intent);
    }

    /**
     * Assigns bottomLayout. setPanelsVisibility and the touch handlers use it, so they need
     * onStart to have run.
     */
    private void setupLocationButton() {
        this.bottomLayout = findViewById(R.id.find_current_location_button);
        this.mainMenuView.setPreOrderView(this.bottomLayout);
        this.bottomLayout.setVisibility(View.VISIBLE);
        this.currentLocationButton.setOnClickListener((view) -> {
            this.onLocationClicked(view);
        });
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        this.currentLocationImage.setImageDrawable(drawable);
    }

    /**
     * Stops automatic navigation, vibrates for 25 ms, lets the map geocode the device location and
     * requests a location handled by onLocationFound. The pin collapses and the button stays
     * disabled until the result arrives.
     */
    private void onLocationClicked(View view) {
        LocationState.getInstance().blockAutoNavigation();
        Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(25L);
        }
        if (this.mapView != null) {
            this.mapView.setCanGeocodeFromCurrentPosition(true);
        }

        this.requestLocation(this.createLocationFoundCallback(), true);
        if (this.pinView != null && !this.pinView.isCollapsed()) {
            this.pinView.hideAddress(true);
        }

        this.updateCurrentLocationButton(false);
        if (this.mainMenuView != null) {
            this.mainMenuView.postMainContainerUpdate(true);
        }
    }

    private void updateCrewType() {
        onCrewTypeChanged(CrewManager.getInstance().getCurrentCrewType());
    }

    private static void logError2(Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
    }

    /**
     * 8388611 is Gravity.START. An open drawer closes first, then an open submenu returns to the
     * main screen. Otherwise pending route info is dropped and the base back handling runs.
     */
    private void handleBack() {
        if (this.drawerLayout != null && this.drawerLayout.isDrawerOpen(8388611)) {
            this.closeDrawer();
        } else if (this.mainMenuView != null && this.mainMenuView.hasOpenSubMenu()) {
            this.refreshMainScreen();
        } else {
            routeInfo = null;
            super.onBackPressed();
        }

    }

    /**
     * Debounces the nearest-city check by removing any earlier post. Example: calls at 0 and 300
     * ms with 500 ms run it once, at 800 ms.
     */
    private void scheduleRefresh(long delay) {
        if (this.cancelHandler != null && this.cancelRunnable != null) {
            this.cancelHandler.removeCallbacks(this.cancelRunnable);
        }

        this.cancelHandler = new Handler();
        this.cancelRunnable = this::selectNearestPoint;
        this.cancelHandler.postDelayed(this.cancelRunnable, delay);
    }

    /**
     * Needs both the map and the menu. The map returns to departure selection, the menu to the
     * first step and the pin to point 0.
     */
    private void selectDepartureAddress() {
        if (this.mapView != null && this.mainMenuView != null) {
            this.mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
            this.mapView.moveToCrewOrDeparture(PinType.DEPARTURE);
            this.mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
            this.pinView.setPoint(0);
        }
    }

    private void onOrdersClicked(View view) {
        Analytics.getInstance().refreshOrdersCounter();
        CurrentOrdersActivity.start(this, getOrderListType());
    }

    private void clearPinState() {
        this.pinView.refresh();
    }

    /**
     * Suppressed errors are retried with a 3000 ms delay; others end the call.
     * applyOrderTimeout has the same body.
     */
    private Publisher applyRequestTimeout(Flowable errors) throws Exception {
        return retryNetworkErrors(errors).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the order checks and passes their Boolean result to onSelectionToggled.
     */
    private void observeOnlineState() {
        this.runOrderChecks(this::onSelectionToggled);
    }

    /**
     * Wallet payment result. The card info is stored even without a token, but the crew selection
     * starts only with a non-empty token.
     */
    private void handlePaymentResult(Intent intent) {
        this.mainMenuView.setBottomViewAnimated(true);
        OrderManager.getInstance().setNoCrewFound(true);
        PaymentData paymentData = PaymentData.getFromIntent(intent);
        String token = this.extractToken(paymentData);
        PaymentManager.getInstance().getPaymentOptions().setGpayCardInfo(this.parseCardInfo(paymentData));
        if (paymentData != null && !TextUtils.isEmpty(token)) {
            PaymentManager.getInstance().getPaymentOptions().setGpayToken(token);
            OrderManager.getInstance().setDriverArrived(false);
            this.showSelectCrew();
        }
    }

    /**
     * The title may be at most the screen width divided by 2.75; for example, 1080 px gives 392
     * px.
     */
    private void setupOrdersButton() {
        this.orderPanel = this.findViewById(R.id.orders_button);
        findViewById(R.id.orders_clickable).setOnClickListener((view) -> {
            this.onOrdersClicked(view);
        });
        this.ordersBadge = findViewById(R.id.orders_count);
        updateRequirementsBadge();
        TextView titleView = findViewById(R.id.orders_title);
        titleView.setMaxWidth((int) (DisplayUtils.getScreenWidth() / 2.75));
        titleView.setText(R.string.orders_button_title);
    }

    /**
     * The bundle response argument is not used. The order items are reloaded and run on the
     * io scheduler.
     */
    private static SingleSource fetchBundleResponse(OrderManager provider, CreateOrderBundleResponse bundleResponse) throws Exception {
        return provider.loadOrderItems().subscribeOn(Schedulers.io());
    }

    /**
     * Posted 2000 ms after a deep-link start. It shows the departure on the pin when the crew menu
     * is open and orders are restricted.
     */
    private void resetPinIfNeeded() {
        if (this.isCrewMenuActive() && OrderManager.getInstance().isOrderRestricted() && OrderManager.getInstance().getFirstAddress() != null) {
            pinView.showAddress(this::clearPinState);
        }
    }

    private void updateOrdersListSize(List items) throws Exception {
        if (items != null && !items.isEmpty()) {
            this.ordersListSize = items.size();
        } else {
            this.ordersListSize = 0;
        }

    }

    /**
     * The message shows only while the screen is resumed. The menu's animation is turned back on
     * in either case.
     */
    private void showCreateOrderError() {
        this.mainMenuView.setBottomViewAnimated(true);
        if (this.isScreenResumed()) {
            this.showViewMessageById(this.mainLayout, R.string.available_crews_status_create_order_error_message, true);
        }

    }

    /**
     * The card display name is read once and passed as the payment-options query.
     */
    private void createOrder() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String token = paymentManager.getCardDisplayName(this);
        // In order: the GPay transaction becomes a payment, payment options are loaded, and the
        // order response is handled. The order is then created and the result is delivered on the
        // main-thread scheduler. Any failure goes to handleOrderError2.
        Disposable disposable = paymentManager.getGpayTransactionFlow()
                .flatMap((transaction) -> (SingleSource<PaymentRecord>) fetchGpayPayment(token, transaction))
                .flatMap(record -> (SingleSource<OrderForCreatingResponse>) createOrderAsync(record))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSuccess(this::handleOrderResponse)
                .flatMap((response) -> (SingleSource<Boolean>) this.createOrderObservable(paymentManager, response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewPicked, this::handleOrderError2);
        this.disposables5.add(disposable);
    }

    private void updateShortcuts2() {
        // Shortcuts are rebuilt only for a linked order, and never in special-transport mode.
        // Recent addresses load on the io scheduler and the results are applied on the main-thread
        // scheduler.
        if (OrderManager.getInstance().isOrderLinked() && !OrderManager.getInstance().isActive()) {
            ShortcutManager shortcutManager = (ShortcutManager) this.getSystemService(ShortcutManager.class);
            List shortcuts = new ArrayList();
            Disposable disposable = SavedAddressesProvider.getInstance().getRecentAddresses()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((items) -> this.updateShortcuts(shortcuts, shortcutManager, items), DebugLogger.getInstance()::logException);
            this.disposables5.add(disposable);
        }
    }

    private static SingleSource fetchAddressBundle(OrderManager orderManager, Map orderItems) throws Exception {
        return orderManager.loadBundleItems(orderManager.getOrderBundleId()).subscribeOn(Schedulers.io());
    }

    private void clearPinSelection() {
        pinView.refresh();
    }

    private Publisher applyOrderTimeout(Flowable errors) throws Exception {
        return retryNetworkErrors(errors).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Suggestions whose route is not loaded are skipped, and a back-way suggestion becomes a
     * backward RouteSelection. The first selection is chosen. Source and destination stops are set
     * when their ids are non-null, non-zero and known. routeInfo is cleared at the end in every
     * case, so a suggestion is applied at most once.
     */
    private void applyPendingRoute() {
        if (routeInfo != null) {
            RouteManager routeManager = RouteManager.getInstance();
            List<RouteSuggest> routeSuggests = routeInfo.getRouteSuggests();
            if (!CollectionUtils.isEmptyList(routeSuggests)) {
                List<RouteSelection> routeSelections = new ArrayList<>();

                for (RouteSuggest routeSuggest : routeSuggests) {
                    long routeId = routeSuggest.getRouteId();
                    boolean isBackWay = routeSuggest.isBackWay();
                    Route route = routeManager.getRoute(routeId);
                    if (route != null) {
                        boolean forward = !isBackWay;
                        RouteSelection selection = new RouteSelection(route, forward);
                        routeSelections.add(selection);
                    }
                }

                routeManager.setRouteSelections(routeSelections);
                if (!CollectionUtils.isEmptyList(routeSelections)) {
                    routeManager.selectRoute(routeSelections.get(0).getRoute());
                    MainMenuView menuView = this.mainMenuView;
                    if (menuView != null) {
                        menuView.resetSelectable();
                    }
                }
            }

            Long sourceStopId = routeInfo.getSourceStopId();
            if (sourceStopId != null && sourceStopId != 0) {
                Stop stop = routeManager.getStop(sourceStopId);
                if (stop != null) {
                    routeManager.setSourceStop(stop);
                }
            }

            Long destStopId = routeInfo.getDestStopId();
            if (destStopId != null && destStopId != 0) {
                Stop stop = routeManager.getStop(destStopId);
                if (stop != null) {
                    routeManager.setDestinationStop(stop);
                }
            }
        }

        routeInfo = null;
    }

    /**
     * Marks an external launch, so onNewIntent resets the menu to its first step.
     */
    public static void startFromShortcut(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        launchedExternally = true;
        context.startActivity(intent);
    }

    private void scheduleMapRefresh() {
        this.pendingHandler = new Handler();
        this.pendingRunnable = this::refreshMap;
        this.pendingHandler.postDelayed(this.pendingRunnable, 150L);
    }

    private void resetDisplayState2() {
        this.mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
        this.mainMenuView.onReadyToShow();
        this.mainMenuView.setBottomViewAnimated(true);
    }

    private void onMenuShown() {
        if (this.mainMenuView != null) {
            this.mainMenuView.resetPreOrderView();
        }
    }

    private SingleSource fetchOrderBundles(List orders) throws Exception {
        return this.getJaldaToBundles().subscribeOn(Schedulers.io());
    }

    private void trackCrewGroupSelect() {
        Analytics.getInstance().logCustomEvent("on_auction_crewgroup_select", new Bundle());
    }

    /**
     * Stores the route suggestions statically before starting, since no instance may exist yet.
     * onResume then selects buses.
     */
    public static void startWithRoute(Context context, RouteInfo info) {
        routeInfo = info;
        launchedExternally = true;
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * Referral handling after start, for an authorized client. A code equal to the client's own
     * referral code, ignoring case, calls onSessionExpired and stops. Otherwise, with an invite
     * link or code and referral use allowed (or promo codes allowed while promos are off), the
     * pending invite code, or else the invite code, is sent 3000 ms later unless it equals the
     * saved token. Example: saved "A" and invite "B" send "B".
     */
    private void checkActiveOrderAddress() {
        AuthManager auth = AuthManager.getInstance();
        PromoManager promo = PromoManager.getInstance();
        if (!auth.isAuthorized()) {
            return;
        }

        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return;
        }

        String code = PromoManager.getInstance().getSavedToken();
        if (code == null || code.isEmpty()) {
            code = auth.getInviteCode();
        }

        String codeOnce = ClientInfoRepository.getInstance().getCurrentClient().getReferralCode();
        if (code != null && !code.isEmpty() && codeOnce != null && !codeOnce.isEmpty() && code.equalsIgnoreCase(codeOnce)) {
            auth.onSessionExpired();
            return;
        }

        boolean isActive = client.canUseReferralCodes();
        boolean connGroup = client.canUsePromoCodes();
        boolean check = promo.isPromoEnabled();
        if (!(auth.hasInviteLink() || auth.getInviteCode() != null && !auth.getInviteCode().isEmpty()) || !(isActive || connGroup && !check)) {
            return;
        }

        // The pending code is used only when it is non-null and non-empty. In every other case the
        // invite code is used.
        String overrideCode = auth.getPendingInviteCode() == null || auth.getPendingInviteCode().isEmpty() ? auth.getInviteCode() : auth.getPendingInviteCode();
        String defCode = PromoManager.getInstance().getSavedToken();
        if (overrideCode != null && !overrideCode.isEmpty() && !overrideCode.equals(defCode)) {
            auth.markCodeApplying();

            // The load waits 3000 ms on a timer, runs on the io scheduler, and delivers its result
            // on the main-thread scheduler.
            Disposable disposable = Observable.timer(3000L, TimeUnit.MILLISECONDS)
                    .flatMap((tick) -> promo.getPromoResult(overrideCode).toObservable())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((result) -> this.onCodeApplied(auth, overrideCode, (PromoStatus) result), DebugLogger.getInstance()::logException);
            this.disposables5.add(disposable);
        }
    }

    /**
     * Success end of submitOrder. The menu resets 1000 ms later, the orders button and list
     * refresh, and the bundle order flow starts.
     */
    private void onOrdersLoaded(List bundleItems) throws Exception {
        if (this.mainMenuView != null) {
            (new Handler()).postDelayed(this::resetDisplayState2, 1000L);
        }
        this.updateOrdersButton();
        this.mainMenuView.refreshOrders();
        startNewOrder();
    }

    private void onMenuRefresh() {
        this.mainMenuView.refreshContent();
    }

    private void updateOrdersMapSize(Map orderBundles) throws Exception {
        if (orderBundles != null && !orderBundles.isEmpty()) {
            this.ordersMapSize = orderBundles.size();
        } else {
            this.ordersMapSize = 0;
        }

    }

    /**
     * Logs opens of "referral" and "promo" results. Other kinds and empty codes are ignored.
     */
    private void openReferralOrPromo(String code) {
        if (code != null && !code.isEmpty()) {
            if (code.equals("referral")) {
                Analytics.getInstance().logReferralOpened();
            } else if (code.equals("promo")) {
                Analytics.getInstance().logPromoOpened();
            }

        }
    }

    /**
     * Checks for guides one second after onStart or a new intent.
     */
    private void scheduleGuides() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::showGuidesIfNeeded, 1000L);
    }

    /**
     * Applies an order update from the request state, then moves the menu by the first flag that
     * is set. A crew-type update whose type has requirements goes to requirements; a pre-order
     * update goes to the time step when notified; the other updates go to NOTHING_SELECTED. The
     * pending order is cleared afterwards.
     */
    private void onOrderStateChanged(OrderDraft request) {
        if (this.mainMenuView != null) {
            this.restoreOrderDraft(request);
            MainMenuView menuView = this.mainMenuView;
            OrderScreenState state;
            if (request.hasCrewTypeUpdate()) {
                CrewType currentCrewType = CrewManager.getInstance().getCrewTypeById(request.getCrewTypeId());
                List<Requirement> sorted = RequirementsManager.getInstance().getSortedCopies(currentCrewType);
                if (sorted != null && !sorted.isEmpty()) {
                    menuView = this.mainMenuView;
                    if (menuView != null) {
                        state = OrderScreenState.SELECTING_REQUIREMENTS;
                        menuView.onCrewGroupSelected(state);
                    }
                }
            } else if (request.hasPreOrderUpdate()) {
                if (OrderManager.getInstance().isOrderNotified()) {
                    menuView = this.mainMenuView;
                    if (menuView != null) {
                        state = OrderScreenState.SELECTING_PRE_ORDER_TIME;
                        menuView.onCrewGroupSelected(state);
                    }
                } else {
                    menuView = this.mainMenuView;
                    if (menuView != null) {
                        state = OrderScreenState.NOTHING_SELECTED;
                        menuView.onCrewGroupSelected(state);
                    }
                }
            } else if (request.hasAddressUpdate()) {
                menuView = this.mainMenuView;
                if (menuView != null) {
                    state = OrderScreenState.NOTHING_SELECTED;
                    menuView.onCrewGroupSelected(state);
                }
            } else if (request.hasPaymentUpdate()) {
                menuView = this.mainMenuView;
                if (menuView != null) {
                    state = OrderScreenState.NOTHING_SELECTED;
                    menuView.onCrewGroupSelected(state);
                }
            } else if (request.hasCommentUpdate()) {
                menuView = this.mainMenuView;
                if (menuView != null) {
                    state = OrderScreenState.NOTHING_SELECTED;
                    menuView.onCrewGroupSelected(state);
                }
            } else if (request.hasRequirementsUpdate()) {
                menuView = this.mainMenuView;
                if (menuView != null) {
                    state = OrderScreenState.NOTHING_SELECTED;
                    menuView.onCrewGroupSelected(state);
                }
            }

            OrderManager.getInstance().clearPendingOrder();
        }
    }

    /**
     * Matches the error message: "special transport unavailable" shows the retry alert and resets
     * the trip, a message starting with "attr error" shows its marked text, and anything else the
     * generic error.
     */
    private void handleLoadError(Throwable throwable) throws Exception {
        if (throwable.getMessage() != null && throwable.getMessage().equals("special transport unavailable")) {
            this.showTransportUnavailableAlert();
            this.mainMenuView.resetTrip();
            this.mainMenuView.setBottomViewAnimated(true);
        } else if (throwable.getMessage() != null && throwable.getMessage().startsWith("attr error")) {
            this.showErrorDialog(throwable.getMessage());
        } else {
            this.showCreateOrderError();
        }

    }

    private void updateLocationButton() {
        AnimationUtils2.animateOffset(this.bottomLayout, this.computeCrewTypeOffset());
    }

    /**
     * Bundle items force the panel to show; otherwise it shows when the two stored sizes add up to
     * more than zero.
     */
    private void updateOrdersBadge(Map orderBundles) throws Exception {
        int size = this.ordersListSize + this.ordersMapSize;
        if (OrderManager.getInstance().getBundleItemCount() > 0) {
            this.orderPanel.setVisibility(View.VISIBLE);
        } else {
            this.orderPanel.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        }

        this.setCounterText(size, this.ordersBadge);
    }

    private void trackCreateOrderClick() {
        Analytics.getInstance().logCustomEvent("on_create_order_btn_click", new Bundle());
    }

    /**
     * Needs authorization, active orders or special crew types, and no active order, and no new
     * stream starts while one exists. Only completion of the session updates triggers refreshAll,
     * which refreshes crew types, the switch and the bonus panel.
     */
    private void subscribeToOrderUpdates() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return;
        }

        if (!OrderListManager.getInstance().hasActiveOrders() && !CrewManager.getInstance().hasSpecialTypes()) {
            return;
        }

        if (OrderManager.getInstance().isActive()) {
            return;
        }

        if (this.ordersSubscription == null) {
            this.ordersSubscription = AuthManager.getInstance().getSessionUpdates().ignoreElements()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::refreshAll, MainActivity::logError2);
            this.disposables5.add(this.ordersSubscription);
        }
    }

    private void dispatchOrderState() {
        OrderDraft request = OrderManager.getInstance().getRequestState();
        if (this.hasActiveOrder()) {
            PushNotificationHandler.getInstance().setData(null);
            PushNotificationHandler.getInstance().setEventType(null);
            this.togglePaymentDisplay();
        } else if (request != null && !request.isHandled()) {
            this.onOrderStateChanged(request);
        } else {
            this.checkActiveOrderAddress();
        }
    }

    private static final int ANIMATION_DURATION = 250;
    /**
     * Result code that exitApp returns before finishing.
     */
    private static final int EXIT_ACTIVITY_CODE = 1;
    /**
     * Five minutes, or 300000 ms: a location 2 minutes old passes isWithinLocationDeadline, one 6
     * minutes old does not.
     */
    private static final long LOCATION_DEADLINE_MS = 5 * 60 * 1000L;

    private View mainScreenContainer;
    private Button crewsButton;
    private Runnable pendingRunnable2;
    /**
     * Gates the 500 ms delayed menu reset after a touch ends or is cancelled.
     */
    private boolean orderAllowed = false;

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

    /**
     * Example: false dims the parent to 0.65 alpha and makes the parent clickable, so taps land
     * there instead of on the button; true restores alpha 1.
     */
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

    private Publisher withTimeout(Flowable flowable) throws Exception {
        // Errors for which shouldSuppressError returns true are retried; any other error ends the
        // stream. The rest of the flowable is then bounded by a 3000 ms timeout.
        return retryNetworkErrors(flowable).delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs once, for an authorized client in the throttled state. The items load first, with
     * network errors retried every 3000 ms; then the offers stream into onStateLoaded, which marks
     * the repository ready and redraws the map.
     */
    private void subscribeToCache() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return;
        }
        StateRepository repository = StateRepository.getInstance();
        if (!repository.isThrottled()) {
            return;
        }
        if (cacheSubscription == null) {
            // The initial load is sent through withTimeout and then followed by the repository's
            // change stream. Work runs on the io scheduler, and results are delivered on the main-thread
            // scheduler before onStateLoaded touches the map.
            Disposable subscription = cacheSubscription = repository.fetchItems().ignoreElement()
                    .retryWhen(flowable -> withTimeout(flowable))
                    .subscribeOn(Schedulers.io())
                    .andThen(repository.observeOffers())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(roadEvents -> onStateLoaded(roadEvents), DebugLogger.getInstance()::logException);
            disposables5.add(subscription);
        }
    }

    private void onStateLoaded(List roadEvents) throws Exception {
        StateRepository.getInstance().setReady(true);
        if (mapView != null) {
            mapView.update();
        }
    }

    /**
     * Starts order polling for an authorized client with polling enabled. Each list's size becomes
     * ordersListSize, its bundles become ordersMapSize, and the badge shows their sum. Network
     * errors retry after 3000 ms. onResume and onDataLoaded call it, and onPause disposes it.
     */
    private void subscribeToOrders() {
        OrderManager orderManager = OrderManager.getInstance();
        if (!AuthManager.getInstance().isAuthorized()) {
            return;
        }
        if (!orderManager.isOrdersPollingEnabled()) {
            return;
        }

        // The order list goes through two separately scheduled stages, each with its own timeout
        // operator. Sizes are recorded after each stage. The badge is updated only on the main-thread
        // scheduler.
        Disposable subscription = loadSubscription = orderManager.observeOrders()
                .subscribeOn(Schedulers.io())
                .retryWhen(flowable -> applyRequestTimeout(flowable))
                .doOnNext(orders -> updateOrdersListSize(orders))
                .subscribeOn(Schedulers.io())
                .retryWhen(flowable -> applyOrderTimeout(flowable))
                .flatMapSingle(orders -> fetchOrderBundles(orders))
                .doOnNext(orderBundles -> updateOrdersMapSize((Map) orderBundles))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orderBundles -> updateOrdersBadge((Map) orderBundles), error -> logError5((Throwable) error));
        disposables5.add(subscription);
    }

    private void trackMainScreen() {
        Analytics.getInstance().logScreenView(this, ActivityNames.mainActivity, getClass(), new Bundle());
    }

    /**
     * Map keys linking the three startup sources to handleStartupResult.
     */
    private static final String KEY_CU = "customization";
    private static final String KEY_TA = "taxiCompanyTimestamped";
    private static final String KEY_SE = "serverTimeCheckSucceed";

    /**
     * Opens the exit screen, returns EXIT_ACTIVITY_CODE to the caller and finishes.
     */
    public void exitApp() {
        startExitActivity();
        setResult(EXIT_ACTIVITY_CODE);
        finish();
    }

    private void bindMainMenu() {
        MainMenuView view = mainMenuView;
        if (view != null) {
            view.setListener(this);
        }
    }

    private static HashMap buildStartupParams(JsonDataObject customization,
                                               ContactInfoHolder taxiCompanyTimestamped, Boolean serverTimeCheckSucceed) throws Exception {
        HashMap params = new HashMap<>();
        params.put(KEY_CU, customization);
        params.put(KEY_TA, taxiCompanyTimestamped);
        params.put(KEY_SE, serverTimeCheckSucceed);
        return params;
    }

    private void handleStartupResult(HashMap startupParams) throws Exception {
        JsonDataObject customization = (JsonDataObject) startupParams.get(KEY_CU);
        ContactInfoHolder taxiCompanyTimestamped = (ContactInfoHolder) startupParams.get(KEY_TA);
        Boolean serverTimeCheckSucceed = (Boolean) startupParams.get(KEY_SE);

        checkOrderRequirements(customization, taxiCompanyTimestamped, serverTimeCheckSucceed);
    }

    private void subscribeToClientInfo() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Client info is loaded first, then the order form is loaded from it on the io scheduler.
        // Views are reset on the main-thread scheduler only if the chain completes; errors are only logged.
        Disposable disposable = ClientInfoRepository.getInstance().loadClientInfos()
                .flatMapCompletable(clientInfo -> reloadPaymentMethods(paymentManager, clientInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> refreshPaymentAndClient(),
                        DebugLogger.getInstance()::logException);
        disposables5.add(disposable);
    }

    /**
     * Requests the preliminary cost 500 ms after onCreate. recalculateCost cancels this post
     * before making its own request.
     */
    private void scheduleSubscribe() {
        actionHandler = new Handler();
        Runnable runnable = pendingRunnable2 = () -> subscribeToPreliminaryInfo();
        actionHandler.postDelayed(runnable, 500L);
    }

    /**
     * Redraws the map and restarts the crew polling around the new address.
     */
    @Override
    public void onAddressApplied() {
        if (mapView != null) {
            mapView.update();
        }
        pollCrewTracks();
    }

    @Override
    public void onAddressSelected() {
        if (mapView != null) {
            mapView.update();
        }
    }

    /**
     * Обновление главного экрана с учетом настроек приложения и состояния основной логики приложения
     */
    public void refreshMainScreen() {
        // Needs both the menu and the map. The cost is indeterminate when that is allowed and
        // there is at least one stop or a single order type; allowed with 0 stops and no single
        // type gives a fixed cost.
        if (mainMenuView == null || mapView == null) {
            return;
        }
        if (mainMenuView.getPreviousDisplayingType() == OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED) {
            mainMenuView.setNeedToLoadRouteTransport(false);
        }

        if (mainMenuView != null) {
            int stopsCount = OrderManager.getInstance().getOrderStopCount();
            boolean isSingleOrderType = OrderManager.getInstance().isSingleOrderType();
            boolean isIndefinitePrice = OrderManager.getInstance().isIndeterminateCostAllowed();
            mainMenuView.setIndeterminateCostState(isIndefinitePrice && (stopsCount >= 1 || isSingleOrderType));
            mainMenuView.updateCostView();
        }

        if (mapView != null && mainMenuView != null) {
            mapView.setBottomPadding(mainMenuView.getChildViewsHeight());
        }

        // With map selection, departure-like steps move the map to the departure and other steps
        // to the arrival.
        if (OrderManager.getInstance().isMapSelectionEnabled()) {
            if (mainMenuView.getDisplayingType() == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS ||
                    mainMenuView.getDisplayingType() == OrderFlowStep.NOTHING_SELECTED ||
                    mainMenuView.getDisplayingType() == OrderFlowStep.PRE_SCREEN) {
                if (mapView != null) {
                    mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
                    mapView.moveToAddress(PinType.DEPARTURE);
                }
            } else if (mapView != null) {
                        mapView.setAddressTypeToSelectByMoving(PinType.ARRIVAL);
                        mapView.moveToAddress(PinType.ARRIVAL);
                    }
        }

        if (mapView != null) {
            // Stop selection or route transport shows stops and buses; otherwise the main-screen
            // crews show.
            if (RouteManager.getInstance().isSelectingStop() || RouteManager.getInstance().hasRouteTransport()) {
                mapView.setMarkersDisplayingType(MapLayer.STOPS_BUSES_ADDRESSES);
            } else {
                mapView.setMarkersDisplayingType(MapLayer.MAIN_SCREEN_CREWS);
            }
            mapView.update();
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
            if (MapSettings.getInstance().isAllowed(true)) {
                pinView.setPoint(0);
                if (OrderManager.getInstance().isPinHintEnabled()) {
                    pinView.showHint();
                }
            } else {
                pinView.setPoint(4);
            }
            pinView.refresh();
        }
        updatePinVisibility2();
        if (TextUtils.isEmpty(ordersBadge.getText())) {
            updateOrdersButton();
        }
        updateBottomLayoutVisibility();
        // Without an active order, crew types refresh and, with booking, client promos restart;
        // with one, polling stops.
        if (!OrderManager.getInstance().hasActiveOrder()) {
            refreshCrewTypes();
            if (isBookingAvailable()) {
                cancelCrewListLoading();
                subscribeToClientPromos();
            }
        } else {
            cancelRetryAndPoll();
            cancelCrewListLoading();
        }
        // The pin follows map selection, and a shown crew list keeps a hidden pin hidden.
        if (!OrderManager.getInstance().isMapSelectionEnabled()) {
            if (pinView.getVisibility() == View.VISIBLE) {
                AnimationUtils2.animateVisibility(this.pinView, false, null);
            }
        } else if (pinView.getVisibility() != View.VISIBLE &&
                        !CrewManager.getInstance().isCrewListShown()) {
                    AnimationUtils2.animateVisibility(this.pinView, true, null);
        }
        updateLocationButton();
    }


    @Override
    public void onTouch(MotionEvent ev) {
        if (mapTouchableLayer == null || mapView == null || pinView == null) {
            return;
        }
        if (mapTouchableLayer.isBackGesture(ev)) {
            onBackPressed();
            return;
        }
        if (mapTouchableLayer.isSwipeConsumed(ev)) {
            return;
        }
        // A finger down cancels pending resets and geocode steps, stops camera following and puts
        // the pin into geocoding. The current step then decides whether the map position may be
        // geocoded and schedules a map refresh 150 ms later.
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
                    scheduleMapRefresh();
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
                new Handler().postDelayed(() -> onMapMoved(), 1750L);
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
        if (ev.getAction() != MotionEvent.ACTION_CANCEL) {
            forwardTouchEvent(ev);
        }
    }

    /**
     * Acts only while the pin animates: the animation stops, the pin refreshes and the map resumes
     * if needed.
     */
    private void refreshPinIfVisible() {
        if (pinView != null && pinView.isAnimating()) {
            pinView.stopAnimation(() -> refreshPinView());
            refreshMapIfNeeded();
        }
    }

    public void refreshCrewTypes() {
        if (mainMenuView != null) {
            mainMenuView.updateCrewTypes();
        }
    }

    /**
     * Runs the address checks. submitOrder proceeds only with a true result.
     */
    @Override
    public void onOrderRequested() {
        mainMenuView.setBottomViewAnimated(false);
        runAddressChecks(proceed -> submitOrder(proceed));
    }

    /**
     * Recalculates the cost only when the address search was for the departure.
     */
    @Override
    public void onDepartureSelected() {
        if (SavedAddressesProvider.getInstance().getSearchFilter() == PinType.DEPARTURE) {
            subscribeToPreliminaryInfo();
        }
    }

    /**
     * Calls the company's phone and exits the app. An empty phone does nothing.
     */
    public void onCallCompany() {
        final String phone = CompanyInfo.getInstance().getPhone();
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.callPhone(this, phone);
            exitApp();
        }
    }

    /**
     * First crew load. Without a departure and with an active location state, the stored location
     * is geocoded once; when the map-provider check in this class is true, onMapPositionChanged
     * runs 500 ms later instead. locationPending is set in every case, which later lets onResume
     * and applySavedRoute geocode.
     */
    @Override
    public void onCrewsUpdated() {
        locationPending = true;
        if (!initialLoadDone) {
            boolean departureSet = OrderManager.getInstance().isDepartureSet();
            if (!departureSet) {
                LocationState state = LocationState.getInstance();
                if (state.isActive()) {
                    state.setActive(false);
                    Location location = state.getLocation();
                    if (location != null) {
                        GeoPosition point = new GeoPosition(location.getLatitude(), location.getLongitude());
                        initialLoadDone = true;
                        state.setActive(false);
                        if (isYandexMap()) {
                            new Handler().postDelayed(() -> onMapPositionChanged(point), 500L);
                        } else {
                            scheduleGeocodeFromPosition(point);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs 500 ms after departure editing starts. It hides the pin without map selection, then
     * refreshes the pin and the crews button.
     */
    private void refreshPinVisibility() {
        if (!OrderManager.getInstance().isMapSelectionEnabled()) {
            AnimationUtils2.animateVisibility(pinView, false, null);
        }
        refreshPinAndButton();
    }

    public void onOrdersNotified() {
        mainMenuView.onReadyToShow();
    }

    @Override
    public void openOrders() {
        OrderManager.getInstance().markOrdersViewed();
        CurrentOrdersActivity.start(this, getOrderListType());
    }

    @Override
    public void onAcknowledged() {
        mainMenuView.setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_ADDRESS);
        mainMenuView.onReadyToShow();
    }

    @Override
    protected void onOfferDeclined() {
        if (mainMenuView != null) {
            mainMenuView.setBottomViewAnimated(true);
        }
    }

    /**
     * Scales a view to full or zero size over 250 ms. The ViewPropertyAnimator starts by itself
     * without start().
     */
    public void scaleView(View view, boolean isExpand) {
        float scaleTo = isExpand ? 1f : 0f;
        view.animate()
                .scaleX(scaleTo)
                .scaleY(scaleTo)
                .setDuration(ANIMATION_DURATION);
    }

    public void onLogout() {
        logoutToInitial();
    }

    /**
     * Slides the location layout clear of the menu's additional group, except for compact crew
     * types.
     */
    @Override
    public void onAdditionalGroupShown(MenuTabsAndButtonView menuTabsAndButtonView) {
        CrewType crew = CrewManager.getInstance().getCurrentCrewType();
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
    public void onDismissed() {
        onDialogCancelled();
    }

    @Override
    public void onCrewConfirmed() {
        startOrderCreation();
    }

    @Override
    public void onDialogResumed() {
        if (mainMenuView != null) {
            mainMenuView.setBottomViewAnimated(false);
        }
    }

    @Override
    public void onDialogDismissed() {
        selectCrewDialog = null;
        if (mainMenuView != null) {
            mainMenuView.setBottomViewAnimated(true);
        }
    }

    @Override
    public void onCancelled() {
        if (mainMenuView != null) {
            mainMenuView.setScreenState(OrderScreenState.NOTHING_SELECTED);
        }
    }

    /**
     * Slides the location layout and the crews button by the crew-type offset and shows the
     * panels.
     */
    public void showBottomPanel() {
        AnimationUtils2.slideTo(bottomLayout, computeCrewTypeOffset());
        setCrewsButtonMargin(computeCrewTypeOffset());
        setPanelsVisibility(true);
    }

    /**
     * A map move with the location layout visible disables the location button. In the crew menu,
     * an animating pin outside crew selection stops and then updates; otherwise the pin drops. The
     * menu collapses in every case.
     */
    @Override
    public void onMapPositionChanged(GeoPosition point) {
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            updateCurrentLocationButton(false);
        }
        if (isCrewMenuActive()) {
            if (pinView != null && pinView.isAnimating() && isNotInCrewSelection()) {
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

    /**
     * Runs only for non-compact crew types. The wrapped callback pads the map again after the
     * animation.
     */
    public void animateExpand(View crewsButton, View orderAcceptView, View orderDeclineView,
                              View[] groupItems, int groupSize, int cost,
                              AnimationUtils3.AnimationCallback animationCallback) {
        CrewType crew = CrewManager.getInstance().getCurrentCrewType();
        if (crew != null && !crew.isCompact()) {
            AnimationUtils.animateExpandViews(crewsButton, orderAcceptView, orderDeclineView, groupItems,
                    bottomLayout, groupSize, cost,
                    AnimationUtils.buildOffsetAnimation(AnimationUtils.getGroupViews(mainMenuView.getTabsAndButtonView()
                            .getAdditionalGroup()), mainMenuView.getCrewTypeViewHeight(), 0),
                    wrapPaddingCallback(animationCallback));
        }
    }

    /**
     * Clears the addresses and returns the menu, map and pin to departure selection.
     */
    public void resetToDeparture() {
        if (mainMenuView != null) {
            OrderManager.getInstance().resetAddresses();
            mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
            mapView.update();
        }
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
            mainMenuView.onReadyToShow();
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
    public void onPreScreenAction() {
    }

    @Override
    public void onAddressTypeChecked(AddressCode addressCode) {
        if (mainMenuView != null) {
            mainMenuView.onAddressChecked(addressCode);
        }
    }

    public void updateBottomPadding() {
        if (mapView != null && mainMenuView != null) {
            mapView.setBottomPadding(mainMenuView.getChildViewsHeight());
            mapView.update();
        }
    }

    /**
     * A price outside the allowed range moves the menu to the auction step.
     */
    @Override
    protected void onPriceOutOfRange() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.AUCTION);
            mainMenuView.onReadyToShow();
        }
    }

    protected void onOrderChanged() {
        if (mainMenuView != null) {
            mainMenuView.resetState();
            mainMenuView.refreshLayout();
        }
    }

    /**
     * Route transport loading, for an authorized client with route transport. The overlay shows,
     * polling stops and the order list resets before the chain starts.
     */
    @Override
    public void onOrdersStart() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return;
        }
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null || !clientInfo.isUseRouteTransport()) {
            return;
        }
        RouteManager mgr = RouteManager.getInstance();
        showRouteTransportLoading();
        cancelRetryAndPoll();
        OrderListManager.getInstance().reset();
        // Any earlier transport state is cleared before loading. The tariffs are loaded from the
        // order ids, then a 500 ms delay is applied on the io scheduler. After that, the route id
        // is handled on the main-thread scheduler, and the crew types, crews and details are chained on the io scheduler.
        // The result is delivered back on the main thread.
        Disposable sub = OrderListManager.getInstance()
                .loadOrderIds()
                .flatMap(reservations -> loadRoutesSource(mgr, reservations))
                .subscribeOn(Schedulers.io())
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(routeId -> handleTransportChange((int) routeId))
                .subscribeOn(Schedulers.io())
                .flatMap(routeId -> loadStopsObservable(mgr, (Integer) routeId))
                .flatMap(loadedTransport -> loadLinesObservable(mgr, (List<?>) loadedTransport))
                .flatMap(crewTypes -> loadSchedulesObservable(mgr, (List<?>) crewTypes))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(transportPoints -> onTransportLoaded(mgr, (List) transportPoints), error -> onRouteLoadError((Throwable) error));
        disposables5.add(sub);
    }

    private MaybeSource loadPreliminaryInfo(DriverTrack driverTrack) throws Exception {
        return requestPreliminaryInfo(driverTrack).toMaybe();
    }

    @Override
    protected void onOfferAccepted() {
        CrewType crew = CrewManager.getInstance().getCurrentCrewType();
        if (mainMenuView != null && crew != null && crew.isClientAgreement()) {
            String downloadAgreementLink = crew.getClientAgreementOfferUrl();
            if (crew.getClientAgreementOfferUrl() != null && !crew.getClientAgreementOfferUrl().isEmpty()) {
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

    /**
     * Keeps the crews whose group id equals the hidden type's id. With no type, or a null or empty
     * list, the input is returned unchanged.
     */
    private List<AssignedCrew> filterCrewsByType(List<AssignedCrew> crews) {
        CrewType type = getHiddenCrewType();
        if (crews == null || crews.isEmpty() || type == null) {
            return crews;
        }
        List<AssignedCrew> result = new ArrayList<>();
        for (AssignedCrew crew : crews) {
            if (crew != null && crew.getCrewGroupId() == type.getTypeId().intValue()) {
                result.add(crew);
            }
        }
        return result;
    }

    private MaybeSource loadCrewTypesSource(List currentOrders) throws Exception {
        return CrewManager.getInstance().loadCrews();
    }

    private static MaybeSource loadCurrentOrdersSource(Boolean ready) throws Exception {
        return OrderListManager.getInstance().loadOrders().toMaybe();
    }

    private void submitOrder(boolean proceed) {
        // A false result from the checks sends nothing. A true result creates the order and then
        // loads the order bundle and the address bundle on the io scheduler, with the result
        // delivered on the main thread.
        if (proceed) {
            OrderManager service = OrderManager.getInstance();
            Disposable sub = service.createOrder()
                    .subscribeOn(Schedulers.io())
                    .flatMap(orderResponse -> fetchBundleResponse(service, orderResponse))
                    .flatMap(bundle -> fetchAddressBundle(service, (Map) bundle))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(route -> onOrdersLoaded((List) route),
                            error -> handleLoadError((Throwable) error));
            disposables5.add(sub);
        }
    }

    private boolean addressChangeInProgress;
    private Handler delayHandler;
    private Runnable delayRunnable;

    /**
     * Animates only the panels that are currently VISIBLE, so hidden panels stay hidden when the
     * panels come back. Needs the views set up in onStart, such as bottomLayout, orderPanel and
     * bottomPanel.
     */
    public void setPanelsVisibility(boolean visible) {
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            AnimationUtils2.setVisibleAnimated(bottomLayout, visible, null);
        }
        if (companyLogoLayout.getVisibility() == View.VISIBLE) {
            AnimationUtils2.setVisibleAnimated(companyLogoLayout, visible, null);
        }
        if (orderPanel.getVisibility() == View.VISIBLE) {
            AnimationUtils2.setVisibleAnimated(orderPanel, visible, null);
        }
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            AnimationUtils2.setVisibleAnimated(bottomPanel, visible, null);
        }
        if (crewTypesSwitch.getVisibility() == View.VISIBLE) {
            AnimationUtils2.setVisibleAnimated(crewTypesSwitch, visible, null);
        }
        if (bonusesLayout.getVisibility() == View.VISIBLE) {
            AnimationUtils2.setVisibleAnimated(bonusesLayout, visible, null);
        }

    }

    /**
     * Skipped for bus crew types. The offset comes from the additional group's top margin and the
     * crew-type height.
     */
    public void animateMenuOpening(final View actionButtonListLayout, final View buttonOpenMenu, final View bottomPanel,
                              final View[] spareViews, final int adapterCount, final AnimationUtils3.AnimationCallback callback) {

        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
        if (crewType != null && !crewType.isBuses()) {
            final View menuTabsAndButtonView = this.mainMenuView.getTabsAndButtonView();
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

    /**
     * Visible only when requested and the route is empty; otherwise GONE.
     */
    @Override
    public void setBottomLayoutVisible(boolean state) {
        boolean isRouteEmpty = OrderManager.getInstance().isRouteEmpty();
        bottomLayout.setVisibility(state && isRouteEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCrewTypeChanged() {
        updateCrewType();
    }

    private void resetLayout(ConstraintLayout layout) {
        android.transition.TransitionManager.beginDelayedTransition(layout);
    }

    public void restoreMainScreen() {
        ConstraintLayout layout = mainLayout;
        if (layout != null) {
            resetLayout(layout);
        }
        if (mainMenuView != null) {
            mainMenuView.resetState();
        }
    }

    /**
     * A true state shows the crews button only with booking, an unlocked session and no scheduled
     * order. Everything else hides it.
     */
    public void updateBottomPanelVisibility(boolean state) {
        if (isBookingAvailable() && !OrderSession.getInstance().isLocked()) {
            if (bottomPanel != null) {
                bottomPanel.setVisibility(state && !OrderManager.getInstance().isOrderScheduled() ? View.VISIBLE : View.GONE);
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

    protected void showBecomeDriver() {
        if (mainMenuView != null) {
            mainMenuView.setScreenState(OrderScreenState.BECOME_DRIVER);
        }
    }

    public boolean ensureEmailSet() {
        boolean isStored = hasStoredValue();
        if (!isStored) {
            InvoiceRequestDialog invoiceRequestDialog = new InvoiceRequestDialog(
                InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            invoiceRequestDialog.setListener(this);
            invoiceRequestDialog.showSafely(getSupportFragmentManager(), null, this);
        }
        return isStored;
    }

    /**
     * Reuses the given event, forwarding it as ACTION_DOWN and then ACTION_UP, so the caller's
     * event is left set to ACTION_UP.
     */
    public void simulateClick(MotionEvent event) {
        event.setAction(MotionEvent.ACTION_DOWN);
        forwardTouchEvent(event);
        event.setAction(MotionEvent.ACTION_UP);
        forwardTouchEvent(event);
    }

    /**
     * With restricted orders in the crew menu, a collapsed pin shows a departure that has a
     * location. A menu at the top position resets 500 ms later.
     */
    @Override
    public void onMapMoved() {
        if (OrderManager.getInstance().isOrderRestricted() && isCrewMenuActive()) {
            final AddressBeforeCreating departure = OrderManager.getInstance()
                .getFirstAddress();
            if (pinView.isCollapsed() && departure != null && departure.hasLocation()) {
                pinView.showAddress(this::clearPinSelection);
            }
        }
        if (mainMenuView != null && mainMenuView.isTopPosition()) {
            handler.postDelayed(hideRunnable, 500);
        }
    }

    public void onMenuRefreshRequested() {
        refreshMenuView();
    }

    protected void onMapMoving() {
        if (!pinView.isCollapsed()) {
            pinView.hideAddress(false);
        }
    }

    /**
     * Replaces any pending pin reset, so the pin lowers 500 ms after the last release.
     */
    public void onMapTouchReleased() {
        if (isCrewMenuActive()) {
            cancelDelayedAction();
            delayHandler = new Handler();
            delayRunnable = this::resetPinIfIdle;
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

    public void handleClose() {
        closeScreen();
    }

    public boolean isCrewMenuActive() {
        return mainMenuView != null && mainMenuView.isCrewMenuShown();
    }

    private boolean isNotInCrewSelection() {
        return mainMenuView == null || mainMenuView.getDisplayingType() != OrderFlowStep.SELECTING_CREW;
    }

    private boolean isJaldaToEnabled() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        return client != null && client.canUseJaldaTo();
    }

    /**
     * The device location is used only with the permission granted and location turned on.
     */
    private boolean canUseLocation() {
        return hasLocationPermission() && LocationState.getInstance().isOnline();
    }

    private boolean isRouteCalcActive() {
        return mainMenuView != null && mainMenuView.getDisplayingType() == OrderFlowStep.SELECTING_ROUTE;
    }

    /**
     * A device fix taken within the last LOCATION_DEADLINE_MS counts as recent.
     */
    private boolean isWithinLocationDeadline() {
        // A timestamp of zero or less counts as no location.
        long timestamp = LocationState.getInstance().getTimestamp();
        return timestamp > 0 && System.currentTimeMillis() - timestamp < LOCATION_DEADLINE_MS;
    }

    private void hideTransportLoading() {
        if (mainMenuView != null) {
            mainMenuView.setTransportLoading(false);
        }
    }

    /**
     * Only network failures are worth another attempt; other errors end the retries.
     */
    private boolean shouldSuppressError(Throwable error) {
        return error instanceof IOException;
    }

    /**
     * Network errors are passed on for another attempt; any other error ends the stream with it.
     */
    private Flowable<Throwable> retryNetworkErrors(Flowable<Throwable> errors) {
        return errors.flatMap(error -> shouldSuppressError(error) ? Flowable.just(error) : Flowable.<Throwable>error(error));
    }

    /**
     * authRequested opens authorization and resets the menu. canShowPayments sends an invoice for
     * a positive amount when a client exists. Otherwise the payment options open.
     */
    @Override
    public void onOptionSelected(boolean canShowPayments, boolean authRequested) {
        if (authRequested) {
            if (mainMenuView == null) return;
            AuthActivity.startWithMode(this, false);
            mainMenuView.setScreenState(OrderScreenState.NOTHING_SELECTED);
        } else if (canShowPayments) {
            if (mapView != null) {
                final double invoiceValue = mainMenuView.getInvoiceRequestValue();
                final ClientInfo clientInfo = ClientInfoRepository
                    .getInstance()
                    .getCurrentClient();
                if (clientInfo != null && invoiceValue > 0) {
                    final ClientInvoice invoice = new ClientInvoice(
                        clientInfo.getClientId(),
                        invoiceValue
                    );
                    sendInvoiceRequest(invoice);
                }

            }
        } else {
            if (mainMenuView != null) {
                mainMenuView.preparePaymentOptions();
                mainMenuView.setScreenState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    /**
     * A stored location with non-zero coordinates recentres the map. Without one, a location is
     * requested unless route transport is on.
     */
    public void moveToCurrentLocation() {
        Location location = LocationState.getInstance().getLocation();
        if (location == null || location.getLongitude() == 0 || location.getLatitude() == 0) {
            boolean hasRoute = RouteManager.getInstance().isRouteTransportEnabled();
            if (!hasRoute) {
                requestLocation(createLocationFoundCallback(), true);
            }
        } else if (mapView != null) {
            GeoPosition pos = new GeoPosition(
                location.getLatitude(),
                location.getLongitude()
            );
            mapView.moveMapToPoint(pos, true);
        }
    }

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

    /**
     * While picking on the map, the pending reset is dropped and an expanded pin collapses. In the
     * crew menu the pin collapses 1750 ms later.
     */
    public void updatePinState2() {
        if (isSelectingOnMap()) {
            handler.removeCallbacks(hideRunnable);
            if (pinView != null && !pinView.isCollapsed()) {
                pinView.hideAddressWithCallback(
                    true,
                    this::onMenuRefresh
                );
            }
        } else if (isCrewMenuActive()) {
            new Handler().postDelayed(
                () -> restorePinVisibility(),
                1750
            );
        }
    }

    /**
     * Turns route transport off and clears the routes. When the client has a default crew, the
     * switch updates, the session locks and the menu selects that crew.
     */
    public void disableRouteTransport() {
        OrderManager.getInstance().resetRoute();
        RouteManager.getInstance().setSelectedRoute(null);
        RouteManager.getInstance().setRouteTransportEnabled(false);
        RouteManager.getInstance().clear();
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        CrewType crewType = CrewManager.getInstance().getInfoCrew(client);
        if (crewType != null && mainMenuView != null) {
            updateCrewTypesSwitch();
            OrderSession.getInstance().setLocked(true);
            mainMenuView.selectCrewType(crewType);
        }
        if (mapView != null) {
            mapView.setTouchedByUser(false);
        }
        updateBonusesPanel();
    }

    public void selectCrewTypesTab(CrewTypesSwitch.SelectionType type) {
        if (crewTypesSwitch != null && (type != null)) {
            crewTypesSwitch.setSelection(type);
            crewTypesSwitch.onReadyToShow();
        }
    }

    @Override
    public void openAddCard(String message) {
        AddCardActivity.start(this, message);
    }

    public void refreshMap() {
        if (mapView != null) {
            mapView.onResumeMap();
        }
    }

    private boolean isAddressChecked() {
        AddressBeforeCreating departure = OrderManager.getInstance().getFirstAddress();
        return departure != null && departure.isResolved();
    }

    private void refreshCrewMarkers() {
        if (mapView != null) {
            mapView.showCrewMarkers();
        }
    }

    public boolean isSelectingOnMap() {
        return mainMenuView != null && mainMenuView.isSelectingOnMap();
    }

    /**
     * Without a stored client name, the no-mail dialog shows. Otherwise a positive amount is sent
     * for the current client.
     */
    @Override
    public void requestInvoice(double amount) {
        if (!hasStoredValue()) {
            InvoiceRequestDialog invoiceRequestDialog = new InvoiceRequestDialog(
                InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            invoiceRequestDialog.setListener(this);
            invoiceRequestDialog.showSafely(getSupportFragmentManager(), null, this);
        } else {
            final ClientInfo clientInfo = ClientInfoRepository
                .getInstance()
                .getCurrentClient();
            if (clientInfo != null && amount > 0) {
                sendInvoiceRequest(
                    new ClientInvoice(
                        clientInfo.getClientId(),
                        amount
                    )
                );
            }
        }
    }

    /**
     * Edits the stop at the stored error index. The map selects an arrival and moves there when
     * the stop has a location, the buttons hide and the pin shows point 2.
     */
    public void startStopSelection() {
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.ARRIVAL);
            mapView.onResumeMap();
            int errorStopIndex = OrderManager.getInstance().getStopErrorIndex();
            final AddressBeforeCreating stop = OrderManager
                .getInstance()
                .getOrderDraft()
                .getPoints().get(errorStopIndex);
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

    public void stopUpdates() {
        stopCrewUpdates();
        stopCostUpdates();
    }

    private void stopCrewUpdates() {
        cancelCrewListLoading();
        cancelRetryAndPoll();
    }

    /**
     * Ends the preliminary cost sync; the next cost load starts it again.
     */
    private void stopCostUpdates() {
        if (locationSubscription != null) {
            locationSubscription.dispose();
            locationSubscription = null;
        }
    }

    @Override
    public void onGeocodingFinished() {
        if (mainMenuView != null) {
            mainMenuView.postMainContainerUpdate(false);
        }
        onFinished();
    }

    /**
     * Positive marker types are crew ids and open the crew dialog when booking is allowed.
     * Negative types are fixed marker kinds handled in the switch below.
     */
    @Override
    public void onCrewMarkerSelected(MapMarkerDescriptor marker) {
        if (marker != null && mainMenuView != null) {
            final Integer position = marker.getMarkerType();
            if (position != null) {
                // Positive ids belong to crews on the map
                if (position > 0 && isBookingAvailable() && !OrderManager.getInstance().isCrewSelectionDisabled()) {
                    clearPendingState();
                    showSelectCrewDialog(position);
                    Analytics.getInstance().logCustomEvent(
                        "on_main_crew_select_on_map",
                        new Bundle()
                    );
                    return;
                }
                // -108 opens road events, and -105 opens a crew dialog for the marker's object id
                // when marker actions are on. The address markers do nothing while route transport
                // is on.
                switch (position) {
                    case -108:
                        showRoadEventDialogs(marker);
                        break;
                    case -105:
                        if (AppSettings.getInstance().isMarkerActionEnabled()) {
                            showSelectCrewDialog((int) marker.getObjectId());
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

    /**
     * For a client with route transport: transport turns on, the menu resets after 1000 ms, and
     * the menu is told to load route transport with a default crew. The menu refreshes when the
     * order panel is shown.
     */
    @Override
    public void onBusSelected() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null && client.isUseRouteTransport()) {
            RouteManager.getInstance().setRouteTransportEnabled(true);
            scheduleMenuReset();
            if (mainMenuView != null) {
                if (mainMenuView.isOrderPanelShown()) {
                    mainMenuView.setNeedToLoadRouteTransport(true);
                    mainMenuView.setRouteTransportCrew(CrewManager.getInstance().createDefaultCrew());
                    refreshMenuView();
                } else {
                    mainMenuView.setNeedToLoadRouteTransport(true);
                    mainMenuView.setRouteTransportCrew(CrewManager.getInstance().createDefaultCrew());
                }
            }
            updateBonusesPanel();
        }
    }

    /**
     * Example for ARRIVAL: three points and no error index give target 2, which is not below 2, so
     * the arrival is picked on the map. Error index 1 picks that stop instead.
     */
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
                    int targetIndex = orderManager.getStopErrorIndex() != -1 ? orderManager.getStopErrorIndex() :
                        orderManager.getOrderDraft()
                            .getPoints().size() -
                            1;
                    if (targetIndex < orderManager.getOrderDraft().getPoints().size() - 1) {
                        switchToArrivalScreen();
                    } else {
                        selectArrivalByMap();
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

    /**
     * The first drag event collapses the menu and hides the panels; later events only drop the
     * pending reset.
     */
    public void onMapDragStarted() {
        List<AssignedCrew> sharedCrews = OrderListManager.getInstance().getSharedOrders();
        if (sharedCrews != null && !sharedCrews.isEmpty()) {
            pinView.showCrewsRequest();
        }

        if (isSelectingOnMap() || isCrewMenuActive()) {
            if (!isRefreshing) {
                mainMenuView.onCollapseStart();
                setPanelsVisibility(false);
            }
            isRefreshing = true;
            handler.removeCallbacks(hideRunnable);
        }

        if (!pinView.isCollapsed()) {
            pinView.hideAddress(true);
        }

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
    public void onGeocodingStarted() {
        mainMenuView.postMainContainerUpdate(true);
        actionButton.setEnabled(false);
    }

    @Override
    public void onCallRequested() {
        super.onCallRequested();
    }

    /**
     * Drops the draft's payment data. With prepaid allowed, the payment options open again.
     */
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

    @Override
    public void onSpecialSelected() {
        CrewManager.getInstance().clearSelection();  // selects the special-transport type and turns the bundle order on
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

    public void postSelectionRestore() {
        new Handler().post(
            () -> mainMenuView.resetSelectable()
        );
    }

    public void retryTransportRequest() {
        if (mainMenuView != null) {
            mainMenuView.reloadJaldaTo();
        }
    }

    /**
     * A locked session, or a missing departure that is not optional, shows the current cost
     * without a request. Otherwise the cost sync stops, a token turns on the loading state, the
     * delayed request is cancelled and a new one starts.
     */
    @Override
    public void recalculateCost() {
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
        Disposable subscription = this.locationSubscription;
        if (subscription != null && !subscription.isDisposed()) {
            this.locationSubscription.dispose();
            this.locationSubscription = null;
        }
        if (AuthManager.getInstance().hasAccessToken()) {
            if (mainMenuView != null) {
                mainMenuView.setCostLoading(true);
            }
        }
        cancelPendingRunnable();
        subscribeToPreliminaryInfo();
    }

    public void onSubmitRejected(boolean state, String message) {
        toggleProgressDialog(state, message);
    }

    /**
     * Zero or negative padding is ignored.
     */
    public void setMapBottomPadding(int padding) {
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
            mapView.update();
            mapView.onResumeMap();
        }
    }

    /**
     * Clears the tile cache manager's store, then the provider's cache, all on io.
     */
    protected void clearTileCache() {
        Disposable disposable = TileCacheManager.getInstance().clearCache().subscribeOn(Schedulers.io())
            .andThen(CacheableTileProvider.clearCache()).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
            .subscribe(() -> doNothing2(), DebugLogger.getInstance()::logException);
        disposables5.add(disposable);
    }

    /**
     * Cancels the pending geocode and crew-type posts, then stores the departure as JSON through
     * Gson in MapServiceHelper.
     */
    public void sendDepartureAddress() {
        if (geocodeHandler != null) {
            geocodeHandler.removeCallbacks(geocodeRunnable);
        }
        if (geocodeHandler2 != null) {
            geocodeHandler2.removeCallbacks(geocodeRunnable2);
        }
        AddressBeforeCreating departure = OrderManager.getInstance().getFirstAddress();
        if (departure != null) {
            MapServiceHelper.getInstance().setLastAddress(new Gson().toJson(departure));
        }
        addressChangeInProgress = false;
    }

    /**
     * The alert's single button retries the transport request.
     */
    protected void showTransportUnavailableAlert() {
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

    /**
     * The dialog shows only if isOnline also reports offline.
     */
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
            this::refreshPaymentAndClient
        );
    }

    /**
     * Moves the map to the destination when it has a location. The location layout and crews
     * button hide and the pin shows point 1.
     */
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

    /**
     * Works like arrival editing, but for the departure with pin point 0, and adds a pin
     * visibility refresh 500 ms later.
     */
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
        new Handler().postDelayed(this::refreshPinVisibility, 500);
    }

    @Override
    protected void onConnectionRestored() {
        if (isOnline()) {
            dismissPaymentFailureDialog();
        }
    }

    public void cancelDelayedAction() {
        if (delayHandler != null && delayRunnable != null) {
            delayHandler.removeCallbacks(delayRunnable);
            delayHandler = null;
            delayRunnable = null;
        }
    }

    /**
     * Only RESULT_OK results are handled: 421 reloads payment methods, 422 reads the returned
     * intent data, 42 handles a wallet payment, and 457 reloads client info when its extras hold
     * "change".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 421) {
                if (mainMenuView != null) {
                    mainMenuView.reloadPaymentMethods();
                }
            } else if (requestCode == 422) {
                handleIntentData(data);
            } else if (requestCode == 42) {
                handlePaymentResult(data);
            }
            if (requestCode == 457) {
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
        boolean handled = mainMenuView != null && mainMenuView.handleBackPress();
        if (!handled) {
            handleBack();
        }
    }

    /**
     * Order matters: the layout is set before views are looked up, initViews runs before the pin,
     * map listener and referral setup, initMainMenu before menu-height and display-step work, and
     * initCrewTypesSwitch before updateCrewTypesSwitch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenType(MenuActivity.ActivityKind.MAIN_ACTIVITY);
        initActivity(R.layout.activity_main);

        // A deep-link start applies the link's parameters first and shows the departure on the pin
        // 2000 ms later.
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

        subscribeToMenuHeight();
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

    /**
     * Applies the order parameters carried by the deep link of the intent that opened the screen.
     */
    private void applyDeepLinkState() {
        handleIntentData(getIntent());
    }

    /**
     * The map view draws the tiles of the current camera position once it has been set up.
     */
    private void loadTiles() {
        if (mapView != null) {
            mapView.update();
        }
    }

    /**
     * The authorization is read once at start: an authorized client gets its info and order
     * updates. A change of the selected service is followed in either case.
     */
    private void subscribeToAuthState() {
        Disposable sub = AuthManager.getInstance().observeAuthorization()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAuthStateLoaded, DebugLogger.getInstance()::logException);
        disposables.add(sub);
    }

    /**
     * Each authorization emission runs this again, so a repeated emission adds another
     * service-change subscription.
     */
    private void onAuthStateLoaded(Boolean authorized) {
        if (Boolean.TRUE.equals(authorized)) {
            subscribeToClientInfo();
            subscribeToOrderUpdates();
            loadCrewTypes();
            disposables5.add(RequirementsManager.getInstance().load().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> { }, DebugLogger.getInstance()::logException));
        }
        subscribeToServiceChanges();
    }

    /** The company's crew types for the crew type row and the crew-type switch, before an order is requested. */
    private void loadCrewTypes() {
        disposables5.add(CrewManager.getInstance().loadCrews()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(types -> refreshAll(), DebugLogger.getInstance()::logException));
    }

    /**
     * Crew positions, the cached order state and, half a second later, the preliminary info are
     * observed for as long as the screen lives.
     */
    private void setupObservers() {
        subscribeToCrewPositions();
        subscribeToCache();
        scheduleSubscribe();
    }

    /**
     * Network error dialog: the startup requests are sent again.
     */
    @Override
    public void onRetry() {
        subscribeToStartupData();
    }

    /**
     * Network error dialog: the taxi company is mailed or called.
     */
    @Override
    public void onCall() {
        onCallRequested();
    }

    /**
     * Network error dialog: another city is chosen.
     */
    @Override
    public void onCityOffer() {
        SelectCityActivity.startForReselection(this);
    }

    /**
     * Network error dialog: the screen is closed.
     */
    @Override
    public void closeScreen() {
        finish();
    }

    /**
     * Brings the main screen back to the top of the task, closing the screens opened above it.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchedExternally = false;
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        DebugLogger.getInstance().debugTagged(MainActivity.class, "onDestroy");

        // Disposing the composites first stops pending Rx callbacks from touching views that are
        // released below.
        disposables5.clear();
        disposables.clear();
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

        LocationState.getInstance().blockAutoNavigation();
        com.bumptech.glide.Glide.get(this).clearMemory();

        super.onDestroy();
    }

    /**
     * The new intent replaces getIntent(), so applyDeepLinkState reads it. A changed map type
     * rebuilds the map view. With the family-access flag set, the push data is cleared and the
     * orders open.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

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

        if (mapView != null) {
            if (!mapView.isCurrentMapType()) {
                detachMapView();
                initMapView();
            }
        }

        restoreDisplayingType();
        updateAddressTypeToSelect();
        scheduleGuides();

        if (hasActiveOrder()) {
            PushNotificationHandler.getInstance().setData(null);
            PushNotificationHandler.getInstance().setEventType(null);
            openOrders();
        }
    }

    /**
     * Hides the map, cancels geocode posts and polling streams, pauses the order list and sets
     * needsReload for the next resume.
     */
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

        needsReload = true;
        unregisterConnectivityListener();

        if (mainMenuView != null) {
            hideKeyboard(mainMenuView);
        }

        super.onPause();
    }

    /**
     * Refreshes markers, lists and buttons, then places the map. With no stored location but
     * granted permission, the first lookup runs once; otherwise a stored location, the active city
     * or the current city is geocoded once crews have loaded.
     */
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
            refreshCrewTypes();

            mapView.onReadyToShow();
            OrderListManager.getInstance().resume();
            subscribeToOrderUpdates();

            onOrdersChanged();
            refreshCrewMarkers();
            refreshPinAndButton();
        }

        updatePinVisibility2();
        updateBottomLayoutVisibility();

        if (OrderManager.getInstance().getPendingOrder() != null && OrderManager.getInstance().getPendingOrder().getFirstAddress() != null) {
            needsReload = true;
        }

        returnToInitialActivity();
        updateOrdersButton();

        if (!PromoManager.getInstance().isDeepLinkEnabled()
                && !OrderManager.getInstance().isOrderCreating() && !OrderManager.getInstance().isOrderRestoring()) {
            LocationState locationState = LocationState.getInstance();

            // First branch: no stored location yet, location granted and no lookup running.
            if ((!hasCurrentRoute() && hasLocationPermission2()) && (initialLoadStarted == false)) {
                initialLoadStarted = true;
                geocodeLastPositionIfNeeded();
                refreshLocationState();
            } else {
                DebugLogger.getInstance().debugWithTag(getClass(), "Initial_load", "coords exists");

                if (!LocationState.getInstance().isLocationDisabled()) {
                    if (locationState.hasLocation()) {
                        Location currentPos = locationState.getLocation();
                        if (currentPos != null) {
                            GeoPosition position = new GeoPosition(currentPos.getLatitude(), currentPos.getLongitude());
                            if (locationPending || isAllaLinVector()) {
                                initialLoadDone = true;
                                locationState.setActive(false);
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
                            locationState.setActive(false);
                            scheduleGeocodeFromPosition(position);
                        }
                    }
                }
            }
        }

        subscribeToOrders();
        startPeriodicRefresh();

        // The cost sync restarts with a 0 argument only when none exists.
        if (locationSubscription == null) {
            subscribeToOrderSync(0L);
        }

        hideKeyboard(mainLayout);

        selectedCrewType = CrewManager.getInstance().getCurrentCrewType();

        if (mainMenuView != null && PaymentManager.getInstance().isMenuRefreshNeeded()) {
            mainMenuView.refreshPayment();
            PaymentManager.getInstance().setMenuRefreshNeeded(false);
        }

        // Pending route suggestions switch the crew types to buses.
        if (routeInfo != null) {
            crewTypesSwitch.selectBus();
        }

        updateBonusesPanel();
    }

    /**
     * Resubscribes to the connection state, schedules guides and requests permissions when needed.
     * On API 25 and above it restores saved addresses and shortcuts. It dispatches pending order
     * state and rebuilds the floating buttons before the map starts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        subscribeToConnectionState();
        scheduleGuides();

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

        // News opens when hasPois() is true, the web content has expired and the client has a
        // token.
        if (HistoryRepository.getInstance().hasPois()) {
            if (WebContentHelper.getInstance().isExpired(new Date())) {
                if (AuthManager.getInstance().hasAccessToken()) {
                    NewsActivity.start(this, true, 1, -1, true);
                }
            }
        }

        subscribeToPreliminaryInfo();
        requestAddressIfNeeded();

        if (mainMenuView != null) {
            CrewType type = CrewManager.getInstance().getCurrentCrewType();
            if (type != null) {
                TransportModeManager.getInstance().setActive(type.isBuses());
            }
            // A stored bus step returns to the first step when the current type is neither partner
            // nor bus.
            if (mainMenuView.getDisplayingType() == OrderFlowStep.BUS_SELECTED) {
                if (type != null && !type.isPartner() && !type.isBuses()) {
                    mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
                }
            }
            mainMenuView.updateDisplayingType();
        }

        if (TransportModeManager.getInstance().isActive()) {
            pinView.hideAddress(false);
        }

        subscribeToLocationPair();
        pollCrewTracks();
    }

    /** The crews around the pin (get_crew_tracks) polled while the screen is shown, anew where the pin settles, into the list the map draws. */
    private void pollCrewTracks() {
        if (pollDisposable != null) {
            pollDisposable.dispose();
        }
        pollDisposable = OrderListManager.getInstance().fetchSyncedOrders()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crews -> refreshCrewMarkers(), DebugLogger.getInstance()::logException);
    }

    @Override
    protected void onStop() {
        if(mapView != null) {
            mapView.onStopMap();
            mapView.stopCameraUpdates();
            mapView.clearMapMarkers();
        }
        if (pollDisposable != null) {
            if (!pollDisposable.isDisposed()) {
                pollDisposable.dispose();
                pollDisposable = null;
            }
        }
        super.onStop();
    }

    public void onExitRequested() {
        exitApp();
    }

    /**
     * For non-partner types, the location layout animates by the additional group's height plus
     * the crew-type height and normal_margin.
     */
    @Override
    public void onMenuTabsLayoutChanged(MenuTabsAndButtonView tabs) {
        CrewType currentCrewType = CrewManager.getInstance().getCurrentCrewType();
        if (currentCrewType != null && !currentCrewType.isPartner()) {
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

    protected void refreshMenuView() {
        if (mainMenuView != null) {
            mainMenuView.refreshMenu();
        }
    }

    /**
     * addressEmpty is true only for a non-departure pin with an empty address.
     */
    public void onAddressChanged(PinType pinType, String address) {
        addressEmpty = (pinType != PinType.DEPARTURE) && TextUtils.isEmpty(address);
    }

    /**
     * Leaves the special modes. The order and routes reset, the first flagged crew type becomes
     * current and transport mode ends.
     */
    @Override
    public void onAutoSelected() {
        OrderManager.getInstance().resetOrder();
        RouteManager.getInstance().setRoute(null);
        RouteManager.getInstance().setRouteBuilt(false);
        RouteManager.getInstance().clear();

        List<CrewType> crewTypes = CrewManager.getInstance().getCrewTypesByFlag(true);
        if (crewTypes != null && !crewTypes.isEmpty()) {
            CrewType item = crewTypes.get(0);
            if (item != null) {
                if (mainMenuView != null) {
                    CrewManager.getInstance().selectCrewType(item);
                    updateCrewType();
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

    /**
     * Restarts the crew lists. The orders panel shows when transport mode asks for it or the
     * stored sizes add up to more than zero.
     */
    public void onOrdersChanged() {
        cancelCrewListLoading();
        cancelRetryAndPoll();
        refreshCrewTypes();

        boolean showOrderPanel = ((ordersListSize + ordersMapSize) > 0);
        if (TransportModeManager.getInstance().shouldShowOrdersPanel()) {
            orderPanel.setVisibility(View.VISIBLE);
        } else {
            orderPanel.setVisibility(showOrderPanel ? View.VISIBLE : View.GONE);
        }

        onCrewTypeChanged(CrewManager.getInstance().getCurrentCrewType());
        updateCrewTypesSwitch();
        updateBonusesPanel();
    }

    /**
     * Applies a chosen crew type to the pin, the bonus button, the crews button and the bonuses.
     * Types without pins that are hourly or rental clear the draft and return to the first step.
     * Partner types follow order updates and hide the bonus button.
     */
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

        CrewType currentCrewType = CrewManager.getInstance().getCurrentCrewType();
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

        if ((currentCrewType != null) && currentCrewType.isPartner()) {
            subscribeToOrderUpdates();
            AnimationUtils2.animateVisibility(bonusesLayout, false, null);
        } else {
            cancelRetryAndPoll();
            if (canUseBonuses()) {
                AnimationUtils2.animateVisibility(bonusesLayout, true, null);
            }
        }

        if (mapView != null) {
            mapView.onReadyToShow();
        }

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
            // The crews button hides for hourly or rental types, no booking, bonus pricing,
            // cashless orders, a missing type or a partner type.
            if (((currentCrewType != null) &&
                    (currentCrewType.isHourly() || currentCrewType.isRental())) ||
                    (isBookingAvailable() == false)
                        || isBonusPricingApplicable() || isCashlessOrderAllowed()
                        || (currentCrewType == null) || currentCrewType.isPartner()) {
                AnimationUtils2.animateVisibility(bottomPanel, false, null);
            } else {
                AnimationUtils2.animateVisibility(bottomPanel, true, null);
            }

            cancelRetryAndPoll();
            cancelCrewListLoading();
            resetOfferDialogShown();
            refreshCrewTypes();

            // Bonuses reset when the type does not allow bonus payment.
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

        selectedCrewType = CrewManager.getInstance().getCurrentCrewType();

        if (mainMenuView != null && mainMenuView.isCrewGroupSelected()) {
            trackCrewGroupSelect();
        }

        if (crewTypesSwitch != null && currentCrewType != null) {
            if (!currentCrewType.isPartner()) {
                if (crewTypesSwitch.getVisibility() == View.VISIBLE) {
                    updateCrewTypesSwitch();
                }
            }
        }
    }

    /**
     * Ignored while a route is being chosen.
     */
    @Override
    public void onCrewTypesAvailabilityChanged() {
        if (bottomPanel != null && !isRouteCalcActive()) {
            bottomPanel.setVisibility(canShowCrewTypes() ? View.VISIBLE : View.GONE);
        }
    }

    public void onMarkersDisplayingTypeChanged(MapLayer displayingType) {
        if (mapView != null) {
            mapView.setMarkersDisplayingType(displayingType);
            mapView.onReadyToShow();
        }
    }

    /**
     * Acts only while resumed. Normal crew types also queue a debounced recentre.
     */
    protected void onUiRefreshRequested() {
        if (isScreenResumed()) {
            subscribeToPreliminaryInfo();

            if (CrewManager.getInstance().hasNormalTypes()) {
                debounceSubject.onNext(Boolean.TRUE);
            }
        }
    }

    /**
     * Every non-null step other than NOTHING_SELECTED locks the drawer, and NOTHING_SELECTED
     * unlocks it. Address steps with a pending pin check show the crews request once, outside
     * editing.
     */
    @Override
    public void onDisplayingTypeChanged(OrderFlowStep displayingType) {
        if (displayingType != null) {
            switch(displayingType) {
                case SELECTING_DEPARTURE_ADDRESS:
                case SELECTING_ARRIVAL_ADDRESS: {
                    boolean needCheckPin = OrderManager.getInstance().getPendingOrder() != null && OrderManager.getInstance().getPendingOrder().isPinCheckNeeded();
                    if ((pinView != null) && needCheckPin) {
                        OrderManager.getInstance().getPendingOrder().setPinCheckNeeded(false);
                        if (OrderManager.getInstance().isEditing() == false) {
                            pinView.showCrewsRequest();
                            cancelRetryAndPoll();
                            cancelCrewListLoading();
                            refreshCrewTypes();
                        }
                    }
                    break;
                }
                case NOTHING_SELECTED: {
                    unlockDrawerMenu();
                    // A marker's selection (or its entrance) ends: the map's moves geocode nothing on the main step, as before
                    // it (a drag's geocode clears these, MapViewBase.applyGeocodedAddress; without one they stayed on).
                    OrderFlowStep left = mainMenuView.getPreviousDisplayingType();
                    if (mapView != null && (left == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS
                            || left == OrderFlowStep.SELECTING_ARRIVAL_ADDRESS || left == OrderFlowStep.ADDING_ENTRANCE)) {
                        mapView.setCanGeocodeFromCurrentPosition(false);
                        mapView.setCanGeocodeFromMapPosition(false);
                    }
                    return;
                }
                default:
                    break;
            }
            lockDrawerMenu();
        }
    }

    public void hideActionButton() {
        actionButton.setVisibility(View.GONE);
    }

    /**
     * During route calculation, or for the same city, the pin is reset and the city kept in
     * pendingPoint. Otherwise the stored instance is looked up; an active match is confirmed by
     * dialog when its name is available, or saved directly otherwise.
     */
    @Override
    public void onCityChanged(City item) {
        if (isRouteCalcActive() || !isCurrentChanged(item)) {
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
            pendingPoint = item;
        } else {
            City savedCity = findSavedAddress(item);
            CrewManager.getInstance().lockSelection();
            City activeCity = findActiveItem(savedCity);
            if (activeCity != null) {
                CrewManager.getInstance().unlockSelection();
                if (isNameAvailable(activeCity.getName())) {
                    showConfirmationDialog(savedCity);
                } else {
                    saveRoutePoint(activeCity);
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
            } else if (isNotFavorite(savedCity)) {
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
                MainMenuView menuView = this.mainMenuView;
                if (menuView != null) {
                    menuView.onReadyToShow();
                }
            }
        }

        // A single crew type marked for auto-select is selected automatically.
        ClientCrewTypes crewTypes = CrewManager.getInstance().getCurrentState();
        if (crewTypes != null) {
            List<CrewType> crewList = crewTypes.getCrewTypes();
            if (crewList != null && crewList.size() == 1) {
                CrewType crew = crewList.get(0);
                if (crew != null && crew.isAutoSelect()) {
                    CrewManager.getInstance().selectSingleCrewType();
                }
            }
        }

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

    /**
     * In the throttled state, with a token and loaded items, a long press opens the road-event
     * creation dialog at the touched map point.
     */
    @Override
    public void onMapLongPress(MotionEvent event) {
        if (StateRepository.getInstance().isThrottled() &&
                (AuthManager.getInstance().hasAccessToken() == true)) {
            if ((StateRepository.getInstance().getItems() != null) &&
                    (StateRepository.getInstance().getItems().size() > 0)) {
                GeoPosition position = mapView.toMapPoint(event.getX(), event.getY());
                RoadEventDialog dialog = new RoadEventDialog();
                dialog.setListener(this);
                dialog.setLocation(position);
                dialog.showSafely(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
            }
        }
    }

    public void hidePin() {
        AnimationUtils2.animateVisibility(pinView, false, null);
    }

    /**
     * Opens this package's market: details page and exits afterwards. When no app can open it, a
     * message shows while the screen is resumed.
     */
    @Override
    public void onDeprecatedVersionDismissed() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        Uri address = Uri.parse(String.format("market://details?id=%s", getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, address);
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent);
            new Handler(Looper.getMainLooper()).post(this::exitApp);
        } else if (isScreenResumed()) {
            showViewMessageById(mainLayout, R.string.play_market_not_exists_error_msg, true);
        }
    }

    /**
     * End of geocoding. The transport loading flags clear and the pin leaves the geocoding state.
     * In the crew menu or route step, a collapsed pin shows a checked address, or the pin
     * refreshes 200 ms later. The departure is stored when it was searched, the lists restart, and
     * with the location layout visible the cost is recalculated.
     */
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
                    refreshPinIfVisible();
                }, 200L);
            }
        }

        if (SavedAddressesProvider.getInstance().getSearchFilter() == PinType.DEPARTURE) {
            sendDepartureAddress();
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

        if (bottomLayout.getVisibility() == View.VISIBLE) {
            subscribeToPreliminaryInfo();
        }
    }

    public void resetMenuCrewTypes() {
        if (mainMenuView != null) {
            mainMenuView.resetCrewTypes();
        }
    }
}
