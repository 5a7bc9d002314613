/*
 * Inflates three containers and builds every step panel once in the constructor, then swaps the
 * panel of the current step into the main container. Control runs through setDisplayingType. It
 * records the previous step, maps the step to a screen state for the tabs and shows the panel. It
 * then either runs the step's animation queue through the dispatcher or finishes at once, and
 * onTransitionsFinished restores alphas and container heights and may publish the menu height.
 * Panel callbacks arrive as interface methods and end in setDisplayingType, switchToState or
 * returnFromStep. The footer's enabled state is recomputed from four flags, and the order, crew,
 * payment and route data are read from and written to singleton managers.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.util.Queue;

import app.address2.AddressBeforeCreating;
import app.address2.AddressCode;
import app.menu.JaldaToMenuView;
import app.menu.JaldaToRequestView;
import app.menu.JaldaToWorkTypesView;
import app.menu.PreOrderSelector;
import app.menu.RequirementsListView;
import app.menu.WebMenuView;
import app.animation.AnimationStep;
import app.animation.QueueDispatcher;
import app.crew4.StopsListFragment;
import app.crew.CrewManager;
import app.order.payment.PaymentManager;
import app.rx.schedulers.DebugLogger;
import city.City;
import clientinfo.ClientInfoRepository;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import mainmenu.MainMenuTransitions;
import order.OrderManager;
import order_map.AddressSelectionMode;
import order_map.MapLayer;
import order_map.MenuAction;
import order_map.OrderFlowStep;
import order_map.OrderScreenState;
import order_map.PinType;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewSlot;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;
import routes.RouteManager;
import transit.Stop;
import ui.widgets.OverScrollView;

/**
 * The order-building menu at the bottom of the main screen. It holds the crew type row, the tabs
 * and order button and the panel of the current step, keeps the step being shown
 * ({@link OrderFlowStep}) and animates between steps with {@link MainMenuTransitions}. The panels'
 * own callbacks are turned into steps here; what needs the map or the order goes to the screen
 * through {@link MainMenuCallbacks}.
 */
public class MainMenuView extends OverScrollView implements MenuTabsAndButtonView.MenuListener,
        MenuSelectCrewTypeView.Listener, PaymentTypeTabsView.TabListener, InvoiceAmountView.AmountListener,
        MenuSelectOrderView.MenuSelectOrderListener, MenuCommentView.CommentListener, MenuSelectPreOrderView.PreOrderListener,
        MenuComboAddressesView.ComboAddressesListener, MenuPreScreenView.PreScreenListener,
        RequirementsMenuView.RequirementsMenuListener, PhoneToDialView.EditorDoneListener,
        ReferralCodeView.ReferralCodeViewListener, MenuBonusView.BonusViewListener {

    /**
     * What the menu asks of the screen that holds it.
     */
    public interface MainMenuCallbacks {
        /**
         * Called at the end of every setDisplayingType and updateDisplayingType with the step then
         * shown.
         */
        void onDisplayingTypeChanged(OrderFlowStep displayingType);

        void onCrewTypeChanged();

        void onCrewTypeSelected();

        void onCrewTypesAvailabilityChanged();

        /**
         * Called only for the requirements, payment options and pre-order time steps, and receives
         * the tabs view.
         */
        void onAdditionalGroupShown(MenuTabsAndButtonView menuTabsAndButtonView);

        void onMenuTabsLayoutChanged(MenuTabsAndButtonView tabs);

        /**
         * Called by createJaldaTo, the footer's create action for the special-transport request.
         */
        void onOrderRequested();

        void requestInvoice(double amount);

        void showPaymentOptions();

        void showAddingPhone();

        void openOrders();

        void openFamily();

        void openFundsFilling();

        /**
         * Opens adding a card; the path of the card authorization, or null for a new card.
         */
        void openAddCard(String selectedCardId);

        void startArrivalEditing();

        void startDepartureEditing();

        void onDepartureSelected();

        void onAddressSearchClosed();

        /**
         * The map shows the markers of the layer (the main screen's: the route's addresses).
         */
        void onMarkersDisplayingTypeChanged(MapLayer displayingType);

        void recalculateCost();

        /**
         * Called by createOrder, the footer's create action for a regular order.
         */
        void loadPreliminaryInfo();

        void setBottomLayoutVisible(boolean state);

        /**
         * Loads the route transport (stops, lines, schedules) once the bus crew type is selected.
         */
        void onOrdersStart();

        /** Puts the crew-type switch on the type (without choosing it), as when the menu leaves special transport or the bus. */
        void selectCrewTypesTab(CrewTypesSwitch.SelectionType type);
    }

    /**
     * Holds at most one child, the panel of the current step; child 0 is read as the shown panel
     * throughout.
     */
    private final ViewGroup mainViewContainer;
    /**
     * Holds either the crew type row or the payment tab bar; showCrewRowOrTabs swaps between them.
     */
    private final ViewGroup crewTypesViewContainer;
    /**
     * Holds the tabs and order button for the menu's whole life.
     */
    private final ViewGroup bottomViewContainer;
    private final MenuTabsAndButtonView tabsView;
    private final PaymentTypeTabsView paymentTabsView;
    private final MenuSelectCrewTypeView crewTypeView;
    private final InvoiceAmountView invoiceView;
    private final MenuSelectOrderView paymentView;
    private final MenuCommentView commentView;
    private final MenuSelectPreOrderView preOrderTimeView;
    private final JaldaToRequestView jaldaToRequestView;
    private final JaldaToWorkTypesView jaldaToWorkTypesView;
    private final JaldaToMenuView jaldaToMenuView;
    private final PreOrderSelector jaldaToTimeView;
    private final RequirementsListView jaldaToAttrsView;
    private final MenuComboAddressesView addressesView;
    private final MenuPreScreenView preScreenView;
    private final RequirementsMenuView requirementsView;
    private final PhoneToDialView phoneView;
    private final StopsMenuView stopsView;
    private final StopDetailView stopDetailView;
    private final ReferralCodeView codeView;
    private final MenuBonusView bonusView;
    private final ViewGroup entranceView;
    private final CompoundNumericTextView entranceInput;
    private final CompoundNumericTextView entranceCommentInput;
    private final AddressSelectView addressSelectView;
    private final WebMenuView partnerView;
    private final AuctionAmountView auctionView;
    /**
     * Builds the animation queues for steps and fades, and reports the crew panel height and
     * full-screen mode.
     */
    private final MainMenuTransitions transitions;
    /**
     * Runs a queue of animation steps and calls back when it ends; hideDetails runs one without a
     * callback.
     */
    private final QueueDispatcher dispatcher = new QueueDispatcher();
    /**
     * Publishes the menu's covered height after a layout whose height changed and after each
     * step's transitions, in both cases only while needToMeasureView is set.
     */
    private final PublishSubject<Integer> heightSubject = PublishSubject.create();
    /**
     * Rx loads started here; stopUpdates and releaseViews clear them, which drops their pending
     * results.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    private MainMenuCallbacks listener;
    /**
     * The step whose panel is shown; it starts at the main step.
     */
    private OrderFlowStep displayingType = OrderFlowStep.NOTHING_SELECTED;
    /**
     * The step shown before the last change to a different step; returnFromStep reads it and
     * resetState clears it to null.
     */
    private OrderFlowStep previousDisplayingType;
    /**
     * The last screen state applied; it is set from the step when the step has one, or directly by
     * applyScreenState.
     */
    private OrderScreenState screenState = OrderScreenState.NOTHING_SELECTED;
    /**
     * Shown only on the main step and hidden on every other; null until the screen sets it.
     */
    private View preOrderView;
    private CrewType routeTransportCrew;
    /**
     * 0 means unknown, in which case getChildViewsHeight does not cap the height.
     */
    private int screenHeight;
    private boolean expanded;
    private boolean controlsEnabled = true;
    private boolean draggingEnabled = true;
    private boolean costLoading;
    private boolean geocodingInProgress;
    private boolean locationSearching;
    /**
     * Works with routeTransportCrew: the next onReadyToShow selects that crew type once and starts
     * the route transport load.
     */
    private boolean needToLoadRouteTransport;
    /**
     * Stays true once refreshLayout sets it, until setNeedToMeasureView(false) is called.
     */
    private boolean needToMeasureView;
    /**
     * Set by the screen; only handleBackPress reads it, and it then collapses the menu and clears
     * the flag.
     */
    private boolean openedFromMainScreenButton;

    public MainMenuView(Context context) {
        super(context);
        // attachToRoot true puts the inflated containers under this view, so findViewById below
        // finds them.
        LayoutInflater.from(context).inflate(R.layout.layout_main_menu_view, this, true);
        mainViewContainer = findViewById(R.id.main_view_container);
        crewTypesViewContainer = findViewById(R.id.crew_types_view_container);
        bottomViewContainer = findViewById(R.id.bottom_view_container);

        // Each panel is created once and kept; showStepPanel only attaches and detaches it, so its
        // state survives step changes.
        tabsView = new MenuTabsAndButtonView(context);
        tabsView.setListener(this);
        paymentTabsView = new PaymentTypeTabsView(context);
        paymentTabsView.setListener(this);
        crewTypeView = new MenuSelectCrewTypeView(context);
        crewTypeView.setListener(this);
        invoiceView = new InvoiceAmountView(context);
        invoiceView.setListener(this);
        paymentView = new MenuSelectOrderView(context);
        paymentView.setListener(this);
        commentView = new MenuCommentView(context);
        commentView.setListener(this);
        preOrderTimeView = new MenuSelectPreOrderView(context);
        preOrderTimeView.setListener(this);
        jaldaToRequestView = new JaldaToRequestView(context);
        jaldaToRequestView.setListener(new JaldaToRequestView.JaldaToListener() {
            @Override
            public void onStateChanged(OrderScreenState newState) {
                // A screen state from the request panel goes through switchToState, with
                // animation.
                switchToState(newState);
            }

            @Override
            public void onDismiss() {
                // Dismissing the request leaves the special-transport flow entirely.
                resetTrip();
            }
        });
        jaldaToWorkTypesView = new JaldaToWorkTypesView(context);
        jaldaToWorkTypesView.setListener(this::switchToState);
        jaldaToMenuView = new JaldaToMenuView(context);
        jaldaToMenuView.setListener(new JaldaToMenuView.Listener() {
            @Override
            public void setSubmitEnabled(boolean enabled) {
                // The available-transport panel drives the footer's enabled state directly.
                tabsView.setFooterButtonState(enabled);
            }

            @Override
            public void onTechSelected(CrewSlot crewSlot) {
                // The transport chosen here is handed to the time selector, which saves times to
                // it on the work-time step.
                jaldaToTimeView.setTransportItem(crewSlot);
            }

            @Override
            public void onCrewGroupSelected(OrderScreenState orderScreenState) {
                switchToState(orderScreenState);
            }
        });
        jaldaToTimeView = new PreOrderSelector(context);
        jaldaToTimeView.setListener(this::switchToState);
        jaldaToAttrsView = new RequirementsListView(context);
        jaldaToAttrsView.setListener(this::switchToState);
        addressesView = new MenuComboAddressesView(context);
        addressesView.setListener(this);
        preScreenView = new MenuPreScreenView(context);
        preScreenView.setListener(this);
        // Read once at construction; nothing in this class updates the display type later.
        preScreenView.setDisplayType(OrderManager.getInstance().isOrderLinked()
                ? MenuPreScreenView.DisplayType.CAN_USE_DESTINATION : MenuPreScreenView.DisplayType.NOT_USE_DESTINATION);
        requirementsView = new RequirementsMenuView(context);
        requirementsView.setListener(this);
        phoneView = new PhoneToDialView(context);
        phoneView.setListener(this);
        stopsView = new StopsMenuView(context);
        stopsView.setListener(new StopsListFragment.StopsCallback() {
            @Override
            public void onSwipeChanged(boolean canScrollDown, boolean canScrollUp) {
                MainMenuView.this.onSwipeChanged(canScrollDown, canScrollUp);
            }

            @Override
            public void onStopClicked(int stopId) {
                // The stops list reports the stop by its id.
                onRouteStopClicked(stopId);
            }

            @Override
            public void setNeedToLoadRouteTransport(boolean need) {
                MainMenuView.this.setNeedToLoadRouteTransport(need);
            }
        });
        stopDetailView = new StopDetailView(context);
        stopDetailView.setListener(this::onSwipeChanged);
        codeView = new ReferralCodeView(context);
        codeView.setListener(this);
        bonusView = new MenuBonusView(context);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);
        // The entrance step: the entrance of the departure and its comment.
        entranceInput = new CompoundNumericTextView(context, null);
        entranceInput.setDisplayType(CompoundNumericTextView.DisplayType.ENTRANCE);
        // Both inputs finish the step the same way: they save to the departure and go back to the
        // main step.
        entranceInput.setListener(this::onEntranceDone);
        entranceCommentInput = new CompoundNumericTextView(context, null);
        entranceCommentInput.getEditableView().setHint(R.string.address_editable_entrance_comment);
        entranceCommentInput.setListener(this::onEntranceDone);
        entranceView = new android.widget.LinearLayout(context);
        ((android.widget.LinearLayout) entranceView).setOrientation(android.widget.LinearLayout.VERTICAL);
        entranceView.addView(entranceInput);
        entranceView.addView(entranceCommentInput);
        addressSelectView = new AddressSelectView(context);
        addressSelectView.setListener(new AddressSelectView.AddressSelectListener() {
            @Override
            public void onOrderFilled() {
                openAddresses();  // a destination row tapped: the address editor
            }

            @Override
            public void onOrderUpdated() {
                MainMenuView.this.onOrderUpdated();
            }

            @Override
            public boolean isExpandable() {
                // Returns false: the select panel does not expand inside this menu, and the expand
                // and collapse hooks here do nothing.
                return false;
            }

            @Override
            public void animateExpand(View arrivalAddressViews, View addressesViewGroup, View view, View[] dividers, int initialHeight,
                                      int targetHeight, AnimationUtils3.AnimationCallback animationCallback) {
            }

            @Override
            public void onArrivalCleared() {
                // Clearing the arrival is handled as a removed stop, which refreshes the tabs and
                // recalculates the cost.
                onStopRemoved();
            }

            @Override
            public void animateCollapse(View arrivalAddressViews, View addressesViewGroup, View view, View[] dividers, int targetHeight,
                                        AnimationUtils3.AnimationCallback animationCallback) {
            }

            @Override
            public void onEntranceRequested() {
                openEntranceInput();
            }

            @Override
            public void onEntranceShown() {
                tabsView.onReadyToShow();
            }

            @Override
            public void onAddressRemoved() {
                openAddresses();  // the destination row tapped: the address editor
            }
        });
        partnerView = new WebMenuView(context);
        // Closing the partner page goes straight back to the main step with animation.
        partnerView.setListener(this::returnToMainAnimated);
        auctionView = new AuctionAmountView(context);
        auctionView.setDisplayMode(AuctionAmountView.DisplayMode.MAIN_SCREEN);
        auctionView.setListener(new AuctionAmountView.AuctionAmountListener() {
            @Override
            public void onAmountReset(double amount) {
                // back to the tariff: the own price is dropped
                PaymentManager.getInstance().setDriverCardFlag(false);
                // Leaves the step only when the own-price step is the one shown; the flag is
                // cleared in either case.
                if (displayingType == OrderFlowStep.AUCTION) returnToMainAnimated();
            }

            @Override
            public void onAmountChanged() {
            }

            @Override
            public void onErrorStateChanged(boolean hasError) {
                // An error in the typed price disables the footer; without one, the footer follows
                // controlsEnabled.
                tabsView.setFooterButtonState(!hasError && controlsEnabled);
            }
        });

        // The crew type row is the default content of its container; showCrewRowOrTabs may swap it
        // later.
        crewTypesViewContainer.addView(crewTypeView);
        bottomViewContainer.addView(tabsView);
        // Created after the panels are in place, with the same tabs, payment tabs and crew type
        // views it animates.
        transitions = new MainMenuTransitions(this, tabsView, paymentTabsView, crewTypeView);

        // The screen pads the map by the menu height; it is measured again after each layout
        // while a measure was asked for.
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Compares only the new and old heights, so a layout that moves the menu without
            // resizing it publishes nothing.
            if (needToMeasureView && b - t != ob - ot) {
                heightSubject.onNext(getChildViewsHeight());
            }
        });
    }

    // Steps

    public OrderFlowStep getDisplayingType() {
        return displayingType;
    }

    public OrderFlowStep getPreviousDisplayingType() {
        return previousDisplayingType;
    }

    /**
     * Shows the panel of the step; with animation on, the containers move by the step's
     * transition queue.
     */
    public void setDisplayingType(OrderFlowStep step) {
        // A null step is ignored entirely: no state, panel or listener change.
        if (step == null) return;
        if (step != displayingType) previousDisplayingType = displayingType;  // the step shown again keeps where it came from
        displayingType = step;
        // Address steps give no screen state, so the tabs keep the state of the step before.
        OrderScreenState state = toScreenState(step);
        if (state != null) {
            screenState = state;
            tabsView.setDisplayingType(state);
            tabsView.onReadyToShow();  // the footer's action and the tabs follow the step
        }
        // A panel that is leaving stays until the transitions (which fade it) have finished.
        if (panelOf(step) != null) showStepPanel(step);
        // The queue for the new step; it may be null or empty for steps without a transition.
        Queue<AnimationStep> queue = transitions.createTransitions(step);
        // The step transitions fade the main container's panel: with none shown there is nothing to move.
        if (isNeedToUseAnimation() && mainViewContainer.getChildCount() > 0 && queue != null && !queue.isEmpty()) {
            // onTransitionsFinished runs when the queue ends, so the panel alpha, crew row and
            // height are settled after the animation, not before it.
            dispatcher.start(queue, transitions.createQueue(), this::onTransitionsFinished);
        } else {
            // A step with no transition (the full mode's option steps with order checking off): its panel takes its own height,
            // not the fixed one another step's transition left on the container.
            if ((queue == null || queue.isEmpty()) && panelOf(step) != null) {
                mainViewContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // Without animation the same finishing work runs at once.
            onTransitionsFinished();
        }
        // For example, switching to SELECTING_PAYMENT_OPTIONS calls onAdditionalGroupShown before
        // onDisplayingTypeChanged.
        if (step == OrderFlowStep.SELECTING_REQUIREMENTS || step == OrderFlowStep.SELECTING_PAYMENT_OPTIONS
                || step == OrderFlowStep.SELECTING_PRE_ORDER_TIME) {
            if (listener != null) listener.onAdditionalGroupShown(tabsView);
        }
        if (preOrderView != null) {
            preOrderView.setVisibility(step == OrderFlowStep.NOTHING_SELECTED ? VISIBLE : GONE);
        }
        // The listener hears of the step last, after the panel and tabs are set.
        if (listener != null) listener.onDisplayingTypeChanged(step);
    }

    /**
     * Shows the current step again, e.g. after the crew types or the order changed under it.
     */
    public void updateDisplayingType() {
        // Unlike setDisplayingType, this keeps previousDisplayingType and screenState as they are
        // and runs no transition.
        OrderScreenState state = toScreenState(displayingType);
        if (state != null) tabsView.setDisplayingType(state);
        showStepPanel(displayingType);
        tabsView.onReadyToShow();
        if (listener != null) listener.onDisplayingTypeChanged(displayingType);
    }

    /**
     * Switches to the step of a screen state at once, without animation.
     */
    public void setScreenState(OrderScreenState state) {
        // Saves the animation flag, turns it off for the switch and restores it, so the caller's
        // setting survives.
        boolean animated = isNeedToUseAnimation();
        setNeedToUseAnimation(false);
        applyScreenState(state);
        setNeedToUseAnimation(animated);
    }

    /**
     * Switches to the step of a screen state with the step transition.
     */
    public void switchToState(OrderScreenState state) {
        // Forces animation on and leaves it on after the switch.
        setNeedToUseAnimation(true);
        applyScreenState(state);
        // The special-transport footer's action (next, available transport, create) follows the step.
        if (state != null && state.compareTo(OrderScreenState.SELECTING_SPECIAL_TRANSPORT) >= 0
                && state.compareTo(OrderScreenState.SELECTING_WORK_TIME) <= 0) {
            tabsView.onReadyToShow();
        }
    }

    @Override
    public void onCrewGroupSelected(OrderScreenState selectedState) {
        switchToState(selectedState);
    }

    public void handleAction(MenuAction action) {
        // Only SHOW_STOPS_LIST is handled; any other action does nothing.
        if (action == MenuAction.SHOW_STOPS_LIST) {
            setDisplayingType(OrderFlowStep.SHOW_STOPS_LIST);
        }
    }

    public void returnToMainAnimated() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
    }

    /**
     * A step opened from the requirements, payment or pre-order time step (comment, phone, code, bonus, own price) goes back to it; any
     * other to the main step.
     */
    private void returnFromStep() {
        // Read before setDisplayingType overwrites it. For example, requirements, then comment,
        // then done returns to requirements, after which previousDisplayingType holds the comment
        // step.
        OrderFlowStep back = previousDisplayingType;
        if (back == OrderFlowStep.SELECTING_REQUIREMENTS || back == OrderFlowStep.SELECTING_PAYMENT_OPTIONS || back == OrderFlowStep.SELECTING_PRE_ORDER_TIME) {
            setNeedToUseAnimation(true);
            setDisplayingType(back);
        } else {
            returnToMainAnimated();
        }
    }

    /**
     * Puts the menu on the main step with no animation and no listener call; the transitions are
     * set to the same step directly.
     */
    public void resetState() {
        previousDisplayingType = null;
        displayingType = OrderFlowStep.NOTHING_SELECTED;
        screenState = OrderScreenState.NOTHING_SELECTED;
        openedFromMainScreenButton = false;
        transitions.setState(OrderFlowStep.NOTHING_SELECTED);
        tabsView.setDisplayingType(OrderScreenState.NOTHING_SELECTED);
        showStepPanel(OrderFlowStep.NOTHING_SELECTED);
    }

    /**
     * Back closes the open step (the special-transport panels step back inside the request); a menu
     * opened by the main screen button also collapses.
     */
    public boolean handleBackPress() {
        // Returns false on the main step or the pre-screen, so the caller handles back itself.
        if (!hasOpenSubMenu()) return false;
        // The special-transport panels are asked in this order whatever step is shown; the first
        // that returns true consumes the press, and the rest are not asked.
        if (jaldaToMenuView.handleBack() || jaldaToWorkTypesView.handleBack() || jaldaToTimeView.selectAvailableTransport()
                || jaldaToRequestView.handleBack()) {
            return true;
        }
        // Nothing consumed the press: leave any special-transport flow and go to the main step.
        resetTrip();
        if (openedFromMainScreenButton) {
            openedFromMainScreenButton = false;
            setMenuExpanded(false);
        }
        return true;
    }

    public boolean hasOpenSubMenu() {
        // The pre-screen counts as closed, like the main step.
        return displayingType != OrderFlowStep.NOTHING_SELECTED && displayingType != OrderFlowStep.PRE_SCREEN;
    }

    public boolean isAddressPanelShown() {
        switch (displayingType) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case EDITING_ALL_ADDRESS:
            case ADDING_ENTRANCE:
                return true;
            default:
                return false;
        }
    }

    public void hideAddressPanel() {
        // Does nothing, not even the listener call, when no address step is shown.
        if (!isAddressPanelShown()) return;
        returnToMainAnimated();
        if (listener != null) listener.onAddressSearchClosed();
    }

    public boolean isSelectingOnMap() {
        return displayingType == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS
                || displayingType == OrderFlowStep.SELECTING_ARRIVAL_ADDRESS;
    }

    public boolean isCrewMenuShown() {
        return displayingType == OrderFlowStep.PRE_SCREEN || displayingType == OrderFlowStep.SELECTING_CREW_TYPE
                || displayingType == OrderFlowStep.SELECTING_CREW;
    }

    public boolean isOrderPanelShown() {
        // Also requires the menu itself to be visible.
        return displayingType == OrderFlowStep.NOTHING_SELECTED && !isHidden();
    }

    public boolean isCrewGroupSelected() {
        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
        // No current crew type counts as not selected.
        return crewType != null && crewType.isInSuperGroup();
    }

    public void closeRequirements() {
        if (displayingType == OrderFlowStep.SELECTING_REQUIREMENTS) {
            returnToMainAnimated();
        }
    }

    public void showArrivalSelection() {
        setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED);
    }

    public void showBusStops() {
        // The bus step's transition closes the main container, which holds the stops here: they show at once, the
        // container taking their height again (another step's transition leaves it at a fixed one).
        boolean animated = isNeedToUseAnimation();
        setNeedToUseAnimation(false);
        mainViewContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setDisplayingType(OrderFlowStep.BUS_SELECTED);
        setNeedToUseAnimation(animated);
    }

    /**
     * A stop tapped in the stops list of the route shown (its row reports the stop's id): the
     * stop's detail opens, with that route's times.
     */
    private void onRouteStopClicked(int stopId) {
        Stop stop = RouteManager.getInstance().getStopById(stopId);
        // An id the route manager does not know is ignored.
        if (stop == null) return;
        // The current route is selected in the list before the stop, and then the stop detail step
        // opens.
        stopsView.selectCurrentRoute();
        RouteManager.getInstance().selectStop(stop);
        handleAction(MenuAction.SHOW_STOPS_LIST);
    }

    public void onArrivalMarkerSelected() {
        setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_ADDRESS);
    }

    public void onDepartureMarkerSelected() {
        setDisplayingType(OrderFlowStep.SELECTING_DEPARTURE_ADDRESS);
        // The listener learns of the departure after the step has changed.
        if (listener != null) listener.onDepartureSelected();
    }

    /**
     * The check gives the address to fix: 0 the departure, any other code an arrival; null means
     * both are fine.
     */
    public void onAddressChecked(@Nullable AddressCode addressCode) {
        if (addressCode == null) return;
        // For example, code 0 opens departure editing on the map, and codes 1 or 2 open arrival
        // editing.
        if (addressCode.getCode() == 0) {
            setDisplayingType(OrderFlowStep.SELECTING_DEPARTURE_ADDRESS);
            if (listener != null) listener.startDepartureEditing();
        } else {
            setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_ADDRESS);
            if (listener != null) listener.startArrivalEditing();
        }
    }

    public void onStopRemoved() {
        tabsView.onReadyToShow();
        if (listener != null) listener.recalculateCost();
    }

    public void updateSearchResults() {
        // Only an address step redraws; on any other step new results are ignored.
        if (isAddressPanelShown()) {
            refreshContent();
        }
    }

    // Expanding and hiding

    public void open() {
        setMenuExpanded(true);
        // The same step again keeps previousDisplayingType, and its panel and transitions run once
        // more.
        setDisplayingType(displayingType);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setMenuExpanded(boolean expanded) {
        this.expanded = expanded;
        // The screen's bottom layout shows only while the menu is collapsed.
        if (listener != null) listener.setBottomLayoutVisible(!expanded);
    }

    public void hideDetails() {
        // Fades out with no finishing callback; expanded is set directly, so, unlike with
        // setMenuExpanded, the screen's bottom layout is not told.
        Queue<AnimationStep> queue = transitions.createFadeTransition(false, null);
        dispatcher.start(queue, transitions.createQueue(), null);
        expanded = false;
    }

    public void onCollapseStart() {
        setMenuExpanded(false);
        // The tabs' animation flag is reset as the collapse begins.
        tabsView.resetAnimationFlag();
    }

    public boolean isTopPosition() {
        // Full-screen transitions count as the top position even when the menu is not expanded.
        return expanded || transitions.isFullScreenMode();
    }

    public boolean isHidden() {
        return getVisibility() != VISIBLE;
    }

    public void onMenuClosed() {
        tabsView.onReadyToShow();
    }

    public void setOpenedFromMainScreenButton(boolean openedFromMainScreenButton) {
        this.openedFromMainScreenButton = openedFromMainScreenButton;
    }

    public void setDraggingEnabled(boolean draggingEnabled) {
        this.draggingEnabled = draggingEnabled;
    }

    public void setBottomViewAnimated(boolean animated) {
        tabsView.setUseAnimation(animated);
    }

    // Heights

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
        addressesView.setScreenHeight(screenHeight);  // the where-to panel's Open map sits above the keyboard's height
    }

    public void setNeedToMeasureView(boolean needToMeasureView) {
        this.needToMeasureView = needToMeasureView;
    }

    public Observable<Integer> getHeightMeasureSubject() {
        return heightSubject;
    }

    /**
     * The height the menu covers: the step panel, the crew type row and the tabs, at most the
     * screen height when that is known.
     */
    public int getChildViewsHeight() {
        // Uses measured heights, so the value holds only after a measure pass; for example, 600 +
        // 120 + 200 = 920, capped to 800 when screenHeight is 800 and left uncapped when
        // screenHeight is 0.
        int height = mainViewContainer.getMeasuredHeight() + crewTypesViewContainer.getMeasuredHeight()
                + bottomViewContainer.getMeasuredHeight();
        return screenHeight > 0 ? Math.min(height, screenHeight) : height;
    }

    public int getCrewTypeViewHeight() {
        int height = crewTypesViewContainer.getMeasuredHeight();
        // A crew row not yet measured, or collapsed to 0 by a transition, falls back to the height
        // the transitions know.
        return height > 0 ? height : transitions.getCrewPanelHeight();
    }

    public void refreshLayout() {
        // The flag stays on after this, so later layouts and transitions keep publishing heights.
        needToMeasureView = true;
        requestLayout();
    }

    public void postMainContainerUpdate(boolean animated) {
        // Posted, so it runs after the current message; the animation flag set here also stays in
        // force for later steps.
        post(() -> {
            setNeedToUseAnimation(animated);
            updateDisplayingType();
            // Only the unanimated update asks for a cost recalculation here.
            if (!animated && listener != null) listener.recalculateCost();
        });
    }

    public MenuTabsAndButtonView getTabsAndButtonView() {
        return tabsView;
    }

    public void setPreOrderView(View preOrderView) {
        this.preOrderView = preOrderView;
    }

    public void resetPreOrderView() {
        // The pre-order step is left only if it is shown; the button text refreshes in either
        // case.
        if (displayingType == OrderFlowStep.SELECTING_PRE_ORDER_TIME) {
            returnToMainAnimated();
        }
        tabsView.updateOrderButtonText();
    }

    // Refreshing

    @Override
    public void onReadyToShow() {
        // A pending route transport load takes the place of a plain crew row refresh, but only
        // when both the flag and a stored crew type are present.
        if (needToLoadRouteTransport && routeTransportCrew != null) {
            // Cleared before the selection, so the load starts only once.
            needToLoadRouteTransport = false;
            crewTypeView.selectCrewTypeAndRefresh(routeTransportCrew);
            if (listener != null) listener.onOrdersStart();
        } else {
            crewTypeView.onReadyToShow();
        }
        tabsView.onReadyToShow();
        // Each refresh ends with a request to recalculate the cost.
        if (listener != null) listener.recalculateCost();
    }

    public void refresh() {
        // Crew row, tabs and cost first, then the current step is shown again.
        onReadyToShow();
        updateDisplayingType();
    }

    public void refreshContent() {
        showStepPanel(displayingType);
    }

    public void refreshMenu() {
        tabsView.updateOrderButtonText();
        tabsView.onReadyToShow();
    }

    public void refreshMenuViews() {
        // The crew types are reloaded before the tabs refresh.
        crewTypeView.reloadCrewTypes();
        tabsView.onReadyToShow();
    }

    public void refreshOrders() {
        // With an active special-transport order its items are reloaded, which refreshes the tabs
        // when done; otherwise the tabs refresh at once.
        if (OrderManager.getInstance().isActive()) {
            reloadJaldaTo();
        } else {
            tabsView.onReadyToShow();
        }
    }

    /**
     * Leaves a special-transport request (or the bus): the bundle mode is turned off, the crew-type
     * switch goes back to the car and the menu to the main step.
     */
    public void resetTrip() {
        // Deactivated before the crew types and the step change below.
        OrderManager.getInstance().setActive(false);
        setTransportLoading(false);
        if (CrewManager.getInstance().isSpecialOrderSet()) {  // the special-transport type gives way to the client's default one
            CrewManager.getInstance().resetTypes();
            crewTypeView.selectCrewTypeAndRefresh(CrewManager.getInstance().getCurrentCrewType());
        }
        if (listener != null) listener.selectCrewTypesTab(CrewTypesSwitch.SelectionType.AUTO);
        // Always ends on the main step, with animation.
        returnToMainAnimated();
    }

    public void onOrderUpdated() {
        tabsView.updateOrderButtonText();
        crewTypeView.onReadyToShow();
    }

    public void clearContent() {
        commentView.clearComment();
        // Detaches the shown panel; the next showStepPanel attaches one again.
        mainViewContainer.removeAllViews();
    }

    public void stopUpdates() {
        // Clearing disposes the current subscriptions and lets the composite take new ones.
        subscriptions.clear();
    }

    public void releaseViews() {
        stopUpdates();
        // Also disposes the crew row's loads and releases the payment and pre-order panels before
        // detaching the shown panel.
        crewTypeView.disposeAll();
        paymentView.release();
        preOrderTimeView.release();
        mainViewContainer.removeAllViews();
    }

    /**
     * The phone step shows the order's phone again (a contact was picked for it).
     */
    public void reloadPhone() {
        phoneView.reloadData();
    }

    public void reloadClientInfo() {
        subscriptions.add(ClientInfoRepository.getInstance().loadClientInfos()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clients -> {
                    // On success the whole menu refreshes; errors are only logged.
                    onReadyToShow();
                    if (preScreenView.isAttachedToWindow()) preScreenView.onReadyToShow();  // its favourites anew
                }, DebugLogger.getInstance()::logException));
    }

    public void reloadJaldaTo() {
        // The crew row shows a placeholder until the load ends, and it is hidden on success and on
        // error alike.
        setTransportLoading(true);
        subscriptions.add(OrderManager.getInstance().loadOrderItems()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    setTransportLoading(false);
                    tabsView.onReadyToShow();
                }, error -> {
                    setTransportLoading(false);
                    DebugLogger.getInstance().logException(error);
                }));
    }

    // Crew types

    public void updateCrewTypes() {
        crewTypeView.reloadCrewTypes();
        // The listener hears of availability after the reload has been started.
        if (listener != null) listener.onCrewTypesAvailabilityChanged();
    }

    public void resetCrewTypes() {
        // The selection is cleared before the reload, so the reloaded row starts with nothing
        // selected.
        crewTypeView.clearSelection();
        crewTypeView.reloadCrewTypes();
    }

    public void selectCrewType(CrewType crewType) {
        crewTypeView.selectCrewTypeAndRefresh(crewType);
    }

    @Nullable
    public CrewType getSingleHiddenCrewType() {
        return transitions.getSingleCrewType();
    }

    public void onCrewSelectionStart() {
        crewTypeView.onCrewTypeSelectionStarted();
    }

    public void resetSelectable() {
        // Partial selection is turned off, and full selection follows controlsEnabled.
        crewTypeView.setPartialSelectable(false);
        crewTypeView.setSelectable(controlsEnabled);
    }

    public void setRouteTransportCrew(CrewType routeTransportCrew) {
        this.routeTransportCrew = routeTransportCrew;
    }

    public void setNeedToLoadRouteTransport(boolean needToLoadRouteTransport) {
        this.needToLoadRouteTransport = needToLoadRouteTransport;
    }

    public void setTransportLoading(boolean transportLoading) {
        if (transportLoading) {
            crewTypeView.showPlaceholder();
        } else {
            crewTypeView.hidePlaceholder();
        }
    }

    // Cost and controls

    public void setCostLoading(boolean costLoading) {
        // Stored for isOrderEnabled and shown as progress on the order button, then the footer
        // state is recomputed.
        this.costLoading = costLoading;
        tabsView.setOrderButtonProgress(costLoading);
        updateFooterState();
    }

    public void setIndeterminateCostState(boolean indeterminate) {
        crewTypeView.setIndeterminateCostState(indeterminate);
    }

    public void updateCost() {
        tabsView.refreshAuction();
    }

    public void updateCostView() {
        crewTypeView.onReadyToShow();
        tabsView.updateOrderButtonText();
    }

    public void showCost() {
        // Ends loading first, so the footer can be enabled again, then redraws the cost.
        setCostLoading(false);
        updateCostView();
    }

    public void setControlsEnabled(boolean enabled) {
        controlsEnabled = enabled;
        // The crew row's selectability follows the flag, and the footer state is recomputed from
        // all four flags.
        crewTypeView.setSelectable(enabled);
        updateFooterState();
    }

    public void setGeocodingInProgress(boolean inProgress) {
        geocodingInProgress = inProgress;
        updateFooterState();
    }

    public void setLocationSearching(boolean searching) {
        locationSearching = searching;
        updateFooterState();
    }

    // Payment, bonuses, invoice

    public void preparePaymentOptions() {
        invoiceView.clearAmount();
        // Selects tab 0, the requirements tab in showCrewRowOrTabs' numbering, after clearing the
        // invoice amount.
        paymentTabsView.setSelectedTab(0);
    }

    public void refreshPayment() {
        // The tabs learn whether payment options are loaded, that is, non-null.
        tabsView.onPaymentStateChanged(PaymentManager.getInstance().getPaymentOptions() != null);
        paymentTabsView.onReadyToShow();  // the full mode's payment tab shows the payment chosen
    }

    public void updatePaymentState() {
        refreshPayment();
        tabsView.updateOrderButtonText();
    }

    public void reloadPaymentMethods() {
        // The cards are updated in the payment manager before the payment panel reloads its
        // methods.
        PaymentManager.getInstance().updateClientsCards();
        paymentView.reloadPaymentMethods();
    }

    /**
     * The bonus that can go to this order: the available bonus sum, at most the preliminary cost
     * of the selected crew type when that is known.
     */
    public double getComputedBonusMaxValue() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // Without payment options the bonus is 0, and the cap below keeps it 0.
        double bonus = options != null ? options.getEffectiveBonusSum() : 0.0;
        OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
        if (info != null && crewType != null) {
            OrderPreliminaryInfo.Cost cost = info.findCost(crewType);
            // For example, a bonus of 500 against a cost of 300 gives 300; a cost of 0, or no cost
            // for the crew type, leaves 500.
            if (cost != null && cost.getCost() > 0) {
                return Math.min(bonus, cost.getCost());
            }
        }
        return bonus;
    }

    public void setBonusCurrent(double bonus) {
        PaymentManager.getInstance().setBonusesAmount(bonus);
    }

    public void resetBonusView() {
        // Resets to the largest bonus allowed, not to zero.
        setBonusCurrent(getComputedBonusMaxValue());
        tabsView.updateOrderButtonText();
    }

    public void resetBonuses() {
        // Sets the bonus to zero and tells the tabs that the bonus step is done.
        setBonusCurrent(0.0);
        tabsView.notifyBonusDone();
    }

    public void onCodeSelected() {
        tabsView.notifyCodeDone();
        // Leaves only if the code step is the one shown.
        if (displayingType == OrderFlowStep.CODE_INPUT) {
            returnFromStep();
        }
    }

    public double getInvoiceRequestValue() {
        // 0 when no amount has been typed.
        return invoiceView.hasAmount() ? invoiceView.getValue() : 0.0;
    }

    public void setListener(MainMenuCallbacks listener) {
        this.listener = listener;
    }

    // MenuTabsAndButtonView.MenuListener

    @Override
    public void onNewTimeSelected() {
        // On the special-transport work-time step the chosen times are saved to the transport
        // before the cost is recalculated.
        if (displayingType == OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TIME) jaldaToTimeView.saveTimesToTransport();
        tabsView.updateOrderButtonText();
        if (listener != null) listener.recalculateCost();
    }

    @Override
    public boolean isAuctionEnabled() {
        return BaseMainMenuView.isCrewTypeAllowed();
    }

    @Override
    public void onEditorDone() {
        // The phone entered for another person goes to the order being built (null: the client's own).
        if (displayingType == OrderFlowStep.ADDING_PHONE) {
            // The typed number becomes the contact phone of the order draft.
            OrderManager.getInstance().getOrderDraft().setContactPhone(phoneView.getPhoneNumber());
            tabsView.onReadyToShow();
        }
        // The code typed in the code step is checked (and so chosen) now: the field's own check stops as the step closes.
        String code = ((android.widget.TextView) codeView.findViewById(R.id.referral_edit)).getText().toString();
        if (displayingType == OrderFlowStep.CODE_INPUT && !code.isEmpty() && !code.equalsIgnoreCase(app.promo.PromoManager.getInstance().getSelectedCode())) {
            // The check's result only refreshes the order button text; errors are logged.
            subscriptions.add(app.promo.PromoManager.getInstance().getPromoResult(code).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(status -> tabsView.updateOrderButtonText(), DebugLogger.getInstance()::logException));
        }
        // Returns at once without waiting for the code check, and does so for any step that calls
        // it, not only phone and code.
        returnFromStep();
    }

    @Override
    public void setCrewTypesEnabled(boolean isEnabled) {
        crewTypeView.setSelectable(isEnabled && controlsEnabled);
        if (listener != null) listener.onCrewTypesAvailabilityChanged();
    }

    @Override
    public void showCrewSelection() {
        setDisplayingType(OrderFlowStep.SELECTING_CREW);
    }

    @Override
    public void openCommentInput() {
        setDisplayingType(OrderFlowStep.ADDING_COMMENT);
    }

    @Override
    public void openEntranceInput() {
        // The footer of the entrance step calls this again: the step is done.
        if (displayingType == OrderFlowStep.ADDING_ENTRANCE) {
            onEntranceDone();
        } else {
            setDisplayingType(OrderFlowStep.ADDING_ENTRANCE);
        }
    }

    private void onEntranceDone() {
        AddressBeforeCreating departure = OrderManager.getInstance().getFirstAddress();
        // Without a departure the typed values are dropped, and the step still closes.
        if (departure != null) {
            departure.setEntranceNumber(entranceInput.getContent());
            departure.setComment(entranceCommentInput.getContent());
        }
        tabsView.onReadyToShow();
        // Goes to the main step, not through returnFromStep.
        returnToMainAnimated();
    }

    /**
     * The own price step's footer: the price typed there becomes the order's, and the menu goes back to the tariff.
     */
    @Override
    public void openAuction() {
        // The first press opens the own-price step; the next press, made on that step, applies the
        // price.
        if (displayingType != OrderFlowStep.AUCTION) {
            setDisplayingType(OrderFlowStep.AUCTION);
            return;
        }
        PaymentManager.getInstance().resetTaxoOptions();  // the crew types with auction orders as now loaded
        PaymentManager.getInstance().setTariffAmount(auctionView.getValue());
        PaymentManager.getInstance().setDriverCardFlag(true);
        auctionView.hideKeyboardAndClearFocus();
        // Goes back before the tabs refresh, so the tabs refresh for the step returned to.
        returnFromStep();
        tabsView.onReadyToShow();
    }

    @Override
    public boolean isOrderEnabled() {
        // For example, controls on and the cost loaded but geocoding running gives false, which
        // disables the order.
        return controlsEnabled && !costLoading && !geocodingInProgress && !locationSearching;
    }

    @Override
    public void createOrder() {
        // The footer's create action for a regular order starts by loading preliminary info
        // through the screen.
        if (listener != null) listener.loadPreliminaryInfo();
    }

    @Override
    public void createJaldaTo() {
        if (listener != null) listener.onOrderRequested();
    }

    @Override
    public int getValidationMessageId() {
        // The validation message comes from the special-transport request panel.
        return jaldaToRequestView.getValidationMessageId();
    }

    @Override
    public void openAddresses() {
        setDisplayingType(OrderFlowStep.EDITING_ALL_ADDRESS);
    }

    @Override
    public boolean isActionAllowed() {
        // Actions also need dragging enabled, which setPagerState and onScrollableChanged change.
        return controlsEnabled && draggingEnabled;
    }

    @Override
    public void onBeforeRefresh() {
        // The tabs' layout change is forwarded to the screen before they refresh.
        if (listener != null) listener.onMenuTabsLayoutChanged(tabsView);
    }

    /**
     * The footer of the bonus step: the bonus sum is chosen.
     */
    @Override
    public void onBonusSelected() {
        tabsView.updateOrderButtonText();
        returnFromStep();
    }

    // MenuBonusView.BonusViewListener (its onDismiss is the address panel's below)

    @Override
    public void onBonusChanged() {
        tabsView.updateOrderButtonText();
    }

    @Override
    public void openCreateOrderPrompt() {
        if (listener != null) listener.showPaymentOptions();
    }

    @Override
    public void onAddTechConfirmed() {
        // Confirming added transport cancels any pending route transport load.
        setNeedToLoadRouteTransport(false);
        if (listener != null) listener.recalculateCost();
    }

    @Override
    public void resetPayment() {
        // The bonus state is reset in the payment manager before the tabs and the payment tab bar
        // refresh.
        PaymentManager.getInstance().resetBonusState();
        refreshPayment();
    }

    @Override
    public void openMyOrders() {
        if (listener != null) listener.openOrders();
    }

    @Override
    public void setPagerState(boolean isEnabled) {
        setDraggingEnabled(isEnabled);
    }

    @Override
    public void onPhoneEntered() {
        if (listener != null) listener.showAddingPhone();
    }

    /**
     * The partner page's footer opens the partner's site.
     */
    @Override
    public void openPartnerPage() {
        // Only PARTNER counts here; from any other step, FRAME_PARTNER included, this opens the
        // partner step.
        if (displayingType == OrderFlowStep.PARTNER) {
            partnerView.openCrewUrl();
        } else {
            setDisplayingType(OrderFlowStep.PARTNER);
        }
    }

    /**
     * With a valid amount the invoice is asked for at once; otherwise the amount input opens.
     */
    @Override
    public void requestInvoice() {
        if (invoiceView.isValid()) {
            if (listener != null) listener.requestInvoice(getInvoiceRequestValue());
        } else {
            setDisplayingType(OrderFlowStep.INVOICE_AMOUNT);
        }
    }

    @Override
    public void openCrewTypeSelection() {
        setDisplayingType(OrderFlowStep.SELECTING_CREW_TYPE);
    }

    @Override
    public void onBackRequested() {
        // The result is ignored, whether or not back was consumed.
        handleBackPress();
    }

    // MenuSelectCrewTypeView.Listener

    @Override
    public void onCrewTypeSelected(CrewType crewType) {
        // The manager is updated before the listener, so the screen reads the new crew type.
        CrewManager.getInstance().selectCrewType(crewType);
        if (listener != null) {
            listener.onCrewTypeChanged();
            listener.onCrewTypeSelected();
        }
    }

    @Override
    public void onSelectionUpdated() {
        tabsView.onReadyToShow();
    }

    @Override
    public void setLoading(boolean loading) {
        setCostLoading(loading);
    }

    @Override
    public void onInitialized() {
        // The crew row's first load asks for a new height.
        refreshLayout();
    }

    // PaymentTypeTabsView.TabListener

    @Override
    public void onRequirementsClicked() {
        // The three tab bar tabs go through switchToState, with animation.
        switchToState(OrderScreenState.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onPaymentTypeClicked() {
        switchToState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onPreOrderTimeClicked() {
        switchToState(OrderScreenState.SELECTING_PRE_ORDER_TIME);
    }

    // MenuSelectOrderView.MenuSelectOrderListener

    @Override
    public void onBonusRequest() {
        // Bonus and promo requests from the payment panel open their own steps, which come back to
        // it through returnFromStep.
        setDisplayingType(OrderFlowStep.BONUS_SELECT);
    }

    @Override
    public void onPromoRequest() {
        setDisplayingType(OrderFlowStep.CODE_INPUT);
    }

    @Override
    public void onFundsFillingClick() {
        if (listener != null) listener.openFundsFilling();
    }

    @Override
    public void onInvoiceRequest() {
        requestInvoice();
    }

    @Override
    public void onFamilyClick() {
        if (listener != null) listener.openFamily();
    }

    @Override
    public void onAddCardClick(String selectedCardId) {
        if (listener != null) listener.openAddCard(selectedCardId);
    }

    @Override
    public void onPaymentMethodsLoaded() {
        refreshPayment();
    }

    @Override
    public void onScrollableChanged(boolean scrollable) {
        // Dragging is on exactly while the payment panel cannot scroll.
        setDraggingEnabled(!scrollable);
    }

    // MenuCommentView.CommentListener and MenuSelectPreOrderView.PreOrderListener

    @Override
    public void onCommentDone() {
        // The comment is saved as the draft's comment before the button text refreshes.
        OrderManager.getInstance().setDraftComment(commentView.getOrderComment());
        tabsView.updateOrderButtonText();
        returnFromStep();
    }

    @Override
    public void onPreOrderChanged() {
        // Takes the same path as a time picked from the tabs.
        onNewTimeSelected();
    }

    // RequirementsMenuView.RequirementsMenuListener

    @Override
    public void onSelectionChanged() {
        tabsView.onReadyToShow();
        // A changed requirement refreshes the tabs and recalculates the cost, staying on the step.
        if (listener != null) listener.recalculateCost();
    }

    @Override
    public void onMenuAction() {
    }

    @Override
    public void setMainContainerDraggingState(boolean onDraggingState) {
    }

    // MenuComboAddressesView.ComboAddressesListener

    @Override
    public void onOpenMapRequested() {
        // From the departure suggestions the map opens the departure (code 0); from any other step
        // it opens the arrival (code 1).
        onAddressChecked(new AddressCode(getDisplayingType() == OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED ? 0 : 1));
    }

    @Override
    public void onOrderFilled() {
        if (listener != null) listener.recalculateCost();
    }

    @Override
    public void onAddressSelected() {
        tabsView.onReadyToShow();
    }

    @Override
    public void onReturnToTrack() {
        // Returning to the route leaves the address step the same way a dismiss does.
        onDismiss();
    }

    @Override
    public void onFavoriteAdded() {
        // The favourites screen is started for a result.
        FavoriteActivity.startForResult(getContext());
    }

    @Override
    public void onRoutePointChanged(City point) {
    }

    @Override
    public void onAddressQueryChanged(PinType pinPos, String query) {
    }

    @Override
    public void onSwipeChanged(boolean bottom, boolean top) {
    }

    @Override
    public void onDismiss() {
        returnToMainAnimated();
        // Markers switch back only when the order has a destination; the cost is recalculated in
        // any case.
        if (listener != null && OrderManager.getInstance().getDestination() != null) {
            listener.onMarkersDisplayingTypeChanged(MapLayer.MAIN_SCREEN_CREWS);  // the route's markers on the main screen's map
        }
        if (listener != null) listener.recalculateCost();
    }

    // MenuPreScreenView.PreScreenListener

    @Override
    public void onHeightChanged(int newHeight) {
        // The pre-screen's new height is taken up by a fresh layout and height publication.
        refreshLayout();
    }

    @Override
    public void onDepartureClicked() {
        // Tapping the departure on the pre-screen opens the arrival suggestions.
        setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_FROM_SUGGESTED);
    }

    @Override
    public void onAddressSelected(AddressBeforeCreating address, boolean isPrecise) {
        // The picked address is added as a stop before the panel closes.
        OrderManager.getInstance().addStop(address);
        onDismiss();
    }

    @Override
    public void onMainScreenClicked() {
        returnToMainAnimated();
    }

    // InvoiceAmountView.AmountListener

    @Override
    public void openInvoice() {
        requestInvoice();
    }

    @Override
    public void onAmountChanged(double amount) {
        // For example, 0 or a negative amount disables the footer.
        tabsView.setFooterButtonState(amount > 0 && controlsEnabled);
    }

    private void applyScreenState(OrderScreenState state) {
        // A null state is ignored.
        if (state == null) return;
        OrderFlowStep step = toFlowStep(state);
        // Set before the step is shown; setDisplayingType may set it again from the step.
        screenState = state;
        if (step != null) {
            setDisplayingType(step);
        } else {
            // A state with no step changes only the tabs, and the panel stays.
            tabsView.setDisplayingType(state);
        }
    }

    private void onTransitionsFinished() {
        // A transition started before the bus step (as the screen opens) can end after it: the stops take their height again.
        if (displayingType == OrderFlowStep.BUS_SELECTED) {
            // Setting the height alone is not enough; requestLayout makes the container measure
            // again.
            mainViewContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mainViewContainer.requestLayout();
        }
        showStepPanel(displayingType);
        if (mainViewContainer.getChildCount() > 0) mainViewContainer.getChildAt(0).setAlpha(1);  // the step's panel, faded by the transitions
        // The crew type row (or the full mode's tab bar in its place) shows again where a step's transition left its container closed.
        ViewGroup.LayoutParams crewRow = crewTypesViewContainer.getLayoutParams();
        // Only when crew types are available, and only on the main step or when the payment tab
        // bar is in the row.
        if (transitions.isCrewTypeAvailable() && (displayingType == OrderFlowStep.NOTHING_SELECTED || crewTypesViewContainer.getChildAt(0) == paymentTabsView)) {
            crewTypesViewContainer.getChildAt(0).setAlpha(1);
            // Height 0 is a row a transition closed; it gets its own height again.
            if (crewRow.height == 0) {
                crewRow.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                crewTypesViewContainer.requestLayout();
            }
        }
        // The transitions take the shown panel, or null, as the view to animate next.
        transitions.setSelectedView(mainViewContainer.getChildCount() > 0 ? mainViewContainer.getChildAt(0) : null);
        // The height is published after every finish while measuring is asked for.
        if (needToMeasureView) {
            heightSubject.onNext(getChildViewsHeight());
        }
    }

    /**
     * The step panel of the main container: payment options, comment, pre-order time, invoice
     * amount, code, bonus, entrance, the bus routes' stops or a stop's detail; the other steps show their content in the
     * tabs and the crew type row.
     */
    private void showStepPanel(OrderFlowStep step) {
        // The crew row or tab bar is settled first, even when the panel itself does not change.
        showCrewRowOrTabs(step);
        View panel = panelOf(step);
        View shown = mainViewContainer.getChildCount() > 0 ? mainViewContainer.getChildAt(0) : null;
        // The address select panel is updated even when it is already shown, so moving between
        // departure and arrival selection reuses it.
        if (panel == addressSelectView) {
            addressSelectView.setDisplayingType(step == OrderFlowStep.SELECTING_DEPARTURE_ADDRESS
                    ? AddressSelectionMode.SELECTING_DEPARTURE_ADDRESS : AddressSelectionMode.SELECTING_ARRIVAL_ADDRESS);
            addressSelectView.post(addressSelectView::onReadyToShow);
        }
        // The same panel already shown: no detach, no hide and no reactivation.
        if (shown == panel) return;
        if (shown == invoiceView) invoiceView.dismissInput();
        // The outgoing panel's hooks run before it is detached.
        if (shown instanceof BaseMenuView) ((BaseMenuView) shown).onHide();
        mainViewContainer.removeAllViews();
        if (panel == partnerView) {
            // The partner panel gets the current crew type before it is attached.
            partnerView.setCrewType(CrewManager.getInstance().getCurrentCrewType());
        }
        if (panel != null) {
            mainViewContainer.addView(panel);
            if (panel == addressesView) {
                addressesView.setDisplayType(step == OrderFlowStep.SELECTING_DEPARTURE_FROM_SUGGESTED
                        ? MenuComboAddressesView.DisplayType.DEPARTURE : MenuComboAddressesView.DisplayType.ARRIVAL);
                // The onReadyToShow calls are posted, so they run after the current message, once
                // the panel is attached.
                addressesView.post(addressesView::onReadyToShow);
            } else if (panel == preScreenView) {
                preScreenView.post(preScreenView::onReadyToShow);
            } else if (panel == commentView) {
                commentView.post(commentView::onReadyToShow);
            } else if (panel == phoneView) {
                phoneView.post(phoneView::onReadyToShow);
            } else if (panel == stopsView) {
                stopsView.post(stopsView::onReadyToShow);
            } else if (panel == stopDetailView) {
                stopDetailView.post(stopDetailView::onReadyToShow);
            } else if (panel == codeView) {
                codeView.post(codeView::onReadyToShow);
            } else if (panel == bonusView) {
                bonusView.post(bonusView::onReadyToShow);
            } else if (panel == entranceView) {
                // The entrance fields are filled in a posted call, after the step's panel is
                // attached.
                entranceView.post(this::showEntrance);
            }
            // Base menu pages become active and rebuild each time they are attached.
            if (panel instanceof BaseMenuView) {
                ((BaseMenuView) panel).setActive(true);
                ((BaseMenuView) panel).refreshViews();
            }
        }
    }

    /**
     * The full mode's requirements, payment and pre-order time steps show its tab bar (the transitions' footer panel) in the crew type
     * row's container, its tab of the step selected; the other steps show the crew type row.
     */
    private void showCrewRowOrTabs(OrderFlowStep step) {
        // For example, SELECTING_PAYMENT_OPTIONS gives tab 1; any other step than the three gives
        // -1 and so the crew row.
        int tab = step == OrderFlowStep.SELECTING_REQUIREMENTS ? 0 : step == OrderFlowStep.SELECTING_PAYMENT_OPTIONS ? 1
                : step == OrderFlowStep.SELECTING_PRE_ORDER_TIME ? 2 : -1;
        // The tab bar is used only when the order's crew time is limited; otherwise even the three
        // steps show the crew row.
        View row = tab >= 0 && OrderManager.getInstance().isCrewTimeLimited() ? paymentTabsView : crewTypeView;
        if (crewTypesViewContainer.getChildAt(0) != row) {
            crewTypesViewContainer.removeAllViews();
            // Alpha is reset because a transition may have faded the row before it was removed.
            row.setAlpha(1);
            crewTypesViewContainer.addView(row);
        }
        if (row == paymentTabsView) {
            paymentTabsView.onReadyToShow();
            // The tab bar is refreshed before its tab is selected.
            paymentTabsView.setSelectedTab(tab);
        }
    }

    private void showEntrance() {
        entranceInput.onReadyToShow();
        AddressBeforeCreating departure = OrderManager.getInstance().getFirstAddress();
        // The comment is prefilled from the departure and cleared when there is none.
        entranceCommentInput.getEditableView().setText(departure != null ? departure.getComment() : null);
    }

    @Nullable
    private View panelOf(OrderFlowStep step) {
        // commentView serves both comment steps and partnerView both partner steps; the main step,
        // the crew steps and any other unlisted step get null, which leaves the container empty.
        switch (step) {
            case SELECTING_PAYMENT_OPTIONS:
                return paymentView;
            case SELECTING_REQUIREMENTS:
                return requirementsView;
            case ADDING_COMMENT:
                return commentView;
            case ADDING_PHONE:
                return phoneView;
            case SELECTING_PRE_ORDER_TIME:
                return preOrderTimeView;
            case INVOICE_AMOUNT:
                return invoiceView;
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case EDITING_ALL_ADDRESS:
                return addressesView;
            case PRE_SCREEN:
                return preScreenView;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                return jaldaToRequestView;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                return jaldaToWorkTypesView;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                return jaldaToMenuView;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                return jaldaToAttrsView;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                return jaldaToTimeView;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                return commentView;
            case BUS_SELECTED:
                return stopsView;
            case SHOW_STOPS_LIST:
                return stopDetailView;
            case CODE_INPUT:
                return codeView;
            case BONUS_SELECT:
                return bonusView;
            case ADDING_ENTRANCE:
                return entranceView;
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_ARRIVAL_ADDRESS:
                return addressSelectView;
            case PARTNER:
            case FRAME_PARTNER:
                return partnerView;
            case AUCTION:
                return auctionView;
            default:
                return null;
        }
    }

    private void updateFooterState() {
        // Uses the same four flags as isOrderEnabled.
        tabsView.setFooterButtonState(isOrderEnabled());
    }

    /**
     * The two enums name the same steps; the special-transport ones differ in their names, and the
     * address steps have no screen state.
     */
    @Nullable
    private static OrderScreenState toScreenState(OrderFlowStep step) {
        // Besides the four renamed cases, steps map by a linear scan of names; for example,
        // SELECTING_REQUIREMENTS gives the state of the same name.
        switch (step) {
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                return OrderScreenState.SELECTING_SPECIAL_TRANSPORT_REQUEST;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                return OrderScreenState.SELECTING_WORK_TYPE;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                return OrderScreenState.SELECTING_WORK_ATTRS;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                return OrderScreenState.SELECTING_WORK_TIME;
            default:
                for (OrderScreenState state : OrderScreenState.values()) {
                    if (state.name().equals(step.name())) return state;
                }
                return null;
        }
    }

    @Nullable
    private static OrderFlowStep toFlowStep(OrderScreenState state) {
        // Two states map to one step: SELECTING_SPECIAL_TRANSPORT and
        // SELECTING_SPECIAL_TRANSPORT_REQUEST both give the options step, which toScreenState
        // turns back into SELECTING_SPECIAL_TRANSPORT_REQUEST.
        switch (state) {
            case SELECTING_SPECIAL_TRANSPORT:
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                return OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_OPTIONS;
            case SELECTING_WORK_TYPE:
                return OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE;
            case SELECTING_WORK_ATTRS:
                return OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_ATTRS;
            case SELECTING_WORK_TIME:
                return OrderFlowStep.SELECTING_SPECIAL_TRANSPORT_WORK_TIME;
            default:
                for (OrderFlowStep step : OrderFlowStep.values()) {
                    if (step.name().equals(state.name())) return step;
                }
                return null;
        }
    }
}
