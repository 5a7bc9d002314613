package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.address2.AddressBeforeCreating;
import analytics.AnalyticsProxy;
import auth.AuthManager;
import city.City;
import app.orders.OrderListManager;
import app.crew5.AssignedCrew;
import ui.dialog.AppDialogFragment;
import app.util.DateUtils2;
import app.rx.schedulers.DebugLogger;
import app.order3.Order;
import app.order3.Order2;
import app.order3.OrderDraft;
import order.OrderManager;
import app.order.payment.PaymentManager;
import app.requirements.RequirementsManager;
import order_map.ContainerState;
import order_map.CrewTab;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import order_map.OrderScreenState;
import order_map.OrderState;
import order_map.OrderScreenType;
import order_map.PinType;
import tariffs.TariffFilterManager;
import app.time.TimeManager;
import ui.widgets.CrewGroupDetailView;
import ui.widgets.OverScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.EditablePaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import ru.zenrenix.taxophone.view.view.main_menu.PhoneToDialView;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import org.reactivestreams.Publisher;

/**
 * Implements the callback interfaces of its child views, so clicks and changes inside the track
 * list, address picker, detail view, editors, crew pagers, payment list and bonus view all come
 * back here. The host screen is reached only through the nullable OrderContentListener, and the
 * listener calls in this class sit behind null checks.
 */
public class OrderContentView extends OverScrollView implements MenuTrackListView.TrackListListener,
        MenuComboAddressesView.ComboAddressesListener, OrderDetailView.OrderDetailListener,
        CrewGroupDetailView.CrewGroupDetailListener, MenuSelectRequirementsListView.MenuSelectRequirementsListener,
        MenuCommentView.CommentListener, PhoneToDialView.EditorDoneListener, MenuSelectPreOrderView.PreOrderListener,
        SelectCrewPagerView.PagerListener, SelectCrewSwipePagerView.SwipeListener, PaymentOptionsListView.Listener,
        MenuBonusView.BonusViewListener, TransporterInfoView.DownloadListener {

    /**
     * Tab indices that onTabSelected maps to a CrewTab. They are boxed Integers and are compared
     * with equals, so a null position never matches any of them.
     */
    public static final Integer TAB_NEAREST = 0;
    public static final Integer TAB_MOST_RATED = 1;
    public static final Integer TAB_FAVOURITE = 2;

    /**
     * Read once when the class is initialized, because the field is static final, so it keeps the
     * string of the locale active at that moment. formatCrewTitle fills it with three arguments:
     * the tab, the chosen crew and a size description of the list.
     */
    private static final String CREW_LIST_INFO_FORMAT = TaxophoneApplication.instance()
            .getString(R.string.select_crew_list_view_tab_content_info);

    /**
     * The three placeholder views are toggled together: showPlaceholder picks which one is visible
     * for a PlaceHoldersType, and hidePlaceholders, showOrderCrew and updateByCurrentOrderState
     * hide all three.
     */
    @Nullable private SingleLineViewPlaceholder singleLinePlaceholder;
    @Nullable private DoubleLineViewPlaceholder doubleLinePlaceholder;
    @Nullable private ProgressBar orderUpdateProgress;

    /**
     * Host callbacks; while it is null, editors can still fade in and out, but edit mode, panels,
     * busy state and crew selection are never reported and several branches (isBusy checks) treat
     * the view as not busy.
     */
    @Nullable private OrderContentListener listener;
    /**
     * Last crew list handed to the swipe view. updateCrewList compares each new list with it
     * through sameOrders to avoid reloading unchanged items, and showOrderCrew replaces it with a
     * one-element list holding the order's crew.
     */
    @Nullable private List<AssignedCrew> crews;

    /**
     * Container layout set by the host through setAnimatingContainerState (initially from
     * initAnimatingState). updateVisibilityForMode, setAutoSearchText, onReadyToShow and
     * getViewToAlphaAnimation read it to decide which of the pager, swipe stack, crew card and
     * info text to show.
     */
    private ContainerState animatingState;
    private boolean crewStateShown;
    /**
     * One-shot flags. showDetailAfterClose, markOrderChanged or onPagerClicked, and markCrewReset
     * set them; updateAutoSearchState, showOrderCrew, and showEditOverlay or showSwipeCrews
     * consume them by clearing currentParamEdit and then the flag itself.
     */
    private boolean resetEditOnAutoSearch;
    private boolean resetEditOnCrewState;
    private boolean resetEditOnCrewInfo;
    /**
     * Open editor. Null means no editor and no detail mode, DETAIL means the detail view is shown
     * with no editor over it; resetEditState steps an editor back after its changes are applied,
     * e.g. SUGGESTED to ADDRESSES and BONUS to PAYMENTS.
     */
    @Nullable private CurrentParamEdit currentParamEdit;
    /**
     * Which address pin the map editor opened by onReturnToTrack or onOpenMapRequested works on;
     * onOrderUpdated sets DEPARTURE, while onLastAddressRemoved, onAddressAdded and
     * onAddressRemoved set ARRIVAL.
     */
    private PinType pinType;

    /**
     * True from the moment the map address editor is requested until finishAddressesEdit runs; the
     * host reads it through isSuggestedPending.
     */
    private boolean suggestedPending;
    /**
     * While true, every editor click handler returns at once, so no editor can open while the host
     * reports an order update in progress; setOrderUpdatedNow(false) also clears the two done
     * flags below.
     */
    private boolean orderUpdatedNow;
    /**
     * Set by the host or by onCommentDone and onEditorDone after their onEditClosed call;
     * onEditClosed reads it to confirm the crew group choice and to skip the delayed payments or
     * bonus restore, then clears it at its end.
     */
    private boolean doneButtonClicked;
    /**
     * Set when the keyboard action of the comment or phone editor finishes an edit;
     * applyEditChanges passes doneButtonClicked or this flag as the listener's isDone argument,
     * and only setOrderUpdatedNow(false) clears it.
     */
    private boolean editorDone;
    /**
     * True while the host shows the map address editor; onEditClosed then calls
     * finishAddressesEdit instead of its usual close, and finishAddressesEdit clears it.
     */
    private boolean mapAddressEdit;

    /**
     * Editor remembered by captureEditView so restoreEditView can show it again; views that show
     * other content set it to null so a later restore falls back to the detail view.
     */
    @Nullable private View restoredEditView;

    /**
     * Cached crew item height; zero means not measured yet, and resetItemHeight forces
     * getItemHeight to measure again.
     */
    private int itemHeight;

    /**
     * Pending delayed restore posted by setPreviousViewHandler; both fields are null when nothing
     * is pending, which is what setPreviousViewHandler checks before posting.
     */
    @Nullable private Handler previousViewHandler;
    /**
     * True after the user picks a crew in the swipe stack or pager; updateCrewList then keeps that
     * choice instead of selecting the first crew of the list, and onTabSelected clears it.
     */
    private boolean listItemSelected;
    @Nullable private Runnable previousViewRunnable;

    private ViewGroup rootView;
    /**
     * Subscription of the one-second auto search text refresh. Null means no timer is running;
     * startAutoSearchTimer checks it and clearAutoSearchTimer disposes it and sets it back to
     * null.
     */
    @Nullable private Disposable autoSearchTimer;

    @Nullable private SelectCrewPagerView crewsPagerView;
    @Nullable private SelectCrewSwipePagerView crewsSwipeView;
    @Nullable private ComboCrewInfoView comboCrewInfoView;
    @Nullable private OrderDetailView orderDetailView;
    @Nullable private TextView infoTextView;
    @Nullable private MenuTrackListView trackListView;
    @Nullable private MenuComboAddressesView comboAddressesView;
    @Nullable private CrewGroupDetailInfoPagerView crewGroupPagerView;
    @Nullable private MenuSelectRequirementsListView requirementsView;
    @Nullable private MenuCommentView commentView;
    @Nullable private PhoneToDialView phoneView;
    @Nullable private MenuSelectPreOrderView preOrderView;
    @Nullable private TransporterInfoView transporterView;
    @Nullable private FlightNumberView flightNumberView;
    @Nullable private PaymentOptionsListView paymentsView;
    @Nullable private MenuBonusView bonusView;

    @Nullable private ProgressBar costProgress;
    @Nullable private TextView costTextView;

    @Nullable private CrewsPagerPlaceholder crewsPagerPlaceholder;

    /**
     * Current crew tab, mapped from the tab position in onTabSelected or set by
     * setCurrentTabsState; updateCrewList and hasCrewsForCurrentTab pick the crew list from it.
     */
    private CrewTab crewSort = CrewTab.NEAREST;
    private OrderState orderState = OrderState.SELECTING_AVAILABLE_CREW;
    /**
     * Starts true and no code in this class assigns it, so onOrderUpdated depends only on the
     * cancelled check.
     */
    private boolean addressEditEnabled = true;

    /**
     * Holds the auto search timer and is passed to the crew card and detail view in bindViews;
     * releaseViews clears it, which disposes what it holds while leaving it usable.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Only creates the view; inflateLayoutAndBind has to be called before the other methods,
     * because nearly all of them use child views that are found there.
     */
    public OrderContentView(Context context) {
        super(context);
    }

    /**
     * Hides each inline editor and the preliminary cost views but leaves the detail view alone;
     * unlike hideDetailAndEdit it does not touch dragging. None of the fields is null-checked, so
     * the views must be bound.
     */
    private void hideEditViews() {
        trackListView.setVisibility(View.GONE);
        comboAddressesView.setVisibility(View.GONE);
        crewGroupPagerView.setVisibility(View.GONE);
        paymentsView.setVisibility(View.GONE);
        bonusView.setVisibility(View.GONE);
        requirementsView.setVisibility(View.GONE);
        preOrderView.setVisibility(View.GONE);
        commentView.setVisibility(View.GONE);
        phoneView.setVisibility(View.GONE);
        costProgress.setVisibility(View.GONE);
        costTextView.setVisibility(View.GONE);
        transporterView.setVisibility(View.GONE);
        flightNumberView.setVisibility(View.GONE);
    }

    /**
     * Receives each timer tick's message on the main thread. The extra micro_margin line spacing
     * it adds stays until clearAutoSearchTimer sets it back to zero; the throws clause lets this
     * method serve as the RxJava consumer.
     */
    private void showAutoSearchSpannable(Spannable spannable) throws Exception {
        if (infoTextView != null) {
            infoTextView.setText(spannable, TextView.BufferType.SPANNABLE);
            infoTextView.setLineSpacing(getResources().getDimension(R.dimen.micro_margin), 1.0f);

            infoTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes to the content for the order state: an updated created order shows its crew card,
     * auto search hides the lists and shows the searching text, and crew selection rebuilds the
     * swipe list. A null state does nothing.
     */
    private void updateByOrderState() {
        if (orderState == null) {
            return;
        }

        switch (orderState) {
            case UPDATING_CREATED_ORDER_STATE:
                clearAutoSearchTimer();
                hideInfoText();
                showOrderCrew();
                break;
            case ORDER_AUTO_SEARCH:
                updateAutoSearchState();
                setAutoSearchText(true);
                break;
            case SELECTING_AVAILABLE_CREW:
                clearAutoSearchTimer();
                updateCrewList();
                setInfoTextTypeface();
                // Returns here so the normal typeface just set is not replaced by the bold style
                // that the other two branches get from applyInfoTextStyle.
                return;
            default:
                return;
        }

        applyInfoTextStyle();
    }

    /**
     * Hides the soft keyboard through the inherited hideKeyboard, taking the comment or phone
     * editor as the focus owner when one of those edits is open; if that editor is null nothing is
     * hidden, and any other edit uses this view.
     */
    private void hideEditView() {
        if (currentParamEdit == CurrentParamEdit.COMMENT) {
            if (commentView == null) {
                return;
            }
            hideKeyboard(commentView);
            return;
        }
        if (currentParamEdit == CurrentParamEdit.PHONE) {
            if (phoneView == null) {
                return;
            }
            hideKeyboard(phoneView);
            return;
        }
        hideKeyboard(this);
    }

    /**
     * End action of the fade-out in animateSwap. Alpha goes back to 1 after the view is gone, so a
     * later setVisibility(VISIBLE) without a fade does not leave it transparent.
     */
    private static void hideAndResetAlpha(View view) {
        view.setVisibility(View.GONE);
        view.setAlpha(1);
    }

    /**
     * Auto search branch of updateByOrderState. The open edit is dropped when there is no current
     * order or showDetailAfterClose has set the one-shot flag, but only with a listener present;
     * placeholders are hidden once an order exists.
     */
    private void updateAutoSearchState() {
        OrderManager mgr = OrderManager.getInstance();

        if (listener != null && (mgr.getCurrentOrder() == null || resetEditOnAutoSearch)) {
            resetEditOnAutoSearch = false;
            currentParamEdit = null;
        }

        if (mgr.getCurrentOrder() != null) {
            hidePlaceholders();
        }

        hideSwipeAndPager();
    }

    /**
     * Callers must have bound the views, as none of the three fields is null-checked.
     */
    private void hidePlaceholders() {
        crewsPagerPlaceholder.setVisibility(View.GONE);
        singleLinePlaceholder.setVisibility(View.GONE);
        doubleLinePlaceholder.setVisibility(View.GONE);
    }

    /**
     * Runs when the fade started by closeEditOnStateChange ends for client_inside, waiting_confirm
     * and driver_refused. It stops dragging and leaves edit mode, passing doneButtonClicked as it
     * is at that moment.
     */
    private void resetEditModeAfterStateChange() {
        if (listener != null) {
            listener.setDraggable(false);
            listener.setEditMode(false, null, doneButtonClicked, false);
        }
    }

    /**
     * Rebuilds the crew swipe stack for the current tab and decides which crew is selected.
     * Without a user choice (listItemSelected false) the first crew of a non-empty list becomes
     * the selection when the draft is valid or the order state is driver_refused; otherwise the
     * manager's crew info is cleared. The listener is told which crew to show, the swipe items and
     * selection are synced, the list is stored for the next comparison, and the container
     * visibility is applied for animatingState.
     */
    private void updateCrewList() {
        OrderManager mgr = OrderManager.getInstance();
        OrderListManager listMgr = OrderListManager.getInstance();

        AssignedCrew selectedCrew = mgr.getDriverInfo();
        if (hasSelectableCrews()) {
            crewsSwipeView.setVisibility(View.VISIBLE);
        }

        comboCrewInfoView.setVisibility(View.GONE);

        List<AssignedCrew> crewList;

        // NEAREST reads getSortedOrders, MOST_RATED getActiveOrders and FAVOURITE getFiltered;
        // hasCrewsForCurrentTab repeats this mapping, so both must change together.
        if (crewSort.equals(CrewTab.NEAREST)) {
            crewList = listMgr.getSortedOrders();
        } else if (crewSort.equals(CrewTab.MOST_RATED)) {
            crewList = listMgr.getActiveOrders();
        } else if (crewSort.equals(CrewTab.FAVOURITE)) {
            crewList = listMgr.getFiltered();
        } else {
            crewList = null;
        }

        // Parsed as (A && B && C && D) || (E && F && G && H). Example: listItemSelected false,
        // three crews on the tab and a valid draft make the first crew the selection; the same
        // list after the user swiped (listItemSelected true) goes to the else branch instead.
        if (!listItemSelected && crewList != null && !crewList.isEmpty() && mgr.isDraftValid() ||
                !listItemSelected && mgr.getOrderState() != null && mgr.getOrderState().equals("driver_refused")
                        && crewList != null && !crewList.isEmpty()) {
            selectedCrew = crewList.get(0);

            // setCrewInfo runs only when canAssignDriver returns false for that crew; otherwise
            // the crew info stored in OrderManager is left as it was.
            if (!mgr.canAssignDriver(selectedCrew)) {
                mgr.setCrewInfo(selectedCrew);
            }
        } else {
            mgr.setCrewInfo(null);
        }

        // Debug trace of the tab, the chosen crew and the list size, built from
        // CREW_LIST_INFO_FORMAT.
        DebugLogger.getInstance().debugTagged(OrderContentView.class, formatCrewTitle(selectedCrew, crewList));

        // The listener hears about the selection only when a previous list exists and does not
        // contain the chosen crew; an empty previous list sends null so the host clears its crew
        // display.
        if (crews != null && selectedCrew != null && !listMgr.containsOrder(crews, selectedCrew)) {
            if (!crews.isEmpty()) {
                if (listener != null) {
                    listener.showCrew(selectedCrew);
                }
            } else {
                if (listener != null) {
                    listener.showCrew(null);
                }
            }
        }

        // A list whose content differs from the stored one reloads the swipe items and clears the
        // crew info again, even when it was set above; a null list (unknown tab) empties the stack
        // and the listener's crew.
        if (crewList != null) {
            if (!listMgr.sameOrders(crews, crewList)) {
                crewsSwipeView.setItems(crewList);
                mgr.setCrewInfo(null);
            }
        } else {
            crews = null;
            crewsSwipeView.setItems(null);

            if (listener != null) {
                listener.showCrew(null);
            }
        }

        // With no item selected in the stack, the items are set again only if the crew is in the
        // new list; otherwise the stack is moved to the crew when its id differs, and the listener
        // is told to show it.
        if (selectedCrew != null) {
            if (crewsSwipeView.getSelectedItem() == null) {
                if (listMgr.indexOfOrder(crewList, selectedCrew) != null) {
                    crewsSwipeView.setItems(crewList);
                }
            } else {
                if (crewsSwipeView.getSelectedItem().getCrewId() != selectedCrew.getCrewId()) {
                    crewsSwipeView.setSelectedItem(selectedCrew);
                }
                if (listener != null) {
                    listener.showCrew(selectedCrew);
                }
            }
        }

        // Stored last, so the containsOrder and sameOrders checks above compared against the list
        // from the previous call.
        crews = crewList;

        // Goes to the listener as setBottomVisible(true).
        setListenerBusy(true);

        updateVisibilityForMode();
    }

    /**
     * Shows the crew of a created order on the crew card. The order's active bid is preferred;
     * without one the driver info from OrderManager is used and, if the order has no bid yet,
     * attached to it with setBid. The swipe stack and pager are hidden, the info text and
     * single-line placeholder appear while the listener is busy or missing, and the open edit is
     * cleared when the order has an active bid or markOrderChanged asked for it.
     */
    private void showOrderCrew() {
        OrderManager mgr = OrderManager.getInstance();
        Order order = mgr.getCurrentOrder();

        AssignedCrew crewByOrder;
        if (order != null && order.getActiveBid() != null) {
            crewByOrder = order.getActiveBid();
        } else {
            crewByOrder = null;
        }

        AssignedCrew crew = mgr.getDriverInfo();
        // The card becomes visible only when no edit is open; the first check also needs a
        // listener that is not busy, while the second sets it visible and opaque whenever no edit
        // is open.
        if (crewByOrder != null) {
            crews = new ArrayList<>();
            crews.add(crewByOrder);
            mgr.setCrewInfo(crewByOrder);

            comboCrewInfoView.setContent(order);
            crewsPagerPlaceholder.setVisibility(View.GONE);
            singleLinePlaceholder.setVisibility(View.GONE);
            doubleLinePlaceholder.setVisibility(View.GONE);
            comboCrewInfoView.onReadyToShow();

            if (listener != null && !listener.isBusy() && currentParamEdit == null) {
                if (comboCrewInfoView != null) {
                    comboCrewInfoView.setVisibility(View.VISIBLE);
                }
            }

            if (currentParamEdit == null) {
                if (comboCrewInfoView != null) {
                    comboCrewInfoView.setVisibility(View.VISIBLE);
                    if (comboCrewInfoView.getAlpha() != 1.0f) {
                        comboCrewInfoView.setAlpha(1.0f);
                    }
                }
            }
        } else if (crew != null) {
            crews = new ArrayList<>();
            crews.add(crew);

            // An order without an active bid takes the driver info as its bid, so the card's
            // setContent shows that crew.
            if (order != null && order.getActiveBid() == null) {
                order.setBid(crew);
            }

            comboCrewInfoView.setContent(order);
            comboCrewInfoView.onReadyToShow();
            if (currentParamEdit == null) {
                comboCrewInfoView.setVisibility(View.VISIBLE);
            }
        }

        if (crews != null && !crews.isEmpty()) {
            crewsSwipeView.setItems(crews);
        }

        // A cancelled order marks the crew state shown and keeps the host's bottom area visible
        // through setListenerBusy.
        if (OrderManager.getInstance().isOrderCancelled()) {
            crewStateShown = true;
        }

        setListenerBusy(OrderManager.getInstance().isOrderCancelled());

        crewsSwipeView.setVisibility(View.GONE);

        // With no listener, or a busy one, the info text and single-line placeholder stay on
        // screen in place of the card's text.
        if (listener != null && !listener.isBusy()) {
            infoTextView.setVisibility(View.GONE);
        } else {
            singleLinePlaceholder.setVisibility(View.VISIBLE);
            infoTextView.setVisibility(View.VISIBLE);
        }

        crewsPagerView.setVisibility(View.GONE);

        hideSwipeAndPager();

        // Example: a live order with an active bid and a listener clears currentParamEdit, so a
        // later fade or restore starts from no edit; a cancelled order keeps its edit.
        if (!OrderManager.getInstance().isOrderCancelled() && (crewByOrder != null || crew != null) && listener != null
                && (isCurrentOrderSelected() || resetEditOnCrewState)) {
            crewStateShown = false;
            resetEditOnCrewState = false;
            currentParamEdit = null;
        }
    }

    /**
     * COLLAPSED when the list manager says lists start collapsed by default, otherwise EXPANDED;
     * the host can override it later through setAnimatingContainerState.
     */
    private void initAnimatingState() {
        setAnimatingContainerState(OrderListManager.getInstance().isCollapsedByDefault()
                ? ContainerState.COLLAPSED : ContainerState.EXPANDED);
    }

    /**
     * When the current order reaches a crew or trip state while a crew group, requirements,
     * comment, time or phone editor is open, that editor fades back to the detail view. For
     * client_inside, waiting_confirm and driver_refused the end of the fade also leaves edit mode;
     * any other edit, an empty state or no current order leaves everything as it is.
     */
    private void closeEditOnStateChange() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String state = order.getState();
            if (state != null && !state.isEmpty()) {
                View viewToHide;
                OrderDetailView detailView;
                Runnable callback;
                switch (state) {
                    case "crew_assigned":
                    case "crew_at_place": {
                        CurrentParamEdit edit = currentParamEdit;
                        // Only these five editors are closed; addresses, payments, bonus,
                        // transporter, flight number and the suggestion picker stay open through
                        // the state change.
                        if (edit != CurrentParamEdit.CREW_GROUP && edit != CurrentParamEdit.REQUIREMENTS
                                && edit != CurrentParamEdit.COMMENT && edit != CurrentParamEdit.ORDER_TIME
                                && edit != CurrentParamEdit.PHONE) {
                            return;
                        }
                        viewToHide = getViewToHide();
                        detailView = orderDetailView;
                        callback = null;
                        break;
                    }
                    case "client_inside":
                    case "waiting_confirm":
                    case "driver_refused": {
                        CurrentParamEdit edit = currentParamEdit;
                        if (edit != CurrentParamEdit.CREW_GROUP && edit != CurrentParamEdit.REQUIREMENTS
                                && edit != CurrentParamEdit.COMMENT && edit != CurrentParamEdit.ORDER_TIME
                                && edit != CurrentParamEdit.PHONE) {
                            return;
                        }
                        viewToHide = getViewToHide();
                        detailView = orderDetailView;
                        // Only this group gets a callback; the crew_assigned and crew_at_place
                        // branch passes null as the fade's end action.
                        callback = () -> resetEditModeAfterStateChange();
                        break;
                    }
                    default:
                        return;
                }
                animateSwap(viewToHide, detailView, callback);
            }
        }
    }

    /**
     * Setup runs once from inflateLayoutAndBind. The comment, phone and pre-order views all use
     * the CREATED_ORDER value of MenuCommentView.WorkMode and register this view as their
     * listener.
     */
    private void setupCommentView() {
        if (commentView != null) {
            commentView.setListener(this);
            commentView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
        }
    }

    /**
     * The tab indicator is attached only when the context is a SelectCrewActivity; in other hosts
     * the pager runs without it.
     */
    private void setupCrewGroupView() {
        if (crewGroupPagerView != null) {
            crewGroupPagerView.setListener(this);
            crewGroupPagerView.setWorkMode(CrewGroupDetailInfoPagerView.ViewMode.ORDER_EDIT);

            if (getContext() instanceof SelectCrewActivity) {
                SelectCrewActivity activity = (SelectCrewActivity) getContext();
                crewGroupPagerView.setIndicator(activity.getTabLayout());
            }
        }
    }

    private void setupOrderDetailView() {
        orderDetailView.setListener(this);
    }

    private void setupPhoneView() {
        if (phoneView != null) {
            phoneView.setListener(this);
            phoneView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
        }
    }

    private void setupPreOrderView() {
        if (preOrderView != null) {
            preOrderView.setListener(this);
            preOrderView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
            preOrderView.setupLayout();
        }
    }

    /**
     * Seeded with a copy of the pending order at setup time; showRequirementsView and
     * refreshEditViews later replace that copy with a fresh one.
     */
    private void setupRequirementsView() {
        if (requirementsView != null) {
            requirementsView.setListener(this);
            requirementsView.setWorkMode(MenuSelectRequirementsListView.WorkMode.CREATED_ORDER);
            requirementsView.setUpdatedOrder(copyOrder());
            requirementsView.onReadyToShow();
        }
    }

    /**
     * Starts hidden in DEPARTURE mode; onOrderUpdated, onLastAddressRemoved, onAddressAdded and
     * onAddressRemoved switch the display type before the picker is opened.
     */
    private void setupComboAddressesView() {
        comboAddressesView.setListener(this);
        comboAddressesView.setVisibility(View.GONE);
        comboAddressesView.setWorkMode(MenuComboAddressesView.WorkMode.ORDER_EDIT);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        comboAddressesView.reloadSavedAddresses(false);
    }

    /**
     * Starts hidden; onTrackClicked fades it in and showTrackList loads the order into it.
     */
    private void setupTrackListView() {
        trackListView.setListener(this);
        trackListView.setDisplayType(MenuTrackListView.DisplayType.CREATED_ORDER);
        trackListView.setVisibility(View.GONE);
    }

    /**
     * Finds the child views in the inflated layout and registers this view as listener on the crew
     * pager, payment list, bonus view and transporter view. It has to run after the layout is
     * inflated and before any other setup.
     */
    private void bindViews() {
        rootView = findViewById(R.id.root_view);

        crewsPagerPlaceholder = findViewById(R.id.crews_pager_placeholder);
        singleLinePlaceholder = findViewById(R.id.single_line_placeholder);
        doubleLinePlaceholder = findViewById(R.id.double_line_placeholder);

        crewsSwipeView = findViewById(R.id.horizontal_swipe_stack_view);

        comboCrewInfoView = findViewById(R.id.available_crews_info_view);
        // The crew card and detail view receive this view's CompositeDisposable, so clearing it in
        // releaseViews also clears what they add to it.
        comboCrewInfoView.attachDisposable(disposables);

        infoTextView = findViewById(R.id.info_message);

        orderUpdateProgress = findViewById(R.id.order_update_progress);
        orderUpdateProgress.setVisibility(View.GONE);

        costProgress = findViewById(R.id.cost_load_progress);
        costProgress.setVisibility(View.GONE);
        costTextView = findViewById(R.id.preliminary_cost_value_text_view);
        // INVISIBLE rather than GONE keeps the cost text's space in the layout before a cost is
        // known.
        costTextView.setVisibility(View.INVISIBLE);

        crewsPagerView = findViewById(R.id.available_crews_pager_view);
        crewsPagerView.setListener(this);

        orderDetailView = findViewById(R.id.order_detail_view);
        orderDetailView.setDisposable(disposables);

        trackListView = findViewById(R.id.menu_track_list_view);
        comboAddressesView = findViewById(R.id.suggested_addresses_view);
        crewGroupPagerView = findViewById(R.id.crew_groups_pager_view);

        paymentsView = findViewById(R.id.payments_view);
        paymentsView.setListener(this);
        paymentsView.setViewState(OrderScreenType.ORDER_EDIT);

        bonusView = findViewById(R.id.bonus_view);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.EDIT_ORDER);
        bonusView.setListener(this);

        requirementsView = findViewById(R.id.requirements_view);

        commentView = findViewById(R.id.comment_view);
        phoneView = findViewById(R.id.phone_view);
        preOrderView = findViewById(R.id.pre_order_view);

        transporterView = findViewById(R.id.transporter_view);
        transporterView.setListener(this);

        flightNumberView = findViewById(R.id.flight_number_view);
    }

    /**
     * True when the list for crewSort has at least one crew; an unmatched tab counts as empty.
     */
    private boolean hasCrewsForCurrentTab() {
        OrderListManager listMgr = OrderListManager.getInstance();
        List<AssignedCrew> crewList = null;

        if (crewSort.equals(CrewTab.NEAREST)) {
            crewList = listMgr.getSortedOrders();
        } else if (crewSort.equals(CrewTab.MOST_RATED)) {
            crewList = listMgr.getActiveOrders();
        } else if (crewSort.equals(CrewTab.FAVOURITE)) {
            crewList = listMgr.getFiltered();
        }

        return crewList != null && !crewList.isEmpty();
    }

    /**
     * Callback handed to the host's map address editor. It asks the listener to run
     * finishSwapAnimation after its own animation, makes the track list visible again, hides the
     * suggestion picker and sets the edit to ADDRESSES. finishSwapAnimation reads currentParamEdit
     * when it runs, so with ADDRESSES the track list fades to the detail view and applyEditChanges
     * commits the addresses. Without a listener nothing changes and mapAddressEdit stays set.
     */
    private void finishAddressesEdit() {
        if (listener != null) {
            listener.runAfterAnimation(() -> finishSwapAnimation());
            suggestedPending = false;

            if (comboAddressesView != null) {
                comboAddressesView.onReadyToShow();
                comboAddressesView.setVisibility(View.GONE);
                currentParamEdit = CurrentParamEdit.ADDRESSES;
            }

            if (trackListView != null) {
                trackListView.setVisibility(View.VISIBLE);
                trackListView.onReadyToShow();
            }

            mapAddressEdit = false;
        }
    }

    /**
     * Returns true only for DETAIL and SUGGESTED; null and each of the ten editor edits give
     * false. applyEditChanges uses it to keep edit mode on and install closeTrackEdit as the done
     * handler, which is how the track list stays in edit after the suggestion picker closes.
     */
    private boolean isOtherEditActive() {
        if (currentParamEdit != null) {
            if (currentParamEdit == CurrentParamEdit.ADDRESSES ||
                    currentParamEdit == CurrentParamEdit.CREW_GROUP ||
                    currentParamEdit == CurrentParamEdit.PAYMENTS ||
                    currentParamEdit == CurrentParamEdit.BONUS ||
                    currentParamEdit == CurrentParamEdit.REQUIREMENTS ||
                    currentParamEdit == CurrentParamEdit.COMMENT ||
                    currentParamEdit == CurrentParamEdit.PHONE ||
                    currentParamEdit == CurrentParamEdit.ORDER_TIME ||
                    currentParamEdit == CurrentParamEdit.TRANSPORTER ||
                    currentParamEdit == CurrentParamEdit.FLIGHT_NUMBER) {
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Sent from onTabSelected each time a non-null tab position arrives.
     */
    private void logCrewSwipe() {
        AnalyticsProxy.getInstance().logCustomEvent("on_crew_swipe", new Bundle());
    }

    private void logCrewSelectFromList() {
        AnalyticsProxy.getInstance().logCustomEvent("on_crew_select_from_list", new Bundle());
    }

    /**
     * False without a listener, so payments chosen in the editor are not written to
     * PaymentManager.
     */
    private boolean shouldApplyPayments() {
        if (listener != null) {
            return listener.shouldApplyPayments();
        }

        return false;
    }

    /**
     * Tap on the swipe stack. It acts only when the order is editable by state and canAssignDriver
     * rejects the selected crew; then the order uuid is reset, the crew is stored, the list
     * manager is told to use its cache, the panel is refreshed through onReadyToShow and the host
     * gets onEditDone plus two analytics events.
     */
    private void onSwipePagerClicked(final ViewPager pager) {
        if (crewsSwipeView == null) {
            return;
        }

        AssignedCrew selectedItem = crewsSwipeView.getSelectedItem();

        OrderManager mgr = OrderManager.getInstance();
        OrderListManager listMgr = OrderListManager.getInstance();
        AnalyticsProxy analytics = AnalyticsProxy.getInstance();

        if (selectedItem != null) {
            if (isOrderEditableByState()) {
                if (!mgr.canAssignDriver(selectedItem)) {
                    mgr.resetOrderUuid();
                    mgr.setCrewInfo(selectedItem);
                    listMgr.setFromCache(true);
                    onReadyToShow();
                    if (listener != null) {
                        listener.onEditDone();
                    }
                    analytics.logScreenName("by_crew_info");
                    analytics.logTariffChanged();
                }
            }
        }
    }

    /**
     * Regular weight, the opposite of applyInfoTextStyle, used for the crew list and no-crews
     * messages.
     */
    private void setInfoTextTypeface() {
        infoTextView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    /**
     * fromCallable runs getAutoSearchMessage once per subscription, so each tick's defer produces
     * a new message.
     */
    private Publisher autoSearchMessagePublisher() throws Exception {
        return Flowable.fromCallable(this::getAutoSearchMessage);
    }

    /**
     * Fade end action that commits the edit that was open. Each editor's changes, when its updated
     * order is non-null, become the pending order in OrderManager; the suggestion picker instead
     * hands its addresses back to the track list. The listener is then told whether edit mode
     * stays on, which done handler to use and whether payments were applied, and resetEditState
     * steps currentParamEdit back one level. Without a listener the changes are still stored, but
     * edit mode and currentParamEdit stay as they were.
     */
    private void applyEditChanges() {
        Order2 updatedOrder;

        if (currentParamEdit != null) {
            switch (currentParamEdit) {
                // If OrderManager says the ADDRESSES change field has a requirement selected, the
                // live order is also set auto-accepted and its assigned crews cleared.
                case ADDRESSES:
                    if (trackListView.getUpdatedOrder() != null) {
                        OrderManager.getInstance().setPendingOrder(new Order2(trackListView.getUpdatedOrder()));
                        if (OrderManager.getInstance().isRequirementSelected(Order2.ChangeField.ADDRESSES)) {
                            Order order = OrderManager.getInstance().getCurrentOrder();
                            if (order != null) {
                                order.setAutoAccepted(true);
                                order.setAssignedCrews(null);
                            }
                        }
                    }
                    break;
                case CREW_GROUP:
                    if (crewGroupPagerView.getUpdatedOrder() != null) {
                        updatedOrder = new Order2(crewGroupPagerView.getUpdatedOrder());
                        OrderManager.getInstance().setPendingOrder(updatedOrder);
                    }
                    break;
                // Requirements are synced for the crew type of the edited order, so a changed
                // tariff gets its own requirement list.
                case REQUIREMENTS:
                    if (requirementsView.getUpdatedOrder() != null) {
                        updatedOrder = requirementsView.getUpdatedOrder();
                        OrderManager.getInstance().setPendingOrder(updatedOrder);
                        CrewType crewType = updatedOrder.getCrewType();
                        RequirementsManager.getInstance()
                                .syncRequirements(crewType);
                    }
                    break;
                // The comment and phone editors write the text now in the field into their copy
                // before it becomes the pending order.
                case COMMENT:
                    if (commentView.getUpdatedOrder() != null) {
                        updatedOrder = commentView.getUpdatedOrder();
                        updatedOrder.setComment(commentView.getOrderComment());
                        OrderManager.getInstance().setPendingOrder(updatedOrder);
                    }
                    break;
                case PHONE:
                    if (phoneView.getUpdatedOrder() != null) {
                        updatedOrder = phoneView.getUpdatedOrder();
                        updatedOrder.setPhoneToDial(phoneView.getPhoneNumber());
                        OrderManager.getInstance().setPendingOrder(updatedOrder);
                    }
                    break;
                case ORDER_TIME:
                    if (preOrderView.getUpdatedOrder() != null) {
                        updatedOrder = new Order2(preOrderView.getUpdatedOrder());
                        OrderManager.getInstance().setPendingOrder(updatedOrder);
                    }
                    break;
                // After the suggestion picker, the chosen addresses go back into the track list.
                // The flight number is not applied here; only its own edit commits it.
                case SUGGESTED:
                    if (trackListView != null && comboAddressesView != null) {
                        trackListView.setUpdatedOrder(comboAddressesView.getUpdatedOrder());
                        trackListView.setOrderState(OrderManager.getInstance().getOrderState());
                        trackListView.onReadyToShow();
                    }
                    break;
                case FLIGHT_NUMBER:
                    if (flightNumberView.getUpdatedOrder() != null) {
                        updatedOrder = flightNumberView.getUpdatedOrder();
                        updatedOrder.setFlightNumber(flightNumberView.getNewFlightNumber());
                        OrderManager.getInstance().setPendingOrder(updatedOrder);
                    }
                    break;
                default:
                    break;
            }
        }

        // Runs after the switch and only does anything for SUGGESTED, where it removes the
        // resolved last address from the pending order.
        updateSuggestedOrder();

        // Trace for BONUS: the bonus options are copied into the payment list, edit mode stays on
        // with showPaymentsWithText as the done handler, and resetEditState then turns BONUS into
        // PAYMENTS, so the later done click closes the payment list.
        if (listener != null) {
            if (currentParamEdit == CurrentParamEdit.BONUS) {
                String message = getResources().getString(R.string.fragment_referral_code_checked_button);
                EditablePaymentOptions options = bonusView.getPaymentOptions();
                if (options != null) {
                    paymentsView.setPaymentOptions(options);
                    paymentsView.onReadyToShow();
                }

                listener.setEditMode(true, () -> showPaymentsWithText(message), false,
                        currentParamEdit == CurrentParamEdit.PAYMENTS);
                listener.setPaymentsAndButton(paymentsView.getPaymentOptions(), message);
            } else {
                boolean isPaymentAvailable;
                // Payments are applied to PaymentManager only when the options are available and
                // the listener agrees; after that both payment views drop their options, so the
                // next open starts from defaults or the other view's options.
                if (currentParamEdit == CurrentParamEdit.PAYMENTS) {
                    EditablePaymentOptions options = paymentsView.getPaymentOptions();
                    isPaymentAvailable = PaymentManager.getInstance().isPaymentAvailable(options);

                    if (isPaymentAvailable && shouldApplyPayments()) {
                        if (options != null) {
                            options.distributeRemainingSum();
                        }

                        PaymentManager.getInstance().setOptionsFromCard(options);
                    }

                    bonusView.setPaymentOptions(null);
                    paymentsView.setPaymentOptions(null);
                } else {
                    isPaymentAvailable = false;
                }

                boolean otherEditActive = isOtherEditActive();
                Runnable onDoneClick = null;
                if (isOtherEditActive()) {
                    onDoneClick = () -> closeTrackEdit();
                }

                listener.setEditMode(otherEditActive, onDoneClick, doneButtonClicked || editorDone,
                        isPaymentAvailable && currentParamEdit == CurrentParamEdit.PAYMENTS);
            }

            // The container stays enabled only while the suggestion picker or the bonus editor is
            // the one being closed, because both return to another editor rather than to the
            // detail view.
            listener.setContainerEnabled(currentParamEdit == CurrentParamEdit.SUGGESTED
                    || currentParamEdit == CurrentParamEdit.BONUS);

            // Inside the listener check, so without a listener currentParamEdit is not stepped
            // back.
            resetEditState();
        }
    }

    /**
     * Picks the updatable-order message or the auto search message and appends the zone label from
     * TimeManager, colored by buildColoredText.
     */
    private Spannable getAutoSearchMessage() {
        String zoneLabel = getTimeSuffix();

        Resources resources = getResources();
        int resId = OrderManager.getInstance().isOrderUpdatable() ? R.string.suggested_crew_msg : R.string.order_list_state_auto_search;
        String message = resources.getString(resId);

        return buildColoredText(message, zoneLabel);
    }

    /**
     * Returns the open editor's view only when an edit is set and OrderManager reports the order
     * cancelled; every other case, including DETAIL, returns the detail view. captureEditView and
     * getViewToAlphaAnimation use it.
     */
    @Nullable
    private View getCurrentEditView() {
        if (currentParamEdit != null && OrderManager.getInstance().isOrderCancelled()) {
            switch (currentParamEdit) {
                case ADDRESSES:
                    return trackListView;
                case CREW_GROUP:
                    return crewGroupPagerView;
                case PAYMENTS:
                    return paymentsView;
                case REQUIREMENTS:
                    return requirementsView;
                case COMMENT:
                    return commentView;
                case PHONE:
                    return phoneView;
                case ORDER_TIME:
                    return preOrderView;
                case TRANSPORTER:
                    return transporterView;
                case FLIGHT_NUMBER:
                    return flightNumberView;
                case SUGGESTED:
                    return comboAddressesView;
                case BONUS:
                    return bonusView;
                case DETAIL:
                    return orderDetailView;
                default:
                    break;
            }
        }

        return orderDetailView;
    }

    /**
     * Each fade started by onEditClosed or finishSwapAnimation therefore ends in applyEditChanges.
     */
    private Runnable getFinishClickHandler() {
        return this::applyEditChanges;
    }

    /**
     * Appended to the auto search message; an empty label leaves the message without a colored
     * part.
     */
    private String getTimeSuffix() {
        return TimeManager.getInstance().getZoneLabel();
    }

    /**
     * The view that fades out when the open edit closes. DETAIL and null have none, which makes
     * animateSwap skip the fade and its end action.
     */
    @Nullable
    private View getViewToHide() {
        if (currentParamEdit != null) {
            switch (currentParamEdit) {
                case ADDRESSES:
                    return trackListView;
                case CREW_GROUP:
                    return crewGroupPagerView;
                case PAYMENTS:
                    return paymentsView;
                case REQUIREMENTS:
                    return requirementsView;
                case COMMENT:
                    return commentView;
                case PHONE:
                    return phoneView;
                case ORDER_TIME:
                    return preOrderView;
                case TRANSPORTER:
                    return transporterView;
                case FLIGHT_NUMBER:
                    return flightNumberView;
                case SUGGESTED:
                    return comboAddressesView;
                case BONUS:
                    return bonusView;
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Where a closing edit goes: the suggestion picker returns to the track list, the bonus editor
     * to the payment list, everything else to the detail view. It pairs with getViewToHide and
     * with the steps in resetEditState.
     */
    @Nullable
    private View getViewToShow() {
        if (currentParamEdit != null) {
            switch (currentParamEdit) {
                case ADDRESSES:
                case CREW_GROUP:
                case PAYMENTS:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                case TRANSPORTER:
                case FLIGHT_NUMBER:
                    return orderDetailView;
                case SUGGESTED:
                    return trackListView;
                case BONUS:
                    return paymentsView;
                default:
                    break;
            }
        }

        return orderDetailView;
    }

    /**
     * End action of showPaymentsWithText. When reached through the bonus path, resetEditState has
     * already turned BONUS into PAYMENTS, so the payment branch applies the options with the
     * remaining sum distributed, edit mode ends with isAfterPayments true, and the container is
     * disabled.
     */
    private void applyBonusPaymentText(String message) {
        if (listener != null) {
            if (currentParamEdit == CurrentParamEdit.PAYMENTS) {
                EditablePaymentOptions options = paymentsView.getPaymentOptions();

                if (PaymentManager.getInstance().isPaymentAvailable(options) && shouldApplyPayments()) {
                    if (options != null) {
                        options.distributeRemainingSum();
                    }

                    PaymentManager.getInstance().setOptionsFromCard(options);
                }
            }

            listener.setEditMode(currentParamEdit == CurrentParamEdit.BONUS, null, false,
                    currentParamEdit == CurrentParamEdit.PAYMENTS);
            listener.setContainerEnabled(currentParamEdit == CurrentParamEdit.BONUS);

            listener.setPaymentsAndButton(paymentsView.getPaymentOptions(), message);
        }
    }

    /**
     * Done handler installed by applyEditChanges after the bonus editor closes; it fades the
     * payment list out to the detail view.
     */
    private void showPaymentsWithText(String value) {
        animateSwap(paymentsView, orderDetailView, () -> applyBonusPaymentText(value));
    }

    /**
     * Bold text for the auto search and order crew states. A new order that is not a preorder also
     * gets the taller minimum height used for that message.
     */
    private void applyInfoTextStyle() {
        infoTextView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.isNewNotPreorder()) {
            int height = (int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width);
            infoTextView.setMinHeight(height);
        }
    }

    /**
     * End action of closeTrackEdit. For ADDRESSES the track list's order becomes the pending
     * order; edit mode is then left, and the container is disabled only when the addresses edit is
     * the open one.
     */
    private void navigateToEdit() {
        if (listener != null) {
            if (currentParamEdit == CurrentParamEdit.ADDRESSES) {
                if (trackListView != null && trackListView.getUpdatedOrder() != null) {
                    Order2 updatedOrder = trackListView.getUpdatedOrder();
                    OrderManager.getInstance().setPendingOrder(updatedOrder);
                }
            }

            listener.setEditMode(false, null, doneButtonClicked, false);
            listener.setContainerEnabled(currentParamEdit != CurrentParamEdit.ADDRESSES);
        }
    }

    /**
     * Done handler set by applyEditChanges while isOtherEditActive is true; it fades the track
     * list out to the detail view.
     */
    private void closeTrackEdit() {
        animateSwap(trackListView, orderDetailView, () -> navigateToEdit());
    }

    /**
     * Removes a delayed payments or bonus restore that has not run yet and clears both fields, so
     * setPreviousViewHandler can post a new one.
     */
    private void cancelPreviousViewHandler() {
        if (previousViewHandler != null && previousViewRunnable != null) {
            previousViewHandler.removeCallbacks(previousViewRunnable);
            previousViewHandler = null;
            previousViewRunnable = null;
        }
    }

    /**
     * End action of onTrackClicked. The track list gets a fresh copy of the pending order and the
     * current state, the pending order's payment type value is set to -1 (updateSuggestedOrder and
     * onLastAddressRemoved use that value as an address index), and the host enters edit mode with
     * onEditClosed as the done handler and its panel hidden.
     */
    private void showTrackList() {
        if (listener != null) {
            listener.setPanelState(false, false);
        }

        trackListView.setUpdatedOrder(copyOrder());
        trackListView.setOrderState(OrderManager.getInstance().getOrderState());
        trackListView.onReadyToShow();
        trackListView.setVisibility(View.VISIBLE);

        Order2 order2 = OrderManager.getInstance().getPendingOrder();
        if (order2 != null) {
            order2.setPaymentType(-1);
        }

        if (listener != null) {
            listener.setEditMode(true, this::onEditClosed, doneButtonClicked, false);
            listener.setContainerEnabled(true);

            String message = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentsAndButton(null, message);

            listener.hidePanel();
            listener.setMainContainerDraggingState(false);
        }
    }

    /**
     * End action of showBonusEdit. The bonus view starts from the payment list's current options
     * so an edit in progress carries over, or from PaymentManager's defaults when there are none;
     * the host shows the payment panel and stops dragging.
     */
    private void showBonusView() {
        if (bonusView != null) {
            EditablePaymentOptions options = null;
            if (paymentsView != null) {
                options = paymentsView.getPaymentOptions();
            }

            bonusView.setPaymentOptions(options != null ? options : defaultPaymentOptions());

            bonusView.onReadyToShow();
            bonusView.setAlpha(1);
            bonusView.setVisibility(View.VISIBLE);
        }

        if (paymentsView != null) {
            paymentsView.setUserDataLoadComplete(false);
        }

        if (listener != null) {
            listener.setEditMode(true, this::onEditClosed, doneButtonClicked, false);
            listener.setContainerEnabled(true);
            listener.setDraggable(false);

            String message = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentsAndButton(bonusView.getPaymentOptions(), message);

            listener.hidePanel();
            listener.showPaymentPanel();
        }
    }

    /**
     * Works only while the suggestion picker is the open edit. If the pending order's last address
     * is resolved, the address at the index stored in its payment type value is removed and the
     * track list redrawn; e.g. after onLastAddressRemoved stored index 2, the entry at index 2 is
     * removed.
     */
    private void updateSuggestedOrder() {
        if (currentParamEdit == null || currentParamEdit != CurrentParamEdit.SUGGESTED) {
            return;
        }

        Order2 order = OrderManager.getInstance().getPendingOrder();
        if (order != null) {
            AddressBeforeCreating lastAddress = order.getLastAddress();
            if (lastAddress != null && lastAddress.isResolved()) {
                order.removeAddress(order.getPaymentType());
                trackListView.onReadyToShow();
            }
        }
    }

    /**
     * End action of onPhoneClicked, following the pattern of the show*View methods: load a fresh
     * copy of the pending order, show the editor, and put the host into edit mode with
     * onEditClosed as done handler, container enabled, dragging off and the confirm button text.
     */
    private void showPhoneView() {
        phoneView.setUpdatedOrder(copyOrder());
        phoneView.onReadyToShow();
        phoneView.setVisibility(View.VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::onEditClosed, doneButtonClicked, false);
            listener.setContainerEnabled(true);
            listener.setDraggable(false);

            String message = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentsAndButton(null, message);

            listener.hidePanel();
        }
    }

    /**
     * A tap on the swipe stack goes to onSwipePagerClicked; page and swipe changes arrive through
     * onPageSelected and onSwipeChanged.
     */
    private void setupSwipeListener() {
        crewsSwipeView.setListener(this);
        crewsSwipeView.setOnViewPagerClickListener(pager -> onSwipePagerClicked(pager));
    }

    /**
     * End action of onCommentClicked, same steps as showPhoneView.
     */
    private void showCommentView() {
        commentView.setUpdatedOrder(copyOrder());
        commentView.onReadyToShow();
        commentView.setVisibility(View.VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::onEditClosed, doneButtonClicked, false);
            listener.setContainerEnabled(true);
            listener.setDraggable(false);

            String message = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentsAndButton(null, message);

            listener.hidePanel();
        }
    }

    /**
     * Wraps PaymentManager's options in a new EditablePaymentOptions, so edits in a view do not
     * write into the manager's object; null when the manager has none.
     */
    @Nullable
    private EditablePaymentOptions defaultPaymentOptions() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        return paymentOptions != null ? new EditablePaymentOptions(paymentOptions) : null;
    }

    /**
     * End action of onTariffClicked. Unlike the other editors, dragging stays on, the button uses
     * the group selection text and the host shows its group button; the pager is reloaded and
     * preselects the crew type of the copied order.
     */
    private void showCrewGroupView() {
        Order2 order = copyOrder();
        if (order != null) {
            crewGroupPagerView.setUpdatedOrder(order);
            crewGroupPagerView.setSelectedCrewType(order.getCrewType());
        }

        crewGroupPagerView.reloadAll();
        crewGroupPagerView.onReadyToShow();

        crewGroupPagerView.setVisibility(View.VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::onEditClosed, doneButtonClicked, false);
            listener.setContainerEnabled(true);
            listener.setDraggable(true);

            String message = getResources().getString(R.string.crew_group_list_select_group_button_msg);
            listener.setPaymentsAndButton(null, message);

            listener.showGroupButton();
        }
    }

    /**
     * End action of onFlightNumberClicked, same steps as showPhoneView.
     */
    private void showFlightNumberView() {
        flightNumberView.setUpdatedOrder(copyOrder());
        flightNumberView.onReadyToShow();
        flightNumberView.setVisibility(View.VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::onEditClosed, doneButtonClicked, false);
            listener.setContainerEnabled(true);
            listener.setDraggable(false);

            String message = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentsAndButton(null, message);

            listener.hidePanel();
        }
    }

    /**
     * True when the live order already has an active bid, i.e. a crew shown by showOrderCrew came
     * from the order.
     */
    private boolean isCurrentOrderSelected() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getActiveBid() != null;
    }

    /**
     * End action of onPartnerClicked. Unlike the other editors it receives the live order itself,
     * not a copy of the pending order, and its button uses the app_error_dialog_btn text.
     */
    private void showTransporterView() {
        transporterView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
        transporterView.onReadyToShow();
        transporterView.setVisibility(View.VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::onEditClosed, doneButtonClicked, false);
            listener.setContainerEnabled(true);
            listener.setDraggable(false);

            String message = getResources().getString(R.string.app_error_dialog_btn);
            listener.setPaymentsAndButton(null, message);

            listener.hidePanel();
        }
    }

    /**
     * End action of onPaymentsClicked. The payment list starts from the bonus view's options, or
     * the defaults, so an edit made in the bonus editor carries over; the host shows its payment
     * panel.
     */
    private void showPaymentsView() {
        if (paymentsView != null) {
            paymentsView.setActive(true);

            EditablePaymentOptions options = null;
            if (bonusView != null) {
                options = bonusView.getPaymentOptions();
            }

            paymentsView.setPaymentOptions(options != null ? options : defaultPaymentOptions());

            paymentsView.onReadyToShow();
            paymentsView.setAlpha(1);
            paymentsView.setVisibility(View.VISIBLE);
        }

        if (listener != null) {
            listener.setEditMode(true, this::onEditClosed, doneButtonClicked, false);
            listener.setContainerEnabled(true);
            listener.setDraggable(false);

            String message = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentsAndButton(paymentsView.getPaymentOptions(), message);

            listener.hidePanel();
            listener.showPaymentPanel();
        }
    }

    /**
     * Sets the status line for a created order. Nothing happens when OrderManager allows ordering,
     * the info view is missing, or there is no order and the call is not forced
     * (updateByOrderState forces it). A preorder or inactive draft gets the accepted message with
     * its time, an updatable order gets the auto search text unless the container is expanded, and
     * a new order starts the one-second timer.
     */
    private void setAutoSearchText(boolean isForced) {
        if (OrderManager.getInstance().isOrderAllowed()) {
            return;
        }

        if (infoTextView == null) {
            return;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();

        if (order == null && !isForced) {
            return;
        }

        // Parsed as (order != null && isPreorder) || (draft != null && isInactive).
        if (order != null && order.isPreorder() || draft != null && draft.isInactive()) {
            String text = getContext().getString(R.string.pre_order_accepted_message, DateUtils2.formatOrderTime(order, true));
            infoTextView.setText(text);
            infoTextView.setLines(2);
            infoTextView.setMinHeight((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
        } else {
            // Returns before the visibility line below, so in the expanded container the info text
            // keeps its current visibility.
            if (OrderManager.getInstance().isOrderUpdatable()) {
                if (animatingState != ContainerState.EXPANDED) {
                    showAutoSearchText();
                }

                return;
            }

            // The timer starts only once; later calls skip it while autoSearchTimer is set, and
            // the text shown right away avoids an empty line before the first tick.
            if (autoSearchTimer == null && OrderManager.getInstance().isOrderNew()) {
                infoTextView.setText(getAutoSearchMessage(), TextView.BufferType.SPANNABLE);
                startAutoSearchTimer();
            }

            // Setup status text min height for auto search message
            infoTextView.setPaddingRelative(infoTextView.getCompoundPaddingLeft(), (int) getResources().getDimension(R.dimen.micro_margin),
                    infoTextView.getCompoundPaddingRight(), (int) getResources().getDimension(R.dimen.small_margin));
            infoTextView.setLines(2);
            infoTextView.setMinHeight((int) getResources().getDimension(R.dimen.status_string_min_height));
        }

        infoTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the restore 750 ms after an editor closed without the done button. A restore already
     * pending makes the call do nothing, so only the first one posted is kept until
     * cancelPreviousViewHandler clears them; onEditClosed calls that first. The Handler is created
     * with the calling thread's looper.
     */
    private void setPreviousViewHandler(BaseActivity.ActionCallback prevViewCallback) {
        if (previousViewHandler != null || previousViewRunnable != null) {
            return;
        }

        previousViewHandler = new Handler();
        previousViewRunnable = () -> runPreviousCallback(prevViewCallback);
        previousViewHandler.postDelayed(previousViewRunnable, 750);
    }

    /**
     * End action of onOrderTimeClicked. The pre-order view gets a fresh copy of the pending order,
     * the host enters edit mode with dragging off, and its panel state is set to (false, false).
     */
    private void showTitleIfNeeded() {
        preOrderView.setUpdatedOrder(copyOrder());
        preOrderView.onReadyToShow();
        preOrderView.setVisibility(View.VISIBLE);

        if (listener != null) {
            listener.setEditMode(true, this::onEditClosed, doneButtonClicked, false);
            listener.setContainerEnabled(true);
            listener.setDraggable(false);
            listener.setPanelState(false, false);

            String message = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentsAndButton(null, message);
        }
    }

    // Refreshes the auto search message every second.
    private void startAutoSearchTimer() {
        // The null check keeps a single timer; clearAutoSearchTimer must run before a new one can
        // start.
        if (autoSearchTimer != null) {
            return;
        }

        // The first tick fires at once (zero initial delay). onBackpressureLatest keeps only the
        // newest tick when the main thread lags, the message is built on the thread that emits the
        // ticks, only the result moves to the main thread, and errors go to the debug logger.
        autoSearchTimer = Flowable.interval(0L, 1L, TimeUnit.SECONDS)
                .onBackpressureLatest()
                .flatMap(this::buildTimerTick)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showAutoSearchSpannable, DebugLogger.getInstance()::logException);

        disposables.add(autoSearchTimer);
    }

    /**
     * The tick number is ignored; defer builds a new one-message publisher per tick so the text is
     * recomputed each second.
     */
    private Flowable<Spannable> buildTimerTick(long tick) {
        return Flowable.defer(() -> autoSearchMessagePublisher());
    }

    /**
     * End action of onRequirementsClicked; the view is activated and loaded from a fresh copy of
     * the pending order.
     */
    private void showRequirementsView() {
        requirementsView.setUpdatedOrder(copyOrder());
        requirementsView.setVisibility(View.VISIBLE);

        requirementsView.setActive(true);
        requirementsView.onReadyToShow();

        if (listener != null) {
            listener.setEditMode(true, this::onEditClosed, doneButtonClicked, false);
            listener.setContainerEnabled(true);
            listener.setDraggable(false);

            String message = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentsAndButton(null, message);
        }
    }

    /**
     * Debug text only; describeSize lets a null list be logged.
     */
    private String formatCrewTitle(AssignedCrew selectedCrew, List<AssignedCrew> crewList) {
        return String.format(CREW_LIST_INFO_FORMAT, crewSort, selectedCrew, DebugLogger.getInstance().describeSize(crewList));
    }

    /**
     * End action of showSuggestedEdit. The detail view and track list are hidden, the picker gets
     * the track list's order, and edit mode is reported off while onEditClosed stays the done
     * handler and the host's order panel is hidden.
     */
    private void showSuggestedView() {
        orderDetailView.setVisibility(View.GONE);
        trackListView.setVisibility(View.GONE);
        trackListView.onReadyToShow();

        comboAddressesView.setUpdatedOrder(trackListView.getUpdatedOrder());
        comboAddressesView.onReadyToShow();
        comboAddressesView.setVisibility(View.VISIBLE);

        if (listener != null) {
            listener.setEditMode(false, this::onEditClosed, doneButtonClicked, false);
            listener.setContainerEnabled(true);
            listener.hideOrderPanel();

            String message = getResources().getString(R.string.fragment_referral_code_checked_button);
            listener.setPaymentsAndButton(null, message);
        }
    }

    /**
     * Cross-fade of 150 ms: the first view fades out and is then hidden with its alpha restored,
     * the second is made visible at alpha 0 and fades in, and the callback runs when the fade-in
     * ends. If either view is null nothing happens, including the callback.
     */
    private void animateSwap(@Nullable final View view, @Nullable View view2, Runnable callback) {
        if (view == null || view2 == null) {
            return;
        }

        view.animate().alpha(0).setInterpolator(new AccelerateInterpolator()).setDuration(150).withEndAction(() -> hideAndResetAlpha(view)).start();
        view2.setAlpha(0);
        view2.setVisibility(View.VISIBLE);
        view2.animate().alpha(1).setInterpolator(new AccelerateInterpolator()).setDuration(150).withEndAction(callback).start();
    }

    /**
     * Colors only the suffix. Example: a 20-character message and a 5-character suffix give a
     * 25-character text with the color span on indices 20 to 25. An empty message or suffix
     * returns the message alone, dropping a non-empty suffix.
     */
    private Spannable buildColoredText(String message, String suffix) {
        if (message.isEmpty() || suffix.isEmpty()) {
            return new SpannableString(message);
        }

        String fullText = message + suffix;
        Spannable spannable = new SpannableString(fullText);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.order_history_text_color)),
                fullText.length() - suffix.length(), fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * Delayed restore after the payment list closed without done: the list is deactivated and
     * reloaded from PaymentManager's defaults, dropping unsaved choices.
     */
    private void resetPaymentsView() {
        if (paymentsView != null) {
            paymentsView.setActive(false);
            paymentsView.setPaymentOptions(defaultPaymentOptions());
            paymentsView.onReadyToShow();
        }
    }

    /**
     * Steps back one level after applyEditChanges: editors go to DETAIL, SUGGESTED to ADDRESSES
     * (the track list is still open) and BONUS to PAYMENTS (the payment list is still open). Null
     * also becomes DETAIL, DETAIL stays as it is.
     */
    private void resetEditState() {
        if (currentParamEdit != null) {
            switch (currentParamEdit) {
                case ADDRESSES:
                case CREW_GROUP:
                case PAYMENTS:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                case TRANSPORTER:
                case FLIGHT_NUMBER:
                    currentParamEdit = CurrentParamEdit.DETAIL;
                    break;
                case SUGGESTED:
                    currentParamEdit = CurrentParamEdit.ADDRESSES;
                    break;
                case BONUS:
                    currentParamEdit = CurrentParamEdit.PAYMENTS;
                    break;
                default:
                    break;
            }
        } else {
            currentParamEdit = CurrentParamEdit.DETAIL;
        }
    }

    /**
     * Delayed restore after the bonus editor closed without done: the bonus view reloads the
     * payment list's options, or the defaults.
     */
    private void updateBonusPayments() {
        if (bonusView != null) {
            EditablePaymentOptions options = null;

            if (paymentsView != null) {
                options = paymentsView.getPaymentOptions();
            }

            bonusView.setPaymentOptions(options != null ? options : defaultPaymentOptions());
            bonusView.onReadyToShow();
        }
    }

    /**
     * Called from onEditorDone before onEditClosed. The pending order gets the saved number when
     * the field is null or equal to it, otherwise the typed number; with the PHONE edit open,
     * onEditClosed then checks and sets the number again.
     */
    private void syncPhoneNumber() {
        if (phoneView == null) {
            return;
        }

        String localPhone = phoneView.getPhoneNumber();
        String savedPhone = AuthManager.getInstance().getPhoneNumber();

        Order2 updatedOrder = OrderManager.getInstance().getPendingOrder();

        if (updatedOrder != null) {
            if (localPhone == null || localPhone.equals(savedPhone)) {
                updatedOrder.setPhoneToDial(savedPhone);
            } else {
                updatedOrder.setPhoneToDial(localPhone);
            }
        }
    }

    /**
     * Closes the open edit with the same fade and commit as onEditClosed, without its per-editor
     * handling.
     */
    private void finishSwapAnimation() {
        View viewToHideFirst = getViewToHide();
        View viewToShow = getViewToShow();
        Runnable finishClickHandler = getFinishClickHandler();
        animateSwap(viewToHideFirst, viewToShow, finishClickHandler);
    }

    /**
     * Applies the container state: EXPANDED shows the pager list, COLLAPSED only the info text,
     * SELECTION the swipe stack when saved addresses exist and the info text otherwise, STATUS the
     * crew card. Only the first three hide the placeholders; STATUS, SELECTION without saved
     * addresses and a null state return early.
     */
    private void updateVisibilityForMode() {
        if (animatingState == ContainerState.EXPANDED) {
            crewsPagerView.setVisibility(View.VISIBLE);
            crewsSwipeView.setVisibility(View.GONE);
            comboCrewInfoView.setVisibility(View.GONE);
            infoTextView.setVisibility(View.GONE);
        } else if (animatingState == ContainerState.COLLAPSED) {
            crewsPagerView.setVisibility(View.GONE);
            crewsSwipeView.setVisibility(View.GONE);
            comboCrewInfoView.setVisibility(View.GONE);
            infoTextView.setVisibility(View.VISIBLE);
        } else if (animatingState == ContainerState.SELECTION) {
            if (!OrderManager.getInstance().hasSavedAddresses()) {
                comboCrewInfoView.setVisibility(View.GONE);
                crewsPagerView.setVisibility(View.GONE);
                crewsSwipeView.setVisibility(View.GONE);
                infoTextView.setVisibility(View.VISIBLE);
                return;
            }

            crewsPagerView.setVisibility(View.GONE);
            crewsSwipeView.setVisibility(View.VISIBLE);
            infoTextView.setVisibility(View.GONE);
            comboCrewInfoView.setVisibility(View.GONE);
        } else {
            if (animatingState == ContainerState.STATUS) {
                crewsPagerView.setVisibility(View.GONE);
                crewsSwipeView.setVisibility(View.GONE);
                infoTextView.setVisibility(View.GONE);
                comboCrewInfoView.setVisibility(View.VISIBLE);
            }
            return;
        }

        hidePlaceholders();
    }

    private void hideInfoText() {
        infoTextView.setVisibility(View.GONE);
    }

    /**
     * Static so the posted runnable holds only the callback; a null callback is skipped.
     */
    private static void runPreviousCallback(BaseActivity.ActionCallback prevViewCallback) {
        if (prevViewCallback != null) {
            prevViewCallback.execute();
        }
    }

    private void hideSwipeAndPager() {
        crewsPagerView.setVisibility(View.GONE);
        crewsSwipeView.setVisibility(View.GONE);
    }

    /**
     * Handles a tab change: the position sets crewSort (an unknown position keeps the old tab),
     * the crew info is cleared unless the order is sharable, the user choice is forgotten so
     * updateCrewList selects the first crew again, and the info text switches between the
     * open-list hint and the no-crews message.
     */
    @Override
    public void onTabSelected(Integer position) {
        if (position != null) {
            if (position.equals(TAB_NEAREST)) {
                crewSort = CrewTab.NEAREST;
            } else if (position.equals(TAB_MOST_RATED)) {
                crewSort = CrewTab.MOST_RATED;
            } else if (position.equals(TAB_FAVOURITE)) {
                crewSort = CrewTab.FAVOURITE;
            }

            // Clearing the crew info before updateByOrderState lets the list of the new tab supply
            // the selection.
            if (!OrderManager.getInstance().isOrderSharable()) {
                OrderManager.getInstance().setCrewInfo(null);
            }

            listItemSelected = false;

            updateByOrderState();

            if (listener != null) {
                listener.setCrewTab(crewSort);
            }

            if (hasCrewsForCurrentTab()) {
                infoTextView.setText(R.string.select_crew_open_list);
                infoTextView.setMinHeight((int) getResources().getDimension(R.dimen.status_string_min_height));
            } else {
                infoTextView.setText(R.string.available_crews_no_available_crews);
                infoTextView.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
            }

            logCrewSwipe();
        }
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Opens the map address editor from the suggestion picker. The edit becomes SUGGESTED and
     * finishAddressesEdit is the callback for when the map editor finishes; without a listener or
     * picker nothing changes.
     */
    @Override
    public void onReturnToTrack() {
        if (listener != null && comboAddressesView != null) {
            currentParamEdit = CurrentParamEdit.SUGGESTED;
            suggestedPending = true;
            listener.showAddressEdit(pinType, comboAddressesView.getUpdatedOrder(), () -> finishAddressesEdit());
            mapAddressEdit = true;
        }
    }

    public void refreshComboCrewInfo() {
        comboCrewInfoView.onReadyToShow();
    }

    /**
     * The track list is redrawn and then the open edit is closed as if the user pressed done.
     */
    @Override
    public void onAddressSelected() {
        if (trackListView != null) {
            trackListView.onReadyToShow();
        }

        onEditClosed();
    }

    /**
     * INVISIBLE keeps the space of the swipe stack and pager so the container height does not
     * change, while the detail and editors are removed from layout.
     */
    public void hideAllContent() {
        hideDetailAndEdit();
        crewsSwipeView.setVisibility(View.INVISIBLE);
        crewsPagerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Swaps the crew lists for the crew card. The open edit is dropped when there is no current
     * order or markCrewReset set its flag.
     */
    public void showEditOverlay() {
        if (listener != null) {
            crewsSwipeView.setVisibility(View.GONE);
            crewsPagerView.setVisibility(View.GONE);
            comboCrewInfoView.setVisibility(View.VISIBLE);
            comboCrewInfoView.onReadyToShow();

            if (listener != null && (OrderManager.getInstance().getCurrentOrder() == null || resetEditOnCrewInfo)) {
                resetEditOnCrewInfo = false;
                currentParamEdit = null;
            }
        }
    }

    @Override
    public void onOrderFilled() {

    }

    /**
     * Order matters: the layout is inflated, views are bound, then the detail view, container
     * state, swipe listener and editors are set up; each setup method uses fields set by
     * bindViews.
     */
    public void inflateLayoutAndBind() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_content_view, this, true);

        bindViews();
        setupOrderDetailView();
        initAnimatingState();
        setupSwipeListener();
        setupTrackListView();
        setupComboAddressesView();
        setupCrewGroupView();
        setupRequirementsView();
        setupCommentView();
        setupPhoneView();
        setupPreOrderView();
    }

    /**
     * Only while the payment list is the visible open editor; it reloads the list and marks user
     * data as loaded.
     */
    public void refreshPaymentsIfVisible() {
        if (paymentsView != null && paymentsView.getVisibility() == View.VISIBLE && currentParamEdit == CurrentParamEdit.PAYMENTS) {
            paymentsView.refreshAfterSync();
            paymentsView.setUserDataLoadComplete(true);
        }
    }

    /**
     * Main refresh. It first applies updateByOrderState, shows the info text for an editable order
     * without saved addresses, and redraws the detail view. An open SUGGESTED edit closes when the
     * track list still thinks the order is new but the manager says it is not; TRANSPORTER reloads
     * from the live order. Crew selection then refreshes the lists and shows the open-list or
     * no-crews text, other live states hide the detail when nothing is open, and cancelled or auto
     * search orders close editors invalidated by the order state.
     */
    @Override
    public void onReadyToShow() {
        updateByOrderState();
        OrderManager mgr = OrderManager.getInstance();

        if (!mgr.hasSavedAddresses() && isOrderEditableByState()) {
            showInfoText();
            hidePlaceholders();
        }

        orderDetailView.onReadyToShow();

        if (currentParamEdit == CurrentParamEdit.SUGGESTED) {
            if (trackListView != null && trackListView.getOrderState() != null && trackListView.getOrderState().equals("new")
                    && mgr.getOrderState() != null && !mgr.getOrderState().equals("new")) {
                onEditClosed();
            }
        } else if (currentParamEdit == CurrentParamEdit.TRANSPORTER) {
            if (transporterView != null) {
                transporterView.setCreatedOrder(mgr.getCurrentOrder());
                transporterView.onReadyToShow();
            }
        }

        // The code below this block runs only for a cancelled order or the auto search state.
        if (!mgr.isOrderCancelled() && orderState != OrderState.ORDER_AUTO_SEARCH) {
            if (orderState == OrderState.SELECTING_AVAILABLE_CREW) {
                if (crewsPagerView != null) {
                    crewsPagerView.onReadyToShow();
                }
                if (crewsSwipeView != null) {
                    crewsSwipeView.onReadyToShow();
                }

                // With crews on the tab the collapsed container shows the open-list hint; without
                // crews the no-crews text appears unless the pager list is already visible.
                if (hasCrewsForCurrentTab()) {
                    if (animatingState == ContainerState.COLLAPSED) {
                        showOpenListText();
                    }
                    return;
                }

                if (crewsPagerView.getVisibility() != View.VISIBLE) {
                    showNoCrewsOrList();
                }
                return;
            }

            // Details the user has opened (to edit the live order) stay as its state updates.
            if (currentParamEdit == null) {
                hideDetailAndEdit();
            }
            return;
        }

        // Cancelled or auto search path: the swipe stack is hidden, editors the new order state
        // invalidates are closed, and the host's bottom area is shown.
        crewsSwipeView.setVisibility(View.GONE);
        closeEditOnStateChange();
        setListenerBusy(true);

        if (animatingState == ContainerState.SELECTION) {
            hideEditView();
        }

        // The searching text is set only while no driver info is stored; the false argument keeps
        // it off when there is no current order.
        if (mgr.getDriverInfo() == null) {
            setAutoSearchText(false);
        }
    }

    /**
     * The first branch picks the card or the info text. The block right after it then hides the
     * crew lists, the detail view and every edit view. The open edit is also cleared.
     */
    public void showCrewInfoState() {
        if (hasSelectableCrews()) {
            comboCrewInfoView.setVisibility(View.VISIBLE);
            comboCrewInfoView.setAlpha(1f);
            infoTextView.setVisibility(View.GONE);
        } else {
            comboCrewInfoView.setVisibility(View.GONE);
            infoTextView.setVisibility(View.VISIBLE);
            infoTextView.setAlpha(1f);

            // Without selectable crews the info text gets the auto search text for a new order, or
            // the open-list hint for driver_refused when the tab has crews; other states keep the
            // current text.
            String state = OrderManager.getInstance().getOrderState();
            if (state != null) {
                if (state.equals("new")) {
                    setAutoSearchText(false);
                } else if (state.equals("driver_refused") && hasCrewsForCurrentTab()) {
                    showOpenListText();
                }
            }
        }

        crewsPagerView.setVisibility(View.GONE);
        crewsSwipeView.setVisibility(View.GONE);
        orderDetailView.setVisibility(View.GONE);
        trackListView.setVisibility(View.GONE);
        comboAddressesView.setVisibility(View.GONE);
        crewGroupPagerView.setVisibility(View.GONE);
        paymentsView.setVisibility(View.GONE);
        bonusView.setVisibility(View.GONE);
        requirementsView.setVisibility(View.GONE);
        commentView.setVisibility(View.GONE);
        phoneView.setVisibility(View.GONE);
        preOrderView.setVisibility(View.GONE);
        transporterView.setVisibility(View.GONE);
        flightNumberView.setVisibility(View.GONE);

        restoredEditView = null;
        currentParamEdit = null;
    }

    /**
     * The editors read this; a busy listener turns them read-only, no listener leaves them
     * editable.
     */
    @Override
    public boolean isReadOnly() {
        return listener != null && listener.isBusy();
    }

    /**
     * Updates only the phone editor's own copy; the pending order is written when the edit is
     * closed.
     */
    public void updatePhoneNumber(String phoneNumber) {
        if (phoneView != null) {
            Order2 order = phoneView.getUpdatedOrder();
            if (order != null) {
                order.setPhoneToDial(phoneNumber);
            }

            phoneView.setUpdatedOrder(order);
            phoneView.onReadyToShow();
        }
    }

    /**
     * Only during crew selection of an order that is not cancelled. The pager fades to full alpha
     * over 100 ms and the alpha of the info text and swipe stack is reset to 1 so showing them
     * later is not faded.
     */
    public void showCrewList() {
        if (!OrderManager.getInstance().isOrderCancelled() && orderState == OrderState.SELECTING_AVAILABLE_CREW) {
            infoTextView.setVisibility(View.GONE);
            comboCrewInfoView.setVisibility(View.GONE);
            crewsSwipeView.setVisibility(View.GONE);
            crewsPagerView.setVisibility(View.VISIBLE);
            crewsPagerView.animate().alpha(1).setDuration(100).start();
            infoTextView.setAlpha(1f);
            crewsSwipeView.setAlpha(1f);
        }
    }

    /**
     * Reopens the address picker in DEPARTURE mode when OrderManager reports the order cancelled.
     */
    @Override
    public void onOrderUpdated() {
        if (addressEditEnabled && OrderManager.getInstance().isOrderCancelled()) {
            pinType = PinType.DEPARTURE;
            if (comboAddressesView != null) {
                comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
            }
            showSuggestedEdit();
        }
    }

    /**
     * Opens the bonus editor from the payment list: the payment list fades out, the bonus view
     * fades in, and showBonusView runs at the end. Blocked while an order update is in progress.
     */
    public void showBonusEdit() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfoView.setVisibility(View.INVISIBLE);
        crewsSwipeView.setVisibility(View.INVISIBLE);
        currentParamEdit = CurrentParamEdit.BONUS;
        infoTextView.setVisibility(View.GONE);
        paymentsView.setUserDataLoadComplete(false);

        animateSwap(paymentsView, bonusView, () -> showBonusView());
    }

    /**
     * Switches from the track list to the address picker, with showSuggestedView as the end
     * action. The picker's display type must already be set by the caller.
     */
    public void showSuggestedEdit() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfoView.setVisibility(View.INVISIBLE);
        crewsSwipeView.setVisibility(View.INVISIBLE);
        currentParamEdit = CurrentParamEdit.SUGGESTED;
        paymentsView.setActive(false);

        animateSwap(trackListView, comboAddressesView, () -> showSuggestedView());
    }

    /**
     * Open pattern shared by the editor click handlers: refused while an order update is in
     * progress, the crew card and swipe stack made INVISIBLE, currentParamEdit set before the fade
     * so the close path knows what is open, the payment list deactivated, then the detail view
     * cross-fades to the editor and its show method runs.
     */
    @Override
    public void onTrackClicked() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfoView.setVisibility(View.INVISIBLE);
        crewsSwipeView.setVisibility(View.INVISIBLE);
        currentParamEdit = CurrentParamEdit.ADDRESSES;
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        paymentsView.setActive(false);

        animateSwap(orderDetailView, trackListView, () -> showTrackList());
    }

    /**
     * Closes the open editor. A map address edit is finished instead. Otherwise any pending
     * delayed restore is cancelled, the keyboard is hidden and a per-editor step updates the
     * pending order; an unknown non-empty phone opens a dialog and returns without closing. Then
     * the editor fades to getViewToShow, with applyEditChanges at the end, and the host panels are
     * adjusted. The done flag is cleared last, so the per-editor steps see the value from before
     * the call.
     */
    public void onEditClosed() {
        if (mapAddressEdit && listener != null) {
            finishAddressesEdit();
            return;
        }

        cancelPreviousViewHandler();
        hideEditView();

        Order2 updatedOrder = OrderManager.getInstance().getPendingOrder();

        // With the done button the crew group pager confirms its selection; closing another way
        // leaves the selection unconfirmed.
        if (listener != null && currentParamEdit == CurrentParamEdit.CREW_GROUP) {
            listener.setDraggable(false);

            if (doneButtonClicked) {
                if (crewGroupPagerView != null) {
                    crewGroupPagerView.confirmSelection();
                }
            }

            if (OrderManager.getInstance().isOrderUpdatable()) {
                showAutoSearchText();
            }
        } else if (currentParamEdit == CurrentParamEdit.PHONE) {
            final String phone = phoneView.getPhoneNumber();

            // An unknown non-empty number stops the close here, so the editor stays open until the
            // dialog's buttons decide; the dialog appears only when the context is an
            // AppCompatActivity.
            if (phone != null && !phone.isEmpty() && !AuthManager.getInstance().isKnownPhone(phone)) {
                if (getContext() instanceof AppCompatActivity) {
                    AppCompatActivity activity = (AppCompatActivity) getContext();
                    new AppDialogFragment.Builder(activity)
                            .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                            .setMessageRes(R.string.phone_to_dial_dialog_error)
                            .setFirstButton(R.string.phone_to_dial_dialog_error_positive_btn, this::onPhoneErrorConfirmed)
                            .setSecondButton(R.string.app_cancel, this::resetPhoneToDefault)
                            .setCancelable(false)
                            .show(AppDialogFragment.Builder.randomTag());
                }

                return;
            }

            // An empty field falls back to the saved account number, e.g. clearing the field and
            // pressing done dials the account's own phone.
            if (phone != null && !phone.isEmpty()) {
                if (updatedOrder != null) {
                    updatedOrder.setPhoneToDial(phone);
                }
            } else {
                if (updatedOrder != null) {
                    String savedPhone = AuthManager.getInstance().getPhoneNumber();
                    updatedOrder.setPhoneToDial(savedPhone);
                }
            }

            if (OrderManager.getInstance().isOrderUpdatable()) {
                showAutoSearchText();
            }
        } else if (currentParamEdit == CurrentParamEdit.REQUIREMENTS) {
            costTextView.setVisibility(View.INVISIBLE);
            costProgress.setVisibility(View.GONE);

            if (OrderManager.getInstance().isOrderUpdatable()) {
                showAutoSearchText();
            }
        } else if (currentParamEdit == CurrentParamEdit.COMMENT) {
            String comment = commentView.getOrderComment();
            if (updatedOrder != null) {
                updatedOrder.setComment(comment);
            }

            if (OrderManager.getInstance().isOrderUpdatable()) {
                showAutoSearchText();
            }
        } else if (currentParamEdit == CurrentParamEdit.SUGGESTED) {
            if (updatedOrder != null) {
                updatedOrder.setPaymentType(-1);
            }

            if (listener != null) {
                listener.setMainContainerDraggingState(false);
                hideEditView();
            }
        } else if (currentParamEdit == CurrentParamEdit.ADDRESSES) {
            if (OrderManager.getInstance().isOrderUpdatable()) {
                showAutoSearchText();
            }
        } else if (currentParamEdit == CurrentParamEdit.PAYMENTS) {
            if (OrderManager.getInstance().isOrderUpdatable()) {
                showAutoSearchText();
            }

            if (paymentsView != null) {
                paymentsView.setActive(false);
            }
        } else if (currentParamEdit == CurrentParamEdit.BONUS) {
            if (bonusView != null && paymentsView != null) {
                bonusView.onAmountEdit();
                bonusView.setCardMode();

                EditablePaymentOptions options = bonusView.getPaymentOptions();
                if (options != null) {
                    paymentsView.setPaymentOptions(options);
                    paymentsView.onReadyToShow();
                }

                paymentsView.refreshAfterSync();
                paymentsView.setUserDataLoadComplete(true);
            }

            if (OrderManager.getInstance().isOrderUpdatable()) {
                showAutoSearchText();
            }

            if (listener != null) {
                listener.showPaymentPanel();
            }
        }

        // The card is made INVISIBLE before the fade so it keeps its space while the editor
        // closes.
        comboCrewInfoView.setVisibility(View.INVISIBLE);
        orderDetailView.onReadyToShow();

        View viewToShow = getViewToShow();
        final View viewToHideFirst = getViewToHide();
        Runnable finishClickHandler = getFinishClickHandler();
        animateSwap(viewToHideFirst, viewToShow, finishClickHandler);

        // Panel adjustments by what is swapped: closing the crew group restores the panel, hides
        // back and deactivates requirements; suggestion picker to track list shows the track
        // panel; closing the track list restores the panel.
        if (viewToShow instanceof OrderDetailView) {
            if (viewToHideFirst instanceof CrewGroupDetailInfoPagerView) {
                if (listener != null) {
                    listener.setPanelState(true, false);
                    listener.setBackVisible(false);
                }

                requirementsView.setActive(false);
                infoTextView.setVisibility(View.GONE);
            }
        } else if (viewToShow instanceof MenuTrackListView && viewToHideFirst instanceof MenuComboAddressesView) {
            if (listener != null) {
                listener.showTrackPanel();
            }
        } else if (viewToHideFirst instanceof MenuTrackListView) {
            if (listener != null) {
                listener.setPanelState(true, false);
            }
        } else if (viewToHideFirst instanceof PaymentOptionsListView) {
            if (!doneButtonClicked) {
                setPreviousViewHandler(this::resetPaymentsView);
            }
        } else if (viewToHideFirst instanceof MenuBonusView && !doneButtonClicked) {
            setPreviousViewHandler(this::updateBonusPayments);
        }

        doneButtonClicked = false;
    }

    /**
     * Opens the map address editor for the current pin type with finishAddressesEdit as its
     * callback, marks the map search as used in the tariff filter and logs two analytics events.
     * Without a listener the edit is still set to SUGGESTED but the map is not opened.
     */
    @Override
    public void onOpenMapRequested() {
        hideEditView();

        currentParamEdit = CurrentParamEdit.SUGGESTED;
        suggestedPending = true;

        if (listener != null) {
            listener.showAddressEdit(pinType, comboAddressesView.getUpdatedOrder(), () -> finishAddressesEdit());

            mapAddressEdit = true;
        }

        TariffFilterManager.getInstance().setMapSearchUsed(true);

        AnalyticsProxy.getInstance().logPriceChecked();
        AnalyticsProxy.getInstance().logCustomEvent("on_map_search_tab_select", new Bundle());
    }

    /**
     * Refreshes the crew area from the live order's state: a new order hides placeholders and sets
     * the auto search text; driver_refused hides placeholders and loads the crew card, shown only
     * when the listener exists and is not busy. Other states change nothing.
     */
    public void updateByCurrentOrderState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String state = order.getState();
            if (state != null) {
                if (!state.equals("new")) {
                    if (state.equals("driver_refused")) {
                        crewsPagerPlaceholder.setVisibility(View.GONE);
                        singleLinePlaceholder.setVisibility(View.GONE);
                        doubleLinePlaceholder.setVisibility(View.GONE);
                        comboCrewInfoView.setContent(order);
                        if (listener != null && !listener.isBusy()) {
                            comboCrewInfoView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    crewsPagerPlaceholder.setVisibility(View.GONE);
                    singleLinePlaceholder.setVisibility(View.GONE);
                    doubleLinePlaceholder.setVisibility(View.GONE);
                    setAutoSearchText(false);
                }
            }
        }
    }

    @Override
    public void onAddressesUpdated() {

    }

    /**
     * Shows only the swipe stack. The pager's alpha is reset to 1 for its next appearance and the
     * remembered editor is forgotten.
     */
    public void showSwipeView() {
        infoTextView.setVisibility(View.GONE);
        comboCrewInfoView.setVisibility(View.GONE);
        crewsPagerView.setVisibility(View.GONE);
        crewsSwipeView.setVisibility(View.VISIBLE);
        crewsPagerView.setAlpha(1f);
        trackListView.setVisibility(View.GONE);
        comboAddressesView.setVisibility(View.GONE);
        crewGroupPagerView.setVisibility(View.GONE);
        paymentsView.setVisibility(View.GONE);
        bonusView.setVisibility(View.GONE);
        requirementsView.setVisibility(View.GONE);
        commentView.setVisibility(View.GONE);
        phoneView.setVisibility(View.GONE);
        preOrderView.setVisibility(View.GONE);
        transporterView.setVisibility(View.GONE);
        flightNumberView.setVisibility(View.GONE);
        restoredEditView = null;
    }

    /**
     * Runs when the last address is removed and OrderManager allows changing the arrival. The
     * picker switches to ARRIVAL, the track list's order loses its arrival address and stores
     * getAddressCount() - 1 in its payment type value, then the picker opens. Example: 3 addresses
     * counted after the arrival is cleared store 2, the last index.
     */
    public void onLastAddressRemoved() {
        if (OrderManager.getInstance().canChangeArrival()) {
            pinType = PinType.ARRIVAL;
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            comboAddressesView.onReadyToShow();
            comboAddressesView.setVisibility(View.VISIBLE);

            if (trackListView != null) {
                Order2 updatedOrder = trackListView.getUpdatedOrder();
                if (updatedOrder != null) {
                    updatedOrder.setArrivalAddress(null);
                    updatedOrder.setPaymentType(updatedOrder.getAddressCount() - 1);
                    trackListView.setUpdatedOrder(updatedOrder);
                    trackListView.setOrderState(OrderManager.getInstance().getOrderState());
                    showSuggestedEdit();
                }
            }
        }
    }

    /**
     * Only with selectable crews: the crew card becomes the single visible item and the payment
     * list is deactivated.
     */
    public void showAssignedCrewInfo() {
        if (hasSelectableCrews()) {
            infoTextView.setVisibility(View.GONE);
            comboCrewInfoView.setVisibility(View.VISIBLE);
            comboCrewInfoView.setAlpha(1f);
            crewsPagerView.setVisibility(View.GONE);
            crewsSwipeView.setVisibility(View.GONE);
            crewsSwipeView.setAlpha(1f);
            crewsPagerView.setAlpha(1f);
            orderDetailView.setVisibility(View.GONE);
            trackListView.setVisibility(View.GONE);
            comboAddressesView.setVisibility(View.GONE);
            crewGroupPagerView.setVisibility(View.GONE);
            requirementsView.setVisibility(View.GONE);
            commentView.setVisibility(View.GONE);
            phoneView.setVisibility(View.GONE);
            preOrderView.setVisibility(View.GONE);
            transporterView.setVisibility(View.GONE);
            flightNumberView.setVisibility(View.GONE);
            bonusView.setVisibility(View.GONE);
            paymentsView.setVisibility(View.GONE);
            paymentsView.setActive(false);
            restoredEditView = null;
        }
    }

    /**
     * Puts back the editor remembered by captureEditView, or the detail view when none was
     * remembered, and hides the others. A restored crew group asks the listener to reset its crew
     * view, and the detail view resets its details and scroll when it is not the restored view.
     * resetEdit forgets the remembered view and sets DETAIL; the auto search text is shown at the
     * end.
     */
    public void restoreEditView(boolean resetEdit) {
        comboCrewInfoView.setVisibility(View.GONE);
        comboCrewInfoView.setAlpha(0f);
        infoTextView.setVisibility(View.GONE);
        infoTextView.setAlpha(0f);
        crewsSwipeView.setVisibility(View.GONE);
        crewsPagerView.setVisibility(View.GONE);

        if (restoredEditView != null) {
            restoredEditView.setVisibility(View.VISIBLE);
            restoredEditView.setAlpha(1f);
        } else {
            orderDetailView.setVisibility(View.VISIBLE);
            orderDetailView.setAlpha(1f);
        }

        if (trackListView != restoredEditView) {
            trackListView.setVisibility(View.GONE);
        }

        if (comboAddressesView != restoredEditView) {
            comboAddressesView.setVisibility(View.GONE);
        }

        if (crewGroupPagerView != restoredEditView) {
            crewGroupPagerView.setVisibility(View.GONE);
        } else {
            if (listener != null) {
                listener.resetCrewView();
            }
        }

        if (requirementsView != restoredEditView) {
            requirementsView.setVisibility(View.GONE);
        }

        if (commentView != restoredEditView) {
            commentView.setVisibility(View.GONE);
        }

        if (phoneView != restoredEditView) {
            phoneView.setVisibility(View.GONE);
        }

        if (preOrderView != restoredEditView) {
            preOrderView.setVisibility(View.GONE);
        }

        if (orderDetailView != restoredEditView) {
            orderDetailView.resetDetails();
            orderDetailView.resetScroll();
        }

        if (transporterView != restoredEditView) {
            transporterView.setVisibility(View.GONE);
        }

        if (flightNumberView != restoredEditView) {
            flightNumberView.setVisibility(View.GONE);
        }

        if (resetEdit) {
            restoredEditView = null;
            currentParamEdit = CurrentParamEdit.DETAIL;
        }

        if (listener != null) {
            listener.setMainContainerDraggingState(true);
        }

        showAutoSearchText();
    }

    public boolean isRequirementsEditing() {
        return currentParamEdit != null && currentParamEdit == CurrentParamEdit.REQUIREMENTS;
    }

    /**
     * During crew selection only; the detail and editors hide, dragging is left unchanged.
     */
    public void hideDetailForCrewSelection() {
        if (orderState == OrderState.SELECTING_AVAILABLE_CREW) {
            orderDetailView.setVisibility(View.GONE);
            hideEditViews();
        }
    }

    /**
     * Opens the pre-order time editor with the pattern described at onTrackClicked.
     */
    @Override
    public void onOrderTimeClicked() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfoView.setVisibility(View.INVISIBLE);
        crewsSwipeView.setVisibility(View.INVISIBLE);
        currentParamEdit = CurrentParamEdit.ORDER_TIME;
        paymentsView.setActive(false);

        animateSwap(orderDetailView, preOrderView, () -> showTitleIfNeeded());
    }

    /**
     * Also hides the bonus view so the payment list is the single payment editor on screen.
     */
    public void onPaymentsClicked() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfoView.setVisibility(View.INVISIBLE);
        crewsSwipeView.setVisibility(View.INVISIBLE);
        currentParamEdit = CurrentParamEdit.PAYMENTS;
        infoTextView.setVisibility(View.GONE);
        paymentsView.setUserDataLoadComplete(false);
        bonusView.setVisibility(View.GONE);

        animateSwap(orderDetailView, paymentsView, () -> showPaymentsView());
    }

    /**
     * Second button of the unknown phone dialog: the pending order gets the saved number, the
     * editor reloads, and onEditClosed runs the close again.
     */
    public void resetPhoneToDefault() {
        String savedPhone = AuthManager.getInstance().getPhoneNumber();
        Order2 updatedOrder = OrderManager.getInstance().getPendingOrder();
        if (updatedOrder != null) {
            updatedOrder.setPhoneToDial(savedPhone);
        }

        phoneView.reloadData();
        onEditClosed();
    }

    public boolean isSuggestedPending() {
        return suggestedPending;
    }

    /**
     * First button of the unknown phone dialog. It does nothing here; onEditClosed returned before
     * its fade, so the phone editor is still shown.
     */
    public void onPhoneErrorConfirmed() { }

    @Override
    public void onDownloadRequested() {
        if (listener != null) {
            listener.requestTransporterDownload();
        }
    }

    /**
     * Opens the flight number editor with the pattern described at onTrackClicked.
     */
    @Override
    public void onFlightNumberClicked() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfoView.setVisibility(View.INVISIBLE);
        crewsSwipeView.setVisibility(View.INVISIBLE);
        currentParamEdit = CurrentParamEdit.FLIGHT_NUMBER;
        paymentsView.setActive(false);

        animateSwap(orderDetailView, flightNumberView, () -> showFlightNumberView());
    }

    /**
     * The crew card owns the download state; getItemHeightForAnimation adds the driver photo
     * height while it is in progress.
     */
    public boolean hasDownloadPending() {
        return comboCrewInfoView.isDownloadInProgress();
    }

    public void refreshDetailAndRequirements() {
        if (orderDetailView != null) {
            orderDetailView.onReadyToShow();
        }

        if (requirementsView != null) {
            requirementsView.onReadyToShow();
        }
    }

    /**
     * Marks a user choice so updateCrewList keeps it, then stores the crew shown in the swipe
     * stack and notifies the host.
     */
    @Override
    public void onPageSelected() {
        listItemSelected = true;

        if (crewsSwipeView != null) {
            AssignedCrew selectedItem = crewsSwipeView.getSelectedItem();
            if (selectedItem != null) {
                OrderManager.getInstance().setCrewInfo(selectedItem);

                if (listener != null) {
                    listener.notifyCrewSelected();
                }
            }
        }
    }

    /**
     * Any state other than GONE, including INVISIBLE, counts as visible.
     */
    public boolean isProgressVisible() {
        return orderUpdateProgress.getVisibility() != View.GONE;
    }

    /** Shows or hides the order update progress, as the screen starts or ends a request. */
    public void setProgressVisible(boolean visible) {
        if (orderUpdateProgress != null) {
            orderUpdateProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides the host panel and opens the bonus editor from the payment list.
     */
    @Override
    public void onBonusClicked() {
        if (listener != null) {
            listener.hidePanel();
        }

        showBonusEdit();
    }

    /**
     * Opens the picker in STOP mode with the ARRIVAL pin when OrderManager reports the order
     * cancelled.
     */
    @Override
    public void onAddressAdded() {
        if (OrderManager.getInstance().isOrderCancelled()) {
            pinType = PinType.ARRIVAL;
            if (comboAddressesView != null) {
                comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
            }
            showSuggestedEdit();
        }
    }

    /**
     * Each view gets its own instance because defaultPaymentOptions wraps the manager's options
     * anew on each call.
     */
    public void resetPaymentOptions() {
        if (paymentsView != null) {
            paymentsView.setPaymentOptions(defaultPaymentOptions());
            paymentsView.onReadyToShow();
        }

        if (bonusView != null) {
            bonusView.setPaymentOptions(defaultPaymentOptions());
            bonusView.onReadyToShow();
        }
    }

    public boolean isSuggestedEdit() {
        return currentParamEdit != null && currentParamEdit == CurrentParamEdit.SUGGESTED;
    }

    /**
     * Reloads each editor from a fresh copy of the pending order, so each view edits its own
     * Order2 built by the copy constructor. Requirements for the old crew type are cleared first,
     * and the payment views return to PaymentManager's defaults.
     */
    public void refreshEditViews() {
        if (orderDetailView != null) {
            orderDetailView.onReadyToShow();
        }

        if (comboAddressesView != null) {
            comboAddressesView.setUpdatedOrder(copyOrder());
            comboAddressesView.onReadyToShow();
        }

        if (trackListView != null) {
            trackListView.setUpdatedOrder(copyOrder());
            trackListView.onReadyToShow();
        }

        if (crewGroupPagerView != null) {
            crewGroupPagerView.setUpdatedOrder(copyOrder());
            crewGroupPagerView.onReadyToShow();
        }

        if (requirementsView != null) {
            Order2 order = requirementsView.getUpdatedOrder();
            if (order != null) {
                CrewType crewType = order.getCrewType();
                RequirementsManager.getInstance().clearCrewRequirements(crewType);

                requirementsView.setUpdatedOrder(copyOrder());
                requirementsView.onReadyToShow();
            }
        }

        if (commentView != null) {
            commentView.setUpdatedOrder(copyOrder());
            commentView.onReadyToShow();
        }

        if (phoneView != null) {
            phoneView.setUpdatedOrder(copyOrder());
            phoneView.onReadyToShow();
        }

        if (preOrderView != null) {
            preOrderView.setUpdatedOrder(copyOrder());
            preOrderView.onReadyToShow();
        }

        if (bonusView != null) {
            bonusView.setPaymentOptions(defaultPaymentOptions());
        }

        if (paymentsView != null) {
            paymentsView.setPaymentOptions(defaultPaymentOptions());
        }
    }

    public boolean isCommentEdit() {
        return currentParamEdit != null && currentParamEdit == CurrentParamEdit.COMMENT;
    }

    /**
     * Remembers the editor for restoreEditView while an edit other than DETAIL is open; see
     * getCurrentEditView for which view that is.
     */
    public void captureEditView() {
        if (isEditActive()) {
            restoredEditView = getCurrentEditView();
        }
    }

    public boolean isCrewGroupEdit() {
        return currentParamEdit != null && currentParamEdit == CurrentParamEdit.CREW_GROUP;
    }

    /**
     * True when OrderManager has a draft whose payment type is set; showCrewInfoState,
     * showAssignedCrewInfo and updateCrewList use it.
     */
    public boolean hasSelectableCrews() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();

        return orderDraft != null && orderDraft.getPaymentType() != null;
    }

    public boolean isDetailEdit() {
        return currentParamEdit != null && currentParamEdit == CurrentParamEdit.DETAIL;
    }

    /**
     * The next auto search refresh drops the open edit, and the detail view marks the order as
     * new.
     */
    public void showDetailAfterClose() {
        resetEditOnAutoSearch = true;
        orderDetailView.markOrderNew();
    }

    /**
     * Forwards the swipe stack's first and last page flags as the host's panel state.
     */
    @Override
    public void onSwipeChanged(boolean firstPage, boolean lastPage) {
        if (listener != null) {
            listener.setPanelState(firstPage, lastPage);
        }
    }

    /**
     * DETAIL counts as no edit here, unlike isNoEdit, which is true only for null.
     */
    public boolean isEditActive() {
        return currentParamEdit != null && currentParamEdit != CurrentParamEdit.DETAIL;
    }

    /**
     * The next showOrderCrew for an order with a crew clears the open edit.
     */
    public void markOrderChanged() {
        resetEditOnCrewState = true;
    }

    /**
     * A crew chosen in the expanded pager: the choice is kept, the next showOrderCrew drops the
     * open edit, the panel refreshes, the order uuid is reset and the host gets onEditDone.
     */
    @Override
    public void onPagerClicked() {
        resetEditOnCrewState = true;
        listItemSelected = true;
        crewStateShown = true;
        onReadyToShow();
        OrderManager.getInstance().resetOrderUuid();
        if (listener != null) {
            listener.onEditDone();
        }

        logCrewSelectFromList();
    }

    public boolean isPhoneEdit() {
        return currentParamEdit != null && currentParamEdit == CurrentParamEdit.PHONE;
    }

    public void hideCrewViews() {
        crewsSwipeView.setVisibility(View.GONE);
        comboCrewInfoView.setVisibility(View.GONE);
    }

    public boolean isRequirementsEditActive() {
        return currentParamEdit != null && currentParamEdit == CurrentParamEdit.REQUIREMENTS;
    }

    /**
     * The next showEditOverlay or showSwipeCrews drops the open edit.
     */
    public void markCrewReset() {
        resetEditOnCrewInfo = true;
    }

    /**
     * Opens the comment editor with the pattern described at onTrackClicked.
     */
    @Override
    public void onCommentClicked() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfoView.setVisibility(View.INVISIBLE);
        crewsSwipeView.setVisibility(View.INVISIBLE);
        currentParamEdit = CurrentParamEdit.COMMENT;
        paymentsView.setActive(false);

        animateSwap(orderDetailView, commentView, () -> showCommentView());
    }

    public boolean isNoEdit() {
        return currentParamEdit == null;
    }

    /**
     * Changes text, typeface and minimum height only; visibility is left to the caller.
     */
    public void showNoCrewsMessage() {
        if (infoTextView != null) {
            setInfoTextTypeface();
            infoTextView.setText(R.string.available_crews_no_available_crews);
            infoTextView.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
        }
    }

    public void showMessage(String message) {
        if (listener != null) {
            listener.showMessage(message);
        }
    }

    @Override
    public void onCrewGroupSelected(OrderScreenState screenState) {

    }

    /**
     * Detaches listeners from the child views, releases those that hold resources, sets their
     * fields to null, cancels a pending restore and clears the disposables, which also disposes
     * the auto search timer. Most methods here dereference these fields without checks, so this
     * belongs at the end of the view's use.
     */
    public void releaseViews() {
        if (crewsSwipeView != null) {
            crewsSwipeView.release();
            crewsSwipeView.setListener(null);
            crewsSwipeView = null;
        }

        if (crewsPagerView != null) {
            crewsPagerView.release();
            crewsPagerView.setListener(null);
            crewsPagerView = null;
        }

        if (comboCrewInfoView != null) {
            comboCrewInfoView.release();
            comboCrewInfoView = null;
        }

        if (orderDetailView != null) {
            orderDetailView.setListener(null);
            orderDetailView.release();
            orderDetailView = null;
        }

        if (trackListView != null) {
            trackListView.setListener(null);
            trackListView = null;
        }

        if (comboAddressesView != null) {
            comboAddressesView.setListener(null);
            comboAddressesView = null;
        }

        if (crewGroupPagerView != null) {
            crewGroupPagerView.setListener(null);
            crewGroupPagerView = null;
        }

        if (requirementsView != null) {
            requirementsView.setListener(null);
            requirementsView.release();
            requirementsView = null;
        }

        if (commentView != null) {
            commentView.setListener(null);
            commentView = null;
        }

        if (phoneView != null) {
            phoneView.setListener(null);
            phoneView = null;
        }

        if (preOrderView != null) {
            preOrderView.setListener(null);
            preOrderView.release();
            preOrderView = null;
        }

        cancelPreviousViewHandler();
        disposables.clear();
    }

    public void refreshCrewInfo() {
        comboCrewInfoView.refreshState();
    }

    public void onEditorStarted() {

    }

    /**
     * The info text stays visible while the listener is missing or busy; the crew card and both
     * lists are hidden.
     */
    public void showInfoText() {
        if (listener != null && !listener.isBusy()) {
            infoTextView.setVisibility(View.GONE);
        } else {
            infoTextView.setVisibility(View.VISIBLE);
        }

        comboCrewInfoView.setVisibility(View.GONE);
        crewsPagerView.setVisibility(View.GONE);
        crewsSwipeView.setVisibility(View.GONE);
    }

    public void markDepartureFlag() {
        crewStateShown = true;
    }

    public ContainerState getAnimatingState() {
        return animatingState;
    }

    /**
     * Measured height of the info text through AnimationUtils, for the host's container animation.
     */
    public int getInfoTextHeight() {
        return AnimationUtils.getViewHeight(infoTextView);
    }

    /**
     * Measures once and caches. The pager's item height wins when it is positive; if it is zero
     * the crew card's measured height is stored instead. A result of zero is measured again on the
     * next call.
     */
    public int getItemHeight() {
        if (itemHeight == 0) {
            if (crewsPagerView != null) {
                int pagerItemHeight = crewsPagerView.getItemHeight();
                itemHeight = pagerItemHeight;

                if (pagerItemHeight > 0) {
                    return pagerItemHeight;
                }
            }

            if (comboCrewInfoView != null) {
                itemHeight = AnimationUtils.getViewHeight(comboCrewInfoView);
            }
        }

        return itemHeight;
    }

    /**
     * Taller of the crew card's measured height and its inner height; while a download is in
     * progress the driver photo size and two small margins are added. Example: card 120 px, inner
     * 140 px, photo 48 px and 8 px margins give 140 + 48 + 8 + 8 = 204.
     */
    public int getItemHeightForAnimation() {
        int crewInfoViewHeight = AnimationUtils.getViewHeight(comboCrewInfoView);
        int infoTextHeight = comboCrewInfoView.getInnerHeight();

        int selectionHeight = Math.max(crewInfoViewHeight, infoTextHeight);

        if (hasDownloadPending()) {
            int photo = (int) getResources().getDimension(R.dimen.driver_photo_size);
            int margin = (int) getResources().getDimension(R.dimen.small_margin);
            int margin2 = (int) getResources().getDimension(R.dimen.small_margin);
            return selectionHeight + photo + margin + margin2;
        }

        return selectionHeight;
    }

    /**
     * For a driver refusal the swipe stack's height is measured once from a new CrewInfoView and
     * cached on the stack, and returned when the tab has crews; otherwise the info text height is
     * used.
     */
    public int getItemHeightForSelection() {
        if (OrderManager.getInstance().isDriverRefused()) {
            if (crewsSwipeView.getOriginalHeight() == 0) {
                CrewInfoView crewInfoView = new CrewInfoView(getContext());
                int originalHeight = AnimationUtils.getViewHeight(crewInfoView);
                crewsSwipeView.setOriginalHeight(originalHeight);
            }

            if (hasCrewsForCurrentTab()) {
                return crewsSwipeView.getOriginalHeight();
            }
            return AnimationUtils.getViewHeight(infoTextView);
        }

        // Outside a refusal: the crew card's height without its state view.
        return AnimationUtils.getViewHeight(comboCrewInfoView) - AnimationUtils.getViewHeight(comboCrewInfoView.getStateView());
    }

    public int getItemHeightForState() {
        return AnimationUtils.getViewHeight(comboCrewInfoView);
    }

    /**
     * Overrides View.getRootView to return the root_view child bound in bindViews, which is null
     * before binding.
     */
    @Override
    public ViewGroup getRootView() {
        return rootView;
    }

    public View getTextInfoView() {
        return comboCrewInfoView.getStateView();
    }

    /**
     * The view the host fades during a container animation. For driver_refused the visible crew
     * card or swipe stack wins. Otherwise an expanded container gives the open editor when not
     * selecting a crew, or the visible pager or swipe stack; SELECTION gives the swipe stack and
     * COLLAPSED the info text. Null means nothing to fade.
     */
    @Nullable
    public View getViewToAlphaAnimation() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null && order.getState() != null && order.getState().equals("driver_refused")) {
            if (comboCrewInfoView.getVisibility() == View.VISIBLE) {
                return comboCrewInfoView;
            } else if (crewsSwipeView.getVisibility() == View.VISIBLE) {
                return crewsSwipeView;
            }
        }

        if (animatingState == ContainerState.EXPANDED) {
            if (orderState != OrderState.SELECTING_AVAILABLE_CREW) {
                return getCurrentEditView();
            } else {
                if (crewsPagerView.getVisibility() == View.VISIBLE) {
                    return crewsPagerView;
                } else if (crewsSwipeView.getVisibility() == View.VISIBLE) {
                    return crewsSwipeView;
                }
            }
        } else if (animatingState == ContainerState.SELECTION) {
            return crewsSwipeView;
        } else if (animatingState == ContainerState.COLLAPSED) {
            return infoTextView;
        }

        return null;
    }

    /**
     * Zero before binding or after releaseViews.
     */
    public int getCrewInfoHeight() {
        if (comboCrewInfoView != null) {
            return AnimationUtils.getViewHeight(comboCrewInfoView);
        }

        return 0;
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onPreOrderChanged() {
        if (orderDetailView != null) {
            orderDetailView.onReadyToShow();
        }
    }

    public void onBack() {
        if (listener != null) {
            listener.onBack();
        }
    }

    /**
     * Swaps the pager for the swipe stack. The open edit is dropped when there is no current order
     * or markCrewReset set its flag.
     */
    public void showSwipeCrews() {
        if (listener != null) {
            crewsSwipeView.setVisibility(View.VISIBLE);
            crewsPagerView.setVisibility(View.GONE);

            if (listener != null && (OrderManager.getInstance().getCurrentOrder() == null || resetEditOnCrewInfo)) {
                resetEditOnCrewInfo = false;
                currentParamEdit = null;
            }
        }
    }

    public void setDetailEdit() {
        currentParamEdit = CurrentParamEdit.DETAIL;
    }

    public void onEditorCanceled() {

    }

    /**
     * Editable while there is no current order yet, or when its driver refused; every other state,
     * including a null state, is not editable.
     */
    public boolean isOrderEditableByState() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        return order == null || (order.getState() != null && order.getState().equals("driver_refused"));
    }

    public void clearEdit() {
        currentParamEdit = null;
    }

    public void onAddressesCleared() {

    }

    /**
     * The order update progress follows the lock: visible while locked.
     */
    public void onLockChanged(boolean locked) {
        orderUpdateProgress.setVisibility(locked ? View.VISIBLE : View.GONE);
    }

    /**
     * Each requirement change sends the requirements editor's order to the host.
     */
    @Override
    public void onSelectionChanged() {
        if (listener != null) {
            listener.setOrderUpdated(requirementsView.getUpdatedOrder());
        }
    }

    /**
     * Only for a scheduled order. The progress and cost text swap: while loading the text is
     * INVISIBLE so its space is kept.
     */
    public void setCostVisible(boolean visible) {
        if (OrderManager.getInstance().isOrderScheduled()) {
            costProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
            costTextView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType paymentType) {

    }

    /**
     * The done flag is set after onEditClosed, which clears it at its end, so the close treats
     * this as a close without the done button while the flag stays true afterwards until
     * setOrderUpdatedNow(false) or the next close clears it.
     */
    @Override
    public void onCommentDone() {
        hideEditView();
        editorDone = true;
        onEditClosed();
        doneButtonClicked = true;
    }

    /**
     * Called when the family screen finishes; only the open payment list acts, through
     * onAddCardRequested.
     */
    public void refreshPaymentOptions() {
        if (paymentsView != null && currentParamEdit == CurrentParamEdit.PAYMENTS) {
            paymentsView.onAddCardRequested();
        }
    }

    public void setTransporterVisible(boolean visible) {
        if (transporterView != null) {
            transporterView.setDownloadInProgress(visible);
        }
    }

    public void onPaymentsRefreshed() {

    }

    @Override
    public void onFavoriteAdded() {
        FavoriteActivity.startForResult(getContext());
    }

    /**
     * Despite the parameter name the value goes to the listener's setBottomVisible.
     */
    public void setListenerBusy(boolean busy) {
        if (listener != null) {
            listener.setBottomVisible(busy);
        }
    }

    /**
     * A listener that is not busy gets the no-crews message. A busy or missing listener gets the
     * auto search text, with the timer started for a new order, and the crew card is hidden for
     * new and driver_refused orders.
     */
    public void showNoCrewsOrList() {
        if (infoTextView != null) {
            if (listener != null && !listener.isBusy()) {
                setInfoTextTypeface();
                infoTextView.setText(R.string.available_crews_no_available_crews);
                infoTextView.setVisibility(View.VISIBLE);
                infoTextView.setMinHeight((int) getResources().getDimension(R.dimen.long_map_padding));
            } else {
                if (autoSearchTimer == null && OrderManager.getInstance().isOrderNew()) {
                    infoTextView.setText(getAutoSearchMessage(), TextView.BufferType.SPANNABLE);
                    startAutoSearchTimer();
                }

                infoTextView.setLines(2);
                infoTextView.setMinHeight((int) getResources().getDimension(R.dimen.status_string_min_height));
                infoTextView.setVisibility(View.VISIBLE);
                Order order = OrderManager.getInstance().getCurrentOrder();
                String state = null;
                if (order != null) {
                    state = order.getState();
                }

                if (state != null && (state.equals("new") || state.equals("driver_refused"))) {
                    comboCrewInfoView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * While the bonus editor is open each bonus change refreshes the host's payment summary and
     * button text.
     */
    @Override
    public void onBonusChanged() {
        if (listener != null && currentParamEdit == CurrentParamEdit.BONUS) {
            if (bonusView != null) {
                String message = getResources().getString(R.string.fragment_referral_code_checked_button);
                listener.setPaymentsAndButton(bonusView.getPaymentOptions(), message);
            }
        }
    }

    /**
     * Opens the transporter view with the pattern described at onTrackClicked.
     */
    public void onPartnerClicked() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfoView.setVisibility(View.INVISIBLE);
        crewsSwipeView.setVisibility(View.INVISIBLE);
        currentParamEdit = CurrentParamEdit.TRANSPORTER;
        paymentsView.setActive(false);

        animateSwap(orderDetailView, transporterView, () -> showTransporterView());
    }

    /**
     * Shows the estimated cost for a scheduled order's crew type. The pending order, current order
     * and crew type must exist; if any is missing the method returns and leaves the progress and
     * text as they were. A cost that is not final and above zero gets a leading "~", e.g. a cost
     * of 350 becomes "~" plus the formatted 350; zero or a final estimate show the plain price.
     * Unscheduled orders hide the text.
     */
    public void updatePreliminaryCost() {
        if (OrderManager.getInstance().isOrderScheduled()) {
            Order2 updatedOrder = OrderManager.getInstance().getPendingOrder();
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (updatedOrder == null) {
                return;
            }

            if (order == null) {
                return;
            }

            OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfoValue();
            CrewType crewType = updatedOrder.getCrewType();
            if (crewType == null) {
                return;
            }

            OrderPreliminaryInfo.Cost cost = info.findCost(crewType);

            String tilda = "";

            if (!crewType.isEstimateFinal() && cost.getCost() > 0) {
                tilda = "~";
            }

            String costStr = PaymentManager.getInstance().formatPriceText(cost.getCost());

            String preliminaryCost = String.format("%1$s%2$s", tilda, costStr);
            costTextView.setText(preliminaryCost);

            costTextView.setVisibility(View.VISIBLE);
        } else {
            costTextView.setVisibility(View.GONE);
        }

        costProgress.setVisibility(View.GONE);
    }

    public void onFlightNumberChanged() {

    }

    /**
     * Null when there is no pending order; each call builds a separate Order2 through its copy
     * constructor.
     */
    public Order2 copyOrder() {
        Order2 pendingOrder = OrderManager.getInstance().getPendingOrder();
        return pendingOrder != null ? new Order2(pendingOrder) : null;
    }

    /**
     * LIST_CHOICE shows the pager placeholder, AUTO_SEARCH the single-line one, PRE_ORDER the
     * double-line one and ORDER_STATE none; PRE_ORDER returns early because it already set the
     * double-line placeholder, while the other cases fall through to hide it.
     */
    public void showPlaceholder(PlaceHoldersType type) {
        switch (type) {
            case LIST_CHOICE:
                crewsPagerPlaceholder.setVisibility(View.VISIBLE);
                singleLinePlaceholder.setVisibility(View.GONE);
                break;
            case AUTO_SEARCH:
                crewsPagerPlaceholder.setVisibility(View.GONE);
                singleLinePlaceholder.setVisibility(View.VISIBLE);
                break;
            case PRE_ORDER:
                crewsPagerPlaceholder.setVisibility(View.GONE);
                singleLinePlaceholder.setVisibility(View.GONE);
                doubleLinePlaceholder.setVisibility(View.VISIBLE);
                return;
            case ORDER_STATE:
                crewsPagerPlaceholder.setVisibility(View.GONE);
                singleLinePlaceholder.setVisibility(View.GONE);
                break;
            default:
                return;
        }
        doubleLinePlaceholder.setVisibility(View.GONE);
    }

    /**
     * Opens the picker in ARRIVAL mode when OrderManager reports the order cancelled.
     */
    @Override
    public void onAddressRemoved() {
        if (OrderManager.getInstance().isOrderCancelled()) {
            pinType = PinType.ARRIVAL;
            if (comboAddressesView != null) {
                comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            }
            showSuggestedEdit();
        }
    }

    @Override
    public void onAddressQueryChanged(PinType type, String query) {

    }

    public void onSuggestionsClosed() {

    }

    /**
     * Shown when the current tab has crews, in the regular typeface.
     */
    public void showOpenListText() {
        if (infoTextView != null) {
            setInfoTextTypeface();
            infoTextView.setText(R.string.select_crew_open_list);
            infoTextView.setMinHeight((int) getResources().getDimension(R.dimen.status_string_min_height));
            infoTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the modes of the options each payment view holds and sets them back, so both views
     * redraw; views without options are skipped.
     */
    public void resetPaymentOptionsFlags() {
        if (paymentsView != null) {
            if (paymentsView.getPaymentOptions() != null) {
                EditablePaymentOptions options = paymentsView.getPaymentOptions();
                options.resetModes();

                paymentsView.setPaymentOptions(options);
            }
        }

        if (bonusView != null) {
            if (bonusView.getPaymentOptions() != null) {
                EditablePaymentOptions options = bonusView.getPaymentOptions();
                options.resetModes();

                bonusView.setPaymentOptions(options);
            }
        }
    }

    /**
     * Bold auto search text with the taller minimum height. The timer starts only for a new order
     * when none is running; otherwise the text already set stays.
     */
    public void showAutoSearchText() {
        if (infoTextView != null) {
            applyInfoTextStyle();

            if (autoSearchTimer == null && OrderManager.getInstance().isOrderNew()) {
                infoTextView.setText(getAutoSearchMessage(), TextView.BufferType.SPANNABLE);
                startAutoSearchTimer();
            }

            infoTextView.setLines(2);
            infoTextView.setMinHeight((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
            infoTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only stores the state; the visibility changes on the next updateVisibilityForMode, reached
     * through updateCrewList.
     */
    public void setAnimatingContainerState(ContainerState state) {
        this.animatingState = state;
    }

    public void setCurrentTabsState(CrewTab state) {
        this.crewSort = state;
    }

    public void setDoneButtonClicked(boolean doneClicked) {
        this.doneButtonClicked = doneClicked;
    }

    public void setListItemSelected(boolean selected) {
        this.listItemSelected = selected;
    }

    public void setListener(@Nullable OrderContentListener listener) {
        this.listener = listener;
    }

    public void setMainContainerDraggingState(boolean isEnabled) {

    }

    public void setOrderState(OrderState state) {
        this.orderState = state;
    }

    /**
     * Ending an update also clears both done flags, so the next close starts without them.
     */
    public void setOrderUpdatedNow(boolean updated) {
        this.orderUpdatedNow = updated;

        if (!updated) {
            editorDone = false;
            doneButtonClicked = false;
        }
    }

    /**
     * Passed on to the address picker, which this view does not measure itself.
     */
    public void setScreenHeight(int screenHeight) {
        if (comboAddressesView != null) {
            comboAddressesView.setScreenHeight(screenHeight);
        }
    }

    /**
     * Keyboard done in the phone editor: the typed number is synced first, then the edit is
     * closed, with the done flag set after the close as in onCommentDone.
     */
    @Override
    public void onEditorDone() {
        syncPhoneNumber();
        hideEditView();
        editorDone = true;
        onEditClosed();
        doneButtonClicked = true;
    }

    /**
     * Opens the tariff group pager with the pattern described at onTrackClicked, also hiding the
     * info text.
     */
    @Override
    public void onTariffClicked() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfoView.setVisibility(View.INVISIBLE);
        crewsSwipeView.setVisibility(View.INVISIBLE);
        currentParamEdit = CurrentParamEdit.CREW_GROUP;
        infoTextView.setVisibility(View.GONE);
        paymentsView.setActive(false);

        animateSwap(orderDetailView, crewGroupPagerView, () -> showCrewGroupView());
    }

    public void resetItemHeight() {
        itemHeight = 0;
    }

    /**
     * Stops the auto search timer and puts the info text's line spacing and padding back to the
     * non-search values set here.
     */
    public void clearAutoSearchTimer() {
        if (autoSearchTimer != null) {
            autoSearchTimer.dispose();
            autoSearchTimer = null;
        }

        if (infoTextView != null) {
            infoTextView.setLineSpacing(0, 1.0f);
            infoTextView.setPaddingRelative(infoTextView.getCompoundPaddingLeft(), (int) getResources().getDimension(R.dimen.octa_1_margin),
                    infoTextView.getCompoundPaddingRight(), (int) getResources().getDimension(R.dimen.medium_margin));
        }
    }

    /**
     * The cost is refreshed before the fade so the requirements editor opens with a current
     * estimate.
     */
    @Override
    public void onRequirementsClicked() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfoView.setVisibility(View.INVISIBLE);
        crewsSwipeView.setVisibility(View.INVISIBLE);
        currentParamEdit = CurrentParamEdit.REQUIREMENTS;
        infoTextView.setVisibility(View.GONE);
        paymentsView.setActive(false);

        updatePreliminaryCost();

        animateSwap(orderDetailView, requirementsView, () -> showRequirementsView());
    }

    /**
     * The route point's city goes straight to the host.
     */
    @Override
    public void onRoutePointChanged(City city) {
        if (listener != null) {
            listener.onInfoReceived(city);
        }
    }

    @Override
    public void onDragStarted() {

    }

    @Override
    public void onSelectionCleared() {

    }

    public void onPreOrderCleared() {

    }

    public void hideFirstView() {
        comboCrewInfoView.setVisibility(View.GONE);
    }

    /**
     * Opens the phone editor with the pattern described at onTrackClicked.
     */
    @Override
    public void onPhoneClicked() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfoView.setVisibility(View.INVISIBLE);
        crewsSwipeView.setVisibility(View.INVISIBLE);
        currentParamEdit = CurrentParamEdit.PHONE;
        paymentsView.setActive(false);

        animateSwap(orderDetailView, phoneView, () -> showPhoneView());
    }

    /**
     * Hides the detail and every editor and stops the host from dragging the panel.
     */
    public void hideDetailAndEdit() {
        orderDetailView.setVisibility(View.GONE);
        hideEditViews();

        if (listener != null) {
            listener.setDraggable(false);
        }
    }

    /**
     * Which placeholder showPlaceholder shows; the host passes one of these.
     */
    @Keep
    public enum PlaceHoldersType {
        LIST_CHOICE,
        PRE_ORDER,
        AUTO_SEARCH,
        ORDER_STATE
    }

    /**
     * Values for currentParamEdit; getViewToHide, getViewToShow and resetEditState each map every
     * value, so a new value needs an entry in all three.
     */
    @Keep
    private enum CurrentParamEdit {
        DETAIL,
        ADDRESSES,
        SUGGESTED,
        CREW_GROUP,
        PAYMENTS,
        BONUS,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME,
        TRANSPORTER,
        FLIGHT_NUMBER
    }

    /**
     * A menu action marks the order changed, so the next showOrderCrew clears the open edit.
     */
    @Override
    public void onMenuAction() {
        markOrderChanged();
    }

    /**
     * Redraws the detail and requirements when the menu closes.
     */
    @Override
    public void onMenuClosed() {
        refreshDetailAndRequirements();
    }

    /** While the payment list can scroll, the panel does not take the drag. */
    @Override
    public void onScrollStateChanged(boolean enabled, boolean toTop) {
        if (listener != null) {
            listener.setDraggable(!enabled);
        }
    }

    /**
     * A payment needing authorization opens the host's card screen for its id.
     */
    @Override
    public void onPaymentAuthorization(String paymentId) {
        if (listener != null) {
            listener.openAddCard(paymentId);
        }
    }

    @Override
    public void onCodesClicked() {
        PaymentOptionsActivity.start3(getContext());
    }

    /**
     * Adding funds takes the host back one step; onFamilyFundsRequested reuses it.
     */
    @Override
    public void onAddFundsClicked() {
        if (listener != null) {
            listener.onBack();
        }
    }

    /**
     * The family screen refreshes the open payment list when it finishes.
     */
    @Override
    public void onFamilyEditRequested() {
        FamilyActivity.start(getContext(), this::refreshPaymentOptions);
    }

    @Override
    public void onFamilyFundsRequested() {
        onAddFundsClicked();
    }

    /**
     * Any payment option change marks the order changed, as a menu action does.
     */
    @Override
    public void onPaymentOptionsChanged() {
        markOrderChanged();
    }

    /**
     * Resets the modes of both payment views' options.
     */
    @Override
    public void onPaymentReset() {
        resetPaymentOptionsFlags();
    }

    /**
     * Host side of this view: crew display, edit mode and its done button, panels, dragging and
     * navigation.
     */
    public interface OrderContentListener {
        void showCrew(AssignedCrew assignedCrew);

        boolean isBusy();

        void runAfterAnimation(Runnable runnable);

        void resetCrewView();

        boolean shouldApplyPayments();

        void notifyCrewSelected();

        void setOrderUpdated(Order2 updatedOrder);

        void setBackVisible(boolean visible);

        void hideOrderPanel();

        /**
         * enable keeps edit mode on, onDoneClick replaces the done action (null: none), isDone
         * reports a done press or keyboard done, and isAfterPayments reports that payments were
         * applied.
         */
        void setEditMode(boolean enable, @Nullable Runnable onDoneClick, boolean isDone, boolean isAfterPayments);

        void onEditDone();

        void requestTransporterDownload();

        /**
         * Reached through setListenerBusy.
         */
        void setBottomVisible(boolean visible);

        void setPaymentsAndButton(EditablePaymentOptions options, String message);

        void setContainerEnabled(boolean enabled);

        /**
         * finishClickHandler is finishAddressesEdit, called back when the map edit ends.
         */
        void showAddressEdit(PinType pinType, @Nullable Order2 updatedOrder, Runnable finishClickHandler);

        void setPanelState(boolean visible, boolean anchor);

        void showMessage(String message);

        void showGroupButton();

        void hidePanel();

        void showPaymentPanel();

        void onBack();

        void setCrewTab(CrewTab tab);

        void showTrackPanel();

        void setMainContainerDraggingState(boolean state);

        void setDraggable(boolean draggable);

        void onInfoReceived(City city);

        /** Opens the card screen for the payment that needs authorization (null: a new card). */
        void openAddCard(String paymentId);
    }
}
