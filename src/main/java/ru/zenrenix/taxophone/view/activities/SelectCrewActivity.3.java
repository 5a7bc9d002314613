package ru.zenrenix.taxophone.view.activities;

import a9.h_2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.crew5.AssignedCrew;

import ui.widgets.SwipeGestureDetector;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import order_map.ContainerState;
import order_map.CrewState;

import order.OrderManager;

import app.ui.special_transport.OrderStateListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import app.time.TimeManager;

import auth.AuthManager;

import kj.OrderAnimationHolder;

import app.order5.DeletableOrder;

import app.timezone.DriverTrack;

import app.animation.AnimationStep;
import app.animation.QueueDispatcher;

import app.order3.Order;

import app.requirements.RequirementsManager;

import app.repository.StateRepository;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderPreliminaryCostApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRecord;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListener;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;
import ru.zenrenix.taxophone.utils.animation_utils.PanelController;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.AccelerationView;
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

import app.order.payment.PaymentManager;

import app.rx.schedulers.DebugLogger;

import app.dialogs.AccelerationDialog;
import app.dialogs.CardAuthDialog;
import app.dialogs.RoadEventDialog;

import ui.dialog.AppDialogFragment;
import ui.dialog.BaseDialogFragment;

import app.orders.OrderListManager;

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
        RoadEventDialog.RoadEventDialogListener,
        ChatView.ChatListener,
        MapChatView.MapChatListener,
        OrderStateListener, AuctionDriversView.AuctionDriversListener, AuctionAmountView.AuctionAmountListener,
        AnimationListener.Callback, AccelerationDialog.AccelerationDialogListener {
    /**
     * These statics are shared by every instance of the screen. Each start overwrites them, so
     * only the latest caller's values survive.
     */
    private static boolean fromNotification;
    /**
     * Weak references, so a stored callback does not keep its owner alive after this screen is
     * gone.
     */
    private static WeakReference<BaseActivity.ActionCallback> activityCallback;
    private static WeakReference<BaseActivity.ActionCallback> failureCallbackRef;
    /**
     * The tag is generated once, when the class is loaded. All instances in the process share it,
     * so removeCrewFragment finds the fragment across recreations.
     */
    private static final String crewFragmentTag = AppDialogFragment.Builder.randomTag();
    private PanelController bottomSheet;
    private View bottomBar;
    private ComplexAnimatorController complexAnimator;
    private QueueDispatcher animationQueueRunner;
    private float downRawX;
    private float downRawY;
    private boolean hasPendingPanelState;
    private boolean isPanelDragging;
    private TabLayout tabLayout;
    private View alertContainer;
    private TextView alertTitleView;
    private TextView alertMessageView;
    private TextView alertActionView;
    private boolean crewStatusPending;
    private boolean statusDialogLocked;
    private Snackbar snackbar;
    private boolean cancelRequested;
    private Snackbar errorSnackbar;
    private boolean statusAlertShown;
    private boolean orderAlertShown;
    private boolean delayedAlertShown;
    private x8.b_2 ordersSubscription;
    private boolean mapRefreshRequired;
    private x8.b_2 preliminaryCostSubscription;
    private x8.b_2 stateSubscription;
    private boolean crewStateNotified;
    private boolean skipFadeAnimation;
    private boolean finishRequested;
    private boolean chatRequested;
    private boolean crewInfoShown;
    private x8.b_2 timerSubscription;
    private boolean crewAssignedHandled;
    private float panelOffset;
    private CrewState currentCrewState;
    private CrewState previousCrewState;
    private boolean orderConfirmed;
    private boolean layoutReady;
    private ViewGroup rootContainer;
    private Handler statusHandler;
    private Runnable statusRunnable;
    private InterceptableFrameLayout mainContainer;
    private Handler alertHandler;
    private ViewGroup bottomContainer;
    private Runnable alertRunnable;
    private OrderContentView orderContentView;
    private boolean orderDetailsRequested;
    private OrderControlView orderControlView;
    private AccelerationView accelerationView;
    private OrderCancelReasonView cancelReasonView;
    private ChatView chatView;
    private AuctionDriversView auctionDriversView;
    private AuctionAmountView auctionAmountView;
    private SwipeGestureDetector.SwipeDirection swipeDirection;
    private MapChatView mapChatView;
    private SwipeGestureDetector swipeDetector;
    private MapViewBase mapView;
    private boolean isDragging;
    private final x8.a_2 disposables = new x8.a_2();
    private final x8.a_2 screenDisposables = new x8.a_2();
    private boolean canTrackTouch = true;
    private boolean containerExpanded = false;
    private boolean isExpanding = false;
    private boolean firstStart = true;

    class Marker {}

    /**
     * Touch handler for the main container. It always returns true, so it consumes the whole
     * gesture even when the panel cannot be shown.
     */
    private boolean handleMainTouch(View view, MotionEvent event) {
        if (canShowOrderPanel() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    canTrackTouch = true;
                    bottomSheet.update(createAnimationParams(event), this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The keyboard is hidden once per drag, on the first move. isDragging stays
                    // true until ACTION_UP or ACTION_CANCEL.
                    if (!isDragging) {
                        isDragging = true;
                        hideKeyboard(orderContentView);
                    }
                    if (canTrackTouch && (shouldExpandPanel(true) || shouldCollapseOrder(true))) {
                        bottomSheet.update(createAnimationParams(event), this);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    canTrackTouch = true;
                    isDragging = false;
                    // The panel is released before the final update, so that update sees the
                    // finger already lifted.
                    bottomSheet.release(mainContainer);
                    bottomSheet.update(createAnimationParams(event), this);
                    break;
            }
            swipeDetector.handleTouch(event);
        }
        return true;
    }

    private u8.v_2 onPaymentLoaded(PaymentRecord record) throws Exception {
        return loadPreliminaryCost();
    }

    private void onFinishOrderError(Throwable error) throws Exception {
        DebugLogger.getInstance().logException(error);
        if (isActivityVisible()) {
            showSnackbar(rootContainer, ru.zenrenix.taxophone.R.string.finish_order_error_msg, false);
        }
    }

    private yb.a_2 retryTrackRequests(u8.f_2 source) throws Exception {
        // Errors go through shouldRetry. Each retried attempt is delayed by 3000 ms before
        // resubscribing.
        return source.C((h_2<Throwable>) error -> shouldRetry(error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    private void closeCompletedOrder() {
        cancelStatusTimer();
        // The active order info may be null. When present, it is flagged as pending confirmation
        // before the completed view updates.
        if (OrderManager.getInstance().getActiveOrderInfo() != null) {
            OrderManager.getInstance().getActiveOrderInfo().setPendingConfirm(true);
        }
        orderControlView.setCompleted(isStateChanged());
        updateCompletedOrderView();
        hideOrderStatus();
    }

    private void detachAmountTouchListener() {
        auctionAmountView.setOnTouchListener(null);
    }

    public static void startWithCallbacks(Context context, BaseActivity.ActionCallback callback,
            BaseActivity.ActionCallback failureCallback) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        // Marks a normal launch. Only startFromNotification sets this to true.
        fromNotification = false;
        activityCallback = new WeakReference<>(callback);
        failureCallbackRef = new WeakReference<>(failureCallback);
        context.startActivity(intent);
    }

    private void removeCrewFragment() {
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), crewFragmentTag);
    }

    /**
     * Prefers the chat view's own count. The stored count is used only when the view reports zero
     * and chatOnly is false. When chat is disabled the result is always 0.
     */
    private int getUnreadMessageCount(boolean chatOnly) {
        boolean chatEnabled = OrderManager.getInstance().isChatEnabled();
        int unreadCount = 0;
        if (chatEnabled) {
            if (chatView != null) {
                unreadCount = chatView.getUnreadCount();
            }
            if (unreadCount == 0 && !chatOnly) {
                unreadCount = OrderManager.getInstance().getStoredUnreadCount();
            }
        }
        return unreadCount;
    }

    /**
     * Touch handler for the map layer. It always returns false, so the map still receives every
     * event. Only the events the bottom panel should follow are copied to it through
     * routeTouchEvent. When the order panel cannot be shown, every non-null event goes straight to
     * the panel router.
     */
    private boolean handleMapTouch(View view, MotionEvent event) {
        if (canShowOrderPanel() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downRawY = event.getRawY();
                    downRawX = event.getRawX();
                    trackTouch(event);
                    routeTouchEvent(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (canHandleSwipe()) {
                        if (isSwiping()) {
                            if (shouldExpandPanel(false) || shouldCollapseOrder(false)) {
                                if (!hasPendingPanelState) {
                                    trackTouch(event);
                                }
                                break;
                            }
                            // the panel takes over the gesture only when swiping towards its open side
                            if ((swipeDirection != SwipeGestureDetector.SwipeDirection.UP || !containerExpanded)
                                    && (swipeDirection != SwipeGestureDetector.SwipeDirection.DOWN || !isExpanding)) {
                                break;
                            }
                            hasPendingPanelState = true;
                        }
                        routeTouchEvent(event);
                        isPanelDragging = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // On release the panel gets the final event only if it was being dragged, or
                    // if the finger lifted inside the bottom area. A tap elsewhere on the map then
                    // does not move the panel.
                    trackTouch(event);
                    if (isPanelDragging || isTouchInsideBottom(event.getRawY(), event.getRawX())) {
                        routeTouchEvent(event);
                    }
                    // Resets per-gesture state so the next ACTION_DOWN starts clean. The value -1
                    // marks the down coordinates as unset.
                    swipeDirection = SwipeGestureDetector.SwipeDirection.NOT_DETECTED;
                    isPanelDragging = false;
                    downRawY = -1.0F;
                    downRawX = -1.0F;
                    hasPendingPanelState = false;
                    break;
            }
            swipeDetector.handleTouch(event);
        } else if (event != null) {
            routeTouchEvent(event);
        }
        return false;
    }

    private void checkCostNotCalculated(OrderPreliminaryInfo info) throws Exception {
        // Throws when a cost above zero already exists. This aborts the stream instead of
        // recalculating. A cost of 0.0 counts as not calculated.
        if (getCalculatedCost() > 0.0) {
            throw new OrderPreliminaryCostApi.CostAlreadyCalculatedException();
        }
    }

    private void refreshOrderContent() {
        orderContentView.refresh();
    }

    private yb.a_2 requestPreliminaryInfoUpdates(Order order) throws Exception {
        return preliminaryInfoRequests().i0(source -> retryTrackRequests(source)).q0(t9.a_2.b());
    }

    private void resetCrewState() {
        // The status timer restarts only when there is active order info. The status alert is
        // hidden either way.
        if (OrderManager.getInstance().getActiveOrderInfo() != null) {
            OrderManager.getInstance().getActiveOrderInfo().setPendingConfirm(true);
            startTimerCheck();
        }
        hideOrderStatus();
    }

    private void reportCurrentOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Orders without a positive id are not reported.
        if (order != null && order.getId() > 0L) {
            OrderManager.getInstance().sendOrderId(String.valueOf(order.getId()));
        }
    }

    private void startTimer() {
        // Starts the one-second timer only if it is not already running. The subscription is added
        // to disposables so it is disposed with the others.
        if (timerSubscription == null) {
            timerSubscription = u8.f_2.T(1L, TimeUnit.SECONDS).q0(t9.a_2.b()).X(w8.a_2.a())
                    .V(tick -> onTimerTick(tick))
                    .m0(tick -> updateTimer(tick), DebugLogger.getInstance()::logException);
            disposables.b(timerSubscription);
        }
    }

    private void cleanupUi() {
        removeCrewFragment();
        // Screen-scoped subscriptions are disposed only if not already disposed.
        if (!screenDisposables.k()) {
            screenDisposables.f();
        }
        if (snackbar != null) {
            snackbar.y();
        }
        if (errorSnackbar != null) {
            errorSnackbar.y();
        }
    }

    private void dismissStatusDialog() {
        if (!statusDialogLocked) {
            BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "11e9bc96-88a1-459e-8f24-c670e6de1126");
        }
    }

    private void onOrderDeleted(DeletableOrder order, Boolean deleted) throws Exception {
        // The order is removed from the drivers view only on successful deletion. finishDeletion
        // runs for either outcome.
        if (deleted) {
            auctionDriversView.removeOrder(order.orderId);
        }
        finishDeletion(deleted);
    }

    private static u8.v_2 loadPreliminaryInfo(OrderPreliminaryInfo info) throws Exception {
        return OrderManager.getInstance().requestPreliminaryInfo().C(t9.a_2.b());
    }

    private void showExpandedCrew() {
        hideStatusAlert();
        orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        resetCrewView();
        showPanel(mainContainer, auctionDriversView);
        logDriverListOpened();
        if (orderControlView != null) {
            orderControlView.showAuctionResult(isStateChanged());
        }
    }

    private boolean shouldLoadTrack(OrderPreliminaryInfo info) throws Exception {
        return isTrackingAvailable();
    }

    private void applyCrewAssignedState() {
        updateOrderViews();
        RequirementsManager.getInstance().clearCache();
        if (!orderConfirmed) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            // This assignment is inside the condition on purpose. Once the order reports
            // confirmed, orderConfirmed stays true and the confirmed view is shown only once.
            if (order != null && (orderConfirmed = order.isConfirmed())) {
                if (orderContentView != null) {
                    orderContentView.showConfirmedState();
                }
            }
        }
        if (orderContentView != null) {
            ContainerState animatingState = orderContentView.getAnimatingState();
            if (animatingState != ContainerState.STATUS) {
                AccelerationView.DisplayState visible = AccelerationView.DisplayState.VISIBLE;
                // The panel animates to focus the crew only when no overlay is visible: no cancel
                // reasons, no chat, no map chat, no opened chat or details, and no STATUS or
                // MAXIMIZED state.
                if (cancelReasonView.getDisplayState() != visible && chatView.getDisplayState() != visible
                        && mapChatView.getDisplayState() != visible && !orderContentView.isChatOpened()
                        && !orderContentView.isDetailsOpened()
                        && orderContentView.getAnimatingState() != ContainerState.STATUS
                        && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
                    animatePanel(createAnimationParams(null), () -> onCrewFocused());
                }
            }
        }
        // The crew state is compared twice. setCrewState below can change currentCrewState, so the
        // second comparison may differ from this one.
        if (!currentCrewState.equals(previousCrewState)) {
            onCrewStateChanged();
        }
        if (orderControlView != null) {
            orderControlView.setCrewAssigned(isStateChanged());
        }
        if (!crewInfoShown) {
            crewInfoShown = true;
            onCrewInfoReady();
        }
        updateCrewMarkers();
        // Runs at most once per screen instance, and only when the manager has not already shown
        // the assignment.
        if (!crewAssignedHandled && !OrderManager.getInstance().isCrewAssignmentShown()) {
            crewAssignedHandled = true;
            setCrewState(CrewState.CREW_AVAILABLE_AND_ASSIGNED);
            logCrewAssigned();
        }
        if (!currentCrewState.equals(previousCrewState)) {
            crewStateNotified = false;
            updateCrewInfo();
        }
        if (OrderManager.getInstance().isChatEnabled()) {
            updateChatButton(false);
            updateChatBadge(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        crewStatusPending = false;
        // Order details are requested only once per screen instance, however often the crew is
        // re-applied.
        if (!orderDetailsRequested) {
            orderDetailsRequested = true;
            loadOrderDetails();
        }
        hideOrderStatus();
    }

    private void cancelAlertTimer() {
        if (alertHandler != null && alertRunnable != null) {
            alertHandler.removeCallbacks(alertRunnable);
            alertHandler = null;
            alertRunnable = null;
        }
    }

    public static void startFromNotification(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        // The callback references are left untouched here, so callbacks from an earlier
        // startWithCallbacks may still be present.
        fromNotification = true;
        context.startActivity(intent);
    }

    private void deleteOrder(DeletableOrder order) {
        x8.b_2 subscription = OrderManager.getInstance().deleteOrder(order).C(t9.a_2.b()).t(w8.a_2.a())
                .A(deleted -> onOrderDeleteResult((boolean) deleted), error -> onOrderDeleteError(error));
        disposables.b(subscription);
    }

    private void collapseCrew(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        Queue primary;
        // When skipFadeAnimation is set, the fade step is replaced by an empty queue, so the
        // bottom panel is not hidden by this animation.
        if (skipFadeAnimation) {
            primary = complexAnimator.emptyQueue();
        } else {
            primary = complexAnimator.buildFadeQueue(holder, false, () -> hideBottomPanel());
        }
        Queue<AnimationStep> parallel = complexAnimator.buildQueue(holder,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> showCrewViews2(),
                () -> hideAccelerationView());
        animationQueueRunner.dispatch(parallel, primary, callback);
    }

    private void hideDelayedAlert() {
        if (delayedAlertShown) {
            AnimationUtils2.animateVisibility(alertContainer, false, null);
            AnimationUtils2.animateVisibility(alertTitleView, false, null);
            AnimationUtils2.animateVisibility(alertMessageView, false, null);
            AnimationUtils2.animateVisibility(alertActionView, false, null);
            if (alertHandler != null && alertRunnable != null) {
                alertHandler.removeCallbacks(alertRunnable);
                alertHandler = null;
                alertRunnable = null;
                delayedAlertShown = false;
            }
        }
    }

    private void hideBottomPanel() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Same retry rule as retryTrackRequests: errors are filtered by shouldRetry and retried after
     * a 3000 ms delay.
     */
    private yb.a_2 retryPaymentRequests(u8.f_2 source) throws Exception {
        return source.C((h_2<Throwable>) error -> shouldRetry(error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    private void restoreCancelButton() {
        if (orderControlView != null) {
            orderControlView.setCancelEnabled(true);
        }
    }

    private static u8.v_2 loadDriverTrack(TimeManager timeManager, OrderPreliminaryInfo info) throws Exception {
        return timeManager.loadTrack();
    }

    private void resetAllOrders() {
        hideStatusAlert();
        if (chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            closeChat();
        }
        OrderManager.getInstance().updateOrderTimestamp();
        RequirementsManager.getInstance().clearCache();
        OrderManager.getInstance().clearOrderNotification();
        OrderManager.getInstance().clearOrderRecord();
        OrderManager.getInstance().clearOrderFees();
        orderControlView.resetToPlaceholder();
        completeOrder();
        cleanupUi();
    }

    private void removeCurrentOrder() {
        AssignedCrew crew = OrderManager.getInstance().getAssignedCrew();
        List<AssignedCrew> crews = OrderListManager.getInstance().getAssignedCrews();
        // The assigned crew is removed from the shared list only if both exist. The manager's
        // assigned crew is cleared in every case.
        if (crews != null && !crews.isEmpty() && crew != null) {
            crews.remove(crew);
        }
        OrderManager.getInstance().setAssignedCrew(null);
    }

    private void subscribeOrders() {
        // Subscribes only once. The field stays set after the stream ends, so later calls do
        // nothing.
        if (ordersSubscription != null) {
            return;
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        u8.f_2 source = null;
        OrderListManager orderListManager = OrderListManager.getInstance();
        // In list mode the source depends on whether a current order exists. Otherwise,
        // reservations are loaded only if the list is not loaded yet. If neither case applies, no
        // subscription is made and ordersSubscription stays null.
        if (orderListManager.isListEnabled() && !isSingleOrderMode()) {
            if (order != null) {
                source = orderListManager.loadCurrentOrders();
            } else {
                source = orderListManager.loadOrders();
            }
        } else if (!orderListManager.isLoaded()) {
            source = orderListManager.loadReservations();
        }
        if (source != null) {
            x8.b_2 subscription = ordersSubscription = source
                    .i0((a9.f_2<u8.f_2, yb.a_2>) upstream -> withOrdersRetry(upstream))
                    .q0(t9.a_2.b()).X(w8.a_2.a())
                    .m0(list -> onOrdersLoaded(list), error -> onOrdersLoadError(error));
            disposables.b(subscription);
        }
    }

    private void collapseBottomBlock(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        // Nothing is dispatched when the bottom container is already GONE. In that case this
        // method never invokes the callback.
        if (bottomContainer.getVisibility() != View.GONE) {
            Queue<AnimationStep> primary = complexAnimator.emptyQueue();
            Queue<AnimationStep> parallel = complexAnimator.buildQueue(holder,
                    ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK);
            animationQueueRunner.dispatch(parallel, primary, callback);
        }
    }

    private void hideOrderStatus() {
        if (orderAlertShown) {
            OrderManager.getInstance().resetStatusAlert();
            AnimationUtils2.animateVisibility(alertContainer, false, null);
            AnimationUtils2.animateVisibility(alertTitleView, false, null);
            AnimationUtils2.animateVisibility(alertMessageView, false, null);
            AnimationUtils2.animateVisibility(alertActionView, false, null);
        }
    }

    private void showCrewViews2() {
        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }
        if (orderControlView != null) {
            orderControlView.setAlpha(0.0F);
            orderControlView.setVisibility(View.VISIBLE);
        }
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.VISIBLE);
        }
        onCrewViewsShown();
    }

    private u8.v_2 loadPayments(PaymentManager paymentManager, OrderForCreatingResponse response) throws Exception {
        return paymentManager.requestPayments().x(source -> retryPaymentRequests(source)).C(t9.a_2.b());
    }

    private void onCancelOrderFailed(String message) throws Exception {
        // A non-empty server message is shown as is. Otherwise a fixed "unable to cancel" text is
        // used.
        if (!TextUtils.isEmpty(message)) {
            showErrorDialog(message);
        } else {
            showMessage(ru.zenrenix.taxophone.R.string.dialog_about_unable_to_cancel_order_title);
        }
        if (orderControlView != null) {
            // The cancel button is re-enabled 500 ms after the error is shown, not immediately.
            orderControlView.postDelayed(() -> restoreCancelButton(), 500L);
        }
    }

    private static void ignoreTrack(DriverTrack track) throws Exception {}

    private void closeOrder() {
        hideStatusAlert();
        OrderManager.getInstance().updateOrderTimestamp();
        RequirementsManager.getInstance().clearCache();
        OrderManager.getInstance().clearSelectedCrew();
        OrderManager.getInstance().clearRoute();
        OrderManager.getInstance().clearPayment();
        OrderManager.getInstance().clearChat();
        OrderManager.getInstance().clearAddresses();
        resetOrderViews();
        resetMapViews();
        runOrderAction(() -> onFinishSuccess(), error -> onFinishError(error));
    }

    private void cancelStatusTimer() {
        if (statusHandler != null && statusRunnable != null) {
            statusHandler.removeCallbacks(statusRunnable);
            statusHandler = null;
            statusRunnable = null;
        }
    }

    private void subscribePreliminaryCost() {
        x8.b_2 current = preliminaryCostSubscription;
        // A subscription that is still running is kept. A new one is built only when there is none
        // or the old one is disposed.
        if (current != null && !current.k()) {
            return;
        }
        // The map is refreshed only when a refresh was flagged before restarting the cost updates.
        if (mapView != null && mapRefreshRequired) {
            mapView.refresh();
        }
        OrderManager orderManager = OrderManager.getInstance();
        TimeManager timeManager = TimeManager.getInstance();
        x8.b_2 subscription = preliminaryCostSubscription = costUpdateTicks()
                .E(tick -> requestOrder(orderManager, tick)).q0(t9.a_2.b()).X(w8.a_2.a())
                .w(order -> applyOrder(orderManager, order))
                .E(order -> requestPreliminaryInfoUpdates(order)).q0(t9.a_2.b()).X(t9.a_2.b())
                .C(info -> shouldLoadTrack(info))
                .L(info -> loadDriverTrack(timeManager, info))
                .m0(track -> ignoreTrack(track), error -> onPreliminaryCostError(error));
        disposables.b(subscription);
    }

    private void collapseOrderContent(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        Queue primary;
        // The fade step runs only when neither details nor chat are open, because those views keep
        // the content visible.
        if (!orderContentView.isDetailsOpened() && !orderContentView.isChatOpened()) {
            primary = complexAnimator.buildFadeQueue(holder, false, () -> onContentFaded());
        } else {
            primary = complexAnimator.emptyQueue();
        }
        Queue<AnimationStep> parallel = complexAnimator.buildQueue(holder,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> onCollapseStarted(),
                () -> onCollapseFinished());
        animationQueueRunner.dispatch(parallel, primary, callback);
    }

    private void hideStatusAlert() {
        if (statusAlertShown) {
            AnimationUtils2.animateVisibility(alertContainer, false, null);
            AnimationUtils2.animateVisibility(alertTitleView, false, null);
            AnimationUtils2.animateVisibility(alertMessageView, false, null);
            AnimationUtils2.animateVisibility(alertActionView, false, null);
            cancelAlertTimer();
        }
    }

    private void hideAccelerationView() {
        accelerationView.setVisibility(View.GONE);
    }

    private void onOrderFinished(Boolean result) throws Exception {
        updateOrderViews();
        finishOrderFlow();
        // The flag is cleared only after the views and the flow have finished updating.
        finishRequested = false;
    }

    private void enableOrderControls() {
        if (orderControlView != null) {
            orderControlView.setCancelEnabled(true);
        }
    }

    private void onPreliminaryCostError(Throwable error) throws Exception {
        // A null or empty message skips the code check. The error itself is always logged at the
        // end.
        if (error.getMessage() != null && !error.getMessage().isEmpty()) {
            try {
                // the message may carry a numeric error code from the server
                if (Integer.parseInt(error.getMessage()) == 104) {
                    stopTracking();
                    showOrderUnavailable();
                    closeIfNoOrders();
                }
            } catch (NumberFormatException parseError) {
                DebugLogger.getInstance().logException(parseError);
            }
        }
        DebugLogger.getInstance().logException(error);
    }

    private void closeOrderAndChat() {
        hideStatusAlert();
        if (chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            closeChat();
        }
        OrderManager.getInstance().updateOrderTimestamp();
        RequirementsManager.getInstance().clearCache();
        OrderManager.getInstance().clearOrderNotification();
        OrderManager.getInstance().clearOrderRecord();
        OrderManager.getInstance().clearOrderFees();
        OrderManager.getInstance().clearSelectedCrew();
        OrderManager.getInstance().clearRoute();
        OrderManager.getInstance().clearPayment();
        OrderManager.getInstance().clearCancelReason();
        OrderManager.getInstance().clearRating();
        OrderManager.getInstance().clearChat();
        OrderManager.getInstance().clearAddresses();
        runOrderAction(() -> onCancelSuccess(), error -> onCancelError(error));
        hideOrderStatus();
    }

    private void loadOrderInfo() {
        x8.b_2 subscription = OrderManager.getInstance().fetchOrderInfo().C(t9.a_2.b()).t(w8.a_2.a())
                .A(info -> onOrderInfoLoaded(info), error -> onOrderInfoError(error));
        disposables.b(subscription);
    }

    private void subscribeStateUpdates() {
        // State updates need a logged-in user and an enabled repository. After that, the
        // subscription is created at most once.
        if (!AuthManager.getInstance().isLoggedIn()) {
            return;
        }
        StateRepository repository = StateRepository.getInstance();
        if (!repository.isEnabled()) {
            return;
        }
        if (stateSubscription == null) {
            // The initial states are loaded first, and then live changes follow. Both are retried
            // through withStateRetry.
            x8.b_2 subscription = stateSubscription = repository.loadStates().o().D(t9.a_2.b())
                    .f(repository.stateChanges())
                    .i0(upstream -> withStateRetry(upstream)).q0(t9.a_2.b()).X(w8.a_2.a())
                    .m0(states -> onStatesLoaded(states), DebugLogger.getInstance()::logException);
            disposables.b(subscription);
        }
    }
}
