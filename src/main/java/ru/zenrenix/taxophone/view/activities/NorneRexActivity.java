/*
 * Shows the status of one bundle of pre-orders: a map, a top panel with the bundle's orders, a
 * draggable middle panel and a bottom panel with cancel and call actions. onCreate binds the
 * views, sets up the map and touch routing, and starts loadOrders. loadOrders is a repeating
 * RxJava chain that reloads bundle data from OrderManager and hands it to onOrdersChanged and
 * updateOrderUi on the main thread. displayMode (STATE, ATTRS, NONE) decides whether touches are
 * handled; it is switched by transitions run through QueueDispatcher, while drags go through
 * ContainerDragAnimator and end in onRequestAccepted or onRequestCancelled. Subscriptions sit in
 * disposables3, which is cleared when the bundle ends and on destroy; bundle state lives in
 * singletons such as OrderManager and StateRepository.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.analytics.Analytics;

import auth.AuthManager;

import app.ui.special_transport.CrewInfoPlaceholderView;
import app.ui.special_transport.CrewInfoView;
import app.ui.special_transport.JaldaToInfoView;
import app.ui.special_transport.OrderStateListener;

import app.events.VirtualServiceManager;

import app.order.repository.CompanyInfo;

import app.crew.CrewManager;

import ui.dialog.AppDialogFragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import app.crew5.AssignedCrew;

import io.reactivex.functions.Predicate;

import ui.widgets.SwipeGestureDetector;

import app.location.nearby.LocationState;

import app.rx.schedulers.DebugLogger;

import schedulers.MainThreadScheduler;

import app.map.markers.AssignedOrderMapConfigurer;

import order_map.GeoPosition;
import order_map.MapMarkerDescriptor;
import order_map.OrderScreenState;

import push2.PushNotificationHandler;

import app.animation.QueueDispatcher;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.MaybeSource;
import io.reactivex.SingleSource;

import city.City;
import company.Company;

import app.menu.RequirementsListView;

import app.dialogs.RoadEventDialog;
import dialogs.RoadEventViewDialog;

import velvadex.RoadEvent;

import schedulers.IoScheduler;

import app.analytics.ActivityNames;

import app.repository.StateRepository;

import org.reactivestreams.Publisher;

import app.time.TimeManager;

import dragparams.DragParams;
import dragparams.DragParamsFactory;

import app.timezone.DriverTrack;

import nornerex.StatusTransitionAnimator;

import order.OrderManager;

import app.util.DisplayUtils;
import app.util.PhoneUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;
import ru.zenrenix.taxophone.utils.animation_utils.ContainerDragAnimator;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.ui.bundles_history.views.JaldaToBottomView2;

/**
 * Группа предзаказов
 */

public class NorneRexActivity extends OrdersCounterActivity
        implements
        MapViewTouchableLayer.TouchListener,
        MapViewBase.MapViewListener,
        CrewInfoView.OrderSelectionListener,
        JaldaToBottomView2.BundleActionListener,
        JaldaToInfoView.Listener,
        OrderStateListener, RequirementsListView.RequirementsListener, RoadEventDialog.RoadEventDialogListener {
    /**
     * Holds the Rx subscriptions this screen starts, so onDestroy and the finished or cancelled
     * paths can dispose them in one call. clear() disposes them but keeps the container usable, so
     * timers added later still work.
     */
    private final CompositeDisposable disposables3 = new CompositeDisposable();
    /**
     * Root of the layout. Messages are shown on it, and it is passed to updateHeaderHeight after
     * the first layout.
     */
    private ViewGroup allContainer;
    /**
     * Holds the orders view, or the placeholder that attachPanels puts there. Touches on it go
     * through onPanelTouch.
     */
    private InterceptableFrameLayout topContainer;
    /**
     * Holds the bundle list in STATE mode or the status view in ATTRS mode, and is empty when
     * collapsed. Its height decides whether a downward drag is passed on.
     */
    private InterceptableFrameLayout middleContainer;
    /**
     * Gets the touches forwarded from the panels and its own touches, and drives slideAnimator
     * through onDraggableTouch.
     */
    private ViewGroup draggableContainer;
    private ViewGroup bottomContainer;

    /**
     * Counter label and button for the orders list. They are shown or hidden together by
     * updateOrdersCountView.
     */
    private TextView ordersCountView;
    private View ordersButton;

    /* Map */
    private MapViewBase mapFragment;
    /**
     * Layer above the map. It reports touches, taps and long presses back to this activity as its
     * listener.
     */
    private MapViewTouchableLayer mapTouchableLayer;

    /**
     * Road-event subscription from subscribeBundles, or null when none is running. Setting it back
     * to null is what lets subscribeBundles start it again.
     */
    private Disposable bundlesSubscription;
    /**
     * The polling chain from loadOrders. It is disposed and set to null when the bundle is
     * cancelled, or replaced when a push switches to another bundle.
     */
    private Disposable bundlesDisposable;
    private View blackBackground;
    /**
     * Set by loadStateOrders and disposed by exitToMain. It is not part of disposables3, so
     * clearing that container does not stop it.
     */
    private Disposable exitDisposable;
    /**
     * True from onRequestFinished until onRequestAccepted or onRequestCancelled handles it. Those
     * two methods do their work only while it is set.
     */
    private boolean panelPending;
    /**
     * Its onSwipe callback fills touchDirection. Touch handlers keep feeding it events while no
     * direction has been decided.
     */
    private SwipeGestureDetector touchDirectionDetector;
    /**
     * Null or NOT_DETECTED until a swipe is recognised. onPanelTouch sets it back to NOT_DETECTED
     * on up or cancel, so each gesture is judged anew.
     */
    private SwipeGestureDetector.SwipeDirection touchDirection;
    /**
     * Five-second timer that clears the map's user-interacted flag. A new touch-down on the map
     * disposes it.
     */
    private Disposable hideTimer;

    /**
     * Set when a down or up reaches the draggable container; move events drag only after that.
     * onRequestAccepted and onRequestCancelled clear it.
     */
    private boolean touchStarted;

    private RequirementsListView statusView;
    private JaldaToInfoView bundleListView;
    private CrewInfoView ordersView;
    private JaldaToBottomView2 bottomView;

    /**
     * Placeholder views that attachPanels swaps into the bottom and top containers before the real
     * views are attached and when the bundle ends.
     */
    private JaldaToBottomView2 attrsBottomView;
    private CrewInfoPlaceholderView attrsTopView;

    /**
     * Starts as NONE. Touch handling runs in STATE and NONE and is blocked in ATTRS.
     */
    private DisplayMode displayMode = DisplayMode.NONE;
    /**
     * Transition helpers for the panels; setupLayoutListeners creates them.
     */
    private StatusTransitionAnimator transitionQueues;
    private QueueDispatcher transitionMachine;
    private ContainerDragAnimator slideAnimator;

    /**
     * Set when the bundle finishes while the screen is not resumed. onResume then shows the
     * finished dialog and clears it.
     */
    private boolean finishPending;
    /**
     * Latches so the finished and cancelled dialogs appear only once per screen. They also stop
     * polling through shouldRepeat, and onDestroy resets them.
     */
    private boolean bundleFinished;
    private boolean bundleCanceled;

    /**
     * Set by handleNewIntent when it switches bundle. The next onOrdersChanged in STATE or NONE
     * mode then calls restoreOrders instead of ensureViewsAttached.
     */
    private boolean orderChanged;
    /**
     * Holds the order id taken from a push, or 0 for none. restoreOrders selects that order and
     * resets this to 0.
     */
    private long pendingBundleId;

    /**
     * The lambda captures container, so onPanelTouch knows which panel's first child should get
     * the forwarded events.
     */
    private void attachTouchListener(ViewGroup container) {
        container.setOnTouchListener((view, event) -> onPanelTouch(container, view, event));
    }

    /**
     * Plain explicit intent with no extras or flags; the screen reads its bundle from
     * OrderManager.
     */
    public static void startScreen(Context context) {
        Intent intent = new Intent(context, NorneRexActivity.class);
        context.startActivity(intent);
    }

    /**
     * Step in loadOrders after the first bundle poll. The poll's result is replaced by the stream
     * of order items from pollOrderItems.
     */
    private static Publisher<List<JaldaToOrder>> mapBundleOrders(OrderManager om, List orders) throws Exception {
        return om.pollOrderItems();
    }

    /**
     * Gate shared by both touch handlers and onMapTouch: touches are handled only while the panels
     * are in STATE or NONE mode.
     */
    private boolean isStateOrNoneMode() {
        return displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE;
    }

    /**
     * Handler for repeatWhen in loadOrders. Each completion signal passes only while shouldRepeat
     * holds and is then delayed 3000 ms, so the chain resubscribes 3 s after each round: finishing
     * at t=0 restarts it at t=3000 ms. Once the screen is finishing or the bundle has ended, the
     * signal is dropped and polling stops.
     */
    private Publisher withErrorFallback(Flowable orders) throws Exception {
        return orders.filter((Predicate<Throwable>) error -> shouldRepeat(error))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Polling goes on while the screen is open and its bundle has neither finished nor been
     * cancelled.
     */
    private boolean shouldRepeat(Throwable signal) {
        return !isFinishing() && !bundleFinished && !bundleCanceled;
    }

    /**
     * Checks for the two ways a bundle ends. Either no order is left active (an empty list
     * counts), the bundle is unlocked and the bundle is not yet cancelled, which gives the
     * cancelled dialog; or all orders are completed, the bundle is unlocked, the bottom view is
     * not closing and the bundle is not yet finished, which gives the finished dialog. Both paths
     * swap in the placeholders and then clear disposables3. Any other state returns early and
     * keeps the subscriptions.
     */
    private void refreshBottomState() {
        OrderManager om = OrderManager.getInstance();
        if (allBundlesIdle() && !om.getBundle().isLocked() && !bundleCanceled) {
            attachPanels();
            showBundleCanceledDialog();
        } else if (allOrdersReady() && !om.getBundle().isLocked() && !bottomView.isClosing() && !bundleFinished) {
            attachPanels();
            if (isScreenResumed()) {
                showBundleFinishedDialog();
            } else {
                finishPending = true;
            }
        } else {
            return;
        }
        disposables3.clear();
    }

    /**
     * Turns the single load of order items into a Flowable on the io scheduler, so each poll round
     * gives one map of bundles to orders.
     */
    private static Publisher<Map<OrderBundle, List<JaldaToOrder>>> loadOrdersData(OrderManager om, List orders) throws Exception {
        return om.loadOrderItems()
                .toFlowable()
                .subscribeOn(IoScheduler.io());
    }

    /**
     * Builds two queues: one fades the black background out and then hides it, the other moves the
     * panels to NONE and then empties the middle panel. When the dispatcher is done,
     * onTransitionEnd sets NONE and runs postEnd. Back from STATE passes null; updateOrderUi
     * passes refreshOrders.
     */
    private void runTransition(final AnimationUtils3.AnimationCallback postEnd) {
        Queue endQueue = transitionQueues.fadeBackground(false, this::hideBlackBackground);
        Queue seq = transitionQueues.createTransitions(DisplayMode.NONE, null, this::showMiddle);
        transitionMachine.start(seq, endQueue, () -> onTransitionEnd(postEnd));
    }

    /**
     * Called from doOnNext on the main thread for each loaded map. The data is read back from
     * OrderManager inside onOrdersChanged, not from the argument.
     */
    private void onBundleMapLoaded(Map ordersByBundle) throws Exception {
        onOrdersChanged();
    }

    /**
     * Sends the call request on io. On success it shows a "request sent" message; on error
     * onCallError dials a phone instead. The subscription sits in disposables3, so a finished
     * bundle stops it.
     */
    private void subscribeCallRequest() {
        Disposable call = OrderManager.getInstance().getCancelOrderTask()
                .subscribeOn(IoScheduler.io())
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::sendCallRequest, this::onCallError);
        disposables3.add(call);
    }

    /**
     * Runs for each road-event emission. It marks the repository ready and redraws the map so its
     * markers follow the data.
     */
    private void onBundlesUpdated(List bundles) throws Exception {
        StateRepository.getInstance().setReady(true);
        if (mapFragment != null) {
            mapFragment.update();
        }
    }

    /**
     * Runs after a call request: 10 s later the call button is enabled again on the main thread.
     */
    private void startCallCooldown() {
        Disposable cooldownTimer = Completable.timer(10L, TimeUnit.SECONDS)
                .subscribeOn(IoScheduler.io())
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::enableDriverCall);
        disposables3.add(cooldownTimer);
    }

    /**
     * Declared with throws Exception so it can be used as a Completable action in scheduleMapShow.
     */
    private void showMap() throws Exception {
        if (mapFragment != null) mapFragment.setMapVisible(true);
    }

    /**
     * Only the first child of the panel gets the event, and an empty panel gets nothing. The
     * panels hold one view each, as the replace and attach helpers leave them.
     */
    private void dispatchToFirstChild(final ViewGroup container, MotionEvent event) {
        if (event == null) return;
        if (container.getChildCount() > 0) {
            View existing = container.getChildAt(0);
            if (existing != null) {
                existing.dispatchTouchEvent(event);
            }
        }
    }

    /**
     * Runs on success of loadStateOrders; onExitError passes null because the map is not read. It
     * disposes its own subscription, empties the queued push notifications, opens the main screen
     * and closes this one.
     */
    private void exitToMain(Map m) throws Exception {
        exitDisposable.dispose();
        PushNotificationHandler.getInstance().clearQueue();
        MainActivity.launch(this);
        finish();
    }

    private void dispatchToDraggable(MotionEvent event) {
        if (event == null) return;
        draggableContainer.dispatchTouchEvent(event);
    }

    /**
     * A failed reload still leaves the screen: the error is logged and the same exit runs as on
     * success.
     */
    private void onExitError(Throwable e) throws Exception {
        DebugLogger.getInstance().logException(e);
        exitToMain(null);
    }

    /**
     * Clears the bundle items, addresses, crew selection, order time and last location, and flags
     * that a refresh is needed. loadStateOrders then reloads and leaves for the main screen. It is
     * the OK action of both end dialogs and also runs after a successful cancel.
     */
    private void resetSession() {
        OrderManager.getInstance().removeBundleItems();
        OrderManager.getInstance().resetAddresses();
        CrewManager.getInstance().clearSelection();
        OrderManager.getInstance().setNeedsRefresh(true);
        OrderManager.getInstance().resetOrderTime();
        LocationState.getInstance().resetTimestamp();
        LocationState.getInstance().setLocation(null);
        loadStateOrders();
    }

    private void hideMap() {
        if (mapFragment != null) mapFragment.setMapVisible(false);
    }

    /**
     * Packs every container, the dim background and the event into a DragParams from the factory,
     * since ContainerDragAnimator.handleDrag needs the whole layout to move the panels.
     */
    private DragParams buildTouchParams(MotionEvent event) {
        final DragParams touchParams = DragParamsFactory.obtain();

        touchParams.rootView = allContainer;
        touchParams.draggableContainer = draggableContainer;
        touchParams.topContainer = topContainer;
        touchParams.middleContainer = middleContainer;
        touchParams.bottomContainer = bottomContainer;
        touchParams.backgroundView = blackBackground;
        touchParams.event = event;
        return touchParams;
    }

    /**
     * Shown when cancelling fails, and by onBundleCancelled when orders are still returned after
     * removal. The throwable is not shown to the user.
     */
    private void showCancelError(Throwable ignored) {
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title).setMessageRes(R.string.special_transport_close_unable_to_cancel_bundle_msg)
                .setSecondButton(android.R.string.ok, null)
                .setCancelable(true).show(AppDialogFragment.Builder.randomTag());
    }

    /**
     * Adds the ordinary orders to the bundle items; for example, 2 orders plus 3 bundle items
     * gives 5 on the counter.
     */
    private int getOrdersCount() {
        int ordersCount = OrderManager.getInstance().getOrderCount();
        ordersCount += OrderManager.getInstance().getBundleItemCount();
        return ordersCount;
    }

    /**
     * The result is the bundle's orders, reloaded after removal. bundleCanceled is set first,
     * which stops polling through shouldRepeat and keeps refreshBottomState from showing the
     * cancelled dialog. If orders remain, only the error dialog is shown. Otherwise the selected
     * order is marked aborted, the UI is redrawn, polling is stopped and the session is reset.
     */
    private void onBundleCancelled(List<JaldaToOrder> result) {
        bundleCanceled = true;
        if (!result.isEmpty()) {
            showCancelError(new IOException());
            return;
        }
        JaldaToOrder current = OrderManager.getInstance().getSelectedItem();
        if (current != null) {
            current.setState("aborted");
        }
        updateOrderUi();
        if (bundlesDisposable != null) {
            bundlesDisposable.dispose();
            bundlesDisposable = null;
        }
        resetSession();
    }

    /**
     * The layout listener removes itself first, so the header height is measured once, after the
     * first layout pass. It reads transitionQueues, which is assigned right after it is
     * registered; this works because layout callbacks run only after onCreate returns.
     */
    private void setupLayoutListeners() {
        allContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                allContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                transitionQueues.updateHeaderHeight(allContainer);
            }
        });
        transitionQueues = new StatusTransitionAnimator(allContainer);
        transitionMachine = new QueueDispatcher();
        slideAnimator = new ContainerDragAnimator();
    }

    /**
     * The status view fills the middle panel in ATTRS mode, and this activity gets its requirement
     * callbacks.
     */
    private void initStatusView() {
        statusView = new RequirementsListView(this);
        statusView.setDisplayMode(RequirementsAdapter.DisplayMode.STATUS);
        statusView.setListener(this);
    }

    /**
     * A descriptor id of -1 means no object, so it is ignored. The offers from StateRepository are
     * scanned without stopping at the first match, so each offer with that id opens its own view
     * dialog.
     */
    private void showRoadEventDialog(MapMarkerDescriptor descriptor) {
        if (descriptor != null && descriptor.getObjectId() != -1L) {
            final List<RoadEvent> velvaDex = StateRepository.getInstance().getOffers();

            if (!velvaDex.isEmpty()) {
                for (RoadEvent event : velvaDex) {
                    if (event != null && event.getId() == descriptor.getObjectId()) {
                        RoadEventViewDialog dialog = new RoadEventViewDialog();
                        dialog.setRoadEvent(event);
                        dialog.showSafely(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                    }
                }
            }
        }
    }

    private void setupBlackBackgroundClick() {
        blackBackground.setOnClickListener(this::onBlackBackgroundClick);
    }

    /**
     * If no order is selected, the first order of the current bundle's list is selected. Then
     * either the views are filled from the bundle, or, when OrderManager has no bundle left, the
     * screen treats it as finished once.
     */
    private void updateOrderUi() {
        OrderManager om = OrderManager.getInstance();
        JaldaToOrder firstOrder = om.getSelectedItem();

        if (firstOrder == null) {
            OrderBundle bundle = om.getBundle();
            Map<OrderBundle, List<JaldaToOrder>> orderBundleMap = om.getBundleItemsMap();

            if (orderBundleMap != null && bundle != null) {
                List<JaldaToOrder> bundleOrderList = orderBundleMap.get(bundle);

                if (bundleOrderList != null && !bundleOrderList.isEmpty()) {
                    firstOrder = bundleOrderList.get(0);
                    om.setSelectedItem(firstOrder);
                }
            }
        }

        final OrderBundle bundle = om.getBundle();
        if (bundle != null) {
            // The pager is used only when the bundle has more than one order: with 1 order it
            // stays off, with 2 or more it is on.
            final boolean hasBundles = om.getBundleItemsMap().get(bundle) != null && om.getBundleItemsMap().get(bundle).size() > 1;
            bundleListView.setCurrentBundle(om.getBundle());
            bundleListView.setJaldaToOrder(firstOrder);
            bundleListView.onReadyToShow();
            bottomView.onReadyToShow();

            if (mapFragment != null) {
                mapFragment.update();
            }

            // Compared before setOrders replaces the list, so the check is against the previous
            // orders. A change resets the drag state and later runs a transition instead of a
            // plain redraw.
            boolean ordersChanged = ordersView.isOrdersEmptyStateChanged(om.getBundleItems());
            if (ordersChanged) slideAnimator.reset();
            ordersView.setOrders(om.getBundleItems());

            // No order could be selected. The panel goes multi-line without a pager, and status
            // text is set only for a NEW bundle.
            if (firstOrder == null) {
                DebugLogger.getInstance().debugTagged(getClass(), "currentOrder == null");
                ordersView.setSingleLine(false);
                ordersView.setPagerEnabled(false);
                if (om.getBundle().getState() == OrderBundle.State.NEW) {
                    ordersView.setStatusText(JaldaToOrder.getStatusText(null));
                }

                // May end the screen through a dialog, so it runs before the cancel text is set on
                // either path.
                refreshBottomState();
                bottomView.setCancelButtonText(R.string.special_transport_cancel_bundle);
                return;
            }

            refreshBottomState();

            final String state = firstOrder.getState();
            // An order with no state leaves the status text and cancel button as they were.
            if (TextUtils.isEmpty(state)) {
                return;
            }

            DebugLogger.getInstance().debugTagged(getClass(), state);
            ordersView.setSingleLine(true);
            ordersView.setPagerEnabled(hasBundles);
            ordersView.setStatusText(JaldaToOrder.getStatusText(state));

            // Unchanged orders are only redrawn. Otherwise the panels go back to NONE and
            // refreshOrders redraws the orders at the end of that transition.
            if (!ordersChanged) {
                ordersView.onReadyToShow();
            } else {
                runTransition(this::refreshOrders);
            }

            // The button reads "close" only when every order can be closed now (an empty list
            // counts); otherwise it reads "cancel".
            if (allOrdersCancelableNow()) {
                bottomView.setCancelButtonText(R.string.special_transport_close_bundle);
            } else {
                bottomView.setCancelButtonText(R.string.special_transport_cancel_bundle);
            }
        } else if (!bundleFinished) {
            // Blank bundle list
            bundleFinished = true;
            // OrderManager has no bundle left, so the finished path runs here as it does in
            // refreshBottomState. The flag keeps it from running again on later updates.
            attachPanels();
            if (isScreenResumed()) {
                showBundleFinishedDialog();
            } else {
                finishPending = true;
            }
            disposables3.clear();
        }
    }

    /**
     * Wires the call button only once the bottom view exists; ensureViewsAttached calls it right
     * after creating the view.
     */
    private void setupCallDriverClick() {
        if (bottomView != null) {
            bottomView.setCallDriverClickHandler(this::onCallDriverClick);
        }
    }

    /**
     * The panels are restored or re-attached only in STATE or NONE mode. In ATTRS mode the panels
     * stay as they are, but the view data is still updated.
     */
    private void onOrdersChanged() {
        if (displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE) {
            if (orderChanged) {
                orderChanged = false;
                restoreOrders();
            } else {
                ensureViewsAttached();
            }
        }
        updateOrderUi();
    }

    /**
     * The configurer may return no map, so every map call here checks for null. The touch layer is
     * wired either way, and long press is enabled only while the repository reports isThrottled.
     */
    private void initMap() {
        AssignedOrderMapConfigurer configurer = new AssignedOrderMapConfigurer();
        mapFragment = configurer.createMap(this, this);
        if (mapFragment != null) {
            attachViewById(R.id.map_container, mapFragment);
        }
        mapTouchableLayer.setListener(this);
        mapTouchableLayer.setMapUserInteractionEnabled(true);

        final boolean throttled = StateRepository.getInstance().isThrottled();
        mapTouchableLayer.setLongPressable(throttled);
        if (mapFragment != null) {
            mapFragment.setShouldUseCoordinatesCorrection(true);
        }
    }

    private void trackScreen() {
        Analytics.getInstance().trackScreen(this, ActivityNames.bundleStatusActivity, getClass(), new Bundle());
    }

    /**
     * Caps the title at screen width / 2.75: on a 1080 px screen that is 392.7, cut to 392 px by
     * the int cast. Tapping the area opens the orders list.
     */
    private void initOrdersTitle() {
        final TextView ordersTitle = findViewById(R.id.orders_title);
        ordersTitle.setMaxWidth((int) (DisplayUtils.getScreenWidth() / 2.75));
        ordersTitle.setText(R.string.orders_button_title);
        final View ordersClickable = findViewById(R.id.orders_clickable);
        ordersClickable.setOnClickListener(this::onOrdersClick);
    }

    private void enableDriverCall() {
        bottomView.setDriverCallEnableState(true);
    }

    /**
     * Must run before attachPanels and createBottomView, since both use attrsBottomView.
     */
    private void initBottomViews() {
        attrsBottomView = new JaldaToBottomView2(this);
        attrsTopView = new CrewInfoPlaceholderView(this);
    }

    /**
     * Back steps out one level: from STATE it goes to NONE, and from ATTRS it goes to STATE
     * through onCloseRequested. From NONE it sets onExitCallback to finishBundles before the
     * default back handling runs.
     */
    private void handleBack() {
        if (displayMode == DisplayMode.STATE) {
            runTransition(null);
        } else if (displayMode == DisplayMode.ATTRS) {
            onCloseRequested();
        } else {
            onExitCallback = NorneRexActivity::finishBundles;
            super.onBackPressed();
        }
    }

    /**
     * Also sets the placeholder's type to ORDER, so both bottom views start out alike.
     */
    private void createBottomView() {
        bottomView = new JaldaToBottomView2(this);
        bottomView.setDisplayType(JaldaToBottomView2.DisplayType.ORDER);
        attrsBottomView.setDisplayType(JaldaToBottomView2.DisplayType.ORDER);
        bottomView.setListener(this);
        bottomView.onReadyToShow();
    }

    /**
     * Looks up the map container on each call, then passes the event to it.
     */
    private void dispatchToMap(MotionEvent event) {
        View mapContainer = findViewById(R.id.map_container);
        mapContainer.dispatchTouchEvent(event);
    }

    /**
     * Fills the orders before the pager is set up, so the pager has its pages, then scrolls to the
     * first one.
     */
    private void createOrdersView() {
        ordersView = new CrewInfoView(this);
        ordersView.setListener(this);
        ordersView.setOrders(OrderManager.getInstance().getBundleItems());
        ordersView.setupPager();  // one crew page per vehicle's order, with its indicator
        ordersView.scrollToStart();
    }

    private void setDisplayMode2(DisplayMode mode) {
        this.displayMode = mode;
    }

    private void createBundleList() {
        bundleListView = new JaldaToInfoView(this);
        bundleListView.setListener(this);
    }

    /**
     * Restarted on each touch-up on the map; 5 s later the map no longer counts as touched by the
     * user. Each timer is also added to disposables3.
     */
    private void restartHideTimer() {
        hideTimer = Completable.timer(5L, TimeUnit.SECONDS)
                .subscribeOn(IoScheduler.io()).observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::resetUserInteracted);
        disposables3.add(hideTimer);
    }

    /**
     * The anonymous detector only records the swipe direction. The touch handlers decide what that
     * direction allows.
     */
    private void initTouchDetector() {
        touchDirectionDetector = new SwipeGestureDetector(this) {
            @Override
            public void onSwipe(SwipeDirection direction) {
                touchDirection = direction;
            }
        };
    }

    /**
     * The flag is set before the dialog appears, so further updates cannot show it again. The
     * dialog cannot be dismissed, so OK, which runs resetSession, is the only way out.
     */
    private void showBundleCanceledDialog() {
        bundleCanceled = true;
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.special_transport_bundle_canceled)
                .setSecondButton(android.R.string.ok, this::resetSession)
                .setCancelable(false)
                .show(AppDialogFragment.Builder.randomTag());
    }

    /**
     * Only the top and middle containers are made interceptable, and only those two get
     * onPanelTouch.
     */
    private void bindViews() {
        allContainer = findViewById(R.id.all_container);
        topContainer = findViewById(R.id.top_container);
        topContainer.setInterceptable(true);
        middleContainer = findViewById(R.id.middle_container);
        middleContainer.setInterceptable(true);
        draggableContainer = findViewById(R.id.draggable_container);
        bottomContainer = findViewById(R.id.bottom_container);

        ordersCountView = findViewById(R.id.orders_count);
        ordersButton = findViewById(R.id.orders_button);
        mapTouchableLayer = findViewById(R.id.map_touchable_layer);
        blackBackground = findViewById(R.id.transparent_black_background);
    }

    /**
     * Same as the cancelled dialog, with the finished flag and message. It is shown either right
     * away or from onResume through finishPending.
     */
    private void showBundleFinishedDialog() {
        bundleFinished = true;
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.special_transport_bundle_finished)
                .setSecondButton(android.R.string.ok, this::resetSession)
                .setCancelable(false)
                .show(AppDialogFragment.Builder.randomTag());
    }

    /**
     * Views are created lazily and attached only when the container does not already hold one of
     * that type (the bottom one: the bottom view itself, since the placeholder attachPanels puts
     * there is of the same class). This keeps repeated order updates from stacking duplicate
     * children. The top container is left alone in ATTRS mode.
     */
    private void ensureViewsAttached() {
        // The bottom view is built, and its call button wired, only on the first call.
        if (bottomView == null) {
            createBottomView();
            setupCallDriverClick();
        }
        if (bottomContainer != null && bottomContainer.getChildAt(0) != bottomView) {
            replaceViewById(R.id.bottom_container, bottomView);
        }
        if (ordersView == null) {
            createOrdersView();
        }
        if (topContainer != null && displayMode != DisplayMode.ATTRS &&
                !(topContainer.getChildAt(0) instanceof CrewInfoView)) {
            replaceViewById(R.id.top_container, ordersView);
        }
        if (bundleListView == null) {
            createBundleList();
        }
    }

    /**
     * Swaps placeholders into the top and bottom containers. This happens at startup and when the
     * bundle ends, so the live views are detached.
     */
    private void attachPanels() {
        replaceViewInGroup(bottomContainer, attrsBottomView);
        replaceViewInGroup(topContainer, attrsTopView);
    }

    /**
     * Null entries are skipped and an empty list counts as idle. [aborted, null] gives true;
     * [aborted, active] gives false.
     */
    private boolean allBundlesIdle() {
        List<JaldaToOrder> orders = OrderManager.getInstance().getBundleItems();
        if (orders.isEmpty()) {
            return true;
        }
        for (JaldaToOrder order : orders) {
            if (order != null && !order.isAborted()) {
                return false;
            }
        }

        return true;
    }

    private void showNotAvailableDialog() {
        new AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title).setMessageRes(R.string.special_transport_not_available_dialog_msg)
                .setSecondButton(R.string.app_error_dialog_btn, this::loadStateOrders)
                .setCancelable(true)
                .show(AppDialogFragment.Builder.randomTag());
    }

    /**
     * Same scan as allBundlesIdle, using isClosable. It decides the cancel button text and whether
     * onCancelRequested can reset the session without a prompt.
     */
    private boolean allOrdersCancelableNow() {
        List<JaldaToOrder> orders = OrderManager.getInstance().getBundleItems();
        if (orders.isEmpty()) {
            return true;
        }
        for (JaldaToOrder order : orders) {
            if (order != null && !order.isClosable()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same scan, using isCompleted. An empty list counts as ready, but refreshBottomState checks
     * allBundlesIdle first, so an empty list ends up on the cancelled path.
     */
    private boolean allOrdersReady() {
        List<JaldaToOrder> orders = OrderManager.getInstance().getBundleItems();
        if (orders.isEmpty()) {
            return true;
        }
        for (JaldaToOrder order : orders) {
            if (order != null && !order.isCompleted()) {
                return false;
            }
        }

        return true;
    }

    /**
     * One round takes the first bundle poll, then the order items, and repeats through
     * withErrorFallback. Each round loads the bundle map and updates the UI on the main thread.
     * Only while getOrderDetails is null is the order time sent on io, and its track goes to
     * onLocationUpdate. Any error is logged and ends the chain. The field is overwritten here, so
     * handleNewIntent disposes the old chain before calling this again.
     */
    private void loadOrders() {
        final OrderManager om = OrderManager.getInstance();
        bundlesDisposable = om.pollBundles().firstOrError()
                .toFlowable().subscribeOn(IoScheduler.io())
                .flatMap(orders -> mapBundleOrders(om, orders))
                .subscribeOn(IoScheduler.io())
                .repeatWhen(this::withErrorFallback)
                .flatMap(orders -> loadOrdersData(om, orders))
                .subscribeOn(IoScheduler.io())
                .observeOn(MainThreadScheduler.mainThread())
                .doOnNext(this::onBundleMapLoaded)
                .filter(ordersByBundle -> hasNoCurrentOrder(om, ordersByBundle))
                .subscribeOn(IoScheduler.io())
                .observeOn(IoScheduler.io())
                .flatMapSingle(NorneRexActivity::sendOrderTime)
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::onLocationUpdate, DebugLogger.getInstance()::logException);
        disposables3.add(bundlesDisposable);
    }

    /**
     * Only a vertical swipe sends panel moves to the draggable container; any other state leaves
     * them with the panel's own child.
     */
    private boolean isTouchDirectionSet() {
        return touchDirection != null && (touchDirection == SwipeGestureDetector.SwipeDirection.DOWN
                || touchDirection == SwipeGestureDetector.SwipeDirection.UP);
    }

    /**
     * Road events load only with an access token and when isThrottled is true. The non-null check
     * keeps a second subscription from starting on each resume; onPause and onDismissed
     * clear it so it can restart.
     */
    private void subscribeBundles() {
        if (!AuthManager.getInstance().hasAccessToken()) {
            return;
        }

        final StateRepository repo = StateRepository.getInstance();
        if (!repo.isThrottled()) {
            return;
        }

        if (bundlesSubscription == null) {
            bundlesSubscription = repo.fetchItems().ignoreElement()
                    .subscribeOn(IoScheduler.io())
                    .andThen(repo.observeOffers())
                    .subscribeOn(IoScheduler.io())
                    .observeOn(MainThreadScheduler.mainThread())
                    .subscribe(this::onBundlesUpdated, DebugLogger.getInstance()::logException);
        }
    }

    /**
     * Always returns true, so the draggable container takes every event; in ATTRS mode they are
     * dropped. Down and up start the drag. A move is passed on only after that: upward always,
     * downward only while the middle panel is taller than its collapsed height. With a collapsed
     * height of 200 px, a 500 px panel drags down, while one at 200 px does not.
     */
    private boolean onDraggableTouch(View container, MotionEvent event) {
        if (event == null || !isStateOrNoneMode()) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                touchStarted = true;
                slideAnimator.handleDrag(buildTouchParams(event), this);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touchStarted) {
                    // действие не началось с draggable
                    break;
                } else if (touchDirection == SwipeGestureDetector.SwipeDirection.UP
                        || (touchDirection == SwipeGestureDetector.SwipeDirection.DOWN
                        && middleContainer.getHeight() > slideAnimator.collapsedHeight())) {
                    slideAnimator.handleDrag(buildTouchParams(event), this);
                }
                break;
        }

        // The detector sees events only until a direction is set, so one gesture is classified
        // once.
        if (touchDirection == null || touchDirection == SwipeGestureDetector.SwipeDirection.NOT_DETECTED) {
            touchDirectionDetector.handleTouch(event);
        }

        return true;
    }

    /**
     * Stops position updates and the refresh timer while paused. onResume shows the map again
     * through scheduleMapShow.
     */
    private void stopMapUpdates() {
        if (mapFragment != null) {
            mapFragment.stopMapPositionUpdates();
            mapFragment.stopRefreshTimer();
        }
    }

    /**
     * Returns false, so the panel's own touch handling still runs. Down goes to both the draggable
     * container and the panel's child. Up or cancel also goes to both, performs a click and resets
     * the direction for the next gesture. A move goes to the draggable container once the swipe is
     * vertical, and to the child otherwise.
     */
    private boolean onPanelTouch(ViewGroup container, View view, MotionEvent event) {
        if (event == null || !isStateOrNoneMode()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                container.performClick();
                dispatchToDraggable(event);
                dispatchToFirstChild(container, event);
                touchDirection = SwipeGestureDetector.SwipeDirection.NOT_DETECTED;
                break;
            case MotionEvent.ACTION_DOWN:
                dispatchToDraggable(event);
                dispatchToFirstChild(container, event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouchDirectionSet()) {
                    dispatchToDraggable(event);
                } else {
                    dispatchToFirstChild(container, event);
                }
                break;
        }

        if (touchDirection == null || touchDirection == SwipeGestureDetector.SwipeDirection.NOT_DETECTED) {
            touchDirectionDetector.handleTouch(event);
        }

        return false;
    }

    /**
     * Shows the map 1 s after resume on the main thread; any error is only logged.
     */
    private void scheduleMapShow() {
        Disposable disposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(IoScheduler.io()).observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::showMap, DebugLogger.getInstance()::logException);
        disposables3.add(disposable);
    }

    private void hideBlackBackground() {
        blackBackground.setVisibility(View.GONE);
    }

    /**
     * Disposes the road-event stream and sets it to null, so the next subscribeBundles can start a
     * fresh one.
     */
    private void cancelSubscription() {
        if (bundlesSubscription != null) {
            bundlesSubscription.dispose();
            bundlesSubscription = null;
        }
    }

    /**
     * End action of runTransition: the middle panel is emptied as the panels reach NONE.
     */
    private void showMiddle() {
        clearGroup(middleContainer);
    }

    /**
     * Reloads the order items. Success and error both lead to the main screen through exitToMain.
     * It is also the retry action of the "not available" dialog.
     */
    private void loadStateOrders() {
        exitDisposable = OrderManager.getInstance().loadOrderItems()
                .subscribeOn(IoScheduler.io()).observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::exitToMain, this::onExitError);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * NONE is set before the callback runs, so the callback already sees touch handling enabled.
     */
    private void onTransitionEnd(final AnimationUtils3.AnimationCallback callback) {
        setDisplayMode2(DisplayMode.NONE);
        if (callback != null) {
            callback.onAnimationEnd();
        }
    }

    /**
     * Runs after handleNewIntent has switched bundle. The panels are reset to ORDER and given the
     * new orders. An order id from the push selects that order; if it is not in the list, nothing
     * is selected and the id is kept. Without one, the first order is selected.
     */
    private void restoreOrders() {
        final OrderManager om = OrderManager.getInstance();
        bottomView.setDisplayType(JaldaToBottomView2.DisplayType.ORDER);
        attrsBottomView.setDisplayType(JaldaToBottomView2.DisplayType.ORDER);
        bottomView.onReadyToShow();
        ordersView.setOrders(om.getBundleItems());
        ordersView.scrollToStart();

        final List<JaldaToOrder> jaldaToOrders = om.getBundleItemsMap().get(om.getBundle());
        if (jaldaToOrders != null && !jaldaToOrders.isEmpty()) {
            if (pendingBundleId != 0) {
                for (JaldaToOrder order : jaldaToOrders) {
                    if (order != null && order.getOrderId() == pendingBundleId) {
                        om.setSelectedItem(order);
                        ordersView.setSingleLine(true);
                        ordersView.setStatusText(JaldaToOrder.getStatusText(order.getState()));
                        ordersView.selectOrder(pendingBundleId);
                        pendingBundleId = 0;
                        break;
                    }
                }
            } else {
                om.setSelectedItem(jaldaToOrders.get(0));
                ordersView.setSingleLine(true);
                ordersView.setStatusText(JaldaToOrder.getStatusText(jaldaToOrders.get(0).getState()));
            }
        }

        bundleListView.setCurrentBundle(om.getBundle());
        bundleListView.onReadyToShow();
    }

    /**
     * Success path of the call request: a message on the root view tells the user it was sent.
     */
    private void sendCallRequest() throws Exception {
        showViewMessageById(allContainer, R.string.select_crew_activity_call_request_send, false);
    }

    /**
     * The button and counter are shown only when the count is above 0. At 0 the button is hidden
     * and the text cleared.
     */
    private void updateOrdersCountView() {
        int ordersCount = getOrdersCount();
        if (ordersCount > 0) {
            if (ordersButton != null) {
                ordersButton.setVisibility(View.VISIBLE);
            }
            if (ordersCountView != null) {
                setCounterText(getOrdersCount(), ordersCountView);
            }
        } else {
            if (ordersButton != null) {
                ordersButton.setVisibility(View.GONE);
            }
            if (ordersCountView != null) {
                ordersCountView.setText(null);
            }
        }
    }

    /**
     * Fallback when the call request fails: the driver's phone first, then the company's order
     * phone; a successful dial also enables the button again. If neither number exists, nothing is
     * dialed and the button waits for the cooldown timer. The error is logged in every case.
     */
    private void onCallError(Throwable throwable) throws Exception {
        String message;
        Company company = VirtualServiceManager.getInstance().getCompany();
        if (!TextUtils.isEmpty(CallDriverState.getDriverPhone())) {
            message = CallDriverState.getDriverPhone();
            PhoneUtils.callPhone(this, message);
            enableDriverCall();
        } else if (!TextUtils.isEmpty(CompanyInfo.getInstance().getOrderPhone(company))) {
            message = CompanyInfo.getInstance().getOrderPhone(company);
            PhoneUtils.callPhone(this, message);
            enableDriverCall();
        }
        DebugLogger.getInstance().logException(throwable);
    }

    /**
     * Reads the order and bundle ids from the push handler; both must be non-empty. They are then
     * cleared there, so the push is handled only once. For "17" and "abc", bundle parsing fails
     * after orderId is 17, bundleId stays -1, pendingBundleId is not set and the method returns.
     */
    private void handleNewIntent() {
        PushNotificationHandler pnh = PushNotificationHandler.getInstance();
        OrderManager om = OrderManager.getInstance();

        String orderIdString = pnh.getOrderId();
        String bundleIdString = pnh.getOrderBundleId();
        if (bundleIdString == null || bundleIdString.isEmpty() ||
                orderIdString == null || orderIdString.isEmpty()) {
            return;
        }

        pnh.setOrderId(null);
        pnh.setBundleId(null);

        long orderId = -1;
        long bundleId = -1;

        try {
            orderId = Long.parseLong(orderIdString);
            bundleId = Long.parseLong(bundleIdString);
            pendingBundleId = orderId;
        } catch (NumberFormatException e) {
            DebugLogger.getInstance().logException(e);
        }

        if (orderId == -1 || bundleId == -1) {
            return;
        }

        // Same bundle: only a different order is selected in the view. Another bundle that is
        // known: polling stops, the bundle is switched, orderChanged is set and loading restarts.
        // An unknown bundle id changes nothing.
        if (om.getOrderBundleId() == bundleId) {
            JaldaToOrder order = om.getSelectedItem();
            if (order != null && order.getOrderId() != orderId) {
                ordersView.selectOrder(orderId);
            }
        } else {
            final Map<OrderBundle, List<JaldaToOrder>> bundles = om.getBundleItemsMap();
            if (bundles == null || bundles.isEmpty()) {
                return;
            }
            for (OrderBundle bundle : bundles.keySet()) {
                if (bundle != null && bundle.getId() == bundleId) {
                    if (bundlesDisposable != null) {
                        bundlesDisposable.dispose();
                        bundlesDisposable = null;
                    }
                    orderChanged = true;
                    om.setOrderBundleId(bundle.getId());
                    om.setBundle(bundle);
                    loadOrders();
                    break;
                }
            }
        }
    }

    /**
     * Taps on the dim background act as back only while it is visible.
     */
    private void onBlackBackgroundClick(View v) {
        if (blackBackground.getVisibility() == View.VISIBLE) {
            handleBack();
        }
    }

    /**
     * Order of choice: a call request when the selected order has a crew and requests are on, else
     * the driver's phone, else the company phone. After a request the button is disabled for the
     * 10 s cooldown.
     */
    private void onCallDriverClick(View view) {
        String uri;

        if (CallDriverState.canRequestCall()) {
            subscribeCallRequest();
        } else if (CallDriverState.hasDriverPhone()) {
            uri = CallDriverState.getDriverPhone();
            PhoneUtils.callPhone(this, uri);
        } else if (CallDriverState.hasCompanyPhone()) {
            Company company = VirtualServiceManager.getInstance().getCompany();
            uri = CompanyInfo.getInstance().getOrderPhone(company);
            PhoneUtils.callPhone(this, uri);
        }

        if (CallDriverState.canRequestCall()) {
            bottomView.setDriverCallEnableState(false);
            startCallCooldown();
        }
    }

    /**
     * Opens the orders list with this screen's list type, then closes this screen.
     */
    private void onOrdersClick(View v) {
        CurrentOrdersActivity.start(this, getOrderListType());
        finish();
    }

    private void hideBlackBackgroundPanel() {
        blackBackground.setVisibility(View.GONE);
    }

    /**
     * Filter for cancelBundles: the chain goes on only when removal reports true. With false,
     * nothing further runs.
     */
    private static boolean identity(Boolean result) throws Exception {
        return result;
    }

    /**
     * After removal, reloads the current bundle's items on io. An empty result in
     * onBundleCancelled means the cancel succeeded.
     */
    private static MaybeSource<List<JaldaToOrder>> loadCancelStatus(OrderManager om, Boolean result) throws Exception {
        return om.loadBundleItems(om.getOrderBundleId()).toMaybe().subscribeOn(IoScheduler.io());
    }

    /**
     * End action when entering STATE. The orders view goes back on top, the views are made fully
     * opaque and redrawn, and the top container is asked to resize.
     */
    private void showStateTransition() {
        replaceViewInGroup(topContainer, ordersView);
        bundleListView.setAlpha(1.0f);
        ordersView.setAlpha(1.0f);
        bottomView.setDisplayType(JaldaToBottomView2.DisplayType.ORDER);
        bottomView.onReadyToShow();
        bundleListView.onReadyToShow();
        ordersView.onReadyToShow();
        AnimationUtils.requestResize(topContainer);
    }

    /**
     * Start-queue callback of onCloseRequested: the middle panel gets the bundle list.
     */
    private void showMiddleState() {
        replaceViewInGroup(middleContainer, bundleListView);
    }

    private void animateBottom() {
        AnimationUtils.slideIn(bottomView);
    }

    /**
     * ATTRS mode empties the top container and switches the bottom view to its ATTRS type.
     */
    private void showAttrs() {
        clearGroup(topContainer);
        bottomView.setDisplayType(JaldaToBottomView2.DisplayType.ATTRS);
        bottomView.onReadyToShow();
        statusView.setAlpha(1.0f);
    }

    private void showAttrsMiddle() {
        replaceViewInGroup(middleContainer, statusView);
    }

    private void refreshOrders() {
        ordersView.onReadyToShow();
    }

    /**
     * Static so it can serve as onExitCallback on back from NONE. It clears addresses and order
     * time without touching the bundle items.
     */
    private static void finishBundles() {
        OrderManager.getInstance().resetAddresses();
        OrderManager.getInstance().resetOrderTime();
    }

    /**
     * Action of the hide timer. It runs on the main thread and only clears the map's
     * user-interacted flag.
     */
    private void resetUserInteracted() throws Exception {
        mapFragment.setUserInteracted(false);
    }

    /**
     * Filter in loadOrders: the order time is sent only when OrderManager has no order details.
     */
    private static boolean hasNoCurrentOrder(OrderManager om, Map ordersByBundle) throws Exception {
        return om.getOrderDetails() == null;
    }

    /**
     * Sends the order time once per loaded map; the DriverTrack reply goes to onLocationUpdate.
     */
    private static SingleSource<DriverTrack> sendOrderTime(Map ordersByBundle) throws Exception {
        return TimeManager.getInstance().sendOrderTimeToServer();
    }

    private void setupDraggableTouch() {
        draggableContainer.setOnTouchListener((view, event) -> onDraggableTouch(view, event));
    }

    /**
     * A non-null track only redraws the bundle list; the list reads its data itself.
     */
    private void onLocationUpdate(DriverTrack track) throws Exception {
        if (track != null && bundleListView != null) {
            bundleListView.onReadyToShow();
        }
    }

    /**
     * In STATE or NONE mode, map touches are passed to the map container. A touch-down cancels any
     * pending hide timer and marks the map as touched; a touch-up starts the 5 s timer again.
     */
    @Override
    public void onMapTouch(MotionEvent event) {
        if (displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE) {
            ((ViewGroup) findViewById(R.id.map_container)).dispatchTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (hideTimer != null && !hideTimer.isDisposed()) {
                    hideTimer.dispose();
                }
                mapFragment.setUserInteracted(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                restartHideTimer();
            }
        }
    }

    @Override
    public void onAddressApplied() {

    }

    @Override
    public void onGeocodingFinished() {

    }

    /**
     * When every order can be closed and the bundle is absent or unlocked, the session is simply
     * reset. Otherwise the user must confirm, and "yes" runs cancelBundles.
     */
    @Override
    public void onCancelRequested() {
        OrderBundle bundle = OrderManager.getInstance().getBundle();
        boolean cancelableNow = allOrdersCancelableNow() && (bundle == null || !bundle.isLocked());

        if (cancelableNow) {
            resetSession();
        } else {
            new AppDialogFragment.Builder(this)
                    .setTitleRes(R.string.special_transport_close_unable_to_cancel_bundle_warning_title)
                    .setMessageRes(R.string.special_transport_close_unable_to_cancel_bundle_warning_msg)
                    .setSecondButton(R.string.app_yes, this::cancelBundles)
                    .setCancelable(true).show(AppDialogFragment.Builder.randomTag());
        }
    }

    /**
     * Removes the bundle on io, goes on only if removal reports true, then reloads the bundle's
     * items to check the result. The outcome goes to onBundleCancelled, and any error shows the
     * cancel error dialog.
     */
    public void cancelBundles() {
        OrderManager om = OrderManager.getInstance();

        Disposable cancelAll = om.removeOrderBundleAsync()
                .subscribeOn(IoScheduler.io()).observeOn(MainThreadScheduler.mainThread())
                .filter(NorneRexActivity::identity)
                .flatMap(available -> loadCancelStatus(om, available))
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::onBundleCancelled, this::showCancelError);

        disposables3.add(cancelAll);
    }

    /**
     * Collapses the middle panel after a drag that did not open it: the panel is emptied and
     * hidden, the orders view is put back on top if missing, and the background fades out. The
     * screen ends in NONE mode.
     */
    @Override
    public void onRequestCancelled() {
        if (panelPending) {
            panelPending = false;

            middleContainer.setVisibility(View.GONE);
            middleContainer.removeAllViews();
            slideAnimator.collapse(middleContainer);
            slideAnimator.stopAnimation(middleContainer);

            if (topContainer.indexOfChild(ordersView) == -1) {
                ordersView.setVisibility(View.VISIBLE);
                ordersView.setAlpha(1.0f);
                attachViewToGroup(topContainer, ordersView);
            }

            if (slideAnimator.currentView() != null && slideAnimator.currentView().getAlpha() < 1.0f) {
                slideAnimator.currentView().setAlpha(1.0f);
            }

            // Fades over 150 ms and then sets GONE, so the hidden background no longer catches
            // clicks.
            if (blackBackground.getAlpha() > 0.0f) {
                blackBackground.animate().alpha(0.0F)
                        .setDuration(150)
                        .withEndAction(this::hideBlackBackgroundPanel)
                        .start();
            }

            bottomView.setDisplayType(JaldaToBottomView2.DisplayType.ORDER);
            bottomView.onReadyToShow();
            bundleListView.onReadyToShow();
            setDisplayMode2(DisplayMode.NONE);
        }
        // Cleared even when no request is pending, so the next move needs a new down or up first.
        touchStarted = false;
    }

    @Override
    public void onMapPositionChanged(GeoPosition position) {

    }

    /**
     * Scans the bundle's orders for the id without stopping, so with duplicate ids the last match
     * ends up selected. Each match updates the map, the bundle list and the bottom view.
     */
    @Override
    public void onOrderSelected(long id) {
        List<JaldaToOrder> orders = OrderManager.getInstance().getBundleItems();
        for (JaldaToOrder order : orders) {
            if (order != null && order.getOrderId() == id) {
                OrderManager.getInstance().setSelectedItem(order);
                ordersView.setSingleLine(true);
                ordersView.setStatusText(JaldaToOrder.getStatusText(order.getState()));
                if (mapFragment != null) {
                    mapFragment.update();
                }

                if (bundleListView != null) {
                    bundleListView.setJaldaToOrder(order);
                    bundleListView.onReadyToShow();
                }

                if (bottomView != null) {
                    bottomView.onReadyToShow();
                }
            }
        }
    }

    /**
     * STATE is set before the transition runs. The dispatcher gets the transition queue first and
     * an empty queue second, and the bundle list goes into the middle panel at the end.
     */
    @Override
    public void onCloseRequested() {
        setDisplayMode2(DisplayMode.STATE);
        Queue startQueue = transitionQueues.createQueue();
        Queue endQueue = transitionQueues.createTransitions(DisplayMode.STATE, null, this::showStateTransition);
        transitionMachine.start(endQueue, startQueue, this::showMiddleState);
    }

    /**
     * Turns a tap into a down and an up by changing the action on the same event object, so the
     * map container sees a full click.
     */
    @Override
    public void onMapTap(MotionEvent event) {
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchToMap(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchToMap(event);
    }

    @Override
    public void onMapMoved() {

    }

    @Override
    public void showMessage(int messageResourceId) {
        showViewMessageById(allContainer, messageResourceId, false);
    }

    @Override
    public void onCrewGroupSelected(OrderScreenState state) {

    }

    /**
     * When the road-event dialog closes, the stream is restarted, so it picks up any change made
     * there.
     */
    @Override
    public void onDismissed() {
        cancelSubscription();
        subscribeBundles();
    }

    @Override
    public void onPreScreenAction() {

    }

    /** The crews on the map moved: the orders panel shows their crews, so it is redrawn. */
    @Override
    public void onCrewsUpdated() {
        // The orders view may not exist yet before the first update, hence the null check.
        if (ordersView != null) {
            refreshOrders();
        }
    }

    @Override
    public void onCrewMarkerSelected(MapMarkerDescriptor descriptor) {
        // -105 marks a road event marker
        if (descriptor != null && descriptor.getSourceType() == -105 && StateRepository.getInstance().isThrottled()) {
            showRoadEventDialog(descriptor);
        }
    }

    @Override
    public void onAddressSelected() {

    }

    /**
     * Opens the middle panel after a drag: the bundle list is attached if the panel is empty, the
     * panel is expanded and the background fades in over 150 ms. The screen ends in STATE mode.
     */
    @Override
    public void onRequestAccepted() {
        if (panelPending) {
            panelPending = false;
            middleContainer.setVisibility(View.VISIBLE);
            if (middleContainer != null && middleContainer.getChildAt(0) == null) {
                attachViewToGroup(middleContainer, bundleListView);
            }

            slideAnimator.expand(middleContainer);
            slideAnimator.stopAnimation(middleContainer);

            if (blackBackground.getVisibility() != View.VISIBLE) {
                blackBackground.setVisibility(View.VISIBLE);
            }

            if (slideAnimator.currentView() != null && slideAnimator.currentView().getAlpha() < 1.0f) {
                slideAnimator.currentView().setAlpha(1.0f);
            }

            if (blackBackground.getAlpha() < 1.0f) {
                blackBackground.animate().alpha(1.0F).setDuration(150).start();
            }

            bundleListView.onReadyToShow();
            setDisplayMode2(DisplayMode.STATE);
        }
        touchStarted = false;
    }

    @Override
    protected void onConnectionLost() {
        // Shows the payment failure dialog only when the device reports being offline.
        if (!isOnline()) {
            showPaymentFailureDialog();
        }
    }

    /**
     * This marks that a drag is pending. onRequestAccepted or onRequestCancelled then finishes it,
     * and each of them also clears touchStarted.
     */
    @Override
    public void onRequestFinished() {
        // Must come before onRequestAccepted or onRequestCancelled. The middle panel is made
        // visible, its animation stopped and its content cleared, ready for either outcome.
        panelPending = true;
        middleContainer.setVisibility(View.VISIBLE);
        slideAnimator.stopAnimation(middleContainer);
        clearGroup(middleContainer);
    }

    @Override
    protected void onConnectionRestored() {
        // Dismisses the dialog only once the device is online again.
        if (isOnline()) {
            dismissPaymentFailureDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without bundle access the layout is never set and only the "not available" dialog
        // appears; its button runs loadStateOrders.
        super.onCreate(savedInstanceState);
        if (!hasBundlesAccess()) {
            showNotAvailableDialog();
            return;
        }
        setScreenType(MenuActivity.ActivityKind.SELECT_CREW_ACTIVITY);
        initActivity(R.layout.activity_special_transport_status);
        // bindViews must come first, since every later step uses the containers. loadOrders only
        // subscribes here, and its results arrive later on the main thread. initBottomViews must
        // come before attachPanels.
        bindViews();
        initMap();
        initOrdersTitle();
        loadOrders();
        initStatusView();
        setupBlackBackgroundClick();
        setupDraggableTouch();
        attachTouchListener(topContainer);
        attachTouchListener(middleContainer);
        initTouchDetector();
        initBottomViews();
        attachPanels();
        // The animators are created last, but the touch listeners registered above only fire after
        // onCreate returns.
        setupLayoutListeners();
        VirtualServiceManager.getInstance().suppress();
    }

    @Override
    protected void onDestroy() {
        // Stops every tracked subscription before the map is released and the views are dropped.
        // The end flags are reset, and the image cache memory is cleared.
        disposables3.clear();
        if (mapFragment != null) {
            mapFragment.release();
            mapFragment.setListener(null);
        }
        mapFragment = null;
        bottomView = null;
        bundleListView = null;
        ordersView = null;
        bundleCanceled = false;
        bundleFinished = false;
        com.bumptech.glide.Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The access check is repeated for each new intent; without access, the push ids are left
        // unhandled.
        super.onNewIntent(intent);
        if (!hasBundlesAccess()) {
            showNotAvailableDialog();
            return;
        }
        handleNewIntent();
    }

    @Override
    protected void onPause() {
        // Map updates, map visibility, road events and the connectivity listener are all stopped
        // here and started again in onResume.
        stopMapUpdates();
        hideMap();
        cancelSubscription();
        unregisterConnectivityListener();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The counter is refreshed, road events are restarted, and a finished dialog that was
        // postponed while paused is shown now.
        super.onResume();
        registerConnectivityListener();
        updateOrdersCountView();
        subscribeBundles();
        scheduleMapShow();
        trackScreen();
        if (finishPending) {
            finishPending = false;
            showBundleFinishedDialog();
        }
    }

    @Override
    public void onAttrsClick() {
        // ATTRS is set first, so touch handlers ignore input during the transition.
        setDisplayMode2(DisplayMode.ATTRS);
        Queue startQueue = transitionQueues.createQueue();
        Queue endQueue = transitionQueues.createTransitions(DisplayMode.ATTRS, this::animateBottom, this::showAttrs);
        // Same queue order as onCloseRequested. The middle panel gets the status view only at the end,
        // after the bottom view has slid in and the top container has been prepared.
        transitionMachine.start(endQueue, startQueue, this::showAttrsMiddle);
    }

    @Override
    public void onCityChanged(City city) {

    }

    @Override
    public void onMapLongPress(MotionEvent event) {
        // Long press creates a road event only while isThrottled holds; the map point comes from
        // the touch position.
        if (StateRepository.getInstance().isThrottled()) {
            final GeoPosition geoPosition = mapFragment.toMapPoint(event.getX(), event.getY());
            final RoadEventDialog roadEventDialog = new RoadEventDialog();
            roadEventDialog.setListener(this);
            roadEventDialog.setLocation(geoPosition);
            roadEventDialog.showSafely(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void onGeocodingStarted() {

    }

    @Keep
    public enum DisplayMode {
        STATE, ATTRS, NONE
    }

    /**
     * Static helpers that read the call options from the selected order's crew and the current
     * company's order phone.
     */
    public static class CallDriverState {
        /**
         * A call can be requested only when OrderManager allows it and the selected order has an
         * assigned crew.
         */
        private static boolean canRequestCall() {
            return OrderManager.getInstance().isCallRequestEnabled() && getAssignedCrew() != null;
        }

        public static boolean hasCompanyPhone() {
            Company company = VirtualServiceManager.getInstance().getCompany();
            return !TextUtils.isEmpty(CompanyInfo.getInstance().getOrderPhone(company));
        }

        public static boolean hasDriverPhone() {
            return !TextUtils.isEmpty(getDriverPhone());
        }

        /**
         * Returns null when no order is selected or the order has no crew; getDriverPhone and
         * canRequestCall depend on that null.
         */
        private static AssignedCrew getAssignedCrew() {
            JaldaToOrder order = OrderManager.getInstance().getSelectedItem();
            if (order == null) return null;
            return order.getCrewInfo();
        }

        private static String getDriverPhone() {
            AssignedCrew crew = getAssignedCrew();
            if (crew == null) return null;
            return crew.getDriverPhone();
        }
    }
}
