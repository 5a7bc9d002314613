package ru.zenrenix.taxophone.view.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.analytics.Analytics;

import animation.OrderAnimationHolder;

import auction.AuctionBid;

import clientinfo.ClientInfoRepository;

import app.crew5.AssignedCrew;

import app.crew.CrewManager;

import app.dialogs.AccelerationDialog;
import app.dialogs.AttributeErrorDialog;
import app.dialogs.CardAuthDialog;
import app.dialogs.InsufficientFundsDialog;
import dialogs.OrderCostChangedDialog;
import app.dialogs.RoadEventDialog;

import app.util.DisplayUtils;

import ui.widgets.SwipeGestureDetector;

import app.ui.special_transport.OrderStateListener;

import app.rx.schedulers.DebugLogger;

import mode.OrderMode;

import order.OrderManager;

import app.order3.Order;
import order_data.OrderDraft;

import order_map.CrewState;
import order_map.MapLayer;
import order_map.OrderState;

import order_payment.DeletableOrder;

import app.orders.OrderListManager;

import orders.OrderCancelException;

import app.order.payment.PaymentManager;

import app.promo2.PromoRepository;

import queue.QueueDispatcher;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreationData;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationController;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BottomSheet;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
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

import tags.TagGenerator;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Class SelectCrewActivity represents view to select crew and show current order state
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.CrewButtonsListener, OrderContentView.OrderContentListener, MapViewBase.MapViewListener,
        MapViewTouchableLayer.TouchListener, OrderControlView.OrderControlListener, AccelerationView.AccelerationListener,
        OrderCancelReasonView.CloseListener, OrderCancelReasonView.CancelReasonListener, CardAuthDialog.CardAuthDialogListener,
        RoadEventDialog.RoadEventDialogListener, ChatView.ChatListener, MapChatView.MapChatListener, OrderStateListener,
        AuctionDriversView.AuctionDriversListener, AuctionAmountView.AuctionAmountListener, AnimationController.Listener, AccelerationDialog.AccelerationDialogListener {

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    class Lock {}

    /**
     * Static state is shared across instances of this activity. The callbacks are weak references,
     * so the activity never keeps them alive.
     */
    private static boolean isAutoOrderStarted;
    private static WeakReference<BaseActivity.ActionCallback> firstCallbackRef;
    private static WeakReference<BaseActivity.ActionCallback> secondCallbackRef;
    private static final String TAG = TagGenerator.Companion.generate();
    private MapViewTouchableLayer touchableLayer;
    private BottomSheet bottomSheet;
    private View overlayView;
    private ComplexAnimatorController complexAnimatorController;
    private View headerView;
    private QueueDispatcher queueDispatcher;
    private TextView headerTitleView;
    private float lastMotion;
    private float currentX;
    private Vibrator vibrator;
    private FooterButtonView footerButton;
    private boolean isPanelDragging;
    private PinView pinView;
    private boolean isPanelAnimating;
    private View mapContainer;
    private TabLayout tabLayout;
    private ViewGroup tabContainer;
    private boolean isMapMoved;
    private View progressOverlay;
    private TextView orderNumberView;
    private boolean isOrderUpdating;
    private TextView orderStateView;
    private TextView orderTimeView;
    private OrderMode orderMode;
    private ViewGroup.LayoutParams savedLayoutParams;
    private boolean isMapReady;
    private boolean isActivityPaused;
    private boolean isAutoPaymentDialogShown;
    private Snackbar holdSuccessSnackbar;
    private boolean isHoldWaitingDialogShown;
    private Snackbar errorSnackbar;
    private int controlContainerHeight;
    private boolean isStateRestored;
    private int collapsedHeightPx;
    private boolean isChatOpened;
    private x8.b_2 stateDisposable;
    private boolean isCallInProgress;
    private x8.b_2 bidsDisposable;
    private boolean isRouteShown;
    private x8.b_2 timerDisposable;
    private boolean isCancelInProgress;
    private x8.b_2 crewsDisposable;
    private boolean isAccelerationDialogShown;
    private boolean isFirstLaunch;
    private x8.b_2 msgCountDisposable;
    private int bottomInset;
    private boolean isAuctionShown;
    private int topInset;
    private int verticalInset;
    private boolean isTouchIntercepted;
    private boolean isOrderEdited;
    private boolean crewStatusPending;
    private boolean isCostChanged;
    private boolean isReuseOpen;
    private x8.b_2 autoSearchTimerDisposable;
    private boolean isStateChanging;
    private float panelOffset;
    private boolean isRatingShown;
    private CrewState currentState;
    private View auctionProgressContainer;
    private CrewState previousState;
    private ProgressBar auctionProgressBar;
    private boolean isCrewListLoaded;
    private TextView auctionProgressText;
    private MapLayer mapLayer;
    private AnimationController animationController;
    private boolean isPanelExpanded;
    private Order lastOrder;
    private boolean isDriverArrived;
    private List<AuctionBid> auctionBids;
    private ViewGroup rootLayout;
    private Handler animationHandler;
    private ViewGroup contentContainer;
    private Runnable animationRunnable;
    private InterceptableFrameLayout bottomPanel;
    private Handler searchHandler;
    private ViewGroup bottomContainer;
    private Runnable searchRunnable;
    private OrderContentView orderContentView;
    private boolean isOrderLoaded;
    private CrewButtonsView crewButtonsView;
    private boolean isMapInitialized;
    private OrderControlView orderControlView;
    private boolean isCrewsShown;
    private AccelerationView accelerationView;
    private boolean isPaymentChecked;
    private OrderCancelReasonView cancelReasonView;
    private boolean isNotificationShown;
    private ChatView chatView;
    private String cancelledOrderState;
    private AuctionDriversView auctionDriversView;
    private AuctionAmountView auctionAmountView;
    private SwipeGestureDetector.SwipeDirection lastDirection;
    private MapChatView mapChatView;
    private SwipeGestureDetector swipeDetector;
    private MapViewBase mapView;
    private boolean isMapMoving;
    private final x8.a_2 disposables = new x8.a_2();
    private final x8.a_2 orderDisposables = new x8.a_2();
    private boolean isFirstStart = true;
    private boolean isHeightExpanded = false;
    private boolean isIntercepted = false;
    private boolean canAutoSearch = true;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;
    private boolean allowStartInitView = true;
    private boolean isFirstDialogShown = true;
    /**
     * Lock object that guards access to the crew list draft.
     */
    private final Lock crewListDraftLock = new Lock();

    /**
     * Checks if should be displayed the order panel
     */
    private boolean canShowOrderPanel() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // The panel may show only while auto search is allowed, no order update is running and
        // none of the chat, map chat, acceleration or cancel reason views is visible. An order
        // that passes isNewValid also blocks it.
        return canAutoSearch && !isOrderUpdating && chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && mapChatView != null && mapChatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && accelerationView != null && accelerationView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && cancelReasonView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                && (order == null || !order.isNewValid());
    }

    /**
     * Loads the payment cost in the background
     */
    private void subscribeToOrderState() {
        // The work runs on a background scheduler and the result is delivered on the main thread.
        // The subscription is added to disposables so it is released with them.
        x8.b_2 ds3 = PaymentManager.getInstance().getPaymentCost()
                .D(t9.a_2.b())
                .u(w8.a_2.a())
                .B(() -> onPaymentCostLoaded(), DebugLogger.getInstance()::logException);
        disposables.b(ds3);
    }

    /**
     * Check if new order is participating in crew search
     *
     * @return the resulting boolean value
     */
    private boolean isCrewSearchPending() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        // Any state other than NEW counts as a pending search; in NEW it counts only if the
        // current order already has an active bid.
        return currentState != CrewState.NEW ||
                order != null && order.getActiveBid() != null;
    }

    /**
     * Start panel expanding/collapsing animation
     */
    private void animateOrderPanel() {
        bottomSheet.animateWith(
                createAnimationParams(null),
                this::onAnimationEnded
        );
    }

    /**
     * Handles an order error
     *
     * @param e throwable
     */
    private void onOrderError(@NonNull Throwable e) throws Exception {
        if (orderControlView != null) {
            // Loading is stopped before the views are reset, so no spinner is left over the reset
            // state.
            orderControlView.stopLoading();
        }

        resetOrderViews();
        DebugLogger.getInstance().logException(e);
    }

    private void handleOrderState(@Nullable CrewState state) {
        onCrewStateChanged(state);
    }

    private void onCrewListUpdated(boolean isUpdated) {
        // The state is refreshed even after a failed update, so the screen never stays in a stale
        // state.
        if (!isUpdated) {
            onError(null);
        }

        refreshState();
    }

    private void logDriverCallEvent() {
        Analytics.getInstance().logCustomEvent("on_driver_call", new Bundle());
    }

    private void checkPaymentOptions() {
        // Payment prompts apply only once there is no current order or the order is finished.
        if (isOrderFinished()) {
            final OrderManager orderManager = OrderManager.getInstance();
            Order order = orderManager.getCurrentOrder();

            if (order != null && order.getState() != null) {
                PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
                // Priority is fixed: a required payment dialog comes first, then the hold-waiting
                // dialog, then the hold-success snackbar. Each is shown at most once through its
                // flag.
                if (!isActivityPaused && paymentOptions.isPaymentRequired()) {
                    if (!isAutoPaymentDialogShown && !order.isAborted()
                            && !order.isCalculated()) {
                        isAutoPaymentDialogShown = true;
                        showAutoPaymentDialog();
                    }
                } else if (paymentOptions.isHoldWaiting()) {
                    if (!isHoldWaitingDialogShown && !order.isAborted() && !order.isCalculated()) {
                        isHoldWaitingDialogShown = true;
                        showHoldWaitingDialog();
                    }
                } else if (!isActivityPaused && paymentOptions.isHoldSuccess() && !order.isAborted() && !orderManager.isHoldSuccessShown()) {
                    orderManager.setHoldSuccessShown();
                    showHoldSuccessSnackbar();
                }
            }
        }
    }

    private void showReferralLinkWarning() {
        if (handleReferralStatus()) {
            showReferralWarning(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    /**
     * Check if all views are hidden
     *
     * @return the resulting boolean value
     */
    private boolean isNothingVisible() {
        return orderContentView != null
                && chatView != null
                && accelerationView != null
                && cancelReasonView != null
                && !orderContentView.isEditActive()
                && !orderContentView.isDetailEdit()
                && !orderContentView.isSuggestedEdit()
                && !orderContentView.isCrewGroupEdit()
                && !orderContentView.isRequirementsEditActive()
                && !orderContentView.isCommentEdit()
                && !orderContentView.isPhoneEdit()
                && (chatView.getDisplayState() == null || !chatView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE))
                && (mapChatView.getDisplayState() == null || !mapChatView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE))
                && (accelerationView.getDisplayState() == null ||
                !accelerationView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE))
                && (cancelReasonView.getDisplayState() == null ||
                !cancelReasonView.getDisplayState().equals(AccelerationView.DisplayState.VISIBLE));
    }

    /**
     * Create parameters holder for the selection animation
     *
     * @param event - movement event
     * @return instance of {@link OrderAnimationHolder}
     */
    @NonNull
    private OrderAnimationHolder createAnimationParams(@Nullable MotionEvent event) {
        final OrderManager orderManager = OrderManager.getInstance();
        Order currentOrder = orderManager.getCurrentOrder();
        OrderDraft draft = orderManager.getOrderDraft();
        OrderAnimationHolder animationHolder = new OrderAnimationHolder();
        animationHolder.rootLayout = rootLayout;
        animationHolder.contentContainer = contentContainer;
        animationHolder.bottomPanel = bottomPanel;
        animationHolder.bottomContainer = bottomContainer;
        animationHolder.overlayView = overlayView;
        animationHolder.event = event;
        animationHolder.orderContentView = orderContentView;
        animationHolder.orderControlView = orderControlView;
        animationHolder.hasOrder = (currentOrder != null);
        // While an edit view is open the animation treats the panel as a new order with no route,
        // whatever the real order holds.
        if (isEditViewOpen()) {
            animationHolder.hasRouteData = false;
        } else {
            animationHolder.hasRouteData = orderManager.hasDestination() ||
                    (draft != null && draft.getRoute() != null);
        }
        // Only one view is alpha-animated. Acceleration wins over cancel reason, then a startable
        // auction, then the order content's own view.
        if (accelerationView != null && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            animationHolder.alphaAnimatedView = accelerationView;
        } else if (cancelReasonView != null && cancelReasonView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            animationHolder.alphaAnimatedView = cancelReasonView;
        } else if (auctionDriversView != null && auctionDriversView.isAuctionStartable()) {
            animationHolder.alphaAnimatedView = auctionDriversView;
        } else if (orderContentView != null) {
            animationHolder.alphaAnimatedView = orderContentView.getViewToAlphaAnimation();
        }

        // In reuse mode the state is null even if an order exists, so the panel animates as if
        // there were no state.
        animationHolder.orderState = isEditViewOpen() ? "new" :
                (!isReuseOpen && currentOrder != null ? currentOrder.getState() : null);
        animationHolder.collapsedHeight = collapsedHeightPx;
        animationHolder.controlContainerHeight = controlContainerHeight;
        animationHolder.bottomContainerHeight = AnimationUtils.getViewHeight(bottomContainer);
        animationHolder.multiOrderMode = orderManager.isMultiOrderMode();
        animationHolder.isCrewGroupEdit = orderContentView != null && orderContentView.isCrewGroupEdit();
        animationHolder.canCreateOrder = canCreateOrder();
        animationHolder.isAuctionActive = orderManager.isAuctionActive();
        animationHolder.isFollowMe = (currentOrder != null) && currentOrder.isFollowMe();
        animationHolder.isTablet = DisplayUtils.isTablet();
        animationHolder.verticalInset = verticalInset;

        return animationHolder;
    }

    /**
     * Check if the order has timed out
     *
     * @return the resulting boolean value
     */
    private boolean isOrderTimedOut() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        // An order that already has an active bid is never treated as timed out, nor is a
        // follow-me order or a prior order.
        if (currentOrder != null && currentOrder.getActiveBid() != null) return false;

        if (currentOrder != null && currentOrder.isFollowMe()) return false;

        if (OrderManager.getInstance().isPriorOrder()) return false;

        // Minutes are converted to milliseconds, so a timeout of 2 gives 120000 ms; a configured
        // value of 0 disables the timeout entirely.
        int timeoutMillis = OrderManager.getInstance().getSearchTimeoutMinutes() * 1000 * 60;
        if (timeoutMillis == 0) return false;
        // While any dialog is open the timeout is held back, so it cannot fire on top of it.
        if (hasOpenDialog()) return false;

        long creationTime = OrderManager.getInstance().getSearchStartTime();
        long now = System.currentTimeMillis();
        // Timed out only while still in the NEW state, once the search start time plus the timeout
        // has passed, with the timeout enabled, no acceleration dialog shown and the screen
        // resumed.
        return currentState == CrewState.NEW && now >= (creationTime + timeoutMillis) &&
                OrderManager.getInstance().isSearchTimeoutEnabled() && !isAccelerationDialogShown && isActivityResumed();
    }

    private void showChatView() {
        if (chatView == null) {
            return;
        }

        chatView.setVisibility(View.VISIBLE);
        chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
        chatView.setCrewInfo(OrderManager.getInstance().getDriverInfo());
        chatView.onReadyToShow();
    }

    private static boolean checkOrderResponse(@NonNull OrderForStateResponse response) throws Exception {
        // A state whose text OrderManager does not allow causes a bare Exception, which fails the
        // surrounding stream.
        if (!OrderManager.getInstance().isStateAllowedText(response.getState())) {
            throw new Exception();
        }
        return true;
    }

    private void onRetryClick(View view) {
        retryAutoSearch();
    }

    private void logMovingToSourceEvent() {
        Analytics.getInstance().logCustomEvent("on_status_moving_to_source_address", new Bundle());
    }

    /**
     * Shows hold deposit success snackbar
     */
    private void showHoldSuccessSnackbar() {
        removeCrewFragment();
        if (isOrderFinished()) {
            // The snackbar is built only while the order is finished. It is pinned to the top
            // through FrameLayout params, so its view must sit in a FrameLayout parent.
            holdSuccessSnackbar = Snackbar.o0(rootLayout, R.string.success_hold_dialog_msg, Snackbar.LENGTH_LONG);
            holdSuccessSnackbar.r0(R.string.app_error_dialog_btn, this::onSnackbarAction);
            final View snackbarView = holdSuccessSnackbar.I();
            final TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            // Up to seven lines are allowed so the long hold message is not cut short.
            tv.setMaxLines(7);
            snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_success_snack_bar_background_color));
            tv.setTextColor(ContextCompat.getColor(this, R.color.white));
            holdSuccessSnackbar.t0(ContextCompat.getColor(this, R.color.white));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
            params.gravity = Gravity.TOP;
            snackbarView.setLayoutParams(params);
            holdSuccessSnackbar.Z();
        }
    }

    /**
     * Checks if the current order has no active bid
     *
     * @return the resulting boolean value
     */
    private boolean hasOrderWithoutState() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        return currentOrder != null && currentOrder.getActiveBid() == null;
    }

    /**
     * Gets current order number
     *
     * @return order number as String
     */
    @Nullable
    private String getCurrentOrderText() {
        AssignedCrew bid = getOrderDetails();
        if (bid == null) {
            return null;
        }

        return bid.getOrderNumber();
    }

    /**
     * Checks if crew selection is available
     *
     * @return the resulting boolean value
     */
    private boolean isCrewSelectionAvailable() {
        // Because of precedence, this reads as (selection enabled and crew types present) or crew
        // type access. Access alone is enough.
        return OrderManager.getInstance().isCrewSelectionEnabled() && OrderManager.getInstance().hasCrewTypes() || hasCrewTypeAccess();
    }

    /**
     * Sets order contents view phone number
     */
    private void setOrderContentText(@Nullable String phone) throws Exception {
        if (orderContentView != null) {
            orderContentView.updatePhoneNumber(phone);
        }
    }

    private static u8.d_2 getOrderCrewSettings(@NonNull final OrderForStateResponse response) throws Exception {
        return OrderManager.getInstance().cancelOrderCompletable();
    }

    private void onCrewStateUpdated(@Nullable CrewState state) {
        applyCrewState(state);
    }

    private void logOrderCancelEvent() {
        // An empty or null state means no cancel is under way, so nothing is logged.
        if (cancelledOrderState != null && !cancelledOrderState.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("order_state", cancelledOrderState);
            Analytics.getInstance().logCustomEvent("on_order_cancel", bundle);
            Analytics.getInstance().logAddressSaved();
        }
    }

    private void updateCrewStateByPrice(double cost) {
        if (cost > 0.0) {
            // A positive cost confirms the status change directly. A zero or negative cost goes to
            // the promo dialog when promo is enabled, otherwise to the cancel dialog.
            confirmStatusChange(currentCrewState());
        } else {
            if (PromoRepository.getInstance().isPromoEnabled()) {
                showPromoCostDialog(currentCrewState());
            } else {
                showCancelOrderDialog(currentCrewState());
            }
        }
    }

    private boolean isClientInfoRestricted() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        return clientInfo != null && !clientInfo.isNoCashPayment() && clientInfo.isBankCardReplenishAllowed() && !clientInfo.isIndividualWithEmployeeName();
    }

    /**
     * Gets bottom container height
     *
     * @return container height in pixels
     */
    private int computeBottomPanelHeight() {
        int collapsedPanelHeightPx = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int currentCornerRadiusPx = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        // The control height comes from orderControlView when it is attached, otherwise from
        // crewButtonsView.
        View controlView = orderControlView.isAttachedToWindow() ? orderControlView : crewButtonsView;
        int controlHeightPx = controlView.getHeight();
        // Available height is the root height minus the small header, one corner radius and the
        // control height. In crew group edit the radius is added back. For example, root 2000,
        // header 200, radius 40 and control 300 give 1460, or 1500 in group edit.
        return rootLayout.getMeasuredHeight() - collapsedPanelHeightPx - currentCornerRadiusPx - controlHeightPx + (orderContentView.isCrewGroupEdit() ? currentCornerRadiusPx : 0);
    }

    private boolean isOrderFinished() {
        final Order order = OrderManager.getInstance().getCurrentOrder();
        return order == null || order.isFinished();
    }

    private void refreshPinView() {
        pinView.onReadyToShow();
    }

    private void onOrderCanceled(@Nullable final OrderControlView.CompletionCallback completionCallback, long itemId) throws Exception {
        // With no callback nothing is cleaned up: the views, caches and payment options stay as
        // they were.
        if (completionCallback == null) {
            return;
        }

        // complete() is called twice, once before and once after the views are reset, so the
        // callback must tolerate repeated calls.
        completionCallback.complete();

        removeAuxiliaryDisposable();

        CrewType currentCrewType = CrewManager.getInstance().getCurrentCrewType();
        // The crew cache is turned back on only for delivery or bus crew types.
        if (currentCrewType != null && (currentCrewType.isDelivery() || currentCrewType.isBuses())) {
            CrewManager.getInstance().setCacheEnabled(true);
        }

        if (orderContentView != null) {
            orderContentView.refreshCrewInfo();
            orderContentView.setVisibility(View.INVISIBLE);
            orderContentView.showEditOverlay();
        }

        if (orderControlView != null) {
            orderControlView.setVisibility(View.INVISIBLE);
        }

        completionCallback.complete();
        logOrderCancelEvent();

        // A card block is saved only for a positive item id; 0 or a negative value skips it.
        if (itemId > 0) {
            PaymentManager.getInstance().saveCardBlock(String.valueOf(itemId));
        }
        PaymentManager.getInstance().setOptions(null);
        // Cleared after logging, because logOrderCancelEvent reads this state and skips logging
        // when it is null or empty.
        cancelledOrderState = null;
    }

    private Long toggleMsgCountStyle(final Long ignored) throws Exception {
        // Each tick swaps the message counter between the accent-on-white style and the white
        // style, so repeated ticks make it blink. The value passes through unchanged.
        if (isFirstDialogShown) {
            int textColorRes = ContextCompat.getColor(this, R.color.accent);
            orderControlView.getMsgCount().setTextColor(textColorRes);
            orderControlView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background_white);
        } else {
            int textColorRes = ContextCompat.getColor(this, R.color.white);
            orderControlView.getMsgCount().setTextColor(textColorRes);
            orderControlView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
        }
        isFirstDialogShown = !isFirstDialogShown;
        return ignored;
    }

    private void onOrderResponse(@NonNull final OrderForCreatingResponse response) {
        enableConfirm();
        crewStatusPending = false;

        CrewState crewState;

        // Only a created order or one needing bids or an auction reaches the state update and
        // tracking at the end. Every other outcome returns after showing its own dialog or error.
        if (response.isOrderCreated()) {
            OrderManager.getInstance().setBidsRequired(false);
            crewState = CrewState.CREW_AVAILABLE;
        } else if (response.isInsufficientFunds()) {
            hideOrderViews();
            hideAllPanels();
            showInsufficientFundsDialog(false, isClientInfoRestricted(), false, createFundsCallback());

            return;
        } else if (response.isBidsRequired() || response.isAuctionRequired()) {
            // The auxiliary subscription is cancelled before switching to bid selection, so it
            // cannot run alongside the auction flow.
            cancelAuxiliaryDisposable();

            OrderManager.getInstance().setBidsRequired(true);

            orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
            crewState = CrewState.CREW_UNAVAILABLE;
        } else if (response.isInsufficientFundsForPrepayment()) {
            showInsufficientFundsDialog(true, isClientInfoRestricted(), false, createFundsCallback());

            return;
        } else if (response.isCancelled()) {
            handleCancelledOrder();

            return;
        } else if (response.isNeedConfirmation()) {
            showCreateOrderResponse(response);

            return;
        } else if (response.hasAttributeErrors()) {
            OrderManager.getInstance().saveCreatingResponse(response);
            OrderCreationData orderData = OrderManager.getInstance().getOrderCreationData();

            showAttributeValueErrorDialog(response.getAttributeErrors(), (orderData != null && orderData.isAlcoholMarked()), false, new AttributeErrorDialog.AttributeErrorListener() {

                @Override
                public void showError(final int errorMessage) {
                    showMessage(errorMessage);
                }

                @Override
                public void onPositiveClicked() {
                    // Accepting the attribute errors turns attribute checking off before the order
                    // data is reloaded, so the same errors are not raised again.
                    OrderManager.getInstance().setAttributeCheckEnabled(false);
                    onOrderCrewLoaded(orderData);
                }

                @Override
                public void onNegativeClicked() {
                    OrderManager.getInstance().setPendingOrder(null);

                    runFirstCallback();

                    // For bus crews the cache is disabled and the crew reapplied before returning
                    // to the main screen.
                    if (CrewManager.getInstance().isBusesCrew()) {
                        CrewManager.getInstance().setCacheEnabled(false);
                        CrewManager.getInstance().applyCrew();
                    }

                    MainActivity.startFromShortcut(SelectCrewActivity.this);
                    finish();
                }
            });

            return;
        } else {
            showUnknownError();

            return;
        }

        updateCurrentState(crewState);

        startOrderTracking();
    }

    private void logOrderEditEvent() {
        Analytics.getInstance().logCustomEvent("on_order_edit_open", new Bundle());
    }

    /**
     * Shows dialog that informs user about order cost change
     */
    private void showOrderCostChangedDialog() {
        final DialogFragment dialog = new OrderCostChangedDialog(getPreliminaryCost(), new OrderCostChangedDialog.ActionListener() {
            @Override
            public void onCancel() {
                // Both buttons dispose the running auto-search countdown first, so it cannot fire
                // after the user has chosen.
                if (mAutoSearchDisp != null) {
                    mAutoSearchDisp.f();
                    mAutoSearchDisp = null;
                }

                onAutoSearchStarted();
            }

            @Override
            public void onConfirm() {
                if (mAutoSearchDisp != null) {
                    mAutoSearchDisp.f();
                    mAutoSearchDisp = null;
                }

                // Confirming takes the current preliminary cost as the new baseline, so later
                // comparisons measure from the accepted price.
                costAtStart = getPreliminaryCost();
                OrderManager.getInstance().setCostChangeConfirmed(true);
                loadOrderData();
            }
        });
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
        // The dialog cannot be dismissed by back or outside taps. If the countdown ends with no
        // choice, auto search starts, just as it does on cancel.
        startCountdown(dialog, this::onAutoSearchStarted);
    }

    /**
     * Subscribe to order update
     *
     * @param order order
     */
    private void subscribeOrderUpdates(@NonNull final DeletableOrder order) {
        // The same thread handoff applies here, and failures go to onError.
        final x8.b_2 ds = OrderManager.getInstance().checkPaymentAvailabilityAsync(order)
                .C(t9.a_2.b())
                .t(w8.a_2.a())
                .A(status -> onOrderStatus(order, status), this::onError);
        disposables.b(ds);
    }

    /**
     * Creates the listener for the insufficient funds dialog
     */
    private InsufficientFundsDialog.InsufficientFundsListener createFundsCallback() {
        return new InsufficientFundsDialog.InsufficientFundsListener() {

            @Override
            public void onReplenishClicked() {
                runFirstCallback();

                OrderManager.getInstance().setPendingOrder(null);

                // The second callback is passed on to the funds activity, while the first runs
                // here before this screen finishes.
                FundsFillingActivity.start(SelectCrewActivity.this, () -> runSecondCallback());
                finish();
            }

            @Override
            public void onCancelClicked() {
                runFirstCallback();

                OrderManager.getInstance().setPendingOrder(null);

                if (CrewManager.getInstance().isBusesCrew()) {
                    CrewManager.getInstance().setCacheEnabled(false);
                    CrewManager.getInstance().applyCrew();
                }

                MainActivity.startFromShortcut(SelectCrewActivity.this);
                finish();
            }
        };
    }

    /**
     * Check if should auto expand container
     *
     * @param isUpAllowed flag that indicates upward scrolling is allowed
     * @return the resulting boolean value
     */
    private boolean shouldExpandPanel(boolean isUpAllowed) {
        int containerHeight = computeBottomPanelHeight();
        ViewGroup.LayoutParams lp = bottomPanel.getLayoutParams();

        // Expansion needs an upward swipe and a panel still shorter than the computed height.
        // Unless upward scrolling is allowed, it also requires that the height was not already
        // expanded.
        return (isUpAllowed || !isHeightExpanded)
                && lastDirection == SwipeGestureDetector.SwipeDirection.UP
                && lp.height < containerHeight;
    }

    /**
     * Show chat view if exist
     */
    private void showChatViewFully() {
        if (chatView == null) return;

        chatView.setVisibility(View.VISIBLE);
        chatView.setAlpha(1f);
    }

    private void onOrderStateError(@Nullable final OrderControlView.ErrorCallback errorCallback, @NonNull final Throwable throwable) throws Exception {
        cancelledOrderState = null;
        DebugLogger.getInstance().logException(throwable);

        if (throwable instanceof OrderCancelException) {
            showOrderCancelError();
            return;
        }

        if (errorCallback != null) {
            errorCallback.onError(throwable);
        }
    }

    private static void ignoreLong(final Long ignored) throws Exception {
    }

    private void onOrderCrewLoaded(@Nullable OrderCreationData orderData) {
        // Missing data or a missing order id is treated as a cancelled order.
        if (orderData == null || orderData.getOrderId() == null) {
            crewButtonsView.onOrderCancelled();
        } else {
            OrderListManager.getInstance().setFromCache(true);
            // The pending order id is set before loadOrderData, which runs afterwards.
            OrderManager.getInstance().setPendingOrder(orderData.getOrderId());
            orderContentView.onOrderLoaded();
            loadOrderData();
        }
    }

    private void logPenaltyDialogEvent() {
        Analytics.getInstance().logCustomEvent("on_penalty_dialog_show", new Bundle());
    }
}
