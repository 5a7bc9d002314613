package ru.zenrenix.taxophone.view.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import order_map.ContainerState;
import order_map.CrewState;
import order_map.OrderState;
import order_map.PinType;

import order.OrderManager;

import app.order3.Order;
import app.order3.Order2;
import app.order3.OrderDraft;

import app.order.payment.PaymentManager;
import app.rx.schedulers.DebugLogger;
import app.ui.special_transport.OrderStateListener;
import app.dialogs.AccelerationDialog;
import app.dialogs.CardAuthDialog;
import app.dialogs.RoadEventDialog;

import app.analytics.Analytics;

import bundles.BundleManager;

import app.crew5.AssignedCrew;

import order_mode.OrderMode;

import ui.dialog.AppDialogFragment;

import ui.widgets.SwipeGestureDetector;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import ru.zenrenix.taxophone.utils.animation_utils.PanelAnimator;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PinView;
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

public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.CrewButtonsListener,
        OrderContentView.OrderContentListener, MapViewBase.MapViewListener,
        MapViewTouchableLayer.TouchListener, OrderControlView.OrderControlListener, AccelerationView.AccelerationListener,
        OrderCancelReasonView.CloseListener, OrderCancelReasonView.CancelReasonListener, CardAuthDialog.CardAuthDialogListener,
        RoadEventDialog.RoadEventDialogListener, ChatView.ChatListener, MapChatView.MapChatListener, OrderStateListener,
        AuctionDriversView.AuctionDriversListener, AuctionAmountView.AuctionAmountListener,
        AnimationCallbacks.Listener, AccelerationDialog.AccelerationDialogListener {

    //region Constants

    @Keep
    private enum CrewsChoice {
        AVAILABLE, UNAVAILABLE, UNKNOWN
    }

    /**
     * Distance, in raw touch units, that a touch may travel from its down point and still count as
     * a tap on the panel.
     */
    private static final int PANEL_SLOP = 30;

    /**
     * One tag is generated per class load and shared by every instance, so the hold-confirm dialog
     * always shows under the same tag, unlike the other dialogs, which get a fresh random tag each
     * time.
     */
    private static final String crewFragmentTag = AppDialogFragment.Builder.randomTag();

    //endregion

    //region Fields

    private CrewButtonsView bottomView;
    private InterceptableFrameLayout mainContainer;

    private OrderContentView orderContentView;
    private MapViewBase mapView;

    private OrderControlView orderControlView;
    private OrderCancelReasonView crewListView;
    private AccelerationView accelerationView;

    private TextView ordersCountView;

    private TextView statusTextView;
    private View alertContainer;
    private TextView addressView, alertMessageView, alertActionView;

    private View confirmButton;

    private OrderMode orderMode;

    private Handler delayHandler;
    private Runnable delayRunnable;

    private PanelAnimator bottomSheet;
    private boolean firstOpen = true;
    private CrewsChoice crewsChoice = CrewsChoice.UNKNOWN;

    private boolean crewStatusPending;

    private boolean abortDialogShown;
    private int panelMinHeight;
    private int listTopMargin;
    private boolean chatMode;

    private boolean isKeyboardShown;

    private AuctionDriversView backgroundView;
    private SwipeGestureDetector.SwipeDirection auctionCallback;
    private AuctionAmountView mainMenuView;

    private ViewGroup container;
    private FooterButtonView footerButton;
    private ViewGroup rootContainer;

    private ViewGroup bottomContainer2;

    private PinView pinView;

    private int displayedCrewCount = 0;

    private CrewState currentState;
    private CrewState previousOrderState;

    private boolean isCrewSynced;

    private boolean crewStateInitialized;

    private View bottomBar;

    private float downRawX;
    private float downRawY;

    private x8.b_2 crewSubscription;

    private Snackbar snackbar2;
    private Snackbar errorSnackbar;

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
        if (orderContentView == null || !orderContentView.isRequirementsEdit()) {
            return;
        }
        orderContentView.setCostVisible(false);
        orderContentView.updatePreliminaryCost();
    }

    private void onAlertActionClick(View v) {
        hideAnimatedViews();
    }

    private void onAuctionPriceAccepted(boolean priceAcceptIsSuccess) {
        // The subscription is read into a local and the field cleared, so the call on it runs once
        // and a repeated acceptance does not act on it again.
        x8.b_2 subscription = crewSubscription;

        if (subscription != null) {
            subscription.f();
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

            hideCrewViews();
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

    private boolean hasActiveBid() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getActiveBid() != null;
    }

    private void animateCrewsChoice() {
        if (crewsChoice == CrewsChoice.AVAILABLE) {
            bottomSheet.showAvailableCrews(createAnimationParams(null),
                    this::expandOrderContent3);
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
            int visibleCount = crewsCount + (isCounterEnabled() ? BundleManager.getInstance().getBundleItemCount() : 0);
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
        showOverlay(mainContainer, backgroundView);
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
        snackbar2.dismiss();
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

        addressView.setText(R.string.dialog_alert_title);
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

    private void onCancelOrderError(Throwable e) {
        showUnableToCancelOrderDialog();
        DebugLogger.getInstance().logException(e);
    }

    private void onAbortDialogClosed() {
        // The order flow is finished first, and the shown flag is cleared only afterwards.
        finishOrderFlow();
        abortDialogShown = false;
    }

    private void onAuctionRequestError(final Throwable throwable) {
        showMessage(R.string.auction_request_error);
        if (throwable != null) {
            DebugLogger.getInstance().logException(throwable);
        }
        finishAuction();
    }

    private void logStatusCrewAtPlace() {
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
        boolean isCanceled = false;
        Order current = OrderManager.getInstance().getCurrentOrder();
        if (current != null) {
            // Despite the local name, this is true only when the current order's state is in the
            // moving-states set.
            isCanceled = Order.movingStates().contains(current.getState());
        }
        return isCanceled;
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

            TextView snackTextView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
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
}
