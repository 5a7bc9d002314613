package ru.zenrenix.taxophone.view.activities;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;

import company.Company;
import app.order.repository.CompanyInfo;
import app.crew.CrewManager;
import app.dialogs.AccelerationDialog;
import app.dialogs.CardAuthDialog;
import app.dialogs.RoadEventDialog;
import app.rx.schedulers.DebugLogger;
import mode.OrderMode;
import order.OrderManager;
import order_map.ContainerState;
import order_map.CrewState;
import order_map.MapLayer;
import app.orders.OrderListManager;
import app.order3.Order;
import orders.PendingOrder;
import app.order.payment.PaymentManager;
import app.util.PhoneUtils;
import push2.PushNotificationHandler;
import app.requirements.RequirementsManager;
import app.events.VirtualServiceManager;
import app.ui.special_transport.OrderStateListener;
import tariffs.Tariff;
import t9.Schedulers;
import u8.Completable;
import w8.AndroidSchedulers;
import x8.CompositeDisposable;
import x8.Disposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderPreliminaryCostApi;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRemoteApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationController;
import ru.zenrenix.taxophone.utils.animation_utils.BottomSheetAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.select_crew.AuctionDriversView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewButtonsView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderCancelReasonView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.AccelerationView;

import java.util.concurrent.TimeUnit;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.CrewButtonsListener,
        OrderContentView.OrderContentListener, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener,
        OrderControlView.OrderControlListener, AccelerationView.AccelerationListener,
        OrderCancelReasonView.CloseListener, OrderCancelReasonView.CancelReasonListener,
        CardAuthDialog.CardAuthDialogListener, RoadEventDialog.RoadEventDialogListener,
        ChatView.ChatListener, MapChatView.MapChatListener, OrderStateListener,
        AuctionDriversView.AuctionDriversListener, AuctionAmountView.AuctionAmountListener,
        AnimationController.AnimationListener, AccelerationDialog.AccelerationDialogListener {

    private CrewState currentState;
    private CrewState previousOrderState;
    private boolean crewStatusPending;
    private boolean cancelPending;
    private boolean chatPending;

    private ViewGroup rootContainer;

    private InterceptableFrameLayout mainContainer;
    private OrderContentView orderContentView;
    private AccelerationView accelerationView;
    private OrderCancelReasonView crewListView;
    private MapViewBase mapView;
    private ViewGroup container;
    private AnimationController animationController;
    private boolean isMapReady;
    private BottomSheetAnimator bottomSheet;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CompositeDisposable chatSubscriptions = new CompositeDisposable();
    private AuctionDriversView backgroundView;
    private AuctionAmountView mainMenuView;
    private MapChatView mapChatView;
    private View editorContainer;

    private MapLayer markersType;

    private ViewGroup secondBottomContainer;

    private OrderControlView orderControlView;
    private ChatView chatView;

    private OrderMode orderMode;

    private boolean animating = false;

    private boolean isCrewSearchAllowed = true;
    private CrewButtonsView bottomView;
    private boolean isMapTouchable;
    private boolean activityPaused;
    private boolean crewListLoaded;
    private boolean chatOpen;
    private TextView statusTextView;
    private boolean dialogShown;
    private boolean containerExpanded;
    private boolean cancelledOrderState;
    private boolean isErrorShown;
    private Runnable pendingRunnable;
    private boolean hasChanges;
    private boolean isCrewSynced;
    private Disposable pollingDisposable;
    private boolean firstRestore = true;

    private void setupOrderMode() {
        orderControlView.setListener(this);
        // Only the restore and auto-search modes attach the control view; other modes leave the
        // screen untouched.
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            addViewById(R.id.select_crew_activity_bottom_container, orderControlView);
            updateCurrentState(CrewState.RESTORE_EXISTING_ORDER);
            handleOrderState();
            updateChatVisibility();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            addViewById(R.id.select_crew_activity_bottom_container, orderControlView);
            updateCurrentState(CrewState.AUTO_SEARCH);
            handleOrderState();
            scheduleGuides();
        }
    }

    private void createBackgroundView() {
        backgroundView = new AuctionDriversView(this);
        backgroundView.setListener(this);
    }

    private void showCallRequestSent() throws Exception {
        if (isActivityResumed()) {
            showViewMessageById(rootContainer, R.string.select_crew_activity_call_request_send, false);
        }
    }

    private void checkPreliminaryCost(OrderPreliminaryInfo costInfo) throws Exception {
        // Any positive cost difference is treated as an unavailable preliminary cost, which
        // onOrderCostError turns into the "cost changed" dialog.
        if (getCostDifference() > 0.0) {
            throw new OrderPreliminaryCostApi.PreliminaryCostUnavailableException();
        }
    }

    private static void runCallback(BaseActivity.ActionCallback callback) {
        if (callback != null) {
            callback.execute();
        }
    }

    private void expandOrderContent() {
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        }
        if (mainContainer != null && crewListView != null) {
            attachView(mainContainer, crewListView);
        }
        hidePanel();
    }

    private void restoreOrderState() {
        isCrewSearchAllowed = false;
        hideDetailsAnimated();

        OrderProvider orderProvider = OrderProvider.getInstance();
        // The driver info is copied onto the order only while the crew list has not been loaded
        // yet.
        if (orderProvider.getDriverInfo() != null && !crewListLoaded) {
            orderProvider.setOrderDriver(orderProvider.getDriverInfo());
            removeCurrentOrder();
        }

        if (!crewListLoaded) {
            if (!orderProvider.hasSavedAddresses() && orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
                orderControlView.hideStatusAnimated();
            } else {
                orderControlView.showUnavailableState(isStateChanged());
            }
        }

        RequirementsManager.getInstance().clearCache();
        cancelPendingDisposable();
        subscribeToOrderStatus();
        // Only the transition into CREW_UNAVAILABLE triggers the animation; staying in that state
        // on later updates does nothing here.
        if (previousOrderState != CrewState.CREW_UNAVAILABLE && currentState == CrewState.CREW_UNAVAILABLE) {
            // The first restore of an existing order skips the select-state animation and finishes
            // immediately; firstRestore is cleared so every later transition animates.
            if (firstRestore && orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
                firstRestore = false;
                createOnCompleteCallback().onFinished();
            } else {
                if (orderContentView.isDriverRefusedOrNone() && !OrderListManager.getInstance().hasOrders()) {
                    orderContentView.showNoCrewsMessage();
                }
                animateSelectState(createAnimationParams(null), createOnCompleteCallback());
            }
        }
        bottomView.setConfirmVisible(orderProvider.getDriverInfo() != null && orderContentView.getAnimatingState() == ContainerState.SELECTION);
        hideOrderStatus();
    }

    private void restoreOrderPanel() {
        if (orderContentView.isDriverRefusedOrNone() && !OrderListManager.getInstance().hasOrders()) {
            orderContentView.showNoCrewsOrList();
        }

        Order order = OrderProvider.getInstance().getCurrentOrder();
        if (order != null && order.getState() != null) {
            // Because && binds tighter than ||, a locked order always schedules a state update,
            // whatever its state; otherwise an update is scheduled only for a non-"new" state when
            // not busy.
            if (!order.getState().equals("new") && !isBusy() || OrderProvider.getInstance().isOrderLocked()) {
                scheduleStateUpdate();
            } else if (backgroundView.isAuctionStartable()) {
                openAuctionDrivers();
            } else {
                openCrewSearch();
            }
        }
    }

    private void fetchPaymentForOrder() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Payment is fetched only when the payment options report the delete state; a missing
        // current order also stops here.
        if (!paymentManager.getPaymentOptions().getDeleteState()) {
            return;
        }

        Order order = OrderProvider.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        Disposable subscription = paymentManager.fetchPaymentWithFlag(order, true)
                .C(Schedulers.b())
                .t(AndroidSchedulers.mainThread())
                .A(info -> handlePaymentAuth(info),
                        error -> onPaymentError(error));

        // Held in chatSubscriptions, not disposables, so it is released together with the
        // chat-related work.
        chatSubscriptions.b(subscription);
    }

    private void createAuctionAmountView() {
        mainMenuView = new AuctionAmountView(this);
        mainMenuView.setListener(this);
        mainMenuView.setDisplayMode(AuctionAmountView.DisplayMode.SELECT_CREW);
        mainMenuView.setClickable(true);
        mainMenuView.setFocusable(true);
    }

    private void onOrderApiError(Throwable throwable) throws Exception {
        if (throwable instanceof OrderRemoteApi.OrderApiException) {
            Company company = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
            // The current order text takes priority as the number to call; the company phone is
            // used only when that text is empty, and a message is shown when both are empty.
            if (!TextUtils.isEmpty(getCurrentOrderText())) {
                String currentOrderText = getCurrentOrderText();
                PhoneUtils.callPhone(this, currentOrderText);

            } else if (TextUtils.isEmpty(CompanyInfo.getInstance().getPhone(company))) {
                if (isActivityResumed()) {
                    showViewMessageById(rootContainer,
                            R.string.select_crew_no_phone_exits, false);
                }
            } else {
                String companyPhone = CompanyInfo.getInstance().getPhone(company);
                PhoneUtils.callPhone(this, companyPhone);
            }
        }
        // Every error is logged, including ones that are not OrderApiException and so produce no
        // call or message.
        DebugLogger.getInstance().logException(throwable);
    }

    private static u8.v_2 createOrderObservable(OrderProvider orderProvider, OrderPreliminaryInfo costInfo) throws Exception {
        return orderProvider.createOrderAsync().C(Schedulers.b());
    }

    private void hideOrderPanel(BaseActivity.ActionCallback callback) {
        attachView(mainContainer, orderContentView);

        accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        setSoftInputAdjustResize();

        // The callback fires one second after the panel is swapped and the input mode is set, not
        // when any animation ends; it also runs if the activity has gone away in the meantime.
        new Handler().postDelayed(() -> runCallback(callback), 1000L);
    }

    private static u8.p_2 calcPreliminaryObservable(OrderProvider orderProvider, PendingOrder pendingOrder) throws Exception {
        return orderProvider.calcPreliminaryInfoAsync(orderProvider.getPendingOrder()).F()
                .a0(Schedulers.b());
    }

    private void updateAuctionResult() {
        if (orderControlView != null) {
            orderControlView.showAuctionResult(isStateChanged());
        }
    }

    /**
     * Runs the callback once, after the next global layout pass of the root container, and then
     * unregisters itself so later layouts do not fire it again. If the observer is no longer
     * alive, nothing is registered and the callback never runs.
     */
    private void runAfterLayout(BaseActivity.ActionCallback callback) {
        if (rootContainer.getViewTreeObserver().isAlive()) {
            rootContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first keeps the callback one-shot even if execute()
                    // triggers another layout.
                    rootContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (callback != null) {
                        callback.execute();
                    }
                }
            });
        }
    }

    private void removeOrderDetails() {
        Order order = OrderProvider.getInstance().getCurrentOrder();
        // With no current order, -1 is sent as the order id.
        long orderId = order != null ? order.getId() : -1L;

        Disposable subscription = OrderProvider.getInstance().removeOrderDetailsAsync(orderId)
                .D(Schedulers.b())
                .u(AndroidSchedulers.mainThread())
                .B(() -> showCallRequestSent(), throwable -> onOrderApiError(throwable));

        disposables.b(subscription);
    }

    private void createAnimationController() {
        animationController = new AnimationController(this);
    }

    private void onDriverCallTimeout() throws Exception {
        orderControlView.enableDriverCall();
    }

    private yb.a_2 wrapWithTimeout(u8.f_2 flowable) throws Exception {
        return flowable
                .C((a9.h_2<Throwable>) throwable -> shouldSuppressError(throwable))
                .q(3000L, TimeUnit.MILLISECONDS);
    }

    private void onTransitionFinished(boolean visible) {
        onTransitionEnd(visible);
    }

    private static void ignoreCostInfo(OrderPreliminaryInfo costInfo) throws Exception {
        // This method is intentionally empty
    }

    private void updateOrderUi() {
        OrderProvider.getInstance().clearOrderNotification();
        OrderProvider.getInstance().clearOrderRecord();
        OrderProvider.getInstance().clearOrderFees();

        if (orderContentView.getAnimatingState() != ContainerState.STATUS &&
                orderContentView.getAnimatingState() != ContainerState.MAXIMIZED
                        && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                        && !orderContentView.isDetailEdit() && !orderContentView.isEditActive()) {
            // The status panel animates in only when no status, maximized, chat or edit view is
            // already showing, so an open view is not covered by it.
            animateStatusIn(createAnimationParams(null), () -> refreshCrewAvailability());
        }

        if (orderControlView != null) {
            orderControlView.showCancelAndChat(isStateChanged());
        }

        if (OrderProvider.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateMessageCount(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderProvider.getInstance().getCurrentOrder());
            }
        }
        showOrderUpdating();

        // Like the unavailable case, only entering IN_QUEUE collapses to the select state, and
        // only from the COLLAPSED panel.
        if (previousOrderState != CrewState.IN_QUEUE && currentState == CrewState.IN_QUEUE) {
            if (orderContentView.getAnimatingState() == ContainerState.COLLAPSED) {
                animateSelectState(createAnimationParams(null), () -> refreshOrderList());
            }
        }

        showOrderInQueueAlert();
    }

    private void setOrderTimeIfMissing() {
        // -1 marks a missing preview time; the time limit is then set to now.
        if (OrderProvider.getInstance().getOrderPreviewTime() == -1L) {
            OrderProvider.getInstance().setOrderTimeLimit(System.currentTimeMillis());
        }
    }

    private void scheduleEnableDriverCall() {
        // The driver call is enabled again 10 seconds after this is scheduled.
        Disposable subscription = Completable.timer(10L, TimeUnit.SECONDS)
                .D(Schedulers.b())
                .u(AndroidSchedulers.mainThread())
                .A(() -> onDriverCallTimeout());

        disposables.b(subscription);
    }

    private void createChatView() {
        chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    private void showSelectCrewScreen(ViewTransitions.AnimationCallback callback) {
        if (orderControlView != null) {
            orderControlView.setAlpha(1f);
        }
        if (orderContentView != null) {
            orderContentView.setAlpha(1f);
        }

        if (secondBottomContainer != null && orderControlView != null) {
            attachView(secondBottomContainer, orderControlView);
        }

        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        if (orderControlView != null) {
            orderControlView.setVisibility(View.VISIBLE);
        }

        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }

        if (orderContentView != null && !orderContentView.isDetailEdit() && !orderContentView.isEditActive()) {
            attachView(mainContainer, orderContentView);
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
            orderContentView.onReadyToShow();
        }

        if (mapView != null) {
            // Bottom padding is adjusted only when no overlay view is visible. For example, a
            // measured panel height of 60 px is below 100 and is replaced by the default panel
            // height.
            if (isNothingVisible()) {
                int height = getOrderPanelHeight();
                // Too small a panel height falls back to the default panel height
                if (height < 100) {
                    height = getPanelHeight();
                }
                mapView.setBottomPadding(height);
            }

            mapView.setMarkersDisplayingType(markersType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.onResumeMap();
        }

        // Touch interception is turned back on only after the screen is fully set up, and the
        // callback runs last.
        animating = false;
        mainContainer.setInterceptable(true);
        if (callback != null) {
            callback.onFinished();
        }
    }

    private u8.v_2 handleOrderCardCheck(PaymentManager paymentManager, OrderForCreatingResponse response) throws Exception {
        return paymentManager.checkCardOrCashless()
                .x(errors -> wrapWithTimeout(errors))
                .C(Schedulers.b());
    }

    private void maximizeOrderContent() {
        hideDetailsAnimated();
        orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);

        resetCrewView();
        attachView(mainContainer, backgroundView);
        logDriverListOpened();

        if (orderControlView != null) {
            orderControlView.showAuctionResult(isStateChanged());
        }
    }

    private void showMap() throws Exception {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void restoreNormalState() {
        cancelTimeout();
        subscribeToOrderStatus();
        refreshMapState();

        if (accelerationView != null) {
            accelerationView.ensureLoaded();
        }

        chatPending = false;
        // A decline dialog is shown only when the crew had already been assigned, was on the way,
        // or had arrived, before the return to the normal state.
        if (previousOrderState != null &&
                (previousOrderState.equals(CrewState.CREW_AVAILABLE_AND_ASSIGNED) ||
                        previousOrderState.equals(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS) ||
                        previousOrderState.equals(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
            showCrewDeclinedDialog();
        }

        if (orderControlView != null) {
            orderControlView.resetMinHeight();
            orderControlView.showAuctionResult(isStateChanged());
        }

        if (mapView != null && isNothingVisible()) {
            mapView.setBottomPadding(getOrderPanelHeight());
        }

        // Acceleration is re-enabled only if the view was waiting on an order-state update, and
        // listening is switched off so this runs once.
        if (accelerationView != null && accelerationView.isListeningOrderState()) {
            accelerationView.setListenOrderStateUpdate(false);
            accelerationView.enableAcceleration();
            accelerationView.setCanAccelerate(true);
        }

        if (orderContentView != null) {
            orderContentView.onReadyToShow();
        }

        if (OrderProvider.getInstance().isOrderNeedsCheck()) {
            showPenaltySnackbar();
        }

        if (OrderProvider.getInstance().isOrderUpdatable()) {
            if (orderContentView != null) {
                orderContentView.showAutoSearchText();
            }
        } else {
            if (orderContentView != null) {
                orderContentView.hideFirstView();
            }
        }
    }

    private String getOrderState() {
        Order order = OrderProvider.getInstance().getCurrentOrder();
        // An empty string stands for "no current order", so callers cannot tell it apart from an
        // order whose state is empty.
        return order != null ? order.getState() : "";
    }

    private void subscribeToOrderPolling() {
        // Polls once, one second after scheduling; onOrderCostResult starts it again after every
        // cost result. The handle is kept so it can be cancelled separately.
        pollingDisposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .D(Schedulers.b())
                .u(AndroidSchedulers.mainThread())
                .A(() -> pollCrewUpdates());

        disposables.b(pollingDisposable);
    }

    private void subscribeToPushState() {
        Disposable subscription = PushNotificationHandler.getInstance()
                .getLoadingSubject()
                .a0(Schedulers.b())
                .S(AndroidSchedulers.mainThread())
                .X(loading -> updateOrderControls(loading), DebugLogger.getInstance()::logException);

        disposables.b(subscription);
    }

    private void showAccelerationView() {
        if (accelerationView != null) {
            accelerationView.setVisibility(View.VISIBLE);
            accelerationView.setAlpha(1f);
        }
    }

    private static void ignoreResult(Boolean result) throws Exception {
        // This method is intentionally empty
    }

    private void onTransitionFinishedFlag(boolean visible) {
        onTransitionEnd(visible);
    }

    private void onOrderCostResult(PendingOrder.Result result) throws Exception {
        if (result.code == PendingOrder.SUCCESS_CODE) {
            if (isEditViewOpen()) {
                mainMenuView.onReadyToShow();
            }
            onCancelRequested();
        } else {
            reportError(new Exception("error code " + result.code));
        }
        // Polling restarts whether the result code was success or failure.
        subscribeToOrderPolling();
    }

    private void refreshOrderPanel() {
        if (OrderProvider.getInstance().isOrderLocked()) {
            if (orderContentView != null && orderContentView.getAnimatingState() != ContainerState.STATUS) {
                // While the order is locked, the status panel animates in only when no list, chat,
                // map chat, editor, status or maximized view is on screen; otherwise availability
                // is refreshed without animation.
                if (crewListView.getDisplayState() == AccelerationView.DisplayState.VISIBLE ||
                        chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE ||
                        mapChatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE ||
                        orderContentView.isDetailEdit() || orderContentView.isEditActive() ||
                        orderContentView.getAnimatingState() == ContainerState.STATUS ||
                        orderContentView.getAnimatingState() == ContainerState.MAXIMIZED) {
                    refreshCrewAvailability();
                } else {
                    animateStatusIn(createAnimationParams(null), () -> refreshCrewAvailability());
                }
            } else {
                refreshCrewAvailability();
            }
        } else {
            if (orderContentView != null && isNothingVisible()) {
                // The order is not locked here. With no auction startable the panel collapses
                // before the normal state is restored; with an auction startable and the panel not
                // maximized, the auction panel expands instead.
                if (orderContentView.getAnimatingState() != ContainerState.COLLAPSED && !backgroundView.isAuctionStartable()) {
                    animateOrderCollapse(() -> restoreNormalState());
                } else if (backgroundView != null && backgroundView.isAuctionStartable() && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
                    orderControlView.applyBottomMinHeight();
                    animateAuctionExpand(createAnimationParams(null), () -> showExpandedCrew());
                } else {
                    restoreNormalState();
                }
            }

            // An open edit view forces a normal-state restore even when an overlay blocked the
            // branch above, so it can run twice.
            if (isEditViewOpen()) {
                restoreNormalState();
            }
        }
        hideOrderStatus();
    }

    private void dispatchToMapOverlay(MotionEvent ev) {
        // The child count is read before the null check on mainContainer, so a null container
        // throws here rather than returning early.
        int count = mainContainer.getChildCount();
        if (ev == null || mainContainer == null || count <= 0) {
            return;
        }

        // Only the first visible child receives the event
        for (int i = 0; i < count; i++) {
            View child = mainContainer.getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                child.dispatchTouchEvent(ev);
                break;
            }
        }
    }

    private void setupCurrentLocationButton() {
        editorContainer.findViewById(R.id.current_location_button_clickable)
                .setOnClickListener(view -> onCurrentLocationClicked(view));
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active,
                R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.current_location_button_image))
                .setImageDrawable(drawable);
    }

    private void hideOrderViews() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.GONE);
            orderContentView.setAlpha(1f);
        }
        if (secondBottomContainer != null) {
            secondBottomContainer.setVisibility(View.GONE);
        }
        if (orderControlView != null) {
            orderControlView.setAlpha(1f);
        }
    }

    private void onOrderCostError(Throwable throwable) throws Exception {
        // A cost that is no longer available and a general cost failure lead to different dialogs;
        // any other error only re-enables confirm and clears the pending flag.
        if (throwable instanceof OrderPreliminaryCostApi.PreliminaryCostUnavailableException) {
            showOrderCostChangedDialog();
        } else if (throwable instanceof OrderPreliminaryCostApi.PreliminaryCostException) {
            showCrewChoiceDialog();
        }
        enableConfirm();
        crewStatusPending = false;
        DebugLogger.getInstance().logException(throwable);
    }

    private void onOrderCreated(OrderForCreatingResponse response) {
        OrderProvider.getInstance().setCrewInfo(null);
        resetOrderState();
        // For buses the crew cache is turned off before the crew is applied, and only then does
        // the route screen open and this activity finish.
        if (CrewManager.getInstance().isBusesCrew()) {
            CrewManager.getInstance().setCacheEnabled(false);
            CrewManager.getInstance().applyCrew();
        }
        MainActivity.startWithRoute(this, response.data.getRouteInfo());
        finish();
    }

    private static Tariff setPendingOrderTariff(OrderProvider orderProvider, Tariff tariff) throws Exception {
        // The tariff is returned unchanged even when there is no pending order to store it on.
        PendingOrder order = orderProvider.getPendingOrder();
        if (order != null) {
            order.setTariff(tariff);
            orderProvider.setPendingOrder(order);
        }
        return tariff;
    }

    private void resetOrderAndUi() {
        hideDetailsAnimated();
        if (chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            refreshOnResumeChat();
        }

        OrderProvider.getInstance().updateOrderTimestamp();
        RequirementsManager.getInstance().clearCache();
        OrderProvider.getInstance().clearOrderNotification();
        OrderProvider.getInstance().clearOrderRecord();
        OrderProvider.getInstance().clearOrderFees();
        orderControlView.resetAndHide();

        endOrder();
        cleanupUi();
        hideOrderStatus();
    }

    private void refreshOnResume() {
        // The content is skipped while a crew status is pending or the order list came from cache.
        if (orderContentView != null && !crewStatusPending && !OrderListManager.getInstance().isFromCache()) {
            orderContentView.onReadyToShow();
        }

        if (mapView != null && !crewStatusPending && cancelPending) {
            mapView.markMapReady();
            mapView.onResumeMap();
        }

        if (!isCrewSynced) {
            showMainBottomPanel();
        }
    }

    private void dispatchToContainer(MotionEvent event) {
        if (event != null && container != null) {
            container.dispatchTouchEvent(event);
        }
    }

    private void createMapChatView() {
        mapChatView = new MapChatView(this);
        mapChatView.setListener(this);
    }

    private void clearPinContainer() {
        if (secondBottomContainer != null) {
            secondBottomContainer.removeAllViews();
            secondBottomContainer.setVisibility(View.VISIBLE);
        }
    }

    private static u8.v_2 fetchGpayByToken(String orderId, GpayTransaction details) throws Exception {
        return PaymentManager.getInstance().fetchPaymentOptionsAsync(orderId);
    }

    private void onRequirementsReceived(OrderForCreatingResponse result) {
        OrderProvider.getInstance().onRequirementsLoaded(result);
        OrderDraft draft = OrderProvider.getInstance().getRequestState();
        // Automatic crew selection is turned off before the loaded draft is handed on.
        OrderProvider.getInstance().setAutoSelectCrew(false);
        onOrderCrewLoaded(draft);
    }

    private static u8.v_2 loadOrderCost(OrderProvider orderProvider, Tariff tariff) throws Exception {
        return orderProvider.loadOrderCost();
    }
}
