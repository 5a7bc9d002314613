package ru.zenrenix.taxophone.view.activities;

import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import order_map.ContainerState;
import order_map.CrewState;
import order_map.CrewTab;
import order_map.MapLayer;
import order_map.MapMarkerDescriptor;
import order_map.OrderState;
import order_map.PinType;

import order.OrderManager;
import java.util.List;

import transitions.OrderAnimationHolder;

import app.order3.Order;
import order_models.OrderWorkCopy;

import app.repository.StateRepository;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.payment_provider.models.EditablePaymentOptions;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListener;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationSequence;
import ru.zenrenix.taxophone.utils.animation_utils.BottomSheetHelper;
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

import app.order.payment.PaymentManager;

import app.dialogs.AccelerationDialog;
import app.dialogs.CardAuthDialog;
import app.dialogs.RoadEventDialog;
import app.ui.special_transport.OrderStateListener;
import app.crew.CrewManager;
import app.session.SessionManager;
import crew_list.CrewListProvider;
import app.crew5.AssignedCrew;
import app.analytics.Analytics;
import app.promo2.PromoRepository;
import push2.PushNotificationHandler;
import app.requirements.RequirementsManager;
import app.location.nearby.LocationState;
import modes.OrderMode;
import app.order5.DeletableOrder;
import ui.dialog.BaseDialogFragment;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.CrewButtonsListener, OrderContentView.OrderContentListener, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener, OrderControlView.OrderControlListener, AccelerationView.AccelerationListener, OrderCancelReasonView.CloseListener, OrderCancelReasonView.CancelReasonListener, CardAuthDialog.CardAuthDialogListener, RoadEventDialog.RoadEventDialogListener, ChatView.ChatListener, MapChatView.MapChatListener, OrderStateListener, AuctionDriversView.AuctionDriversListener, AuctionAmountView.AuctionAmountListener, AnimationListener.Listener, AccelerationDialog.AccelerationDialogListener {

    private static boolean bottomBarLocked;
    private MapViewTouchableLayer mapLayer;
    private BottomSheetHelper bottomSheet;
    private View footerOverlayView;
    private View confirmButton;
    private Vibrator vibrator;
    private float downRawY;
    private FooterButtonView footerButton;
    private PinView pinView;
    private View bottomBar;
    private TextView alertActionView;
    private OrderMode orderMode;
    private boolean crewListLoaded;
    private boolean isOrderModified;
    private Snackbar snackbar;
    private boolean isErrorShown;
    private int bottomBarHeight;
    private int collapsedHeight;
    private boolean cancelRequested;
    private x8.b_2 orderUpdateDisposable;
    private boolean crewSelected;
    private x8.b_2 pendingDisposable;
    private int displayedCrewCount;
    private boolean orderDetailsShown;
    private boolean chatOpen;
    private boolean crewStatusPending;
    private boolean chatPending;
    private boolean activityPaused;
    private float currentZoom;
    private CrewState currentState;
    private View overlayView;
    private boolean containerExpanded;
    private MapLayer markersType;
    private ViewGroup layoutContainer;
    private Handler handler;
    private Runnable lastRunnable;
    private InterceptableFrameLayout mainContainer;
    private OrderContentView orderContentView;
    private boolean isCrewSearchAllowed;
    private CrewButtonsView crewButtonsView;
    private OrderControlView orderControlView;
    private boolean searchStarted;
    private OrderCancelReasonView cancelReasonView;
    private ChatView chatView;
    private String activeOrderKey;
    private AuctionDriversView auctionDriversView;
    private AuctionAmountView auctionAmountView;
    private MapChatView mapChatView;
    private MapViewBase mapView;
    private final x8.a_2 disposables = new x8.a_2();
    private final x8.a_2 paymentDisposables = new x8.a_2();
    private boolean animating = false;
    private boolean isExpanding = false;
    private boolean bottomPanelDraggable = true;

    class LayoutToken {}

    @Override
    public void showTitle() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            // The order text is loaded on a background scheduler, turned into agreement data and a
            // bitmap, and the result is delivered on the main thread.
            x8.b_2 disposable = OrderManager.getInstance().getOrderTextAsync(order.getId())
                    .C(t9.a_2.b())
                    .l(orderText -> fetchAgreementData(orderText))
                    .l(agreementData -> loadAgreementBitmap(agreementData))
                    .t(w8.a_2.a())
                    .A(bitmap -> onAgreementLoaded(bitmap), throwable -> onAgreementError(throwable));

            // Added to the shared container so it is disposed together with the other screen
            // subscriptions.
            disposables.b(disposable);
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
            orderContentView.refresh();
            // The selection state is started only when the view is not already in it, so the
            // transition does not replay on every call.
            if (orderContentView.getAnimatingState() != ContainerState.SELECTION)
                orderContentView.showSelectionState();
        }
    }

    @Override
    public void vibrate() {
        // The field is copied once, so the null check and the vibrator capability check refer to
        // the same instance.
        Vibrator vibrator = this.vibrator;
        if (vibrator != null && vibrator.hasVibrator()) {
            this.vibrator.vibrate(500L);
        }
    }

    @Override
    public void onControlAction() {
        performControlAction();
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

    @Override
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
    public void applyFooterDetails(EditablePaymentOptions paymentOptions, String currencyCode) {

        if (this.footerButton != null) {

            CrewType crewType = OrderManager.getInstance().getCrewType();

            // The price is hidden when there are no payment options, when the order is not
            // scheduled or when the crew type does not show prices; in that case only the currency
            // code is shown and any struck-out price is cleared.
            if (paymentOptions == null || !OrderManager.getInstance().isOrderScheduled() || !isPriceShown(crewType)) {
                this.footerButton.setWithoutDiscountPrice(null);
                this.footerButton.setText(currencyCode);
                return;
            }

            double priceValue = paymentOptions.getPrice();
            double discountValue = paymentOptions.getDiscount();

            // An approximate price is marked with a tilde
            String prefix = !isPriceFixed(crewType) && priceValue > 0.0 ? "~" : "";

            if (discountValue > 0.0) {
                // A discount larger than the price is clamped at zero, so a price of 300 with a
                // discount of 350 shows 0 rather than -50.
                double discountedPrice = Math.max(priceValue - discountValue, 0.0);
                // The full price is passed as the struck-out text with the same tilde prefix; for
                // a price of 300 and a discount of 50, 250 is shown and the old 300 is crossed
                // out.
                setFooterPrice(discountedPrice, String.format("%1$s%2$s", prefix,
                        PaymentManager.getInstance().formatPriceText(priceValue)), prefix);
            } else if (paymentOptions.isBonusApplied()) {
                // A bonus is applied only when there is no discount, since the discount branch is
                // checked first; it is clamped at zero the same way.
                double promoValue = Math.max(priceValue - paymentOptions.getBonusAmount(), 0.0);
                setFooterPrice(promoValue, String.format("%1$s%2$s", prefix,
                        PaymentManager.getInstance().formatPriceText(priceValue)), prefix);
            } else {
                setFooterPriceWithDiscount(paymentOptions.getPrice(), currencyCode, prefix);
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

        restoreOrderId();
        SessionManager.getInstance().onLogin();
        updateCrewLocations(currentOrder, lastLocation);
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

    @Override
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
    public void showAddressEdit(PinType pinType, OrderWorkCopy orderWorkCopy, Runnable runnable) {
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
            updatePinForAddress(pinType, orderWorkCopy);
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
            x8.b_2 disposable = paymentManager.fetchPaymentRequest(orderText, code)
                    .C(t9.a_2.b())
                    .t(w8.a_2.a())
                    .A(result -> handlePaymentEvent(result), throwable -> onPaymentError(throwable));

            // Payment requests are kept in their own container, apart from the other
            // subscriptions, so they can be disposed on their own.
            paymentDisposables.b(disposable);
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
        if ((order != null ? order.getAssignedCrew() : null) != null) {
            if (orderContentView != null) {
                orderContentView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
                orderContentView.refresh();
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
    public void onChatOpened() {}

    @Override
    public void loadOrderCrews() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            // The bonus for the current order is loaded; nothing is requested when there is no
            // current order.
            x8.b_2 disposable = PromoRepository.getInstance().loadBonus(order.getId())
                    .C(t9.a_2.b())
                    .t(w8.a_2.a())
                    .A(result -> onNewCrewsShown(result), throwable -> onOrderError(throwable));
            disposables.b(disposable);
        }
    }

    @Override
    public void animateBackground() {
        // The overlay is shown at the start of the fade and the footer is set up at its end.
        AnimationHelper.fadeIn(
                auctionAmountView,
                auctionDriversView.getBlackBackground(),
                () -> {
                    showFooterOverlay();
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
    }

    @Override
    public void showMessage(int messageRes) {
        showSnackbarMessage(this.layoutContainer, messageRes, false);
    }

    @Override
    public void onCodeCancelled() {}

    @Override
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
        restoreOrderId();
        // When restoring an existing order with orders left, this branch and the check after it
        // both start the current orders screen, so two launches of it are requested.
        if (orderMode.equals(OrderMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setCrewInfo(null);
            if (CrewManager.getInstance().isBusesCrew()) {
                CrewManager.getInstance().setCacheEnabled(false);
                CrewManager.getInstance().applyCrew();
            }
            if (ordersCount > 0) {
                CurrentOrdersActivity.startCurrentOrders(SelectCrewActivity.this, getOrderListType());
            } else {
                MainActivity.startFromShortcut(SelectCrewActivity.this);
            }
        }
        PaymentManager.getInstance().setDriverFlag(driverFlag);
        if (ordersCount > 0) {
            CurrentOrdersActivity.startCurrentOrders(SelectCrewActivity.this, getOrderListType());
        }
        finish();
    }

    public void cancelOrderFlow() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        Location location = LocationState.getInstance().getLocation();
        runFirstCallback();
        restoreOrderId();
        cancelScheduledTask();
        Analytics.getInstance().logNotificationsToggled();
        OrderManager.stashAddresses();
        OrderManager.stashZone();
        SessionManager.getInstance().onLogin();
        updateCrewLocations(order, location);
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
                AssignedCrew assignedCrew = OrderManager.getInstance().getCurrentOrder() != null ? OrderManager.getInstance().getCurrentOrder().getAssignedCrew() : null;
                float height = getResources().getDimension(ru.zenrenix.taxophone.R.dimen.order_content_approximate_view);
                // The collapsed height is raised to the approximate content height only when a
                // crew is assigned and that height is more than 1.75 times the current one; for a
                // collapsed height of 200, a height above 350 is needed.
                if (assignedCrew != null && height > (collapsedHeight) * 1.75f) {
                    collapsedHeight = (int) height;
                }
                setBottomVisible(false);
            }
            orderContentView.showCrewDetails();
            orderControlView.setControlsVisible(true);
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
    public void openAddCard(String str) {
        AddCardActivity.start(SelectCrewActivity.this, str);
    }

    @Override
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
                orderUpdateDisposable.f();
                orderUpdateDisposable = null;
            }
            // The request pairs the current order id with the chosen crew id; nothing is sent when
            // there is no current order.
            DeletableOrder deletableOrder = new DeletableOrder(order.getId(), crewId);
            subscribeOrderUpdates(deletableOrder);
        }
    }

    public void onCrewStateChanged(CrewState crewState) {
        // With promo enabled, the state goes through the cancel state handling; otherwise it only
        // sets the controls.
        if (PromoRepository.getInstance().isPromoEnabled()) {
            applyCancelState(crewState);
        } else {
            setControlsState(crewState);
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
    public void onChatClosed() {}

    @Override
    public void onOrderUpdated(MapMarkerDescriptor markerData) {

        List<AssignedCrew> currentCrews = CrewListProvider.getInstance().getCrews();

        // The crew list is read from the provider at call time, so a tap that lands before the
        // list has loaded selects nothing.
        if (this.isCrewAssigned() && currentCrews != null && !currentCrews.isEmpty() && markerData != null) {

            Integer markerPosition = markerData.getPosition();

            // A crew is picked only for a strictly positive position; zero, negative or null
            // positions never match a crew id here, so the -105 marker cannot select a crew.
            if (markerPosition != null && markerData.getPosition().intValue() > 0) {
                // The loop does not stop at the first match; if two crews share the same id, each
                // match repeats the selection, the animation and both analytics events.
                for (AssignedCrew crew : currentCrews) {
                    if (crew != null && crew.getId() == markerPosition.intValue()) {

                        this.orderContentView.setListItemSelected(true);

                        OrderManager.getInstance().setCrewInfo(crew);
                        this.crewButtonsView.updateButtons();

                        this.orderContentView.updateSelectedCrew();
                        this.orderContentView.refresh();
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
                if (markerData.getPosition() != null && markerData.getPosition().intValue() == -105) {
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
                maximizeOrderPanel();

            } else {

                animateChatExpand(
                        createAnimationParams(null),
                        () -> maximizeOrderPanel()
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

    @Override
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
                CrewListProvider.getInstance().setFromCache(false);
                this.orderContentView.setListItemSelected(false);

                setBottomPanelDraggable(true);

                if (this.crewButtonsView != null) {
                    this.attachToContainer(ru.zenrenix.taxophone.R.id.select_crew_activity_bottom_container, this.crewButtonsView);
                }

                List<AssignedCrew> crews = CrewListProvider.getInstance().getCrews();

                if (crews != null && !crews.isEmpty()) {
                    // A non-empty list that is not ready yet plays the list animation and then
                    // starts a new order; a ready list goes to the selection state and shows the
                    // text info.
                    if (!CrewListProvider.getInstance().isListReady()) {

                        OrderAnimationHolder animationHolder = this.createAnimationParams(null);

                        this.animateListState(animationHolder, () -> this.startNewOrder());

                    } else {

                        OrderAnimationHolder animationHolder = this.createAnimationParams(null);

                        this.animateSelectState(animationHolder, () -> this.showTextInfo());

                    }
                } else {

                    OrderAnimationHolder animationHolder = this.createAnimationParams(null);

                    this.animateSelectState(animationHolder, null);

                }
            }
            this.orderContentView.refresh();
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

            this.hidePendingOrderStatus();

            // The key is cleared only on this local path; on the network path it keeps the value
            // captured at the top of the method.
            this.activeOrderKey = null;

            finish();
        }

        // The lambda below needs an effectively final copy of the order id, so it is stored in its
        // own variable.
        long passId = orderId;

        // The order state is looked up by the order id turned into text, and the chain then works
        // on a background scheduler until the main thread hop before the callbacks.
        x8.b_2 subscription =
                OrderManager.getInstance().fetchOrderStateByCode(String.valueOf(orderId))
                        .k(response -> checkTimestamp(response))
                        .j(response -> resolveOrderSettings(response))
                        .D(t9.a_2.b())
                        .e(u8.b_2.i(
                                PaymentManager.getInstance()::getPaymentCost)
                        )
                        .u(w8.a_2.a())
                        .D(t9.a_2.b())
                        .B(
                                () -> logOrderCancellation(callback, passId),
                                e -> handleCancelError(errorCallback, e)
                        );

        // Holding the subscription in the shared container ties its lifetime to that container, so
        // clearing the container stops a pending cancel.
        disposables.b(subscription);

    }

    @Override
    public void disableFooter() {
        footerButton.setEnabled(false);
    }

}
