/*
 * Builds the animation queues that move the main menu's stacked containers (a draggable strip, the
 * main view, the crew-type row and the bottom panel) between order-flow steps. createTransitions
 * picks one of three state tables by the order mode read from OrderManager. Each table chooses a
 * builder from the target step and the step held in currentState, then stores the target as the
 * new current step. Builders in the three inner classes return queues of AnimationStep, usually
 * fade-out, height or margin change, then fade-in, with targets worked out from screen metrics,
 * dimension resources and measured view heights. Call setSelectedView before a transition that
 * should move a selected view, and setState to record a step without animating.
 */
package mainmenu;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.animation.AnimationStep;
import app.animation.AnimatorController;
import app.crew.CrewManager;
import app.order.payment.PaymentManager;
import order.OrderManager;
import app.requirements.RequirementsManager;
import app.util.DisplayUtils;
import crew.ClientCrewTypes;
import order_map.OrderFlowStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectCrewTypeView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentTypeTabsView;

import static order_map.OrderFlowStep.*;
import static ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.ALPHA;
import static ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.HEIGHT;
import static ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.MARGIN_BOTTOM;
import static ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.animate;

/**
 * Holds the views and the remembered step that every builder reads. The resources field and
 * getCallback used throughout are not declared here and come through AnimatorController.
 */
public class MainMenuTransitions extends AnimatorController {

	/**
	 * Duration passed to most animate calls here. createFadeTransition uses 400 instead, and some
	 * final fade-ins use DURATION * 2, that is 300.
	 */
	private static final int DURATION = 150;

	/**
	 * The five containers are found by id under the base container in the constructor. They are
	 * final, so every builder animates the same view instances for the life of this object.
	 */
	private final View draggableContainer;
	private final ViewGroup topViewContainer;
	private final ViewGroup mainViewContainer;
	private final ViewGroup crewTypesViewContainer;
	private final ViewGroup bottomViewContainer;
	/**
	 * Panels handed in by the caller. buttonsPanel supplies the bottom separator, the additional
	 * button group and the buttons height that many formulas use; footerPanel and auctionView are
	 * resized or faded by some builders.
	 */
	private final MenuTabsAndButtonView buttonsPanel;
	private final PaymentTypeTabsView footerPanel;
	private final MenuSelectCrewTypeView auctionView;
	/**
	 * Builder groups, one per mode table. They are inner classes, so they read the outer fields
	 * and currentState directly. MainTransitions and SuggestedTransitions also call into each
	 * other, and JaldaToTransitions reuses MainTransitions.
	 */
	private final SuggestedTransitions suggestedTransitions;
	private final MainTransitions mainTransitions;
	private final JaldaToTransitions specialTransitions;
	/**
	 * The step being left while a queue is built. Each build*Transitions method reads it to choose
	 * a builder and overwrites it with the target only after the builder returns, so inside any
	 * builder currentState still names the source step.
	 */
	private OrderFlowStep currentState = NOTHING_SELECTED;
	/**
	 * Optional view whose bottom margin buildFrameQueue, buildNothingQueue and buildSelectingQueue
	 * animate. Its layout params are cast to MarginLayoutParams, so its parent must give margin
	 * params. When it is null those margin animations are skipped.
	 */
	private View selectedView;
	/**
	 * Screen and status bar heights are read once at construction and reused by every full-height
	 * formula. For example, screenHeight 2000 and statusBarHeight 60 give the 1940 target of
	 * buildFromSuggestedQueue.
	 */
	private final int screenHeight = DisplayUtils.getScreenHeight();
	private final int statusBarHeight = DisplayUtils.getStatusBarHeight();

	/**
	 * Looks up the containers by id, so baseContainer must already hold the inflated layout. The
	 * three panels are stored as given. The three builder groups are inner instances bound to this
	 * object.
	 */
	public MainMenuTransitions(ViewGroup baseContainer, MenuTabsAndButtonView menuTabs, PaymentTypeTabsView menuButton, MenuSelectCrewTypeView menuViewSearching) {
		draggableContainer = baseContainer.findViewById(R.id.draggable_container);
		topViewContainer = baseContainer.findViewById(R.id.top_view_container);
		mainViewContainer = baseContainer.findViewById(R.id.main_view_container);
		crewTypesViewContainer = baseContainer.findViewById(R.id.crew_types_view_container);
		bottomViewContainer = baseContainer.findViewById(R.id.bottom_view_container);

		buttonsPanel = menuTabs;
		footerPanel = menuButton;
		auctionView = menuViewSearching;

		suggestedTransitions = new SuggestedTransitions();
		mainTransitions = new MainTransitions();
		specialTransitions = new JaldaToTransitions();
	}

	/**
	 * Set this before requesting a transition that should move the view's margin. Builders read
	 * the field and its current bottom margin when the queue is built.
	 */
	public void setSelectedView(@Nullable View selectedView) {
		this.selectedView = selectedView;
	}

	/**
	 * Records the current step without building any animation, so the next createTransitions call
	 * picks its queue as if coming from this step.
	 */
	public void setState(@NonNull OrderFlowStep state) {
		this.currentState = state;
	}

	/**
	 * True when the stored crew types are a single hidden type (see getSingleCrewType) or when
	 * CrewManager.checkFlag fails for the order's time-limited flag. The multi-service builders
	 * use it to decide whether the separator or extra button space is resized.
	 */
	private boolean hasCrewTypeBlocking() {
		final boolean isCrewTimeLimited = OrderManager.getInstance().isCrewTimeLimited();
		return getSingleCrewType() != null ||
				!CrewManager.getInstance().checkFlag(isCrewTimeLimited);
	}

	/**
	 * @return набор анимаций согласно текущему состоянию
	 */
	private Queue<AnimationStep> buildLegacyTransitions(@NonNull OrderFlowStep state, @Nullable AnimationUtils3.AnimationCallback... callbacks) {
		// Only reached from createTransitions when no order is active and the order is card-only.
		// The result is a queue, an empty queue for steps with no case, or null for PRE_SCREEN and
		// unmatched source steps. In all three outcomes currentState becomes state.
		Queue<AnimationStep> animationQueue;

		// Wraps the varargs in a read-only list so every builder takes its per-step callbacks by
		// index from the same list without changing it.
		List<AnimationUtils3.AnimationCallback> callbackSet = Collections.unmodifiableList(Arrays.asList(callbacks));

		switch (state) {
			case NOTHING_SELECTED:
				animationQueue = suggestedTransitions.buildSelectingQueue(callbackSet);
				break;
			case EDITING_ALL_ADDRESS:
			case ADDING_ENTRANCE:
				// Which queue is used depends on where the flow comes from. Source states not
				// listed here give null. The map's address selection keeps the main screen's panel.
				if (currentState == NOTHING_SELECTED || currentState == SELECTING_DEPARTURE_ADDRESS || currentState == SELECTING_ARRIVAL_ADDRESS)
					animationQueue = suggestedTransitions.buildSelectingCrewQueue(callbackSet);
				else if (currentState == SELECTING_ARRIVAL_FROM_SUGGESTED || currentState == SELECTING_DEPARTURE_FROM_SUGGESTED)
					animationQueue = suggestedTransitions.buildAuctionSuggestedQueue(callbackSet);
				else if (currentState == SELECTING_REQUIREMENTS || currentState == SELECTING_PAYMENT_OPTIONS || currentState == SELECTING_PRE_ORDER_TIME)
					animationQueue = suggestedTransitions.buildAdditionalGroupQueue(callbackSet);
				else
					animationQueue = null;
				break;
			case SELECTING_REQUIREMENTS:
			case SELECTING_PAYMENT_OPTIONS:
			case SELECTING_PRE_ORDER_TIME:
				// From NOTHING_SELECTED the crew search queue is used, from the four input steps
				// the comment queue, from INVOICE_AMOUNT the payment queue; any other source gives
				// null.
				if (currentState == NOTHING_SELECTED)
					animationQueue = suggestedTransitions.buildCrewSearchQueue(callbackSet);
				else if (currentState == ADDING_COMMENT || currentState == ADDING_PHONE || currentState == CODE_INPUT || currentState == BONUS_SELECT)
					animationQueue = suggestedTransitions.buildCommentQueue(callbackSet);
				else if (currentState == INVOICE_AMOUNT)
					animationQueue = suggestedTransitions.buildPaymentQueue(callbackSet);
				else
					animationQueue = null;
				break;
			case SELECTING_ARRIVAL_FROM_SUGGESTED:
			case SELECTING_DEPARTURE_FROM_SUGGESTED:
				// Both suggested-address targets collapse everything below the main view and give
				// it the full height below the status bar.
				animationQueue = suggestedTransitions.buildSelectedCrewQueue(callbackSet);
				break;
			case SELECTING_ROUTE:
				// SELECTING_ROUTE goes through buildOrderQueueAlt, which plays
				// buildShowStopsQueue.
				animationQueue = suggestedTransitions.buildOrderQueueAlt(callbackSet);
				break;
			case SELECTING_CREW:
				animationQueue = suggestedTransitions.buildFinishQueue(callbackSet);
				break;
			case INVOICE_AMOUNT:
				animationQueue = suggestedTransitions.buildInvoiceVisibleQueue(callbackSet);
				break;
			case ADDING_COMMENT:
			case ADDING_PHONE:
			case CODE_INPUT:
			case BONUS_SELECT:
				// All four input steps share one queue that closes the additional group and opens
				// the separator.
				animationQueue = suggestedTransitions.buildBusQueue(callbackSet);
				break;
			case BUS_SELECTED:
				animationQueue = suggestedTransitions.buildFrameFromMainQueue(callbackSet);
				break;
			case OFFER:
				animationQueue = suggestedTransitions.buildInvoiceQueueAlt(callbackSet);
				break;
			case BECOME_DRIVER:
				animationQueue = suggestedTransitions.buildOfferFromMainQueue(callbackSet);
				break;
			case AUCTION:
				animationQueue = suggestedTransitions.buildBusVisibleQueue(callbackSet);
				break;
			case SHOW_STOPS_LIST:
				// Coming from SELECTING_ROUTE uses a queue that hands the bottom panel's height to
				// the main view and opens the draggable strip; any other source uses the
				// stops-list queue.
				if (currentState == SELECTING_ROUTE)
					animationQueue = suggestedTransitions.buildRouteTransitionQueue(callbackSet);
				else
					animationQueue = suggestedTransitions.buildStopsListQueue(callbackSet);
				break;
			case SELECTING_CREW_TYPE:
				animationQueue = suggestedTransitions.buildShowStopsQueue(callbackSet);
				break;
			case PRE_SCREEN:
				// PRE_SCREEN gives null, not an empty queue, while still storing PRE_SCREEN as the
				// current step.
				animationQueue = null;
				break;
			default:
				// Steps without a case get an empty queue with no steps, and currentState still
				// moves to them.
				animationQueue = new LinkedList<>();
				break;
		}

		currentState = state;
		return animationQueue;
	}

	/**
	 * @return набор анимаций согласно текущему состоянию
	 */
	private Queue<AnimationStep> buildPartnerTransitions(@NonNull OrderFlowStep state, @Nullable AnimationUtils3.AnimationCallback... callbacks) {
		// Only called from createTransitions when no order is active, the order is not card-only
		// and the crew time is limited. Because of that, isCrewTypeSelectable inside this table
		// reduces to CrewManager.hasCrewDescription.
		Queue<AnimationStep> animationQueue;

		List<AnimationUtils3.AnimationCallback> callbackSet = Collections.unmodifiableList(Arrays.asList(callbacks));

		switch (state) {
			case SELECTING_ARRIVAL_FROM_SUGGESTED:
			case SELECTING_DEPARTURE_FROM_SUGGESTED:
				animationQueue = mainTransitions.buildFromSuggestedQueue(callbackSet);
				break;
			case NOTHING_SELECTED:
				animationQueue = mainTransitions.buildNothingQueue(callbackSet);
				break;
			case PARTNER:
				animationQueue = mainTransitions.buildPartnerQueue(callbackSet);
				break;
			case FRAME_PARTNER:
				animationQueue = mainTransitions.buildAdditionalQueue(callbackSet);
				break;
			case SELECTING_CREW_TYPE:
				// Both flags are read before branching. Example from NOTHING_SELECTED: with a crew
				// description and no buses crew, the first test fails and the second passes,
				// giving buildDefaultQueue; with a buses crew, buildEditingQueue.
				boolean isCrewTypeSelectable = isCrewTypeSelectable();
				boolean hasActiveCrewOptions = hasActiveCrewOptions();

				if (currentState == NOTHING_SELECTED) {
					if (!isCrewTypeSelectable)
						animationQueue = mainTransitions.buildCrewTypeQueue(callbackSet);
					else if (!hasActiveCrewOptions)
						animationQueue = mainTransitions.buildDefaultQueue(callbackSet);
					else
						animationQueue = mainTransitions.buildEditingQueue(callbackSet);
				} else if (currentState == FRAME_PARTNER || currentState == PARTNER)
					animationQueue = mainTransitions.buildFromPartnerQueue(callbackSet);
				else if (currentState == BUS_SELECTED) {
					// From BUS_SELECTED the same two flags pick search, entrance or editing.
					// Sources other than NOTHING_SELECTED, the two partner steps and BUS_SELECTED
					// give null.
					if (!isCrewTypeSelectable)
						animationQueue = mainTransitions.buildSearchQueue(callbackSet);
					else if (!hasActiveCrewOptions)
						animationQueue = mainTransitions.buildEntranceQueue(callbackSet);
					else
						animationQueue = mainTransitions.buildEditingQueue(callbackSet);
				} else
					animationQueue = null;
				break;
			case BUS_SELECTED:
				animationQueue = mainTransitions.buildFrameQueue(callbackSet);
				break;
			case ADDING_COMMENT:
			case ADDING_PHONE:
			case CODE_INPUT:
			case BONUS_SELECT:
				animationQueue = mainTransitions.buildCommentQueue(callbackSet);
				break;
			case INVOICE_AMOUNT:
				animationQueue = mainTransitions.buildInvoiceQueue(callbackSet);
				break;
			case BECOME_DRIVER:
				animationQueue = mainTransitions.buildShowRouteQueue(callbackSet);
				break;
			case AUCTION:
				animationQueue = mainTransitions.buildCrewSelectedQueue(callbackSet);
				break;
			case SELECTING_ROUTE:
				// Route and stops-list targets reuse the SuggestedTransitions builders, so these
				// steps animate the same way in card-only and partner modes.
				animationQueue = suggestedTransitions.buildOrderQueueAlt(callbackSet);
				break;
			case SHOW_STOPS_LIST:
				if (currentState == SELECTING_ROUTE)
					animationQueue = suggestedTransitions.buildRouteTransitionQueue(callbackSet);
				else
					animationQueue = suggestedTransitions.buildStopsListQueue(callbackSet);
				break;
			case OFFER:
				animationQueue = mainTransitions.buildOrderQueue(callbackSet);
				break;
			case SELECTING_PAYMENT_OPTIONS:
			case SELECTING_PRE_ORDER_TIME:
			case SELECTING_REQUIREMENTS:
				// With order checking off, the option targets get an empty queue rather than null,
				// and currentState still moves to the target. With it on, the source step chooses
				// among four builders, and any other source gives null.
				if (!isOrderModeEnabled()) {
					animationQueue = new LinkedList<>();
				} else {
					if (currentState == NOTHING_SELECTED)
						animationQueue = mainTransitions.buildMultiServiceQueue(callbackSet);
					else if (currentState == ADDING_COMMENT || currentState == ADDING_PHONE || currentState == CODE_INPUT || currentState == BONUS_SELECT)
						animationQueue = mainTransitions.buildCommentToPaymentQueue(callbackSet);
					else if (currentState == SELECTING_CREW_TYPE)
						animationQueue = mainTransitions.buildOfferQueue(callbackSet);
					else if (currentState == INVOICE_AMOUNT)
						animationQueue = mainTransitions.buildInvoiceAmountQueue(callbackSet);
					else
						animationQueue = null;
				}
				break;
			case ADDING_ENTRANCE:
			case EDITING_ALL_ADDRESS:
				// Only NOTHING_SELECTED and the two suggested states have a transition here. Any
				// other source gives null. The map's address selection keeps the main screen's panel.
				if (currentState == NOTHING_SELECTED || currentState == SELECTING_DEPARTURE_ADDRESS || currentState == SELECTING_ARRIVAL_ADDRESS)
					animationQueue = mainTransitions.buildRouteQueue(callbackSet);
				else if (currentState == SELECTING_ARRIVAL_FROM_SUGGESTED || currentState == SELECTING_DEPARTURE_FROM_SUGGESTED)
					animationQueue = mainTransitions.buildSuggestedQueue(callbackSet);
				else
					animationQueue = null;
				break;
			default:
				// Steps without a case get an empty queue.
				animationQueue = new LinkedList<>();
				break;
		}
		currentState = state;
		return animationQueue;
	}

	/**
	 * @return набор анимаций согласно текущему состоянию
	 */
	private Queue<AnimationStep> buildSpecialTransitions(@Nullable OrderFlowStep state, @Nullable AnimationUtils3.AnimationCallback... callbacks) {
		// Only called when OrderManager reports an active order. That flag is checked before
		// card-only and limited time, so it wins when several are set. This table is keyed on the
		// step's ordinal position, so inserting or reordering OrderFlowStep constants changes
		// which queue each step receives.
		List<AnimationUtils3.AnimationCallback> callbackSet = Collections.unmodifiableList(Arrays.asList(callbacks));
		Queue<AnimationStep> animationQueue;
		// выбор по порядковому номеру состояния
		switch (state.ordinal()) {
			case 2:
			case 4:
				animationQueue = specialTransitions.buildSpecialSuggestedQueue(callbackSet);
				break;
			case 24:
				animationQueue = specialTransitions.buildSpecialNothingQueue(callbackSet);
				break;
			case 10:
			case 25:
				animationQueue = specialTransitions.buildSpecialSelectingQueue(callbackSet);
				break;
			case 11:
				animationQueue = specialTransitions.buildSpecialAdditionalQueue(callbackSet);
				break;
			case 12:
				// This ordinal gives null rather than an empty queue.
				animationQueue = null;
				break;
			case 13:
				animationQueue = specialTransitions.buildSpecialAddingQueue(callbackSet);
				break;
			case 14:
				animationQueue = specialTransitions.buildSpecialDefaultQueue(callbackSet);
				break;
			default:
				// Any other ordinal gives an empty queue, and currentState is still updated.
				animationQueue = new LinkedList<>();
		}
		currentState = state;
		return animationQueue;
	}

	/**
	 * Height the bottom panel is taken to have in the current step. It is the buttons panel's
	 * measured height for the three option steps and getCrewPanelHeight for SELECTING_CREW_TYPE.
	 * It is 0 for any other step or when buttonsPanel or currentState is null. Builders call it
	 * before currentState changes, so it describes the source step.
	 */
	private int getBottomPanelHeight() {
		if (buttonsPanel != null && currentState != null) {
			switch (currentState) {
				case SELECTING_REQUIREMENTS:
				case SELECTING_PAYMENT_OPTIONS:
				case SELECTING_PRE_ORDER_TIME:
					return AnimationUtils.measuredHeightOf(buttonsPanel);
				case SELECTING_CREW_TYPE:
					return getCrewPanelHeight();
			}
		}
		return 0;
	}

	/**
	 * normal_margin plus auction_view_height, each cast to int before adding; for example 16.0 and
	 * 56.5 give 16 + 56 = 72.
	 */
	private int getAuctionViewTotalHeight() {
		return ((int) resources.getDimension(R.dimen.normal_margin)) +
				((int) resources.getDimension(R.dimen.auction_view_height));
	}

	/**
	 * Collapsed main-view height: 120 dp when OrderManager allows order changes, otherwise 60 dp,
	 * converted to pixels by DisplayUtils.
	 */
	private int getMinPanelHeight() {
		return DisplayUtils.dpToPixelsInt(OrderManager.getInstance().isOrderChangeAllowed() ? 120 : 60);
	}

	/**
	 * The same CrewManager.checkFlag test that hasCrewTypeBlocking negates and
	 * shouldShowBottomSeparator repeats. Many builders use it to decide whether the crew-type row
	 * is faded and collapsed.
	 */
	public boolean isCrewTypeAvailable() {
		boolean isCrewTimeLimited = OrderManager.getInstance().isCrewTimeLimited();
		return CrewManager.getInstance().checkFlag(isCrewTimeLimited);
	}

	/**
	 * True only when the order is card-only, order checking is on, and currentState is none of the
	 * two suggested steps, SELECTING_PAYMENT_OPTIONS or SELECTING_REQUIREMENTS.
	 */
	public boolean isFullScreenMode() {
		if (OrderManager.getInstance().isCardOnly() && currentState != SELECTING_ARRIVAL_FROM_SUGGESTED &&
				currentState != SELECTING_DEPARTURE_FROM_SUGGESTED && currentState != SELECTING_PAYMENT_OPTIONS &&
				currentState != SELECTING_REQUIREMENTS && isOrderModeEnabled())
			return true;
		return false;
	}

	/**
	 * Decides for currentState in stages. It is false when the crew-type flag fails and true for
	 * card-only orders. Otherwise it is true for the listed steps when crew time is limited, and
	 * false outside the exclusion list for an inactive order when time is unlimited or
	 * notification or prepaid is on. Example: not card-only, time unlimited, NOTHING_SELECTED,
	 * inactive gives false; EDITING_ALL_ADDRESS falls through to true.
	 */
	public boolean shouldShowBottomSeparator() {
		boolean isCrewTimeLimited = OrderManager.getInstance().isCrewTimeLimited();
		boolean isCrewTypeAvailable = CrewManager.getInstance().checkFlag(isCrewTimeLimited);
		if (!isCrewTypeAvailable) {
			return false;
		}
		if (!OrderManager.getInstance().isCardOnly()) {
			if (OrderManager.getInstance().isCrewTimeLimited() &&
					(
							currentState == SELECTING_CREW_TYPE ||
									currentState == SELECTING_DEPARTURE_ADDRESS ||
									currentState == SELECTING_DEPARTURE_FROM_SUGGESTED ||
									currentState == SELECTING_ARRIVAL_FROM_SUGGESTED ||
									currentState == SELECTING_PAYMENT_OPTIONS
					)) {
				return true;
			}
			if (currentState != SELECTING_REQUIREMENTS &&
					currentState != SELECTING_PRE_ORDER_TIME &&
					currentState != EDITING_ALL_ADDRESS &&
					currentState != BONUS_SELECT &&
					currentState != PARTNER &&
					currentState != FRAME_PARTNER &&
					currentState != SELECTING_CREW &&
					(!OrderManager.getInstance().isCrewTimeLimited() ||
							OrderManager.getInstance().isOrderNotified() ||
							PaymentManager.getInstance().isPrepaidAllowed()) &&
					!OrderManager.getInstance().isActive()) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Counts five optional services as 0 or 1 each and needs at least two, plus limited crew time.
	 * Example: notification and a private order on, the other three off, gives services 2 and true
	 * if time is limited. One service alone gives false.
	 */
	public boolean isMultiServiceEnabled() {
		int services = ((OrderManager.getInstance().isOrderNotified() ? 1 : 0) +
				(PaymentManager.getInstance().isPrepaidAllowed() ? 1 : 0) +
				(OrderManager.getInstance().isFriendOrderAllowed() ? 1 : 0) +
				(OrderManager.getInstance().isOrderPrivate() ? 1 : 0) +
				(RequirementsManager.getInstance().hasSortedRequirements() ? 1 : 0));

		return OrderManager.getInstance().isCrewTimeLimited() && services >= 2;
	}

	/**
	 * Order-checking flag. Builders use it to decide whether the additional button group and
	 * separator take part in a transition.
	 */
	public boolean isOrderModeEnabled() {
		return OrderManager.getInstance().isOrderCheckNeeded();
	}

	/**
	 * True when crew time is limited and a crew description exists. buildPartnerTransitions uses
	 * it to choose among the SELECTING_CREW_TYPE builders.
	 */
	public boolean isCrewTypeSelectable() {
		boolean isCrewTimeLimited = OrderManager.getInstance().isCrewTimeLimited();
		return isCrewTimeLimited && CrewManager.getInstance().hasCrewDescription();
	}

	/**
	 * True only for a current crew type with group properties and a non-empty partner-site link.
	 * buildPartnerQueue and buildNothingQueue use it to keep or hide the bottom panel.
	 */
	public boolean hasNamedCrewType() {
		CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
		return crewType != null && crewType.getCrewGroupProperties() != null &&
				!TextUtils.isEmpty(crewType.getLinkToPartnerSite());
	}

	/**
	 * @param state текущее состояние UI
	 * @return  набор анимаций согласно текущему состоянию
	 */
	public Queue<AnimationStep> createTransitions(@Nullable OrderFlowStep state, @Nullable AnimationUtils3.AnimationCallback... callbacks) {
		// Checks the modes in a fixed order: active order, then card-only, then limited crew time.
		// When none holds, the result is an empty queue and currentState is left as it was, so the
		// next call still sees the older source step. Example: an inactive card-only order with
		// limited time goes to the legacy table, not the partner one.
		Queue<AnimationStep> animationQueue;
		if (OrderManager.getInstance().isActive()) {
			animationQueue = buildSpecialTransitions(state, callbacks);
		} else if (OrderManager.getInstance().isCardOnly()) {
			animationQueue = buildLegacyTransitions(state, callbacks);
		} else if (OrderManager.getInstance().isCrewTimeLimited()) {
			animationQueue = buildPartnerTransitions(state, callbacks);
		} else {
			animationQueue = new LinkedList<>();
		}
		return animationQueue;
	}

	/**
	 * @return набор анимаций для появления или исчезания верхней панели
	 */
	public Queue<AnimationStep> createFadeTransition(boolean visible, @Nullable AnimationUtils3.AnimationCallback callback) {
		// Builds one step for the top container, fading in or out over 400 from the fixed end
		// values 0 or 1 rather than from the current alpha. When the container already sits at the
		// target side, the step holds a single null entry instead of an animation. The queue
		// therefore holds exactly one step in both cases.
		Queue<AnimationStep> animationQueue = new LinkedList<>();
		List<AnimationUtils3> animations = new ArrayList<>();

		if (visible) {
			if (topViewContainer.getAlpha() < 1)
				animations.add(AnimationUtils.animate(topViewContainer, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 400));
			else
				animations.add(null);
		} else {
			if (topViewContainer.getAlpha() > 0)
				animations.add(AnimationUtils.animate(topViewContainer, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 400));
			else
				animations.add(null);
		}

		animationQueue.offer(new AnimationStep(animations, callback));
		return animationQueue;
	}

	/**
	 * Sum of normal_margin, screen_default_corner_radius and auction_view_height, each truncated
	 * separately; for example 16.5, 8.0 and 56.7 give 16 + 8 + 56 = 80. Several builders use it as
	 * the target height of the bottom container and buttons panel.
	 */
	public int getCrewPanelHeight() {
		return (int) resources.getDimension(R.dimen.normal_margin) +
				((int) resources.getDimension(R.dimen.screen_default_corner_radius)) +
				((int) resources.getDimension(R.dimen.auction_view_height));
	}

	/**
	 * @return возвращает тип авто, если он единственный и скрытый, или null
	 */
	@Nullable
	public CrewType getSingleCrewType() {
		// Returns a crew type only when the stored state holds exactly one type and it is marked
		// hidden. A null state, null list, empty or multi-item list, null entry or visible type
		// all give null.
		ClientCrewTypes clientCrewTypes = CrewManager.getInstance().getStoredState();
		if (clientCrewTypes != null) {
			List<CrewType> crewTypes = clientCrewTypes.getCrewTypes();
			if (crewTypes != null && crewTypes.size() == 1) {
				CrewType crewType = crewTypes.get(0);
				if (crewType != null && crewType.isHide()) {
					return crewType;
				}
			}
		}
		return null;
	}

	/**
	 * Reports CrewManager's buses-crew flag. In the partner table false sends SELECTING_CREW_TYPE
	 * to buildDefaultQueue or buildEntranceQueue, and true sends it to buildEditingQueue.
	 */
	public boolean hasActiveCrewOptions() {
		return CrewManager.getInstance().isBusesCrew();
	}

	/**
	 * Builders for the active-order table. Two delegate to MainTransitions. The other four build
	 * their own steps, read currentState as the source step and use screen_default_corner_radius
	 * as the separator height.
	 */
	private class JaldaToTransitions {

		private Queue<AnimationStep> buildSpecialNothingQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			return mainTransitions.buildNothingQueue(callbackSet);
		}

		private Queue<AnimationStep> buildSpecialSuggestedQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			return mainTransitions.buildFromSuggestedQueue(callbackSet);
		}

		private Queue<AnimationStep> buildSpecialSelectingQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			// Three steps: fade out the main content, the crew row and the buttons panel; resize;
			// then fade the main content, the buttons panel and the separator back in. The crew
			// row is collapsed but not faded back in.
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			int mainViewPixelsH;

			animations = new ArrayList<>();

			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(buttonsPanel, ALPHA, 1, 0, DURATION));

			// The additional group is faded and later collapsed only when leaving
			// SELECTING_AVAILABLE_SPECIAL_TRANSPORT.
			if (currentState == SELECTING_AVAILABLE_SPECIAL_TRANSPORT)
				animations.add(animate(buttonsPanel.getAdditionalGroup(), ALPHA, 1, 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();

			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

			// Full height below the status bar minus the bottom container. Leaving
			// SELECTING_AVAILABLE_SPECIAL_TRANSPORT also takes off the separator and adds back the
			// additional group. Example: 2000 - 60 - 300 - 16 + 100 = 1724 from that step, and
			// 2000 - 60 - 300 = 1640 from others.
			mainViewPixelsH = screenHeight - statusBarHeight - bottomViewContainer.getMeasuredHeight() - ((currentState == SELECTING_AVAILABLE_SPECIAL_TRANSPORT)
					? bottomSeparatorPixelsH : 0) + ((currentState == SELECTING_AVAILABLE_SPECIAL_TRANSPORT) ? buttonsPanel.getAdditionalGroup().getMeasuredHeight() : 0);
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewPixelsH, DURATION));


			if (currentState == SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
				animations.add(animate(buttonsPanel.getAdditionalGroup(), HEIGHT, buttonsPanel.getAdditionalGroup().getMeasuredHeight(), 0, DURATION));
				animations.add(animate(bottomSeparator, HEIGHT, 0, bottomSeparatorPixelsH, DURATION));
			}

			// The crew row collapses only when the crew-type flag holds; otherwise its height is
			// left alone.
			if (isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			}

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 0, 1, DURATION));
			animations.add(animate(buttonsPanel, ALPHA, 0, 1, DURATION));
			animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}

		public Queue<AnimationStep> buildSpecialDefaultQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			// Three steps that let the main view take over the additional group and the draggable
			// strip while the separator reopens; the last step fades the separator back in.
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			int mainViewPixelsH;

			animations = new ArrayList<>();

			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
			int draggableContainerPixelsH = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(buttonsPanel.getAdditionalGroup(), ALPHA, 1, 0, DURATION));
			animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));
			animations = new ArrayList<>();

			// Example with main 800, group 100, strip 24, small_margin 8 and separator 16: 800 +
			// 100 + 24 - 8 - 16 = 900.
			mainViewPixelsH = mainViewContainer.getMeasuredHeight() + buttonsPanel.getAdditionalGroup().getMeasuredHeight() + draggableContainerPixelsH - ((int) resources.getDimension(R.dimen.small_margin)) - bottomSeparatorPixelsH;
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewPixelsH, DURATION));
			animations.add(animate(buttonsPanel.getAdditionalGroup(), HEIGHT, buttonsPanel.getAdditionalGroup().getMeasuredHeight(), 0, DURATION));
			// The strip starts from the main_screen_default_corner_radius dimension, not its
			// current height, and is shrunk and faded out in the same step.
			animations.add(animate(draggableContainer, HEIGHT, draggableContainerPixelsH, 0, DURATION));
			animations.add(animate(draggableContainer, ALPHA, 1, 0, DURATION));
			animations.add(animate(bottomSeparator, HEIGHT, 0, bottomSeparatorPixelsH, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			animations = new ArrayList<>();
			animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));

			return animationQueue;
		}

		public Queue<AnimationStep> buildSpecialAdditionalQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			// Two steps only: fade out the main content and separator, then reopen the additional
			// group, close the separator and resize the main view. Nothing is faded back in here.
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			animations = new ArrayList<>();

			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int draggableContainerPixelsH = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));
			animations = new ArrayList<>();

			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
			int smallMarginPixelsH = (int) resources.getDimension(R.dimen.small_margin);
			// Starts from the measured main height, adds the separator back and removes the
			// additional group. Leaving ADDING_SPECIAL_TRANSPORT also gives the strip its height
			// and adds small_margin. Example: 900 + 16 - 24 + 8 - 100 = 800 from that step, and
			// 900 + 16 - 100 = 816 from others.
			int mainViewPixelsH = mainViewContainer.getMeasuredHeight() + bottomSeparatorPixelsH - ((currentState == ADDING_SPECIAL_TRANSPORT) ? draggableContainerPixelsH : 0) +
					((currentState == ADDING_SPECIAL_TRANSPORT) ? smallMarginPixelsH : 0) - AnimationUtils.measuredHeightOf(buttonsPanel.getAdditionalGroup());
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewPixelsH, DURATION));
			animations.add(animate(buttonsPanel.getAdditionalGroup(), HEIGHT, 0, AnimationUtils.measuredHeightOf(buttonsPanel.getAdditionalGroup()), DURATION));
			animations.add(animate(bottomSeparator, HEIGHT, bottomSeparatorPixelsH, 0, DURATION));

			// The strip reopens and fades in only from ADDING_SPECIAL_TRANSPORT, matching the
			// subtraction above.
			if (currentState == ADDING_SPECIAL_TRANSPORT) {
				animations.add(animate(draggableContainer, HEIGHT, 0, draggableContainerPixelsH, DURATION));
				animations.add(animate(draggableContainer, ALPHA, 0, 1, DURATION));
			}


			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			return animationQueue;
		}

		public Queue<AnimationStep> buildSpecialAddingQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			// Hands the additional group's height to the main view and opens the separator.
			// Example: main 800, group 100 and separator 16 give 800 + 100 - 16 = 884. The last
			// step fades the separator back in.
			Queue<AnimationStep> animationQueue;
			List<AnimationUtils3> animations;

			animationQueue = new LinkedList<>();

			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
			int mainViewPixelsH;

			animations = new ArrayList<>();

			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(buttonsPanel.getAdditionalGroup(), ALPHA, 1, 0, DURATION));
			animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));
			animations = new ArrayList<>();

			mainViewPixelsH = mainViewContainer.getMeasuredHeight() + buttonsPanel.getAdditionalGroup().getMeasuredHeight() - bottomSeparatorPixelsH;
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewPixelsH, DURATION));
			animations.add(animate(buttonsPanel.getAdditionalGroup(), HEIGHT, buttonsPanel.getAdditionalGroup().getMeasuredHeight(), 0, DURATION));
			animations.add(animate(bottomSeparator, HEIGHT, 0, bottomSeparatorPixelsH, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			animations = new ArrayList<>();
			animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}
	}

	/**
	 * Основной набор анимаций
	 */
	private class MainTransitions {

		/**
		 * Partner-mode move from an input step to an option step with order checking on. It opens
		 * the crew row to its child's measured height and shrinks the main view by that much, plus
		 * a separator height when isMultiServiceModeCrew holds.
		 */
		private Queue<AnimationStep> buildCommentToPaymentQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			int mainViewPixelsH;
			int crewViewPixelsH;

			final View bottomSeparator = buttonsPanel.getBottomSeparator();
			final int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

			// The extra separator-sized button space is used only when leaving ADDING_COMMENT or
			// ADDING_PHONE, with order checking on and no crew-type blocking. CODE_INPUT and
			// BONUS_SELECT sources never get it.
			final boolean isMultiServiceModeCrew = isOrderModeEnabled() && !hasCrewTypeBlocking() && (currentState == ADDING_COMMENT || currentState == ADDING_PHONE);
			final int requirementsButtonPixelsH = isMultiServiceModeCrew ? bottomSeparatorPixelsH : 0;

			animations = new ArrayList<>();

			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));

			View crewItemView = crewTypesViewContainer.getChildAt(0);
			if (crewItemView != null) {
				animations.add(animate(crewItemView, ALPHA, 1, 0, DURATION));
			}

			if (isOrderModeEnabled() && !isCrewTypeAvailable()) {
				animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));
			}

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));
			animations = new ArrayList<>();

			crewViewPixelsH = AnimationUtils.measuredHeightOf(crewTypesViewContainer.getChildAt(0));
			animations.add(animate(crewTypesViewContainer, HEIGHT, 0, crewViewPixelsH, DURATION));
			// Example: main 1200, crew child 150 and separator 16 with isMultiServiceModeCrew give
			// 1200 - 150 - 16 = 1034; without it the result is 1050.
			mainViewPixelsH = mainViewContainer.getMeasuredHeight() - crewViewPixelsH - requirementsButtonPixelsH;
			animations.add(animate(crewTypesViewContainer.getChildAt(0), HEIGHT, 0, crewViewPixelsH, DURATION));
			// With order checking off the separator closes. With multi-service, the separator
			// grows from its laid-out height, and the buttons panel grows from the bottom
			// container's measured height by one separator height.
			if (!isOrderModeEnabled())
				animations.add(animate(bottomSeparator, HEIGHT, bottomSeparatorPixelsH, 0, DURATION));

			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewPixelsH, DURATION));
			if (isMultiServiceModeCrew) {
				animations.add(animate(bottomSeparator, HEIGHT, bottomSeparator.getHeight(), bottomSeparatorPixelsH, DURATION));
			}

			if (isMultiServiceModeCrew) {
				animations.add(animate(buttonsPanel, HEIGHT, bottomViewContainer.getMeasuredHeight(), bottomViewContainer.getMeasuredHeight() + bottomSeparatorPixelsH, DURATION));
			}

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			animations = new ArrayList<>();
			animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 0, 1, DURATION));
			if (isOrderModeEnabled() && !isCrewTypeAvailable()) {
				animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
			}

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}

		/**
		 * AUCTION target in the partner table; plays the same steps as buildInvoiceQueue.
		 */
		public Queue<AnimationStep> buildCrewSelectedQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			return buildInvoiceQueue(callbackSet);
		}

		/**
		 * BECOME_DRIVER target in the partner table; plays the same steps as buildAdditionalQueue.
		 */
		public Queue<AnimationStep> buildShowRouteQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			return buildAdditionalQueue(callbackSet);
		}

		/**
		 * Partner-mode move from NOTHING_SELECTED to an option step with order checking on. The
		 * queue has two steps, or three when multi-service is enabled, where the last one fades
		 * the crew row back in.
		 */
		private Queue<AnimationStep> buildMultiServiceQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			int mainViewPixelsH;
			int crewViewPixelsH;
			int bottomPanelPixelsH;

			final View bottomSeparator = buttonsPanel.getBottomSeparator();
			final int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

			animations = new ArrayList<>();

			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			if (!isMultiServiceEnabled() && isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			}
			if (isOrderModeEnabled() && (isCrewTypeAvailable() || hasCrewTypeBlocking())) {
				animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));
			}

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));
			animations = new ArrayList<>();

			crewViewPixelsH = crewTypesViewContainer.getMeasuredHeight();

			// Height taken off for the bottom region. It is the crew row's measured height when
			// crew types are available, else the footer's measured height when order checking is
			// on, else 0.
			bottomPanelPixelsH = isCrewTypeAvailable()
					? crewViewPixelsH : isOrderModeEnabled()
					? AnimationUtils.measuredHeightOf(footerPanel) : 0;

			// Example with crew types available and multi-service off: 2000 - 60 + 8 - 200 + 200 -
			// 300 + 0 + 16 = 1664. The crew row's height is first removed as the bottom panel and
			// then added back because that row collapses.
			mainViewPixelsH = screenHeight
					- statusBarHeight
					+ ((int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.small_margin))
					- bottomPanelPixelsH
					+ (!isMultiServiceEnabled() && isCrewTypeAvailable() ? crewViewPixelsH : 0)
					- bottomViewContainer.getMeasuredHeight()
					+ (isOrderModeEnabled() && !isCrewTypeAvailable() && !hasCrewTypeBlocking() ? buttonsPanel.getButtonsViewHeight() : 0)
					+ bottomSeparatorPixelsH;

			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewPixelsH, DURATION));

			if (!isMultiServiceEnabled() && isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			}

			// With order checking and either available crew types or blocking, the separator
			// collapses; otherwise the bottom container is animated from its measured height
			// instead.
			animations.add((isOrderModeEnabled() && (isCrewTypeAvailable() || hasCrewTypeBlocking()))
					? animate(bottomSeparator, HEIGHT, bottomSeparatorPixelsH, 0, DURATION)
					: (animate(bottomViewContainer, HEIGHT, AnimationUtils.measuredHeightOf(bottomViewContainer),
					AnimationUtils.measuredHeightOf(bottomViewContainer) - (isOrderModeEnabled() && isCrewTypeAvailable() ? bottomSeparatorPixelsH : 0), DURATION)));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			animations = new ArrayList<>();
			if (isMultiServiceEnabled()) {
				animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 0, 1, DURATION));
				animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			}
			return animationQueue;
		}

		/**
		 * Partner-mode move from SELECTING_CREW_TYPE to an option step. It opens the draggable
		 * strip, closes the separator, opens the crew row to the footer's height when
		 * multi-service is on, and finally fades the footer in.
		 */
		private Queue<AnimationStep> buildOfferQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
			View bottomSeparator = buttonsPanel.getBottomSeparator();

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			int draggableContainerPixelsH = (int) TaxophoneApplication.instance().getResources()
					.getDimension(R.dimen.main_screen_default_corner_radius);
			animations = new ArrayList<>();
			int footerPanelPixelsH = AnimationUtils.measuredHeightOf(footerPanel);
			if (isMultiServiceEnabled()) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, 0, footerPanelPixelsH, DURATION));
			}
			animations.add(animate(bottomSeparator, HEIGHT, bottomSeparatorPixelsH, 0, DURATION));
			animations.add(animate(draggableContainer, HEIGHT, 0, draggableContainerPixelsH, DURATION));
			// Example with multi-service: main 1200, footer 150, strip 24 and separator 16 give
			// 1200 - 150 - 24 + 16 = 1042. Without it the footer term is 0 and the crew row keeps
			// its height.
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(),
					mainViewContainer.getMeasuredHeight() - (!isMultiServiceEnabled() ? 0 : footerPanelPixelsH) - draggableContainerPixelsH + bottomSeparatorPixelsH, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));

			animations = new ArrayList<>();
			animations.add(animate(footerPanel, ALPHA, 0, 1, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}

		/**
		 * Move into BUS_SELECTED. It collapses the main view to 0, shrinks the bottom container,
		 * and resizes the crew row to the auction view's original height when crew types are
		 * available. Start heights come from laid-out sizes (getHeight), not measured ones.
		 */
		public Queue<AnimationStep> buildFrameQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			animations = new ArrayList<>();
			View bottomSeparator = buttonsPanel.getBottomSeparator();

			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(bottomViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			// отодвигаем нижнюю панель
			animations = new ArrayList<>();

			// Holds normal_margin, the height the bottom container is left with.
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.normal_margin);

			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getHeight(), 0, DURATION));
			animations.add(animate(bottomViewContainer, HEIGHT, bottomViewContainer.getHeight(), bottomSeparatorPixelsH, DURATION));

			if (isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getHeight(), auctionView.getViewOriginalHeight(), DURATION));
			}

			if (selectedView != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) selectedView.getLayoutParams();

				int offsetPixelsH;
				// From SELECTING_CREW_TYPE the margin is set outright: three draggable strip
				// heights, the auction view's original height and normal_margin, e.g. 3 × 24 + 180
				// + 16 = 268. From other steps it moves down from the current margin by the main
				// and bottom container heights, less normal_margin.
				if (currentState == SELECTING_CREW_TYPE) {
					offsetPixelsH = (AnimationUtils.measuredHeightOf(draggableContainer) * 3) + auctionView.getViewOriginalHeight();
					animations.add(animate(selectedView, MARGIN_BOTTOM, params.bottomMargin, offsetPixelsH + ((int) resources.getDimension(R.dimen.normal_margin)), DURATION));
				} else {
					offsetPixelsH = mainViewContainer.getHeight() + bottomViewContainer.getHeight();
					animations.add(animate(selectedView, MARGIN_BOTTOM, params.bottomMargin, params.bottomMargin - offsetPixelsH + ((int) resources.getDimension(R.dimen.normal_margin)), DURATION));
				}
			}

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));

			// Only the SELECTING_CREW_TYPE source gets a third step that fades the crew row back
			// in.
			if (currentState == SELECTING_CREW_TYPE) {
				animations = new ArrayList<>();
				animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 0, 1, DURATION));
				animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			}
			return animationQueue;
		}

		/**
		 * Two steps: fade out the main and crew content, then resize the main view, collapse the
		 * crew row and shrink the footer from the auction view's measured height to 0.
		 */
		public Queue<AnimationStep> buildInvoiceQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));
			animations = new ArrayList<>();

			int marginTopPixelsH = (int) resources.getDimension(R.dimen.invoice_request_top_margin);
			int cornerRadiusPixelsH = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);

			// Example: 2000 - 100 - 72 - 24 - 2 × 50 + 200 = 1904. Here 72 is
			// getAuctionViewTotalHeight, 50 the additional group and 200 the crew row, whose
			// height the main view takes over as the row collapses.
			int mainViewPixelsH = screenHeight -
					marginTopPixelsH -
					getAuctionViewTotalHeight() -
					cornerRadiusPixelsH -
					buttonsPanel.getAdditionalGroup().getMeasuredHeight() * 2 +
					crewTypesViewContainer.getMeasuredHeight();

			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewPixelsH, DURATION));
			animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			animations.add(animate(footerPanel, HEIGHT, auctionView.getMeasuredHeight(), 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			return animationQueue;
		}

		/**
		 * Partner move from INVOICE_AMOUNT to an option step. It fades out the main content and
		 * the auction view, then sizes the crew row and footer to the auction view's original
		 * height; the footer starts from the crew row's measured height.
		 */
		public Queue<AnimationStep> buildInvoiceAmountQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			animations = new ArrayList<>();

			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(auctionView, ALPHA, 1, 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));
			animations = new ArrayList<>();

			// Example: 2000 - 60 - 180 - 72 = 1688 with an original auction height of 180 and a
			// total auction height of 72.
			int mainViewPixelsH = screenHeight - statusBarHeight - auctionView.getViewOriginalHeight() - getAuctionViewTotalHeight();
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewPixelsH, DURATION));
			animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), auctionView.getViewOriginalHeight(), DURATION));
			animations.add(animate(footerPanel, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), auctionView.getViewOriginalHeight(), DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			return animationQueue;
		}

		/**
		 * Return to NOTHING_SELECTED, used by the partner table and, through
		 * buildSpecialNothingQueue, by the active-order table. It collapses the main view to
		 * getMinPanelHeight and restores the bottom region according to the source step, giving
		 * two or three steps.
		 */
		public Queue<AnimationStep> buildNothingQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			int mainViewPixelsH;
			int bottomPanelPixelsH;
			// Records whether step 0 fades the buttons panel; the SELECTING_CREW_TYPE compensation
			// test in step 1 depends on it.
			boolean buttonsPanelGone = false;

			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

			animations = new ArrayList<>();

			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			// With order checking on, the crew row's child fades out. The separator also fades
			// when crew types are available and the source is an option step, and step 1 reopens
			// it in that same case.
			if (isOrderModeEnabled()) {
				animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
				if (isOrderModeEnabled() && (isCrewTypeAvailable()) &&
						(currentState == SELECTING_REQUIREMENTS || currentState == SELECTING_PAYMENT_OPTIONS || currentState == SELECTING_PRE_ORDER_TIME)) {
					animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));
				}
			}

			if (currentState == FRAME_PARTNER && !hasNamedCrewType()) {
				animations.add(animate(buttonsPanel, ALPHA, 1, 0, DURATION));
				buttonsPanelGone = true;
			}

			if (OrderManager.getInstance().isCrewTimeLimited() && currentState == BUS_SELECTED) {
				animations.add(animate(buttonsPanel, ALPHA, 1, 0, DURATION));
				buttonsPanelGone = true;
			}
			if (currentState == BUS_SELECTED) {
				animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));
				animations.add(animate(buttonsPanel, ALPHA, 1, 0, DURATION));
				buttonsPanelGone = true;
			}

			// From SELECTING_CREW_TYPE with a laid-out buttons panel height of 0, the panel is
			// faded out if no earlier case already did so.
			if (!buttonsPanelGone && buttonsPanel.getHeight()==0 && currentState == SELECTING_CREW_TYPE) {
				animations.add(animate(buttonsPanel, ALPHA, 1, 0, DURATION));
				buttonsPanelGone = true;
			}

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));
			animations = new ArrayList<>();

			mainViewPixelsH = getMinPanelHeight();
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewPixelsH, DURATION));
			bottomPanelPixelsH = getBottomPanelHeight();
			// Capped at the laid-out panel height. Example from SELECTING_CREW_TYPE:
			// getCrewPanelHeight 80 and panel height 0 give 0, and with a measured panel height of
			// 120 the bottom container then grows from 0 to 120.
			bottomPanelPixelsH = Math.min(bottomPanelPixelsH,buttonsPanel.getHeight());
			int measuredBottomPanelHeight = AnimationUtils.measuredHeightOf(buttonsPanel);

			// Suggested-address sources, FRAME_PARTNER, PARTNER without a named crew type and the
			// faded zero-height panel case reopen the bottom container, and only when it would
			// grow.
			if (currentState == SELECTING_ARRIVAL_FROM_SUGGESTED || currentState == SELECTING_DEPARTURE_FROM_SUGGESTED || currentState == FRAME_PARTNER ||
					(currentState == PARTNER && !hasNamedCrewType()) ||
					(buttonsPanelGone && buttonsPanel.getHeight() == 0 && currentState == SELECTING_CREW_TYPE)) {
				//нужно компенсировать отсутствие нижней панели на фоне других анимаций
				if (bottomPanelPixelsH < measuredBottomPanelHeight) {
					animations.add(animate(bottomViewContainer, HEIGHT, bottomPanelPixelsH, measuredBottomPanelHeight, DURATION));
				}
			} else if (!isCrewTypeAvailable() && (currentState == SELECTING_REQUIREMENTS || currentState == SELECTING_PAYMENT_OPTIONS || currentState == SELECTING_PRE_ORDER_TIME)) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			} else if (currentState == BUS_SELECTED) {
				if (selectedView != null) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) selectedView.getLayoutParams();
					int actionsViewHeightNoSeparator = getMinPanelHeight() + auctionView.getViewOriginalHeight() +
							AnimationUtils.measuredHeightOf(buttonsPanel);
					animations.add(animate(selectedView, MARGIN_BOTTOM, params.bottomMargin,
							actionsViewHeightNoSeparator +
									((int) resources.getDimension(R.dimen.normal_margin)) + bottomSeparatorPixelsH, DURATION));
				}
				if (OrderManager.getInstance().isCrewTimeLimited()) {

					animations.add(animate(bottomViewContainer, HEIGHT, bottomViewContainer.getHeight(), getCrewPanelHeight(), DURATION));
					animations.add(animate(buttonsPanel, HEIGHT, buttonsPanel.getHeight(), getCrewPanelHeight(), DURATION));

				}
			}

			if (isOrderModeEnabled() && isCrewTypeAvailable() &&
					(currentState == SELECTING_REQUIREMENTS || currentState == SELECTING_PAYMENT_OPTIONS || currentState == SELECTING_PRE_ORDER_TIME)) {
				animations.add(animate(bottomSeparator, HEIGHT, 0, bottomSeparatorPixelsH, DURATION));
			}

			// An active order reopens the crew row to its child's measured height. In this class
			// that case is reached through buildSpecialNothingQueue, since the partner table runs
			// only for inactive orders.
			if (OrderManager.getInstance().isActive() && isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, 0, AnimationUtils.measuredHeightOf(crewTypesViewContainer.getChildAt(0)), DURATION));
			}

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			animations = new ArrayList<>();

			// The third step depends on the source. Crew, address, entrance and partner sources
			// fade the buttons panel back, plus the crew row and separator when
			// shouldShowBottomSeparator holds. Option steps fade the separator, and BUS_SELECTED
			// the bottom content and separator. Any other source returns two steps.
			if (currentState == SELECTING_CREW_TYPE || currentState == EDITING_ALL_ADDRESS || currentState == ADDING_ENTRANCE || currentState == FRAME_PARTNER
					|| (currentState == PARTNER && !hasNamedCrewType())) {
				if (shouldShowBottomSeparator()) {
					animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 0, 1, DURATION * 2));
					if (bottomSeparator.getAlpha() < 1) {
						animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION * 2));
					}
				}
				animations.add(animate(buttonsPanel, ALPHA, 0, 1, DURATION * 2));
				if ((currentState == FRAME_PARTNER) || (currentState == PARTNER && !hasNamedCrewType())) {
					animations.add(animate(buttonsPanel.getChildAt(0), ALPHA, 0, 1, DURATION * 2));
				}
			} else if (currentState == SELECTING_REQUIREMENTS || currentState == SELECTING_PAYMENT_OPTIONS || currentState == SELECTING_PRE_ORDER_TIME) {
				animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION * 2));
			} else if (currentState == BUS_SELECTED) {
				animations.add(animate(bottomViewContainer.getChildAt(0), ALPHA, 0, 1, DURATION * 2));
				animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION * 2));
			} else {
				return animationQueue;
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}

		/**
		 * OFFER target in partner mode. The main view grows to the full screenHeight, without
		 * subtracting the status bar, while the bottom container closes, and so does the crew row
		 * when order checking is on.
		 */
		public Queue<AnimationStep> buildOrderQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(bottomViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));
			animations = new ArrayList<>();

			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getHeight(), screenHeight, DURATION));
			if (isOrderModeEnabled()) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getHeight(), 0, DURATION));
			}
			animations.add(animate(bottomViewContainer, HEIGHT, bottomViewContainer.getHeight(), 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			return animationQueue;
		}

		/**
		 * PARTNER target. The main view starts from at least getMinPanelHeight and grows to the
		 * screen height, less the crew panel when a named crew type keeps the bottom panel.
		 * Example: 2000 - 80 = 1920 with a named type, 2000 without.
		 */
		public Queue<AnimationStep> buildPartnerQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			if (isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			}
			if (!hasNamedCrewType()) {
				animations.add(animate(bottomViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));
			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer, HEIGHT, Math.max(getMinPanelHeight(), mainViewContainer.getMeasuredHeight()),
					screenHeight - (hasNamedCrewType() ? getCrewPanelHeight() : 0), DURATION));
			if (isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			}
			// Without a named crew type the bottom container closes from getCrewPanelHeight to 0,
			// whatever its current height.
			if (!hasNamedCrewType()) {
				animations.add(animate(bottomViewContainer, HEIGHT, getCrewPanelHeight(), 0, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			return animationQueue;
		}

		/**
		 * FRAME_PARTNER target, also reached through several aliases. It fades out the main
		 * content, the crew row and the buttons, grows the main view from at least the min panel
		 * height to screenHeight, and collapses the crew row.
		 */
		public Queue<AnimationStep> buildAdditionalQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			if (isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			}
			animations.add(animate(buttonsPanel, ALPHA, 1, 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));
			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer, HEIGHT, Math.max(getMinPanelHeight(), mainViewContainer.getMeasuredHeight()), screenHeight, DURATION));
			if (isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			}
			// The bottom container collapses only if it has a laid-out height, so an already
			// closed container gets no animation.
			if (bottomViewContainer.getHeight() > 0)
				animations.add(animate(bottomViewContainer, HEIGHT, bottomViewContainer.getHeight(), 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			return animationQueue;
		}

		/**
		 * Partner move into an input step. The main view takes a fixed height from
		 * NOTHING_SELECTED, or otherwise absorbs the crew row's height.
		 */
		public Queue<AnimationStep> buildCommentQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			int mainViewPixelsH;

			final View bottomSeparator = buttonsPanel.getBottomSeparator();
			final int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			final boolean isOrderModeEnabled = isOrderModeEnabled();
			final int mainScreenDefaultCornerRadius = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
			// The extra button space is removed only when leaving the option states, with order
			// checking on and no crew-type blocking.
			final boolean isMultiServiceModeCrew = isOrderModeEnabled && !hasCrewTypeBlocking() &&
					(currentState == SELECTING_PAYMENT_OPTIONS || currentState == SELECTING_PRE_ORDER_TIME || currentState == SELECTING_REQUIREMENTS);
			final int requirementsButtonPixelsH = isMultiServiceModeCrew ? bottomSeparatorPixelsH : 0;

			animations = new ArrayList<>();

			// Example from NOTHING_SELECTED: 2000 - 60 - 24 - 56 - 16 + 4 = 1848, with a corner
			// radius of 24, a footer button of 56, normal_margin 16 and nano_margin 4.
			if (currentState == NOTHING_SELECTED) {
				mainViewPixelsH = screenHeight - statusBarHeight - mainScreenDefaultCornerRadius -
						((int) resources.getDimension(R.dimen.footer_button_main_screen_height)) -
						((int) resources.getDimension(R.dimen.normal_margin)) +
						((int) resources.getDimension(R.dimen.nano_margin));

				animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewPixelsH, DURATION));

				if (isCrewTypeAvailable())
					animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));

			} else {
				// From other steps the main view grows by the crew row's measured height, plus one
				// separator height when isMultiServiceModeCrew holds, e.g. 1000 + 200 + 16 = 1216.
				animations.add(animate(mainViewContainer, AnimationUtils.AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewContainer.getMeasuredHeight() + crewTypesViewContainer.getMeasuredHeight() + requirementsButtonPixelsH, DURATION));
			}
			animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			// Multi-service mode takes the same separator height back from the bottom container
			// and the buttons panel, balancing the main view's extra height.
			if (isMultiServiceModeCrew) {
				animations.add(animate(bottomViewContainer, HEIGHT, bottomViewContainer.getMeasuredHeight(), bottomViewContainer.getMeasuredHeight() - bottomSeparatorPixelsH, DURATION));
				animations.add(animate(buttonsPanel, HEIGHT, buttonsPanel.getMeasuredHeight(), buttonsPanel.getMeasuredHeight() - bottomSeparatorPixelsH, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			return animationQueue;
		}

		/**
		 * Partner move from BUS_SELECTED to SELECTING_CREW_TYPE when the crew type is not
		 * selectable. The bottom container and buttons panel settle at getCrewPanelHeight, and the
		 * main view fills the rest.
		 */
		public Queue<AnimationStep> buildSearchQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			// прозрачность основной панели и нижней часть
			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(bottomViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));
			animations = new ArrayList<>();

			int bottomBarHeight = (int) resources.getDimension(R.dimen.medium_margin);
			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
			// Example: 2000 - 60 + 24 - 80 = 1884 with medium_margin 24 and a crew panel of 80.
			int mainViewPixelsH = screenHeight - statusBarHeight + bottomBarHeight - getCrewPanelHeight();

			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewPixelsH, DURATION));
			animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			animations.add(animate(bottomViewContainer, HEIGHT, bottomViewContainer.getMeasuredHeight(), getCrewPanelHeight(), DURATION));
			animations.add(animate(buttonsPanel, HEIGHT, bottomViewContainer.getMeasuredHeight(), getCrewPanelHeight(), DURATION));
			// The separator grows only when it is below full height, and fades in only when it is
			// not already opaque.
			if (bottomSeparator.getHeight() < bottomSeparatorPixelsH)
				animations.add(animate(bottomSeparator, HEIGHT, 0, bottomSeparatorPixelsH, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			animations = new ArrayList<>();

			animations.add(animate(buttonsPanel, ALPHA, 0, 1, DURATION));
			if (bottomSeparator.getAlpha() != 1) {
				animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}

		/**
		 * Used from NOTHING_SELECTED when the crew type is not selectable and, through
		 * buildDefaultQueue, when it is selectable without a buses crew. It has the same main
		 * target as buildSearchQueue but leaves the bottom panel alone.
		 */
		public Queue<AnimationStep> buildCrewTypeQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			boolean isCrewTypeAvailable = isCrewTypeAvailable();

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			if (isCrewTypeAvailable) {
				animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));
			animations = new ArrayList<>();

			int bottomBarHeight = (int) resources.getDimension(R.dimen.medium_margin);
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(),
					screenHeight - statusBarHeight + bottomBarHeight - getCrewPanelHeight(), DURATION));
			if (isCrewTypeAvailable) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));

			// A third step exists only when the separator is not fully opaque.
			View bottomSeparator = buttonsPanel.getBottomSeparator();
			if (bottomSeparator.getAlpha() < 1) {
				animations = new ArrayList<>();
				animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
				animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			}
			return animationQueue;
		}

		/**
		 * From PARTNER or FRAME_PARTNER to SELECTING_CREW_TYPE. The main view leaves room for the
		 * buttons panel's measured height and regains small_margin, e.g. 2000 - 60 - 120 + 8 =
		 * 1828.
		 */
		public Queue<AnimationStep> buildFromPartnerQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));
			animations = new ArrayList<>();

			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
			int bottomPanelPixelsH = AnimationUtils.measuredHeightOf(buttonsPanel);
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(),
					screenHeight - statusBarHeight - bottomPanelPixelsH
							+ ((int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.small_margin)), DURATION));
			// The bottom container reopens only when fully closed, as after buildPartnerQueue or
			// buildAdditionalQueue has collapsed it.
			if (bottomViewContainer.getHeight() == 0) {
				animations.add(animate(bottomViewContainer, HEIGHT, 0, bottomPanelPixelsH, DURATION));
			}
			animations.add(animate(bottomSeparator, HEIGHT, 0, bottomSeparatorPixelsH, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));

			animations = new ArrayList<>();
			animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
			animations.add(animate(buttonsPanel, ALPHA, 0, 1, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}

		/**
		 * Suggested-address targets, also used by the active-order table. The main view fills the
		 * height below the status bar while the crew row and bottom container close.
		 */
		public Queue<AnimationStep> buildFromSuggestedQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			if (isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			}
			animations.add(animate(buttonsPanel, ALPHA, 1, 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), screenHeight - statusBarHeight, DURATION));
			animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			animations.add(animate(bottomViewContainer, HEIGHT, bottomViewContainer.getMeasuredHeight(), 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			return animationQueue;
		}

		/**
		 * Used when the crew type is selectable and a buses crew is reported. It closes the crew
		 * row, bottom container and buttons panel and gives the main view the height below the
		 * status bar plus medium_margin, e.g. 2000 - 60 + 24 = 1964.
		 */
		public Queue<AnimationStep> buildEditingQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(bottomViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			int bottomBarHeight = (int) resources.getDimension(R.dimen.medium_margin);
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), screenHeight - statusBarHeight + bottomBarHeight, DURATION));
			animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			animations.add(animate(bottomViewContainer, HEIGHT, bottomViewContainer.getMeasuredHeight(), 0, DURATION));
			animations.add(animate(buttonsPanel, HEIGHT, bottomViewContainer.getMeasuredHeight(), 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			return animationQueue;
		}

		/**
		 * From BUS_SELECTED with a selectable crew type and no buses crew. It works like
		 * buildSearchQueue, but the separator always restarts from height 0 and alpha 0.
		 */
		public Queue<AnimationStep> buildEntranceQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			animations = new ArrayList<>();
			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int bottomBarHeight = (int) resources.getDimension(R.dimen.medium_margin);
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(bottomViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(),
					screenHeight - statusBarHeight - getCrewPanelHeight() + bottomBarHeight, DURATION));
			animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			animations.add(animate(bottomViewContainer, HEIGHT, bottomViewContainer.getMeasuredHeight(), getCrewPanelHeight(), DURATION));
			animations.add(animate(buttonsPanel, HEIGHT, buttonsPanel.getMeasuredHeight(), getCrewPanelHeight(), DURATION));
			animations.add(animate(bottomSeparator, HEIGHT, 0, bottomSeparatorPixelsH, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));

			animations = new ArrayList<>();
			animations.add(animate(buttonsPanel, ALPHA, 0, 1, DURATION));
			animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}

		/**
		 * Same steps as buildCrewTypeQueue.
		 */
		public Queue<AnimationStep> buildDefaultQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			return buildCrewTypeQueue(callbackSet);
		}

		/**
		 * For the partner table's suggested sources this reuses the card-only auction-suggested
		 * builder.
		 */
		public Queue<AnimationStep> buildSuggestedQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			return suggestedTransitions.buildAuctionSuggestedQueue(callbackSet);

		}

		/**
		 * Address-editing and entrance target from NOTHING_SELECTED or map address selection.
		 * Three steps: fade out main and crew content, resize, fade the main content back in.
		 */
		public Queue<AnimationStep> buildRouteQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			// прозрачность основной панели и нижней часть
			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));
			animations = new ArrayList<>();

			int cornerRadiusPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

			// The main view fills the space above the bottom container, and card-only orders also
			// leave a separator-sized gap. Example: 2000 - 60 - 300 - 16 = 1624 for card-only,
			// 1640 otherwise.
			animations.add(animate(
					mainViewContainer,
					HEIGHT,
					mainViewContainer.getMeasuredHeight(),
					screenHeight -
							statusBarHeight - bottomViewContainer.getMeasuredHeight() - (!OrderManager.getInstance().isCardOnly() ? 0 : (cornerRadiusPixelsH)),
					DURATION));
			if (isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			}

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 0, 1, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}
	}

	/**
	 * Builders for the card-only table, some also used by the partner table. Most have the
	 * fade-out, resize, fade-in shape and read currentState as the source step.
	 */
	private class SuggestedTransitions {

		/**
		 * Moves the auction-view space from the main view into the bottom container. Example:
		 * normal_margin 16, auction_view_height 56 and separator 16 make 88, so main 1900 goes to
		 * 1812 while the bottom container grows from 0 to 88, keeping the sum.
		 */
		private Queue<AnimationStep> buildAuctionSuggestedQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue;
			List<AnimationUtils3> animations;

			animationQueue = new LinkedList<>();

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();

			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int bottomBarHeight = (int) resources.getDimension(R.dimen.normal_margin);
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
			int viewHeight = (int) resources.getDimension(R.dimen.auction_view_height);

			int mainViewPixelsH = mainViewContainer.getMeasuredHeight() - bottomBarHeight - viewHeight - bottomSeparatorPixelsH;
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewPixelsH, DURATION));
			animations.add(animate(bottomSeparator, HEIGHT, 0, bottomSeparatorPixelsH, DURATION));
			animations.add(animate(bottomViewContainer, HEIGHT, 0, bottomBarHeight + viewHeight + bottomSeparatorPixelsH, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));

			animations = new ArrayList<>();
			animations.add(animate(buttonsPanel, ALPHA, 0, 1, DURATION));
			animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}

		/**
		 * Legacy address-editing or entrance target from NOTHING_SELECTED or address selection. It
		 * closes the crew row and, with order checking on, the additional group, opens the
		 * separator, and fades content, buttons and separator back in.
		 */
		private Queue<AnimationStep> buildSelectingCrewQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(buttonsPanel, ALPHA, 1, 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			View additionalGroup = buttonsPanel.getAdditionalGroup();
			// The larger of the group's measured height and the buttons height, so a group
			// measured at 0 still counts the full button row.
			int additionalGroupPixelsH = Math.max(additionalGroup.getMeasuredHeight(), buttonsPanel.getButtonsViewHeight());
			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
			// On the legacy path the order is card-only, so the first conditional subtracts the
			// separator. Example with order checking off: 2000 - 60 - 300 - 16 + 16 = 1640. With
			// it on and a group of 100: 2000 - 60 - 300 - 16 + 100 = 1724.
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(),
					screenHeight - statusBarHeight - bottomViewContainer.getMeasuredHeight()
							- (!OrderManager.getInstance().isCardOnly() && !isOrderModeEnabled() ? 0 : bottomSeparatorPixelsH)
							+ (isOrderModeEnabled() ? additionalGroupPixelsH : bottomSeparatorPixelsH), DURATION));
			if (isOrderModeEnabled()) {
				animations.add(animate(additionalGroup, HEIGHT, additionalGroupPixelsH, 0, DURATION));
			}
			if (isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			}
			animations.add(animate(bottomSeparator, HEIGHT, 0, bottomSeparatorPixelsH, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 0, 1, DURATION));
			animations.add(animate(buttonsPanel, ALPHA, 0, 1, DURATION));
			animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}

		/**
		 * Legacy move from an input step to an option step: closes the separator and opens the
		 * additional group to the buttons height.
		 */
		private Queue<AnimationStep> buildCommentQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue;
			List<AnimationUtils3> animations;

			animationQueue = new LinkedList<>();

			View additionalGroup = buttonsPanel.getAdditionalGroup();
			int buttonsViewHeight = buttonsPanel.getButtonsViewHeight();
			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			// Example: 2000 - 60 + 10 - 300 - 100 + 16 = 1566, with strange_margin 10, bottom
			// container 300 and buttons height 100.
			int mainViewPixelsH = screenHeight - statusBarHeight + ((int) resources.getDimension(R.dimen.strange_margin))
					- bottomViewContainer.getMeasuredHeight() - buttonsViewHeight + bottomSeparatorPixelsH;
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewPixelsH, DURATION));
			animations.add(animate(additionalGroup, HEIGHT, 0, buttonsViewHeight, DURATION));
			animations.add(animate(bottomSeparator, HEIGHT, bottomSeparatorPixelsH, 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));

			// The third step, fading the group in, is added only when the source is one of the
			// four input steps; otherwise the queue ends after two steps.
			if (currentState != ADDING_COMMENT && currentState != ADDING_PHONE && currentState != CODE_INPUT
					&& currentState != BONUS_SELECT) {
				return animationQueue;
			}
			animations = new ArrayList<>();
			animations.add(animate(additionalGroup, ALPHA, 0, 1, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}

		/**
		 * Legacy move from INVOICE_AMOUNT to an option step. The main view's start height is its
		 * measured height plus the additional group, and with order checking on the group reopens
		 * to that same height.
		 */
		private Queue<AnimationStep> buildPaymentQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			if (isOrderModeEnabled()) {
				animations.add(animate(buttonsPanel.getAdditionalGroup(), ALPHA, 1, 0, DURATION));
			}
			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
			animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			View additionalGroup = buttonsPanel.getAdditionalGroup();
			int additionalGroupPixelsH = Math.max(additionalGroup.getMeasuredHeight(), buttonsPanel.getButtonsViewHeight());
			int cornerRadiusPixelsH = (int) TaxophoneApplication.instance().getResources()
					.getDimension(R.dimen.main_screen_default_corner_radius);
			int microMarginPixelsH = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.micro_margin);
			int crewViewPixelsH = Math.max(crewTypesViewContainer.getMeasuredHeight(), AnimationUtils.measuredHeightOf(auctionView));
			// With crew types available the main view leaves room for the crew row and corner
			// radius but gains micro_margin: crew row max(200, 180) = 200, so 2000 - 60 - 200 - 24
			// + 4 = 1720. Otherwise it leaves room for the bottom container, e.g. 2000 - 60 - 300
			// = 1640.
			int mainViewPixelsH = screenHeight - statusBarHeight
					- (!isCrewTypeAvailable() ? bottomViewContainer.getMeasuredHeight() : crewViewPixelsH)
					- (!isCrewTypeAvailable() ? 0 : cornerRadiusPixelsH)
					+ (!isCrewTypeAvailable() ? 0 : microMarginPixelsH);
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight() + additionalGroupPixelsH, mainViewPixelsH, DURATION));
			animations.add(animate(bottomSeparator, HEIGHT, 0, bottomSeparatorPixelsH, DURATION));
			if (isOrderModeEnabled()) {
				animations.add(animate(additionalGroup, HEIGHT, 0, additionalGroupPixelsH, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));

			animations = new ArrayList<>();
			animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
			animations.add(animate(additionalGroup, ALPHA, 0, 1, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}

		/**
		 * Legacy move from NOTHING_SELECTED to an option step. Two steps with no fade-in.
		 */
		private Queue<AnimationStep> buildCrewSearchQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			if (isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			int cornerRadiusPixelsH = (int) TaxophoneApplication.instance().getResources()
					.getDimension(R.dimen.main_screen_default_corner_radius);
			int microMarginPixelsH = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.micro_margin);
			int crewViewPixelsH = Math.max(crewTypesViewContainer.getMeasuredHeight(), AnimationUtils.measuredHeightOf(auctionView));
			// The same target as buildPaymentQueue, minus main_menu_top_bond_margin when crew
			// types are available, e.g. 2000 - 60 - 12 - 200 - 24 + 4 = 1708.
			int mainViewPixelsH = screenHeight - statusBarHeight
					- (isCrewTypeAvailable() ? (int) resources.getDimension(R.dimen.main_menu_top_bond_margin) : 0)
					- (!isCrewTypeAvailable() ? bottomViewContainer.getMeasuredHeight() : crewViewPixelsH)
					- (!isCrewTypeAvailable() ? 0 : cornerRadiusPixelsH)
					+ (!isCrewTypeAvailable() ? 0 : microMarginPixelsH);
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), mainViewPixelsH, DURATION));
			if (isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			return animationQueue;
		}

		/**
		 * Legacy return to NOTHING_SELECTED. The main view drops to getMinPanelHeight. Whether the
		 * crew row, auction view, bottom region and selected view move depends on the source step
		 * and on shouldShowBottomSeparator.
		 */
		private Queue<AnimationStep> buildSelectingQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
			// Both flags are read once, before any animation is built, so all three steps agree on
			// them.
			boolean showSeparator = shouldShowBottomSeparator();
			boolean isOrderModeEnabled = isOrderModeEnabled();

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			// Crew selection, address editing, entrance, payment options and bonus fade the
			// buttons panel (and the crew row when the separator shows). Of the other states,
			// only SELECTING_CREW fades the buttons panel.
			if (currentState != SELECTING_CREW_TYPE && currentState != EDITING_ALL_ADDRESS && currentState != ADDING_ENTRANCE
					&& currentState != SELECTING_PAYMENT_OPTIONS && currentState != BONUS_SELECT) {
				if (currentState == SELECTING_CREW) {
					animations.add(animate(buttonsPanel, ALPHA, 1, 0, DURATION));
				}
			} else {
				if (showSeparator) {
					animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
				}
				animations.add(animate(buttonsPanel, ALPHA, 1, 0, DURATION));
			}
			// Without order checking the separator fades out here and back in during the last
			// step; with it, only an AUCTION source fades the additional group.
			if (!isOrderModeEnabled) {
				animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));
			} else if (currentState == AUCTION) {
				animations.add(animate(buttonsPanel.getAdditionalGroup(), ALPHA, 1, 0, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), getMinPanelHeight(), DURATION));
			// Crew row and auction view open to the larger of the auction view's original height
			// and the crew child's measured height, e.g. max(180, 150) = 180. The crew row starts
			// from 0, or from its current height when leaving BUS_SELECTED.
			if (showSeparator) {
				int viewOriginalHeight = auctionView.getViewOriginalHeight();
				int crewViewPixelsH = AnimationUtils.measuredHeightOf(crewTypesViewContainer.getChildAt(0));
				animations.add(animate(crewTypesViewContainer, HEIGHT,
						currentState != BUS_SELECTED ? 0 : crewTypesViewContainer.getHeight(), Math.max(viewOriginalHeight, crewViewPixelsH),
						DURATION));
				animations.add(animate(auctionView, HEIGHT, 0, Math.max(viewOriginalHeight, crewViewPixelsH), DURATION));
			}
			// Sources outside this list grow the bottom container from getBottomPanelHeight to the
			// larger of the buttons panel's measured and laid-out heights, and only when that is
			// larger. Listed sources with order checking on reopen the button rows instead.
			if (currentState != SELECTING_CREW_TYPE && currentState != EDITING_ALL_ADDRESS && currentState != ADDING_ENTRANCE
					&& currentState != BUS_SELECTED && currentState != SELECTING_CREW
					&& currentState != SELECTING_DEPARTURE_FROM_SUGGESTED
					&& currentState != SELECTING_ARRIVAL_FROM_SUGGESTED && currentState != AUCTION
					&& currentState != BONUS_SELECT) {
				int bottomPanelPixelsH = getBottomPanelHeight();
				int maxPanelPixelsH = Math.max(AnimationUtils.measuredHeightOf(buttonsPanel), buttonsPanel.getHeight());
				if (bottomPanelPixelsH < maxPanelPixelsH) {
					animations.add(animate(bottomViewContainer, HEIGHT, bottomPanelPixelsH, maxPanelPixelsH, DURATION));
				}
			} else if (isOrderModeEnabled) {
				// Target for the bottom container and buttons panel: buttons height plus crew
				// panel less the separator, e.g. 100 + 80 - 16 = 164.
				animations.add(animate(buttonsPanel.getAdditionalGroup(), HEIGHT, 0, buttonsPanel.getButtonsViewHeight(), DURATION));
				animations.add(animate(bottomViewContainer, HEIGHT, AnimationUtils.measuredHeightOf(bottomViewContainer),
						buttonsPanel.getButtonsViewHeight() + getCrewPanelHeight() - bottomSeparatorPixelsH, DURATION));
				animations.add(animate(buttonsPanel, HEIGHT, AnimationUtils.measuredHeightOf(bottomViewContainer),
						buttonsPanel.getButtonsViewHeight() + getCrewPanelHeight() - bottomSeparatorPixelsH, DURATION));
				animations.add(animate(bottomSeparator, HEIGHT, bottomSeparatorPixelsH, 0, DURATION));
			}
			// Leaving BUS_SELECTED lowers the selected view's margin by the same sum that
			// buildNothingQueue uses.
			if (currentState == BUS_SELECTED && selectedView != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) selectedView.getLayoutParams();
				animations.add(animate(selectedView, MARGIN_BOTTOM, params.bottomMargin,
						getMinPanelHeight() + auctionView.getViewOriginalHeight()
								+ AnimationUtils.measuredHeightOf(buttonsPanel)
								+ ((int) resources.getDimension(R.dimen.normal_margin)) + bottomSeparatorPixelsH, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));

			animations = new ArrayList<>();
			// This exclusion list matches the one in step 0.
			if (currentState != SELECTING_CREW_TYPE && currentState != EDITING_ALL_ADDRESS && currentState != ADDING_ENTRANCE
					&& currentState != SELECTING_PAYMENT_OPTIONS && currentState != BONUS_SELECT) {
				if (currentState == SELECTING_CREW) {
					animations.add(animate(buttonsPanel, ALPHA, 0, 1, DURATION * 2));
				}
			} else {
				if (showSeparator) {
					animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 0, 1, DURATION * 2));
				}
				animations.add(animate(buttonsPanel, ALPHA, 0, 1, DURATION * 2));
			}
			if (currentState == SELECTING_CREW && isOrderModeEnabled) {
				animations.add(animate(buttonsPanel.getAdditionalGroup(), ALPHA, 0, 1, DURATION * 2));
			}
			if (!isOrderModeEnabled) {
				animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
			}
			if (currentState == BUS_SELECTED) {
				animations.add(animate(buttonsPanel, ALPHA, 0, 1, DURATION * 2));
			}
			// The third step is added only when some fade-in was queued, so the queue can end
			// after two steps.
			if (!animations.isEmpty()) {
				animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			}
			return animationQueue;
		}

		/**
		 * Legacy move into an input step. It closes the additional group and opens the separator
		 * while the main view takes the freed height.
		 */
		private Queue<AnimationStep> buildBusQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			View additionalGroup = buttonsPanel.getAdditionalGroup();
			int buttonsViewHeight = buttonsPanel.getButtonsViewHeight();
			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
			boolean isCrewTypeAvailable = isCrewTypeAvailable();

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			if (crewTypesViewContainer.getChildAt(0) != null && isCrewTypeAvailable) {
				animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			}
			animations.add(animate(additionalGroup, ALPHA, 1, 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			int crewViewPixelsH = Math.max(crewTypesViewContainer.getMeasuredHeight(), AnimationUtils.measuredHeightOf(auctionView));
			int cornerRadiusPixelsH = (int) TaxophoneApplication.instance().getResources()
					.getDimension(R.dimen.main_screen_default_corner_radius);
			int microMarginPixelsH = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.micro_margin);
			int mainViewPixelsH = screenHeight - statusBarHeight
					- (isCrewTypeAvailable ? (int) resources.getDimension(R.dimen.main_menu_top_bond_margin) : 0)
					- (!isCrewTypeAvailable ? bottomViewContainer.getMeasuredHeight() : crewViewPixelsH)
					- (!isCrewTypeAvailable ? 0 : cornerRadiusPixelsH)
					+ (!isCrewTypeAvailable ? 0 : microMarginPixelsH);
			// Same base as buildCrewSearchQueue, plus the buttons height and minus the separator,
			// e.g. 1708 + 100 - 16 = 1792.
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(),
					mainViewPixelsH + buttonsViewHeight - bottomSeparatorPixelsH, DURATION));
			// The crew row and auction view collapse only when the row has a laid-out height and
			// crew types are available.
			if (crewTypesViewContainer.getHeight() > 0 && isCrewTypeAvailable) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getHeight(), 0, DURATION));
				animations.add(animate(auctionView, HEIGHT, auctionView.getHeight(), 0, DURATION));
			}
			animations.add(animate(additionalGroup, HEIGHT, buttonsViewHeight, 0, DURATION));
			animations.add(animate(bottomSeparator, HEIGHT, 0, bottomSeparatorPixelsH, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));

			animations = new ArrayList<>();
			animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}

		/**
		 * Legacy suggested-address targets. It hides the content and buttons, then gives the main
		 * view all the height below the status bar while the crew row and bottom container close.
		 * There is no fade-in step.
		 */
		private Queue<AnimationStep> buildSelectedCrewQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue;
			List<AnimationUtils3> animations;

			animationQueue = new LinkedList<>();
			animations = new ArrayList<>();

			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(buttonsPanel, ALPHA, 1, 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), screenHeight - statusBarHeight, DURATION));
			animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			animations.add(animate(bottomViewContainer, HEIGHT, bottomViewContainer.getMeasuredHeight(), 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			return animationQueue;
		}

		/**
		 * Legacy SELECTING_CREW_TYPE target and, through buildOrderQueueAlt, the SELECTING_ROUTE
		 * target in both tables. The bottom region settles at getCrewPanelHeight and the main view
		 * fills the rest.
		 */
		private Queue<AnimationStep> buildShowStopsQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue;
			List<AnimationUtils3> animations;

			animationQueue = new LinkedList<>();

			boolean isBusesCrew = CrewManager.getInstance().isBusesCrew();
			boolean isOrderModeEnabled = isOrderModeEnabled();

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			if (isCrewTypeAvailable()) {
				animations.add(animate(auctionView, ALPHA, 1, 0, DURATION));
			}
			// For a buses crew the whole buttons panel fades out; otherwise only its additional
			// group does.
			animations.add(animate(isBusesCrew ? buttonsPanel : buttonsPanel.getAdditionalGroup(), ALPHA, 1, 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			View additionalGroup = buttonsPanel.getAdditionalGroup();
			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int additionalGroupPixelsH = (int) resources.getDimension(R.dimen.additional_buttons_approximate_height);
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);
			int bottomBarHeight = (int) resources.getDimension(R.dimen.medium_margin);
			int draggableContainerPixelsH;
			// Only leaving SHOW_STOPS_LIST closes the draggable strip, and the main view's start
			// height then includes the strip height being closed. Example: main 1500 + 24 starts
			// at 1524 and ends at 2000 - 60 + 24 - 80 = 1884.
			if (currentState == SHOW_STOPS_LIST) {
				draggableContainerPixelsH = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
			} else {
				draggableContainerPixelsH = 0;
			}
			if (currentState == SHOW_STOPS_LIST) {
				animations.add(animate(draggableContainer, HEIGHT, draggableContainerPixelsH, 0, DURATION));
			}
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight() + draggableContainerPixelsH,
					screenHeight - statusBarHeight + bottomBarHeight - getCrewPanelHeight(), DURATION));
			if (isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			}
			// The group's start height is the additional_buttons_approximate_height dimension, not
			// a measured value.
			animations.add(animate(additionalGroup, HEIGHT, additionalGroupPixelsH, 0, DURATION));
			if (isOrderModeEnabled) {
				animations.add(animate(bottomViewContainer, HEIGHT,
						bottomViewContainer.getMeasuredHeight() - (int) resources.getDimension(R.dimen.nano_margin),
						getCrewPanelHeight(), DURATION));
				animations.add(animate(buttonsPanel, HEIGHT, bottomViewContainer.getMeasuredHeight(), getCrewPanelHeight(), DURATION));
			}
			animations.add(animate(bottomSeparator, HEIGHT, 0, bottomSeparatorPixelsH, DURATION));
			// Leaving BUS_SELECTED also animates the bottom container and buttons panel from their
			// laid-out heights to the crew panel height, and fades the buttons panel in at the
			// end.
			if (currentState == BUS_SELECTED) {
				animations.add(animate(bottomViewContainer, HEIGHT, bottomViewContainer.getHeight(), getCrewPanelHeight(), DURATION));
				animations.add(animate(buttonsPanel, HEIGHT, buttonsPanel.getHeight(), getCrewPanelHeight(), DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));

			animations = new ArrayList<>();
			if (currentState == BUS_SELECTED) {
				animations.add(animate(buttonsPanel, ALPHA, 0, 1, DURATION));
			}
			animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}

		/**
		 * Legacy AUCTION target. Two steps: fade out, then resize. The separator is touched only
		 * when it is not GONE.
		 */
		public Queue<AnimationStep> buildBusVisibleQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			boolean isOrderModeEnabled = isOrderModeEnabled();
			View additionalGroup = buttonsPanel.getAdditionalGroup();

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			if (isOrderModeEnabled()) {
				animations.add(animate(additionalGroup, ALPHA, 1, 0, DURATION));
			}
			View bottomSeparator = buttonsPanel.getBottomSeparator();
			if (bottomSeparator.getVisibility() != View.GONE) {
				animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));
			}
			if (isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			int marginTopPixelsH = (int) resources.getDimension(R.dimen.invoice_request_top_margin);
			int cornerRadiusPixelsH = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
			int additionalGroupPixelsH = Math.max(additionalGroup.getMeasuredHeight(), buttonsPanel.getButtonsViewHeight());
			// The group's measured height is subtracted and the larger of it and the buttons
			// height added back. The net gain is the buttons height when the group measures 0, and
			// nothing when the group is taller. Example: 2000 - 100 - 72 - 24 - 0 + 100 = 1904.
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(),
					screenHeight - marginTopPixelsH - getAuctionViewTotalHeight() - cornerRadiusPixelsH
							- buttonsPanel.getAdditionalGroup().getMeasuredHeight() + additionalGroupPixelsH, DURATION));
			if (bottomSeparator.getVisibility() != View.GONE) {
				animations.add(animate(bottomSeparator, HEIGHT,
						(int) resources.getDimension(R.dimen.screen_default_corner_radius), 0, DURATION));
			}
			if (isOrderModeEnabled) {
				animations.add(animate(additionalGroup, HEIGHT, additionalGroupPixelsH, 0, DURATION));
			}
			// The crew row collapses only when multi-service is off and crew types are available.
			if (!isMultiServiceEnabled() && isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			return animationQueue;
		}

		/**
		 * BECOME_DRIVER target in the legacy table; same steps as
		 * MainTransitions.buildAdditionalQueue.
		 */
		public Queue<AnimationStep> buildOfferFromMainQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			return mainTransitions.buildAdditionalQueue(callbackSet);
		}

		/**
		 * BUS_SELECTED target in the legacy table; same steps as MainTransitions.buildFrameQueue.
		 */
		public Queue<AnimationStep> buildFrameFromMainQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			return mainTransitions.buildFrameQueue(callbackSet);
		}

		/**
		 * Legacy SELECTING_CREW target. It closes the additional group and opens the separator,
		 * then fades in the crew row, bottom content and separator.
		 */
		public Queue<AnimationStep> buildFinishQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			View additionalGroup = buttonsPanel.getAdditionalGroup();
			int buttonsViewHeight = buttonsPanel.getButtonsViewHeight();
			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			if (isOrderModeEnabled()) {
				animations.add(animate(additionalGroup, ALPHA, 1, 0, DURATION));
			}
			if (isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			// Example with crew types available: 2000 - 60 - 80 - max(200, 180) = 1660. Without
			// them the auction view's measured height of 180 is added back, giving 1840.
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(),
					screenHeight - statusBarHeight - getCrewPanelHeight()
							- Math.max(crewTypesViewContainer.getMeasuredHeight(), AnimationUtils.measuredHeightOf(auctionView))
							+ (!isCrewTypeAvailable() ? AnimationUtils.measuredHeightOf(auctionView) : 0), DURATION));
			animations.add(animate(additionalGroup, HEIGHT, buttonsViewHeight, 0, DURATION));
			animations.add(animate(bottomSeparator, HEIGHT, 0, bottomSeparatorPixelsH, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));

			animations = new ArrayList<>();
			if (isCrewTypeAvailable()) {
				animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 0, 1, DURATION));
			}
			animations.add(animate(bottomViewContainer.getChildAt(0), ALPHA, 0, 1, DURATION));
			animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}

		/**
		 * Legacy address-editing or entrance target from an option step. The main view fills the
		 * space above a crew-panel-sized bottom, e.g. 2000 - 60 - 80 = 1860, and with order
		 * checking on the group closes.
		 */
		public Queue<AnimationStep> buildAdditionalGroupQueue(List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			View additionalGroup = buttonsPanel.getAdditionalGroup();
			int buttonsViewHeight = buttonsPanel.getButtonsViewHeight();
			View bottomSeparator = buttonsPanel.getBottomSeparator();
			int bottomSeparatorPixelsH = (int) resources.getDimension(R.dimen.screen_default_corner_radius);

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			if (isOrderModeEnabled()) {
				animations.add(animate(additionalGroup, ALPHA, 1, 0, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(),
					screenHeight - statusBarHeight - getCrewPanelHeight(), DURATION));
			if (isOrderModeEnabled()) {
				animations.add(animate(additionalGroup, HEIGHT, buttonsViewHeight, 0, DURATION));
			}
			animations.add(animate(bottomSeparator, HEIGHT, 0, bottomSeparatorPixelsH, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));

			animations = new ArrayList<>();
			animations.add(animate(bottomSeparator, ALPHA, 0, 1, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 2)));
			return animationQueue;
		}

		/**
		 * Legacy INVOICE_AMOUNT target. It works like buildBusVisibleQueue but does not add the
		 * button row back or touch the crew row. Example: 2000 - 100 - 72 - 24 - 50 = 1754.
		 */
		public Queue<AnimationStep> buildInvoiceVisibleQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue = new LinkedList<>();
			List<AnimationUtils3> animations;

			animations = new ArrayList<>();
			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			if (isOrderModeEnabled()) {
				animations.add(animate(buttonsPanel.getAdditionalGroup(), ALPHA, 1, 0, DURATION));
			}
			View bottomSeparator = buttonsPanel.getBottomSeparator();
			if (bottomSeparator.getVisibility() != View.GONE) {
				animations.add(animate(bottomSeparator, ALPHA, 1, 0, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			int marginTopPixelsH = (int) resources.getDimension(R.dimen.invoice_request_top_margin);
			int cornerRadiusPixelsH = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(),
					screenHeight - marginTopPixelsH - getAuctionViewTotalHeight() - cornerRadiusPixelsH
							- buttonsPanel.getAdditionalGroup().getMeasuredHeight(), DURATION));
			if (bottomSeparator.getVisibility() != View.GONE) {
				animations.add(animate(bottomSeparator, HEIGHT,
						(int) resources.getDimension(R.dimen.screen_default_corner_radius), 0, DURATION));
			}
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			return animationQueue;
		}

		/**
		 * OFFER target in the legacy table; same steps as MainTransitions.buildAdditionalQueue.
		 */
		public Queue<AnimationStep> buildInvoiceQueueAlt(List<AnimationUtils3.AnimationCallback> callbackSet) {
			return mainTransitions.buildAdditionalQueue(callbackSet);
		}

		/**
		 * SELECTING_ROUTE target in both tables; same steps as buildShowStopsQueue.
		 */
		public Queue<AnimationStep> buildOrderQueueAlt(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			return buildShowStopsQueue(callbackSet);
		}

		/**
		 * SHOW_STOPS_LIST target coming from SELECTING_ROUTE. The main view takes the bottom
		 * container's height less the draggable strip it opens, so the sum is kept: main 1500,
		 * bottom 300 and strip 24 give 1776 + 0 + 24 = 1800.
		 */
		public Queue<AnimationStep> buildRouteTransitionQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue;
			List<AnimationUtils3> animations;

			animationQueue = new LinkedList<>();
			animations = new ArrayList<>();

			animations.add(animate(mainViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));
			animations.add(animate(buttonsPanel.getAdditionalGroup(), ALPHA, 1, 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			int draggableContainerPixelsH = (int) resources.getDimension(R.dimen.main_screen_default_corner_radius);
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(),
					mainViewContainer.getMeasuredHeight() + bottomViewContainer.getMeasuredHeight() - draggableContainerPixelsH, DURATION));
			animations.add(animate(bottomViewContainer, HEIGHT, bottomViewContainer.getMeasuredHeight(), 0, DURATION));
			animations.add(animate(draggableContainer, HEIGHT, 0, draggableContainerPixelsH, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			return animationQueue;
		}

		/**
		 * SHOW_STOPS_LIST target from any other source. It opens the strip from its current
		 * height, fills the main view below the status bar and closes the bottom container; the
		 * crew row closes only when leaving BUS_SELECTED. Only the crew row's child fades, and
		 * nothing fades back in.
		 */
		public Queue<AnimationStep> buildStopsListQueue(@NonNull List<AnimationUtils3.AnimationCallback> callbackSet) {
			Queue<AnimationStep> animationQueue;
			List<AnimationUtils3> animations;

			animationQueue = new LinkedList<>();
			animations = new ArrayList<>();

			animations.add(animate(crewTypesViewContainer.getChildAt(0), ALPHA, 1, 0, DURATION));

			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 0)));

			animations = new ArrayList<>();
			int draggableContainerPixelsH = (int) TaxophoneApplication.instance().getResources()
					.getDimension(R.dimen.main_screen_default_corner_radius);
			animations.add(animate(draggableContainer, HEIGHT, draggableContainer.getHeight(), draggableContainerPixelsH, DURATION));
			animations.add(animate(mainViewContainer, HEIGHT, mainViewContainer.getMeasuredHeight(), screenHeight - statusBarHeight, DURATION));
			if (currentState == BUS_SELECTED) {
				animations.add(animate(crewTypesViewContainer, HEIGHT, crewTypesViewContainer.getMeasuredHeight(), 0, DURATION));
			}
			animations.add(animate(bottomViewContainer, HEIGHT, bottomViewContainer.getMeasuredHeight(), 0, DURATION));
			animationQueue.offer(new AnimationStep(animations, getCallback(callbackSet, 1)));
			return animationQueue;
		}
	}
}
