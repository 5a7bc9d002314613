package ru.zenrenix.taxophone.view.activities;

import app.address2.AddressBeforeCreating;
import app.analytics.Analytics;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import animation.OrderAnimationHolder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import company.Company;
import app.order.repository.CompanyInfo;
import app.crew5.AssignedCrew;
import app.crew.CrewManager;
import app.dialogs.AccelerationDialog;
import app.dialogs.CardAuthDialog;
import app.dialogs.OrderAbortedReasonDialog;
import app.dialogs.RoadEventDialog;
import app.ui.special_transport.OrderStateListener;
import app.location.nearby.LocationState;
import modes.OrderMode;
import app.order3.Order;
import app.order3.Order2;
import app.order3.OrderDraft;
import order_map.ContainerState;
import order_map.GeoPosition;
import order_map.MapLayer;
import order_map.OrderState;
import app.orders.OrderListManager;
import order.OrderManager;
import app.order.payment.PaymentManager;
import app.events.VirtualServiceManager;
import app.session.SessionManager;
import app.util.DisplayUtils;
import app.util.PhoneUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.utils.animation_utils.AnimationObserver;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import ru.zenrenix.taxophone.utils.animation_utils.MenuAnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.OrderScreenAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.AccelerationView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.select_crew.AuctionDriversView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewButtonsView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderCancelReasonView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

public class SelectCrewActivity extends OrdersCounterActivity
        implements CrewButtonsView.CrewButtonsListener,
        OrderContentView.OrderContentListener,
        MapViewBase.MapViewListener,
        MapViewTouchableLayer.TouchListener,
        OrderControlView.OrderControlListener,
        AccelerationView.AccelerationListener,
        OrderCancelReasonView.CloseListener,
        OrderCancelReasonView.CancelReasonListener,
        CardAuthDialog.CardAuthDialogListener,
        ChatView.ChatListener,
        MapChatView.MapChatListener,
        RoadEventDialog.RoadEventDialogListener,
        OrderStateListener,
        AuctionDriversView.AuctionDriversListener,
        AuctionAmountView.AuctionAmountListener,
        AnimationObserver.Listener,
        AccelerationDialog.AccelerationDialogListener {
    private boolean hasChanges;
    private boolean isAddressSelectionActive;
    private boolean cancelRequested;
    private boolean orderUpdating;
    private boolean animating = false;
    private boolean firstOpen = true;
    private boolean chatPending;
    private boolean crewStatusPending;
    private boolean crewListLoaded;
    private boolean chatOpened;
    private boolean isStartedFromPush;
    private x8.b_2 crewSubscription;
    private Order currentOrder;
    private OrderCancelReasonView crewListView;
    private boolean isCrewSearchAllowed = true;
    private boolean activityPaused;
    private boolean chatOpen;
    private float downRawX;
    private boolean hasPendingPanelState;
    private boolean containerExpanded;
    private boolean abortDialogShown;
    private boolean dialogShown;
    private MapViewBase mapView;
    private ViewGroup container;
    private int collapsedHeight;
    private OrderControlView orderControlView;
    private CrewButtonsView bottomView;
    private ViewGroup bottomContainer;
    private TabLayout tabLayout;
    private boolean actionTriggered;
    private float currentZoom;
    private TextView alertMessageView;
    private ChatView chatView;
    private OrderContentView orderContentView;
    private ViewGroup bottomContainer2;
    private AccelerationView accelerationView;
    private AuctionAmountView mainMenuView;
    private AuctionDriversView backgroundView;
    private x8.b_2 createSubscription;
    private List<AddressBeforeCreating> crewLocations;
    private OrderScreenAnimator bottomSheet;
    private MapChatView addressView2;
    private FooterButtonView footerButton;
    private ComplexAnimatorController complexAnimator;
    private View bottomBar;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private int bottomBarHeight;
    private PinView pinView;
    private View editorContainer;
    private InterceptableFrameLayout mainContainer;
    private boolean cancelPending;
    private Snackbar snackbar2;
    private int displayedCrewCount;
    private OrderMode orderMode;
    private boolean isCallInProgress;
    private TextView ordersCountView;
    private boolean geocodePending;
    private boolean firstLaunch = true;
    private MapLayer markersType;
    private MapViewTouchableLayer mapLayer;
    private Vibrator vibrator;
    private boolean isCancelling;
    private final x8.a_2 disposables7 = new x8.a_2();

    private void applyLayoutHeight() {
        int screenHeight = DisplayUtils.getScreenHeight();
        ViewGroup.LayoutParams layoutParams = this.bottomContainer2.getLayoutParams();
        layoutParams.height = screenHeight;
        this.bottomContainer2.setLayoutParams(layoutParams);
        this.bottomContainer2.requestLayout();
        this.chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
    }

    @Override
    public void onCancelRequested() {
        hideKeyboard(mainMenuView.getEditView());
        SelectCrewActivity mainActivity = this;
        MenuAnimationUtils.hideWithBackground(this.mainMenuView, this.backgroundView.getBlackBackground(),
                () -> mainActivity.resetOrderScreen());
    }

    @Override
    public void onMapTouch(MotionEvent pandaGestureEvent) {
        // Every map gesture is forwarded to the bottom container first, so the panel sees the same
        // DOWN/MOVE/UP sequence as the map.
        this.bottomContainer.dispatchTouchEvent(pandaGestureEvent);

        if (pandaGestureEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // While a finger is down, location updates leave the address view's location and
            // finish buttons alone; this flag is cleared on ACTION_UP.
            this.isCallInProgress = true;

            if (this.addressView2 != null &&
                    this.chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                this.addressView2.setFinishButtonEnabled(false);
            }

            // A press on the map disposes the pending createSubscription unless it is already
            // disposed.
            x8.b_2 disposable = this.createSubscription;
            if (disposable != null && !disposable.k()) {
                this.createSubscription.f();
            }

            this.mapView.setUserInteracted(true);

            OrderContentView contentView = this.orderContentView;
            if (contentView != null && contentView.isPickingAddress()) {
                MapViewBase map = this.mapView;
                if (map != null) {
                    map.setCanGeocodeFromMapPosition(true);
                    PinView pin = this.pinView;
                    // Progress is shown only once per geocode: if the pin already reports a
                    // geocode in progress, a second press does not restart it.
                    if (pin != null && !pin.isGeocodeInProgress()) {
                        this.pinView.setGeocodeInProgress(true);
                        this.pinView.showProgress(true);
                    }
                }
            }

        } else if (pandaGestureEvent.getAction() == MotionEvent.ACTION_UP) {
            this.isCallInProgress = false;
            // The order timer restarts only when the finger is lifted, not on every move.
            this.startOrderTimer();
        }
    }

    @Override
    public void onChatClosed() {

    }

    public void startCrewsPolling() {
        this.crewStatusPending = true;
        this.crewListLoaded = false;

        SelectCrewActivity activity = this;

        // The refresh runs on the t9 scheduler and its result is delivered on the main thread
        // after an added 2000 ms delay, so availability updates arrive no sooner than two seconds
        // after the refresh completes.
        x8.b_2 pollingDisposable =
                OrderManager.getInstance()
                        .refreshOrder()
                        .C(t9.a_2.b())
                        .t(w8.a_2.a())
                        .e(
                                2000L,
                                TimeUnit.MILLISECONDS
                        )
                        .A(
                                availability -> activity.onCrewAvailabilityChanged(availability),
                                error -> activity.onErrorLogged(error)
                        );

        this.disposables7.b(pollingDisposable);
    }

    public void loadOrderData() {
        this.crewStatusPending = true;
        this.disableConfirm();
        PaymentManager pm = PaymentManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        String cardName = PaymentManager.getInstance().getCardDisplayName(this);
        SelectCrewActivity self = this;

        // Payment check, payment info and order creation run on the t9 scheduler; each .t(w8...)
        // hops back to the main thread before touching views, and each .C(t9...) moves the next
        // network step off it again. Reordering these calls would run UI callbacks or network work
        // on the wrong thread.
        x8.b_2 chain = pm.getGpayTransactionFlow()
                .l(transaction -> checkPaymentTransaction(cardName, transaction))
                .l(paymentCheck -> self.preparePaymentInfo(paymentCheck))
                .C(t9.a_2.b())
                .h(info -> self.onPaymentInfoLoaded(info))
                .l(info -> createOrder(orderManager, info))
                .e(500L, TimeUnit.MILLISECONDS)
                .t(w8.a_2.a())
                .h(response -> self.onOrderResponse(response))
                .C(t9.a_2.b())
                .l(orderResponse -> self.completePayment(pm, orderResponse))
                .t(w8.a_2.a())
                .A(
                        result -> onOrderCreated(result),
                        error -> self.onOrderCreateError(error)
                );

        // Registering the chain in disposables7 ties its lifetime to the activity's shared
        // container, so disposing that container stops every step still pending.
        this.disposables7.b(chain);
    }

    @Override
    public void onFinishRequested() {
        onTopBarClosed();
        if (this.chatView != null) {
            this.chatView.onLocationUpdated(OrderManager.getInstance().getCurrentLocation());
        }
    }

    @Override
    public void onOrderDataRequested() {
        OrderControlView controlView = this.orderControlView;
        if (controlView != null) {
            controlView.setShareTripEnabled(false);
        }

        SelectCrewActivity activity = this;

        x8.b_2 disposable =
                OrderManager.getInstance()
                        .requestShareLink()
                        .C(t9.a_2.b())
                        .t(w8.a_2.a())
                        .A(
                                response -> activity.onCancelResult(response),
                                error -> activity.handleCancelOrderError(error)
                        );

        this.disposables7.b(disposable);
        logShareTrip();
    }

    @Override
    public void showCrew(AssignedCrew crew) {
        OrderManager.getInstance().setCrewInfo(crew);

        if (this.mapView != null) {
            this.mapView.onResumeMap();
        }
    }

    @Override
    public void onTopBarClosed() {
        setPanelsAnimated(true);

        if (this.mapView != null) {
            this.mapLayer.setMapUserInteractionEnabled(false);
            this.mapView.setCanGeocodeFromCurrentPosition(false);
            this.mapView.setCanGeocodeFromMapPosition(false);
            this.mapView.cancelGeocoding();
            this.mapView.setShouldUseCoordinatesCorrection(true);
            this.mapView.onResumeMap();
            this.mapView.setZoom(this.currentZoom);
        }

        this.bottomContainer2.setBackgroundColor(
                ContextCompat.getColor(this, ru.zenrenix.taxophone.R.color.white));
        this.bottomBar.setVisibility(View.VISIBLE);

        if (this.chatView != null) {
            replaceContent(this.bottomContainer2, this.chatView);
            this.chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);

            if (this.addressView2 != null) {
                this.addressView2.setDisplayState(AccelerationView.DisplayState.HIDDEN);
            }
        }

        OrderManager.getInstance().setOrderLocation(null);
    }

    @Override
    public boolean isEditViewOpen() {
        return this.backgroundView != null && this.backgroundView.isAuctionStartable();
    }

    @Override
    public void toggleSheetState() {
        if (this.accelerationView == null ||
                (this.accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE ||
                        !this.hasOrderWithoutState())) {
            return;
        }

        this.bottomBarHeight = this.bottomContainer2.getHeight();

        if (!this.orderContentView.isInEditMode() && !this.orderContentView.isEditing()) {
            this.collapsedHeight = this.mainContainer.getHeight();
        }

        if (this.accelerationView.isAccelerated()) {
            SelectCrewActivity ctx = this;
            this.animateAcceleratedExpand(
                    this.createAnimationParams(null),
                    () -> ctx.expandOrderPanel()
            );
            return;
        }

        SelectCrewActivity ctx = this;
        this.animateShowOrderContent(
                this.createAnimationParams(null),
                () -> ctx.expandOrderContent2()
        );
    }

    @Override
    public void onDelayedRefresh() {
        SelectCrewActivity activity = this;

        Handler handler = new Handler();
        handler.postDelayed(
                () -> activity.resetMapView(),
                100L
        );
    }

    @Override
    public void onRoutePointsChanged() {

    }

    @Override
    public boolean isBusy() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order == null) {
            return false;
        }

        String state = order.getState();

        // A finished order or one with no state is never busy; otherwise only the
        // "waiting_confirm" and "driver_refused" states count as busy.
        return (this.isOrderFinished() || state == null) ? false :
               (state.equals("waiting_confirm") || state.equals("driver_refused"));
    }

    @Override
    public void runAfterAnimation(Runnable action) {
        // Geocoding is cancelled and disabled before the pin and editor fade out, so no geocode
        // result arrives while the edit transition plays.
        if (this.mapView != null) {
            this.mapView.cancelGeocoding();
            this.mapView.setCanGeocodeFromCurrentPosition(false);
            this.mapView.setCanGeocodeFromMapPosition(false);
        }

        AnimationUtils2.animateVisibility(this.pinView, false, null);
        AnimationUtils2.animateVisibility(this.editorContainer, false, null);
        this.bottomSheet.playEditTransition(
                this.createAnimationParams(null),
                this.createOrderListener(action)
        );
    }

    @Override
    public void resetCrewView() {
        this.mainContainer.setBackgroundColor(
                ContextCompat.getColor(this, android.R.color.transparent)
        );
        this.orderContentView.setBackgroundColor(
                ContextCompat.getColor(this, android.R.color.transparent)
        );
    }

    @Override
    public boolean hasPendingUpdate() {
        return this.actionTriggered;
    }

    @Override
    public void notifyCrewSelected() {
        if (this.mapView != null) {
            this.mapView.setNeedCheckAllPointVisible(false);
            this.mapView.onResumeMap();
        }
    }

    public void requestCurrentLocation() {
        if (this.mapView != null) {
            this.mapView.setCanGeocodeFromCurrentPosition(true);
        }

        SelectCrewActivity self = this;

        this.requestLocation(
                location -> self.moveMapToLocation(location),
                true
        );
    }

    @Override
    public void setOrderUpdated(Order2 order) {
        OrderManager orderManager = OrderManager.getInstance();

        if (!orderManager.isRouteAllowed()) {
            return;
        }

        if (this.orderContentView != null) {
            this.orderContentView.setRouteLoading(true);
        }

        SelectCrewActivity activity = this;

        x8.b_2 disposable =
                orderManager.calcPreliminaryInfoAsync(order)
                        .C(t9.a_2.b())
                        .t(w8.a_2.a())
                        .A(
                                distance -> activity.onPreliminaryInfoLoaded(distance),
                                error -> activity.onPreliminaryInfoError(error)
                        );

        this.disposables7.b(disposable);
    }

    @Override
    public void showOrderAbortedDialog() {
        // Guards against showing the aborted dialog twice; the flag is set before anything else
        // and is not cleared in this method.
        if (this.abortDialogShown) {
            return;
        }

        this.abortDialogShown = true;
        this.subscribeToCrewUpdates();

        Order order = OrderManager.getInstance().getCurrentOrder();
        // With no current order the dialog gets an empty reason instead of null.
        String note = order != null ? order.getNote() : "";

        OrderAbortedReasonDialog dialog = new OrderAbortedReasonDialog();

        // The dialog cannot be dismissed by back or outside touch, so the user must confirm and
        // onOrderAbortedConfirmed always runs to leave this state.
        dialog.setCancelable(false);
        dialog.setReason(note);

        SelectCrewActivity activity = this;

        dialog.setListener(() -> activity.onOrderAbortedConfirmed());
        dialog.show(this.getSupportFragmentManager(), "ORDER_ABORTED_DIALOG_TAG");
    }

    @Override
    public void onAcknowledged() {
        this.runFirstCallback();
        SessionManager.getInstance().onLogin();

        OrderMode orderMode = this.orderMode;

        // orderMode is dereferenced without a null check, so it must be set before this callback.
        // Any mode other than the three listed falls through without finishing.
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            this.finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            // Restoring an existing order clears crew info and, for bus crews, disables the crew
            // cache before reapplying, then reopens the main screen before finishing.
            OrderManager.getInstance().setCrewInfo(null);

            if (CrewManager.getInstance().isBusesCrew()) {
                CrewManager.getInstance().setCacheEnabled(false);
                CrewManager.getInstance().applyCrew();
            }

            MainActivity.startFromShortcut(this);
            this.finish();
        } else  if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            this.finish();
        }

        this.isStartedFromPush = false;
    }

    @Override
    public void onValidityChanged(boolean isValid) {
        // The footer button is enabled when the reported validity is false; the flag is inverted
        // here.
        this.footerButton.setEnabled(!isValid);
    }

    public TabLayout getTabLayout() {
        return this.tabLayout;
    }

    public void requestCrewsUpdate() {
        if (this.mapView != null) {
            this.mapView.setNeedToUpdateCrews(true);
        }
    }

    @Override
    public void onEditRequested() {
        hideKeyboard(mainMenuView.getEditView());
    }

    @Override
    public void setBackVisible(boolean show) {
        OrderAnimationHolder holder = this.createAnimationParams(null);
        holder.backVisible = show;

        SelectCrewActivity ctx = this;
        this.bottomSheet.playBackTransition(
                holder,
                () -> ctx.setRootBackgroundWhite()
        );
    }

    @Override
    public void onAuctionStarted() {

    }

    @Override
    public void hideOrderPanel() {
        SelectCrewActivity self = this;

        this.collapseBottomBlock(
                this.createAnimationParams(null),
                () -> self.hidePrimaryContainer()
        );
    }

    @Override
    public void onCallClicked() {
        OrderManager om = OrderManager.getInstance();

        if (om.hasDriverAddress()) {
            this.orderContentView.markDepartureFlag();
            this.onEditDone();
            return;
        }

        this.onConfirmOrder();
    }

    @Override
    public void subscribeOrderAborts() {
        SelectCrewActivity self = this;

        x8.b_2 disposable =
                OrderManager.getInstance()
                        .cancelOrderAsync()
                        .D(t9.a_2.b())
                        .u(w8.a_2.a())
                        .B(
                                () -> self.resetControlView(),
                                throwable -> logError2(throwable)
                        );

        this.disposables7.b(disposable);
    }

    @Override
    public void onAuctionAmountChanged(double value) {
    }

    @Override
    public void onRequestCancelled() {
        // Only acts when a cancel was actually in progress; isCancelling is cleared first so a
        // repeated callback does nothing.
        if (this.orderContentView != null && this.isCancelling) {
            this.isCancelling = false;
            this.orderContentView.exitEditMode();

            OrderContentView contentView = this.orderContentView;

            // Picks the container state the content returns to: selection or status for an active
            // order, collapsed otherwise. The animating state is set before the matching show
            // call.
            if (contentView.hasActiveOrder()) {
                if (contentView.isCrewSelection()) {
                    this.orderContentView.setAnimatingContainerState(
                            ContainerState.SELECTION);
                    this.orderContentView.showSelection();
                } else {
                    this.orderContentView.setAnimatingContainerState(
                            ContainerState.STATUS);
                    this.orderContentView.showStatus();
                }
            } else {
                this.orderContentView.setAnimatingContainerState(
                        ContainerState.COLLAPSED);
                this.orderContentView.collapse();
            }

            this.orderContentView.hideEditControls();
            this.orderContentView.update();

            int rootHeight = this.getContentHeight();
            // A content height of zero or less means the layout is not measured yet, so the resize
            // is skipped.
            if (rootHeight > 0) {
                AnimationUtils.resizeView(this.mainContainer, rootHeight);
            }

            OrderAnimationHolder holder =
                    this.createAnimationParams(null);

            View contactView = holder.contactView;
            if (contactView != null) {
                contactView.animate().alpha(1.0F).setDuration(150L).start();
            }

            AccelerationView.DisplayState accelState =
                    this.accelerationView.getDisplayState();

            AccelerationView.DisplayState displayState =
                    AccelerationView.DisplayState.VISIBLE;

            // If either the acceleration view or the crew list was showing, the bottom container
            // is restored to the height saved in bottomBarHeight and both overlays are hidden.
            boolean accelerationVisible =
                    accelState == displayState ||
                            this.crewListView.getDisplayState() == displayState;

            if (accelerationVisible) {
                AnimationUtils.resizeView(this.bottomContainer2, this.bottomBarHeight);

                this.bottomContainer2.setVisibility(View.VISIBLE);
                this.orderContentView.setVisibility(View.VISIBLE);

                replaceContent(this.mainContainer, this.orderContentView);

                this.accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
                this.crewListView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
            }

            this.bottomView.setConfirmVisible(this.isConfirmAvailable());
            this.animating = false;

            SelectCrewActivity self = this;

            this.bottomBar.animate()
                    .alpha(0.0F)
                    .setDuration(150L)
                    .withEndAction(() -> self.hideOrderContainer())
                    .start();

            this.footerButton.setVisibility(View.GONE);
            this.orderControlView.reset();
            this.tabLayout.setVisibility(View.GONE);

            ViewGroup container = this.container;
            // A container left GONE is brought back at the default corner-radius size and full
            // alpha.
            if (container.getVisibility() == View.GONE) {
                int radius = (int) this.getResources()
                        .getDimension(ru.zenrenix.taxophone.R.dimen.main_screen_default_corner_radius);

                AnimationUtils.resizeView(container, radius);

                this.container.setAlpha(1.0F);
                this.container.setVisibility(View.VISIBLE);
            }

            if (this.bottomContainer2.getVisibility() == View.GONE) {
                this.animateBottomPanel();
            }
        }

        if (this.bottomView != null) {
            OrderDraft draft =
                    OrderManager.getInstance().getOrderDraft();

            // Confirm is forced visible once the draft has a payment type, even when
            // isConfirmAvailable returned false above.
            if (draft != null && draft.getPaymentType() != null) {
                this.bottomView.onReadyToShow();
                this.bottomView.setConfirmVisible(true);
            }
        }

        this.firstOpen = false;
    }

    @Override
    public void onSecondaryAction() {
        AccelerationDialog.AccelerationStatus state = this.getAccelerationState();
        AccelerationDialog.AccelerationStatus used = AccelerationDialog.AccelerationStatus.ACCELERATION_USED;

        if (state == used) {
            this.toggleSheetState();
            this.logAccelerationUsed();
        } else  if (state == AccelerationDialog.AccelerationStatus.ACCELERATION_NOT_USED) {
            this.loadOrderCrews();
        }
    }

    @Override
    public void setEditMode(boolean enabled, Runnable onDone, boolean refresh, boolean forceUpdate) {
        // The footer button's listener is replaced on every call, and cleared when onDone is null,
        // so an old callback cannot fire.
        this.footerButton.setVisibility(enabled ? View.VISIBLE : View.GONE);

        if (onDone != null) {
            SelectCrewActivity self = this;
            this.footerButton.setOnClickListener(v -> self.onDoneClicked(onDone, v));
        } else {
            this.footerButton.setOnClickListener(null);
        }

        if (!enabled) {
            if (this.mapView != null) {
                this.mapView.onResumeMap();
            }

            // When leaving edit mode: a forced update with a pending action submits the order;
            // with no refresh and no pending action, the work copy is restored from a fresh draft
            // unless an address is being picked; every other case goes to onAccelerated.
            if (forceUpdate && this.actionTriggered) {
                this.submitOrderUpdate();
            } else if (!refresh && !this.actionTriggered) {
                OrderContentView content = this.orderContentView;

                if (content != null) {
                    if (!content.isPickingAddress()) {
                        OrderManager.getInstance().createOrderDraft();

                        content.restoreWorkCopy();
                        content.refreshViews();
                        content.setOrderUpdatedNow(false);
                    }

                    MapViewBase map = this.mapView;
                    if (map != null) {
                        map.setUpdatedOrderWorkCopy(content.getOrderWorkCopy());
                        this.mapView.onResumeMap();
                    }

                    if (this.pinView != null) {
                        this.pinView.setUpdatedOrderWorkCopy(content.getOrderWorkCopy());
                        this.pinView.update();
                    }
                }
            } else {
                this.onAccelerated();
            }
        }

        // The pending-action flag is always cleared, so the next edit session starts clean.
        this.actionTriggered = false;
    }

    @Override
    public void onLocationChanged2(GeoPosition position) {
        // Null or invalid positions are dropped before they reach the order route.
        if (position == null || !position.isValid()) {
            return;
        }

        // The Location gets an empty provider name; only its latitude and longitude are used.
        Location location = new Location("");
        location.setLatitude(position.getLatitude());
        location.setLongitude(position.getLongitude());

        OrderManager orderManager = OrderManager.getInstance();
        orderManager.setRouteLocation(location);

        if (this.addressView2 != null && !this.isCallInProgress) {
            this.addressView2.enableLocationButton(location);
            this.addressView2.setFinishButtonEnabled(true);
        }
    }

    @Override
    public void onEditDone() {
        this.chatPending = true;
        ContainerState state = this.orderContentView.getAnimatingState();

        // In STATUS or MAXIMIZED the status is already on screen, so only the crew availability is
        // refreshed, with no animation.
        if (state == ContainerState.STATUS ||
                state == ContainerState.MAXIMIZED) {
            this.refreshCrewAvailability();
            return;
        }

        OrderAnimationHolder holder = this.createAnimationParams(null);

        SelectCrewActivity self = this;

        this.animateStatusIn(
                holder,
                () -> self.refreshCrewStatusView()
        );
    }

    @Override
    public void shareOrderInfo() {
        OrderManager orderManager = OrderManager.getInstance();
        AssignedCrew driverInfo = orderManager.getDriverInfo();

        // A driver call needs both the driver option selected and driver info present; without
        // driver info the office and service options are still checked.
        if (this.orderControlView.isCallDriverSelected() && driverInfo != null) {
            this.callDriver();
        } else {
            String phoneNumber;

            if (this.orderControlView.isCallOfficeSelected()) {
                phoneNumber = this.getCurrentOrderText();
                PhoneUtils.callPhone(this, phoneNumber);
            } else if (this.orderControlView.isCallServiceSelected()) {
                VirtualServiceManager virtualManager =
                        VirtualServiceManager.getInstance();

                Company company = virtualManager.getCurrentCompany();
                CompanyInfo companyInfo = CompanyInfo.getInstance();

                phoneNumber = companyInfo.getPhone(company);
                PhoneUtils.callPhone(this, phoneNumber);
            }
        }

        // The driver-call selection is reset even when no driver info was available to call.
        if (this.orderControlView.isCallDriverSelected()) {
            this.orderControlView.resetCallSelection();
            this.onDriverCallHandled();
        }

        Order currentOrder =
                OrderManager.getInstance().getCurrentOrder();

        if (currentOrder != null) {
            String state = currentOrder.getState();

            if (state != null) {
                // Analytics separates calls made on a "new" order from calls in any other state;
                // an order with a null state is not logged.
                if ("new".equals(state)) {
                    this.logNewOrderCall();
                } else {
                    logDriverCallEvent();
                }
            }
        }
    }

    @Override
    public void onClose(boolean skipRestore) {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order == null) {
            return;
        }

        // Auction orders collapse, keeping the auction, when restore is skipped, and expand the
        // auction view otherwise; non-auction orders collapse the crew panel.
        if (order.isAuction() && skipRestore) {
            OrderAnimationHolder holder = this.createAnimationParams(null);
            holder.animateAuction = true;
            holder.keepAuction = true;

            SelectCrewActivity self = this;
            this.animateAuctionCollapse(
                    holder,
                    () -> self.onAuctionCollapsed(skipRestore)
            );
            return;
        }

        if (order.isAuction()) {
            OrderAnimationHolder holder = this.createAnimationParams(null);
            holder.showAuction = true;

            this.animateAuctionExpand(
                    holder,
                    () -> this.onAuctionExpanded()
            );
            return;
        }

        this.collapseCrew(
                this.createAnimationParams(null),
                () -> this.onCrewCollapsed(skipRestore)
        );
    }

    @Override
    public void onAutoSearchStarted() {
        Order order =
                OrderManager.getInstance().getCurrentOrder();

        Location location =
                LocationState.getInstance().getLocation();

        OrderDraft draft =
                OrderManager.getInstance().getOrderDraft();

        OrderManager.stashAddresses();
        OrderManager.stashZone();

        SessionManager.getInstance().onLogin();
        this.runFirstCallback();

        // Crew locations come from the current order when one exists; otherwise the draft's points
        // are written back onto the stored draft.
        if (order != null) {
            this.updateCrewLocations(order, location);
        } else if (draft != null) {
            OrderDraft savedDraft =
                    OrderManager.getInstance().getOrderDraft();

            if (savedDraft != null) {
                savedDraft.setPoints(draft.getPoints());
                OrderManager.getInstance().setDraft(savedDraft);
            }
        }

        // orderMode must be non-null here. New and auto-search orders just finish; only a restored
        // order clears crew info and reopens the main screen.
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER) ||
                orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            this.finish();
            return;
        }

        if (!orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            return;
        }

        OrderManager.getInstance().setCrewInfo(null);

        if (CrewManager.getInstance().isBusesCrew()) {
            CrewManager.getInstance().setCacheEnabled(false);
            CrewManager.getInstance().applyCrew();
        }

        MainActivity.startFromShortcut(this);
        finish();
    }

    public void refreshMapState() {
        OrderListManager orderListManager = OrderListManager.getInstance();

        if (mapView != null) {
            // While the chat or order details are showing, only the marker type is recorded, and
            // the map's display is left unchanged.
            if (chatView.getDisplayState() != AccelerationView.DisplayState.HIDDEN ||
                    this.orderContentView.isDetailsShown()) {
                this.markersType = MapLayer.RIPPLE_ANIMATION;

            } else {
                backgroundView.isAuctionStartable();
                this.mapView.setMarkersDisplayingType(MapLayer.RIPPLE_ANIMATION);

                this.mapLayer.setMapUserInteractionEnabled(false);
                this.mapLayer.setLongPressable(false);

                if (this.isNothingVisible()) {
                    this.mapView.setBottomPadding(this.getOrderPanelHeight());
                }

                this.mapView.onResumeMap();

            }
        }

        if (this.orderContentView != null) {
            this.orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            this.orderContentView.update();
        }

        // The auto-search panel opens only if the content view is expanded, idle and not editing,
        // no overlay or order list is showing, and no auction can be started.
        if (this.orderContentView == null ||
                this.orderContentView.getAnimatingState() == ContainerState.COLLAPSED) {
            return;
        }

        if (this.orderContentView.isEditing() ||
                this.orderContentView.isAnimating()) {
            return;
        }

        if (accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE ||
                crewListView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            return;
        }

        if (orderListManager.isListEnabled() && orderListManager.hasOrders()) {
            return;
        }

        if (backgroundView.isAuctionStartable()) {
            return;
        }

        this.showAutoSearchPanel();
    }

    @Override
    public void onBeforeCrewRemoved() {
        // The crew subscription is disposed and set to null, so a repeated call does nothing.
        if (this.crewSubscription != null) {
            this.crewSubscription.f();
            this.crewSubscription = null;
        }
    }

    /**
     * Restore order state.
     */
    public void restoreOrderState() {
        Order order =
                OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            this.currentOrder = order;
        }

        Location location =
                LocationState.getInstance().getLocation();

        restoreOrderId();
        Analytics analytics =
                Analytics.getInstance();

        analytics.logNotificationsToggled();
        OrderManager.stashAddresses();
        OrderManager.stashZone();
        OrderDraft draft =
                OrderManager.getInstance().getOrderDraft();

        if (draft != null) {
            this.crewLocations = draft.getPoints();
        }

        SessionManager.getInstance().onLogin();
        PaymentManager.getInstance().setDriverFlag(true);

        // Falls back to the previously saved order when no current order exists, so activeOrder
        // may still be null when neither is set.
        Order activeOrder = order != null ? order : this.currentOrder;
        this.updateCrewLocations(activeOrder, location);
        this.subscribeToStatus();
        this.isStartedFromPush = false;
    }
}
