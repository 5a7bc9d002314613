package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import order_map.ContainerState;
import order_map.CrewState;
import order_map.CrewTab;
import order_map.GeoPosition;
import order_map.MapLayer;
import order_map.OrderState;

import order.OrderManager;
import java.util.concurrent.TimeUnit;

import transition.OrderAnimationHolder;

import city.City;
import clientinfo.ClientInfoRepository;
import app.rx.schedulers.DebugLogger;
import maps.MapProviderSettings;
import mode.OrderMode;
import app.order3.Order;
import model.OrderChanges;
import app.promo2.PromoRepository;
import app.repository.StateRepository;
import app.order5.DeletableOrder;
import screen.ScreenUtils;
import app.ui.special_transport.OrderStateListener;
import app.time.TimeManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListener;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.utils.animation_utils.BottomSheet;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.main_menu.AuctionAmountView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.select_crew.AuctionDriversView;
import ru.zenrenix.taxophone.view.view.select_crew.MapChatView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderCancelReasonView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewButtonsView;
import ru.zenrenix.taxophone.view.view.AccelerationView;
import ru.zenrenix.taxophone.view.view.AccelerationView.DisplayState;

import app.order.payment.PaymentManager;

import app.dialogs.AccelerationDialog;
import app.dialogs.CardAuthDialog;
import app.dialogs.RoadEventDialog;

import ui.dialog.AppDialogFragment;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.CrewButtonsListener, OrderContentView.OrderContentListener,
        MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener, OrderControlView.OrderControlListener, AccelerationView.AccelerationListener,
        OrderCancelReasonView.CloseListener, OrderCancelReasonView.CancelReasonListener, CardAuthDialog.CardAuthDialogListener, RoadEventDialog.RoadEventDialogListener,
        ChatView.ChatListener, MapChatView.MapChatListener, OrderStateListener, AuctionDriversView.AuctionDriversListener,
        AuctionAmountView.AuctionAmountListener, AnimationListener.Callback, AccelerationDialog.AccelerationDialogListener {

    @Keep
    private enum CrewsChoice {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    /**
     * Static, so one value is shared by every instance of this activity and outlives any single
     * one. It gates the attach in onOrderUpdated2.
     */
    private static boolean controlViewAttachBlocked;

    /**
     * Generated once per process and reused by all instances, so every instance looks up dialogs
     * under the same tag.
     */
    private static final String crewFragmentTag = AppDialogFragment.Builder.randomTag();

    private MapViewTouchableLayer mapLayer;
    private BottomSheet bottomSheet;
    private View bottomBar;
    private ComplexAnimatorController complexAnimator;
    private View confirmButton;
    private Vibrator vibrator;
    private float downRawY;
    private FooterButtonView footerButton;
    private PinView pinView;
    private TabLayout tabLayout;
    private boolean startShow;
    private boolean orderUpdating;
    private OrderMode orderMode;
    private ViewGroup.LayoutParams savedLayoutParams;
    private boolean activityPaused;
    private Snackbar snackbar2;
    private boolean isErrorShown;
    private int bottomBarHeight;
    private int collapsedHeight;
    private boolean isFinishNeeded;
    private x8.b_2 orderSubscription;
    private boolean actionTriggered;
    private boolean launched;
    private boolean dataLoaded;
    private float currentZoom;
    private TextView statusTextView;
    private MapLayer markersType;
    private Order currentOrder;
    private boolean chatMode;
    private ViewGroup rootContainer;
    private Handler handler;
    private ViewGroup container;
    private Runnable pendingRunnable;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup bottomContainer2;
    private OrderContentView orderContentView;
    private CrewButtonsView bottomView;
    private boolean cancelPending;
    private OrderControlView orderControlView;
    private AccelerationView accelerationView;
    private boolean cancelling;
    private OrderCancelReasonView crewListView;
    private ChatView chatView;
    private String cancelledOrderState;
    private AuctionDriversView backgroundView;
    private AuctionAmountView mainMenuView;
    private MapChatView addressView2;
    private MapViewBase mapView;
    private final x8.a_2 disposables7 = new x8.a_2();
    private boolean firstOpen = true;
    private boolean firstLaunch = true;
    private final Lock lock = new Lock();

    @Override
    public void refreshScreen() {
        super.refreshScreen();
    }

    @Override
    public void showPaymentPanel() {
        x8.b_2 disposable = ClientInfoRepository.getInstance()
                .loadClientInfos()
                .C(t9.a_2.b())
                .t(w8.a_2.a())
                .A(list -> refreshContent(list), DebugLogger.getInstance()::logException);

        disposables7.b(disposable);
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
            runExpandTransition(createAnimationParams(null), () -> onCancelStateApplied());
        }
    }

    @Override
    public void onBack() {
        FundsFillingActivity.start(this, this::showPaymentPanel);
    }

    @Override
    public boolean handleError(Throwable exception) {
        return shouldSuppressError(exception);
    }

    public void handleAction(BaseActivity.ActionCallback callback) {
        collapseCrew(createAnimationParams(null), () -> runAction(callback));
    }

    @Override
    public void subscribeAppState() {
        cancelledOrderState = getCancelledOrderState();
        x8.b_2 disposable = OrderManager.getInstance().finishOrder()
                .D(t9.a_2.b())
                .e(u8.b_2.i(PaymentManager.getInstance()::resetPaymentState))
                .u(w8.a_2.a())
                .D(t9.a_2.b())
                .B(() -> refreshAll(), throwable -> onFinishOrderError(throwable));

        disposables7.b(disposable);
    }

    @Override
    public void onCrewListChanged() {
        refreshCrewList();
    }

    public void setRootBackgroundWhite() {
        bottomContainer2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        orderContentView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    }

    @Override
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
            mapView.refresh();

            currentZoom = mapView.getCurrentZoom();
            // The markers layer is prepared for every map type except the DOUBLE_GIS_VECTOR
            // provider.
            if (MapProviderSettings.getInstance().getMapType() != MapProviderSettings.MapType.DOUBLE_GIS_VECTOR) {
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
                addressView2.refresh();

            } else if (markers == MapLayer.DRIVER_LOCATION) {
                addressView2.setTopBarTitle(R.string.chat_msg_driver_coords_header);
                addressView2.setWorkMode(MapChatView.WorkMode.DRIVER_LOCATION);
                addressView2.refresh();
            }

            showInContainer(bottomContainer2, addressView2);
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
                    orderContentView.showFinishedState();
                } else {
                    // A sheet left in the BOTTOM state is treated as an edit in progress. The
                    // content view is put into detail-edit before applyBottomState gets the same
                    // flag.
                    boolean edited = bottomSheet.getState() == BottomSheet.State.BOTTOM;
                    if (edited) {
                        orderContentView.setDetailEdit();
                    }
                    orderContentView.applyBottomState(edited);
                    showDetailOnly();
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
    public void onAmountEdited() {

    }

    @Override
    public void onAcceptRequested() {
        collapseCrew(createAnimationParams(null), () -> hideOrderPanel2());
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
            mapView.refresh();
        }
    }

    @Override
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
        set.g(layout);
        // 3 is the top side, 4 the bottom side
        set.e(R.id.select_crew_activity_bottom_container, 3);
        // Pins the container's bottom to the root's bottom with no margin, after its top anchor
        // was dropped above.
        set.connect(R.id.select_crew_activity_bottom_container, 4, R.id.select_crew_activity_root_view, 4, 0);
        set.c(layout);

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
        animateTrackPanelIn(createAnimationParams(null), null);
    }

    @Override
    public void onRequestFinished() {
        // This flag is consumed by onRequestAccepted, which runs its restore branch only once per
        // request and then clears it.
        startShow = true;
        setContainersWhite();

        hideDetailsAnimated();

        hideAnimatedViews();
        // The sheet is attached before its state is set below, so the state applies to this
        // container.
        bottomSheet.attach(mainContainer);
        orderContentView.captureEditView();
        orderContentView.hideDetailIfSelecting();
        // Picks the sheet state from the container height against 75% of the screen. On a 2000 px
        // screen a container taller than 1500 px gives TOP; 1500 px or less gives BOTTOM.
        bottomSheet.setState(mainContainer.getHeight() > (int) (ScreenUtils.getScreenHeight() * 0.75) ? BottomSheet.State.TOP : BottomSheet.State.BOTTOM);
    }

    @Override
    protected void onConnectionRestored() {
        // The crew subscription is restarted 2000 ms after connectivity returns, not at once. The
        // offline state is hidden immediately.
        new Handler().postDelayed(() -> subscribeToCrewUpdates2(), 2000L);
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

        if (orderContentView.isEditing()) {
            actionTriggered = false;
            orderContentView.setDoneButtonClicked(false);
            orderContentView.cancelEditing();
            return;
        }

        if (orderContentView.isDetailsShown()) {
            // A details view for an order that has a server id falls back to the status view.
            // Otherwise the order panel collapses.
            if (order != null && order.getServerId() != null) {
                animateStatusIn(createAnimationParams(null), null);
            } else {
                animateOrderCollapse(null);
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
        chooseOrderMode();
        initActivity(R.layout.activity_select_crew);
        costAtStart = getPreliminaryCost();

        findViews();
        initAnimators();
        subscribeToOrderStatus();
        subscribeOrderUpdates2();

        // Without an order mode, only the error is shown and the remaining views are never
        // initialised. onResume checks the same field before starting location and connectivity
        // work.
        if (orderMode == null) {
            hideOrderViews2();
            showLaunchTypeError();
            return;
        }

        initAccelerationView();
        initToolbar();
        initCrewViews();
        initOrderViews();
        initBottomSheet();
        initRootLayout();
        initBackground();
        setupOrdersButton();

        initMap();
        setupOrderContent();
        setupBottomContainer();
        initPagers();
        showReferralLinkWarning();
        hidePin();
        initChatView();
        createAuctionMonitor();
        initCrewButtons();
        initAuctionViews();
        initNewsAndVibrator();

        initCancelFlow();
        subscribeOrderState();
        initRouter();
        updateOrderCount(OrderManager.getInstance().getActiveOrdersCount());
        initFundsFillingViews();

        setupKeyboardListener();
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are disposed first, so no pending result reaches the views nulled below.
        disposables7.e();

        cancelTimeout();
        cancelDelayedTask();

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

        Glide.d(this).c();
        unregisterConnectivityListener();
        // The base class is torn down last, after every view has been released.
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Glide.d(this).c();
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

        initPagers();
        updateChatVisibility();
    }

    @Override
    protected void onPause() {
        refreshMap();
        hideMapView();
        disposeCrewSubscription();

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
            subscribeToCrewUpdates2();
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
            mapView.onMapStart();
        }
    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.resetDelayedAction();
            mapView.onMapStop();
        }
        super.onStop();
    }

    @Override
    public void onCrewInfoUpdated() {
        if (OrderManager.getInstance().isChatAvailable()) {
            if (chatView != null) {
                chatView.setCrewInfo(OrderManager.getInstance().getCrewInfo());
                onLayoutReady();
            }
        }
    }

    @Override
    public void onOrderUpdated2() {
        // The control view is attached only when neither the cancel-reason view nor the chat is
        // visible, and the static block flag is off.
        if (orderControlView != null
                && crewListView.getDisplayState() != DisplayState.VISIBLE
                && chatView.getDisplayState() != DisplayState.VISIBLE
                && !controlViewAttachBlocked) {
            attachView(R.id.select_crew_activity_bottom_container, orderControlView);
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
            animateOrderCollapse(() -> refreshOrderViews());
        } else {
            refreshOrderViews();
        }
    }

    @Override
    public void setSoftInputAdjustResize() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public void setPanelsAnimated(boolean visible) {
        // Only panels that are currently visible are animated. Hidden ones are left untouched.
        if (topPanel.getVisibility() == View.VISIBLE) {
            animateScaleView(topPanel, visible);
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
        x8.b_2 disposable = PromoRepository.getInstance().loadPromos()
                .D(t9.a_2.b())
                .u(w8.a_2.a())
                .B(() -> invokeCallback(onComplete), error -> invokeErrorCallback(onError, error));
        disposables7.b(disposable);
    }

    @Override
    public void onAccelerated() {
        // Work continues only when isOrderFinished() returns true. submitOrderUpdate uses the same
        // guard.
        if (!isOrderFinished()) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        // Read as (has changes and can be updated) or acceleration shown. The acceleration panel
        // forces an update even when nothing changed.
        if (orderManager.hasChanges(OrderChanges.ChangeField.ALL) && orderManager.canBeUpdated() || isAccelerationShown()) {
            orderUpdating = true;
            // Captured before the request starts, so the result handler sees the address state as
            // it was at submission.
            boolean addressesChanged = orderManager.hasChanges(OrderChanges.ChangeField.ADDRESSES);
            orderContentView.setLoading(true);
            orderContentView.setOrderUpdatedNow(true);
            cancelAuxiliaryDisposable();
            if (isAccelerationShown()) {
                sendAccelerateEvent();
            }
            disposeTimer();
            x8.b_2 disposable = TimeManager.getInstance().loadCurrentZone()
                    .q(result -> shouldProcessOrder(orderManager, result))
                    .l(result -> buildOrderUpdate(orderManager, result))
                    .C(t9.a_2.b())
                    .t(w8.a_2.a())
                    .A(
                            state -> handleOrderStateResult(orderManager, addressesChanged, state),
                            e -> onOrderUpdateError(e)
                    );

            disposables7.b(disposable);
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
                orderSubscription.f();
                orderSubscription = null;
            }

            DeletableOrder orderInfo = new DeletableOrder(order.getId(), crewId);
            showLoadingViews();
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
            orderContentView.setLoading(true);
            orderContentView.setOrderUpdatedNow(true);
            orderContentView.showSubmitting();
        }

        x8.b_2 disposable = PaymentManager.getInstance().sendCostOptions(false, false)
                .e(getGpayPaymentSingle())
                .D(t9.a_2.b())
                .u(w8.a_2.a())
                .B(() -> finishOrderUpdate(), e -> {
                    onCancelError(e);
                });
        disposables7.b(disposable);
    }

    @Override
    public void onGeocodeDone() {
        pinView.setGeocodeInProgress(false);
        footerButton.setEnabled(true);
        if (pinView.isCollapsed()) {
            pinView.showAddress(() -> refreshPinView());
        }
    }

    public void loadOrderInfo() {
        disableConfirm();

        PaymentManager paymentManager = PaymentManager.getInstance();
        // The card name is read once, before the flow starts, and captured by the fetch step.
        String card = PaymentManager.getInstance().getCardDisplayName(this);

        x8.b_2 disposable = paymentManager.getGpayTransactionFlow()
                .l(gpayTransaction -> fetchTransaction(card, gpayTransaction))
                .l(payment -> onPaymentLoaded(payment))
                .C(t9.a_2.b())
                .h(info -> checkNotCancelable(info))
                .l(info -> getOrderInfo(info))
                .e(500L, TimeUnit.MILLISECONDS)
                .t(w8.a_2.a())
                .C(t9.a_2.b())
                .h(response -> handleCreateOrderResponse(response))
                .t(w8.a_2.a())
                .l(response -> createOrderResponse(paymentManager, response))
                .C(t9.a_2.b())
                .t(w8.a_2.a())
                .A(result -> onCrewUpdated(result),
                        e -> handleCrewRequestError(e));

        disposables7.b(disposable);
    }

    /**
     * Has no members, so the final field holding an instance carries only its identity.
     */
    class Lock {

    }
}
