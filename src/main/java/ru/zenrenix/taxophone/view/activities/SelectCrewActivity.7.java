package ru.zenrenix.taxophone.view.activities;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import com.google.android.material.tabs.TabLayout;
import order_map.ContainerState;
import order_map.CrewState;
import order_map.GeoPosition;
import order_map.MapLayer;

import order.OrderManager;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import order_animation.OrderAnimationHolder;

import app.order3.Order;
import app.order3.OrderDraft;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationEvents;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationSequence;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.VisibilityAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.complex.orders.ComplexAnimatorController;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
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

import app.order.payment.PaymentManager;

import app.dialogs.AccelerationDialog;
import app.dialogs.CardAuthDialog;
import app.dialogs.RoadEventDialog;

import ui.widgets.SwipeGestureDetector;
import app.ui.special_transport.OrderStateListener;
import app.events.VirtualServiceManager;
import app.rx.schedulers.DebugLogger;
import news.NewsManager;
import app.animation.AnimationStep;
import app.animation.QueueDispatcher;

public class SelectCrewActivity extends OrdersCounterActivity implements CrewButtonsView.CrewButtonsListener,
        OrderContentView.OrderContentListener, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener,
        OrderControlView.OrderControlListener, AccelerationView.AccelerationListener, OrderCancelReasonView.CloseListener,
        OrderCancelReasonView.CancelReasonListener, CardAuthDialog.CardAuthDialogListener,
        RoadEventDialog.RoadEventDialogListener, ChatView.ChatListener, MapChatView.MapChatListener,
        OrderStateListener, AuctionDriversView.AuctionDriversListener, AuctionAmountView.AuctionAmountListener,
        AnimationEvents.Listener, AccelerationDialog.AccelerationDialogListener
{
	/**
	 * Static, so the lock is shared by every instance of this screen and lasts beyond one activity
	 * instance.
	 */
	private static boolean bottomBarLocked = false;
	/**
	 * Weak references keep a pending callback from holding its owner alive; a collected callback
	 * is just skipped.
	 */
	private static WeakReference<BaseActivity.ActionCallback> activityCallback;
	private static WeakReference<BaseActivity.ActionCallback> failureCallbackRef;
	private        MapViewTouchableLayer         mapLayer;
	private        View                          transparentBackground;
	private        ComplexAnimatorController     complexAnimator;
	private        View                          ordersButton;
	private        QueueDispatcher               animationQueueRunner;
	private        TextView                      ordersCountView;
	private        Vibrator                      vibrator;
	private        FooterButtonView              footerButton;
	private        PinView                       pinView;
	private        View                          findLocationButton;
	private        TabLayout                     tabLayout;
	private        ViewGroup                     mapContainer;
	private        View                          penaltyBackground;
	private        TextView                      penaltyHeader;
	private        TextView                      penaltyMessage;
	private        TextView                      penaltyAction;
	private x8.b_2 timerDisposable;
	private x8.b_2 ordersSubscription;
	private x8.b_2 auxiliaryDisposable;
	private boolean actionTriggered;
	private x8.b_2 msgCountDisposable;
	private        CrewState                                           currentState;
	private        View                                                footerOverlayView;
	private        CrewState                                           previousState;
	private        ProgressBar                                         progressBar;
	private        boolean                                             stateRestored;
	private        TextView                                            statusTextView;
	private        MapLayer                                            markersType;
	private ViewGroup rootContainer;
	private Handler mainHandler;
	private ViewGroup                                                  draggableContainer;
	private        Runnable                                            pendingRunnable;
	private        InterceptableFrameLayout                             mainContainer;
	private        ViewGroup                                           bottomContainer;
	private        OrderContentView                                    orderContentView;
	private        CrewButtonsView                                     crewButtonsView;
	private        OrderControlView                                    orderControlView;
	private        AccelerationView                                    accelerationView;
	private        boolean                                             chatOpened;
	private        OrderCancelReasonView                               cancelReasonView;
	private        AuctionDriversView                                  auctionDriversView;
	private        SwipeGestureDetector.SwipeDirection                 lastSwipeDirection;
	private        MapChatView                                         mapChatView;
	private        SwipeGestureDetector                                swipeDetector;
	private        MapViewBase                                         mapView;
	private final x8.a_2 disposables = new x8.a_2();
	private        boolean                                             isCrewSearchAllowed                    = true;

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

	private static void noOp() throws Exception {
	}

	private void showMaximizedOrderState() {
		transparentBackground.setVisibility(View.GONE);
		hideDetailsAnimated();
		orderContentView.setAnimatingContainerState(ContainerState.MAXIMIZED);
		resetCrewView();
		attachToContainer(mainContainer, auctionDriversView);
		logDriverListOpened();
		if (orderControlView != null) {
			orderControlView.showAuctionResult(isStateChanged());
		}
	}

	private static void logError(Throwable $e) throws Exception
	{
		DebugLogger.getInstance().logException($e);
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
	}

	/**
	 * The badge colors are only reset when a subscription was active, so calling this twice does
	 * nothing the second time.
	 */
	private void resetOrdersCountBadge()
	{
		if(msgCountDisposable != null)
		{
			msgCountDisposable.f();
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
				lastSwipeDirection = direction;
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
			attachToContainer(bottomContainer, orderControlView);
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
					height = getPanelHeight();
				}
				mapView.setBottomPadding(height);
			}
			mapView.setMarkersDisplayingType(markersType);
			mapView.setAddressTypeToSelectByMoving(null);
			mapView.onResumeMap();
		}
	}

	private void showAccelerationView()
	{
		if(accelerationView != null)
		{
			accelerationView.setVisibility(View.VISIBLE);
			accelerationView.setAlpha(1f);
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
		if(NewsManager.getInstance().hasUnreadNews())
		{
			NewsActivity.open(this, true, -1, -1, false);
		}
		// Gets the system vibrator by its service name.
		vibrator = (Vibrator) getSystemService("vibrator");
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
		transparentBackground = findViewById(R.id.transparent_black_background);
		footerButton = findViewById(R.id.universal_action_button);
		footerButton.setText(R.string.fragment_referral_code_checked_button);
		orderContentView = new OrderContentView(this);
		crewButtonsView = new CrewButtonsView(this);
		orderControlView = new OrderControlView(this);
		penaltyBackground = findViewById(R.id.penalty_background);
		penaltyHeader = findViewById(R.id.penalty_header);
		penaltyMessage = findViewById(R.id.penalty_msg);
		penaltyAction = findViewById(R.id.penalty_action);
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
		footerButton.showPriceWithText(prefix + formatAmount(price),
				R.string.fragment_referral_code_checked_button,
				FooterButtonView.TextStyle.DOUBLE_WORD);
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
		if (ordersSubscription != null && !ordersSubscription.k()) {
			ordersSubscription.f();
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
		runOnMain(this::animateStatusTransition);
	}

	private void showFooterActions(Runnable action)
	{
		// If the bottom panel is hidden, it and the order height are animated in before the pin
		// and location button appear.
		footerButton.setVisibility(View.VISIBLE);
		if(bottomContainer.getVisibility() == View.GONE)
		{
			animateBottomPanel();
			animateOrderHeight();
		}
		VisibilityAnimator.animateVisibility(pinView, true, this::clearAddressForUpdatingOrder);
		VisibilityAnimator.animateVisibility(findLocationButton, true, null);
		if(mapView != null)
		{
			mapView.subscribeMapPositions();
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
			restoreOrderId();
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
			if(draft != null && draft.getTariff() != null)
			{
				crewButtonsView.onReadyToShow();
				crewButtonsView.setConfirmVisible(true);
			}
		}
	}

	private void animateChatExpand(OrderAnimationHolder holder, AnimationSequence.AnimationCallback callback)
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
				pre = complexAnimator.emptyQueue();
			}
			else
			{
				// The dim background is made visible at zero alpha before the queue starts, so the
				// animation can fade it in.
				showTransparentBackground();
				pre = complexAnimator.buildPrepareQueue(holder, true, null);
			}
			Queue<AnimationStep> main = complexAnimator.buildAnimationQueue(holder, ComplexAnimatorController.Animation.CHAT_EXPAND, this::onChatExpandStart, this::onChatExpandEnd);
			animationQueueRunner.dispatch(main, pre, callback);
		}
	}

	private void setFooterPriceWithDiscount(double price, String oldPrice, String prefix)
	{
		// The plain old-price line is cleared because the old price now appears as the subtitle.
		footerButton.setWithoutDiscountPrice(null);
		footerButton.showPriceWithSubtitle(prefix + formatAmount(price), oldPrice, FooterButtonView.TextStyle.DOUBLE_WORD);
	}

	private u8.f_2<Long> loadCrewIdentifier()
	{
		OrderManager order = OrderManager.getInstance();
		long orderId = order.getOrderId();
		// A new chat session is created only for a real order id (not -1) with chat supported and
		// no session yet; otherwise the order id itself is emitted.
		if(orderId != -1L && order.isChatSupported() && needsCrewIdentifier() && !order.hasChatSession())
		{
			return order.createChatSessionAsync(orderId).D();
		}
		else
		{
			return u8.f_2.U(orderId);
		}
	}

	private void cancelAuxiliaryDisposable() {
		if (auxiliaryDisposable != null) {
			auxiliaryDisposable.f();
			auxiliaryDisposable = null;
		}
	}

	private void animateAcceleratedExpand(OrderAnimationHolder holder, AnimationSequence.AnimationCallback callback) {
		accelerationView.setDisplayState(AccelerationView.DisplayState.VISIBLE);
		showTransparentBackground();
		Queue<AnimationStep> startup = complexAnimator.buildPrepareQueue(holder, true, null);
		Queue<AnimationStep> mainSteps = complexAnimator.buildAnimationQueue(holder, ComplexAnimatorController.Animation.ACCELERATE_EXPAND, this::onAccelerateExpandStart, this::onAccelerateExpandEnd);
		animationQueueRunner.dispatch(mainSteps, startup, callback);
	}

	private void scheduleDeferredUpdate()
	{
		runOnMain(this::applyDeferredUpdate);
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

	private void animateAuctionExpand(OrderAnimationHolder holder, AnimationSequence.AnimationCallback callback)
	{
		if(orderContentView.getAnimatingState() != ContainerState.MAXIMIZED)
		{
			Queue<AnimationStep> pre;
			if(orderContentView.isEditActive() || orderContentView.isDetailEdit())
			{
				pre = complexAnimator.emptyQueue();
			}
			else
			{
				pre = complexAnimator.buildPrepareQueue(holder, false, null);
			}
			Queue<AnimationStep> main = complexAnimator.buildAnimationQueue(holder, ComplexAnimatorController.Animation.AUCTION_EXPAND, this::onAuctionExpandStart, this::onAuctionExpandEnd);
			animationQueueRunner.dispatch(main, pre, callback);
		}
	}

	private void handlePaymentAuth(CardPayment card)
	{
		if(card == null)
		{
			return;
		}
		String authMethod = card.getAuthMethod();
		// Card authorization runs only when the card requires it and names a method; "amount"
		// opens a dialog and "web_form" needs a non-empty URL.
		if(authMethod != null && !TextUtils.isEmpty(authMethod) && card.isAuthRequired())
		{
			if(authMethod.equals("amount"))
			{
				CardAuthDialog dialog = new CardAuthDialog();
				dialog.setAuthListener(this);
				// The dialog cannot be dismissed, so the user must finish or cancel the
				// authorization inside it.
				dialog.setCancelable(false);
				dialog.showDialog(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
			}
			else if(authMethod.equals("web_form") && card.getAuthUrl() != null && !TextUtils.isEmpty(card.getAuthUrl()))
			{
				PaymentManager.getInstance().setAuthUrl(card.getAuthUrl());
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
			x8.b_2 subscription = order.observeOrderParams()
					.B(value -> buildOrderObservable(order, value))
					.S(w8.a_2.a())
					.X(SelectCrewActivity::handlePreliminaryInfo, DebugLogger.getInstance()::logException);
			disposables.b(subscription);
		}
	}

	private void animateBottomBlockExpand(OrderAnimationHolder holder, AnimationSequence.AnimationCallback callback)
	{
		// The bottom block only expands while it is not visible; a visible block is left alone.
		if(bottomContainer.getVisibility() != View.VISIBLE)
		{
			Queue<AnimationStep> pre = complexAnimator.emptyQueue();
			Queue<AnimationStep> main = complexAnimator.buildAnimationQueue(holder, ComplexAnimatorController.Animation.EXPAND_BOTTOM_BLOCK, this::onBottomBlockExpandStart, this::onBottomBlockExpandEnd);
			animationQueueRunner.dispatch(main, pre, callback);
		}
	}

	private void scheduleDeferredLayout()
	{
		runOnMain(this::applyDeferredLayout);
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
	private void animateAuctionExpandInPlace(OrderAnimationHolder holder, AnimationSequence.AnimationCallback callback)
	{
		if(orderContentView.getAnimatingState() != ContainerState.MAXIMIZED)
		{
			Queue<AnimationStep> pre = complexAnimator.emptyQueue();
			Queue<AnimationStep> main = complexAnimator.buildAnimationQueue(holder, ComplexAnimatorController.Animation.AUCTION_EXPAND,
					null, this::onAuctionExpandedInPlace);
			animationQueueRunner.dispatch(main, pre, callback);
		}
	}

	private void onPaymentError(Throwable $e) {
		DebugLogger.getInstance().logException($e);
		if(isScreenVisible())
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
		timerDisposable = u8.b_2.E(5L, TimeUnit.SECONDS)
				.D(t9.a_2.b())
				.u(w8.a_2.a())
				.A(this::resetUserInteraction);
		disposables.b(timerDisposable);
	}

	private void startPolling()
	{
		// Polls the order every 1000 ms; errors are only logged, and the subscription is kept in
		// disposables for disposal.
		x8.b_2 subscription = u8.b_2.E(1000L, TimeUnit.MILLISECONDS)
				.D(t9.a_2.b())
				.u(w8.a_2.a())
				.B(this::pollOrder, DebugLogger.getInstance()::logException);
		disposables.b(subscription);
	}
}
