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
import clientinfo.ClientInfoRepository;
import app.crew5.AssignedCrew;
import app.crew.CrewManager;
import app.dialogs.AccelerationDialog;
import app.dialogs.AttributeErrorDialog;
import app.dialogs.CardAuthDialog;
import app.dialogs.InsufficientFundsDialog;
import app.dialogs.OrderCostChangedDialog;
import app.dialogs.OrderCostChangedDialog2;
import app.dialogs.RoadEventDialog;
import app.util.DisplayUtils;
import ui.widgets.SwipeGestureDetector;
import app.ui.special_transport.OrderStateListener;
import app.rx.schedulers.DebugLogger;
import mode.OrderMode;
import order.OrderManager;
import app.order3.Order;
import app.order3.OrderDraft;
import order_map.CrewState;
import order_map.MapLayer;
import order_map.OrderState;
import app.order5.DeletableOrder;
import ru.zenrenix.taxophone.provider.order_provider.internal.SetCrewInteractor;
import app.orders.OrderListManager;
import orders.OrderCancelException;
import app.order.payment.PaymentManager;
import app.promo2.PromoRepository;
import catalog.Option;
import app.animation.QueueDispatcher;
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
import android.content.Context;
import android.content.Intent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import order_map.ContainerState;
import order_map.ChatLocation;
import order_map.MapMarkerDescriptor;
import java.util.concurrent.TimeUnit;
import app.repository.StateRepository;
import app.requirements.RequirementsManager;
import app.analytics.ActivityNames;
import dialogs.RoadEventViewDialog;
import ui.dialog.AppDialogFragment;
import velvadex.RoadEvent;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;
import android.text.TextUtils;
import java.util.Queue;
import orders.list.OrderListType;
import java.util.ArrayDeque;
import app.time.TimeManager;
import auth.AuthManager;
import app.timezone.DriverTrack;
import app.animation.AnimationStep;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderPreliminaryCostApi;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRecord;
import ui.dialog.BaseDialogFragment;
import android.location.Location;
import android.view.ViewTreeObserver;
import java.util.ArrayList;
import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;
import app.location.nearby.LocationState;
import app.map.markers.UpdateOrderMapConfigurer;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import settings.AppSettings;
import app.util.GeoUtils;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import company.Company;
import app.order.repository.CompanyInfo;
import app.util.PhoneUtils;
import push2.PushNotificationHandler;
import app.events.VirtualServiceManager;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRemoteApi;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import android.net.Uri;
import android.graphics.Bitmap;
import com.google.gson.JsonObject;
import java.io.IOException;
import ru.zenrenix.taxophone.provider.order_provider.internal.AgreementPdf;
import app.order3.Order2;
import app.util.MathUtils;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import androidx.core.content.res.ResourcesCompat;
import order_map.GeoPosition;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import order_map.PinType;
import app.dialogs.OrderAbortedReasonDialog;
import app.session.SessionManager;
import ru.zenrenix.taxophone.utils.animation_utils.MenuAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import order_map.CrewTab;
import ru.zenrenix.taxophone.provider.payment_provider.models.EditablePaymentOptions;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.bumptech.glide.Glide;
import city.City;
import app.map.MapSettings;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.view.AccelerationView.DisplayState;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Flowable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import org.reactivestreams.Publisher;

/**
 * Class SelectCrewActivity represents view to select crew and show current order state
 *
 * Screen that follows an order from crew selection or auto search through crew assignment and
 * arrival, coordinating the map, bottom sheet panels, chat, acceleration and auction views.
 *
 * Screen for following a taxi order from crew search to the finished trip. Order, payment and
 * requirement state live in the manager singletons. This activity only reflects that state in its
 * views and moves it between states through the animation queue.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.CrewButtonsListener, OrderContentView.OrderContentListener, MapViewBase.MapViewListener,
        MapViewTouchableLayer.TouchListener, OrderControlView.OrderControlListener, AccelerationView.AccelerationListener,
        OrderCancelReasonView.CloseListener, OrderCancelReasonView.CancelReasonListener, CardAuthDialog.CardAuthDialogListener,
        RoadEventDialog.RoadEventDialogListener, ChatView.ChatListener, MapChatView.MapChatListener, OrderStateListener,
        AuctionDriversView.AuctionDriversListener, AuctionAmountView.AuctionAmountListener, AnimationUtils3.AnimationCallback, AccelerationDialog.AccelerationDialogListener {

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
    private Disposable stateDisposable;
    private boolean isCallInProgress;
    private Disposable bidsDisposable;
    private boolean isRouteShown;
    private Disposable timerDisposable;
    private boolean isCancelInProgress;
    private Disposable crewsDisposable;
    private boolean isAccelerationDialogShown;
    private boolean isFirstLaunch;
    private Disposable msgCountDisposable;
    private int bottomInset;
    private boolean isAuctionShown;
    private int topInset;
    private int verticalInset;
    private boolean isTouchIntercepted;
    private boolean isOrderEdited;
    private boolean crewStatusPending;
    private boolean isCostChanged;
    private boolean isReuseOpen;
    private Disposable autoSearchTimerDisposable;
    private boolean isStateChanging;
    private float panelOffset;
    private boolean isRatingShown;
    private CrewState currentState;
    private View auctionProgressContainer;
    private CrewState previousState;
    private ProgressBar auctionProgressBar;
    private boolean isCrewListLoaded;
    private TextView auctionProgressText;
    private MapViewTouchableLayer mapLayer;
    private AnimationController animationController;
    private boolean isPanelExpanded;
    private Order lastOrder;
    private boolean isDriverArrived;
    private List<AssignedCrew> auctionBids;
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
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CompositeDisposable orderDisposables = new CompositeDisposable();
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
        Disposable disposable = PaymentManager.getInstance().getPaymentCost()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onPaymentStateChanged(), DebugLogger.getInstance()::logException);
        disposables.add(disposable);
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
        isPanelAnimating = true;
        bottomSheet.animateWith(
                createAnimationParams(null),
                this::onAnimationEnd
        );
    }

    /**
     * A panel animation (drag release, expand or collapse) has finished: the panel is at rest, at
     * the top or at the bottom.
     */
    @Override
    public void onAnimationEnd() {
        isPanelAnimating = false;
        isPanelExpanded = bottomSheet.getState() == BottomSheet.State.TOP;
        // The sheet dragged open shows the live order's details, each row opening its edit.
        if (isPanelExpanded && !isOrderFinished()) {
            OrderManager.getInstance().createOrderDraft();
            orderContentView.restoreEditView(true);
        }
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
            orderControlView.setButtonsEnabled(true);
        }

        resetOrderAndUi();
        DebugLogger.getInstance().logException(e);
    }

    private void handleOrderState(@Nullable CrewState state) {
        onCrewStateChanged(state);
    }

    /** Whether the last updateCurrentState call moved to another state; views animate only then. */
    private boolean isStateChanged() {
        return currentState != previousState;
    }

    /** Shows the state that updateCurrentState has just stored. */
    private void handleOrderState() {
        switch (currentState) {
            case IN_QUEUE: updateOrderUi(); break;
            case AUTO_SEARCH: case AUTO_SEARCH_FOR_EXISTING_ORDER: handleCrewSearchUpdate(); break;
            case MOVING_TO_SOURCE_ADDRESS: case AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS: applyCrewAssignedState(); break;
            case CREW_ARRIVED_TO_DEPARTURE_ADDRESS: handleCrewArrivalUpdate(); break;
            case CREW_IS_ON_THE_WAY: orderControlView.showOrderInProgress(); showOrderDetails(); break;
            case TRIP_COMPLETED: case ORDER_CALCULATION_COMPLETED: closeCompletedOrder(); finishOrderCompletely(); break;
            default:
        }
        refreshOrderContent();
    }

    private void onCrewListUpdated(boolean isUpdated) {
        // The state is refreshed even after a failed update, so the screen never stays in a stale
        // state.
        if (!isUpdated) {
            onError(null);
        }

        refreshOrderContent();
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
                            && !order.isCalcCompleted()) {
                        isAutoPaymentDialogShown = true;
                        showAutoPaymentDialog();
                    }
                } else if (paymentOptions.isHoldWaiting()) {
                    if (!isHoldWaitingDialogShown && !order.isAborted() && !order.isCalcCompleted()) {
                        isHoldWaitingDialogShown = true;
                        showHoldConfirmWaitDialog();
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
        animationHolder.topContainer = mainContainer;
        animationHolder.statusView = bottomBar;
        animationHolder.fadeView = dimView;
        animationHolder.extraView = bottomContainer2;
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
                    (draft != null && draft.getPreliminaryRoutes() != null);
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
                OrderManager.getInstance().isSearchTimeoutEnabled() && !isAccelerationDialogShown && isScreenResumed();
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
        onAutoSearchStarted();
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
            holdSuccessSnackbar = Snackbar.make(rootLayout, R.string.success_hold_dialog_msg, Snackbar.LENGTH_LONG);
            holdSuccessSnackbar.setAction(R.string.app_error_dialog_btn, this::onSnackbarAction);
            final View snackbarView = holdSuccessSnackbar.getView();
            final TextView tv = snackbarView.findViewById(R.id.snackbar_text);
            // Up to seven lines are allowed so the long hold message is not cut short.
            tv.setMaxLines(7);
            snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_success_snack_bar_background_color));
            tv.setTextColor(ContextCompat.getColor(this, R.color.white));
            holdSuccessSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
            params.gravity = Gravity.TOP;
            snackbarView.setLayoutParams(params);
            holdSuccessSnackbar.show();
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
        AssignedCrew bid = OrderManager.getInstance().getDriverInfo();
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
    private boolean canCreateOrder() {
        OrderDraft draft = OrderManager.getInstance().getRequestState();
        return draft != null && draft.getCanCreateOrder();
    }

    private boolean hasOpenDialog() {
        for (androidx.fragment.app.Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.isAdded()) return true;
        }
        return false;
    }

    private boolean isSingleOrderMode() {
        return !OrderManager.getInstance().isMultiOrderMode();
    }

    private boolean hasBottomPanel() {
        return bottomContainer != null && bottomContainer.getVisibility() == View.VISIBLE;
    }

    private boolean isOrderPending() {
        return OrderManager.getInstance().getPendingOrder() != null;
    }

    private boolean canShowChat() {
        return isScreenResumed();
    }

    private boolean isPriceRequestIdle() {
        return preliminaryCostSubscription == null || preliminaryCostSubscription.isDisposed();
    }

    private int getContentHeight() {
        return rootContainer.getHeight();
    }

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

    private static CompletableSource cancelOrder(@NonNull final OrderForStateResponse response) throws Exception {
        return OrderManager.getInstance().cancelOrderCompletable();
    }

    private void onCrewStateUpdated(@Nullable CrewState state) {
        handleOrderState(state);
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
            // A positive cost (the cancel penalty) is confirmed first. Without one, the cancel
            // reasons are shown when the service offers any, otherwise the cancel dialog.
            confirmStatusChange(currentState);
        } else if (hasCancelReasons()) {
            applyCancelState(currentState);
        } else {
            showCancelOrderDialog(currentState);
        }
    }

    /** The service uses cancel reasons for this order and has sent some. */
    private boolean hasCancelReasons() {
        List<Option> reasons = PromoRepository.getInstance().getPromos();
        return PromoRepository.getInstance().isPromoEnabled() && reasons != null && !reasons.isEmpty();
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
        completionCallback.onComplete();

        cancelAuxiliaryDisposable();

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

        completionCallback.onComplete();
        logOrderCancelEvent();

        // A card block is saved only for a positive item id; 0 or a negative value skips it.
        if (itemId > 0) {
            PaymentManager.getInstance().clearDeviceInfo(String.valueOf(itemId));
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
            hideOrderPanels();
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
            resetOrderControls();

            return;
        } else if (response.isNeedConfirmation()) {
            showOrderCostChangedDialog();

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
            showCreateOrderErrorDialog();

            return;
        }

        updateCurrentState(crewState);

        startOrderFlow();
    }

    private void logOrderEditEvent() {
        Analytics.getInstance().logCustomEvent("on_order_edit_open", new Bundle());
    }

    /**
     * Shows dialog that informs user about order cost change
     */
    private void showOrderCostChangedDialog() {
        final DialogFragment dialog = new OrderCostChangedDialog2(getPreliminaryCost(), new OrderCostChangedDialog2.ActionListener() {
            @Override
            public void onCancel() {
                // Both buttons dispose the running auto-search countdown first, so it cannot fire
                // after the user has chosen.
                if (countdownDisposable != null) {
                    countdownDisposable.dispose();
                    countdownDisposable = null;
                }

                onAutoSearchStarted();
            }

            @Override
            public void onConfirm() {
                if (countdownDisposable != null) {
                    countdownDisposable.dispose();
                    countdownDisposable = null;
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
        final Disposable ds = OrderManager.getInstance().checkPaymentAvailabilityAsync(order)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> onOrderDeleted(order, status), this::onError);
        disposables.add(ds);
    }

    /** Sends the accepted offer's crew for the order (set_crew); the answer ends the auction. */
    private void subscribeToOrder(@NonNull final DeletableOrder order) {
        final Disposable ds = Single.fromCallable(() -> new SetCrewInteractor().setCrew(order))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(accepted -> {
                    onLoadingFinished();
                    onAuctionPriceAccepted(accepted);
                }, error -> {
                    handleSubscribeError(error);
                    showMessage(R.string.auction_request_error);
                });
        disposables.add(ds);
    }

    /**
     * Creates the listener for the insufficient funds dialog
     */
    private InsufficientFundsDialog.InsufficientFundsListener createFundsCallback() {
        return new InsufficientFundsDialog.InsufficientFundsListener() {

            @Override
            public void onFillFunds() {
                runFirstCallback();

                OrderManager.getInstance().setPendingOrder(null);

                // The second callback is passed on to the funds activity, while the first runs
                // here before this screen finishes.
                FundsFillingActivity.launchCreatedOrder(SelectCrewActivity.this, () -> runSecondCallback());
                finish();
            }

            @Override
            public void onCancel() {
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

    /** Mirror of shouldExpandPanel: a downward swipe on a panel still taller than its collapsed height. */
    private boolean shouldCollapseOrder(boolean isDownAllowed) {
        ViewGroup.LayoutParams lp = bottomPanel.getLayoutParams();
        return (isDownAllowed || isHeightExpanded)
                && lastDirection == SwipeGestureDetector.SwipeDirection.DOWN
                && lp.height > collapsedHeight;
    }

    private boolean canHandleSwipe() {
        return bottomPanelDraggable && !animating;
    }

    /** Whether the raw screen point lies on the bottom container. */
    private boolean isTouchInsideBottom(float rawY, float rawX) {
        if (bottomContainer == null || bottomContainer.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] origin = new int[2];
        bottomContainer.getLocationOnScreen(origin);
        return rawX >= origin[0] && rawX <= origin[0] + bottomContainer.getWidth()
                && rawY >= origin[1] && rawY <= origin[1] + bottomContainer.getHeight();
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
            showUnableToCancelOrderDialog();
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
            OrderManager.getInstance().setCurrentOrderId(orderData.getOrderId());
            orderContentView.onOrderUpdated();
            loadOrderData();
        }
    }

    private void logPenaltyDialogEvent() {
        Analytics.getInstance().logCustomEvent("on_penalty_dialog_show", new Bundle());
    }
    private static boolean autoStartDisabled;
    private static WeakReference<BaseActivity.ActionCallback> activityCallback;
    private View bottomBar;
    private View alertContainer;
    private TextView alertTitleView;
    private boolean orderUpdating;
    private TextView alertMessageView;
    private TextView alertActionView;
    private boolean crewListLoaded;
    private Snackbar snackbar;
    private boolean isErrorShown;
    private boolean penaltyAlertShown;
    private boolean queueAlertShown;
    private boolean cancelRequested;
    private boolean hasActiveOrder;
    private boolean actionTriggered;
    private boolean cancelPending;
    private boolean paymentResetPending;
    private boolean firstRefreshDone;
    private View footerOverlayView;
    private CrewState previousOrderState;
    private ProgressBar progressBar;
    private boolean dialogShown;
    private TextView statusTextView;
    private ViewGroup rootContainer;
    private ViewGroup container;
    private Runnable pendingRunnable;
    private InterceptableFrameLayout mainContainer;
    private Handler delayHandler;
    private Runnable delayRunnable;
    private boolean isLocked;
    private OrderCancelReasonView crewListView;
    private boolean isCrewFlowStarted;
    private AuctionDriversView backgroundView;
    private AuctionAmountView mainMenuView;
    private SwipeGestureDetector.SwipeDirection auctionCallback;
    private MapChatView addressView;
    private final Lock lock = new Lock();

    /**
     * Shows the order-in-queue alert at most once per activity instance, while the order waits in
     * the queue. It is skipped while the panel is being dragged or once the order has been
     * requested, so it never covers a moving panel or an order already sent.
     */
    private void showOrderInQueueAlert() {
        if (currentState == CrewState.IN_QUEUE && !isPanelDragging && !queueAlertShown && !OrderManager.getInstance().isOrderRequested()) {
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
                orderAlertShown = true;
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
            timerDisposable.dispose();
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
            public void onCancel() {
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
        if (secondBottomContainer != null) {
            secondBottomContainer.setVisibility(View.GONE);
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
    private Publisher loadWithTimeout(Flowable flowable) throws Exception {
        return flowable.filter((Predicate<Throwable>) throwable -> shouldSuppressError(throwable))
                .delay(3000L, TimeUnit.MILLISECONDS);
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
                orderControlView.applyBottomMinimumHeight();
                animateAuctionExpand(createAnimationParams(null),
                        () -> showMaximizedOrderState()
                );
            }
        } else {
            collapseOrderContent(() -> finishCollapse());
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
        onLoadingFinished();
        DebugLogger.getInstance()
                .logException(throwable);
    }

    private void onOrdersLoaded(List orders) throws Exception {
        refreshOrdersCounter();
        // While a new order is built, the loaded crews fill the crew list.
        if (orderMode == OrderMode.CREATING_NEW_ORDER && orderContentView != null) {
            orderContentView.onReadyToShow();
        }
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
        List<RoadEvent> offers =
                StateRepository.getInstance()
                        .getOffers();
        if (offers.isEmpty()) {
            return;
        }
        // The loop does not stop at the first match, so duplicate ids in the offer list each open
        // a dialog.
        for (RoadEvent offer : offers) {
            if (offer != null &&
                    offer.getId() ==
                            descriptor.getTimeoutMillis()) {
                RoadEventViewDialog dialog =
                        new RoadEventViewDialog();
                dialog.setRoadEvent(offer);
                dialog.showSafely(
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
                .setMessage(PaymentManager.getInstance().formatPriceText(bonus))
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
    private Completable getGpayPaymentSingle() {
        PaymentManager paymentManager =
                PaymentManager.getInstance();
        PaymentOptions options =
                paymentManager.getPaymentOptions();
        GpayTransaction transaction =
                options != null ? options.getGpayTransaction() : null;
        if (paymentManager.isGpayOnlyNoSms() && transaction == null) {
            return paymentManager.getGpayTransactionFlow()
                    .ignoreElement();
        }
        return Completable.complete();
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
            orderContentView.showInfoText();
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
                    .clearOrderWithBonus(currentOrder.getId());
            PaymentManager.getInstance()
                    .clearBonusOptionMax(currentOrder.getId());
            PaymentManager.getInstance()
                    .clearBonusOrderFinished(currentOrder.getId());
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
        onLoadingFinished();
        DebugLogger.getInstance()
                .logException(throwable);
    }

    /** Connection failures (I/O) are the errors that are waited out and retried. */
    private boolean shouldSuppressError(Throwable throwable) {
        return throwable instanceof java.io.IOException;
    }

    // A numeric message is a server error code; code 104 is not retried.
    private boolean isRetryableError(Throwable throwable) throws Exception {
        if (throwable.getMessage() == null ||
                throwable.getMessage().isEmpty()) {
            return !shouldSuppressError(throwable);
        } else {
            try {
                int errorCode = Integer.parseInt(throwable.getMessage());
                return errorCode != 104;
            } catch (NumberFormatException parseError) {
                return true;
            }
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
                .isFromCache()) {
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
    private Single<OrderPreliminaryInfo> getPreliminaryInfo() {
        if (canAcceptOrder()) {
            return OrderManager.getInstance()
                    .requestPreliminaryInfo();
        } else {
            return Single.just(new OrderPreliminaryInfo());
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
        handleOrderState();
    }

    /**
     * Errors are retried while isRetryableError allows it, and the chain runs on the t9 scheduler.
     * orderId is not used here.
     */
    private Publisher loadPreliminaryOrder(
            OrderManager orderManager,
            Long orderId
    ) throws Exception {
        return orderManager.loadOrderStateChain().toFlowable()
                .retry(throwable -> isRetryableError(throwable))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Runs on every order refresh. Each block is guarded by a flag so that one-time steps (first
     * refresh, first map state, crew-flow log) run only once per activity.
     */
    @Override
    public void onStateChanged() {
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
            logScreenOpen();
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
            handleOrderState();
        }
        if (!currentState.equals(previousOrderState)) {
            cancelPending = false;
            resetCrewState();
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
            orderContentView.showAutoSearchText();
        }
    }

    @Override
    public void onLoadingStarted() {
        footerOverlayView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        statusTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the order's stored device info, then drops the cached payment options so they are
     * fetched again.
     */
    private void resetPaymentInfo() {
        Order currentOrder = OrderManager.getInstance()
                .getCurrentOrder();
        if (currentOrder != null) {
            PaymentManager.getInstance()
                    .clearDeviceInfo(String.valueOf(currentOrder.getId()));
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
                        isDriverRefusedOrNoOrder()) {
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
                    collapseOrderContent(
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

    private static SingleSource fetchTransaction(
            String orderId,
            GpayTransaction transaction
    ) throws Exception {
        return PaymentManager.getInstance()
                .fetchPaymentOptionsAsync(orderId);
    }

    private void refreshAll() throws Exception {
        cancelAuxiliaryDisposable();
        removeCurrentOrder();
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
            subscribeToOrderState();
        } else if (hasActiveOrder && order.getBidIfNew() == null) {
            orderManager.resetOrderTime();
        } else {
            hasActiveOrder = orderManager.isOrderUpdatable();
        }
        Order currentOrder = orderManager.getCurrentOrder();
        if (currentOrder != null) {
            updateOrderState(currentOrder);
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
        updateOrdersCounter(order.getOrdersCount());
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
        OrderManager.getInstance().resetOrderUuid();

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

        resetPaymentInfo();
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
            resetPaymentInfo();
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
        Disposable subscription = OrderManager.getInstance()
                .loadOrderData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        order -> noOp(),
                        DebugLogger.getInstance()::logException
                );
        disposables.add(subscription);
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

    /**
     * Like start, with a second callback that runs when the order cannot go on (funds missing,
     * order cancelled).
     */
    public static void start(Context context, BaseActivity.ActionCallback callback,
            BaseActivity.ActionCallback failureCallback) {
        failureCallbackRef = new WeakReference<>(failureCallback);
        start(context, callback);
    }

    /** Opens the screen of the current order from the news screen. */
    public static void start4(Context context, BaseActivity.ActionCallback callback) {
        start(context, callback);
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
    /**
     * These statics are shared by every instance of the screen. Each start overwrites them, so
     * only the latest caller's values survive.
     */
    private static boolean fromNotification;
    private static WeakReference<BaseActivity.ActionCallback> failureCallbackRef;
    /**
     * The tag is generated once, when the class is loaded. All instances in the process share it,
     * so removeCrewFragment finds the fragment across recreations.
     */
    private static final String crewFragmentTag = AppDialogFragment.Builder.randomTag();
    private ComplexAnimatorController complexAnimator;
    private QueueDispatcher animationQueueRunner;
    private float downRawX;
    private float downRawY;
    private boolean hasPendingPanelState;
    private boolean statusDialogLocked;
    private boolean statusAlertShown;
    private boolean orderAlertShown;
    private boolean delayedAlertShown;
    private Disposable ordersSubscription;
    private boolean mapRefreshRequired;
    private Disposable preliminaryCostSubscription;
    private Disposable stateSubscription;
    private boolean crewStateNotified;
    private boolean skipFadeAnimation;
    private boolean finishRequested;
    private boolean chatRequested;
    private boolean crewInfoShown;
    private Disposable timerSubscription;
    private boolean crewAssignedHandled;
    private CrewState currentCrewState;
    private CrewState previousCrewState;
    private boolean orderConfirmed;
    private boolean layoutReady;
    private Handler statusHandler;
    private Runnable statusRunnable;
    private Handler alertHandler;
    private Runnable alertRunnable;
    private boolean orderDetailsRequested;
    private SwipeGestureDetector.SwipeDirection swipeDirection;
    private boolean isDragging;
    private final CompositeDisposable screenDisposables = new CompositeDisposable();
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

    private SingleSource onPaymentLoaded(PaymentRecord record) throws Exception {
        return getPreliminaryInfo();
    }

    private void onFinishOrderError(Throwable error) throws Exception {
        DebugLogger.getInstance().logException(error);
        if (isScreenActive()) {
            showViewMessageById(rootContainer, ru.zenrenix.taxophone.R.string.finish_order_error_msg, false);
        }
    }

    private Publisher retryTrackRequests(Flowable source) throws Exception {
        // Errors go through shouldRetry. Each retried attempt is delayed by 3000 ms before
        // resubscribing; any other error (code 104) ends the stream for onPreliminaryCostError.
        return source.flatMap((Function<Throwable, Publisher<Long>>) error -> isRetryableError(error)
                ? Flowable.timer(3000L, TimeUnit.MILLISECONDS) : Flowable.<Long>error(error));
    }

    private void closeCompletedOrder() {
        cancelStatusTimer();
        // The active order info may be null. When present, it is flagged as pending confirmation
        // before the completed view updates.
        if (OrderManager.getInstance().getActiveOrderInfo() != null) {
            OrderManager.getInstance().getActiveOrderInfo().setPendingConfirm(true);
        }
        orderControlView.setCompleted(isStateChanged());
        refreshOrderContent();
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
                    dispatchToMapOverlay(event);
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
                        dispatchToMapOverlay(event);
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
                        dispatchToMapOverlay(event);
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
            dispatchToMapOverlay(event);
        }
        return false;
    }

    private void checkCostNotCalculated(OrderPreliminaryInfo info) throws Exception {
        // Throws when a cost above zero already exists. This aborts the stream instead of
        // recalculating. A cost of 0.0 counts as not calculated.
        if (getPreliminaryCost() > 0.0) {
            throw new OrderPreliminaryCostApi.CostAlreadyCalculatedException();
        }
    }

    private void refreshOrderContent() {
        orderContentView.updateByCurrentOrderState();
    }

    private Publisher<OrderPreliminaryInfo> requestPreliminaryInfoUpdates(Order order) throws Exception {
        return getPreliminaryInfoObservable().retryWhen(source -> retryTrackRequests(source)).subscribeOn(Schedulers.io());
    }

    private void resetCrewState() {
        // The status timer restarts only when there is active order info. The status alert is
        // hidden either way.
        if (OrderManager.getInstance().getActiveOrderInfo() != null) {
            OrderManager.getInstance().getActiveOrderInfo().setPendingConfirm(true);
            startTimer();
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
            timerSubscription = Flowable.interval(1L, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .map(tick -> toggleMsgCountStyle(tick))
                    .subscribe(tick -> ignoreLong(tick), DebugLogger.getInstance()::logException);
            disposables.add(timerSubscription);
        }
    }

    private void cleanupUi() {
        removeCrewFragment();
        // Screen-scoped subscriptions are disposed only if not already disposed.
        if (!screenDisposables.isDisposed()) {
            screenDisposables.dispose();
        }
        if (snackbar != null) {
            snackbar.dismiss();
        }
        if (errorSnackbar != null) {
            errorSnackbar.dismiss();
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
            auctionDriversView.removeCrewWithId(order.crewId);
        }
        onOrderFinished(deleted);
    }

    private static SingleSource loadPreliminaryInfo(OrderPreliminaryInfo info) throws Exception {
        return OrderManager.getInstance().requestPreliminaryInfo().subscribeOn(Schedulers.io());
    }

    private void showExpandedCrew() {
        hideStatusAlert();
        orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        resetCrewView();
        attachViewToGroup(mainContainer, auctionDriversView);
        logDriverListOpened();
        if (orderControlView != null) {
            orderControlView.showAuctionResult(isStateChanged());
        }
    }

    private boolean shouldLoadTrack(OrderPreliminaryInfo info) throws Exception {
        return OrderManager.getInstance().isCrewRouteEnabled();
    }

    private void applyCrewAssignedState() {
        updateOrderUi();
        RequirementsManager.getInstance().clearCache();
        if (!orderConfirmed) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            // This assignment is inside the condition on purpose. Once the order reports
            // confirmed, orderConfirmed stays true and the confirmed view is shown only once.
            if (order != null && (orderConfirmed = order.isConfirmed())) {
                if (orderContentView != null) {
                    orderContentView.showAssignedCrewInfo();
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
                        && mapChatView.getDisplayState() != visible && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                        && !orderContentView.isDetailEdit()
                        && orderContentView.getAnimatingState() != ContainerState.STATUS
                        && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
                    animateStatusIn(createAnimationParams(null), () -> refreshCrewStatusView());
                }
            }
        }
        // The crew state is compared twice. setCrewState below can change currentCrewState, so the
        // second comparison may differ from this one.
        if (!currentCrewState.equals(previousCrewState)) {
            setControlsState(currentCrewState);
        }
        if (orderControlView != null) {
            orderControlView.showCrewAssignedState(isStateChanged());
        }
        if (!crewInfoShown) {
            crewInfoShown = true;
            applyCrewAssignedState();
        }
        showOrderedCrewMarkers();
        // Runs at most once per screen instance, and only when the manager has not already shown
        // the assignment.
        if (!crewAssignedHandled && !OrderManager.getInstance().isCrewAssignmentShown()) {
            crewAssignedHandled = true;
            updateCurrentState(CrewState.CREW_AVAILABLE_AND_ASSIGNED);
            logStatusCrewAssigned();
        }
        if (!currentCrewState.equals(previousCrewState)) {
            crewStateNotified = false;
            onCrewInfoUpdated();
        }
        if (OrderManager.getInstance().isChatEnabled()) {
            updateChatIcon(false);
            updateMessageCount(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        crewStatusPending = false;
        // Order details are requested only once per screen instance, however often the crew is
        // re-applied.
        if (!orderDetailsRequested) {
            orderDetailsRequested = true;
            loadOrderInfo();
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
        Disposable subscription = OrderManager.getInstance().deleteOrder(order).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleted -> onOrderFinished((boolean) deleted), error -> onOrderApiError(error));
        disposables.add(subscription);
    }

    private void collapseCrew(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        Queue primary;
        // When skipFadeAnimation is set, the fade step is replaced by an empty queue, so the
        // bottom panel is not hidden by this animation.
        if (skipFadeAnimation) {
            primary = new ArrayDeque<>();
        } else {
            primary = complexAnimator.buildFadeQueue(holder, false, () -> hidePanel());
        }
        Queue<AnimationStep> parallel = complexAnimator.buildQueue(holder,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> showCrewViews2(),
                () -> hideAccelerationView());
        animationQueueRunner.start(parallel, primary, callback);
    }

    private void expandCrew(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        Queue<AnimationStep> primary = complexAnimator.buildFadeQueue(holder, true, null);
        Queue<AnimationStep> parallel = complexAnimator.buildQueue(holder, ComplexAnimatorController.Animation.EXPAND);
        animationQueueRunner.start(parallel, primary, callback);
    }

    private void runExpandTransition(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        Queue<AnimationStep> primary = complexAnimator.buildFadeQueue(holder, true, null);
        Queue<AnimationStep> parallel = complexAnimator.buildQueue(holder, ComplexAnimatorController.Animation.CANCEL_EXPAND);
        animationQueueRunner.start(parallel, primary, callback);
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

    @Override
    public void hidePanel() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Same retry rule as retryTrackRequests: errors are filtered by shouldRetry and retried after
     * a 3000 ms delay.
     */
    private Publisher retryPaymentRequests(Flowable source) throws Exception {
        return source.filter((Predicate<Throwable>) error -> isRetryableError(error)).delay(3000L, TimeUnit.MILLISECONDS);
    }

    private void restoreCancelButton() {
        if (orderControlView != null) {
            orderControlView.enableCancelButton();
        }
    }

    private static SingleSource<DriverTrack> loadDriverTrack(TimeManager timeManager, OrderPreliminaryInfo info) throws Exception {
        return timeManager.loadCurrentZone();
    }

    private void resetAllOrders() {
        hideStatusAlert();
        if (chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            hideChatAndRestore();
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
        Flowable source = null;
        OrderListManager orderListManager = OrderListManager.getInstance();
        // In list mode the source depends on whether a current order exists. Otherwise,
        // reservations are loaded only if the list is not loaded yet. If neither case applies, no
        // subscription is made and ordersSubscription stays null.
        if (orderListManager.isListEnabled() && !isSingleOrderMode()) {
            if (order != null) {
                source = orderListManager.loadCurrentOrders().toFlowable();
            } else {
                source = orderListManager.loadOrders().toFlowable();
            }
        } else if (!orderListManager.isLoaded()) {
            source = orderListManager.loadReservations().toFlowable();
        }
        if (source != null) {
            Disposable subscription = ordersSubscription = source
                    .retryWhen((Function<Flowable, Publisher>) upstream -> retryWithDelay(upstream))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(orders -> onOrdersLoaded((List) orders), error -> handleSubscribeError((Throwable) error));
            disposables.add(subscription);
        }
    }

    private void collapseBottomBlock(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        // Nothing is dispatched when the bottom container is already GONE. In that case this
        // method never invokes the callback.
        if (bottomContainer.getVisibility() != View.GONE) {
            Queue<AnimationStep> primary = new ArrayDeque<>();
            Queue<AnimationStep> parallel = complexAnimator.buildQueue(holder,
                    ComplexAnimatorController.Animation.COLLAPSE_BOTTOM_BLOCK);
            animationQueueRunner.start(parallel, primary, callback);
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
        showCrewViews();
    }

    private SingleSource loadPayments(PaymentManager paymentManager, OrderForCreatingResponse response) throws Exception {
        return paymentManager.requestPayments().retryWhen(source -> retryPaymentRequests(source)).subscribeOn(Schedulers.io());
    }

    private void onCancelOrderFailed(String message) throws Exception {
        // A non-empty server message is shown as is. Otherwise a fixed "unable to cancel" text is
        // used.
        if (!TextUtils.isEmpty(message)) {
            showLayoutMessage(message);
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
        OrderManager.getInstance().clearPayment(OrderManager.getInstance().getOrderId());
        OrderManager.getInstance().clearChat();
        OrderManager.getInstance().clearAddresses();
        resetOrderAndUi();
        resetMapState();
        subscribeAppState();
    }

    private void cancelStatusTimer() {
        if (statusHandler != null && statusRunnable != null) {
            statusHandler.removeCallbacks(statusRunnable);
            statusHandler = null;
            statusRunnable = null;
        }
    }

    private void subscribePreliminaryCost() {
        Disposable current = preliminaryCostSubscription;
        // A subscription that is still running is kept. A new one is built only when there is none
        // or the old one is disposed.
        if (current != null && !current.isDisposed()) {
            return;
        }
        // The map is refreshed only when a refresh was flagged before restarting the cost updates.
        if (mapView != null && mapRefreshRequired) {
            mapView.update();
        }
        OrderManager orderManager = OrderManager.getInstance();
        TimeManager timeManager = TimeManager.getInstance();
        Disposable subscription = preliminaryCostSubscription = costUpdateTicks()
                .flatMap(tick -> requestOrder(orderManager, tick)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(order -> applyOrder(orderManager, order))
                .flatMap(order -> requestPreliminaryInfoUpdates(order)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .filter(info -> shouldLoadTrack(info))
                .flatMapSingle(info -> loadDriverTrack(timeManager, info))
                .subscribe(track -> ignoreTrack(track), error -> onPreliminaryCostError(error));
        disposables.add(subscription);
    }

    private void collapseOrderContent(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        Queue primary;
        // The fade step runs only when neither details nor chat are open, because those views keep
        // the content visible.
        if (!orderContentView.isDetailEdit() && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
            primary = complexAnimator.buildFadeQueue(holder, false, () -> hidePanel());
        } else {
            primary = new ArrayDeque<>();
        }
        Queue<AnimationStep> parallel = complexAnimator.buildQueue(holder,
                ComplexAnimatorController.Animation.ACCELERATE_COLLAPSE,
                () -> onExpandStarted(),
                () -> finishCollapse());
        animationQueueRunner.start(parallel, primary, callback);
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
        AccelerationView accelerationView = this.accelerationView;
        if (accelerationView != null) {
            accelerationView.setVisibility(View.GONE);
        }
    }

    private void onOrderFinished(Boolean result) throws Exception {
        updateOrderUi();
        finishOrderFlow();
        // The flag is cleared only after the views and the flow have finished updating.
        finishRequested = false;
    }

    private void enableOrderControls() {
        if (orderControlView != null) {
            orderControlView.enableCancelButton();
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

    @Override
    public void onCancelled() {
        hideStatusAlert();
        if (chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            hideChatAndRestore();
        }
        OrderManager.getInstance().updateOrderTimestamp();
        RequirementsManager.getInstance().clearCache();
        OrderManager.getInstance().clearOrderNotification();
        OrderManager.getInstance().clearOrderRecord();
        OrderManager.getInstance().clearOrderFees();
        OrderManager.getInstance().clearSelectedCrew();
        OrderManager.getInstance().clearRoute();
        OrderManager.getInstance().clearPayment(OrderManager.getInstance().getOrderId());
        OrderManager.getInstance().clearCancelReason();
        OrderManager.getInstance().clearRating();
        OrderManager.getInstance().clearChat();
        OrderManager.getInstance().clearAddresses();
        sendCancel(() -> onCancelSuccess(), error -> onCancelError(error));
        hideOrderStatus();
    }

    public void loadOrderInfo() {
        Disposable infoSubscription = OrderManager.getInstance().fetchOrderInfo().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onOrderInfoLoaded(info), error -> handleLoadError(error));
        disposables.add(infoSubscription);
    }

    private void subscribeStateUpdates() {
        // State updates need a logged-in user and an enabled repository. After that, the
        // subscription is created at most once.
        if (!AuthManager.getInstance().isLoggedIn()) {
            return;
        }
        StateRepository repository = StateRepository.getInstance();
        if (!repository.isThrottled()) {
            return;
        }
        if (stateSubscription == null) {
            // The initial states are loaded first, and then live changes follow. Both are retried
            // through withStateRetry.
            Disposable subscription = stateSubscription = repository.fetchItems().ignoreElement().subscribeOn(Schedulers.io())
                    .andThen(repository.observeOffers())
                    .retryWhen(upstream -> retryWithDelay(upstream)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(states -> onCrewsLoaded(states), DebugLogger.getInstance()::logException);
            disposables.add(subscription);
        }
    }
    private View dimView;
    private View ordersButton;
    private TextView ordersCountTextView;
    private boolean backPressHandled;
    private boolean autoZoomEnabled;
    private boolean doneClicked;
    private boolean crewStateHandled;
    private boolean completionShown;
    private boolean requestInProgress;
    private boolean orderUpdatePending;
    private boolean orderSending;
    private boolean mapReady;
    private List<AddressBeforeCreating> crewLocations;
    private ViewGroup headerContainer;
    private ViewGroup controlsContainer;
    private CrewButtonsView bottomView;
    private boolean crewArrivalHandled;
    private boolean mapTouchHandled;
    private boolean animating = false;

    /**
     * Does nothing when the content view is absent or already collapsed, so repeated calls do not
     * queue duplicate animations.
     */
    private void collapseOrderContent(AnimationUtils3.AnimationCallback callback) {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null && orderContentView.getAnimatingState() != ContainerState.COLLAPSED) {
            // The footer and map touches stay disabled while the hide and collapse queues run; the
            // callback fires only after both queues finish.
            footerButton.setVisibility(View.GONE);
            mapLayer.setMapUserInteractionEnabled(false);
            Queue hideQueue = complexAnimator.buildFadeQueue(createAnimationParams(null), false, () -> onCollapseAnimationStarted());
            Queue collapseQueue = complexAnimator.buildQueue(createAnimationParams(null), ComplexAnimatorController.Animation.COLLAPSE);
            animationQueueRunner.start(collapseQueue, hideQueue, () -> finishCollapse(callback));
        }
    }

    private void hideOrdersButton() {
        ordersCountView.setVisibility(View.GONE);
        ordersButton.setVisibility(View.GONE);
    }

    private void hideDimView() {
        View view = dimView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the rejected and declined request errors to their own messages and everything else to
     * the common error; requestInProgress is cleared on every path so a new request can start.
     */
    private void onCrewRequestError(Throwable error) throws Exception {
        if (error instanceof OrderForCreatingResponse.OrderRejectedException) {
            showRejectedError();
        } else if (error instanceof OrderForCreatingResponse.OrderConflictException) {
            showDeclinedError();
        } else {
            showCreateOrderErrorDialog();
        }
        onLoadingFinished();
        DebugLogger.getInstance().logException(error);
        requestInProgress = false;
    }

    /**
     * Restores the cancel button after 500 ms, by which time the error message has been shown.
     */
    private void onCancelOrderError(Throwable error) throws Exception {
        showUnableToCancelOrderDialog();
        DebugLogger.getInstance().logException(error);
        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView != null) {
            orderControlView.postDelayed(() -> restoreCancelButton(), 500L);
        }
    }

    // Retries the failed request after a 3 second delay.
    private Publisher retryWithDelay(Flowable errors) throws Exception {
        // Each failure is first passed to handleRetryError, and the resubscription is then delayed
        // by 3000 ms.
        return errors.flatMap((Function<Throwable, Publisher<Long>>) error -> isRetryableError(error)
                ? Flowable.timer(3000L, TimeUnit.MILLISECONDS) : Flowable.<Long>error(error));
    }

    /**
     * Locks the controls and hides the menus before the cancel request, so the user cannot act on
     * the order while it is being cancelled.
     */
    private void startOrderCancel() {
        hideErrorSnackbar();
        RequirementsManager.getInstance().clearCache();
        orderControlView.setButtonsEnabled(false);
        hideOrderMenus();
        sendCancel(() -> onCancelled(), error -> onOrderCancelFailed(error));
    }

    /** Unlocks the controls locked by startOrderCancel and shows why the cancel failed. */
    private void onOrderCancelFailed(Throwable error) {
        orderControlView.setButtonsEnabled(true);
        try {
            onCancelOrderFailed(error.getMessage());
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
        }
    }

    /**
     * The crew list is marked stale before the request. The state is fetched on the t9 scheduler
     * and delivered on the w8 scheduler.
     */
    private void refreshOrderState() {
        crewListLoaded = false;
        Disposable disposable = OrderManager.getInstance().requestOrderState().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> onOrderStateReceived(state), error -> onOrderStateError(null, error));
        disposables.add(disposable);
    }

    /**
     * With a created order, the hint is suppressed in compact or simple mode or when the crew
     * already has a photo. Without an order, it is suppressed in compact or simple mode or when
     * crew choice is hidden.
     */
    private boolean canShowCrewHint() {
        Order createdOrder = OrderManager.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            AssignedCrew crew = createdOrder.getActiveBid();
            boolean compactMode = AppSettings.getInstance().isCompactMode();
            boolean simpleMode = AppSettings.getInstance().isSimpleMode();
            boolean hasPhoto = crew != null && !TextUtils.isEmpty(crew.getPhotoUrl());
            return !(compactMode || simpleMode || hasPhoto);
        }
        boolean compactMode = AppSettings.getInstance().isCompactMode();
        boolean simpleMode = AppSettings.getInstance().isSimpleMode();
        boolean crewChoiceHidden = AppSettings.getInstance().isCrewChoiceHidden();
        return !(compactMode || simpleMode || crewChoiceHidden);
    }

    /**
     * Leaves only the dim view on screen, which is used as the backdrop for the create order
     * error.
     */
    private void hideOrderPanels() {
        controlsContainer.setVisibility(View.GONE);
        mainContainer.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        headerContainer.setVisibility(View.GONE);
        dimView.setVisibility(View.VISIBLE);
    }

    private void showOrderPanels() {
        ChatView chatView = this.chatView;
        if (chatView != null) {
            chatView.setVisibility(View.GONE);
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setVisibility(View.VISIBLE);
        }
        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView != null) {
            // Alpha starts at 0 so the control view can be faded in later; showOrderControls sets
            // it to 1.
            orderControlView.setAlpha(0.0F);
            this.orderControlView.setVisibility(View.VISIBLE);
        }
        ViewGroup controlsContainer = this.controlsContainer;
        if (controlsContainer != null) {
            controlsContainer.setVisibility(View.VISIBLE);
        }
        InterceptableFrameLayout mainContainer = this.mainContainer;
        if (mainContainer != null) {
            mainContainer.setVisibility(View.VISIBLE);
        }
    }

    private void onPaymentStateChanged() {
        checkPaymentOptions();
        updateFooterButton();
    }

    /**
     * The black background is made visible at alpha 0 here and set to full opacity in
     * onAuctionAmountShown.
     */
    @Override
    public void onChangeBid() {
        backgroundView.getBlackBackground().setAlpha(0.0F);
        backgroundView.getBlackBackground().setVisibility(View.VISIBLE);
        attachViewToGroup(mainContainer, mainMenuView);
        orderControlView.showAuctionState(isStateChanged());
        footerButton.setVisibility(View.VISIBLE);
        // Touches are no longer intercepted by the main container while the auction amount view is
        // shown.
        mainContainer.setInterceptable(false);
        AnimationUtils.fadeIn(mainMenuView, backgroundView.getBlackBackground(), () -> { }, this::onAuctionAmountShown);
    }

    /**
     * Fits the map to all crews only when the chat is hidden and auto zoom is on.
     */
    private void onCrewsLoaded(List crews) throws Exception {
        StateRepository.getInstance().setReady(true);
        if (mapView != null) {
            ChatView chatView = this.chatView;
            if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN && autoZoomEnabled) {
                mapView.showAllCrews();
                mapView.update();
            }
        }
    }

    /**
     * Loading and requestInProgress are reset before branching, so every response outcome leaves
     * the screen ready for another request.
     */
    private void handleCreateOrderResponse(OrderForCreatingResponse response) {
        onLoadingFinished();
        requestInProgress = false;
        if (response.isSuccess()) {
            showOrderControls();
        } else if (response.isFailed()) {
            hideOrdersButton();
            hideOrderPanels();
            showCreateOrderError(false, canRetryOrder(), false, getErrorDialogType());
        } else {
            // The error flag takes priority, because it skips the retryable, no crews, warning and
            // attribute checks and falls through to the common error.
            if (!response.isError()) {
                if (response.isRetryable()) {
                    showCreateOrderError(true, canRetryOrder(), false, getErrorDialogType());
                    return;
                }
                if (response.hasNoCrews()) {
                    showNoCrewsDialog();
                    return;
                }
                if (response.hasWarning()) {
                    handleOrderWarning(response);
                    return;
                }
                if (response.hasAttributeError()) {
                    // The response is stored before the dialog opens so that retry and close can
                    // work from it.
                    OrderManager.getInstance().setCreateOrderResponse(response);
                    Order2 pendingOrder = OrderManager.getInstance().getPendingOrder();
                    // Repeat is offered only when a pending order exists and is repeatable.
                    showAttributeValueErrorDialog(response.getMessage(), pendingOrder != null && response.data != null && response.data.canCreateOrder, false,
                            new AttributeErrorDialog.AttributeErrorListener() {
                                @Override
                                public void onNegativeClicked() {
                                    // Closing drops the pending order and, if the user came from
                                    // manual crew choice, resets that choice before returning to
                                    // the main screen.
                                    OrderManager.getInstance().setPendingOrder(null);
                                    SelectCrewActivity.this.prepareToLeave();
                                    if (CrewManager.getInstance().isFromManualCrewChoice()) {
                                        CrewManager.getInstance().setFromManualCrewChoice(false);
                                        CrewManager.getInstance().resetStore();
                                    }
                                    MainActivity.start(SelectCrewActivity.this);
                                    SelectCrewActivity.this.finish();
                                }

                                @Override
                                public void showError(int messageId) {
                                    SelectCrewActivity.this.showMessage(messageId);
                                }

                                @Override
                                public void onPositiveClicked() {
                                    // Retry is disallowed before resubmitting, so this retry is
                                    // the only one.
                                    OrderManager.getInstance().setRetryAllowed(false);
                                    SelectCrewActivity.this.retryPendingOrder(pendingOrder);
                                }
                            });
                    return;
                }
            }
            showCreateOrderErrorDialog();
        }
    }

    private void refreshCrewViews() {
        showOrderedCrewMarkers();
        refreshOrderContent();
    }

    private void setupMap() {
        MapViewBase mapView = new UpdateOrderMapConfigurer().createMap(this, this);
        this.mapView = mapView;
        if (mapView != null) {
            attachViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_map_container, mapView);
            mapLayer.setListener(this);
            mapLayer.setMapUserInteractionEnabled(true);
            boolean longPressable = StateRepository.getInstance().isThrottled();
            mapLayer.setLongPressable(longPressable);
            this.mapView.setShouldUseCoordinatesCorrection(true);
            if (hasBottomPanel()) {
                int panelHeight = getBottomPanelsHeight();
                // Panel heights below 100 are replaced by the default panel height. For example, a
                // measured height of 60 uses the default, and 240 is used as is.
                int padding = panelHeight < 100 ? getContentItemHeight() : panelHeight;
                this.mapView.setBottomPadding(padding);
            }
        }
    }

    @Override
    public void onLoadingFinished() {
        footerOverlayView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        statusTextView.setVisibility(View.GONE);
    }

    private void dismissDimView() {
        dimView.setVisibility(View.GONE);
    }

    private void onFooterButtonClick(View view) {
        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView != null) {
            orderControlView.setWaitForUpdateComplete(true);
            this.orderControlView.setButtonsEnabled(false);
        }
        showUpdateProgress();
        requestOrderUpdate();
    }

    /** Sends the bid typed in the auction amount view as the order's new auction_cost (update_order). */
    private void requestOrderUpdate() {
        Long orderId = OrderManager.getInstance().getOrderId();
        double amount = mainMenuView.getValue();
        OrderRemoteApi api = new OrderRemoteApi();
        disposables.add(Single.fromCallable(() -> api.updateOrder(api.buildAuctionJson(orderId, amount)))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onOrderCostResult(result), error -> onOrderUpdateError(error)));
    }

    private void onAccelerationCompleted() {
        orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        mainContainer.removeView(accelerationView);
        refreshMapPadding();
    }

    private void handleCrewSearchUpdate() {
        RequirementsManager.getInstance().clearCache();
        // Cancel is never offered while the state is CREW_AVAILABLE, whatever canCancelOrder
        // returns.
        boolean cancelAllowed = currentState != CrewState.CREW_AVAILABLE && OrderManager.getInstance().isCancelAllowed();
        // Moves to the status layout only when the sheet is not already in STATUS or MAXIMIZED and
        // no chat, edit, details or cancel reason view is open, so the user's current panel is not
        // interrupted.
        if (orderContentView.getAnimatingState() != ContainerState.STATUS && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            AccelerationView.DisplayState chatState = this.chatView.getDisplayState();
            AccelerationView.DisplayState visible = AccelerationView.DisplayState.VISIBLE;
            if (chatState != visible && !orderContentView.isEditActive() && !orderContentView.isDetailEdit() && crewListView.getDisplayState() != visible) {
                animateStatusIn(createAnimationParams(null), () -> refreshCrewStatusView());
            }
        }
        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView != null) {
            orderControlView.showCancelOnlyState(isStateChanged(), false);
        }
        onCrewInfoUpdated();
        // Crew state views are rebuilt only when the state actually changed since the previous
        // update.
        if (previousOrderState != currentState) {
            crewStateHandled = false;
            refreshCrewViews();
        }
        if (OrderManager.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateMessageCount(false);
            ChatView chatView = this.chatView;
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCreatedOrder());
            }
        }
        crewListLoaded = false;
        // The flag makes the first-assignment handling run once per screen instance, however many
        // updates arrive.
        if (!crewAssignedHandled) {
            crewAssignedHandled = true;
            logStatusCrewOnTheWay();
        }
        hideOrderStatus();
    }

    // Stores the order's route points into the draft unless they already match the known crew locations.
    private void syncRoutePoints(Order order, Location location) {
        if (order != null) {
            List<AddressItem> addresses = order.getRoutePoints();
            List<AddressBeforeCreating> crewLocations = this.crewLocations;
            if (crewLocations != null && !crewLocations.isEmpty() && addresses != null && !addresses.isEmpty()
                    && this.crewLocations.size() == addresses.size()) {
                boolean allSame = true;
                for (int index = 0; index < this.crewLocations.size(); index++) {
                    AddressBeforeCreating point = this.crewLocations.get(index);
                    AddressItem address = addresses.get(index);
                    if (point != null && address != null
                            && !GeoUtils.sameCoordinates(point.getLatitude(), point.getLongitude(), address.getLatitude(), address.getLongitude())) {
                        allSame = false;
                        break;
                    }
                }
                if (allSame) {
                    OrderDraft draft = OrderManager.getInstance().getOrderDraft();
                    if (draft != null) {
                        draft.setPoints(this.crewLocations);
                        OrderManager.getInstance().setOrderDraft(draft);
                    }
                    OrderManager.getInstance().setRouteChanged(true);
                    if (location != null) {
                        LocationState.getInstance().setLocation(location);
                    }
                    return;
                }
            }
            if (addresses != null && !addresses.isEmpty()) {
                List<AddressBeforeCreating> points = new ArrayList<>();
                for (AddressItem address : addresses) {
                    if (!address.isEmptyLocation()) {
                        points.add(new AddressBeforeCreating(address));
                    }
                }
                OrderDraft draft = OrderManager.getInstance().getOrderDraft();
                if (draft != null) {
                    draft.setPoints(points);
                    OrderManager.getInstance().setOrderDraft(draft);
                }
                OrderManager.getInstance().setRouteChanged(true);
            }
        }
        // Reached when there is no order, or when the addresses are not equal to the crew
        // locations; the last location is stored in both cases.
        if (location != null) {
            LocationState.getInstance().setLocation(location);
        }
    }

    private void setupOrderContent() {
        this.orderContentView.setListener(this);
        this.orderContentView.inflateLayoutAndBind();
        listenForScreenHeight();
        attachViewToGroup(mainContainer, this.orderContentView);
        // Restoring polls the existing order's status. Auto search and new orders show the bottom
        // menu. Any other mode returns before update().
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            refreshOrderState();
            this.orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
        } else if (!orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
                return;
            }
            showBottomMenu();
            this.orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
            // Dims the map at full opacity when the sheet starts expanded during manual crew
            // selection.
            if (this.orderContentView.getAnimatingState().equals(ContainerState.EXPANDED)) {
                dimView.setVisibility(View.VISIBLE);
                dimView.setAlpha(1.0F);
            }
            showCrewButtons();
            // The crews to choose from (OrderListManager's list) are loaded for the new order.
            subscribeOrders();
        } else {
            showBottomMenu();
            this.orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
        }
        this.orderContentView.onOrderUpdated();
    }

    private void setupAccelerationView() {
        accelerationView = new AccelerationView(this);
        accelerationView.setAccelerationCompletedListener(this);
    }

    private void onCollapseAnimationStarted() {
        View view = dimView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Intentionally empty consumer, used where the payment status result is not needed.
     */
    private static void ignorePaymentStatus(CardPayment status) throws Exception {}

    private void onAuctionAmountShown() {
        hideTransparentBackground();
        backgroundView.getBlackBackground().setAlpha(1.0F);
        footerButton.setOnClickListener(view -> onFooterButtonClick(view));
        refreshMapPadding();
    }

    private void onAccelerationSkipped() {
        orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        mainContainer.removeView(accelerationView);
        refreshMapPadding();
    }

    private void startOrderFlow() {
        if (orderMode != OrderMode.RESTORING_EXISTING_ORDER) {
            OrderControlView orderControlView = this.orderControlView;
            if (orderControlView != null) {
                orderControlView.showOrderInProgress();
            }
            RequirementsManager.getInstance().clearCache();
            // The content details are filled after a 2000 ms delay on the main thread handler.
            new Handler().postDelayed(() -> setOrderContentViewDetails(), 2000L);
        } else {
            // A restored order begins in the awaiting arrival state and is handled at once,
            // without the delay.
            updateCurrentState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            handleOrderState();
        }
        crewListLoaded = false;
        hideOrderStatus();
    }

    private void showOrderControls() {
        // Does nothing until the controls container has a positive measured height.
        int height = bottomSheet.getHeight(controlsContainer);
        if (height > 0) {
            controlsContainer.setAlpha(1.0F);
            orderControlView.setAlpha(1.0F);
            AnimationUtils.setHeight(controlsContainer, height);
            controlsContainer.setVisibility(View.VISIBLE);
            orderControlView.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the number of the client's active orders on the orders button. */
    private void refreshOrdersCounter() {
        setCounterText(OrderManager.getInstance().getActiveOrdersCount(), ordersCountTextView);
        updateOrdersCountBackground();
    }

    /** Key of the order being cancelled: its id as text, or null while no order is known. */
    private String getActiveOrderKey() {
        Long orderId = OrderManager.getInstance().getOrderId();
        return orderId != null ? String.valueOf(orderId) : null;
    }

    private void setupOrdersButton() {
        ordersButton.findViewById(ru.zenrenix.taxophone.R.id.orders_clickable).setOnClickListener(view -> onOrdersButtonClick(view));
        setCounterText(0, ordersCountTextView);
        updateOrdersCountBackground();
        TextView title = findViewById(ru.zenrenix.taxophone.R.id.orders_title);
        // The title is limited to the screen width divided by 2.75, for example about 392 px on a
        // 1080 px screen.
        title.setMaxWidth((int) (DisplayUtils.getScreenWidth() / 2.75));
        title.setText(ru.zenrenix.taxophone.R.string.orders_button_title);
    }

    /**
     * Leaves orderMode unchanged when no case applies and no auto search was requested. The auto
     * search request flag is consumed, so it triggers only once.
     */
    private void resolveOrderMode() {
        OrderManager orderManager = OrderManager.getInstance();
        AppSettings settings = AppSettings.getInstance();
        OrderMode mode;
        if (orderManager.hasActiveOrder()) {
            mode = OrderMode.RESTORING_EXISTING_ORDER;
        } else if (!orderManager.getOrderDraft().isCrewSelectable()) {
            if (!orderManager.isAutoSearchRequested()) {
                return;
            }
            orderManager.setAutoSearchRequested(false);
            mode = OrderMode.CREATING_AUTO_SEARCH_ORDER;
        } else if (settings.isCrewSelectionEnabled() && !PaymentManager.getInstance().isCardRequired()
                && !OrderManager.getInstance().isFutureOrder() && settings.isManualChoiceAllowed()) {
            orderManager.setAutoSearchRequested(false);
            mode = OrderMode.CREATING_NEW_ORDER;
        } else {
            if (!orderManager.isAutoSearchRequested()) {
                return;
            }
            orderManager.setAutoSearchRequested(false);
            mode = OrderMode.CREATING_AUTO_SEARCH_ORDER;
        }
        orderMode = mode;
    }

    private void finishCollapse(AnimationUtils3.AnimationCallback callback) {
        finishCollapse();
        if (callback != null) {
            callback.onAnimationEnd();
        }
    }

    private void onCrewAvailabilityChecked(Boolean available) throws Exception {
        // A null result means availability is unknown and is shown as the common error rather than
        // as unavailable.
        if (available == null) {
            showCreateOrderErrorDialog();
        } else {
            updateCurrentState(available.booleanValue() ? CrewState.CREW_AVAILABLE : CrewState.CREW_UNAVAILABLE);
            handleOrderState();
        }
        requestInProgress = false;
    }

    private void onDoneClick(Runnable action, View view) {
        doneClicked = true;
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.setDoneButtonClicked(true);
        }
        action.run();
        // onEditClosed clears the flag at its end; set again, as onCommentDone does, so it applies to the later applyEditChanges.
        if (orderContentView != null) {
            orderContentView.setDoneButtonClicked(true);
        }
    }

    private void showTextInfo() {
        orderContentView.getTextInfoView().setVisibility(View.VISIBLE);
        orderContentView.getTextInfoView().setAlpha(1.0F);
    }

    private void handleOrderUpdate() {
        if (OrderManager.getInstance().isCrewChanged()) {
            showCrewChangedNotice();
        }
        OrderManager orderManager = OrderManager.getInstance();
        AppSettings.getInstance().setLastOrderInfo(orderManager.getLastOrderInfo());
        showOrderControls();
        RequirementsManager.getInstance().clearCache();
        orderSending = false;
        if (orderControlView != null) {
            boolean priceFixed = OrderManager.getInstance().isPriceFixed();
            orderControlView.showCancelAndChat(isStateChanged());
        }
        orderUpdatePending = false;
        updatePaymentInfo();
        if (!previousOrderState.equals(currentState)) {
            crewStateHandled = false;
            refreshCrewViews();
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.onOrderUpdated();
        }
        hideOrderStatus();
    }

    private void adjustMainContainerHeight() {
        int controlsHeight = bottomSheet.getHeight(controlsContainer);
        if (controlsHeight > 0) {
            int measuredHeight = mainContainer.getMeasuredHeight();
            if (measuredHeight > 0) {
                // Shrinks the main container by the controls height so the two do not overlap, for
                // example 1500 - 300 = 1200.
                AnimationUtils.setHeight(mainContainer, measuredHeight - controlsHeight);
            }
        }
    }

    /** The new order's crew buttons: confirm is offered while the draft can be created. */
    private void showCrewButtons() {
        bottomView.setConfirmVisible(isConfirmAvailable());
    }

    private void setupCrewButtons() {
        bottomView.setListener(this);
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            attachViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, bottomView);
        }
    }

    private void setupAnimators() {
        // The root view is handed to the animator after the first layout, when sizes are known.
        // The listener removes itself so this runs only once. The animator is created below,
        // before any layout callback can fire.
        rootContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                SelectCrewActivity.this.rootContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                SelectCrewActivity.this.complexAnimator.updateHeaderHeight(SelectCrewActivity.this.rootContainer);
            }
        });
        complexAnimator = new ComplexAnimatorController();
        animationQueueRunner = new QueueDispatcher();
        bottomSheet = new BottomSheet();
    }

    private void onOrdersButtonClick(View view) {
        // Navigation to current orders is ignored while chat is open.
        if (chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
            prepareToLeave();
            CurrentOrdersActivity.start(this, getOrderListType());
            finish();
        }
    }

    private void onCrewAvailabilityError(Throwable error) throws Exception {
        DebugLogger.getInstance().logException(error);
        requestInProgress = false;
    }

    private void hideAcceleration() {
        mainContainer.removeView(orderContentView);
        onAccelerationCompleted();
        accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        onAccelerationAnimationEnd();
        animating = false;
    }

    private void onAccelerationAnimationEnd() {
        orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        orderContentView.updateByCurrentOrderState();
        isExpanding = false;
        mapLayer.setMapUserInteractionEnabled(true);
        bottomView.setButtonsLocked(false);
    }

    private void handleCrewArrivalUpdate() {
        showOrderedCrewMarkers();
        RequirementsManager.getInstance().clearCache();
        if (this.orderContentView.getAnimatingState() != ContainerState.STATUS && this.orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            AccelerationView.DisplayState cancelReasonState = crewListView.getDisplayState();
            AccelerationView.DisplayState visible = AccelerationView.DisplayState.VISIBLE;
            if (cancelReasonState != visible && this.chatView.getDisplayState() != visible && !this.orderContentView.isEditActive()
                    && !this.orderContentView.isDetailEdit()) {
                // This branch can never be taken because the outer check already requires the
                // cancel reason view to be hidden, so status animation is what runs.
                if (crewListView.getDisplayState() == visible) {
                    closeCancelReasonViewIfVisible();
                } else {
                    animateStatusIn(createAnimationParams(null), () -> refreshCrewStatusView());
                }
            }
        }
        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView != null) {
            orderControlView.showAwaitingClientState(isStateChanged());
        }
        if (!previousOrderState.equals(currentState)) {
            crewStateHandled = false;
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.onOrderUpdated();
        }
        refreshOrderContent();
        if (OrderManager.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateMessageCount(false);
            ChatView chatView = this.chatView;
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCreatedOrder());
            }
        }
        crewListLoaded = false;
        if (!crewArrivalHandled) {
            crewArrivalHandled = true;
            vibrate();
        }
        hideOrderStatus();
    }

    private void showBottomMenu() {
        // Without auction and retry, drivers fall back to the regular menu; with either, to the
        // extended menu. Auction drivers are shown whenever drivers exist.
        if (!AppSettings.getInstance().isAuctionEnabled() && !OrderManager.getInstance().isOrderRetrying()) {
            if (!backgroundView.hasDrivers()) {
                showOrderPanels();
                return;
            }
        } else if (!backgroundView.hasDrivers()) {
            animateShowCrewList();
            return;
        }
        showStatusViews();
    }
    private boolean chatPending;
    private final CompositeDisposable chatSubscriptions = new CompositeDisposable();
    private View editorContainer;

    private MapLayer markersType;

    private ViewGroup secondBottomContainer;

    private boolean isCrewSearchAllowed = true;
    private boolean isMapTouchable;
    private boolean activityPaused;
    private boolean chatOpen;
    private boolean hasChanges;
    private boolean isCrewSynced;
    private Disposable pollingDisposable;
    private boolean firstRestore = true;

    private void setupOrderMode() {
        orderControlView.setListener(this);
        // Only the restore and auto-search modes attach the control view; other modes leave the
        // screen untouched.
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            attachViewById(R.id.select_crew_activity_bottom_container, orderControlView);
            updateCurrentState(CrewState.RESTORE_EXISTING_ORDER);
            handleOrderState();
            updateChatVisibility();
        } else if (orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            attachViewById(R.id.select_crew_activity_bottom_container, orderControlView);
            updateCurrentState(CrewState.AUTO_SEARCH);
            // The search starts once onCreate has built the views it shows (chat, content, cancel reasons).
            rootContainer.post(this::handleOrderState);
            logAutoSearchOpen();
        }
    }

    private void createBackgroundView() {
        backgroundView = new AuctionDriversView(this);
        backgroundView.setListener(this);
        auctionDriversView = backgroundView;
    }

    private void showCallRequestSent() throws Exception {
        if (isScreenResumed()) {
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
            attachViewToGroup(mainContainer, crewListView);
        }
        hidePanel();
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

        OrderManager.getInstance().resetOrderUuid();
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
        this.syncRoutePoints(activeOrder, location);
        this.subscribeToPushState();
        this.isStartedFromPush = false;
        isCrewSearchAllowed = false;
        hideDetailsAnimated();

        OrderManager orderProvider = OrderManager.getInstance();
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
        subscribeToOrderPolling();
        // Only the transition into CREW_UNAVAILABLE triggers the animation; staying in that state
        // on later updates does nothing here.
        if (previousOrderState != CrewState.CREW_UNAVAILABLE && currentState == CrewState.CREW_UNAVAILABLE) {
            // The first restore of an existing order skips the select-state animation and finishes
            // immediately; firstRestore is cleared so every later transition animates.
            if (firstRestore && orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
                firstRestore = false;
                createOnCompleteCallback().onAnimationEnd();
            } else {
                if (isDriverRefusedOrNoOrder() && !OrderListManager.getInstance().hasOrders()) {
                    orderContentView.showNoCrewsMessage();
                }
                animateSelectState(createAnimationParams(null), createOnCompleteCallback());
            }
        }
        bottomView.setConfirmVisible(orderProvider.getDriverInfo() != null && orderContentView.getAnimatingState() == ContainerState.SELECTION);
        hideOrderStatus();
    }

    private void restoreOrderPanel() {
        if (isDriverRefusedOrNoOrder() && !OrderListManager.getInstance().hasOrders()) {
            orderContentView.showNoCrewsOrList();
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getState() != null) {
            // Because && binds tighter than ||, a locked order always schedules a state update,
            // whatever its state; otherwise an update is scheduled only for a non-"new" state when
            // not busy.
            if (!order.getState().equals("new") && !isBusy() || OrderManager.getInstance().isOrderLocked()) {
                subscribeToOrderPolling();
            } else if (backgroundView.isAuctionStartable()) {
                showStatusViews();
            } else {
                handleCrewSearchUpdate();
            }
        }
    }

    private void fetchPaymentForOrder() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Payment is fetched only when the payment options report the delete state; a missing
        // current order also stops here.
        if (!paymentManager.getPaymentOptions().isHoldWaiting()) {
            return;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        Disposable subscription = paymentManager.fetchPaymentWithFlag(order, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> handlePaymentAuth(info),
                        error -> onPaymentError(error));

        // Held in chatSubscriptions, not disposables, so it is released together with the
        // chat-related work.
        chatSubscriptions.add(subscription);
    }

    private void createAuctionAmountView() {
        mainMenuView = new AuctionAmountView(this);
        auctionAmountView = mainMenuView;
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

            } else if (TextUtils.isEmpty(CompanyInfo.getInstance().getOrderPhone(company))) {
                if (isScreenResumed()) {
                    showViewMessageById(rootContainer,
                            R.string.select_crew_no_phone_exits, false);
                }
            } else {
                String companyPhone = CompanyInfo.getInstance().getOrderPhone(company);
                PhoneUtils.callPhone(this, companyPhone);
            }
        }
        // Every error is logged, including ones that are not OrderApiException and so produce no
        // call or message.
        DebugLogger.getInstance().logException(throwable);
    }

    private static SingleSource createOrderObservable(OrderManager orderProvider, OrderPreliminaryInfo costInfo) throws Exception {
        return orderProvider.createOrderAsync().subscribeOn(Schedulers.io());
    }

    private void hideOrderPanel(BaseActivity.ActionCallback callback) {
        attachViewToGroup(mainContainer, orderContentView);

        accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        setSoftInputAdjustResize();

        // The callback fires one second after the panel is swapped and the input mode is set, not
        // when any animation ends; it also runs if the activity has gone away in the meantime.
        new Handler().postDelayed(() -> runCallback(callback), 1000L);
    }

    private static ObservableSource<OrderPreliminaryInfo> calcPreliminaryObservable(OrderManager orderProvider, Order2 pendingOrder) throws Exception {
        return orderProvider.calcPreliminaryInfoAsync(orderProvider.getPendingOrder()).toObservable()
                .subscribeOn(Schedulers.io());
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
        Order order = OrderManager.getInstance().getCurrentOrder();
        // With no current order, -1 is sent as the order id.
        long orderId = order != null ? order.getId() : -1L;

        Disposable subscription = OrderManager.getInstance().removeOrderDetailsAsync(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> showCallRequestSent(), throwable -> onOrderApiError(throwable));

        disposables.add(subscription);
    }

    private void createAnimationController() {
        animationController = new AnimationController(this);
    }

    private void onDriverCallTimeout() throws Exception {
        orderControlView.enableDriverCall();
    }

    private Publisher wrapWithTimeout(Flowable flowable) throws Exception {
        return flowable
                .flatMap((Function<Throwable, Publisher<Long>>) throwable -> shouldSuppressError(throwable)
                        ? Flowable.timer(3000L, TimeUnit.MILLISECONDS) : Flowable.<Long>error(throwable));
    }

    private void onTransitionFinished(boolean visible) {
        onTransitionEnd(visible);
    }

    private static void ignoreCostInfo(OrderPreliminaryInfo costInfo) throws Exception {
        // This method is intentionally empty
    }

    private void updateOrderUi() {
        OrderManager.getInstance().clearOrderNotification();
        OrderManager.getInstance().clearOrderRecord();
        OrderManager.getInstance().clearOrderFees();

        if (orderContentView.getAnimatingState() != ContainerState.STATUS &&
                orderContentView.getAnimatingState() != ContainerState.MAXIMIZED
                        && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                        && crewListView.getDisplayState() != AccelerationView.DisplayState.VISIBLE
                        && !orderContentView.isDetailEdit() && !orderContentView.isEditActive()) {
            // The status panel animates in only when no status, maximized, chat, cancel reason or
            // edit view is already showing, so an open view is not covered by it.
            animateStatusIn(createAnimationParams(null), () -> refreshCrewAvailability());
        }

        if (orderControlView != null) {
            orderControlView.showCancelAndChat(isStateChanged());
        }

        if (OrderManager.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateMessageCount(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        showOrderUpdating();

        // An auction order's offers, until a crew is assigned: the drivers list is shown, then
        // refreshed on each update with the change-bid button (showCancelAndChat hid it).
        Order auctionOrder = OrderManager.getInstance().getCurrentOrder();
        if (auctionOrder != null && auctionOrder.isAuction() && auctionOrder.getActiveBid() == null) {
            if (auctionDriversView.isAttachedToWindow()) {
                auctionDriversView.onReadyToShow();
                updateAuctionResult();
            } else {
                orderControlView.applyBottomMinimumHeight();
                animateAuctionExpand(createAnimationParams(null), () -> showExpandedCrew());
            }
        }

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
        if (OrderManager.getInstance().getOrderPreviewTime() == -1L) {
            OrderManager.getInstance().setOrderTimeLimit(System.currentTimeMillis());
        }
    }

    private void scheduleEnableDriverCall() {
        // The driver call is enabled again 10 seconds after this is scheduled.
        Disposable subscription = Completable.timer(10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onDriverCallTimeout());

        disposables.add(subscription);
    }

    private void createChatView() {
        chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    private void showSelectCrewScreen(AnimationUtils3.AnimationCallback callback) {
        if (orderControlView != null) {
            orderControlView.setAlpha(1f);
        }
        if (orderContentView != null) {
            orderContentView.setAlpha(1f);
        }

        if (secondBottomContainer != null && orderControlView != null) {
            attachViewToGroup(secondBottomContainer, orderControlView);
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
            attachViewToGroup(mainContainer, orderContentView);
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
                    height = getOrderPanelHeight();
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
            callback.onAnimationEnd();
        }
    }

    /** The card check runs after the order is created; the created order's response is passed on. */
    private Single<OrderForCreatingResponse> checkCardThenPass(PaymentManager paymentManager, OrderForCreatingResponse response) throws Exception {
        return Single.wrap((SingleSource<?>) handleOrderCardCheck(paymentManager, response)).map(checked -> response);
    }

    private SingleSource handleOrderCardCheck(PaymentManager paymentManager, OrderForCreatingResponse response) throws Exception {
        return paymentManager.checkCardOrCashless()
                .retryWhen(errors -> wrapWithTimeout(errors))
                .subscribeOn(Schedulers.io());
    }

    private void maximizeOrderContent() {
        hideDetailsAnimated();
        orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);

        resetCrewView();
        attachViewToGroup(mainContainer, backgroundView);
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
        disposeTimer();
        subscribeToOrderPolling();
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
            orderControlView.clearMinimumHeight();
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

        if (OrderManager.getInstance().isOrderNeedsCheck()) {
            showPenaltySnackbar();
        }

        if (OrderManager.getInstance().isOrderUpdatable()) {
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
        Order order = OrderManager.getInstance().getCurrentOrder();
        // An empty string stands for "no current order", so callers cannot tell it apart from an
        // order whose state is empty.
        return order != null ? order.getState() : "";
    }

    /** Cancels the scheduled order poll (the order is gone on the server). */
    private void stopTracking() {
        if (pollingDisposable != null) {
            pollingDisposable.dispose();
        }
    }

    /** Leaves to the main screen when the client has no orders left. */
    private void closeIfNoOrders() {
        if (!OrderManager.getInstance().hasAnyOrders()) {
            leaveToMainScreen();
        }
    }

    private void subscribeToOrderPolling() {
        // Polls once, one second after scheduling; onOrderCostResult starts it again after every
        // cost result. The handle is kept so it can be cancelled separately.
        pollingDisposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> requestCrewsUpdate());

        disposables.add(pollingDisposable);
    }

    private void subscribeToPushState() {
        Disposable subscription = PushNotificationHandler.getInstance()
                .getLoadingSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loading -> setContainerEnabled(loading), DebugLogger.getInstance()::logException);

        disposables.add(subscription);
    }

    private void showAccelerationView() {
        if (accelerationView != null) {
            attachViewToGroup(mainContainer, accelerationView);
            accelerationView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
            accelerationView.ensureLoaded();
            accelerationView.onReadyToShow();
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

    private void onOrderCostResult(Order2.ValueHolder result) throws Exception {
        if (result.number == 0) {
            if (isEditViewOpen()) {
                mainMenuView.onReadyToShow();
            }
            onCancelRequested();
        } else {
            DebugLogger.getInstance().logException(new Exception("error code " + result.number));
        }
        // Polling restarts whether the result code was success or failure.
        subscribeToOrderPolling();
    }

    @Override
    public void onClientInside() {
        if (OrderManager.getInstance().isOrderLocked()) {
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
                    collapseOrderContent(() -> restoreNormalState());
                } else if (backgroundView != null && backgroundView.isAuctionStartable() && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
                    orderControlView.applyBottomMinimumHeight();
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
                .setOnClickListener(view -> requestCurrentLocation());
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active,
                R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.current_location_button_image))
                .setImageDrawable(drawable);
    }

    private void onOrderCostError(Throwable throwable) throws Exception {
        // A cost that is no longer available and a general cost failure lead to different dialogs;
        // any other error only re-enables confirm and clears the pending flag.
        if (throwable instanceof OrderPreliminaryCostApi.PreliminaryCostUnavailableException) {
            showOrderCostChangedDialog();
        } else if (throwable instanceof OrderPreliminaryCostApi.PreliminaryCostException) {
            showCreateOrderDataErrorDialog();
        }
        enableConfirm();
        crewStatusPending = false;
        DebugLogger.getInstance().logException(throwable);
    }

    private void onOrderCreated(OrderForCreatingResponse response) {
        // A refused order was answered by onOrderResponse; the screen stays with its dialog.
        if (!response.isOrderCreated()) return;
        OrderManager.getInstance().setCrewInfo(null);
        crewButtonsView.setConfirmVisible(false);
        resetOrderState();
        // For buses the crew cache is turned off before the crew is applied, and only then does
        // the route screen open and this activity finish.
        if (CrewManager.getInstance().isBusesCrew()) {
            CrewManager.getInstance().setCacheEnabled(false);
            CrewManager.getInstance().applyCrew();
            MainActivity.startWithRoute(this, response.data.getRouteInfo());
            finish();
            return;
        }
        // Any other order becomes the followed one, which this screen's polling follows from here.
        disposables.add(OrderManager.getInstance().requestOrderState(response.getOrderId()).map(OrderManager.getInstance()::applyOrderState)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(order -> handleOrderUpdate(OrderManager.getInstance(), order), error -> onOrderStateError(null, error)));
    }

    private static DriverTrack setPendingOrderTariff(OrderManager orderProvider, DriverTrack tariff) throws Exception {
        // The tariff is returned unchanged even when there is no pending order to store it on.
        Order2 order = orderProvider.getPendingOrder();
        if (order != null) {
            order.setTariff(tariff);
            orderProvider.setPendingOrder(order);
        }
        return tariff;
    }

    private void resetOrderAndUi() {
        hideDetailsAnimated();
        if (chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            hideChatAndRestore();
        }

        OrderManager.getInstance().updateOrderTimestamp();
        RequirementsManager.getInstance().clearCache();
        OrderManager.getInstance().clearOrderNotification();
        OrderManager.getInstance().clearOrderRecord();
        OrderManager.getInstance().clearOrderFees();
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
            mapView.setInitialized();
            mapView.onResumeMap();
        }

        if (!isCrewSynced) {
            attachBottomControls();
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
        addressView = mapChatView;
        addressView2 = mapChatView;
    }

    private void clearPinContainer() {
        if (secondBottomContainer != null) {
            secondBottomContainer.removeAllViews();
            secondBottomContainer.setVisibility(View.VISIBLE);
        }
    }

    private static SingleSource fetchGpayByToken(String orderId, GpayTransaction details) throws Exception {
        return PaymentManager.getInstance().fetchPaymentOptionsAsync(orderId);
    }

    private void onRequirementsReceived(OrderForCreatingResponse result) {
        OrderManager.getInstance().onRequirementsLoaded(result);
        OrderDraft draft = OrderManager.getInstance().getRequestState();
        // Automatic crew selection is turned off before the loaded draft is handed on.
        OrderManager.getInstance().setAutoSelectCrew(false);
        onOrderCrewLoaded(new OrderCreationData(result));
    }

    private static SingleSource loadOrderCost(OrderManager orderProvider, DriverTrack tariff) throws Exception {
        return orderProvider.loadOrderCost();
    }
// ------------------------------------------------------------------------
// Static Fields
// ------------------------------------------------------------------------
	private static boolean bottomBarLocked;
	private boolean sideMenuEnabled;
	private boolean isStartedFromPush;
	private boolean isOrderEditable;
	private boolean chatMode;
	private ViewGroup bottomContainer2;
	private MapChatView addressView2;
	/**
	 * Subscriptions started by this screen are added here, so they can all be released together.
	 */
	private final CompositeDisposable disposables7 = new CompositeDisposable();

// ------------------------------------------------------------------------
// Private Methods
// ------------------------------------------------------------------------

	private void animateShowOrderContent(OrderAnimationHolder params, AnimationUtils3.AnimationCallback callback) {
		accelerationView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
		showTransparentBackground();

		Queue<AnimationStep> fadeQueue = complexAnimator.buildFadeQueue(params, true, null);

		Queue<AnimationStep> orderContentShow = complexAnimator
				.buildQueue(params, ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND, this::onAccelerateExpandStart, this::onAccelerateExpandEnd);

		// The content queue and the fade queue go to the dispatcher together. The callback is
		// handed over as it stands, with no wrapping.
		animationQueueRunner.start(orderContentShow, fadeQueue, callback);
	}

	private void startCrewAutoSearch(AnimationUtils3.AnimationCallback callback) {
		orderControlView.clearMinimumHeight();
		orderControlView.setAuctionText();
		setRootBackgroundWhite();
		// The callback runs only after the crew panel has finished expanding, not when the search
		// starts.
		expandCrew(createAnimationParams(null), callback);
	}

	private void initCancelView() {
		crewListView = new OrderCancelReasonView(this);
		crewListView.setViewCloseListener(this);
		crewListView.setListener(this);
		cancelReasonView = crewListView;
	}

	private void attachBottomControls() {
		attachViewToGroup(bottomContainer2, orderControlView);
	}

	private SingleSource loadPaymentCost(final PaymentRecord paymentRecord) throws Exception {
		return getPreliminaryInfo();
	}

	/**
	 * The crew info is cleared before the main screen opens, so it does not start with a stale
	 * selection.
	 */
	private void leaveToMainScreen() {
		OrderManager.getInstance().setCrewInfo(null);
		runFirstCallback();

		// revert to normal crew selection and update available buses in background
		if (CrewManager.getInstance().isBusesCrew()) {
			CrewManager.getInstance().setCacheEnabled(false);
			CrewManager.getInstance().applyCrew();
		}

		MainActivity.startFromShortcut(this);
		// finish() comes after the start call, so there is always a screen to return to.
		finish();
	}

	private void handleOrderStateResult(OrderManager orderState, boolean shouldResetTariffs, Order2.ValueHolder stateText) throws Exception {
		// Pre-ordering is cleared first on every path, so an error result cannot leave the order
		// stuck in pre-order.
		orderState.setPreOrdering(false);

		int state = stateText.number;

		// Order2.lastId marks the success path. It resets payment options, the order list,
		// acceleration flags and the route, then falls through to the shared resubscribe and reset
		// code below.
		if (state == 0) {
			PaymentManager.getInstance().clearPaymentOptions();
			isMapReady = true;

			OrderListManager.getInstance().clearOrders();

			if (shouldResetTariffs) {
				orderState.setTariffs(null);
			}

			isOrderEditable = true;
			chatMode = true;

			accelerationView.clearAcceleratingFlag();
			accelerationView.setListenOrderStateUpdate(true);
			accelerationView.enableAccelerateButton();
			accelerationView.resetAcceleratedState();

			orderContentView.updateByCurrentOrderState();

			// The route and map are refreshed only when a map exists and the manager allows a
			// route.
			if (mapView != null && orderState.isRouteAllowed()) {
				orderState.applyPendingPickup();
				mapView.onResumeMap();
			}
		} else if (state == Order2.DEFAULT_VALUE) {
			final OrderDraft draft = orderState.getRequestState();
			// A null draft counts as "cannot create". The dialog then gets no positive action that
			// does anything.
			boolean canCreateOrder = draft != null && draft.getCanCreateOrder();

			showAttributeValueErrorDialog(stateText.text, canCreateOrder, true, new AttributeErrorDialog.AttributeErrorListener() {
				@Override
				public void showError(int errorMessage) {
					showMessage(errorMessage);
				}

				@Override
				public void onPositiveClicked() {
					// The draft is checked again when the button is pressed, because its flag may
					// have changed while the dialog was open.
					if (draft != null && draft.getCanCreateOrder()) {
						Order2 pendingOrder = orderState.getPendingOrder();
						if (pendingOrder != null) {
							// Custom validation is turned off before the order is resubmitted, so
							// the same attribute check does not stop it a second time.
							pendingOrder.setNeedCustomValidate(false);
							OrderManager.getInstance().setPendingOrder(pendingOrder);
							onAccelerated();
						}
					}
				}

				@Override
				public void onNegativeClicked() {
					Order2 order = orderState.getPendingOrder();
					if (order != null) {
						CrewType crewType = order.getCrewType();
						RequirementsManager.getInstance().clearCrewRequirements(crewType);
					}
					subscribeToCrewUpdates();
					orderContentView.setOrderUpdatedNow(false);
					resetOrderAndUi();
					orderContentView.setProgressVisible(false);
					orderContentView.setOrderUpdatedNow(false);
				}
			});

			return;
		} else {
			// Any other result code counts as a failed update. Only an error is shown before the
			// shared tail runs.
			showUpdateOrderError();
		}
		// Shared tail for the success and generic-error paths. It resumes crew updates, refreshes
		// state, resets the views and releases orderUpdating.
		subscribeToCrewUpdates();
		refreshOrderState();
		orderContentView.setOrderUpdatedNow(false);
		resetOrderAndUi();
		orderUpdating = false;
	}

	private AnimationUtils3.AnimationCallback createOnCompleteCallback() {
		return this::scheduleOrderRefresh;
	}

	private void refreshOrderViews() {
		if (orderContentView != null) {
			orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
			orderContentView.showDetailAfterClose();
			orderContentView.onReadyToShow();
		}
		if (orderControlView != null) {
			attachViewById(R.id.select_crew_activity_bottom_container, orderControlView);
			Order order = OrderManager.getInstance().getCurrentOrder();
			// A missing order is treated as id 0, meaning no order exists yet on the server.
			long orderId = order != null ? order.getId() : 0;
			updateCurrentState(orderId != 0 ? CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER : CrewState.AUTO_SEARCH);
			handleOrderState();
		}

		// Order updates are subscribed only when an order exists and the previous state was not
		// plain AUTO_SEARCH.
		if (OrderManager.getInstance().getCurrentOrder() != null && previousOrderState != CrewState.AUTO_SEARCH)
			subscribeOrders();

		if (mapView != null) {
			// While the chat is visible or a suggestion is pending, the ripple layer is only
			// remembered in markersType, to be applied later. Otherwise it is applied now and map
			// interaction is locked.
			if (chatView.getDisplayState() != AccelerationView.DisplayState.HIDDEN || orderContentView.isSuggestedPending()) {
				markersType = MapLayer.RIPPLE_ANIMATION;
			} else {
				mapView.setMarkersDisplayingType(MapLayer.RIPPLE_ANIMATION);
				mapLayer.setMapUserInteractionEnabled(false);
				mapLayer.setLongPressable(false);
				mapView.onResumeMap();
			}
		}
	}

	private void setControlsState(CrewState state) {
		updateCurrentState(state);
		handleOrderState();
		if (orderControlView != null) {
			orderControlView.hideButtonsSilently();
		}
	}

	private void showStatusView() {
		bottomBar.setVisibility(View.VISIBLE);
		bottomBar.setAlpha(1.0f);
	}

	private void resetControlView() throws Exception {
		if (orderControlView != null) {
			orderControlView.clearOrderHistory();
			orderControlView.hideClientComing(true);

			// Queue slot 0 is dropped together with the client-coming notice.
			PushNotificationHandler.getInstance().removeFromQueue(0);
		}
	}

	private static void noOp() throws Exception {
	}

	private void onOrderUpdateError(final Throwable throwable) throws Exception {
		OrderManager.getInstance().setPreOrdering(false);

		orderContentView.setProgressVisible(false);
		accelerationView.enableAccelerateButton();
		accelerationView.onAccelerationFailed(throwable);
		// Unlike the success path, this marks the order as updated now, even though the request
		// failed.
		orderContentView.setOrderUpdatedNow(true);

		showUpdateOrderError();

		subscribeToCrewUpdates();
		// The error is logged only after the UI has been restored, so a logging failure cannot
		// leave the views stuck updating.
		DebugLogger.getInstance().logException(throwable);
		resetOrderAndUi();
		// orderUpdating is cleared last, after the views have been reset.
		orderUpdating = false;
	}

	private void resetMapState() {
		disableMapInteraction();
		subscribeToCrewUpdates();
		hideOrderStatus();
	}

	private void animateSelectState(OrderAnimationHolder params, AnimationUtils3.AnimationCallback callback) {
		// Does nothing when the content view is missing or already animating into SELECTION. This
		// avoids running the same transition twice.
		if (orderContentView == null || orderContentView.getAnimatingState() == ContainerState.SELECTION) {
			return;
		}

		// The map stays locked while the select animation runs. finishStatusAnimation then
		// receives the caller's callback.
		mapLayer.setMapUserInteractionEnabled(false);

		Queue<AnimationStep> fadeOut = complexAnimator
				.buildFadeQueue(params, false, this::hideTransparentBackground);

		Queue<AnimationStep> selectAnim = complexAnimator
				.buildQueue(params, ComplexAnimatorController.Animation.SELECT);

		animationQueueRunner.start(selectAnim, fadeOut, () -> finishStatusAnimation(callback));
	}

	private void disableMapInteraction() {
		if (mapView != null) {
			mapLayer.setMapUserInteractionEnabled(false);
			mapLayer.setLongPressable(false);
		}
		// Crew markers have to be loaded again after this.
		crewListLoaded = false;
	}

	private void refreshCrewAvailability() {
		if (isStartedFromPush) {
			isStartedFromPush = false;
		}

		if (orderContentView != null) {
			orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
			orderContentView.onReadyToShow();
		}

		if (orderControlView != null) {
			boolean isOrderLocked = OrderManager.getInstance().isOrderLocked();
			Order order = OrderManager.getInstance().getCurrentOrder();
			long orderId = order != null ? order.getId() : 0;

			if (orderId != 0) {
				updateCurrentState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);

				// For existing orders, a cancel-only control is shown unless the server state is
				// one of the listed assigned or queued states. A null state shows nothing either.
				if (order.getState() != null
						&& !order.getState().equals("crew_assigned")
						&& !order.getState().equals("moving_to_source_address")
						&& !order.getState().equals("crew_at_place")
						&& !order.getState().equals("in_queue")) {
					orderControlView.showCancelOnlyState(isCrewAssigned(), isOrderLocked);
				}

				if (OrderManager.getInstance().getOrderDraft() != null)
					OrderManager.getInstance().getOrderDraft().setPendingConfirm(false);
			} else {
				updateCurrentState(CrewState.CHECKING_CREW_AVAILABILITY);
				orderControlView.showCancelOnlyState(isCrewAssigned(), isOrderLocked);

				if (OrderManager.getInstance().getOrderDraft() != null)
					OrderManager.getInstance().getOrderDraft().setPendingConfirm(false);
			}

			// The markers are shown before the control view is attached to the bottom container.
			showAvailableCrewMarkers();
			attachViewById(R.id.select_crew_activity_bottom_container, orderControlView);
		}

		if (mapView != null) {
			if (isNothingVisible()) {
				// Bottom padding is applied only when no panel is visible. The padding is the
				// summed container heights, which keeps the map centre clear of the panel.
				mapView.setBottomPadding(sumContainerHeights());
			}
			mapView.onResumeMap();
		}
	}

	private void hidePin() {
		if (pinView != null) {
			pinView.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
			pinView.hideAddress(false);
			pinView.setVisibility(View.GONE);
		}
	}

	private void showCancelView() {
		if (crewListView != null) {
			attachViewToGroup(mainContainer, crewListView);
			crewListView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
			crewListView.onReadyToShow();
			crewListView.setVisibility(View.VISIBLE);
			crewListView.setAlpha(1.0f);
		}
	}

	private static void logError2(final Throwable throwable) throws Exception {
		DebugLogger.getInstance().logException(throwable);
	}

	private void onPreliminaryInfo(final OrderPreliminaryInfo info) throws Exception {
		closeOrder();
	}

	private void finishOrderUpdate() throws Exception {
		PaymentManager.getInstance().clearOptions();
		orderContentView.resetPaymentOptionsFlags();
		orderContentView.setProgressVisible(false);
		orderContentView.setOrderUpdatedNow(false);
		subscribeToCrewUpdates();
	}

	private void animateStatusIn(OrderAnimationHolder params, AnimationUtils3.AnimationCallback callback) {
		// Does nothing when the content view is missing or already in STATUS.
		if (orderContentView == null || orderContentView.getAnimatingState() == ContainerState.STATUS) {
			return;
		}

		Queue<AnimationStep> fadeIn;
		// A fade is built only while the bottom bar is on screen. Otherwise an empty queue keeps
		// the dispatch call's shape the same.
		if (bottomBar.getVisibility() != View.GONE) {

			fadeIn = complexAnimator
					.buildFadeQueue(params, false, this::hideDimView);
		} else {
			fadeIn = new ArrayDeque<>();
		}

		Queue<AnimationStep> statusIn = complexAnimator
				.buildQueue(params, ComplexAnimatorController.Animation.STATUS, this::showTextInfo);

		animationQueueRunner.start(statusIn, fadeIn, () -> showStatusContent(callback));
	}

	private void finishStatusAnimation(AnimationUtils3.AnimationCallback callback) {
		orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
		mapLayer.setMapUserInteractionEnabled(true);
		if (callback != null) {
			callback.onAnimationEnd();
		}
	}

	private void showStatusContent(AnimationUtils3.AnimationCallback callback) {
		orderContentView.setAnimatingContainerState(ContainerState.STATUS);
		if (callback != null) {
			callback.onAnimationEnd();
		}
	}

	private void refreshCrewStatusView() {
		// Marks the crew status as pending before any view work.
		crewStatusPending = true;
		if (isStartedFromPush) {
			// Crew-selection analytics are logged once for a push-started screen, and the flag is
			// then cleared.
			Analytics.getInstance().logCarSelected();
			logCrewSelectOnMap();
			isStartedFromPush = false;
		}

		if (orderContentView != null) {
			orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
			orderContentView.onReadyToShow();
		}

		if (orderControlView != null) {
			final boolean isOrderLocked = OrderManager.getInstance().isOrderLocked();
			Order order = OrderManager.getInstance().getCurrentOrder();
			long orderId = order != null ? order.getId() : 0;

			if (orderId != 0) {
				updateCurrentState(CrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);

				if (order.getState() != null
						&& !order.getState().equals("crew_assigned")
						&& !order.getState().equals("moving_to_source_address")
						&& !order.getState().equals("crew_at_place")
						&& !order.getState().equals("in_queue")) {
					orderControlView.showCancelOnlyState(isCrewAssigned(), isOrderLocked);
				}

				if (OrderManager.getInstance().getOrderDraft() != null)
					OrderManager.getInstance().getOrderDraft().setPendingConfirm(false);

				// An existing order keeps polling crews. A new one loads order data instead.
				startCrewsPolling();
			} else {
				updateCurrentState(CrewState.CHECKING_CREW_AVAILABILITY);
				orderControlView.showCancelOnlyState(isCrewAssigned(), isOrderLocked);

				if (OrderManager.getInstance().getOrderDraft() != null)
					OrderManager.getInstance().getOrderDraft().setPendingConfirm(false);

				loadOrderData();
			}

			showAvailableCrewMarkers();
			attachViewById(R.id.select_crew_activity_bottom_container, orderControlView);
		}
		if (mapView != null) {
			mapView.onResumeMap();
		}
	}

	// Shows the placeholder matching the order mode and the order's state
	private void updatePlaceholders() {
		OrderManager orderManager = OrderManager.getInstance();
		OrderDraft draft = orderManager.getOrderDraft();
		Order order = orderManager.getCurrentOrder();
		// The draft is read without a null check in both creation modes, so it must exist there.
		// When restoring, an absent order means no placeholder.
		if (orderMode == OrderMode.RESTORING_EXISTING_ORDER) {
			if (order == null) return;

			if (order.getActiveBid() != null) {
				orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.ORDER_STATE);
			} else if (order.isPreorder()) {
				orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.PRE_ORDER);
			} else {
				// The restore path shows AUTO_SEARCH only for the "new" state. Other states keep
				// whatever placeholder is already shown.
				if (order.getState() != null && order.getState().equals("new")) {
					orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
				}
			}
		} else if (orderMode == OrderMode.CREATING_NEW_ORDER) {
			if (!draft.isInactive()) {
				orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
			} else {
				orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.PRE_ORDER);
			}
		} else if (orderMode == OrderMode.CREATING_AUTO_SEARCH_ORDER) {
			if (!draft.isInactive()) {
				orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.AUTO_SEARCH);
			} else {
				orderContentView.showPlaceholder(OrderContentView.PlaceHoldersType.PRE_ORDER);
			}
		}
	}

	private void hideContentViews() {
		if (orderContentView != null) {
			orderContentView.setVisibility(View.GONE);
			// Alpha is reset to 1 while the view is hidden, so a later show does not stay
			// transparent after an aborted fade.
			orderContentView.setAlpha(1.0f);
		}
		if (bottomContainer2 != null) {
			bottomContainer2.setVisibility(View.GONE);
		}
		if (orderControlView != null) {
			orderControlView.setAlpha(1.0f);
		}
	}

	private void hidePrimaryContainer() {
		bottomContainer2.setVisibility(View.GONE);
	}

	private void onErrorReset(final Throwable throwable) throws Exception {
		DebugLogger.getInstance().logException(throwable);
		closeOrder();
	}

	private void onCancelError(final Throwable e) {
		orderContentView.setProgressVisible(false);
		orderContentView.setOrderUpdatedNow(false);
		String msg = e.getMessage();
		// Error code 122, parsed from the message, shows the insufficient-funds dialog. Other
		// errors reach the card-limit branch, and an error matching neither shows the update
		// error.
		if (msg != null && !msg.isEmpty() && MathUtils.parseErrorCode(msg) == 122) {
			showInsufficientFundsDialog(false, isClientInfoRestricted(), true, createFundsListener());
			DebugLogger.getInstance().logException(e);
			subscribeToCrewUpdates();
		} else if (PaymentManager.getInstance().isCardLimitError(e)) {
			showViewMessageById(rootContainer, R.string.dialog_about_unable_to_cancel_order_title, false);
			DebugLogger.getInstance().logException(e);
			subscribeToCrewUpdates();
		} else {
			DebugLogger.getInstance().logException(e);
			showUpdateOrderError();
			subscribeToCrewUpdates();
		}
	}

	private void finishOrderCompletely() {
		hideDetailsAnimated();
		OrderManager.getInstance().updateOrderTimestamp();
		RequirementsManager.getInstance().clearCache();
		OrderManager.getInstance().clearOrderNotification();
		OrderManager.getInstance().clearOrderRecord();
		OrderManager.getInstance().clearOrderFees();
		// The pending disposable is cancelled before the finish screen opens, so no late result
		// can update this screen.
		cancelPendingDisposable();
		if (orderContentView != null) {
			orderContentView.setOrderState(null);
		}
		PaymentManager.getInstance().clearPaymentOptions();
		FinishOrderActivity.startReadyToProcess(this);
		runFirstCallback();
		// hideOrderStatus still runs after finish(), because finish only schedules the activity's
		// teardown.
		finish();
		hideOrderStatus();
	}

	private void dispatchMapTouch(MotionEvent event) {
		bottomContainer.dispatchTouchEvent(event);
	}

	private void onTransitionEnd(boolean hiding) {
		// Ends a bottom-sheet transition. It returns early when the views have not been built yet.
		if (mainContainer == null || bottomSheet == null) {
			return;
		}

		// Cancel reasons are cleared only when the panel is reopened, not when it hides.
		if (!hiding && crewListView != null) {
			crewListView.resetReasons();
		}

		// The driver list, when an auction can start, takes priority over the order content in the
		// main container.
		if (backgroundView != null && backgroundView.isAuctionStartable()) {
			resetCrewView();
			replaceViewInGroup(mainContainer, backgroundView);
			logDriverListOpened();
		} else {
			if (orderContentView != null) {
				replaceViewInGroup(mainContainer, orderContentView);
			}
		}

		if (!isOrderPending()) {
			refreshOrderViews();
		}

		if (accelerationView != null) {
			accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
		}

		if (crewListView != null) {
			crewListView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
		}

		setSoftInputAdjustResize();
		// The animating flag is cleared before any listener runs, so a listener can start a new
		// transition.
		animating = false;

		if (hiding) {
			AccelerationView.UpdateListener updateListener = createCancelUpdateListener();
			if (updateListener != null) {
				updateListener.onUpdate();
			}
		} else if (containerExpanded) {
			if (orderContentView != null) {
				orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
				AnimationUtils.setHeight(mainContainer, computeBottomPanelHeight());

				// A cancelled or unfinished order opens the detail view, in edit mode only when
				// the sheet is at the bottom. A finished order shows the crew list.
				if (OrderManager.getInstance().isOrderCancelled() || !isOrderFinished()) {
					boolean atBottom = bottomSheet.getState() == BottomSheet.State.BOTTOM;
					if (atBottom) {
						orderContentView.setDetailEdit();
					}
					orderContentView.restoreEditView(atBottom);
					logOrderEditEvent();
				} else {
					orderContentView.showCrewList();
				}
				orderContentView.updateByCurrentOrderState();
			}

			if (bottomBar != null) {
				bottomBar.setVisibility(View.VISIBLE);
				bottomBar.setAlpha(1.0f);
			}
			// containerExpanded is a one-shot request and is consumed here.
			containerExpanded = false;
		} else {
			if (orderContentView != null) {
				orderContentView.setAnimatingContainerState(ContainerState.STATUS);
				orderContentView.setVisibility(View.VISIBLE);
				orderContentView.setAlpha(1.0f);

				AnimationUtils.show(orderContentView);
				orderContentView.updateByCurrentOrderState();
			}
		}
	}

	private void subscribeOrderState() {
		Disposable orderStateSubscription = PushNotificationHandler.getInstance().getRefreshSubject()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::onPriceRequestDone, DebugLogger.getInstance()::logException);

		disposables7.add(orderStateSubscription);
	}

	private void handleCancelState() {
		// Canceling auto-search restores the order. Canceling the availability check resets the
		// order and exits. Any other state cancels the order.
		switch (crewListView.getCancelState()) {
			case AUTO_SEARCH_CANCELED:
				restoreOrderState();
				break;
			case CHECKING_CREW_AVAILABILITY_CANCELED:
				resetOrderAndExit();
				break;
			default:
				cancelOrderFlow();
				break;
		}
	}

	private void resetBackgroundAfterAnimation() {
		container.setVisibility(View.GONE);
		orderContentView.setBackgroundResource(R.drawable.crew_group_detail_info_background);
		mainContainer.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
		// The crew view is reset 500 ms later, which lets the background change settle first.
		new Handler().postDelayed(this::resetCrewView, 500L);
	}

	private void handleStatusResult(Boolean shouldShowTracking) throws Exception {
		// A null result hides the order crews, true switches tracking on, and false does nothing.
		if (shouldShowTracking == null) {
			hideOrderCrews();
		} else if (shouldShowTracking) {
			cancelPendingDisposable();
			toggleTracking();
			subscribeToCrewUpdates();
			handleOrderState();
		}
	}

	private void handleIntentData(Intent intent) {
		if (intent == null) {
			return;
		}

		Uri data = intent.getData();
		if (data == null) {
			return;
		}

		Disposable orderRequestDisposable = OrderManager.getInstance().parseDeepLinkAsync(data)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::setOrderContentText, DebugLogger.getInstance()::logException);

		disposables7.add(orderRequestDisposable);
	}

	private void updateChatVisibility() {
		// Chat opens on a locked bottom bar or a chat push. The push data is cleared first, so the
		// same message cannot open it again.
		if (bottomBarLocked || PushNotificationHandler.getInstance().isChatMessage()) {
			if (OrderManager.getInstance().isChatAvailable()) {
				if (chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE && canShowChat()) {
					PushNotificationHandler.getInstance().setData(null);
					onLayoutReady();
					onChatOpen();
					return;
				}
			}
		}

		// The chat closes only when the bottom bar is not locked.
		if (!bottomBarLocked && chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
			hideChatAndRestore();
		}
	}

	private Flowable<OrderPreliminaryInfo> getPreliminaryInfoObservable() {
		// isOrderEditable is a one-shot flag. The first call after it is set recalculates on the
		// server, and later calls reuse the cached info, or an empty one when none is cached.
		if (isOrderEditable) {
			isOrderEditable = false;
			OrderManager orderManager = OrderManager.getInstance();
			Flowable<OrderPreliminaryInfo> value = orderManager.calcPreliminaryInfoAsync(orderManager.getPendingOrder()).toFlowable();

			return value;
		}

		return OrderManager.getInstance().getPreliminaryInfoValue() != null
				? Flowable.just(OrderManager.getInstance().getPreliminaryInfoValue())
				: Flowable.just(new OrderPreliminaryInfo());
	}

	private void finishCollapse() {
		if (orderContentView != null) {
			orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
			orderContentView.showInfoText();
		}

		animating = false;

		if (crewButtonsView != null) {
			crewButtonsView.setConfirmVisible(false);
		}

		// Map interaction comes back only when the collapse is complete.
		if (mapLayer != null) {
			mapLayer.setMapUserInteractionEnabled(true);
		}

		animateOrderPanel();
		if (orderControlView != null) {
			orderControlView.hideFlapView();
		}

	}
	private        View                          transparentBackground;
	private        TextView                      ordersCountView;
	private        View                          findLocationButton;
	private        View                          penaltyBackground;
	private        TextView                      penaltyHeader;
	private        TextView                      penaltyMessage;
	private        TextView                      penaltyAction;
	private Disposable auxiliaryDisposable;
	private        boolean                                             stateRestored;
	private Handler mainHandler;
	private ViewGroup                                                  draggableContainer;
	private        boolean                                             chatOpened;
	private        SwipeGestureDetector.SwipeDirection                 lastSwipeDirection;

	private void initFundsFillingViews()
	{
		footerOverlayView = findViewById(R.id.funds_filling_shadow);
		footerOverlayView.setBackgroundColor(ContextCompat.getColor(this, R.color.black65));
		progressBar = findViewById(R.id.funds_filling_transfer_progress);
		statusTextView = findViewById(R.id.funds_filling_transfer_progress_msg);
		statusTextView.setText(R.string.auction_wait_msg);
		int size = (int) getResources().getDimension(R.dimen.semi_extra_large_text_size);
		statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	private void showMaximizedOrderState() {
		transparentBackground.setVisibility(View.GONE);
		hideDetailsAnimated();
		orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
		resetCrewView();
		attachViewToGroup(mainContainer, auctionDriversView);
		logDriverListOpened();
		if (orderControlView != null) {
			orderControlView.showAuctionResult(isStateChanged());
		}
	}

	private void hideMapView()
	{
		if(mapView != null)
		{
			mapView.setMapVisible(false);
		}
	}

	/**
	 * The current state is moved to previousState before being replaced, so callers can compare
	 * the two after each update.
	 */
	private void updateCurrentState(CrewState next)
	{
		previousState = currentState;
		currentState = next;
		// The merged pieces read the same pair under other names.
		previousOrderState = previousCrewState = previousState;
		currentCrewState = currentState;
	}

	/**
	 * The badge colors are only reset when a subscription was active, so calling this twice does
	 * nothing the second time.
	 */
	private void resetOrdersCountBadge()
	{
		if(msgCountDisposable != null)
		{
			msgCountDisposable.dispose();
			msgCountDisposable = null;
			int color = ContextCompat.getColor(this, R.color.white);
			orderControlView.getMsgCount().setTextColor(color);
			orderControlView.getMsgCount().setBackgroundResource(R.drawable.requirements_count_background);
		}
	}

	/**
	 * Runs the pending failure callback at most once: the reference is cleared after it runs, and
	 * nothing happens if it was already collected.
	 */
	private void runSecondCallback()
	{
		if(failureCallbackRef != null)
		{
			BaseActivity.ActionCallback callback = failureCallbackRef.get();
			if(callback != null)
			{
				callback.execute();
				failureCallbackRef.clear();
			}
		}
	}

	private void createSwipeDetector() {
		swipeDetector = new SwipeGestureDetector(this) {
			@Override
			public void onSwipe(SwipeGestureDetector.SwipeDirection direction) {
				lastDirection = direction;
			}
		};
	}

	private void clearAddressForUpdatingOrder()
	{
		if(pinView.isCollapsed() && pinView.getAddressForUpdatingOrder() != null)
		{
			pinView.showAddress(null);
		}
	}

	private void restoreLayoutAfterTransition()
	{
		if(orderControlView != null)
		{
			orderControlView.setAlpha(1f);
		}
		if(orderContentView != null)
		{
			orderContentView.setAlpha(1f);
		}
		if(bottomContainer != null && orderControlView != null)
		{
			attachViewToGroup(bottomContainer, orderControlView);
		}
		if(drawerLayout != null)
		{
			drawerLayout.setDrawerLockMode(0);
		}
		if(orderControlView != null)
		{
			orderControlView.setVisibility(View.VISIBLE);
		}
		if(orderContentView != null)
		{
			orderContentView.setVisibility(View.VISIBLE);
		}
		// Both the side menu and the static bottom bar lock are released here, so any transition
		// that set them must end by calling this.
		sideMenuEnabled = true;
		bottomBarLocked = false;
		// The container is put back to STATUS only when no edit is in progress; otherwise the
		// editing state is kept.
		if(orderContentView != null && !orderContentView.isDetailEdit() && !orderContentView.isEditActive())
		{
			orderContentView.setAnimatingContainerState(ContainerState.STATUS);
		}
		if(mapView != null)
		{
			// Bottom padding is only recomputed when nothing else covers the map, so an open panel
			// keeps its own padding.
			if(isNothingVisible())
			{
				int height = getOrderPanelHeight();
				// A panel height under 100px is treated as not yet measured, and the map padding
				// falls back to the general panel height.
				if(height < 100)
				{
					height = getOrderPanelHeight();
				}
				mapView.setBottomPadding(height);
			}
			mapView.setMarkersDisplayingType(markersType);
			mapView.setAddressTypeToSelectByMoving(null);
			mapView.onResumeMap();
		}
	}

	private void showTransparentBackground() {
		transparentBackground.setAlpha(0f);
		transparentBackground.setVisibility(View.VISIBLE);
	}

	private int sumContainerHeights()
	{
		return AnimationUtils.getViewHeightWithMargins(mainContainer)
				+ AnimationUtils.getViewHeightWithMargins(bottomContainer)
				+ AnimationUtils.getViewHeightWithMargins(draggableContainer);
	}

	private void refreshMap()
	{
		if(mapView != null)
		{
			mapView.clearMapMarkers();
			mapView.cancelMapTimeout();
		}
	}

	private void initNewsAndVibrator()
	{
		if(PushNotificationHandler.getInstance().handleClientNews())
		{
			NewsActivity.start(this, true, -1, -1, false);
		}
		// Gets the system vibrator by its service name.
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		OrderManager.getInstance().prepare();
		VirtualServiceManager.getInstance().refresh();
	}

	private void findViews()
	{
		rootContainer = findViewById(R.id.select_crew_activity_root_view);
		draggableContainer = findViewById(R.id.draggable_container);
		mapContainer = findViewById(R.id.select_crew_activity_map_container);
		mapLayer = findViewById(R.id.select_crew_activity_map_touchable_layer);
		mainContainer = findViewById(R.id.select_crew_activity_main_container);
		mainContainer.setInterceptable(true);
		bottomContainer = findViewById(R.id.select_crew_activity_bottom_container);
		initCrewsChoice();
		pinView = findViewById(R.id.map_position_pin);
		findLocationButton = findViewById(R.id.find_current_location_button);
		tabLayout = findViewById(R.id.indicator);
		ordersButton = findViewById(R.id.orders_button);
		ordersCountView = findViewById(R.id.orders_count);
		ordersCountTextView = ordersCountView;
		confirmButton = ordersButton;
		transparentBackground = findViewById(R.id.transparent_black_background);
		dimView = transparentBackground;
		headerContainer = findViewById(R.id.select_crew_activity_header_container);
		controlsContainer = findViewById(R.id.select_crew_activity_controls_container);
		bottomContainer2 = findViewById(R.id.select_crew_activity_second_bottom_container);
		secondBottomContainer = bottomContainer2;
		bottomBar = findViewById(R.id.select_crew_activity_bottom_bar);
		footerButton = findViewById(R.id.universal_action_button);
		footerButton.setText(R.string.fragment_referral_code_checked_button);
		orderContentView = new OrderContentView(this);
		crewButtonsView = new CrewButtonsView(this);
		orderControlView = new OrderControlView(this);
		penaltyBackground = findViewById(R.id.penalty_background);
		penaltyHeader = findViewById(R.id.penalty_header);
		penaltyMessage = findViewById(R.id.penalty_msg);
		penaltyAction = findViewById(R.id.penalty_action);
		alertContainer = penaltyBackground;
		alertTitleView = penaltyHeader;
		alertMessageView = penaltyMessage;
		alertActionView = penaltyAction;
		rootLayout = rootContainer;
		bottomPanel = mainContainer;
		contentContainer = mainContainer;
		container = draggableContainer;
		overlayView = transparentBackground;
		editorContainer = findLocationButton;
	}

	private void onFooterClick(Runnable action, View source) {
		if (action != null) {
			action.run();
		}
		// The flag is set after the action runs, even when the action is null.
		actionTriggered = true;
	}

	private static void invokeCallback(OrderControlView.CompletionCallback callback) throws Exception
	{
		if(callback != null)
		{
			callback.onComplete();
		}
	}

	private void hideBottomViews()
	{
		if(orderContentView != null)
		{
			orderContentView.setVisibility(View.GONE);
		}
		if(bottomContainer != null)
		{
			bottomContainer.setVisibility(View.GONE);
		}
		// Alpha is reset on both panels, which assumes orderContentView is set whenever
		// orderControlView is.
		if(orderControlView != null)
		{
			orderControlView.setAlpha(1f);
			orderContentView.setAlpha(1f);
		}
	}

	private void setFooterPrice(double price, String oldPrice, String prefix)
	{
		footerButton.showPriceWithText(prefix + PaymentManager.getInstance().formatAmount(price),
				R.string.fragment_referral_code_checked_button,
				FooterButtonView.TextMode.DOUBLE_WORD);
		footerButton.setWithoutDiscountPrice(oldPrice);
	}

	private void setupKeyboardListener()
	{
		final View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			// Holds the last known keyboard state across layout callbacks so the margin is only
			// updated on a change.
			private boolean keyboardVisible;

			@Override
			public void onGlobalLayout()
			{
				// Keyboard tracking is only done while the cancel reason view is visible; at other
				// times layout changes are ignored.
				if(cancelReasonView != null && cancelReasonView.getDisplayState() == AccelerationView.DisplayState.VISIBLE)
				{
					DisplayMetrics displayMetrics = contentView.getResources().getDisplayMetrics();
					// The keyboard counts as open once at least 148dp of the window is covered.
					int minKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 148f, displayMetrics);
					Rect rect = new Rect();
					contentView.getWindowVisibleDisplayFrame(rect);
					// Keyboard height is the root view height minus the visible window frame, e.g.
					// a 2000px root with a 1200px visible frame gives 800px covered.
					int keyboardHeight = contentView.getRootView().getHeight() - (rect.bottom - rect.top);
					boolean visible = (keyboardHeight >= minKeyboardHeight);
					// Margin changes only when visibility flips, so repeated layout passes with
					// the keyboard steady do not reapply it.
					if(visible != keyboardVisible)
					{
						keyboardVisible = visible;
						// Only 85% of the covered height is used, then the medium margin is taken
						// off: 800px becomes 680px, minus the margin.
						keyboardHeight *= 0.85f;
						int margin = (int) getResources().getDimension(R.dimen.medium_margin);
						margin = keyboardHeight - margin;
						cancelReasonView.setMargin(visible ? margin : 0);
					}
				}
			}
		});
	}

	private void cancelPendingDisposable() {
		// Only disposes a subscription that is not yet disposed; an already-disposed one is kept
		// as it is.
		if (ordersSubscription != null && !ordersSubscription.isDisposed()) {
			ordersSubscription.dispose();
			ordersSubscription = null;
		}
	}

	/**
	 * Runs the pending activity callback at most once, clearing the reference after it executes.
	 */
	private void runFirstCallback() {
		if(activityCallback != null)
		{
			BaseActivity.ActionCallback callback = activityCallback.get();
			if(callback != null)
			{
				callback.execute();
				activityCallback.clear();
			}
		}
	}

	private void scheduleStatusTransition()
	{
		runOnUiThread(this::animateStatusTransition);
	}

	private void showFooterActions(Runnable action)
	{
		// If the bottom panel is hidden, it and the order height are animated in before the pin
		// and location button appear.
		footerButton.setVisibility(View.VISIBLE);
		if(bottomContainer.getVisibility() == View.GONE)
		{
			animateOrderPanel();
			adjustMainContainerHeight();
		}
		AnimationUtils.animateVisibility(pinView, true, this::clearAddressForUpdatingOrder);
		AnimationUtils.animateVisibility(findLocationButton, true, null);
		if(mapView != null)
		{
			mapView.startMapPositionUpdates();
		}
		footerButton.setOnClickListener(v -> onFooterClick(action, v));
	}

	private static void invokeErrorCallback(OrderControlView.ErrorCallback errorCallback, Throwable throwable) throws Exception
	{
		if(errorCallback != null)
		{
			errorCallback.onError(throwable);
		}
	}

	private void onOrderLoaded(OrderManager order)
	{
		orderControlView.hideStatusAnimated();
		orderContentView.getItemHeightForState();
		Order data = order.getCurrentOrder();
		// The chat view is shown only when chat is enabled, an order exists and a chat for its id
		// is present; otherwise the crew-unavailable view is shown.
		if(order.isChatEnabled() && data != null && order.hasChat(String.valueOf(data.getId())))
		{
			showChatViewFully();
			OrderManager.getInstance().resetOrderUuid();
		}
		else
		{
			showCrewUnavailable();
		}
		isCrewSearchAllowed = true;
		if(crewButtonsView != null)
		{
			OrderDraft draft = order.getOrderDraft();
			// The confirm button appears only after a draft with a chosen tariff exists.
			if(draft != null && draft.getServiceClass() != null)
			{
				crewButtonsView.onReadyToShow();
				crewButtonsView.setConfirmVisible(true);
			}
		}
	}

	private void animateChatExpand(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback)
	{
		// Expansion is skipped when the content is already maximized, so repeated requests do not
		// queue the animation twice.
		if(orderContentView.getAnimatingState() != ContainerState.MAXIMIZED)
		{
			Queue<AnimationStep> pre;
			// While editing, no preparation steps run, so the edit layout stays in place and the
			// background is not dimmed.
			if(orderContentView.isEditActive() || orderContentView.isDetailEdit())
			{
				pre = new ArrayDeque<>();
			}
			else
			{
				// The dim background is made visible at zero alpha before the queue starts, so the
				// animation can fade it in.
				showTransparentBackground();
				pre = complexAnimator.buildFadeQueue(holder, true, null);
			}
			Queue<AnimationStep> main = complexAnimator.buildQueue(holder, ComplexAnimatorController.Animation.CHAT_EXPAND, this::onChatExpandStart, this::onChatExpandEnd);
			animationQueueRunner.start(main, pre, callback);
		}
	}

	private void setFooterPriceWithDiscount(double price, String oldPrice, String prefix)
	{
		// The plain old-price line is cleared because the old price now appears as the subtitle.
		footerButton.setWithoutDiscountPrice(null);
		footerButton.showPriceWithSubtitle(prefix + PaymentManager.getInstance().formatAmount(price), oldPrice, FooterButtonView.TextMode.DOUBLE_WORD);
	}

	private Flowable<Long> loadCrewIdentifier()
	{
		OrderManager order = OrderManager.getInstance();
		long orderId = order.getOrderId();
		// A new chat session is created only for a real order id (not -1) with chat supported and
		// no session yet; otherwise the order id itself is emitted.
		if(orderId != -1L && order.isChatSupported() && needsCrewIdentifier() && !order.hasChatSession())
		{
			return order.createChatSessionAsync(orderId).map(messages -> orderId).toFlowable();
		}
		else
		{
			return Flowable.just(orderId);
		}
	}

	private void cancelAuxiliaryDisposable() {
		if (auxiliaryDisposable != null) {
			auxiliaryDisposable.dispose();
			auxiliaryDisposable = null;
		}
	}

	private void animateAcceleratedExpand(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
		accelerationView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
		showTransparentBackground();
		Queue<AnimationStep> startup = complexAnimator.buildFadeQueue(holder, true, null);
		Queue<AnimationStep> mainSteps = complexAnimator.buildQueue(holder, ComplexAnimatorController.Animation.ACCELERATE_EXPAND, this::onAccelerateExpandStart, this::onAccelerateExpandEnd);
		animationQueueRunner.start(mainSteps, startup, callback);
	}

	private void scheduleDeferredUpdate()
	{
		runOnUiThread(this::applyDeferredUpdate);
	}

	private void onFooterActionClick(Runnable action, View anchorView) {
		if (action != null) {
			action.run();
		}
		actionTriggered = true;
	}

	private void onLocationReceived(Location currentLocation)
	{
		OrderManager.getInstance().setCurrentLocation(currentLocation);
		if(mapChatView != null)
		{
			mapChatView.enableLocationButton(currentLocation);
		}
		if(mapView != null)
		{
			mapView.setMapVisible(true);
			mapView.setMarkersDisplayingType(MapLayer.CHAT);
			mapView.onResumeMap();
		}
	}

	/**
	 * The order is reloaded after 2000 ms through a handler made here; the runnable is kept so it
	 * can be removed before it fires.
	 */
	private void scheduleOrderRefresh()
	{
		OrderManager order = OrderManager.getInstance();
		mainHandler = new Handler();
		pendingRunnable = () -> onOrderLoaded(order);
		mainHandler.postDelayed(pendingRunnable, 2000L);
	}

	private void animateAuctionExpand(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback)
	{
		if(orderContentView.getAnimatingState() != ContainerState.MAXIMIZED)
		{
			Queue<AnimationStep> pre;
			if(orderContentView.isEditActive() || orderContentView.isDetailEdit())
			{
				pre = new ArrayDeque<>();
			}
			else
			{
				pre = complexAnimator.buildFadeQueue(holder, false, null);
			}
			Queue<AnimationStep> main = complexAnimator.buildQueue(holder, ComplexAnimatorController.Animation.AUCTION_EXPAND, this::onAuctionExpandStart, this::onAuctionExpandEnd);
			animationQueueRunner.start(main, pre, callback);
		}
	}

	private void handlePaymentAuth(CardPayment card)
	{
		if(card == null)
		{
			return;
		}
		String authMethod = card.getConfirmationType();
		// Card authorization runs only when the card requires it and names a method; "amount"
		// opens a dialog and "web_form" needs a non-empty URL.
		if(authMethod != null && !TextUtils.isEmpty(authMethod) && card.isWaitingConfirm())
		{
			if(authMethod.equals("amount"))
			{
				CardAuthDialog dialog = new CardAuthDialog();
				dialog.setListener(this);
				// The dialog cannot be dismissed, so the user must finish or cancel the
				// authorization inside it.
				dialog.setCancelable(false);
				dialog.showSafely(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
			}
			else if(authMethod.equals("web_form") && card.getConfirmationUrl() != null && !TextUtils.isEmpty(card.getConfirmationUrl()))
			{
				PaymentManager.getInstance().setAuthUrl(card.getConfirmationUrl());
				PaymentAuthActivity.start(this);
			}
		}
	}

	private void updateOrdersCountBackground() {
		GradientDrawable shape = ((GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.requirements_count_background, null));
		if (shape != null) {
			shape.setColor(ContextCompat.getColor(this, R.color.accent));
			ordersCountView.setBackground(shape);
			ordersCountView.postInvalidate();
		}
	}

	private void subscribePreliminaryInfo() {
		OrderManager order = OrderManager.getInstance();
		// Order parameter changes are followed only when preliminary info is enabled.
		if (order.isPreliminaryInfoEnabled()) {
			Disposable subscription = order.observeOrderParams()
					.flatMap(value -> calcPreliminaryObservable(order, order.getPendingOrder()))
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(SelectCrewActivity::ignoreCostInfo, DebugLogger.getInstance()::logException);
			disposables.add(subscription);
		}
	}

	private void animateBottomBlockExpand(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback)
	{
		// The bottom block only expands while it is not visible; a visible block is left alone.
		if(bottomContainer.getVisibility() != View.VISIBLE)
		{
			Queue<AnimationStep> pre = new ArrayDeque<>();
			Queue<AnimationStep> main = complexAnimator.buildQueue(holder, ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK, this::onBottomBlockExpandStart, this::onBottomBlockExpandEnd);
			animationQueueRunner.start(main, pre, callback);
		}
	}

	private void scheduleDeferredLayout()
	{
		runOnUiThread(this::applyDeferredLayout);
	}

	private void setFooterClickAction(Runnable action)
	{
		footerButton.setOnClickListener(v -> onFooterActionClick(action, v));
		if(markersType != null && mapView != null)
		{
			MapViewTouchableLayer layer;
			boolean enable;
			// Map gestures and long press are turned off while the ripple or available-crews layer
			// shows, and on for every other layer.
			if(markersType == MapLayer.RIPPLE_ANIMATION || markersType == MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)
			{
				layer = mapLayer;
				enable = false;
			}
			else
			{
				layer = mapLayer;
				enable = true;
			}
			layer.setMapUserInteractionEnabled(enable);
			mapLayer.setLongPressable(enable);
			mapView.setMarkersDisplayingType(markersType);
			mapView.setAddressTypeToSelectByMoving(null);
			mapView.onResumeMap();
		}
	}

	private void moveMapToLocation(Location location)
	{
		// The map is moved only when a current address is set and a location was given.
		if(OrderManager.getInstance().getCurrentAddress() == null || location == null)
		{
			return;
		}
		GeoPosition geo = new GeoPosition();
		geo.setLatitude(location.getLatitude());
		geo.setLongitude(location.getLongitude());
		if(mapView != null)
		{
			mapView.moveMapToPoint(geo, true);
		}
	}

	private void hideTransparentBackground() {
		if (transparentBackground != null) {
			transparentBackground.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the same auction animation as animateAuctionExpand but with no preparation and no start
	 * callback.
	 */
	private void animateAuctionExpandInPlace(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback)
	{
		if(orderContentView.getAnimatingState() != ContainerState.MAXIMIZED)
		{
			Queue<AnimationStep> pre = new ArrayDeque<>();
			Queue<AnimationStep> main = complexAnimator.buildQueue(holder, ComplexAnimatorController.Animation.AUCTION_EXPAND,
					null, this::onAuctionExpandEnd);
			animationQueueRunner.start(main, pre, callback);
		}
	}

	private void onPaymentError(Throwable $e) {
		DebugLogger.getInstance().logException($e);
		if(isScreenActive())
		{
			showViewMessageById(rootContainer, R.string.activity_finish_order_payment_error, false);
		}
		// The failure is reported whether or not the screen is visible; only the message depends
		// on visibility.
		Order order = OrderManager.getInstance().getCurrentOrder();
		// A missing current order is reported to the payment manager as id 0.
		PaymentManager.getInstance().onPaymentFailed(order != null ? (order.getId()) : 0L);
	}

	private void startOrderTimer()
	{
		// Fires once after 5 seconds on a background scheduler and delivers on the main thread; it
		// is added to disposables so it ends with the screen.
		timerDisposable = Completable.timer(5L, TimeUnit.SECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::resetUserInteraction);
		disposables.add(timerDisposable);
	}

	private void startPolling()
	{
		// Polls the order every 1000 ms; errors are only logged, and the subscription is kept in
		// disposables for disposal.
		Disposable subscription = Completable.timer(1000L, TimeUnit.MILLISECONDS)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::pollOrder, DebugLogger.getInstance()::logException);
		disposables.add(subscription);
	}

    /**
     * Distance, in raw touch units, that a touch may travel from its down point and still count as
     * a tap on the panel.
     */
    private static final int PANEL_SLOP = 30;

    private View confirmButton;
    private boolean firstOpen = true;

    private boolean abortDialogShown;
    private int panelMinHeight;
    private int listTopMargin;

    private boolean isKeyboardShown;

    private int displayedCrewCount = 0;

    private boolean crewStateInitialized;

    private Disposable crewSubscription;

    private Snackbar snackbar2;

    //endregion

    private void closeCancelReasonViewIfVisible() {
        if (crewListView != null && crewListView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            onClose(false);
        }
    }

    private boolean isCrewTypeEstimateVisible(CrewType crewType) {
        if (crewType == null) {
            return true;
        }
        return crewType.isEstimateVisible();
    }

    private void logAutoSearchOpen() {
        Bundle params = new Bundle();
        Analytics.getInstance().logCustomEvent("on_auto_search_open", params);
    }

    private void showUnableToCancelOrderDialog() {
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.dialog_about_unable_to_cancel_order_msg)
                .setFirstButton(R.string.app_ok, null)
                .setCancelable(true)
                .show(AppDialogFragment.Builder.randomTag());
    }

    /**
     * Marks the crew as synced before any null check, so the flag is set even when the views are
     * missing and no layout listeners get attached.
     */
    private void listenForPanelsLayout() {
        isCrewSynced = true;

        if (mapView == null || orderControlView == null || orderContentView == null) {
            return;
        }

        ViewTreeObserver observer = mainContainer.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Each listener removes itself on its first call, so it runs once per call of
                    // this method and later layout passes do not reset the padding.
                    mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // A zero height here means the container has not been laid out yet; measuring
                    // it with unspecified specs (0, 0) gives it a wrap-content size to read below.
                    if (mainContainer.getMeasuredHeight() == 0) {
                        mainContainer.measure(0, 0);
                    }

                    panelMinHeight = mainContainer.getMeasuredHeight();
                    // Map padding is set only once both heights are known and positive, and the
                    // two listeners can fire in either order; whichever fires last does the
                    // update.
                    if (panelMinHeight > 0 && displayedCrewCount > 0) {
                        if (mapView != null && isNothingVisible()) {
                            mapView.setBottomPadding(getBottomPanelsHeight());
                        }
                    }
                }
            });
        }

        ViewTreeObserver bottomViewObserver = bottomContainer2.getViewTreeObserver();
        if (bottomViewObserver.isAlive()) {
            bottomViewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bottomContainer2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (bottomContainer2.getMeasuredHeight() != 0) {
                        // This field holds the measured height of the bottom container in pixels,
                        // not a count of crews; it is overwritten only when that height is
                        // non-zero.
                        displayedCrewCount = bottomContainer2.getMeasuredHeight();

                        if (panelMinHeight > 0 && displayedCrewCount > 0) {
                            if (mapView != null && isNothingVisible()) {
                                mapView.setBottomPadding(getBottomPanelsHeight());
                            }
                        }
                    }
                }
            });
        }
    }

    private void setupBottomBarTouchListener() {
        bottomBar.setOnTouchListener((v, event) -> onCrewTouch(v, event));
    }

    private AccelerationView.UpdateListener createCancelUpdateListener() {
        AccelerationView.UpdateListener listener = null;
        // Returns null when the cancel view has no cancel state, so no update listener is
        // installed in that case.
        if (crewListView.getCancelState() != null) {
            listener = this::handleCancelState;
        }
        return listener;
    }

    // A touch counts as a tap while it stays within PANEL_SLOP of the stored down point
    private boolean isTapWithinSlop(float x, float y) {
        // Each axis is measured against the opposite coordinate: the horizontal difference takes y
        // and the vertical takes x, so both differences must stay under PANEL_SLOP for the touch
        // to count as a tap.
        float diffX = Math.abs(downRawX - y);
        float diffY = Math.abs(downRawY - x);
        // A stored down point of -1 on either axis means no down event is recorded, and then the
        // touch never counts as a tap, however close it is.
        if (downRawX != -1 && downRawY != -1 && diffX < PANEL_SLOP && diffY < PANEL_SLOP) {
            return true;
        }
        return false;
    }

    private void collapseOrderContent() {
        orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
        adjustMainContainerLayout();
    }

    private void onPreliminaryInfoLoaded(OrderPreliminaryInfo orderPreliminaryInfo) throws Exception {
        if (orderContentView == null || !orderContentView.isRequirementsEditing()) {
            return;
        }
        orderContentView.setCostVisible(false);
        orderContentView.updatePreliminaryCost();
    }

    private void onAlertActionClick(View v) {
        hideOrderStatus();
    }

    private void onAuctionPriceAccepted(boolean priceAcceptIsSuccess) {
        // The subscription is read into a local and the field cleared, so the call on it runs once
        // and a repeated acceptance does not act on it again.
        Disposable subscription = crewSubscription;

        if (subscription != null) {
            subscription.dispose();
            crewSubscription = null;
        }

        // The auction is finished before the accepted crew is read from the drivers view, and the
        // same happens whether or not the acceptance succeeded.
        finishAuction();
        AssignedCrew assignedCrew = backgroundView.getAcceptedCrew();

        if (assignedCrew != null) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                // When a crew was accepted, the current order is moved to "crew_assigned" and
                // given that crew as its bid, even if the acceptance then reports failure.
                order.setState("crew_assigned");
                order.setBid(assignedCrew);
            }
        }

        if (priceAcceptIsSuccess) {
            updateCurrentState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            handleOrderState();

            if (orderContentView != null) {
                orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            }

            orderContentView.hideCrewViews();
            // A null argument starts the crew auto search with no extra input once the crew views
            // are hidden.
            startCrewAutoSearch(null);
        } else {
            new AppDialogFragment.Builder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.auction_fail_dialog_msg)
                    .setFirstButton(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .show(AppDialogFragment.Builder.randomTag());
        }
    }

    /** Ends the auction: the offers list stops and gives its place back to the order panel. */
    private void finishAuction() {
        backgroundView.release();
        replaceViewInGroup(mainContainer, orderContentView);
    }

    private void logAccelerateButtonClick() {
        Analytics.getInstance().logCustomEvent("on_accelerate_btn_click", new Bundle());
    }

    private void showCreateOrderErrorDialog() {
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.available_crews_status_create_order_error_title)
                .setMessageRes(R.string.available_crews_status_create_order_error_message)
                .setFirstButton(R.string.app_ok, null)
                .setOnDismissListener(this::finishWithoutOrder)
                .setCancelable(true)
                .show(AppDialogFragment.Builder.randomTag());
    }

    private void updateOrderState(Order order) {
        // Leaving chat mode reloads the accelerations and refreshes their visibility before the
        // new order state is applied.
        if (chatMode) {
            chatMode = false;

            accelerationView.reloadAccelerations();
            orderControlView.updateAccelerationVisibility();
        }

        // A null order or a null state changes nothing, and states not listed below are ignored.
        if (order != null && order.getState() != null) {
            switch (order.getState()) {
                case "new":
                    updateCurrentState(CrewState.NEW);
                    crewStatusPending = false;
                    handleOrderState();
                    break;
                case "aborted":
                    // Aborted, pay_type_defined, calc_completed and finished are applied only when
                    // they differ from the current state, so repeated updates do not run the state
                    // handling again; the other states always run it.
                    if (!currentState.equals(CrewState.ORDER_ABORTED)) {
                        updateCurrentState(CrewState.ORDER_ABORTED);
                        handleOrderState();
                    }
                    break;
                case "in_queue":
                    updateCurrentState(CrewState.IN_QUEUE);
                    handleOrderState();
                    break;
                case "waiting_hold":
                    updateCurrentState(CrewState.ORDER_STATE_WAITING_HOLD);
                    handleOrderState();
                    break;
                case "pay_type_defined":
                    if (!currentState.equals(CrewState.PAY_TYPE_DEFINED)) {
                        updateCurrentState(CrewState.PAY_TYPE_DEFINED);
                        handleOrderState();
                    }
                    break;
                case "waiting_confirm":
                    // A waiting_confirm order maps to CREW_AVAILABLE when the order is finished
                    // and to NEW otherwise; driver_refused maps the same way but to
                    // CREW_UNAVAILABLE.
                    CrewState crewState = isOrderFinished() ? CrewState.CREW_AVAILABLE : CrewState.NEW;
                    updateCurrentState(crewState);
                    handleOrderState();
                    break;
                case "driver_refused":
                    updateCurrentState(isOrderFinished() ? CrewState.CREW_UNAVAILABLE : CrewState.NEW);
                    handleOrderState();
                    break;
                case "calc_completed":
                    if (!currentState.equals(CrewState.ORDER_CALCULATION_COMPLETED)) {
                        updateCurrentState(CrewState.ORDER_CALCULATION_COMPLETED);
                        handleOrderState();
                    }
                    break;
                case "crew_assigned":
                    updateCurrentState(CrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                    handleOrderState();
                    break;
                case "client_inside":
                    updateCurrentState(CrewState.CREW_IS_ON_THE_WAY);
                    handleOrderState();
                    break;
                case "crew_at_place":
                    updateCurrentState(CrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                    handleOrderState();
                    break;
                case "finished":
                    if (!currentState.equals(CrewState.TRIP_COMPLETED)) {
                        updateCurrentState(CrewState.TRIP_COMPLETED);
                        handleOrderState();
                    }
                    break;
                case "moving_to_source_address":
                    updateCurrentState(CrewState.MOVING_TO_SOURCE_ADDRESS);
                    handleOrderState();
                    break;
                default:
                    break;
            }

            // Calling name() dereferences currentState, so this line throws if the state is still
            // null here.
            currentState.name();
            DebugLogger.getInstance().debugTagged(getClass(), currentState.name());
        }
    }

    private void setupContainerTouchListener() {
        container.setOnTouchListener((v, event) -> handleMainTouch(v, event));
    }

    private int getContentItemHeight() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        // With no current order, the height depends on the draft: the selection height once a
        // payment type is chosen, otherwise the info text height.
        if (order == null) {
            if (draft != null && draft.getPaymentType() != null) {
                return orderContentView.getItemHeightForSelection();
            } else {
                return orderContentView.getInfoTextHeight();
            }
        }

        String state = order.getState();
        boolean alarmOrder = OrderManager.getInstance().isOrderLocked();
        // A "new" order that is not locked shows the info text height; otherwise the state height
        // applies when driver info exists, and the selection height when it does not.
        if (state != null && state.equals("new") && !alarmOrder) {
            return orderContentView.getInfoTextHeight();
        } else if (OrderManager.getInstance().getDriverInfo() != null) {
            return orderContentView.getItemHeightForState();
        } else {
            return orderContentView.getItemHeightForSelection();
        }
    }

    private boolean isCrewAssigned() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getActiveBid() != null;
    }

    private void animateCrewsChoice() {
        if (crewsChoice == CrewsChoice.AVAILABLE) {
            bottomSheet.showAvailableCrews(createAnimationParams(null),
                    this::expandOrderContent);
        } else if (crewsChoice == CrewsChoice.UNAVAILABLE) {
            bottomSheet.showUnavailableCrews(createAnimationParams(null),
                    this::collapseOrderContent);
        }
    }

    private void onPreliminaryInfoError(Throwable e) throws Exception {
        DebugLogger.getInstance().logException(e);

        if (orderContentView != null) {
            orderContentView.setCostVisible(false);
        }
    }

    private void onPaymentTypeSnackbarAction(View v) {
        errorSnackbar.dismiss();
    }

    private void logCall() {
        Analytics.getInstance().logCustomEvent("on_call", new Bundle());
    }

    private void showCreateOrderDataErrorDialog() {
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.available_crews_status_create_order_error_title)
                .setMessageRes(R.string.available_crews_status_create_order_data_error_message)
                .setFirstButton(R.string.app_ok, null)
                .setOnDismissListener(this::finishWithoutOrder)
                .setCancelable(true)
                .show(AppDialogFragment.Builder.randomTag());
    }

    private void updateOrdersCounter(int crewsCount) {
        // A reserved order with no crews still counts as one, so the confirm button can stay
        // visible.
        if (crewsCount <= 0 && OrderManager.getInstance().isOrderReserved()) {
            crewsCount = 1;
        }
        if (isCrewSelectionAvailable()) {
            // Bundle items add to the count only when the counter is enabled. For example, 2 crews
            // plus 3 bundle items shows 5, and a total of 0 hides the confirm button.
            int visibleCount = crewsCount + (isCounterEnabled() ? OrderManager.getInstance().getBundleItemCount() : 0);
            confirmButton.setVisibility(visibleCount > 0 ? View.VISIBLE : View.GONE);
            setCounterText(visibleCount, ordersCountView);
        } else {
            confirmButton.setVisibility(View.GONE);
        }
    }

    private void setupMainContainerTouchListener() {
        mainContainer.setOnTouchListener((v, event) -> handleMapTouch(v, event));
    }

    private String formatMinimalCost(double fromPrice) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        // With multiple stops the price is shown without the "from" wording; the format is not
        // used at all for recent orders, which show the bare amount.
        String format = orderManager.hasMultipleStops() ? "%s" : getString(R.string.available_crew_minimal_cost_format_from);
        if (orderManager.isOrderRecent()) {
            // Negative prices are clamped to zero before formatting in both branches.
            return PaymentManager.getInstance().formatAmount(Math.max(fromPrice, 0));
        } else {
            return String.format(format, paymentManager.formatPriceText(Math.max(fromPrice, 0)));
        }
    }

    private boolean isDriverRefusedOrNoOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order == null || (order.getState() != null && order.getState().equals("driver_refused"));
    }

    private void showCrewListMaximized() {
        resetCrewView();
        attachViewToGroup(mainContainer, backgroundView);
        orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
        adjustMainContainerLayout();
        firstOpen = false;
        logDriverListOpened();
    }

    private void hideOrderControls() {
        orderControlView.hideAllOrderControls();
        restoreOrderState();
    }

    private void onSnackbarAction(View v) {
        holdSuccessSnackbar.dismiss();
    }

    private void closeMainMenu() {
        mainContainer.removeView(mainMenuView);
        backgroundView.getBlackBackground().setVisibility(View.GONE);
        mainContainer.setInterceptable(true);
        footerButton.setVisibility(View.GONE);
        orderControlView.hideFlapView();

        // The menu refresh is posted to the removed view's queue, so it runs after the current
        // removal and layout changes are handled.
        mainMenuView.post(this::refreshMenu);
    }

    private void logStatusCrewAssigned() {
        Analytics.getInstance().logCustomEvent("on_status_crew_assigned", new Bundle());
    }

    private void showFamilyMemberOrderAlert() {
        // The alert is skipped for finished orders, an unchanged state, active detail or edit
        // modes, and aborted or canceled orders.
        if (isOrderFinished() || currentState == previousOrderState || orderContentView.isDetailEdit() ||
                orderContentView.isEditActive() || currentState.equals(CrewState.ORDER_ABORTED) || currentState.equals(CrewState.ORDER_CANCELED)) {
            return;
        }

        addressView.setTopBarTitle(R.string.dialog_alert_title);
        alertMessageView.setText(getFamilyMemberOrderInfo());
        alertActionView.setText(R.string.app_error_dialog_btn);
        alertActionView.setOnClickListener(this::onAlertActionClick);

        // The text is updated even when the alert is already showing; only the show animation and
        // hide timer are guarded by this flag.
        if (isKeyboardShown) {
            return;
        }

        isKeyboardShown = true;
        AnimationUtils2.animateVisibility(alertContainer, true, null);
        AnimationUtils2.animateVisibility(addressView, true, null);
        AnimationUtils2.animateVisibility(alertMessageView, true, null);
        AnimationUtils2.animateVisibility(alertActionView, true, null);

        OrderManager.getInstance().resetOrderTimer();
        delayHandler = new Handler();
        delayRunnable = this::hideDetailsAnimated;
        // The alert hides itself after 10000 ms, which is 10 seconds. A new Handler is created on
        // each show, and any earlier pending runnable is not removed.
        delayHandler.postDelayed(delayRunnable, 10000L);
    }

    private void listenForScreenHeight() {
        final View content = findViewById(android.R.id.content);

        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // The height of the content root is read once, after its first layout, and
                        // passed to the order content view as the screen height.
                        listTopMargin = content.getHeight();
                        if (orderContentView != null) {
                            orderContentView.setScreenHeight(listTopMargin);
                        }
                    }
                });
    }

    private CrewState getCanceledState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        AssignedCrew driverInfo = OrderManager.getInstance().getDriverInfo();

        // An order with no driver info is always treated as a canceled auto search, even when its
        // state is waiting_confirm, so the waiting_confirm branch is reached only when a driver is
        // present.
        if (order != null && driverInfo == null) {
            return CrewState.AUTO_SEARCH_CANCELED;
        } else if (order != null && order.getState() != null && order.getState().equals("waiting_confirm")) {
            return CrewState.CHECKING_CREW_AVAILABILITY_CANCELED;
        }

        return CrewState.ORDER_CANCELED;
    }

    private boolean isSwipeDetected() {
        // A null direction counts as no swipe, the same as NOT_DETECTED.
        return auctionCallback != null && auctionCallback != SwipeGestureDetector.SwipeDirection.NOT_DETECTED;
    }

    private void animateShowCrewList() {
        bottomSheet.showCrewList(createAnimationParams(null),
                this::showCrewListMaximized);
    }

    private void onAbortDialogClosed() {
        // The order flow is finished first, and the shown flag is cleared only afterwards.
        finishOrderFlow();
        abortDialogShown = false;
    }

    /** Stores the last known location without asking for the permission again. */
    private void subscribeToLocation() {
        requestLocation(location -> OrderManager.getInstance().setCurrentLocation(location), false);
    }

    private void onAuctionRequestError(final Throwable throwable) {
        showMessage(R.string.auction_request_error);
        if (throwable != null) {
            DebugLogger.getInstance().logException(throwable);
        }
        finishAuction();
    }

    @Override
    public void onClientComingVisible() {
        Analytics.getInstance().logCustomEvent("on_status_crew_at_place", new Bundle());
    }

    private void showHoldConfirmWaitDialog() {
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.select_crew_status_view_payment_type_changed_title)
                .setMessageRes(R.string.select_crew_status_view_hold_confirm_wait)
                .setFirstButton(R.string.select_crew_status_view_hold_confirm_wait_ok_button, this::onHoldConfirmWaitAccepted)
                .setCancelable(false)
                .show(crewFragmentTag);
    }

    private void updatePinPoint(PinType pinType, Order2 order2) {
        if (order2 == null || pinType == null) {
            return;
        }

        // The value returned by getPaymentType is compared with the last stop index to choose the
        // arrival pin: 1 when it has reached the last index, otherwise 2. For example, with 3
        // stops the last index is 2, so a value of 2 gives pin 1.
        int lastStop = order2.getPaymentType();
        int lastIndex = order2.getStopsCount() - 1;

        switch (pinType) {
            case DEPARTURE:
                pinView.setPoint(0);
                break;
            case ARRIVAL:
                pinView.setPoint(lastStop >= lastIndex ? 1 : 2);
                break;
            default:
                break;
        }
    }

    private boolean isMovingState() {
        boolean isMoving = false;
        Order current = OrderManager.getInstance().getCurrentOrder();
        if (current != null) {
            isMoving = Order.movingStates().contains(current.getState());
        }
        return isMoving;
    }

    private String getFamilyMemberOrderInfo() {
        String person = getResources().getString(R.string.family_member_order_info_msg);
        String text;
        Order order = OrderManager.getInstance().getCurrentOrder();

        // The message is filled only when the order has a non-empty currency; otherwise an empty
        // string is returned.
        if (order != null && order.getCurrency() != null && !order.getCurrency().isEmpty()) {
            text = String.format(person, order.getCancelReason());
        } else {
            return "";
        }

        return text;
    }

    private boolean isCrewTypeEstimateFinal(CrewType crewType) {
        if (crewType == null) {
            // With no crew type, whether the estimate is final comes from the payment readiness in
            // the order manager, while estimate visibility in the null case always defaults to
            // true.
            return OrderManager.getInstance().isPaymentReady();
        }
        return crewType.isEstimateFinal();
    }

    private void updateContainerState() {
        // A refused driver shows the selection state, except when an existing order is being
        // restored, which keeps the status layout.
        if (OrderManager.getInstance().isDriverRefused() && orderMode != OrderMode.RESTORING_EXISTING_ORDER) {
            orderContentView.setAnimatingContainerState(ContainerState.SELECTION);
        } else {
            orderContentView.setAnimatingContainerState(ContainerState.STATUS);
        }
        adjustMainContainerLayout();
    }

    private void onCostCalculated(Double crewEstimatedCost) throws Exception {
        if (orderControlView != null) {
            orderControlView.enableCancelButton();
        }
        updateCrewStateByPrice(crewEstimatedCost);
    }

    private void onHideStatusClick(View v) {
        hideOrderStatus();
    }

    private void logStatusCrewOnTheWay() {
        Analytics.getInstance().logCustomEvent("on_status_crew_on_the_way", new Bundle());
    }

    private void showPaymentTypeChangedSnackbar() {
        // The crew fragment is removed even when the order is not finished and no snackbar is
        // shown.
        removeCrewFragment();
        if (isOrderFinished()) {
            // The snackbar is indefinite, so it stays until its action dismisses it.
            errorSnackbar = Snackbar.make(rootContainer, R.string.select_crew_status_view_payment_type_changed_msg, Snackbar.LENGTH_INDEFINITE);
            errorSnackbar.setAction(R.string.app_error_dialog_btn, this::onPaymentTypeSnackbarAction);

            View snackBarView = errorSnackbar.getView();

            TextView snackTextView = snackBarView.findViewById(R.id.snackbar_text);
            // Up to seven lines are allowed so the longer payment message is not cut off.
            snackTextView.setMaxLines(7);
            snackBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.hold_fail_snack_bar_background_color));
            snackTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
            errorSnackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));

            // The cast assumes the root container is a FrameLayout; top gravity moves the snackbar
            // from its default bottom position to the top.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snackBarView.getLayoutParams();
            layoutParams.gravity = Gravity.TOP;
            snackBarView.setLayoutParams(layoutParams);
            errorSnackbar.show();

            onNewCrewsShown();
        }
    }
    private boolean isAddressSelectionActive;
    private Order currentOrder;
    private int collapsedHeight;
    private float currentZoom;
    private Disposable createSubscription;
    private int bottomBarHeight;
    private boolean geocodePending;
    private boolean firstLaunch = true;
    private boolean isCancelling;

    private void applyLayoutHeight() {
        int screenHeight = DisplayUtils.getScreenHeight();
        ViewGroup.LayoutParams layoutParams = this.bottomContainer2.getLayoutParams();
        layoutParams.height = screenHeight;
        this.bottomContainer2.setLayoutParams(layoutParams);
        this.bottomContainer2.requestLayout();
        this.chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
    }

    /** The order panel's Cancel: the cancel reasons (when the service uses them) and the penalty load, then are asked about. */
    @Override
    public void onCancelOrderRequested() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            orderControlView.enableCancelButton();
            return;
        }
        Completable reasons = PromoRepository.getInstance().isPromoEnabled() ? PromoRepository.getInstance().loadPromos() : Completable.complete();
        disposables.add(reasons.andThen(PromoRepository.getInstance().loadBonus(order.getId()))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(cost -> onCostCalculated(cost), error -> onCancelOrderError(error)));
    }

    @Override
    public void onCancelRequested() {
        hideKeyboard(mainMenuView.getEditView());
        SelectCrewActivity mainActivity = this;
        MenuAnimationUtils.hideWithBackground(this.mainMenuView, this.backgroundView.getBlackBackground(),
                () -> mainActivity.closeMainMenu());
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
            Disposable disposable = this.createSubscription;
            if (disposable != null && !disposable.isDisposed()) {
                this.createSubscription.dispose();
            }

            this.mapView.setUserInteracted(true);

            OrderContentView contentView = this.orderContentView;
            if (contentView != null && contentView.isSuggestedEdit()) {
                MapViewBase map = this.mapView;
                if (map != null) {
                    map.setCanGeocodeFromMapPosition(true);
                    PinView pin = this.pinView;
                    // Progress is shown only once per geocode: if the pin already reports a
                    // geocode in progress, a second press does not restart it.
                    if (pin != null && !pin.isGeocodeInProgress()) {
                        this.pinView.setGeocodeInProgress(true);
                        this.pinView.showProgress();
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
    public void onChatHidden() {

    }

    public void startCrewsPolling() {
        this.crewStatusPending = true;
        this.crewListLoaded = false;

        SelectCrewActivity activity = this;

        // The refresh runs on the t9 scheduler and its result is delivered on the main thread
        // after an added 2000 ms delay, so availability updates arrive no sooner than two seconds
        // after the refresh completes.
        Disposable pollingDisposable =
                OrderManager.getInstance()
                        .refreshOrder()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .delay(
                                2000L,
                                TimeUnit.MILLISECONDS
                        )
                        .subscribe(
                                availability -> activity.onCrewAvailabilityChanged(availability),
                                error -> logError(error)
                        );

        this.disposables7.add(pollingDisposable);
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
        Disposable chain = pm.getGpayTransactionFlow()
                .flatMap(transaction -> fetchGpayByToken(cardName, transaction))
                .flatMap(paymentCheck -> self.loadPaymentCost((PaymentRecord) paymentCheck))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(info -> self.onPreliminaryInfoLoaded((OrderPreliminaryInfo) info))
                .flatMap(info -> createOrderObservable(orderManager, (OrderPreliminaryInfo) info))
                .delay(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(response -> self.onOrderResponse((OrderForCreatingResponse) response))
                .subscribeOn(Schedulers.io())
                .flatMap(orderResponse -> self.checkCardThenPass(pm, (OrderForCreatingResponse) orderResponse))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> onOrderCreated((OrderForCreatingResponse) result),
                        error -> self.onOrderError((Throwable) error)
                );

        // Registering the chain in disposables7 ties its lifetime to the activity's shared
        // container, so disposing that container stops every step still pending.
        this.disposables7.add(chain);
    }

    @Override
    public void onFinishRequested() {
        onTopBarClosed();
        if (this.chatView != null) {
            this.chatView.onLocationUpdated(OrderManager.getInstance().getCurrentLocation());
        }
    }

    @Override
    public void onShareTripRequested() {
        OrderControlView controlView = this.orderControlView;
        if (controlView != null) {
            controlView.setShareTripEnabled(false);
        }

        SelectCrewActivity activity = this;

        Disposable disposable =
                OrderManager.getInstance()
                        .requestShareLink()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> activity.onCancelResult(response),
                                error -> activity.onCancelOrderError(error)
                        );

        this.disposables7.add(disposable);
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
            replaceViewInGroup(this.bottomContainer2, this.chatView);
            this.chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE);

            if (this.addressView2 != null) {
                this.addressView2.setDisplayState(AccelerationView.DisplayState.HIDDEN);
            }
        }

        OrderManager.getInstance().setOrderLocation(null);
    }

    public boolean isEditViewOpen() {
        return this.backgroundView != null && this.backgroundView.isAuctionStartable();
    }

    public void toggleSheetState() {
        if (this.accelerationView == null ||
                (this.accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE ||
                        !this.hasOrderWithoutState())) {
            return;
        }

        this.bottomBarHeight = this.bottomContainer2.getHeight();

        if (!this.orderContentView.isInEditMode() && !this.orderContentView.isEditActive()) {
            this.collapsedHeight = this.mainContainer.getHeight();
        }

        if (this.accelerationView.isAccelerating()) {
            SelectCrewActivity ctx = this;
            this.animateAcceleratedExpand(
                    this.createAnimationParams(null),
                    () -> ctx.expandOrderContent()
            );
            return;
        }

        SelectCrewActivity ctx = this;
        this.animateShowOrderContent(
                this.createAnimationParams(null),
                () -> ctx.expandOrderContent()
        );
    }

    @Override
    public void onMapMoved() {
        SelectCrewActivity activity = this;

        Handler handler = new Handler();
        handler.postDelayed(
                () -> activity.refreshMapState(),
                100L
        );
    }

    @Override
    public void onAddressApplied() {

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
    public boolean shouldApplyPayments() {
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
            this.orderContentView.setProgressVisible(true);
        }

        SelectCrewActivity activity = this;

        Disposable disposable =
                orderManager.calcPreliminaryInfoAsync(order)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                distance -> activity.onPreliminaryInfoLoaded(distance),
                                error -> activity.onPreliminaryInfoError(error)
                        );

        this.disposables7.add(disposable);
    }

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
        String abortReason = order != null ? order.getAbortReason() : "";

        OrderAbortedReasonDialog dialog = new OrderAbortedReasonDialog();

        // The dialog cannot be dismissed by back or outside touch, so the user must confirm and
        // onOrderAbortedConfirmed always runs to leave this state.
        dialog.setCancelable(false);
        dialog.setReason(abortReason);

        SelectCrewActivity activity = this;

        dialog.setListener(() -> activity.onAbortDialogClosed());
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
    public void onErrorStateChanged(boolean isValid) {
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
    public void onPreScreenAction() {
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
    public void onAddressSelected() {
        OrderManager om = OrderManager.getInstance();

        if (om.hasDriverAddress()) {
            this.orderContentView.markDepartureFlag();
            this.onEditDone();
            return;
        }

        this.onConfirmOrder();
    }

    public void subscribeOrderAborts() {
        SelectCrewActivity self = this;

        Disposable disposable =
                OrderManager.getInstance()
                        .cancelOrderAsync()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> self.resetControlView(),
                                throwable -> logError2(throwable)
                        );

        this.disposables7.add(disposable);
    }

    @Override
    public void onAmountReset(double value) {
    }

    @Override
    public void onRequestCancelled() {
        // Only acts when a cancel was actually in progress; isCancelling is cleared first so a
        // repeated callback does nothing.
        if (this.orderContentView != null && this.isCancelling) {
            this.isCancelling = false;
            this.orderContentView.clearEdit();

            OrderContentView contentView = this.orderContentView;

            // Picks the container state the content returns to: selection or status for an active
            // order, collapsed otherwise. The animating state is set before the matching show
            // call.
            if (OrderManager.getInstance().hasActiveOrder()) {
                if (contentView.hasSelectableCrews()) {
                    this.orderContentView.setAnimatingContainerState(
                            ContainerState.SELECTION);
                    this.orderContentView.showCrewList();
                } else {
                    this.orderContentView.setAnimatingContainerState(
                            ContainerState.STATUS);
                    this.orderContentView.showCrewInfoState();
                }
            } else {
                this.orderContentView.setAnimatingContainerState(
                        ContainerState.COLLAPSED);
                this.orderContentView.hideDetailAndEdit();
            }

            this.orderContentView.hideDetailAndEdit();
            this.orderContentView.onOrderUpdated();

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

                replaceViewInGroup(this.mainContainer, this.orderContentView);

                this.accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
                this.crewListView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
            }

            this.bottomView.setConfirmVisible(this.isConfirmAvailable());
            this.animating = false;

            SelectCrewActivity self = this;

            this.bottomBar.animate()
                    .alpha(0.0F)
                    .setDuration(150L)
                    .withEndAction(() -> self.hidePrimaryContainer())
                    .start();

            this.footerButton.setVisibility(View.GONE);
            this.orderControlView.resetOrderState();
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
            this.footerButton.setOnClickListener(v -> self.onDoneClick(onDone, v));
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
                    if (!content.isSuggestedEdit()) {
                        OrderManager.getInstance().createOrderDraft();

                        content.restoreEditView(false);
                        content.refreshEditViews();
                        content.setOrderUpdatedNow(false);
                    }

                    MapViewBase map = this.mapView;
                    if (map != null) {
                        map.setUpdatedOrderWorkCopy(OrderManager.getInstance().getPendingOrder());
                        this.mapView.onResumeMap();
                    }

                    if (this.pinView != null) {
                        this.pinView.setUpdatedOrderWorkCopy(OrderManager.getInstance().getPendingOrder());
                        this.pinView.refresh();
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
    public void onMapPositionChanged(GeoPosition position) {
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
    public void onCallDriver() {
        OrderManager orderManager = OrderManager.getInstance();
        AssignedCrew driverInfo = orderManager.getDriverInfo();

        // A driver call needs both the driver option selected and driver info present; without
        // driver info the office and service options are still checked.
        if (this.orderControlView.isCallDriverSelected() && driverInfo != null) {
            this.removeOrderDetails();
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

                phoneNumber = companyInfo.getOrderPhone(company);
                PhoneUtils.callPhone(this, phoneNumber);
            }
        }

        // The driver-call selection is reset even when no driver info was available to call.
        if (this.orderControlView.isCallDriverSelected()) {
            this.orderControlView.resetCallSelection();
            this.scheduleEnableDriverCall();
        }

        Order currentOrder =
                OrderManager.getInstance().getCurrentOrder();

        if (currentOrder != null) {
            String state = currentOrder.getState();

            if (state != null) {
                // Analytics separates calls made on a "new" order from calls in any other state;
                // an order with a null state is not logged.
                if ("new".equals(state)) {
                    this.logCall();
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
            this.collapseOrderContent(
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
                    () -> this.onAuctionExpandEnd()
            );
            return;
        }

        this.collapseCrew(
                this.createAnimationParams(null),
                () -> this.onCrewCollapsed(skipRestore)
        );
    }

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
            this.syncRoutePoints(order, location);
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
                    this.orderContentView.isDetailEdit()) {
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
            this.orderContentView.onOrderUpdated();
        }

        // The auto-search panel opens only if the content view is expanded, idle and not editing,
        // no overlay or order list is showing, and no auction can be started.
        if (this.orderContentView == null ||
                this.orderContentView.getAnimatingState() == ContainerState.COLLAPSED) {
            return;
        }

        if (this.orderContentView.isEditActive() ||
                this.animating) {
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
            this.crewSubscription.dispose();
            this.crewSubscription = null;
        }
    }
    private boolean isOrderModified;
    private Disposable orderUpdateDisposable;
    private boolean crewSelected;
    private Disposable pendingDisposable;
    private boolean orderDetailsShown;
    private ViewGroup layoutContainer;
    private Handler handler;
    private Runnable lastRunnable;
    private boolean searchStarted;
    private String activeOrderKey;
    private final CompositeDisposable paymentDisposables = new CompositeDisposable();
    private boolean bottomPanelDraggable = true;

    class LayoutToken {}

    @Override
    public void requestTransporterDownload() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            // The order text is loaded on a background scheduler, turned into agreement data and a
            // bitmap, and the result is delivered on the main thread.
            Disposable disposable = OrderManager.getInstance().getOrderTextAsync(order.getId())
                    .subscribeOn(Schedulers.io())
                    .flatMap(orderText -> fetchAgreementData(orderText))
                    .flatMap(agreementData -> loadAgreementBitmap(agreementData))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> onAgreementLoaded(bitmap), throwable -> onAgreementError(throwable));

            // Added to the shared container so it is disposed together with the other screen
            // subscriptions.
            disposables.add(disposable);
        }
    }

    public void showOrderedCrewMarkers() {
        cancelScheduledTask();

        if (mapView != null) {
            // The map is switched only while the chat panel is hidden and no suggestion is
            // pending; otherwise the wanted layer is kept in markersType to be applied later, so
            // the panel on top is not disturbed.
            if (chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    !orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapLayer.setMapUserInteractionEnabled(true);
                // Long press on the map follows the throttled flag from the state repository, so
                // it is enabled only while that flag is set.
                boolean isSyncActive = StateRepository.getInstance().isThrottled();
                mapLayer.setLongPressable(isSyncActive);
                mapView.onResumeMap();
            } else {
                this.markersType = MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        if (orderContentView != null) {
            orderContentView.updateByCurrentOrderState();
            // The selection state is started only when the view is not already in it, so the
            // transition does not replay on every call.
            if (orderContentView.getAnimatingState() != ContainerState.SELECTION)
                orderContentView.showCrewList();
        }
    }

    public void vibrate() {
        // The field is copied once, so the null check and the vibrator capability check refer to
        // the same instance.
        Vibrator vibrator = this.vibrator;
        if (vibrator != null && vibrator.hasVibrator()) {
            this.vibrator.vibrate(500L);
        }
    }

    public void onControlAction() {
        completeOrder();
    }

    public void completeOrder() {
        cancelScheduledTask();

        if (this.orderContentView != null) {
            this.orderContentView.setOrderState(null);
        }

        // The first callback runs before the payment options and push queue are cleared and the
        // finish screen is started.
        runFirstCallback();
        PaymentManager.getInstance().clearPaymentOptions();
        PushNotificationHandler.getInstance().flushQueue();
        FinishOrderActivity.startReadyToProcess(this);
        finish();
    }

    public void setBottomPanelDraggable(boolean draggable) {
        bottomPanelDraggable = draggable;
    }

    public void showAvailableCrewMarkers() {
        if (mapView != null) {
            if (chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    !orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapLayer.setMapUserInteractionEnabled(false);
                mapLayer.setLongPressable(false);
                mapView.onResumeMap();
            } else {
                this.markersType = MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    @Override
    public void setPaymentsAndButton(EditablePaymentOptions paymentOptions, String currencyCode) {

        if (this.footerButton != null) {

            CrewType crewType = OrderManager.getInstance().getCrewType();

            // The price is hidden when there are no payment options, when the order is not
            // scheduled or when the crew type does not show prices; in that case only the currency
            // code is shown and any struck-out price is cleared.
            if (paymentOptions == null || !OrderManager.getInstance().isOrderScheduled() || !isCrewTypeEstimateVisible(crewType)) {
                this.footerButton.setWithoutDiscountPrice(null);
                this.footerButton.setText(currencyCode);
                return;
            }

            double priceValue = paymentOptions.getTotalCost();
            double discountValue = paymentOptions.getPrepaidSum();

            // An approximate price is marked with a tilde
            String prefix = !isCrewTypeEstimateFinal(crewType) && priceValue > 0.0 ? "~" : "";

            if (discountValue > 0.0) {
                // A discount larger than the price is clamped at zero, so a price of 300 with a
                // discount of 350 shows 0 rather than -50.
                double discountedPrice = Math.max(priceValue - discountValue, 0.0);
                // The full price is passed as the struck-out text with the same tilde prefix; for
                // a price of 300 and a discount of 50, 250 is shown and the old 300 is crossed
                // out.
                setFooterPrice(discountedPrice, String.format("%1$s%2$s", prefix,
                        PaymentManager.getInstance().formatPriceText(priceValue)), prefix);
            } else if (paymentOptions.isBonusUsed()) {
                // A bonus is applied only when there is no discount, since the discount branch is
                // checked first; it is clamped at zero the same way.
                double promoValue = Math.max(priceValue - paymentOptions.getBonusAmount(), 0.0);
                setFooterPrice(promoValue, String.format("%1$s%2$s", prefix,
                        PaymentManager.getInstance().formatPriceText(priceValue)), prefix);
            } else {
                setFooterPriceWithDiscount(paymentOptions.getTotalCost(), currencyCode, prefix);
            }
        }
    }

    @Override
    public void setContainerEnabled(boolean flag) {
        if (orderControlView == null) {
            return;
        }
        if (flag) {
            orderControlView.showFlapView();
            orderControlView.topDivider.setAlpha(0);
        } else {
            orderControlView.hideFlapView();
            orderControlView.topDivider.setAlpha(0.5f);
        }
    }

    public void resetOrderAndExit() {

        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        // The order and last location are captured before the stash and login reset below, so the
        // crew locations are updated with the values from before that reset.
        final Location lastLocation = LocationState.getInstance().getLocation();
        OrderManager.stashAddresses();
        OrderManager.stashZone();

        OrderManager.getInstance().resetOrderUuid();
        SessionManager.getInstance().onLogin();
        syncRoutePoints(currentOrder, lastLocation);
        // New orders simply close this screen; restored orders also reopen the main screen, and
        // any other mode leaves the activity open.
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER) ||
                orderMode.equals(OrderMode.CREATING_AUTO_SEARCH_ORDER)) {
            finish();
        } else if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setCrewInfo(null);
            // For buses crews the cache is switched off before the crew is applied again, so that
            // the crew is not restored from the cache.
            if (CrewManager.getInstance().isBusesCrew()) {
                CrewManager.getInstance().setCacheEnabled(false);
                CrewManager.getInstance().applyCrew();
            }
            MainActivity.startFromShortcut(SelectCrewActivity.this);
            finish();
        }
        runFirstCallback();
        crewSelected = false;
    }

    public void simulateTap(MotionEvent event) {
        // The same event object is sent twice, first as a down and then as an up, so the map sees
        // a complete tap; the caller's event is left with the up action.
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchMapTouch(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchMapTouch(event);
    }

    public void enableConfirm() {
        confirmButton.setEnabled(true);
    }

    @Override
    public void showAddressEdit(PinType pinType, Order2 orderWorkCopy, Runnable runnable) {
        if (mapView != null) {
            // The current marker layer is saved before switching to order edit, so it can be put
            // back when editing ends.
            markersType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(orderWorkCopy);
            mapView.setMarkersDisplayingType(MapLayer.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(pinType);
            mapView.onResumeMap();
        }
        if (mapLayer != null) {
            mapLayer.setMapUserInteractionEnabled(true);
            mapLayer.setLongPressable(true);
        }
        if (pinView != null) {
            pinView.setUpdatedOrderWorkCopy(orderWorkCopy);
            updatePinPoint(pinType, orderWorkCopy);
            pinView.refresh();
        }
        // The sheet is collapsed while editing so the map is usable; the given runnable runs
        // through the listener made from it.
        bottomSheet.collapse(
                createAnimationParams(null),
                createRunnableListener(runnable)
        );
    }

    @Override
    public void onLocateRequested() {
        // In driver location mode the map just shows the driver; in any other mode the button is
        // disabled until a location arrives, so repeated taps do not queue more requests.
        if (mapChatView.getWorkMode() == MapChatView.WorkMode.DRIVER_LOCATION) {
            if (mapView != null) {
                mapView.setMarkersDisplayingType(MapLayer.DRIVER_LOCATION);
                mapView.onResumeMap();
            }
        } else {
            mapChatView.setLocationButtonEnabled(false);
            requestLocation(location -> onLocationReceived(location), true);
        }
    }

    public void disableConfirm() {
        confirmButton.setEnabled(false);
    }

    @Override
    public void onCodeConfirmed(String code) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // A code is sent only for card payment, a non-empty code, an existing order and a
        // non-empty text from the payment manager; any missing piece ends the call without a
        // request.
        if (!paymentManager.getPaymentOptions().isCardPayment()) return;
        if (code == null || TextUtils.isEmpty(code)) return;
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) return;
        String orderText = paymentManager.getClientName(order.getId());
        if (orderText != null && !TextUtils.isEmpty(orderText)) {
            Disposable disposable = paymentManager.fetchPaymentRequest(orderText, code)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> handlePaymentEvent(result), throwable -> onPaymentError(throwable));

            // Payment requests are kept in their own container, apart from the other
            // subscriptions, so they can be disposed on their own.
            paymentDisposables.add(disposable);
        }
    }

    public void showOrderUpdating() {
        cancelScheduledTask();

        if (mapView != null) {
            if (chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    !orderContentView.isSuggestedPending()) {
                mapLayer.setMapUserInteractionEnabled(true);
                boolean isSyncActive = StateRepository.getInstance().isThrottled();
                mapLayer.setLongPressable(isSyncActive);
                mapView.setMarkersDisplayingType(MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapView.onResumeMap();
            } else {
                this.markersType = MapLayer.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        // While the cancel reason view is shown, the bottom bar is hidden unless the order is
        // active or new.
        if (cancelReasonView != null && cancelReasonView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
            if (!OrderManager.getInstance().isActiveOrderOrNew()) {
                setBottomVisible(false);
            }
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        // The updating state is shown only when a crew is already assigned to the current order.
        if ((order != null ? order.getActiveBid() : null) != null) {
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
                orderContentView.updateByCurrentOrderState();
            }
        }
    }

    @Override
    public void setPanelState(boolean isFullScreen, boolean isTransitioning) {
        animating = isFullScreen;
        isExpanding = isTransitioning;
        // Touches are intercepted both while the panel is full screen and while it is moving, so a
        // drag cannot reach the map during a transition.
        mainContainer.setInterceptable(isTransitioning || isFullScreen);
    }

    @Override
    public void onChatOpen() {
        replaceViewInGroup(bottomContainer2, chatView);
        showChatView();
    }

    public void loadOrderCrews() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            // The bonus for the current order is loaded; nothing is requested when there is no
            // current order.
            Disposable disposable = PromoRepository.getInstance().loadBonus(order.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> onNewCrewsShown(), throwable -> onOrderError(throwable));
            disposables.add(disposable);
        }
    }

    public void animateBackground() {
        // The overlay is shown at the start of the fade and the footer is set up at its end.
        AnimationUtils.fadeIn(
                auctionAmountView,
                auctionDriversView.getBlackBackground(),
                () -> {
                    showTransparentBackground();
                },
                () -> {
                    setupFooter();
                }
        );
    }

    public void finishWithoutOrder() {
        runFirstCallback();
        SessionManager.getInstance().onLogin();
        // The first check adds nothing, since a restoring mode is never the new order mode; only
        // the restoring mode reopens the main screen.
        if (orderMode != null && !orderMode.equals(OrderMode.CREATING_NEW_ORDER)
                && orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setCrewInfo(null);
            if (CrewManager.getInstance().isBusesCrew()) {
                CrewManager.getInstance().setCacheEnabled(false);
                CrewManager.getInstance().applyCrew();
            }
            MainActivity.startFromShortcut(SelectCrewActivity.this);
        }
        finish();
    }

    @Override
    public void showMessage(int messageRes) {
        showViewMessageById(this.rootContainer, messageRes, false);
    }

    @Override
    public void onCodeCancelled() {}

    public void dismissAccelerationDialog() {
        // The dialog is found by the same tag it was shown with, so this text has to match the tag
        // used when showing it.
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "046a9434-2f5b-4978-bd9e-d614e76bea7f");
    }

    public void animateScaleView(View view, boolean visible) {
        // A scale of 0 hides the view and 1 shows it at full size, over 250 milliseconds.
        float scale = visible ? 1.0F : 0.0F;
        view.animate().scaleX(scale).scaleY(scale).setDuration(250L);
    }

    public void finishOrderFlow() {

        List<Order> orderList = OrderManager.getInstance().getOrdersList();

        // A null orders list counts as zero orders, so the user is sent to the main screen rather
        // than to the current orders list.
        int ordersCount = (orderList != null) ? orderList.size() : 0;
        // A single remaining order in the "aborted" state counts as none, so the user is not sent
        // to a list that holds only that aborted order.
        if (orderList != null && orderList.size() == 1) {
            Order order = orderList.get(0);
            if (order != null && order.getState() != null && order.getState().equals("aborted")) {
                ordersCount = 0;
            }
        }

        runFirstCallback();

        // The driver flag is read before the login and order id reset below and written back
        // afterwards, so it survives that reset.
        boolean driverFlag = PaymentManager.getInstance().isDriverFlagEnabled();

        SessionManager.getInstance().onLogin();
        OrderManager.getInstance().resetOrderUuid();
        // When restoring an existing order, this branch starts the next screen; the check after it
        // covers the other modes.
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setCrewInfo(null);
            if (CrewManager.getInstance().isBusesCrew()) {
                CrewManager.getInstance().setCacheEnabled(false);
                CrewManager.getInstance().applyCrew();
            }
            if (ordersCount > 0) {
                CurrentOrdersActivity.start(SelectCrewActivity.this, getOrderListType());
            } else {
                MainActivity.startFromShortcut(SelectCrewActivity.this);
            }
        }
        PaymentManager.getInstance().setDriverFlag(driverFlag);
        if (ordersCount > 0 && !orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            CurrentOrdersActivity.start(SelectCrewActivity.this, getOrderListType());
        }
        finish();
    }

    public void cancelOrderFlow() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Location location = LocationState.getInstance().getLocation();
        runFirstCallback();
        OrderManager.getInstance().resetOrderUuid();
        cancelScheduledTask();
        Analytics.getInstance().logNotificationsToggled();
        OrderManager.stashAddresses();
        OrderManager.stashZone();
        SessionManager.getInstance().onLogin();
        syncRoutePoints(order, location);
        if (!orderMode.equals(OrderMode.CREATING_NEW_ORDER)
                && orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setCrewInfo(null);
            if (CrewManager.getInstance().isBusesCrew()) {
                CrewManager.getInstance().setCacheEnabled(false);
                CrewManager.getInstance().applyCrew();
            }
            MainActivity.startFromShortcut(SelectCrewActivity.this);
        }
        finish();
        // The selection flag is reset after finish is requested, since finish only schedules the
        // close and this code still runs.
        crewSelected = false;
    }

    public void onResumeHook() {}

    public void showOrderDetails() {
        cancelScheduledTask();
        // The details panel is built only once per screen, guarded by orderDetailsShown.
        if (!orderDetailsShown) {
            showOrderDetailsPanel();
        }
        if (orderContentView != null) {
            if (cancelReasonView != null && cancelReasonView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
                AssignedCrew assignedCrew = OrderManager.getInstance().getCurrentOrder() != null ? OrderManager.getInstance().getCurrentOrder().getActiveBid() : null;
                float height = getResources().getDimension(ru.zenrenix.taxophone.R.dimen.order_content_approximate_view);
                // The collapsed height is raised to the approximate content height only when a
                // crew is assigned and that height is more than 1.75 times the current one; for a
                // collapsed height of 200, a height above 350 is needed.
                if (assignedCrew != null && height > (collapsedHeight) * 1.75f) {
                    collapsedHeight = (int) height;
                }
                setBottomVisible(false);
            }
            orderContentView.showCrewInfoState();
            orderControlView.showCrewAssignedState(false);
        }
        if (mapView != null) {
            // Bottom padding is set only when no other panel is visible, so the map does not
            // reserve room for a panel that covers it anyway.
            if (isNothingVisible()) {
                mapView.setBottomPadding(getOrderPanelHeight());
            }
            if (chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    !orderContentView.isSuggestedPending()) {
                mapLayer.setMapUserInteractionEnabled(true);
                boolean isSyncActive = StateRepository.getInstance().isThrottled();
                mapLayer.setLongPressable(isSyncActive);
                mapView.setMarkersDisplayingType(MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.onResumeMap();
            } else {
                markersType = MapLayer.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    @Override
    public void openAddCard(String paymentId) {
        AddCardActivity.start(SelectCrewActivity.this, paymentId);
    }

    public void onStopHook() {}

    @Override
    public void showGroupButton() {
        prepareGroupButton();
        bottomSheet.expand(
                createAnimationParams(null),
                () -> resetBackgroundAfterAnimation()
        );
    }

    @Override
    public void onCrewSelected(int crewId) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            // Any earlier order update subscription is disposed first, so a fast second selection
            // cannot let an older response arrive after the newer one.
            if (orderUpdateDisposable != null) {
                orderUpdateDisposable.dispose();
                orderUpdateDisposable = null;
            }
            // The request pairs the current order id with the chosen crew id; nothing is sent when
            // there is no current order.
            DeletableOrder deletableOrder = new DeletableOrder(order.getId(), crewId);
            subscribeOrderUpdates(deletableOrder);
        }
    }

    public void onCrewStateChanged(CrewState crewState) {
        // A confirmed cancel: with cancel reasons, they are asked for; otherwise the order is
        // cancelled and the screen left (once: sendCancel completes its callback twice).
        if (hasCancelReasons()) {
            applyCancelState(crewState);
        } else {
            sendCancel(() -> {
                if (!isFinishing()) {
                    cancelOrderFlow();
                }
            }, error -> onOrderCancelFailed(error));
        }
    }

    public void endOrder() {
        cancelScheduledTask();

        // Clearing the order state first stops the content view from reacting to the finished
        // order while the next screen starts.
        if (this.orderContentView != null) {
            this.orderContentView.setOrderState(null);
        }

        runFirstCallback();
        // Payment options are cleared before the finish screen starts, so it does not see the
        // options of the finished order.
        PaymentManager.getInstance().clearPaymentOptions();
        FinishOrderActivity.startReadyToProcess(this);
        PushNotificationHandler.getInstance().flushQueue();
        finish();
    }

    @Override
    public void onDismissed() {
        cancelOrderFlowHook();
        subscribeToLocation();
    }

    @Override
    public void onCrewMarkerSelected(MapMarkerDescriptor markerData) {

        List<AssignedCrew> currentCrews = OrderListManager.getInstance().getOrders();

        // The crew list is read from the provider at call time, so a tap that lands before the
        // list has loaded selects nothing.
        if (this.isCrewAssigned() && currentCrews != null && !currentCrews.isEmpty() && markerData != null) {

            Integer markerPosition = markerData.getMarkerType();

            // A crew is picked only for a strictly positive position; zero, negative or null
            // positions never match a crew id here, so the -105 marker cannot select a crew.
            if (markerPosition != null && markerData.getMarkerType().intValue() > 0) {
                // The loop does not stop at the first match; if two crews share the same id, each
                // match repeats the selection, the animation and both analytics events.
                for (AssignedCrew crew : currentCrews) {
                    if (crew != null && crew.getCrewId() == markerPosition.intValue()) {

                        this.orderContentView.setListItemSelected(true);

                        OrderManager.getInstance().setCrewInfo(crew);
                        this.crewButtonsView.updateButtons();

                        this.orderContentView.refreshCrewInfo();
                        this.orderContentView.updateByCurrentOrderState();
                        this.mapView.onResumeMap();

                        this.crewSelected = true;
                        this.animateSelectState(this.createAnimationParams(null), null);

                        Analytics.getInstance().logCarSelected();
                        this.logCrewSelectOnMap();

                    }
                }
            }
        }

        if (!StateRepository.getInstance().getOffers().isEmpty())
            if (markerData != null) {
                // Only a marker whose position is exactly -105 opens the road event dialog, and
                // only while the offers list is non-empty and the repository reports throttling;
                // any other position, or a null position, falls through silently.
                if (markerData.getMarkerType() != null && markerData.getMarkerType().intValue() == -105) {
                    if (StateRepository.getInstance().isThrottled())
                        showRoadEventDialog(markerData);
                }
            }
    }

    public void onLayoutReady() {

        // The heights are measured only while the chat views are detached, so they are not taken
        // from a layout that includes the chat.
        if (this.chatView != null && !this.chatView.isAttachedToWindow()) {

            if (this.mapChatView != null && !this.mapChatView.isAttachedToWindow()) {
                this.bottomBarHeight = this.orderControlView.getHeight();
                this.collapsedHeight = this.mainContainer.getHeight();
            }

            // With the bottom bar locked, the heights are applied and the panel is maximized at
            // once; otherwise the chat expand animation runs first and maximizes it when done.
            if (bottomBarLocked) {

                this.applyLayoutHeight();
                maximizeOrderContent();

            } else {

                animateChatExpand(
                        createAnimationParams(null),
                        () -> maximizeOrderContent()
                );

            }
        }
    }

    public void showDepartureMarkers() {
        // The loaded flag is reset so that the next unavailable state rebuilds the crew list.
        crewListLoaded = false;
        cancelScheduledTask();

        if (mapView != null) {
            if (chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN &&
                    !orderContentView.isSuggestedPending()) {
                mapView.setMarkersDisplayingType(MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapLayer.setMapUserInteractionEnabled(false);
                mapLayer.setLongPressable(false);
                // The camera is reset only here, when going back to the departure address with
                // available crews.
                mapView.resetCamera();
                mapView.onResumeMap();
            } else {
                this.markersType = MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    public void enableAdjustPan() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    public void showCrewUnavailable() {
        // Does nothing unless the current state is crew unavailable; currentState has to be set
        // before this is called.
        if (!this.currentState.equals(CrewState.CREW_UNAVAILABLE)) return;

        if (this.orderContentView != null) {

            this.orderContentView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
            this.orderContentView.hideCrewViews();

            // The crew list is set up only once until showDepartureMarkers resets the flag, so
            // repeated state updates do not restart the animation.
            if (!this.crewListLoaded) {

                this.crewListLoaded = true;
                this.crewStatusPending = false;
                this.orderContentView.markCrewReset();
                this.orderContentView.setCurrentTabsState(CrewTab.NEAREST);

                // The list is read fresh instead of from the cache, and the selection is cleared,
                // so an earlier crew choice is not shown again.
                OrderListManager.getInstance().setFromCache(false);
                this.orderContentView.setListItemSelected(false);

                setBottomPanelDraggable(true);

                if (this.crewButtonsView != null) {
                    this.attachViewById(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, this.crewButtonsView);
                }

                List<AssignedCrew> crews = OrderListManager.getInstance().getOrders();

                if (crews != null && !crews.isEmpty()) {
                    // A non-empty list that is not ready yet plays the list animation and then
                    // starts a new order; a ready list goes to the selection state and shows the
                    // text info.
                    if (!OrderListManager.getInstance().isLoaded()) {

                        OrderAnimationHolder animationHolder = this.createAnimationParams(null);

                        this.animateSelectState(animationHolder, () -> this.resetOrderAndExit());

                    } else {

                        OrderAnimationHolder animationHolder = this.createAnimationParams(null);

                        this.animateSelectState(animationHolder, () -> this.showTextInfo());

                    }
                } else {

                    OrderAnimationHolder animationHolder = this.createAnimationParams(null);

                    this.animateSelectState(animationHolder, null);

                }
            }
            this.orderContentView.updateByCurrentOrderState();
        }

        if (this.mapView != null) {
            if (this.chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN && !this.orderContentView.isSuggestedPending()) {
                this.mapView.setMarkersDisplayingType(MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                this.mapLayer.setMapUserInteractionEnabled(true);
                boolean isSyncActive = StateRepository.getInstance().isThrottled();
                this.mapLayer.setLongPressable(isSyncActive);
                this.mapView.onResumeMap();

            } else
                this.markersType = MapLayer.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;

        }
    }


    @Override
    public void sendCancel(OrderControlView.CompletionCallback callback,
                           OrderControlView.ErrorCallback errorCallback) {

        this.activeOrderKey = this.getActiveOrderKey();

        // With no current order the id falls back to -1, which the check below treats as "no order
        // to cancel".
        long orderId =

                (OrderManager.getInstance().getCurrentOrder() != null)
                        ? OrderManager.getInstance().getCurrentOrder().getId()
                        : -1L;

        // Local cleanup runs only when an error callback is given; with a null error callback and
        // no order, the request below is still sent with the id "-1".
        if (orderId < 0L && errorCallback != null) {

            this.hideDetailsAnimated();

            if (chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE)
                this.hideChatAndRestore();

            // This clears every piece of cached order state before leaving, so that a later screen
            // does not pick up the cancelled order's details.
            OrderManager.getInstance().updateOrderTimestamp();
            RequirementsManager.getInstance().clearCache();
            OrderManager.getInstance().clearOrderNotification();
            OrderManager.getInstance().clearOrderRecord();
            OrderManager.getInstance().clearOrderFees();
            OrderManager.getInstance().clearOrderSettings();
            OrderManager.getInstance().updateOrderCache();
            OrderManager.getInstance().clearOrderDetails();
            OrderManager.getInstance().clearOrderStatus();
            OrderManager.getInstance().clearOrderPreferences();
            OrderManager.getInstance().clearOrderCache();
            OrderManager.getInstance().clearOrderDraft();

            this.hideOrderStatus();

            // The key is cleared only on this local path; on the network path it keeps the value
            // captured at the top of the method.
            this.activeOrderKey = null;

            finish();
            return;
        }

        // The lambda below needs an effectively final copy of the order id, so it is stored in its
        // own variable.
        long passId = orderId;

        // The order state is looked up by the order id turned into text, and the chain then works
        // on a background scheduler until the main thread hop before the callbacks.
        Disposable subscription =
                OrderManager.getInstance().fetchOrderStateByCode(String.valueOf(orderId))
                        .filter(response -> checkOrderResponse(response))
                        .flatMapCompletable(response -> cancelOrder(response))
                        .subscribeOn(Schedulers.io())
                        .andThen(Completable.defer(
                                PaymentManager.getInstance()::getPaymentCost)
                        )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                () -> onOrderCanceled(callback, passId),
                                e -> onOrderStateError(errorCallback, e)
                        );

        // Holding the subscription in the shared container ties its lifetime to that container, so
        // clearing the container stops a pending cancel.
        disposables.add(subscription);

    }

    public void disableFooter() {
        footerButton.setEnabled(false);
    }

    /**
     * Static, so one value is shared by every instance of this activity and outlives any single
     * one. It gates the attach in onOrderUpdated2.
     */
    private static boolean controlViewAttachBlocked;
    private boolean startShow;
    private boolean isFinishNeeded;
    private Disposable orderSubscription;
    private boolean launched;
    private boolean dataLoaded;
    private boolean cancelling;

    public void refreshScreen() {
        refreshOrderContent();
    }

    @Override
    public void showPaymentPanel() {
        Disposable disposable = ClientInfoRepository.getInstance()
                .loadClientInfos()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clientInfos -> refreshContent(clientInfos), DebugLogger.getInstance()::logException);

        disposables7.add(disposable);
    }

    public void applyCancelState(CrewState res) {
        // Applies only when the cancel-reason view exists, is not already visible, and the manager
        // reports an active or new order. Any other call does nothing.
        if (crewListView != null && crewListView.getDisplayState() != DisplayState.VISIBLE
                && OrderManager.getInstance().isActiveOrderOrNew()) {

            Order order = OrderManager.getInstance().getCurrentOrder();
            crewListView.setCancelState(res);
            // Heights are captured before the expand transition starts, while the containers still
            // have their pre-animation size.
            bottomBarHeight = bottomContainer2.getHeight();
            // The collapsed height is refreshed only when there is no order or the order is not
            // new-valid. Otherwise the earlier value is kept.
            if (order == null || !order.isNewValid()) {
                collapsedHeight = mainContainer.getHeight();
            }
            runExpandTransition(createAnimationParams(null), () -> showCancelView());
        }
    }

    @Override
    public void onBack() {
        FundsFillingActivity.launchCreatedOrder(this, this::showPaymentPanel);
    }

    @Override
    public boolean onError(Throwable exception) {
        return shouldSuppressError(exception);
    }

    public void handleAction(BaseActivity.ActionCallback callback) {
        collapseCrew(createAnimationParams(null), () -> runCallback(callback));
    }

    public void subscribeAppState() {
        cancelledOrderState = getOrderState();
        Disposable disposable = OrderManager.getInstance().finishOrder()
                .subscribeOn(Schedulers.io())
                .andThen(Completable.fromAction(PaymentManager.getInstance()::resetAll))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> refreshAll(), throwable -> onFinishOrderError(throwable));

        disposables7.add(disposable);
    }

    @Override
    public void onCrewListChanged() {
        requestCrewsUpdate();
    }

    public void setRootBackgroundWhite() {
        bottomContainer2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    }

    public void showMarkersMode(MapLayer markers) {
        setPanelsAnimated(false);
        if (mapView != null) {
            mapView.setBottomPadding(0);

            // Also enabled again after this block, so interaction is turned on even when mapView
            // is null.
            mapLayer.setMapUserInteractionEnabled(true);
            mapView.setShouldUseCoordinatesCorrection(false);
            mapView.setMarkersDisplayingType(markers);
            mapView.setMapVisible(false);
            mapView.update();

            currentZoom = mapView.getCurrentZoom();
            // The markers layer is prepared for every map type except the DOUBLE_GIS_VECTOR
            // provider.
            if (mapView.getMapType() != MapSettings.MapProvider.DOUBLE_GIS_VECTOR) {
                mapView.prepareMarkersLayer();
            }
            mapView.showMarkers();

            mapView.setCanGeocodeFromCurrentPosition(true);
            mapView.setCanGeocodeFromMapPosition(true);
        }

        mapLayer.setMapUserInteractionEnabled(true);
        bottomBar.setVisibility(View.GONE);

        if (addressView2 != null) {

            // Only the CHAT and DRIVER_LOCATION layers change the title and work mode. Any other
            // layer still shows the view with its previous mode.
            if (markers == MapLayer.CHAT) {
                addressView2.setTopBarTitle(R.string.chat_msg_map_header);
                addressView2.setWorkMode(MapChatView.WorkMode.CHAT);
                addressView2.onReadyToShow();

            } else if (markers == MapLayer.DRIVER_LOCATION) {
                addressView2.setTopBarTitle(R.string.chat_msg_driver_coords_header);
                addressView2.setWorkMode(MapChatView.WorkMode.DRIVER_LOCATION);
                addressView2.onReadyToShow();
            }

            attachViewToGroup(bottomContainer2, addressView2);
            // The background is cleared after the view is placed, so the map shows behind it.
            bottomContainer2.setBackground(null);

            addressView2.setDisplayState(DisplayState.VISIBLE);
        }

        if (chatView != null) {
            chatView.setDisplayState(DisplayState.HIDDEN);
        }
    }

    public void setContainersWhite() {
        mainContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    }

    @Override
    public void onRequestAccepted() {
        if (startShow) {
            startShow = false;

            if (orderContentView != null) {
                orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
                AnimationUtils.applyLayoutParams(mainContainer, createExpandedParams());

                if (!OrderManager.getInstance().isOrderInProgress() && isOrderFinished()) {
                    orderContentView.showCrewInfoState();
                } else {
                    // A sheet left in the BOTTOM state is treated as an edit in progress. The
                    // content view is put into detail-edit before applyBottomState gets the same
                    // flag.
                    boolean edited = bottomSheet.getState() == BottomSheet.State.BOTTOM;
                    if (edited) {
                        orderContentView.setDetailEdit();
                    }
                    orderContentView.restoreEditView(edited);
                    showOrderDetails();
                }
            }

            if (bottomView != null) {
                bottomView.setLocked(false);
            }

            // This is an else-if, so at most one of the acceleration view and the cancel-reason
            // view fades back in. The acceleration view wins when both are visible.
            if (accelerationView != null && accelerationView.getDisplayState() == DisplayState.VISIBLE) {
                accelerationView.animate().alpha(1f).setDuration(150).start();

            } else if (crewListView != null && crewListView.getDisplayState() == DisplayState.VISIBLE) {
                crewListView.animate().alpha(1f).setDuration(150).start();
            }

            if (bottomBar != null) {
                bottomBar.animate().alpha(1f).setDuration(150).start();
            }
        }
        // Cleared on every call, even when startShow was false and nothing was restored.
        firstOpen = false;
    }

    @Override
    public void onAmountChanged() {

    }

    @Override
    public void onAcceptRequested() {
        collapseCrew(createAnimationParams(null), () -> hideOrderPanel());
    }

    @Override
    protected void onConnectionLost() {
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }

        if (!isOnline()) {
            showOfflineState();
        }

        cancelAuxiliaryDisposable();
    }

    @Override
    public void setCrewTab(CrewTab tab) {
        if (mapView != null) {
            mapView.setSelectedListTab(tab);
            mapView.update();
        }
    }

    public void hideChatAndRestore() {
        if (orderContentView != null && !orderContentView.isNoEdit() && bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
        }

        if (bottomContainer2 != null && savedLayoutParams != null) {
            bottomContainer2.setLayoutParams(savedLayoutParams);
            bottomContainer2.requestLayout();
        }

        if (chatView != null) {
            chatView.setDisplayState(DisplayState.HIDDEN);
        }

        OrderAnimationHolder animationHolder = createAnimationParams(null);
        ConstraintLayout layout = (ConstraintLayout) rootContainer;
        ConstraintSet set = new ConstraintSet();
        // The current constraints are read from the live layout first, so only the bottom
        // container's anchors change when they are applied back.
        set.clone(layout);
        // 3 is the top side, 4 the bottom side
        set.clear(R.id.select_crew_activity_bottom_container, 3);
        // Pins the container's bottom to the root's bottom with no margin, after its top anchor
        // was dropped above.
        set.connect(R.id.select_crew_activity_bottom_container, 4, R.id.select_crew_activity_root_view, 4, 0);
        set.applyTo(layout);

        setRootBackgroundWhite();

        // The white backgrounds are set before the expand starts, so the animation runs over them.
        expandCrew(animationHolder, () -> onChatHidden());

        if (OrderManager.getInstance().isChatAvailable()) {
            updateChatIcon(true);
            updateMessageCount(true);
        }
    }

    @Override
    public void showTrackPanel() {
        animateBottomBlockExpand(createAnimationParams(null), null);
    }

    @Override
    public void onRequestFinished() {
        // This flag is consumed by onRequestAccepted, which runs its restore branch only once per
        // request and then clears it.
        startShow = true;
        setContainersWhite();

        hideDetailsAnimated();

        hideContentViews();
        // The sheet is attached before its state is set below, so the state applies to this
        // container.
        bottomSheet.attach(mainContainer);
        orderContentView.captureEditView();
        orderContentView.hideDetailForCrewSelection();
        // Picks the sheet state from the container height against 75% of the screen. On a 2000 px
        // screen a container taller than 1500 px gives TOP; 1500 px or less gives BOTTOM.
        bottomSheet.setState(mainContainer.getHeight() > (int) (DisplayUtils.getScreenHeight() * 0.75) ? BottomSheet.State.TOP : BottomSheet.State.BOTTOM);
    }

    @Override
    protected void onConnectionRestored() {
        // The crew subscription is restarted 2000 ms after connectivity returns, not at once. The
        // offline state is hidden immediately.
        new Handler().postDelayed(() -> subscribeToCrewUpdates(), 2000L);
        hideOfflineState();

        if (chatView != null) {
            chatView.setInternetAvailable(true);
            chatView.reloadMessages();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code. Codes other than 422
        // and 421 are ignored even on success.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 422:
                    handleIntentData(data);
                    break;
                case 421:
                    if (orderContentView != null) {
                        orderContentView.refreshPaymentOptions();
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();

        // While an update is in flight, back is swallowed completely. After that the checks run in
        // order, and the first open layer is closed and ends the handling.
        if (orderUpdating) {
            return;
        }

        if (mainMenuView.isAttachedToWindow()) {
            onCancelRequested();
            return;
        }

        if (accelerationView.getDisplayState() == DisplayState.VISIBLE) {
            onAcceptRequested();
            return;
        }

        if (crewListView.getDisplayState() == DisplayState.VISIBLE) {
            onClose(false);
            return;
        }

        if (addressView2.getDisplayState() == DisplayState.VISIBLE) {
            onTopBarClosed();
            return;
        }

        if (chatView.getDisplayState() == DisplayState.VISIBLE) {
            hideChatAndRestore();
            return;
        }

        if (orderContentView.isEditActive()) {
            actionTriggered = false;
            orderContentView.setDoneButtonClicked(false);
            orderContentView.onEditorCanceled();
            return;
        }

        if (orderContentView.isDetailEdit()) {
            // A details view for an order that has a server id falls back to the status view.
            // Otherwise the order panel collapses.
            if (order != null && order.getServerId() != null) {
                animateStatusIn(createAnimationParams(null), null);
            } else {
                collapseOrderContent(null);
            }
            return;
        }

        if (order != null) {
            // With an order, the manager state is reset through the exit callback once the base
            // class handles back.
            onExitCallback = () -> orderManager.resetAll();
            super.onBackPressed();

        } else {
            // Without an order, the addresses are stashed before the screen closes.
            OrderManager.stashAddresses();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setScreenType(MenuActivity.ActivityKind.SELECT_CREW_ACTIVITY);
        resolveOrderMode();
        initActivity(R.layout.activity_select_crew);
        costAtStart = getPreliminaryCost();

        findViews();
        setupAnimators();
        subscribeToOrderPolling();
        subscribeStateUpdates();

        // Without an order mode, only the error is shown and the remaining views are never
        // initialised. onResume checks the same field before starting location and connectivity
        // work.
        if (orderMode == null) {
            hideOrderViews();
            showCreateOrderDataErrorDialog();
            return;
        }

        setupAccelerationView();
        initToolbar();
        initCrewViews();
        setupOrderMode();
        setupMainContainerTouchListener();
        setupContainerTouchListener();
        createBackgroundView();
        setupOrdersButton();

        setupOrderContent();
        setupMap();
        listenForPanelsLayout();
        setupBottomBarTouchListener();
        createSwipeDetector();
        showReferralLinkWarning();
        hidePin();
        createChatView();
        createMapChatView();
        setupCrewButtons();
        createAuctionAmountView();
        initNewsAndVibrator();

        initCancelView();
        subscribeOrderState();
        createAnimationController();
        updateOrdersCounter(OrderManager.getInstance().getActiveOrdersCount());
        initFundsFillingViews();

        setupKeyboardListener();
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are disposed first, so no pending result reaches the views nulled below.
        disposables7.clear();
        disposables.clear();
        chatSubscriptions.clear();
        paymentDisposables.clear();

        disposeTimer();
        cancelScheduledTask();

        if (orderContentView != null) {
            orderContentView.releaseViews();
            orderContentView = null;
        }

        if (orderControlView != null) {
            orderControlView.clearListener();
            orderControlView = null;
        }

        if (mapView != null) {
            mapView.release();
            mapView.setListener(null);
            mapView = null;
        }

        if (chatView != null) {
            chatView.cancelLoading();
            chatView = null;
        }

        if (addressView2 != null) {
            addressView2 = null;
        }

        if (backgroundView != null) {
            backgroundView.release();
            backgroundView = null;
        }

        currentOrder = null;

        Glide.get(this).clearMemory();
        unregisterConnectivityListener();
        // The base class is torn down last, after every view has been released.
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Glide.get(this).clearMemory();
        System.gc();
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // recreate() only schedules a new instance, so the pager and chat updates below still run
        // on this one.
        if (OrderManager.getInstance().isPreCalculated()) {
            recreate();
        }

        createSwipeDetector();
        updateChatVisibility();
    }

    @Override
    protected void onPause() {
        refreshMap();
        hideMapView();
        onBeforeCrewRemoved();
        if (connectionDisposable != null) {
            disposables.remove(connectionDisposable);
            connectionDisposable = null;
        }

        // Set only after the map and crew subscription are torn down. onResume clears it again.
        activityPaused = true;

        restoreSoftInputMode();

        if (isEditViewOpen()) {
            backgroundView.setActivityPaused(true);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Crew updates restart only when no price request is running.
        if (isPriceRequestIdle()) {
            subscribeToCrewUpdates();
        }

        if (orderMode != null) {
            subscribeToLocation();
            checkConnection();
            registerConnectivityListener();
        }

        activityPaused = false;

        // Polling starts after the paused flag is cleared.
        startPolling();

        openCrewScreen();
        // A tapped chat push opens the chat here: in onCreate the chat view is not made yet.
        if (PushNotificationHandler.getInstance().isChatMessage()) updateChatVisibility();

        if (isCrewSearchPending()) {
            showFeedbackDialog();
        }

        if (orderContentView != null && PaymentManager.getInstance().isPaymentOptionsChanged()) {
            orderContentView.refreshPaymentOptions();
            // The changed flag is reset right after refreshing, so a later resume does not refresh
            // again.
            PaymentManager.getInstance().setPaymentOptionsChanged(false);
            showPaymentPanel();
        }

        if (isEditViewOpen()) {
            backgroundView.setActivityPaused(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        refreshOrdersCounter();
        if (mapView != null) {
            mapView.onStartMap();
        }
    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.cancelAnimators();
            mapView.onStopMap();
        }
        super.onStop();
    }

    public void onCrewInfoUpdated() {
        if (OrderManager.getInstance().isChatAvailable()) {
            if (chatView != null) {
                chatView.setCrewInfo(OrderManager.getInstance().getCrewInfo());
                onLayoutReady();
            }
        }
    }

    public void onOrderUpdated2() {
        // The control view is attached only when neither the cancel-reason view nor the chat is
        // visible, and the static block flag is off.
        if (orderControlView != null
                && crewListView.getDisplayState() != DisplayState.VISIBLE
                && chatView.getDisplayState() != DisplayState.VISIBLE
                && !controlViewAttachBlocked) {
            attachViewById(R.id.select_crew_activity_bottom_container, orderControlView);
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        // Only an order that already has a server id is switched to the updating state.
        if ((order != null ? order.getServerId() : null) != null) {
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
                orderContentView.onReadyToShow();
            }
        }
    }

    @Override
    public void setMainContainerDraggingState(boolean enable) {
        mainContainer.setInterceptable(enable);
    }

    @Override
    public void onConfirmOrder() {
        // When the content is expanded or selecting, it collapses first and the views refresh
        // after the animation. Otherwise they refresh at once.
        if (orderContentView.getAnimatingState() == ContainerState.EXPANDED ||
                orderContentView.getAnimatingState() == ContainerState.SELECTION) {
            collapseOrderContent(() -> refreshOrderViews());
        } else {
            refreshOrderViews();
        }
    }

    public void setSoftInputAdjustResize() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public void setPanelsAnimated(boolean visible) {
        // Only panels that are currently visible are animated. Hidden ones are left untouched.
        if (headerContainer.getVisibility() == View.VISIBLE) {
            animateScaleView(headerContainer, visible);
        }
        if (confirmButton.getVisibility() == View.VISIBLE) {
            animateScaleView(confirmButton, visible);
        }
    }

    @Override
    public void setDraggable(boolean draggable) {
        // INVISIBLE keeps the tab strip's space in the layout, so the content does not shift when
        // dragging toggles.
        tabLayout.setVisibility(draggable ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onInfoReceived(City city) {

    }

    @Override
    public void sendCancelAndRetry(OrderControlView.CompletionCallback onComplete, OrderControlView.ErrorCallback onError) {
        Disposable disposable = PromoRepository.getInstance().loadPromos()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> invokeCallback(onComplete), error -> invokeErrorCallback(onError, error));
        disposables7.add(disposable);
    }

    @Override
    public void onAccelerated() {
        // A new order (none followed yet) or a live one is updated; a closed one is not.
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.isClosed()) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        // Read as (has changes and can be updated) or acceleration shown. The acceleration panel
        // forces an update even when nothing changed.
        if (orderManager.isRequirementSelected(Order2.ChangeField.ALL) && orderManager.canBeUpdated() || isAccelerationShown()) {
            orderUpdating = true;
            // Captured before the request starts, so the result handler sees the address state as
            // it was at submission.
            boolean addressesChanged = orderManager.isRequirementSelected(Order2.ChangeField.ADDRESSES);
            orderContentView.setProgressVisible(true);
            orderContentView.setOrderUpdatedNow(true);
            cancelAuxiliaryDisposable();
            if (isAccelerationShown()) {
                logAccelerateButtonClick();
            }
            disposeTimer();
            Disposable disposable = TimeManager.getInstance().loadCurrentZone()
                    .map(result -> shouldProcessOrder(orderManager, result))
                    .flatMap(result -> buildOrderUpdate(orderManager, result))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            state -> handleOrderStateResult(orderManager, addressesChanged, state),
                            e -> onOrderUpdateError(e)
                    );

            disposables7.add(disposable);
        }
    }

    @Override
    public void onMapLongPress(MotionEvent e) {
        // Road-event creation opens only while the state repository reports throttled.
        if (StateRepository.getInstance().isThrottled()) {
            GeoPosition position = mapView.toMapPoint(e.getX(), e.getY());
            RoadEventDialog dialog = new RoadEventDialog();
            dialog.setListener(this);
            dialog.setLocation(position);
            dialog.showSafely(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    public void restoreSoftInputMode() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public void onCrewAccepted(int crewId) {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            // Any earlier order subscription is disposed first, so only one subscription is active
            // after accepting.
            if (orderSubscription != null) {
                orderSubscription.dispose();
                orderSubscription = null;
            }

            DeletableOrder orderInfo = new DeletableOrder(order.getId(), crewId);
            onLoadingStarted();
            subscribeToOrder(orderInfo);
        }
    }

    @Override
    public void onPrimaryAction() {
        showFeedbackDialog();
    }

    public void submitOrderUpdate() {
        if (!isOrderFinished()) {
            return;
        }

        // The timer and auxiliary work are stopped before the content view enters its submitting
        // state.
        disposeTimer();
        cancelAuxiliaryDisposable();
        if (orderContentView != null) {
            orderContentView.setDetailEdit();
            orderContentView.setProgressVisible(true);
            orderContentView.setOrderUpdatedNow(true);
            orderContentView.setProgressVisible(true);
        }

        Disposable disposable = PaymentManager.getInstance().sendCostOptions(false, false)
                .andThen(getGpayPaymentSingle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> finishOrderUpdate(), e -> {
                    onCancelError(e);
                });
        disposables7.add(disposable);
    }

    @Override
    public void onGeocodingFinished() {
        pinView.setGeocodeInProgress(false);
        footerButton.setEnabled(true);
        if (pinView.isCollapsed()) {
            pinView.showAddress(() -> refreshPinView());
        }
    }

    @Override
    public void showMessage(String message) {
        showLayoutMessage(message);
    }

    /** Hides the order details shown by showOrderDetails, with the pending delayed hide dropped. */
    private void hideDetailsAnimated() {
        cancelScheduledTask();
        if (orderContentView != null) {
            orderContentView.hideDetailAndEdit();
        }
    }

    /** Sets the unread counter on the chat button; chatOnly skips the count stored for the order. */
    private void updateMessageCount(boolean chatOnly) {
        if (orderControlView != null) {
            setCounterText(getUnreadMessageCount(chatOnly), orderControlView.getMsgCount());
        }
    }

    private void updateChatIcon(boolean chatOnly) {
        setChatButtonVisible(true);
        setChatBadgeVisible(getUnreadMessageCount(chatOnly) > 0);
    }

    private void setChatButtonVisible(boolean visible) {
        if (orderControlView != null) {
            orderControlView.getChatButton().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setChatBadgeVisible(boolean visible) {
        if (orderControlView != null) {
            orderControlView.getMsgCount().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setBottomVisible(boolean visible) {
        if (bottomBar != null) {
            bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The map keeps room for the order panel only while no other panel covers it. */
    private void refreshMapPadding() {
        if (mapView != null) {
            mapView.setBottomPadding(isNothingVisible() ? getOrderPanelHeight() : 0);
        }
    }

    private boolean isAccelerationShown() {
        return accelerationView != null
                && accelerationView.getDisplayState() == AccelerationView.DisplayState.VISIBLE;
    }

    /** Start and end steps of the expand queues: the panel is busy until it reaches its new state. */
    private void onExpandStarted() {
        animating = true;
    }

    private void onExpandFinished(ContainerState state) {
        animating = false;
        if (orderContentView != null) {
            orderContentView.setAnimatingContainerState(state);
        }
    }

    private void onChatExpandStart() {
        onExpandStarted();
    }

    private void onChatExpandEnd() {
        onExpandFinished(ContainerState.MAXIMIZED);
    }

    private void onAccelerateExpandStart() {
        onExpandStarted();
    }

    private void onAccelerateExpandEnd() {
        onExpandFinished(ContainerState.EXPANDED);
    }

    private void onAuctionExpandStart() {
        onExpandStarted();
    }

    private void onAuctionExpandEnd() {
        onExpandFinished(ContainerState.MAXIMIZED);
    }

    private void onBottomBlockExpandStart() {
        onExpandStarted();
    }

    private void onBottomBlockExpandEnd() {
        onExpandFinished(ContainerState.EXPANDED);
    }

    /** While offline the order buttons are covered, so no request starts without a network. */
    private void showOfflineState() {
        if (orderControlView != null) {
            orderControlView.showFlapView();
        }
    }

    private void hideOfflineState() {
        if (orderControlView != null) {
            orderControlView.hideFlapView();
        }
    }

    private void hideErrorSnackbar() {
        if (errorSnackbar != null) {
            errorSnackbar.dismiss();
        }
    }

    private void showUpdateProgress() {
        if (orderContentView != null) {
            orderContentView.setProgressVisible(true);
        }
    }

    private void hideOrderCrews() {
        if (mapView != null) {
            mapView.clearMapMarkers();
        }
    }

    private void logDriverListOpened() {
        Analytics.getInstance().logCustomEvent("on_driver_list_open", new Bundle());
    }

    /** Drops the pending delayed hide of the order details, if one is scheduled. */
    private void cancelScheduledTask() {
        if (delayHandler != null && delayRunnable != null) {
            delayHandler.removeCallbacks(delayRunnable);
        }
    }

    /** Feeds a map touch to the swipe detector that decides the panel's drag direction. */
    private void trackTouch(MotionEvent event) {
        if (swipeDetector != null) {
            swipeDetector.handleTouch(event);
        }
    }

    @Override
    public boolean hasActiveAuction() {
        return OrderManager.getInstance().isAuctionActive();
    }

    @Override
    public void onAccelerate() {
        logAccelerateButtonClick();
        showAccelerationView();
    }

    @Override
    public void onCrewsUpdated() {
        refreshMapPadding();
    }

    @Override
    public void onCityChanged(City city) {
        if (orderContentView != null) {
            orderContentView.onRoutePointChanged(city);
        }
    }

    @Override
    public void onGeocodingStarted() {
        pinView.setGeocodeInProgress(true);
        footerButton.setEnabled(false);
    }

    /** New driver offers in the auction list: the list plays its sound, the phone vibrates. */
    @Override
    public void onNewCrewsShown() {
        vibrate();
    }

    /** The panel's "client is coming": the driver is told, as the order notification's action does; the client sees it confirmed. */
    @Override
    public void onClientComing() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        disposables.add(OrderManager.getInstance().notifyDriverAsync(order != null ? order.getId() : -1L)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> showMessage(R.string.select_crew_status_view_client_is_coming), DebugLogger.getInstance()::logException));
    }

    @Override
    public void onNewMessage() {
        vibrate();
    }

    @Override
    public void onMessagesChanged() {
        if (orderControlView != null) {
            setCounterText(getUnreadMessageCount(true), orderControlView.getMsgCount());
        }
    }

    @Override
    public void onDriverLocationClick(ChatLocation location) {
        if (mapView != null && location != null) {
            mapView.moveMapToPoint(new GeoPosition(location.getLatitude(), location.getLongitude()), true);
        }
    }

    private void showAutoPaymentDialog() {
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.select_crew_status_view_payment_type_changed_title)
                .setMessageRes(R.string.select_crew_status_view_payment_type_changed_msg)
                .setFirstButton(R.string.app_ok, null)
                .setCancelable(true)
                .show(AppDialogFragment.Builder.randomTag());
    }

    /** Crew types can be chosen when the draft lets an order be created with a crew type set. */
    private boolean hasCrewTypeAccess() {
        return canCreateOrder() && OrderManager.getInstance().getCrewType() != null;
    }

    /** A zero cost under a promo is confirmed by the user before the status changes. */
    private void showPromoCostDialog(CrewState state) {
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.select_crew_status_view_payment_type_changed_title)
                .setMessageRes(R.string.select_crew_status_view_payment_type_changed_msg)
                .setFirstButton(R.string.app_ok, () -> confirmStatusChange(state))
                .setSecondButton(R.string.app_cancel, () -> showCancelOrderDialog(state))
                .setCancelable(false)
                .show(AppDialogFragment.Builder.randomTag());
    }

    private boolean canAcceptOrder() {
        return canCreateOrder() && !OrderManager.getInstance().isOrderCreating();
    }

    /** Ticks for the preliminary cost updates: one now, then every ten seconds. */
    private Flowable<Long> costUpdateTicks() {
        return Flowable.interval(0L, 10L, TimeUnit.SECONDS);
    }

    private Publisher<Order> requestOrder(OrderManager orderManager, Long tick) throws Exception {
        return orderManager.loadOrderStateChain().toFlowable();
    }

    private void applyOrder(OrderManager orderManager, Order order) throws Exception {
        lastOrder = order;
        orderManager.setCurrentOrderId(order.getId());
    }

    private void showOrderUnavailable() {
        showViewMessageById(rootContainer, R.string.error_dialog_service_temporarily_unavailable_msg, false);
    }

    private void onCancelSuccess() {
        resetOrderAndUi();
        subscribeAppState();
    }

    private void onOrderInfoLoaded(OrderForStateResponse info) {
        enableConfirm();
        onOrderStateReceived(info);
    }

    private void showRejectedError() {
        showViewMessageById(rootContainer, R.string.available_crews_status_create_order_error_message, false);
    }

    private void showDeclinedError() {
        showViewMessageById(rootContainer, R.string.order_state_driver_refused_desc, false);
    }

    private void hideOrderMenus() {
        if (mainMenuView != null && mainMenuView.getParent() == mainContainer) {
            closeMainMenu();
        }
        hideStatusAlert();
    }

    /** A completed order closes the order views; any other state refreshes the content. */
    private void onOrderStateReceived(OrderForStateResponse state) {
        if (OrderManager.getInstance().isOrderCompleteState(state)) {
            closeCompletedOrder();
        } else {
            refreshOrderContent();
        }
    }

    private void updateFooterButton() {
        footerButton.setEnabled(!PaymentManager.getInstance().getPaymentOptions().isPaymentRequired());
    }

    private boolean canRetryOrder() {
        return OrderManager.getInstance().isRetryAvailable() && OrderManager.getInstance().getPendingOrder() != null;
    }

    private int getErrorDialogType() {
        return canCreateOrder() ? R.string.available_crews_status_create_order_error_message
                : R.string.available_crews_status_create_order_data_error_message;
    }

    /**
     * The create order error: retry repeats the pending order when allowed, otherwise the screen
     * is left without an order.
     */
    private void showCreateOrderError(boolean retryable, boolean canRetry, boolean cancelable, int messageRes) {
        AppDialogFragment.Builder builder = new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.available_crews_status_create_order_error_title)
                .setMessageRes(messageRes)
                .setCancelable(cancelable);
        if (retryable && canRetry) {
            builder.setFirstButton(R.string.app_ok, () -> retryPendingOrder(OrderManager.getInstance().getPendingOrder()))
                    .setSecondButton(R.string.app_cancel, this::finishWithoutOrder);
        } else {
            builder.setFirstButton(R.string.app_ok, null).setOnDismissListener(this::finishWithoutOrder);
        }
        builder.show(AppDialogFragment.Builder.randomTag());
    }

    private void showNoCrewsDialog() {
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.available_crews_status_create_order_error_title)
                .setMessageRes(R.string.crews_not_found_warning_text_2)
                .setFirstButton(R.string.app_ok, null)
                .setOnDismissListener(this::finishWithoutOrder)
                .setCancelable(true)
                .show(AppDialogFragment.Builder.randomTag());
    }

    /** The warning text goes to the user; the order goes on as on success. */
    private void handleOrderWarning(OrderForCreatingResponse response) {
        if (!response.getMessage().isEmpty()) {
            showMessage(response.getMessage());
        }
        showOrderControls();
    }

    /** Drops the screen's subscriptions and timers before another screen opens. */
    private void prepareToLeave() {
        cancelScheduledTask();
        disposeTimer();
        disposables.clear();
    }

    private void retryPendingOrder(Order2 pendingOrder) {
        OrderManager.getInstance().setPendingOrder(pendingOrder);
        onLoadingStarted();
        loadOrderData();
    }

    private void setOrderContentViewDetails() {
        if (orderContentView != null) {
            orderContentView.refreshDetailAndRequirements();
        }
    }

    /** Another crew took the order: its markers are redrawn and the phone vibrates. */
    private void showCrewChangedNotice() {
        showOrderedCrewMarkers();
        vibrate();
    }

    private void updatePaymentInfo() {
        if (orderContentView != null) {
            orderContentView.refreshPaymentsIfVisible();
        }
    }

    private void refreshOrderList() {
        orderContentView.showNoCrewsOrList();
        adjustMainContainerLayout();
    }

    private void showCrewDeclinedDialog() {
        new AppDialogFragment.Builder(this)
                .setMessageRes(R.string.order_state_driver_refused_desc)
                .setFirstButton(R.string.app_ok, null)
                .setCancelable(true)
                .show(AppDialogFragment.Builder.randomTag());
    }

    private void resetOrderState() {
        crewListLoaded = false;
        crewArrivalHandled = false;
        currentState = null;
        previousState = null;
    }

    private void initCrewsChoice() {
        crewsChoice = OrderManager.getInstance().hasCrewTypes() ? CrewsChoice.AVAILABLE : CrewsChoice.UNAVAILABLE;
    }

    /** A chat session needs the crew: one is assigned to the current order. */
    private boolean needsCrewIdentifier() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getActiveBid() != null;
    }

    private boolean isCounterEnabled() {
        return OrderManager.getInstance().isMultiOrderMode();
    }

    private void onCrewAvailabilityChanged(Order order) throws Exception {
        onCrewAvailabilityChecked(order != null && order.getActiveBid() != null);
    }

    /** The share link of the trip goes to the system share sheet. */
    private void onCancelResult(String link) {
        if (orderControlView != null) {
            orderControlView.setShareTripEnabled(true);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(intent, null));
    }

    private boolean isConfirmAvailable() {
        return canCreateOrder() && !isBusy();
    }

    private void animateBottomPanel() {
        AnimationUtils.animateVisibility(bottomContainer2, true, null);
    }

    /** A non-zero last acceleration counts as used; without the view the status is unknown. */
    private AccelerationDialog.AccelerationStatus getAccelerationState() {
        if (accelerationView == null) {
            return AccelerationDialog.AccelerationStatus.ACCELERATION_UNKNOWN;
        }
        return accelerationView.getLastAccelerationValue() > 0
                ? AccelerationDialog.AccelerationStatus.ACCELERATION_USED
                : AccelerationDialog.AccelerationStatus.ACCELERATION_NOT_USED;
    }

    private void logAccelerationUsed() {
        Analytics.getInstance().logCustomEvent("on_acceleration_used", new Bundle());
    }

    private void onAuctionCollapsed(boolean skipRestore) {
        onExpandFinished(ContainerState.COLLAPSED);
        onTransitionEnd(skipRestore);
        if (!skipRestore) {
            restoreOrderPanel();
        }
    }

    private void onCrewCollapsed(boolean skipRestore) {
        onExpandFinished(ContainerState.COLLAPSED);
        onTransitionEnd(skipRestore);
        if (!skipRestore) {
            restoreOrderPanel();
        }
    }

    /** The road event dialog is closed: a crew selection left pending by its marker tap is dropped. */
    private void cancelOrderFlowHook() {
        if (mapView != null) {
            mapView.cancelPendingCrewSelection();
        }
    }

    private void showAutoSearchPanel() {
        orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
        orderContentView.showAutoSearchText();
    }

    /** Saves the agreement (base64 PDF); the answer says whether the file was written. */
    private Single<Boolean> fetchAgreementData(String orderText) {
        return Single.fromCallable(() -> AgreementPdf.saveAgreementFromBase64(orderText));
    }

    private Single<Bitmap> loadAgreementBitmap(Boolean saved) {
        return Single.fromCallable(() -> {
            if (!saved) throw new IOException("agreement not saved");
            return AgreementPdf.renderAgreementPreview();
        });
    }

    private void onAgreementLoaded(Bitmap preview) {
        AgreementActivity.start(this);
    }

    private void onAgreementError(Throwable throwable) {
        DebugLogger.getInstance().logException(throwable);
        showViewMessageById(rootContainer, R.string.download_agreement_error, false);
    }

    /** A payment that needs the bank page opens it; any other answer refreshes the payments. */
    private void handlePaymentEvent(CardPayment payment) {
        if (payment.getConfirmationUrl() != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payment.getConfirmationUrl())));
        } else {
            updatePaymentInfo();
        }
    }

    private void setupFooter() {
        footerButton.setOnClickListener(view -> onFooterButtonClick(view));
        footerButton.setVisibility(View.VISIBLE);
    }

    private void showOrderDetailsPanel() {
        orderDetailsShown = true;
        orderContentView.restoreEditView(false);
    }

    private void prepareGroupButton() {
        footerButton.setVisibility(View.GONE);
        orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
    }

    /** Client infos loaded: the payments are shown again with them. */
    private void refreshContent(List<ClientInfo> infos) {
        if (orderContentView != null && !infos.isEmpty()) {
            orderContentView.refreshPaymentOptions();
        }
    }

    private ViewGroup.LayoutParams createExpandedParams() {
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        return params;
    }

    private void initToolbar() {
        headerContainer.setOnClickListener(view -> onHideStatusClick(view));
    }

    private void initCrewViews() {
        bottomView = crewButtonsView;
    }

    private Disposable connectionDisposable;

    private void checkConnection() {
        Disposable disposable = connectionDisposable = OrderManager.getInstance().observeConnectionState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(connected -> {
                    if (connected) onConnectionRestored(); else onConnectionLost();
                }, DebugLogger.getInstance()::logException);
        disposables.add(disposable);
    }

    /** While the new order is still in the crew search, the queue alert tells the user so. */
    private void showFeedbackDialog() {
        showOrderInQueueAlert();
    }

    /** The zone answer goes on only while the order can still be updated. */
    private boolean shouldProcessOrder(OrderManager orderManager, DriverTrack zone) throws Exception {
        return orderManager.canBeUpdated();
    }

    /** The update request: the order id with the accelerations chosen in the acceleration view, else the pending order's edits and its requirements. */
    private SingleSource<Order2.ValueHolder> buildOrderUpdate(OrderManager orderManager, Boolean process) throws Exception {
        if (!process) {
            return Single.error(new IllegalStateException("order cannot be updated"));
        }
        boolean accelerated = isAccelerationShown();
        return Single.fromCallable(() -> {
            Order2 edited = accelerated ? null : orderManager.getPendingOrder();
            JsonObject request = edited == null ? new JsonObject()
                    : new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJsonTree(edited).getAsJsonObject();
            request.addProperty("order_id", orderManager.getOrderId());
            return new OrderRemoteApi().updateOrder(accelerated
                    ? OrderRemoteApi.addRequirementsToJson(request, RequirementsManager.getInstance().getCachedRequirements(false), "attribute_values", null, false, false)
                    : OrderRemoteApi.addRequirements(request, "attribute_values"));
        });
    }

    private void animateStatusTransition() {
        showStatusViews();
        adjustMainContainerLayout();
    }

    private void applyDeferredUpdate() {
        updateContainerState();
    }

    private void applyDeferredLayout() {
        adjustMainContainerLayout();
    }

    private void onPriceRequestDone(Boolean refreshed) {
        if (refreshed) {
            refreshOrderState();
        }
    }

    private void resetUserInteraction() {
        lastDirection = null;
        setMainContainerDraggingState(true);
    }

    /** Applies the order's state from the server to the screen, then polls again while the screen is shown. */
    private void pollOrder() {
        disposables.add(OrderManager.getInstance().observeCurrentOrder().firstOrError().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).doFinally(() -> { if (!activityPaused) startPolling(); })
                .subscribe(order -> handleOrderUpdate(OrderManager.getInstance(), order), error -> onOrderStateError(null, error)));
    }

    private void onHoldConfirmWaitAccepted() {
        fetchPaymentForOrder();
    }
}
