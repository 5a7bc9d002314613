package ru.zenrenix.taxophone.view.activities;

import a9.h_2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import order_map.CrewState;
import order_map.ContainerState;
import order_map.MapMarkerDescriptor;

import order.OrderManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.order3.Order;

import app.repository.StateRepository;
import app.promo2.PromoRepository;
import app.requirements.RequirementsManager;
import app.crew.CrewManager;
import app.orders.OrderListManager;
import app.analytics.ActivityNames;
import app.analytics.Analytics;
import app.rx.schedulers.DebugLogger;
import app.dialogs.CardAuthDialog;
import app.dialogs.InsufficientFundsDialog;
import app.dialogs.RoadEventDialog;
import dialogs.RoadEventViewDialog;
import app.dialogs.AccelerationDialog;
import app.order.payment.PaymentManager;
import app.ui.special_transport.OrderStateListener;
import ui.dialog.AppDialogFragment;
import ui.widgets.SwipeGestureDetector;
import formatting.AmountFormatter;
import offers.StateOffer;
import mode.OrderMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;
import ru.zenrenix.taxophone.utils.animation_utils.SwipeAnimationController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.select_crew.AuctionDriversView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderCancelReasonView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewButtonsView;
import ru.zenrenix.taxophone.view.view.AccelerationView;

import u8.t_2;

public class SelectCrewActivity
        extends OrdersCounterActivity
        implements
        CrewButtonsView.CrewButtonsListener,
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
        OrderStateListener,
        AuctionDriversView.AuctionDriversListener,
        AuctionAmountView.AuctionAmountListener,
        SwipeAnimationController.SwipeAnimationListener,
        AccelerationDialog.AccelerationDialogListener {
    private static boolean autoStartDisabled;
    private static WeakReference<BaseActivity.ActionCallback> activityCallback;
    private View bottomBar;
    private TabLayout tabLayout;
    private boolean isPanelDragging;
    private View alertContainer;
    private TextView alertTitleView;
    private boolean orderUpdating;
    private TextView alertMessageView;
    private TextView alertActionView;
    private OrderMode orderMode;
    private boolean crewListLoaded;
    private Snackbar snackbar;
    private boolean isErrorShown;
    private boolean penaltyAlertShown;
    private boolean queueAlertShown;
    private boolean cancelRequested;
    private boolean hasActiveOrder;
    private x8.b_2 timerDisposable;
    private boolean actionTriggered;
    private boolean cancelPending;
    private boolean paymentResetPending;
    private boolean firstRefreshDone;
    private boolean isMapReady;
    private CrewState currentState;
    private View footerOverlayView;
    private CrewState previousOrderState;
    private ProgressBar progressBar;
    private boolean dialogShown;
    private TextView statusTextView;
    private SwipeAnimationController animationController;
    private ViewGroup rootContainer;
    private ViewGroup container;
    private Runnable pendingRunnable;
    private InterceptableFrameLayout mainContainer;
    private Handler delayHandler;
    private ViewGroup bottomContainer;
    private Runnable delayRunnable;
    private OrderContentView orderContentView;
    private boolean isLocked;
    private OrderControlView orderControlView;
    private AccelerationView accelerationView;
    private OrderCancelReasonView crewListView;
    private boolean isCrewFlowStarted;
    private ChatView chatView;
    private AuctionDriversView backgroundView;
    private AuctionAmountView mainMenuView;
    private SwipeGestureDetector.SwipeDirection auctionCallback;
    private MapChatView addressView;
    private final x8.a_2 disposables = new x8.a_2();
    private final Lock lock = new Lock();

    /**
     * Shows the order-in-queue alert at most once per activity instance. It is skipped while the
     * panel is being dragged or once the order has been requested, so it never covers a moving
     * panel or an order already sent.
     */
    private void showOrderInQueueAlert() {
        if (!isPanelDragging && !queueAlertShown && !OrderManager.getInstance().isOrderRequested()) {
            alertTitleView.setText(R.string.dialog_alert_title);
            alertMessageView.setText(R.string.order_in_queue_snackbar_msg);
            alertActionView.setText(R.string.app_error_dialog_btn);
            alertActionView.setOnClickListener(this::onAlertActionClick);
            alertActionView.setTextColor(ContextCompat.getColor(this, R.color.accent));
            // This check repeats the outer guard and is always true here. The flag is set before
            // the animations start, so a second call made during the animation cannot start them
            // again.
            if (!queueAlertShown) {
                queueAlertShown = true;
                AnimationUtils2.animateVisibility(alertContainer, true, null);
                AnimationUtils2.animateVisibility(alertTitleView, true, null);
                AnimationUtils2.animateVisibility(alertMessageView, true, null);
                AnimationUtils2.animateVisibility(alertActionView, true, null);
                // The order timer is reset together with showing the alert, so the wait counts
                // from the moment the user is told the order is queued.
                OrderManager.getInstance().resetOrderTimer();
            }
        }
    }

    /**
     * Disposes the timer subscription and clears the field, so calling this twice or with no timer
     * running does nothing.
     */
    private void disposeTimer() {
        if (timerDisposable != null) {
            timerDisposable.f();
            timerDisposable = null;
        }
    }

    /**
     * Both outcomes run the first callback and clear the crew info before anything else. The
     * chosen crew is dropped whether the user tops up funds or gives up.
     */
    private InsufficientFundsDialog.InsufficientFundsListener createFundsListener() {
        return new InsufficientFundsDialog.InsufficientFundsListener() {
            @Override
            public void onFillFunds() {
                runFirstCallback();
                OrderManager.getInstance()
                        .setCrewInfo(null);
                FundsFillingActivity.launchOrderEdit(
                        SelectCrewActivity.this,
                        () -> runSecondCallback()
                );
            }

            @Override
            public void onCancelFunds() {
                runFirstCallback();
                OrderManager.getInstance()
                        .setCrewInfo(null);
                if (CrewManager.getInstance()
                        .isBusesCrew()) {
                    CrewManager.getInstance()
                            .setCacheEnabled(false);
                    CrewManager.getInstance()
                            .applyCrew();
                }
            }
        };
    }

    /**
     * True only for a vertical swipe (UP or DOWN). A null direction or a horizontal one is not
     * treated as a swipe.
     */
    private boolean isSwiping() {
        return auctionCallback != null &&
                (auctionCallback ==
                        SwipeGestureDetector.SwipeDirection.DOWN ||
                        auctionCallback ==
                                SwipeGestureDetector.SwipeDirection.UP);
    }

    /**
     * Alpha is reset to fully opaque before hiding. A later show then starts from a visible view,
     * not from a faded one left by a previous animation.
     */
    private void hideOrderViews() {
        if (orderContentView != null) {
            orderContentView.setAlpha(1F);
            orderContentView.setVisibility(View.GONE);
        }
        if (orderControlView != null) {
            orderControlView.setVisibility(View.GONE);
            orderControlView.setAlpha(1F);
        }
        if (mainContainer != null) {
            mainContainer.setVisibility(View.GONE);
        }
        if (chatView != null) {
            chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        }
    }

    private void resetOrderControls() {
        orderControlView.clearOrderId();
        resetOrderAndExit();
    }

    /**
     * Errors matching shouldSuppressError are filtered out before the 3000 ms (3 s) timeout is
     * applied. A load that takes longer than 3 s ends by timeout rather than hanging.
     */
    private yb.a_2 loadWithTimeout(u8.f_2 flowable) throws Exception {
        return flowable.C((h_2<Throwable>) throwable -> shouldSuppressError(throwable))
                .q(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * When the content is collapsed or an auction can start, the auction panel expands, but only
     * if the content is not already maximized. Otherwise the order content collapses.
     */
    private void handleCollapseRequest() {
        if (orderContentView.getAnimatingState() == ContainerState.COLLAPSED || backgroundView.isAuctionStartable()) {
            if (backgroundView != null &&
                    backgroundView.isAuctionStartable() &&
                    orderContentView.getAnimatingState() !=
                            ContainerState.MAXIMIZED) {
                // The bottom control gets its minimum height before the expand animation, so the
                // animation is measured against the final control height.
                orderControlView.applyBottomMinHeight();
                animateAuctionExpand(createAnimationParams(null),
                        () -> showMaximizedOrderState()
                );
            }
        } else {
            animateOrderCollapse(() -> onCollapseFinished());
        }
    }

    private void openCrewScreen() {
        Analytics.getInstance()
                .trackScreen(
                        this,
                        ActivityNames.selectCrewActivity,
                        this.getClass(),
                        new Bundle()
                );
    }

    private void showUpdateOrderError() {
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.update_order_error_message)
                .setFirstButton(R.string.app_ok, null)
                .setCancelable(false)
                .show(AppDialogFragment.Builder.randomTag());
    }

    /**
     * Shows the penalty snackbar first if the order needs a check. The callback then goes through
     * handleAction while the acceleration view is visible, and is run directly otherwise. A null
     * callback is ignored when that view is hidden.
     */
    private void resolveCallback(
            BaseActivity.ActionCallback callback
    ) {
        if (OrderManager.getInstance()
                .isOrderNeedsCheck()) {
            showPenaltySnackbar();
        }
        boolean needsAction = accelerationView != null &&
                accelerationView.getDisplayState() ==
                        AccelerationView.DisplayState.VISIBLE;
        if (needsAction) {
            handleAction(callback);
        } else if (callback != null) {
            callback.execute();
        }
    }

    /**
     * Sums the visible bottom panel heights in pixels. Without editing, a "driver_refused" order
     * with expanded content counts the full measured height of the content; otherwise only the
     * crew info height counts. The control view height is always added when that view exists.
     */
    private int getBottomPanelsHeight() {
        int totalHeight = 0;
        if (orderContentView != null) {
            if (orderContentView.isNoEdit()) {
                Order order = OrderManager.getInstance()
                        .getCurrentOrder();
                if (order != null) {
                    if (order.getState() != null &&
                            order.getState()
                                    .equals("driver_refused") &&
                            orderContentView.getAnimatingState() ==
                                    ContainerState.EXPANDED) {
                        totalHeight +=
                                orderContentView.getMeasuredHeight();
                    } else {
                        totalHeight +=
                                orderContentView.getCrewInfoHeight();
                    }
                } else {
                    // With no current order this assigns rather than adds, replacing the running
                    // total with the summed container heights.
                    totalHeight = sumContainerHeights();
                }
            } else {
                int editHeight = orderContentView.getCrewInfoHeight();
                totalHeight += editHeight;
            }
        }
        if (orderControlView != null) {
            totalHeight += AnimationUtils.measureHeight(orderControlView);
        }
        return totalHeight;
    }

    /**
     * Forwards the touch to the swipe controller and returns false, so the map still receives the
     * event and keeps panning and zooming.
     */
    private boolean onCrewMapTouch(View view, MotionEvent event) {
        animationController.dispatchTouch(
                mainMenuView,
                backgroundView.getBlackBackground(),
                event
        );
        return false;
    }

    private void showCrewViews() {
        if (backgroundView != null) {
            backgroundView.setVisibility(View.VISIBLE);
            backgroundView.setAlpha(1F);
        }
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.VISIBLE);
        }
        if (crewListView != null) {
            crewListView.setDisplayState(
                    AccelerationView.DisplayState.HIDDEN
            );
        }
    }

    private void handleLoadError(Throwable throwable) {
        resetLoadingState();
        DebugLogger.getInstance()
                .logException(throwable);
    }

    private void onOrdersLoaded(List list) throws Exception {
        updateOrdersView();
    }

    /**
     * A timeout of -1 on the descriptor means it has no linked event. Otherwise that value is
     * matched against offer ids.
     */
    private void showRoadEventDialog(MapMarkerDescriptor descriptor) {
        if (descriptor == null ||
                descriptor.getTimeoutMillis() == -1L) {
            return;
        }
        List<StateOffer> offers =
                StateRepository.getInstance()
                        .getOffers();
        if (offers.isEmpty()) {
            return;
        }
        // The loop does not stop at the first match, so duplicate ids in the offer list each open
        // a dialog.
        for (StateOffer offer : offers) {
            if (offer != null &&
                    offer.getId() ==
                            descriptor.getTimeoutMillis()) {
                RoadEventViewDialog dialog =
                        new RoadEventViewDialog();
                dialog.setEvent(offer);
                dialog.show(
                        getSupportFragmentManager(),
                        "ROAD_EVENT_VIEW_DIALOG_TAG",
                        this
                );
            }
        }
    }

    private void logCrewSelectOnMap() {
        Analytics.getInstance()
                .logCustomEvent(
                        "on_crew_select_on_map",
                        new Bundle()
                );
    }

    /**
     * Asks the user to confirm with the bonus amount shown. "No" runs onResumeHook and "Yes"
     * applies the state. The dialog event is logged as soon as the dialog is shown, whatever the
     * user picks.
     */
    private void confirmStatusChange(CrewState orderState) {
        double bonus = PromoRepository.getInstance()
                .getBonus();
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessage(AmountFormatter.format(bonus))
                .setFirstButton(R.string.app_no, this::onResumeHook)
                .setSecondButton(
                        R.string.app_yes,
                        () ->
                                handleOrderState(orderState)
                )
                .setCancelable(false)
                .show(AppDialogFragment.Builder.randomTag());
        logPenaltyDialogEvent();
    }

    /**
     * Fetches a Google Pay transaction only when the payment is Google Pay only without SMS and no
     * transaction is stored yet. Otherwise it completes at once.
     */
    private u8.b_2 getGpayPaymentSingle() {
        PaymentManager paymentManager =
                PaymentManager.getInstance();
        PaymentOptions options =
                paymentManager.getPaymentOptions();
        GpayTransaction transaction =
                options != null ? options.getGpayTransaction() : null;
        if (paymentManager.isGpayOnlyNoSms() && transaction == null) {
            return paymentManager.getGpayTransactionFlow()
                    .o();
        }
        return u8.b_2.h();
    }

    private int getOrderPanelHeight() {
        return sumContainerHeights();
    }

    private boolean onOrderMapTouch(View view, MotionEvent event) {
        animationController.dispatchTouch(
                mainMenuView,
                backgroundView.getBlackBackground(),
                event
        );
        return false;
    }

    private void showStatusViews() {
        if (backgroundView != null) {
            backgroundView.setVisibility(View.VISIBLE);
            backgroundView.setAlpha(1F);
        }
        if (orderContentView != null) {
            orderContentView.clearEdit();
            orderContentView.setAnimatingContainerState(
                    ContainerState.STATUS
            );
            orderContentView.hideDetailAndEdit();
            orderContentView.showStateHint();
        }
    }

    private void onCrewReset() {
        orderControlView.hideButtonsOnly();
        resetOrderAndExit();
    }

    private static void logError(Throwable throwable)
            throws Exception {
        DebugLogger.getInstance()
                .logException(throwable);
    }

    private void logScreenOpen() {
        Analytics.getInstance()
                .logCustomEvent(
                        "on_select_crew_screen_open",
                        new Bundle()
                );
    }

    /**
     * The penalty alert shows only for a finished, non-activated order, with no edit view open, no
     * panel drag in progress, and not shown before.
     */
    private void showPenaltySnackbar() {
        if (!isOrderFinished()) {
            return;
        }
        if (isEditViewOpen() || isPanelDragging || penaltyAlertShown) {
            return;
        }
        if (OrderManager.getInstance()
                .isOrderActivated()) {
            return;
        }
        alertTitleView.setText(R.string.dialog_alert_title);
        alertMessageView.setText(R.string.penalty_snackbar_msg);
        alertActionView.setText(R.string.app_error_dialog_btn);
        int color = ContextCompat.getColor(this, R.color.penalty_sneck_action_color);
        alertActionView.setTextColor(color);
        alertActionView.setOnClickListener(this::onRetryClick);
        if (!penaltyAlertShown) {
            penaltyAlertShown = true;
            AnimationUtils2.animateVisibility(alertContainer, true, null);
            AnimationUtils2.animateVisibility(alertTitleView, true, null);
            AnimationUtils2.animateVisibility(alertMessageView, true, null);
            AnimationUtils2.animateVisibility(alertActionView, true, null);
            OrderManager.getInstance().resetOrderTimer();
            // After 10000 ms (10 s) the details are hidden. A new handler is created on each first
            // show, and the runnable is kept in a field so it can be removed later.
            delayHandler = new Handler();
            delayRunnable = () -> hideDetailsAnimated();
            delayHandler.postDelayed(delayRunnable, 10000L);
        }
    }

    private void saveOrderAddresses() {
        Order currentOrder = OrderManager.getInstance()
                .getCurrentOrder();
        if (currentOrder != null) {
            PaymentManager.getInstance()
                    .saveUserId(currentOrder.getId());
            PaymentManager.getInstance()
                    .saveOrderId(currentOrder.getId());
            PaymentManager.getInstance()
                    .saveCardId(currentOrder.getId());
        }
    }

    private boolean onChatMapTouch(View view, MotionEvent event) {
        animationController.dispatchTouch(
                mainMenuView,
                backgroundView.getBlackBackground(),
                event
        );
        return false;
    }

    /**
     * Sets orderUpdating, which makes onCrewTouch ignore touches from then on.
     */
    private void applyCornerRadius() {
        int radius = (int) getResources().getDimension(
                R.dimen.main_screen_default_corner_radius);
        AnimationUtils.setCornerRadius(container, radius);
        orderUpdating = true;
    }

    private void handleSubscribeError(Throwable throwable) {
        resetLoadingState();
        DebugLogger.getInstance()
                .logException(throwable);
    }

    // A numeric message is a server error code; code 104 is not retried.
    private boolean isRetryableError(Throwable throwable) throws Exception {
        if (throwable.getMessage() == null ||
                throwable.getMessage().isEmpty()) {
            return !shouldSuppressError(throwable);
        } else {
            int errorCode = Integer.parseInt(throwable.getMessage());
            return errorCode != 104;
        }
    }

    private void logShareTrip() {
        Analytics.getInstance()
                .logCustomEvent(
                        "on_share_trip",
                        new Bundle()
                );
    }

    /**
     * The dialog uses a fixed tag instead of a random one, so this cancel dialog is always found
     * under the same tag.
     */
    private void showCancelOrderDialog(CrewState orderState) {
        new AppDialogFragment.Builder(this)
                .setTitleRes(
                        R.string.available_crews_status_cancel_order_dialog_title
                )
                .setMessageRes(
                        R.string.available_crews_status_cancel_order_dialog_message
                )
                .setFirstButton(
                        R.string.app_yes,
                        () ->
                                onCrewStateUpdated(orderState)
                )
                .setSecondButton(R.string.app_no, null)
                .setCancelable(true)
                .show("046a9434-2f5b-4978-bd9e-d614e76bea7f");
    }

    private void toggleTracking() {
        if (OrderListManager.getInstance()
                .isFeatureE()) {
            OrderListManager.getInstance()
                    .clearShared();
        } else {
            OrderListManager.getInstance()
                    .clearOrders();
        }
    }

    /**
     * When the order cannot be accepted, an empty OrderPreliminaryInfo is emitted instead of
     * making a request. Subscribers always get one value either way.
     */
    private t_2<OrderPreliminaryInfo> getPreliminaryInfo() {
        if (canAcceptOrder()) {
            return OrderManager.getInstance()
                    .getPreliminaryInfo();
        } else {
            return t_2.p(new OrderPreliminaryInfo());
        }
    }

    private void resetOrderContent() {
        Order currentOrder = OrderManager.getInstance()
                .getCurrentOrder();
        boolean shouldShow = currentOrder == null;
        if (shouldShow && orderContentView != null) {
            orderContentView.showOpenListText();
        }
    }

    private void refreshMenu() {
        mainMenuView.hideKeyboardAndClearFocus();
    }

    private void onArrivingToDeparture() {
        updateCurrentState(
                CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS
        );
        applyOrderState();
    }

    /**
     * Errors are retried while isRetryableError allows it, and the chain runs on the t9 scheduler.
     * orderId is not used here.
     */
    private yb.a_2 loadPreliminaryOrder(
            OrderManager orderManager,
            Long orderId
    ) throws Exception {
        return orderManager.loadOrderStateChain()
                .h0(throwable -> isRetryableError(throwable))
                .q0(t9.a_2.b());
    }

    /**
     * Runs on every order refresh. Each block is guarded by a flag so that one-time steps (first
     * refresh, first map state, crew-flow log) run only once per activity.
     */
    private void refreshScreenState() {
        cancelPendingDisposable();
        RequirementsManager.getInstance()
                .clearCache();
        if (!dialogShown) {
            Order order = OrderManager.getInstance()
                    .getCurrentOrder();
            // This assignment is intended: dialogShown records whether the order has a bid, and
            // the content is marked changed only then. Once it is true the order is no longer
            // checked.
            if (order != null &&
                    (dialogShown = order.hasBid())) {
                orderContentView.markOrderChanged();
            }
        }
        // A crew update is requested only when the state differs from the previous one. The same
        // comparison is repeated below because the map-ready step in between may call
        // updateCurrentState.
        if (!currentState.equals(previousOrderState)) {
            requestCrewsUpdate();
        }
        if (orderControlView != null) {
            orderControlView.showAssignedState();
        }
        if (!firstRefreshDone) {
            firstRefreshDone = true;
            onFirstRefresh();
        }
        showOrderedCrewMarkers();
        // The state moves to MOVING_TO_SOURCE_ADDRESS only once, and only if the driver has not
        // already arrived.
        if (!isMapReady &&
                !OrderManager.getInstance()
                        .isDriverArrived()) {
            isMapReady = true;
            updateCurrentState(
                    CrewState.MOVING_TO_SOURCE_ADDRESS
            );
            applyOrderState();
        }
        if (!currentState.equals(previousOrderState)) {
            cancelPending = false;
            resetCrewSync();
        }
        if (OrderManager.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateMessageCount(false);
            if (chatView != null) {
                Order order = OrderManager.getInstance()
                        .getCurrentOrder();
                chatView.setCreatedOrder(order);
            }
        }
        // Cleared on each refresh so the crew list loads again for the new state.
        crewListLoaded = false;
        if (!isCrewFlowStarted) {
            isCrewFlowStarted = true;
            logMovingToSourceEvent();
        }
        if (crewListView != null &&
                crewListView.getDisplayState() ==
                        AccelerationView.DisplayState.VISIBLE) {
            // An open crew list is closed before the status animation check below, which needs
            // that list to be hidden.
            onClose(false);
        }
        // The status panel animates in only when no overlay (crew list, chat, address) is open, no
        // edit is active, and the content is neither STATUS nor MAXIMIZED.
        if (orderContentView.getAnimatingState() !=
                ContainerState.STATUS &&
                crewListView.getDisplayState() !=
                        AccelerationView.DisplayState.VISIBLE &&
                chatView.getDisplayState() !=
                        AccelerationView.DisplayState.VISIBLE &&
                addressView.getDisplayState() !=
                        AccelerationView.DisplayState.VISIBLE &&
                !orderContentView.isDetailEdit() &&
                !orderContentView.isEditActive() &&
                orderContentView.getAnimatingState() !=
                        ContainerState.STATUS &&
                orderContentView.getAnimatingState() !=
                        ContainerState.MAXIMIZED) {
            animateStatusIn(createAnimationParams(null),
                    () -> refreshCrewAvailability()
            );
        }
        hideOrderStatus();
    }

    /**
     * Clearing the TOP constraints and the top margin lets both containers size from the bottom.
     * The three requestLayout calls apply the change in the same pass.
     */
    private void adjustMainContainerLayout() {
        ConstraintLayout constraintLayout =
                (ConstraintLayout) rootContainer;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);

        constraintSet.clear(
                R.id.select_crew_activity_main_container,
                ConstraintSet.TOP
        );
        constraintSet.clear(
                R.id.draggable_container,
                ConstraintSet.TOP
        );
        constraintSet.applyTo(constraintLayout);

        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        params.topMargin = 0;
        container.setLayoutParams(params);

        container.requestLayout();
        mainContainer.requestLayout();
        bottomContainer.requestLayout();

        if (orderMode == OrderMode.RESTORING_EXISTING_ORDER &&
                orderContentView != null) {
            orderContentView.showAutoSearchState();
        }
    }

    private void showLoadingViews() {
        footerOverlayView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        statusTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the order id as the card block key, then drops the cached payment options so they are
     * fetched again.
     */
    private void saveOrderId() {
        Order currentOrder = OrderManager.getInstance()
                .getCurrentOrder();
        if (currentOrder != null) {
            PaymentManager.getInstance()
                    .saveCardBlock(String.valueOf(currentOrder.getId()));
            PaymentManager.getInstance()
                    .setOptions(null);
        }
    }

    private AnimationUtils3.AnimationCallback createRunnableListener(
            Runnable runnable
    ) {
        return () -> showFooterActions(runnable);
    }

    /**
     * Works only on ACTION_DOWN: it closes or collapses the topmost open layer, in order:
     * acceleration, crew list, select state, edit, status, then collapse. UP and CANCEL turn into
     * a bottom bar click. Returns false so the touch keeps travelling.
     */
    private boolean onCrewTouch(View view, MotionEvent event) {
        // A null event or an order update in progress (set by applyCornerRadius) blocks all
        // handling.
        if (event == null || orderUpdating) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (accelerationView.getDisplayState()
                        .equals(
                                AccelerationView.DisplayState.VISIBLE
                        )) {
                    onAcceptRequested();
                } else if (crewListView.getDisplayState()
                        .equals(
                                AccelerationView.DisplayState.VISIBLE
                        )) {
                    onClose(false);
                } else if (orderContentView.hasSelectableCrews() &&
                        orderContentView.isDriverRefusedOrNone()) {
                    animateSelectState(
                            createAnimationParams(null),
                            null
                    );
                } else if (orderContentView.isEditActive()) {
                    actionTriggered = false;
                    orderContentView.setDoneButtonClicked(false);
                    orderContentView.onEditClosed();
                } else if (orderContentView.hasSelectableCrews()) {
                    animateStatusIn(createAnimationParams(null),
                            null
                    );
                } else {
                    animateOrderCollapse(
                            () ->
                                    resetOrderContent()
                    );
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                bottomBar.performClick();
                break;
        }
        return false;
    }

    private static u8.v_2 fetchTransaction(
            String orderId,
            GpayTransaction transaction
    ) throws Exception {
        return PaymentManager.getInstance()
                .fetchPaymentOptionsAsync(orderId);
    }

    private void refreshAll() throws Exception {
        cancelAuxiliaryDisposable();
        unlinkCurrentOrder();
        resetAllOrders();
    }

    /**
     * Turns on order update tracking the first time the order becomes updatable. While tracking,
     * an order without a new bid only resets the order time. In any other case the flag follows
     * isOrderUpdatable again.
     */
    private void handleOrderUpdate(
            OrderManager orderManager,
            Order order
    ) throws Exception {
        if (orderControlView != null) {
            orderControlView.setWaitForUpdateComplete(false);
        }
        if (!hasActiveOrder && orderManager.isOrderUpdatable()) {
            hasActiveOrder = orderManager.isOrderUpdatable();
            cancelAuxiliaryDisposable();
            subscribeToOrderUpdates();
        } else if (hasActiveOrder && order.getBidIfNew() == null) {
            orderManager.resetOrderTime();
        } else {
            hasActiveOrder = orderManager.isOrderUpdatable();
        }
        Order currentOrder = orderManager.getCurrentOrder();
        if (currentOrder != null) {
            refreshOrderInfo(currentOrder);
        }
        if (accelerationView != null &&
                accelerationView.getDisplayState() ==
                        AccelerationView.DisplayState.VISIBLE) {
            accelerationView.updatePriceButton();
            accelerationView.setCanAccelerate(true);
        }
        if (orderContentView != null) {
            // The payment options reset is requested once through the flag and done here after the
            // update arrives, then the flag is cleared.
            if (paymentResetPending) {
                paymentResetPending = false;
                orderContentView.resetPaymentOptions();
            }
            orderContentView.onReadyToShow();
            if (orderContentView.isProgressVisible()) {
                orderContentView.setProgressVisible(false);
            }
        }
        if (backgroundView != null &&
                backgroundView.isAuctionStartable()) {
            backgroundView.onReadyToShow();
        }
        updateCashbackView(order.getCashback());
    }

    /**
     * The order flow is torn down in order: close the overlays, save the ids to payments, then
     * clear the manager data. The ids must be read before the clear calls drop the current order.
     */
    private void initOrderState() {
        hideDetailsAnimated();
        if (chatView.getDisplayState() ==
                AccelerationView.DisplayState.VISIBLE) {
            hideChatAndRestore();
        }
        saveOrderAddresses();
        clearOrderCache();
        restoreOrderId();

        OrderManager orderManager = OrderManager.getInstance();
        orderManager.updateOrderCache();
        orderManager.resetOrderData();
        orderManager.clearOrderNotification();
        orderManager.clearOrderRecord();
        orderManager.clearOrderFees();
        orderManager.clearOrderSettings();
        orderManager.clearOrderDraft();
        orderManager.clearOrderDetails();
        orderManager.clearOrderStatus();
        orderManager.clearOrderPreferences();

        saveOrderId();
        boolean hasHoldStatus = PaymentManager.getInstance()
                .getPaymentOptions()
                .hasHoldStatus();
        subscribeToOrderState();
        // With a payment hold the flow finishes quietly. Without one the user is shown the aborted
        // dialog and the controls are reset.
        if (hasHoldStatus) {
            cleanupUi();
            cancelAuxiliaryDisposable();
            finishOrderFlow();
        } else {
            showOrderAbortedDialog();
            saveOrderId();
            cleanupUi();
            Analytics.getInstance()
                    .logNotificationOpened();
            cancelAuxiliaryDisposable();
            orderControlView.resetOrderState();
        }
        orderManager.updateOrderTimestamp();
        RequirementsManager.getInstance()
                .clearCache();
        hideOrderStatus();
    }

    private void subscribeToCrewUpdates() {
        x8.b_2 subscription = OrderManager.getInstance()
                .loadOrderData()
                .D(t9.a_2.b())
                .u(w8.a_2.a())
                .B(
                        () -> noOp(),
                        DebugLogger.getInstance()::logException
                );
        disposables.b(subscription);
    }

    /**
     * The callback is kept through a WeakReference in a static field, so the caller is not kept in
     * memory by this activity. Auto start is turned on again for each launch.
     */
    public static void start(
            Context context,
            BaseActivity.ActionCallback callback
    ) {
        Intent intent = new Intent(
                context,
                SelectCrewActivity.class
        );
        SelectCrewActivity.autoStartDisabled = false;
        SelectCrewActivity.activityCallback =
                new WeakReference<>(callback);
        context.startActivity(intent);
    }

    private void clearOrderCache() {
        Order order = OrderManager.getInstance()
                .getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance()
                    .setTariffId(order.getId());
            PaymentManager.getInstance()
                    .setOrderId(order.getId());
        }
    }

    private AnimationUtils3.AnimationCallback createOrderListener(
            Runnable runnable
    ) {
        return () -> setFooterClickAction(runnable);
    }
}
