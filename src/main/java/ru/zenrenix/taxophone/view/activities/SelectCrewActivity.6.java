package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.core.content.ContextCompat;
import app.analytics.Analytics;
import app.crew.CrewManager;
import app.dialogs.AccelerationDialog;
import app.dialogs.AttributeErrorDialog;
import app.dialogs.CardAuthDialog;
import app.dialogs.RoadEventDialog;
import app.order.payment.PaymentManager;
import order.OrderManager;
import app.order3.Order;
import app.order3.Order2;
import orderdata.OrderDraft;
import app.orders.OrderListManager;
import app.requirements.RequirementsManager;
import app.rx.schedulers.DebugLogger;
import app.ui.special_transport.OrderStateListener;
import app.util.MathUtils;
import orderanimation.OrderAnimationHolder;
import app.animation.AnimationStep;
import app.animation.QueueDispatcher;
import order_map.ContainerState;
import order_map.CrewState;
import order_map.MapLayer;
import order_map.OrderState;
import push2.PushNotificationHandler;
import modes.OrderMode;

import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRecord;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHost;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;
import ru.zenrenix.taxophone.utils.animation_utils.BottomSheet;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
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

/**
 * Screen for following a taxi order from crew search to the finished trip. Order, payment and
 * requirement state live in the manager singletons. This activity only reflects that state in its
 * views and moves it between states through the animation queue.
 */
public class SelectCrewActivity extends OrdersCounterActivity implements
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
		AnimationHost.Listener,
		AccelerationDialog.AccelerationDialogListener {
// ------------------------------------------------------------------------
// Static Fields
// ------------------------------------------------------------------------
	private static boolean bottomBarLocked;

// ------------------------------------------------------------------------
// Fields
// ------------------------------------------------------------------------
	private MapViewTouchableLayer mapLayer;
	private BottomSheet bottomSheet;
	private View bottomBar;
	private ComplexAnimatorController complexAnimator;
	private QueueDispatcher animationQueueRunner;
	private FooterButtonView footerButton;
	private PinView pinView;
	private ViewGroup bottomContainer;
	private boolean orderUpdating;
	private OrderMode orderMode;
	private boolean crewListLoaded;
	private boolean activityPaused;
	private boolean isStartedFromPush;
	private boolean containerExpanded;
	private boolean crewStatusPending;
	private boolean isMapReady;
	private CrewState previousOrderState;
	private boolean dialogShown;
	private MapLayer markersType;
	private boolean isOrderEditable;
	private boolean chatMode;
	private ViewGroup rootContainer;
	private ViewGroup container;
	private Runnable pendingRunnable;
	private InterceptableFrameLayout mainContainer;
	private ViewGroup bottomContainer2;
	private OrderContentView orderContentView;
	private CrewButtonsView crewButtonsView;
	private OrderControlView orderControlView;
	private boolean chatOpen;
	private AccelerationView accelerationView;
	private OrderCancelReasonView crewListView;
	private ChatView chatView;
	private AuctionDriversView backgroundView;
	private MapChatView addressView2;
	private MapViewBase mapView;
	private boolean isMapTouchable;
	/**
	 * Subscriptions started by this screen are added here, so they can all be released together.
	 */
	private final x8.a_2 disposables7 = new x8.a_2();
	/**
	 * Cleared by onTransitionEnd and finishCollapse once a transition has settled.
	 */
	private boolean animating = false;

// ------------------------------------------------------------------------
// Private Methods
// ------------------------------------------------------------------------

	private void animateShowOrderContent(OrderAnimationHolder params, AnimationUtils3.AnimationCallback callback) {
		accelerationView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
		showTransparentBackground();

		Queue<AnimationStep> fadeQueue = complexAnimator.buildFadeQueue(params, true, null);

		Queue<AnimationStep> orderContentShow = complexAnimator
				.buildQueue(params, ComplexAnimatorController.Animation.ACCELERATE_SEMI_EXPAND, this::showSideMenu, this::hideBottomViews);

		// The content queue and the fade queue go to the dispatcher together. The callback is
		// handed over as it stands, with no wrapping.
		animationQueueRunner.dispatch(orderContentShow, fadeQueue, callback);
	}

	private void startCrewAutoSearch(AnimationUtils3.AnimationCallback callback) {
		orderControlView.resetMinHeight();
		orderControlView.setAuctionText();
		setRootBackgroundWhite();
		// The callback runs only after the crew panel has finished expanding, not when the search
		// starts.
		expandCrew(createAnimationParams(null), () -> runCallback(callback));
	}

	private void initCancelView() {
		crewListView = new OrderCancelReasonView(this);
		crewListView.setViewCloseListener(this);
		crewListView.setListener(this);
	}

	private void attachBottomControls() {
		attachToContainer(bottomContainer2, orderControlView);
	}

	private u8.v_2 loadPaymentCost(final PaymentRecord paymentRecord) throws Exception {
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
		if (state == Order2.lastId) {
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

			orderContentView.refresh();

			// The route and map are refreshed only when a map exists and the manager allows a
			// route.
			if (mapView != null && orderState.isRouteAllowed()) {
				orderState.applyPendingPickup();
				mapView.onResumeMap();
			}
		} else if (state == Order2.DEFAULT_VALUE) {
			final OrderRequest draft = orderState.getRequestState();
			// A null draft counts as "cannot create". The dialog then gets no positive action that
			// does anything.
			boolean canCreateOrder = draft != null && draft.getCanCreateOrder();

			showAttributeErrorDialog(stateText.text, canCreateOrder, true, new AttributeErrorDialog.AttributeErrorListener() {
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
					subscribeToCrewUpdates2();
					orderContentView.setOrderUpdatedNow(false);
					resetOrderViews();
					orderContentView.setUpdating(false);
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
		subscribeToCrewUpdates2();
		refreshOrderState();
		orderContentView.setOrderUpdatedNow(false);
		resetOrderViews();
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
			attachToContainerById(R.id.select_crew_activity_bottom_container, orderControlView);
			Order order = OrderManager.getInstance().getCurrentOrder();
			// A missing order is treated as id 0, meaning no order exists yet on the server.
			long orderId = order != null ? order.getId() : 0;
			updateCurrentState(orderId != 0 ? CrewState.AUTO_SEARCH_FOR_EXISTING_ORDER : CrewState.AUTO_SEARCH);
			handleOrderState();
		}

		// Order updates are subscribed only when an order exists and the previous state was not
		// plain AUTO_SEARCH.
		if (OrderManager.getInstance().getCurrentOrder() != null && previousOrderState != CrewState.AUTO_SEARCH)
			subscribeOrderUpdates();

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
			orderControlView.saveOrderIdToPrefs();
			orderControlView.hideClientComing(true);

			// Queue slot 0 is dropped together with the client-coming notice.
			PushNotificationHandler.getInstance().removeFromQueue(0);
		}
	}

	private static void noOp() throws Exception {
	}

	private void onOrderUpdateError(final Throwable throwable) throws Exception {
		OrderManager.getInstance().setPreOrdering(false);

		orderContentView.setUpdating(false);
		accelerationView.enableAccelerateButton();
		accelerationView.onAccelerationFailed(throwable);
		// Unlike the success path, this marks the order as updated now, even though the request
		// failed.
		orderContentView.setOrderUpdatedNow(true);

		showUpdateOrderError();

		subscribeToCrewUpdates2();
		// The error is logged only after the UI has been restored, so a logging failure cannot
		// leave the views stuck updating.
		DebugLogger.getInstance().logException(throwable);
		resetOrderViews();
		// orderUpdating is cleared last, after the views have been reset.
		orderUpdating = false;
	}

	private void resetMapState() {
		disableMapInteraction();
		subscribeToCrewUpdates2();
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
				.buildFadeQueue(params, false, this::hideOverlay);

		Queue<AnimationStep> selectAnim = complexAnimator
				.buildQueue(params, ComplexAnimatorController.Animation.SELECT);

		animationQueueRunner.dispatch(selectAnim, fadeOut, () -> finishStatusAnimation(callback));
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
			attachToContainerById(R.id.select_crew_activity_bottom_container, orderControlView);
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
			crewListView.setVisibility(View.VISIBLE);
			crewListView.setAlpha(1.0f);
		}
	}

	private static void logError2(final Throwable throwable) throws Exception {
		DebugLogger.getInstance().logException(throwable);
	}

	private void onPreliminaryInfo(final OrderPreliminaryInfo info) throws Exception {
		closeOrderScreen();
	}

	private void finishOrderUpdate() throws Exception {
		PaymentManager.getInstance().clearOptions();
		orderContentView.resetPaymentOptionsFlags();
		orderContentView.setUpdating(false);
		orderContentView.setOrderUpdatedNow(false);
		subscribeToCrewUpdates2();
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
					.buildFadeQueue(params, false, this::hideStatusOverlay);
		} else {
			fadeIn = complexAnimator
					.buildEmptyQueue();
		}

		Queue<AnimationStep> statusIn = complexAnimator
				.buildQueue(params, ComplexAnimatorController.Animation.STATUS, this::showTextInfo2);

		animationQueueRunner.dispatch(statusIn, fadeIn, () -> showStatusContent(callback));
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
			attachToContainerById(R.id.select_crew_activity_bottom_container, orderControlView);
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
		closeOrderScreen();
	}

	private void onCancelError(final Throwable e) throws Exception {
		orderContentView.setUpdating(false);
		orderContentView.setOrderUpdatedNow(false);
		String msg = e.getMessage();
		// Error code 122, parsed from the message, shows the insufficient-funds dialog. Other
		// errors reach only the card-limit branch. An error matching neither leaves crew updates
		// unsubscribed.
		if (msg != null && !msg.isEmpty() && MathUtils.parseErrorCode(msg) == 122) {
			showInsufficientFundsDialog(false, isClientInfoRestricted(), true, createFundsListener());
			DebugLogger.getInstance().logException(e);
			subscribeToCrewUpdates2();
		} else if (PaymentManager.getInstance().isCardLimitError(e)) {
			showViewMessageById(rootContainer, R.string.dialog_about_unable_to_cancel_order_title, false);
			DebugLogger.getInstance().logException(e);
			subscribeToCrewUpdates2();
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
			replaceContainerContent(mainContainer, backgroundView);
			logDriverListOpened();
		} else {
			if (orderContentView != null) {
				replaceContainerContent(mainContainer, orderContentView);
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
			AccelerationView.UpdateListener updateListener = getAccelerationUpdateListener();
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
					boolean atBottom = bottomSheet.getPosition() == BottomSheet.Position.BOTTOM;
					if (atBottom) {
						orderContentView.setDetailEdit();
					}
					orderContentView.showDetailOnly(atBottom);
					logOrderEditEvent();
				} else {
					orderContentView.showCrewList();
				}
				orderContentView.refresh();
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
				orderContentView.refresh();
			}
		}
	}

	private void subscribeOrderState() {
		x8.b_2 orderStateSubscription = PushNotificationHandler.getInstance().getRefreshSubject()
				.a0(t9.a_2.b())
				.S(w8.a_2.a())
				.X(this::onPriceRequestDone, DebugLogger.getInstance()::logException);

		disposables7.b(orderStateSubscription);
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
			subscribeToCrewUpdates2();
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

		x8.b_2 orderRequestDisposable = OrderManager.getInstance().parseDeepLinkAsync(data)
				.C(t9.a_2.b())
				.t(w8.a_2.a())
				.A(this::setOrderContentText, DebugLogger.getInstance()::logException);

		disposables7.b(orderRequestDisposable);
	}

	private void updateChatVisibility() {
		// Chat opens on a locked bottom bar or a chat push. The push data is cleared first, so the
		// same message cannot open it again.
		if (bottomBarLocked || PushNotificationHandler.getInstance().isChatMessage()) {
			if (OrderManager.getInstance().isChatAvailable()) {
				if (chatView != null && chatView.getDisplayState() != AccelerationView.DisplayState.VISIBLE && canShowChat()) {
					PushNotificationHandler.getInstance().setData(null);
					onLayoutReady();
					return;
				}
			}
		}

		// The chat closes only when the bottom bar is not locked.
		if (!bottomBarLocked && chatView != null && chatView.getDisplayState() == AccelerationView.DisplayState.VISIBLE) {
			hideChatAndRestore();
		}
	}

	private u8.f_2<OrderPreliminaryInfo> getPreliminaryInfoObservable() {
		// isOrderEditable is a one-shot flag. The first call after it is set recalculates on the
		// server, and later calls reuse the cached info, or an empty one when none is cached.
		if (isOrderEditable) {
			isOrderEditable = false;
			OrderManager orderManager = OrderManager.getInstance();
			u8.f_2<OrderPreliminaryInfo> value = orderManager.calcPreliminaryInfoAsync(orderManager.getPendingOrder()).D();

			return value;
		}

		return OrderManager.getInstance().getPreliminaryInfoValue() != null
				? u8.f_2.U(OrderManager.getInstance().getPreliminaryInfoValue())
				: u8.f_2.U(new OrderPreliminaryInfo());
	}

	private void finishCollapse() {
		if (orderContentView != null) {
			orderContentView.setAnimatingContainerState(ContainerState.COLLAPSED);
			orderContentView.showStateHint();
		}

		animating = false;

		if (crewButtonsView != null) {
			crewButtonsView.setConfirmVisible(false);
		}

		// Map interaction comes back only when the collapse is complete.
		if (mapLayer != null) {
			mapLayer.setMapUserInteractionEnabled(true);
		}

		animateBottomPanel();
		if (orderControlView != null) {
			orderControlView.hideFlapView();
		}

	}
}
