package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.a0_2;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.material.snackbar.Snackbar;

import ui.dialog.AppDialogFragment;
import app.analytics.Analytics;
import auth.AuthManager;
import cities.City;
import clientinfo.ClientInfoRepository;
import app.util.CollectionUtils;
import app.util.DisplayUtils;
import app.crew.CrewManager;
import app.dialogs.InvoiceRequestDialog;
import app.dialogs.RoadEventDialog;
import app.dialogs.SelectCrewDialog;
import app.location.nearby.LocationState;
import app.rx.schedulers.DebugLogger;
import mainscreen.ActivityCallbacks;
import mainscreen.CityChangeMessage;
import order_map.OrderFlowStep;
import order_map.OrderScreenState;
import order_map.PinType;
import order.OrderManager;
import app.orders.OrderListManager;
import app.order.payment.PaymentManager;
import app.promo.PromoManager;
import push2.PushNotificationHandler;
import app.requirements.RequirementsManager;
import transit.Route;
import transit.RouteSelection;
import transit.Stop;
import routes.RouteManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteSuggest;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import transport.SpecialTransportProvider;
import app.events.VirtualServiceManager;
import app.webview.WebContentHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Main map screen. It implements the callbacks of the menu, the map, its touch layer and the crew,
 * road-event and invoice dialogs, so all of those events come back to this one activity.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuCallbacks, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener, RoadEventDialog.RoadEventDialogListener, ActivityCallbacks, SelectCrewDialog.SelectCrewListener, InvoiceRequestDialog.InvoiceRequestListener, CrewTypesSwitch.SelectionListener {

    /**
     * Static so that startWithRoute can hand a route to the next instance before it exists.
     * applyPendingRoute always clears it after reading, so a route is applied at most once.
     */
    private static RouteInfo routeInfo;
    /**
     * Set true by startFromShortcut and startWithRoute, and false by launch. Because it is static,
     * the most recent launcher wins for every instance.
     */
    private static boolean launchedExternally;
    private MainMenuView mainMenuView;
    private MapViewBase mapView;
    private PinView pinView;
    private City pendingPoint;
    private ConstraintLayout bottomLayout;
    private ImageView currentLocationImage;
    private View currentLocationButton;
    private TextView ordersBadge;
    private View orderPanel;
    private TextView availableCrewsText;
    private View bottomPanel;
    private Button actionButton;
    /**
     * Holds the counts behind the orders badge. updateOrdersBadge shows ordersListSize +
     * ordersMapSize, so a list of 2 and a map of 1 display 3.
     */
    private int ordersListSize;
    private int ordersMapSize;
    /**
     * Once set by showConfirmationDialog, it blocks further confirmation dialogs until
     * clearBusyFlag runs from the "no" button.
     */
    private boolean busy;
    private boolean hasPendingPayment;
    private x8.b_2 ordersSubscription;
    private Handler geocodeHandler2;
    private Runnable geocodeRunnable2;

    private Handler pendingHandler;
    private Runnable pendingRunnable;
    private Handler cancelHandler;
    private Runnable cancelRunnable;
    private SelectCrewDialog activeDialog;

    private x8.b_2 clientDisposable;

    /**
     * Every subscription made here is added to this container, so one dispose call can release
     * them all together.
     */
    private final x8.a_2 disposables5 = new x8.a_2();

    /**
     * Any open crew dialog is dismissed first so the error dialog is not stacked on top of it. A
     * creating exception that carries route suggestions offers a route retry. Any other creating
     * exception shows the attribute error, and the order can only be retried if the draft allows
     * it.
     */
    private void handleOrderError2(Throwable throwable) throws Exception {
        if (activeDialog != null && activeDialog.isShown()) {
            activeDialog.dismiss();
        }

        if (throwable instanceof OrderForCreatingResponse.OrderCreatingException) {
            OrderForCreatingResponse.OrderCreatingException creatingException = (OrderForCreatingResponse.OrderCreatingException) throwable;
            if (creatingException.getErrorData() != null && creatingException.getErrorData().getRouteInfo() != null &&
                    !CollectionUtils.isEmpty(creatingException.getErrorData().getRouteInfo().getRouteSuggests())) {
                showRouteErrorDialog(creatingException.getErrorData(), () -> onRouteInfoReceived(creatingException), this::startOrderCreation, null);
            } else {
                OrderDraft draft = OrderManager.getInstance().getRequestState();
                boolean canCreateOrder = draft != null && draft.getCanCreateOrder();
                showAttributeValueErrorDialog(throwable.getMessage(), canCreateOrder, false, this.createOrderChecksCallback());
            }
        }

        // Other exception types show no dialog. They are only logged, and the progress dialog is
        // still hidden.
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

    private void showCodeAppliedSnackbar() {
        Snackbar snackbar = Snackbar.make(rootView, R.string.code_applied_success_msg, -1);
        snackbar.setAction(R.string.code_applied_action_msg, (view) -> {
            openPaymentOptions(view);
        });
        // Shows the snackbar built above with length -1, the short duration. Its action opens the
        // payment options.
        snackbar.Z();
    }

    private void initCrewsViews() {
        this.bottomPanel = findViewById(R.id.show_available_crews_button);
        this.bottomPanel.setEnabled(false);
        // Passes the raw values 0 and 4, which are VISIBLE and INVISIBLE. INVISIBLE keeps the
        // panel's space in the layout.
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
        // Ends the geocode state on the pin and clears the handler and runnable fields, so that
        // later code does not treat a geocode as still pending.
        this.pinView.setGeocodeInProgress(false);
        this.pinView.onResumeMap();
        this.pinView.resetTimeRequest();
        geocodeHandler2 = null;
        geocodeRunnable2 = null;
    }

    /**
     * Returns early when there are no guide pages or the feature is off. The map tracking pause
     * and the start of the guides activity run while holding the class lock.
     */
    private void showGuidesIfNeeded() {
        if (!WebContentHelper.getInstance().hasPages() || !WebContentHelper.getInstance().isEnabled()) {
            return;
        }

        synchronized (MainActivity.class) {
            if (mapView != null) {
                mapView.pauseTracking();
            }
            GuidesActivity.start(this, true);
            Analytics.getInstance().logRideRated();
        }
    }

    /**
     * Does nothing unless both the handler and the runnable are set. Both are nulled after
     * removal, so a second call is harmless.
     */
    private void cancelPendingCallback() {
        if (this.pendingHandler != null && this.pendingRunnable != null) {
            this.pendingHandler.removeCallbacks(this.pendingRunnable);
            this.pendingHandler = null;
            this.pendingRunnable = null;
        }
    }

    private void showConfirmationDialog(City city) {
        // The flag is set before the null check. If either city is null, the method returns with
        // busy still true, and no dialog appears until something clears the flag.
        if (!this.busy) {
            this.busy = true;
            City current = VirtualServiceManager.getInstance().getActiveAddress();
            if (city == null || current == null) {
                return;
            }

            new AppDialogFragment.Builder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessage(CityChangeMessage.build(current.getName(), city.getName()))
                    .setFirstButton(android.R.string.yes, this::saveCurrentClient)
                    .setSecondButton(android.R.string.no, this::clearBusyFlag)
                    .setCancelable(false)
                    .show(AppDialogFragment.Builder.randomTag());
        }
    }

    private void refreshScreen() {
        setupToolbar();
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        // The inner test repeats the outer one, so the address is shown whenever there is a
        // departure address and the crew menu is active. Otherwise it is hidden.
        if (OrderManager.getInstance().getOrderDraft().getDepartureAddress() != null && this.isCrewMenuActive()) {
            if (OrderManager.getInstance().getOrderDraft().getDepartureAddress() != null && this.isCrewMenuActive()) {
                this.pinView.showAddress(null);
            }
        } else {
            this.pinView.hideAddressWithCallback(false, null);
        }

        // The menu view is added only when it is not already attached, which avoids adding the
        // same view to the container twice.
        if (!a0_2.V(this.mainMenuView)) {
            addViewToContainer(R.id.main_activity_view_container, this.mainMenuView);
        }

        this.setupOrdersButton();
        this.initCrewsViews();
        this.updateButtonVisibility();
        this.setupLocationButton();
        // Clears the display type and bundle options that may be left on the saved-addresses
        // provider from an earlier screen.
        provider.setDisplayType(null);
        provider.setBundleOptions(null);
    }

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
        this.refreshCrewState();
        this.updateCrewTypesSwitch();
        this.updateBonusesPanel();
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // This is a normal launch, so the static flag is cleared for the new instance.
        launchedExternally = false;
        context.startActivity(intent);
    }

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

    private void onLocationClicked(View view) {
        LocationState.getInstance().clearCache();
        Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // A short 25 ms vibration confirms the tap. getSystemService may return null on
            // devices without a vibrator.
            vibrator.vibrate(25L);
        }
        if (this.mapView != null) {
            this.mapView.setCanGeocodeFromCurrentPosition(true);
        }

        // The location cache is cleared first, so this request looks up a new position instead of
        // reusing an old one.
        this.requestLocation(this.createLocationCallback(), true);
        if (this.pinView != null && !this.pinView.isCollapsed()) {
            this.pinView.hideAddress(true);
        }

        this.updateMapMode(false);
        if (this.mainMenuView != null) {
            this.mainMenuView.postMainContainerUpdate(true);
        }
    }

    private void updateCrewType() {
        selectCrewType(CrewManager.getInstance().getCurrentCrewType());
    }

    private static void logError2(Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
    }

    private void handleBack() {
        // 8388611 is Gravity.START. An open start drawer is closed first, then an open submenu is
        // handled, and only then does back leave the screen.
        if (this.drawerLayout != null && this.drawerLayout.A(8388611)) {
            this.closeDrawer();
        } else if (this.mainMenuView != null && this.mainMenuView.hasOpenSubMenu()) {
            this.refreshMainScreen();
        } else {
            // The pending navigation target is dropped so it does not survive the activity
            // closing.
            pendingNavigationTarget = null;
            super.onBackPressed();
        }

    }

    /**
     * Any earlier scheduled selectNearestPoint call is removed first, so only the most recent
     * delay takes effect.
     */
    private void scheduleRefresh(long delay) {
        if (this.cancelHandler != null && this.cancelRunnable != null) {
            this.cancelHandler.removeCallbacks(this.cancelRunnable);
        }

        this.cancelHandler = new Handler();
        this.cancelRunnable = this::selectNearestPoint;
        this.cancelHandler.postDelayed(this.cancelRunnable, delay);
    }

    private void selectDepartureAddress() {
        if (this.mapView != null && this.mainMenuView != null) {
            this.mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
            this.mapView.moveToCrewOrDeparture(PinType.DEPARTURE);
            this.mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
            // The pin is reset to point index 0, matching the departure selection made above.
            this.pinView.setPoint(0);
        }
    }

    private void onOrdersClicked(View view) {
        OrderManager.getInstance().sendOrderMetrics();
        CurrentOrdersActivity.startCurrentOrders(this, this.isPaymentNoticeNeeded());
    }

    private void clearPinState() {
        this.pinView.onResumeMap();
    }

    /**
     * Suppressed errors are filtered out, then the call is retried with a 3000 ms delay.
     * applyOrderTimeout has the same body.
     */
    private yb.a_2 applyRequestTimeout(u8.f_2 f) throws Exception {
        return f.C(this::shouldSuppressError).q(3000L, TimeUnit.MILLISECONDS);
    }

    private void observeOnlineState() {
        this.observeNetworkState(this::onSelectionToggled);
    }

    private void handlePaymentResult(Intent intent) {
        this.mainMenuView.setBottomViewAnimated(true);
        OrderManager.getInstance().setNoCrewFound(true);
        PaymentData paymentData = PaymentData.getFromIntent(intent);
        String token = this.extractToken(paymentData);
        PaymentManager.getInstance().getOrderAmount().onOrderAmount(this.parseCardInfo(paymentData));
        // The card info is sent on before the token check. The server card check and the crew
        // selection run only when the payment data and a non-empty token exist.
        if (paymentData != null && !TextUtils.isEmpty(token)) {
            PaymentManager.getInstance().getOrderAmount().checkCardOnServer(token);
            OrderManager.getInstance().setDriverArrived(false);
            this.showSelectCrew();
        }
    }

    private void setupOrdersButton() {
        this.orderPanel = this.findViewById(R.id.orders_button);
        findViewById(R.id.orders_clickable).setOnClickListener((view1) -> {
            this.onOrdersClicked(view1);
        });
        this.ordersBadge = findViewById(R.id.orders_count);
        updateRequirementsBadge();
        TextView titleView = findViewById(R.id.orders_title);
        // The title is limited to the screen width divided by 2.75. On a 1080 px screen this gives
        // 392 px.
        titleView.setMaxWidth((int) (DisplayUtils.getScreenWidth() / 2.75));
        titleView.setText(R.string.orders_button_title);
    }

    /**
     * The bundle response argument is not used. The order items are reloaded and run on the
     * scheduler from t9.
     */
    private static u8.v_2 fetchBundleResponse(SpecialTransportProvider provider, CreateOrderBundleResponse response2) throws Exception {
        return provider.loadOrderItems().C(t9.a_2.b());
    }

    private void resetPinIfNeeded() {
        // The address is shown again only on the crew menu, for a restricted order, and when a
        // first address exists.
        if (this.isCrewMenuActive() && OrderManager.getInstance().isOrderRestricted() && OrderManager.getInstance().getFirstAddress() != null) {
            pinView.showAddress(this::clearPinState);
        }
    }

    private void updateOrdersListSize(List items) throws Exception {
        // A null or empty list counts as 0 orders.
        if (items != null && !items.isEmpty()) {
            this.ordersListSize = items.size();
        } else {
            this.ordersListSize = 0;
        }

    }

    private void showCreateOrderError() {
        this.mainMenuView.setBottomViewAnimated(true);
        if (this.isActivityResumed()) {
            // The message is shown only while the activity is resumed. The bottom view animation
            // is turned back on in every case.
            this.showViewMessageById(this.rootView, R.string.available_crews_status_create_order_error_message, true);
        }

    }

    private void createOrder() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String token = paymentManager.getCardDisplayName(this);
        // In order: the GPay transaction becomes a payment, payment options are loaded, and the
        // order response is handled. The order is then created and the result is delivered on the
        // w8 scheduler. Any failure goes to handleOrderError2.
        x8.b_2 disposable = paymentManager.getGpayTransactionFlow()
                .l((transaction) -> fetchGpayPayment(token, transaction))
                .l(MainActivity::loadPaymentOptions)
                .t(w8.a_2.a())
                .C(t9.a_2.b())
                .h(this::handleOrderResponse)
                .l((response) -> this.createOrderObservable(paymentManager, response))
                .t(w8.a_2.a())
                .A(this::onCrewPicked, this::handleOrderError2);
        this.disposables5.b(disposable);
    }

    private void updateShortcuts2() {
        // Shortcuts are rebuilt only for a linked order, and never in special-transport mode.
        // Recent addresses load on the t9 scheduler and the results are applied on the w8
        // scheduler.
        if (OrderManager.getInstance().isOrderLinked() && !SpecialTransportProvider.getInstance().isJaldaToMode()) {
            ShortcutManager shortcutManager = (ShortcutManager) this.getSystemService(ShortcutManager.class);
            List shortcuts = new ArrayList();
            x8.b_2 disposable = SavedAddressesProvider.getInstance().getRecentAddresses()
                    .C(t9.a_2.b())
                    .t(w8.a_2.a())
                    .A((items) -> this.updateShortcuts(shortcuts, shortcutManager, items), DebugLogger.getInstance()::logException);
            this.disposables5.b(disposable);
        }
    }

    private static u8.v_2 fetchAddressBundle(SpecialTransportProvider t, Map map) throws Exception {
        return t.loadOrderBundle(t.getOrderBundleId()).C(t9.a_2.b());
    }

    private void clearPinSelection() {
        pinView.onResumeMap();
    }

    private yb.a_2 applyOrderTimeout(u8.f_2 f) throws Exception {
        return f.C(this::shouldSuppressError).q(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Only routes that the route manager knows are kept. A back-way suggestion becomes a selection
     * with forward set to false.
     */
    private void applyPendingRoute() {
        if (routeInfo != null) {
            RouteManager routeManager = RouteManager.getInstance();
            List<RouteSuggest> routeSuggests = routeInfo.getRouteSuggests();
            if (!CollectionUtils.isEmpty(routeSuggests)) {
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
                // The first resolved route is preselected. If no suggestion resolved, the
                // selections are set to an empty list and nothing is selected.
                if (!CollectionUtils.isEmpty(routeSelections)) {
                    routeManager.selectRoute(routeSelections.get(0).getRoute());
                    MainMenuView menuView = this.mainMenuView;
                    if (menuView != null) {
                        menuView.resetSelectable();
                    }
                }
            }

            Long sourceStopId = routeInfo.getSourceStopId();
            // A stop id of null or 0 means no stop, so the current stop is kept.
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

        // Cleared even when routeInfo was null or nothing resolved, so an old route never reaches
        // a later launch.
        routeInfo = null;
    }

    public static void startFromShortcut(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        launchedExternally = true;
        context.startActivity(intent);
    }

    private void scheduleMapRefresh() {
        // This replaces any earlier pending handler without removing its callback, so
        // cancelPendingCallback can only cancel the most recent one.
        this.pendingHandler = new Handler();
        this.pendingRunnable = this::resetMainState;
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

    private u8.v_2 fetchOrderBundles(List list) throws Exception {
        return this.getJaldaToBundles().C(t9.a_2.b());
    }

    private void trackCrewGroupSelect() {
        Analytics.getInstance().logCustomEvent("on_auction_crewgroup_select", new Bundle());
    }

    /**
     * The route is stored before the activity starts, so the new instance can read it through the
     * static field.
     */
    public static void startWithRoute(Context context, RouteInfo info) {
        routeInfo = info;
        launchedExternally = true;
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    private void checkActiveOrderAddress() {
        AuthManager auth = AuthManager.getInstance();
        PromoManager promo = PromoManager.getInstance();
        if (!auth.isAuthorized()) {
            return;
        }

        ClientInfo client = ClientInfoRepository.getInstance().getClientInfo();
        if (client == null) {
            return;
        }

        String code = PromoManager.getInstance().getSavedReferralCode();
        if (code == null || code.isEmpty()) {
            code = auth.getInviteCode();
        }

        // When the pending code equals the client's own referral code, the session ends and no
        // code is applied.
        String codeOnce = ClientInfoRepository.getInstance().getClientInfo().getReferralCode();
        if (code != null && !code.isEmpty() && codeOnce != null && !codeOnce.isEmpty() && code.equalsIgnoreCase(codeOnce)) {
            auth.onSessionExpired();
            return;
        }

        boolean isActive = client.isReferralProgramEnabled();
        boolean connGroup = client.isPromoCodeEnabled();
        boolean check = promo.isPromoCodeActivated();
        // Continues only when there is an invite link or a non-empty invite code, and when either
        // the referral program is on or promo codes are on and not yet activated.
        if (!(auth.hasInviteLink() || auth.getInviteCode() != null && !auth.getInviteCode().isEmpty()) || !(isActive || connGroup && !check)) {
            return;
        }

        // The pending code is used only when it is non-null and empty. In every other case the
        // invite code is used.
        String overrideCode = auth.getPendingInviteCode() == null || !auth.getPendingInviteCode().isEmpty() ? auth.getInviteCode() : auth.getPendingInviteCode();
        String defCode = PromoManager.getInstance().getAppliedCode();
        // A code that equals the one already applied is skipped, so the same code is not applied
        // twice.
        if (overrideCode != null && !overrideCode.isEmpty() && !overrideCode.equals(defCode)) {
            auth.markCodeApplying();

            // The load waits 3000 ms on a timer, runs on the t9 scheduler, and delivers its result
            // on the w8 scheduler.
            x8.b_2 disposable = u8.o_2.c0(3000L, TimeUnit.MILLISECONDS)
                    .B((tick) -> loadAddress(promo, overrideCode, tick))
                    .a0(t9.a_2.b())
                    .S(w8.a_2.a())
                    .X((result) -> this.onAddressSelected(auth, overrideCode, result), DebugLogger.getInstance()::logException);
            this.disposables5.b(disposable);
        }
    }

    private void onOrdersLoaded(List list) throws Exception {
        if (this.mainMenuView != null) {
            (new Handler()).postDelayed(this::resetDisplayState2, 1000L);
        }
        this.refreshOrdersState();
        this.mainMenuView.refreshOrders();
    }

    private void onMenuRefresh() {
        this.mainMenuView.refreshContent();
    }

    /**
     * A null or empty map counts as 0 orders.
     */
    private void updateOrdersMapSize(Map map) throws Exception {
        if (map != null && !map.isEmpty()) {
            this.ordersMapSize = map.size();
        } else {
            this.ordersMapSize = 0;
        }

    }

    private void openReferralOrPromo(String code) {
        if (code != null && !code.isEmpty()) {
            // Only "referral" and "promo" are logged. Any other code and an empty code do nothing.
            if (code.equals("referral")) {
                Analytics.getInstance().logReferralOpened();
            } else if (code.equals("promo")) {
                Analytics.getInstance().logPromoOpened();
            }

        }
    }

    private void scheduleGuides() {
        // The handler is tied to the main looper, so the guides start on the UI thread 1000 ms
        // later, wherever this method is called from.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::showGuidesIfNeeded, 1000L);
    }

    private void onOrderStateChanged(OrderDraft request) {
        if (this.mainMenuView != null) {
            this.applySavedOrder(request);
            MainMenuView menuView = this.mainMenuView;
            OrderScreenState state;
            // The branches are checked in order and only the first match applies. A crew type
            // update opens the requirements only when that crew type has any requirements.
            if (request.hasCrewTypeUpdate()) {
                CrewType currentCrewType = CrewManager.getInstance().findCrewType(request.getCrewTypeId());
                List<Requirement> sorted = RequirementsManager.getInstance().getSortedCopies(currentCrewType);
                if (sorted != null && !sorted.isEmpty()) {
                    menuView = this.mainMenuView;
                    if (menuView != null) {
                        state = OrderScreenState.SELECTING_REQUIREMENTS;
                        menuView.onCrewGroupSelected(state);
                    }
                }
            } else if (request.hasPreOrderUpdate()) {
                // For a pre-order update, the time picker opens only if the order was notified.
                // Otherwise the screen goes back to NOTHING_SELECTED.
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

            // The pending order is cleared only while the menu exists. Without a menu, the draft
            // stays pending for a later call.
            OrderManager.getInstance().clearPendingOrder();
        }
    }

    private void handleLoadError(Throwable throwable) throws Exception {
        // The error kind is read from the exception message. An exact match shows the unavailable
        // dialog, a prefix of "attr error" shows the message itself, and anything else shows the
        // generic error.
        if (throwable.getMessage() != null && throwable.getMessage().equals("special transport unavailable")) {
            this.showTransportUnavailableDialog();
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

    private void updateOrdersBadge(Map map) throws Exception {
        int size = this.ordersListSize + this.ordersMapSize;
        // When order bundles exist, the panel stays visible even with a count of 0. Otherwise it
        // is gone at 0.
        if (SpecialTransportProvider.getInstance().hasOrderBundles()) {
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
     * Subscribes once. It needs an authorized user, active orders or special crew types, and
     * special-transport mode turned off. The field keeps a second call from subscribing again.
     */
    private void subscribeToOrderUpdates() {
        if (!AuthManager.getInstance().isAuthorized()) {
            return;
        }

        if (!OrderListManager.getInstance().hasActiveOrders() && !CrewManager.getInstance().hasSpecialCrewTypes()) {
            return;
        }

        if (SpecialTransportProvider.getInstance().isJaldaToMode()) {
            return;
        }

        if (this.ordersSubscription == null) {
            this.ordersSubscription = AuthManager.getInstance().getSessionUpdates().N()
                    .D(t9.a_2.b())
                    .u(w8.a_2.a())
                    .B(this::refreshAll, MainActivity::logError2);
            this.disposables5.b(this.ordersSubscription);
        }
    }

    private void dispatchOrderState() {
        OrderDraft request = OrderManager.getInstance().getRequestState();
        // When the flag is set, the stored push data and event type are cleared and the payment
        // display is toggled. The order state is then dispatched only when it is not yet handled.
        // Otherwise the referral code check runs.
        if (this.isFeatureFlagSet()) {
            PushNotificationHandler.getInstance().setData(null);
            PushNotificationHandler.getInstance().setEventType(null);
            this.togglePaymentDisplay();
        } else if (request != null && !request.isHandled()) {
            this.onOrderStateChanged(request);
        } else {
            this.checkActiveOrderAddress();
        }
    }
}
