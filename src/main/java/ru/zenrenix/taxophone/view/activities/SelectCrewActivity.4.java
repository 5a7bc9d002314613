package ru.zenrenix.taxophone.view.activities;

import a9.h_2;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import app.address2.AddressBeforeCreating;
import address.OrderAddress;
import app.crew5.AssignedCrew;
import app.crew.CrewManager;
import app.dialogs.AccelerationDialog;
import app.dialogs.AttributeErrorDialog;
import app.dialogs.CardAuthDialog;
import app.dialogs.RoadEventDialog;
import app.location.nearby.LocationState;
import app.rx.schedulers.DebugLogger;
import app.map.markers.UpdateOrderMapConfigurer;
import app.order3.Order;
import order.OrderDraft;
import app.ui.special_transport.OrderStateListener;
import order.OrderManager;
import ordermode.OrderMode;
import order_map.ContainerState;
import order_map.CrewState;
import order_map.OrderState;
import app.order.payment.PaymentManager;
import app.animation.QueueDispatcher;
import app.repository.StateRepository;
import app.requirements.RequirementsManager;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRequestErrors;
import ru.zenrenix.taxophone.provider.order_provider.internal.PendingOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentStatus;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;
import ru.zenrenix.taxophone.utils.animation_utils.SheetHeightCalculator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewSizeUtils;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.AccelerationView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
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
import settings.AppSettings;
import app.util.DisplayUtils;
import app.util.GeoUtils;

/**
 * Screen that follows an order from crew selection or auto search through crew assignment and
 * arrival, coordinating the map, bottom sheet panels, chat, acceleration and auction views.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.CrewButtonsListener, OrderContentView.OrderContentListener,
        MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener, OrderControlView.OrderControlListener,
        AccelerationView.AccelerationListener, OrderCancelReasonView.CloseListener, OrderCancelReasonView.CancelReasonListener,
        CardAuthDialog.CardAuthDialogListener, RoadEventDialog.RoadEventDialogListener, ChatView.ChatListener,
        MapChatView.MapChatListener, OrderStateListener, AuctionDriversView.AuctionDriversListener, AuctionAmountView.AuctionAmountListener,
        AnimationUtils.AnimationCallback, AccelerationDialog.AccelerationDialogListener {
    private MapViewTouchableLayer mapLayer;
    private SheetHeightCalculator bottomSheet;
    private View dimView;
    private ComplexAnimatorController complexAnimator;
    private View ordersButton;
    private QueueDispatcher animationQueueRunner;
    private TextView ordersCountTextView;
    private FooterButtonView footerButton;
    private ViewGroup bottomContainer;
    private OrderMode orderMode;
    private boolean crewListLoaded;
    private Snackbar snackbar;
    private boolean backPressHandled;
    private boolean autoZoomEnabled;
    private boolean doneClicked;
    private boolean crewStateHandled;
    private boolean completionShown;
    private boolean requestInProgress;
    private boolean orderUpdatePending;
    private boolean orderSending;
    private CrewState previousOrderState;
    private View footerOverlayView;
    private CrewState currentState;
    private ProgressBar progressBar;
    private boolean mapReady;
    private TextView statusTextView;
    private List<AddressBeforeCreating> crewLocations;
    private ViewGroup rootContainer;
    private ViewGroup headerContainer;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup controlsContainer;
    private OrderContentView orderContentView;
    private CrewButtonsView bottomView;
    private OrderControlView orderControlView;
    private boolean crewAssignedHandled;
    private AccelerationView accelerationView;
    private boolean crewArrivalHandled;
    private OrderCancelReasonView crewListView;
    private ChatView chatView;
    private AuctionDriversView backgroundView;
    private AuctionAmountView mainMenuView;
    private MapViewBase mapView;
    private boolean mapTouchHandled;
    /**
     * Holds the order state subscriptions started here, so that they are disposed together.
     */
    private final x8.a_2 disposables = new x8.a_2();
    private boolean animating = false;
    private boolean isExpanding = false;
    /**
     * Starts as UNKNOWN until a crew choice is resolved.
     */
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;

    /**
     * Does nothing when the content view is absent or already collapsed, so repeated calls do not
     * queue duplicate animations.
     */
    private void collapseOrderContent(AnimationUtils3.Callback callback) {
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null && orderContentView.getAnimatingState() != ContainerState.COLLAPSED) {
            // The footer and map touches stay disabled while the hide and collapse queues run; the
            // callback fires only after both queues finish.
            footerButton.setVisibility(View.GONE);
            mapLayer.setMapUserInteractionEnabled(false);
            Queue hideQueue = complexAnimator.createHideQueue(createAnimationParams(null), false, () -> onCollapseAnimationStarted());
            Queue collapseQueue = complexAnimator.createQueue(createAnimationParams(null), ComplexAnimatorController.Animation.COLLAPSE);
            animationQueueRunner.run(collapseQueue, hideQueue, () -> finishCollapse(callback));
        }
    }

    private void hideOrdersButton() {
        ordersCounterView.setVisibility(View.GONE);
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
        if (error instanceof OrderRequestErrors.RejectedException) {
            showRejectedError();
        } else if (error instanceof OrderRequestErrors.DeclinedException) {
            showDeclinedError();
        } else {
            showCommonError();
        }
        hideLoading();
        DebugLogger.getInstance().logException(error);
        requestInProgress = false;
    }

    /**
     * Restores the cancel button after 500 ms, by which time the error message has been shown.
     */
    private void onCancelOrderError(Throwable error) throws Exception {
        showMessage(ru.zenrenix.taxophone.R.string.dialog_about_unable_to_cancel_order_title);
        DebugLogger.getInstance().logException(error);
        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView != null) {
            orderControlView.postDelayed(() -> restoreCancelButton(), 500L);
        }
    }

    // Retries the failed request after a 3 second delay.
    private yb.a_2 retryWithDelay(u8.f_2 errors) throws Exception {
        // Each failure is first passed to handleRetryError, and the resubscription is then delayed
        // by 3000 ms.
        return errors.C((h_2<Throwable>) error -> handleRetryError(error)).q(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Locks the controls and hides the menus before the cancel request, so the user cannot act on
     * the order while it is being cancelled.
     */
    private void startOrderCancel() {
        hideErrorSnackbar();
        RequirementsManager.getInstance().clearCache();
        lockOrderControls();
        hideOrderMenus();
        cancelOrder(() -> onOrderCancelled(), error -> onOrderCancelFailed(error));
    }

    /**
     * The crew list is marked stale before the request. The state is fetched on the t9 scheduler
     * and delivered on the w8 scheduler.
     */
    private void refreshOrderState() {
        crewListLoaded = false;
        x8.b_2 disposable = OrderManager.getInstance().requestOrderState().C(t9.a_2.b()).t(w8.a_2.a())
                .A(state -> onOrderStateReceived(state), error -> onOrderStateError(error));
        disposables.b(disposable);
    }

    /**
     * With a created order, the hint is suppressed in compact or simple mode or when the crew
     * already has a photo. Without an order, it is suppressed in compact or simple mode or when
     * crew choice is hidden.
     */
    private boolean canShowCrewHint() {
        Order createdOrder = OrderManager.getInstance().getCreatedOrder();
        if (createdOrder != null) {
            AssignedCrew crew = createdOrder.getCrew();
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
        refreshPaymentState();
        updateFooterButton();
    }

    /**
     * The black background is made visible at alpha 0 here and set to full opacity in
     * onAuctionAmountShown.
     */
    private void showAuctionAmountView() {
        backgroundView.getBlackBackground().setAlpha(0.0F);
        backgroundView.getBlackBackground().setVisibility(View.VISIBLE);
        showInContainer(mainContainer, mainMenuView);
        orderControlView.showAuctionState();
        footerButton.setVisibility(View.VISIBLE);
        // Touches are no longer intercepted by the main container while the auction amount view is
        // shown.
        mainContainer.setInterceptable(false);
    }

    /**
     * Fits the map to all crews only when the chat is hidden and auto zoom is on.
     */
    private void onCrewsLoaded(List crews) throws Exception {
        StateRepository.getInstance().setCrewsLoaded(true);
        if (mapView != null) {
            ChatView chatView = this.chatView;
            if (chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.HIDDEN && autoZoomEnabled) {
                mapView.showAllCrews();
                mapView.refresh();
            }
        }
    }

    /**
     * Loading and requestInProgress are reset before branching, so every response outcome leaves
     * the screen ready for another request.
     */
    private void handleCreateOrderResponse(OrderForCreatingResponse response) {
        hideLoading();
        requestInProgress = false;
        if (response.isSuccess()) {
            showOrderCreated();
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
                    PendingOrder pendingOrder = OrderManager.getInstance().getPendingOrder();
                    // Repeat is offered only when a pending order exists and is repeatable.
                    showAttributeErrorDialog(response.getMessage(), pendingOrder != null && pendingOrder.isRepeatable(), false,
                            new AttributeErrorDialog.Listener() {
                                @Override
                                public void onClose() {
                                    // Closing drops the pending order and, if the user came from
                                    // manual crew choice, resets that choice before returning to
                                    // the main screen.
                                    OrderManager.getInstance().setPendingOrder(null);
                                    SelectCrewActivity.this.prepareToLeave();
                                    if (CrewManager.getInstance().isFromManualCrewChoice()) {
                                        CrewManager.getInstance().setFromManualCrewChoice(false);
                                        CrewManager.getInstance().reset();
                                    }
                                    MainActivity.start(SelectCrewActivity.this);
                                    SelectCrewActivity.this.finish();
                                }

                                @Override
                                public void onMessage(int messageId) {
                                    SelectCrewActivity.this.showMessage(messageId);
                                }

                                @Override
                                public void onRetry() {
                                    // Retry is disallowed before resubmitting, so this retry is
                                    // the only one.
                                    OrderManager.getInstance().setRetryAllowed(false);
                                    SelectCrewActivity.this.retryPendingOrder(pendingOrder);
                                }
                            });
                    return;
                }
            }
            showCommonError();
        }
    }

    private void refreshCrewViews() {
        updateCrewMarker();
        updateOrderStatusText();
    }

    private void setupMap() {
        MapViewBase mapView = new UpdateOrderMapConfigurer().create(this, this);
        this.mapView = mapView;
        if (mapView != null) {
            placeInContainer(ru.zenrenix.taxophone.R.id.select_crew_activity_map_container, mapView);
            mapLayer.setListener(this);
            mapLayer.setMapUserInteractionEnabled(true);
            boolean longPressable = StateRepository.getInstance().isMapLongPressEnabled();
            mapLayer.setLongPressable(longPressable);
            this.mapView.setShouldUseCoordinatesCorrection(true);
            if (hasBottomPanel()) {
                int panelHeight = getBottomPanelHeight();
                // Panel heights below 100 are replaced by the default panel height. For example, a
                // measured height of 60 uses the default, and 240 is used as is.
                int padding = panelHeight < 100 ? getDefaultPanelHeight() : panelHeight;
                this.mapView.setBottomPadding(padding);
            }
        }
    }

    private void hideLoadingFooter() {
        footerOverlayView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        statusTextView.setVisibility(View.GONE);
    }

    private void hideAccelerationView() {
        AccelerationView accelerationView = this.accelerationView;
        if (accelerationView != null) {
            accelerationView.setVisibility(View.GONE);
        }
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

    private void onAccelerationCompleted() {
        orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        removeFromContainer(mainContainer, accelerationView);
        refreshMapPadding();
    }

    private void handleCrewSearchUpdate() {
        RequirementsManager.getInstance().clearCache();
        // Cancel is never offered while the state is CREW_AVAILABLE, whatever canCancelOrder
        // returns.
        boolean cancelAllowed = currentState != CrewState.CREW_AVAILABLE && canCancelOrder();
        // Moves to the status layout only when the sheet is not already in STATUS or MAXIMIZED and
        // no chat, edit, details or cancel reason view is open, so the user's current panel is not
        // interrupted.
        if (orderContentView.getAnimatingState() != ContainerState.STATUS && orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            AccelerationView.DisplayState chatState = this.chatView.getDisplayState();
            AccelerationView.DisplayState visible = AccelerationView.DisplayState.VISIBLE;
            if (chatState != visible && !orderContentView.isEditing() && !orderContentView.isDetailsShown() && crewListView.getDisplayState() != visible) {
                animateToStatus(createAnimationParams(null), () -> onStatusAnimationEnd());
            }
        }
        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView != null) {
            orderControlView.updateForCrewSearch(cancelAllowed);
        }
        updateCrewInfo();
        // Crew state views are rebuilt only when the state actually changed since the previous
        // update.
        if (!previousOrderState.equals(currentState)) {
            crewStateHandled = false;
            updateCrewStateViews();
        }
        if (OrderManager.getInstance().isChatAvailable()) {
            setChatBadgeVisible(false);
            setChatButtonVisible(false);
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
            onCrewAssignedFirstTime();
        }
        hideOrderStatus();
    }

    // Stores the order's route points into the draft unless they already match the known crew locations.
    private void syncRoutePoints(Order order, Location location) {
        if (order != null) {
            List<OrderAddress> addresses = order.getAddresses();
            List<AddressBeforeCreating> crewLocations = this.crewLocations;
            if (crewLocations != null && !crewLocations.isEmpty() && addresses != null && !addresses.isEmpty()
                    && this.crewLocations.size() == addresses.size()) {
                boolean allSame = true;
                for (int index = 0; index < this.crewLocations.size(); index++) {
                    AddressBeforeCreating point = this.crewLocations.get(index);
                    OrderAddress address = addresses.get(index);
                    if (point != null && address != null
                            && !GeoUtils.isSamePoint(point.getLatitude(), point.getLongitude(), address.getLatitude(), address.getLongitude())) {
                        allSame = false;
                        break;
                    }
                }
                if (allSame) {
                    OrderDraft draft = OrderManager.getInstance().getOrderDraft();
                    if (draft != null) {
                        draft.setRoutePoints(this.crewLocations);
                        OrderManager.getInstance().setOrderDraft(draft);
                    }
                    OrderManager.getInstance().setRouteChanged(true);
                    if (location != null) {
                        LocationState.getInstance().setLastLocation(location);
                    }
                    return;
                }
            }
            if (addresses != null && !addresses.isEmpty()) {
                List<AddressBeforeCreating> points = new ArrayList<>();
                for (OrderAddress address : addresses) {
                    if (!address.isEmpty()) {
                        points.add(new AddressBeforeCreating(address));
                    }
                }
                OrderDraft draft = OrderManager.getInstance().getOrderDraft();
                if (draft != null) {
                    draft.setRoutePoints(points);
                    OrderManager.getInstance().setOrderDraft(draft);
                }
                OrderManager.getInstance().setRouteChanged(true);
            }
        }
        // Reached when there is no order, or when the addresses are not equal to the crew
        // locations; the last location is stored in both cases.
        if (location != null) {
            LocationState.getInstance().setLastLocation(location);
        }
    }

    private void setupOrderContent() {
        this.orderContentView.setListener(this);
        this.orderContentView.init();
        setupOrderContentHeader();
        showInContainer(mainContainer, this.orderContentView);
        // Restoring polls the existing order's status. Auto search and new orders show the bottom
        // menu. Any other mode returns before update().
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            startOrderStatusUpdates();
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
        } else {
            showBottomMenu();
            this.orderContentView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
        }
        this.orderContentView.update();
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
    private static void ignorePaymentStatus(PaymentStatus status) throws Exception {}

    private void onAuctionAmountShown() {
        hideFooterHint();
        backgroundView.getBlackBackground().setAlpha(1.0F);
        footerButton.setOnClickListener(view -> onFooterButtonClick(view));
        refreshMapPadding();
    }

    private void onAccelerationSkipped() {
        orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        removeFromContainer(mainContainer, accelerationView);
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
            ViewSizeUtils.setHeight(controlsContainer, height);
            controlsContainer.setVisibility(View.VISIBLE);
            orderControlView.setVisibility(View.VISIBLE);
        }
    }

    private void setupOrdersButton() {
        ordersButton.findViewById(ru.zenrenix.taxophone.R.id.orders_clickable).setOnClickListener(view -> onOrdersButtonClick(view));
        bindOrdersCounter(0, ordersCountTextView);
        setupOrdersCounter();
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

    private void finishCollapse(AnimationUtils3.Callback callback) {
        onContentCollapsed();
        if (callback != null) {
            callback.onFinish();
        }
    }

    private void onCrewAvailabilityChecked(Boolean available) throws Exception {
        // A null result means availability is unknown and is shown as the common error rather than
        // as unavailable.
        if (available == null) {
            showCommonError();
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
        showOrderCreated();
        RequirementsManager.getInstance().clearCache();
        orderSending = false;
        if (orderControlView != null) {
            boolean priceFixed = OrderManager.getInstance().isPriceFixed();
            orderControlView.updateForCreatedOrder(canCancelOrder(), priceFixed);
        }
        orderUpdatePending = false;
        updatePaymentInfo();
        if (!previousOrderState.equals(currentState)) {
            crewStateHandled = false;
            updateCrewStateViews();
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.update();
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
                ViewSizeUtils.setHeight(mainContainer, measuredHeight - controlsHeight);
            }
        }
    }

    private void setupCrewButtons() {
        bottomView.setListener(this);
        if (orderMode.equals(OrderMode.CREATING_NEW_ORDER)) {
            placeInContainer(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, bottomView);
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
                SelectCrewActivity.this.complexAnimator.setRootView(SelectCrewActivity.this.rootContainer);
            }
        });
        complexAnimator = new ComplexAnimatorController();
        animationQueueRunner = new QueueDispatcher();
        bottomSheet = new SheetHeightCalculator();
    }

    private void onOrdersButtonClick(View view) {
        // Navigation to current orders is ignored while chat is open.
        if (chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE) {
            prepareToLeave();
            CurrentOrdersActivity.start(this, getOrdersCount());
            finish();
        }
    }

    private void onCrewAvailabilityError(Throwable error) throws Exception {
        DebugLogger.getInstance().logException(error);
        requestInProgress = false;
    }

    private void hideAcceleration() {
        removeFromContainer(mainContainer, orderContentView);
        onAccelerationHidden();
        accelerationView.setDisplayState(AccelerationView.DisplayState.HIDDEN);
        onAccelerationClosed();
        animating = false;
    }

    private void onAccelerationAnimationEnd() {
        orderContentView.setAnimatingContainerState(ContainerState.EXPANDED);
        orderContentView.refreshAfterAcceleration();
        isExpanding = false;
        mapLayer.setMapUserInteractionEnabled(true);
        bottomView.setButtonsLocked(false);
    }

    private void handleCrewArrivalUpdate() {
        updateCrewMarker();
        RequirementsManager.getInstance().clearCache();
        if (this.orderContentView.getAnimatingState() != ContainerState.STATUS && this.orderContentView.getAnimatingState() != ContainerState.MAXIMIZED) {
            AccelerationView.DisplayState cancelReasonState = crewListView.getDisplayState();
            AccelerationView.DisplayState visible = AccelerationView.DisplayState.VISIBLE;
            if (cancelReasonState != visible && this.chatView.getDisplayState() != visible && !this.orderContentView.isEditing()
                    && !this.orderContentView.isDetailsShown()) {
                // This branch can never be taken because the outer check already requires the
                // cancel reason view to be hidden, so status animation is what runs.
                if (crewListView.getDisplayState() == visible) {
                    setCancelReasonVisible(false);
                } else {
                    animateToStatus(createAnimationParams(null), () -> onStatusAnimationEnd());
                }
            }
        }
        OrderControlView orderControlView = this.orderControlView;
        if (orderControlView != null) {
            orderControlView.updateForCrewArrival(canCancelOrder());
        }
        if (!previousOrderState.equals(currentState)) {
            crewStateHandled = false;
        }
        OrderContentView orderContentView = this.orderContentView;
        if (orderContentView != null) {
            orderContentView.update();
        }
        updateOrderInfo();
        if (OrderManager.getInstance().isChatAvailable()) {
            setChatBadgeVisible(false);
            setChatButtonVisible(false);
            ChatView chatView = this.chatView;
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCreatedOrder());
            }
        }
        crewListLoaded = false;
        if (!crewArrivalHandled) {
            crewArrivalHandled = true;
            onCrewArrivedFirstTime();
        }
        hideOrderStatus();
    }

    private void showBottomMenu() {
        // Without auction and retry, drivers fall back to the regular menu; with either, to the
        // extended menu. Auction drivers are shown whenever drivers exist.
        if (!AppSettings.getInstance().isAuctionEnabled() && !OrderManager.getInstance().isOrderRetrying()) {
            if (!backgroundView.hasDrivers()) {
                showRegularMenu();
                return;
            }
        } else if (!backgroundView.hasDrivers()) {
            showExtendedMenu();
            return;
        }
        showAuctionDrivers();
    }
}
