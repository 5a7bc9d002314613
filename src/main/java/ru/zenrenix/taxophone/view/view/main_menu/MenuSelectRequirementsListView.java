/*
 * Builds a list of requirement switches with two link rows beside it, and refills them each time
 * onReadyToShow runs. A tap goes to onRequirementClicked, which flips only boolean values and
 * stores the change either in the requirements manager for the current crew type or in the order
 * given to setUpdatedOrder, depending on the work mode. Because of this, setWorkMode and
 * setUpdatedOrder must be called before the page is shown. The active and selectionChanged flags
 * together make setActive report onMenuClosed once per visit that changed something. Swipe state
 * reaches the listener only while the page is active.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.order3.Order2;
import app.order4.RequirementState;
import app.requirements.RequirementsManager;
import order.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;

/**
 * Switchable order requirements. For a new order (UNCREATED_ORDER) the choice is kept by the
 * requirements manager for the current crew type; for a placed order (CREATED_ORDER) it is written
 * into the editable copy set with setUpdatedOrder.
 */
public class MenuSelectRequirementsListView extends BaseMenuView {
    private RecyclerView recyclerView;
    private TextView emptyView;
    private final RequirementsAdapter adapter = new RequirementsAdapter();
    private LinkToOtherViewView commentLink;
    private LinkToOtherViewView phoneLink;

    private WorkMode workMode = WorkMode.UNCREATED_ORDER;
    private Order2 updatedOrder;
    private MenuSelectRequirementsListener listener;
    /**
     * Changed only through setActive; while it is false, scrolling and showing send no swipe
     * state.
     */
    private boolean active;
    /**
     * Set by any tap on a switch and cleared when setActive reports that the page is closing.
     */
    private boolean selectionChanged;

    public MenuSelectRequirementsListView(Context context) {
        super(context);
        initViews();
    }

    public MenuSelectRequirementsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_attrs_list_view, this, true);
        recyclerView = findViewById(R.id.recycler);
        emptyView = findViewById(R.id.list_empty);
        TextView titleView = findViewById(R.id.attrs_view_title);
        titleView.setText(R.string.requirements_views_list_title);

        // The adapter reports taps by position, and onRequirementClicked checks that position
        // against the adapter's current list.
        adapter.setOnItemClickListener(this::onRequirementClicked);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Sent on every scroll step, because whether the list sits at its top can change
                // with each step.
                notifySwipeState();
            }
        });
        setupOverScroll(recyclerView);
        // The other reasons the requirements step opens (RequirementsManager.isRequired): the comment
        // of an own order and an order for another person.
        commentLink = addLink(R.string.finish_order_comment_hint, v -> {
            if (listener != null) listener.openCommentInput();
        });
        phoneLink = addLink(R.string.menu_select_other_phone_desc, v -> {
            if (listener != null) listener.onPhoneEntered();
        });
    }

    private LinkToOtherViewView addLink(int textResId, OnClickListener click) {
        LinkToOtherViewView link = new LinkToOtherViewView(getContext());
        link.setTextResource(textResId);
        link.setDisplayMode(LinkToOtherViewView.DisplayMode.REQUIREMENT);
        link.getClickable().setOnClickListener(click);
        ((android.view.ViewGroup) recyclerView.getParent()).addView(link);
        return link;
    }

    @Override
    public void onReadyToShow() {
        List<Requirement> requirements = getRequirements();
        // A null list and an empty list both show the empty text instead of the recycler.
        boolean empty = requirements == null || requirements.isEmpty();
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        recyclerView.setVisibility(empty ? GONE : VISIBLE);
        adapter.setRequirements(requirements);
        // The whole list is redrawn because the adapter may have been given a different list
        // object.
        adapter.notifyDataSetChanged();
        boolean newOrder = workMode == WorkMode.UNCREATED_ORDER;
        commentLink.setSubtitle(OrderManager.getInstance().getComment());
        // The comment link shows only for a new private order, and the phone link only for a new
        // order that allows a friend order; for a placed order both stay hidden.
        commentLink.setVisibility(newOrder && OrderManager.getInstance().isOrderPrivate() ? VISIBLE : GONE);
        commentLink.onReadyToShow();
        phoneLink.setSubtitle(OrderManager.getInstance().getFriendPhone());
        phoneLink.setVisibility(newOrder && OrderManager.getInstance().isFriendOrderAllowed() ? VISIBLE : GONE);
        phoneLink.onReadyToShow();
        // Sent last, so the host learns whether the newly filled list starts at its top.
        notifySwipeState();
    }

    /**
     * For a placed order the switches start from the requirements the order already has.
     */
    private List<Requirement> getRequirements() {
        if (workMode == WorkMode.UNCREATED_ORDER) {
            // The crew type's picks, first seeded with copies of its order requirements (as Order2.applyRequirementValues does).
            RequirementsManager manager = RequirementsManager.getInstance();
            app.crew.CrewManager crewManager = app.crew.CrewManager.getInstance();
            // When this filtered query returns nothing, the crew type is first seeded with sorted
            // copies, so the query below has items to return.
            if (manager.getFilteredRequirements(crewManager.getCurrentCrewType(), false, true).isEmpty()) {
                manager.addRequirements(crewManager.getCurrentCrewType(), manager.getSortedCopies(crewManager.getCurrentCrewType()));
            }
            return manager.getFilteredRequirements(crewManager.getCurrentCrewType(), false, false);
        }
        if (updatedOrder == null) {
            // A placed order with no order set gives null, which onReadyToShow shows as the empty
            // state.
            return null;
        }
        List<Requirement> available = updatedOrder.getAvailableRequirements();
        List<RequirementState> states = updatedOrder.getMergedRequirements();
        if (available != null) {
            for (Requirement requirement : available) {
                Requirement.Value value = requirement != null ? requirement.getValue() : null;
                // Only boolean requirements are synced with the order's states; the others keep
                // whatever value they already had.
                if (value != null && value.getValueType() == Requirement.ValueType.BOOL) {
                    // Every boolean switch is set again from the order on each show, so a value
                    // left over from an earlier visit does not carry into this one.
                    value.setCurrentValue(hasState(states, requirement));
                }
            }
        }
        return available;
    }

    private static boolean hasState(List<RequirementState> states, Requirement requirement) {
        if (states != null) {
            for (RequirementState state : states) {
                if (state != null && state.matches(requirement)) {
                    // The first matching state decides, and only an explicit FALSE counts as off.
                    // For example, a state whose value is null turns the switch on, FALSE turns it
                    // off, and no matching state at all leaves it off.
                    return !Boolean.FALSE.equals(state.getBoolValue());
                }
            }
        }
        return false;
    }

    private void onRequirementClicked(int position) {
        List<Requirement> requirements = adapter.getRequirements();
        // A stale or out-of-range position is dropped before anything is reported to the host.
        if (requirements == null || position < 0 || position >= requirements.size()) {
            return;
        }
        if (listener != null) {
            // The host hears of the tap even when the row is not a boolean switch and nothing
            // changes below.
            listener.onMenuAction();
        }
        Requirement requirement = requirements.get(position);
        Requirement.Value value = requirement.getValue();
        if (value == null || value.getValueType() != Requirement.ValueType.BOOL) {
            return;
        }
        // The new state is the opposite of the value shown; for example, a switch showing true
        // becomes false.
        boolean checked = !value.getBooleanValue();
        value.setCurrentValue(checked);
        if (workMode == WorkMode.UNCREATED_ORDER) {
            RequirementsManager.getInstance().setRequirementChecked(requirement, checked);
            // The crew type's picks are what the cost request and the new order send.
            RequirementsManager.getInstance().addRequirement(app.crew.CrewManager.getInstance().getCurrentCrewType(), requirement);
        } else if (updatedOrder != null) {
            RequirementState state = new RequirementState(requirement);
            // Checking only adds a state, while unchecking calls removeRequirement and then
            // markRequirementRemoved; each tap builds a new state object from the requirement.
            if (checked) {
                updatedOrder.addRequirement(state);
            } else {
                updatedOrder.removeRequirement(state);
                updatedOrder.markRequirementRemoved(state);
            }
        }
        // Set even when neither branch above ran, for example a placed order with no order set, so
        // leaving the page still reports onMenuClosed.
        selectionChanged = true;
        // Only the tapped row is redrawn, since only its value changed.
        adapter.notifyItemChanged(position);
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    /**
     * The pager may always be swiped sideways; the menu may be dragged down only while the list is
     * scrolled to its top.
     */
    private void notifySwipeState() {
        if (listener != null && active) {
            // canScrollVertically(-1) is false at the top, so enableSwipeTop is true only when the
            // list cannot scroll any further up.
            listener.onSwipeChanged(true, !recyclerView.canScrollVertically(-1));
        }
    }

    /**
     * Leaving the page after a change tells the host that the requirements are settled.
     */
    @Override
    public void setActive(boolean active) {
        // closing is true only for a switch from active to inactive, so a repeated
        // setActive(false) reports nothing.
        boolean closing = this.active && !active;
        this.active = active;
        // selectionChanged is cleared before the callback, so one visit with changes gives exactly
        // one onMenuClosed; closing without changes runs neither branch.
        if (closing && selectionChanged) {
            selectionChanged = false;
            if (listener != null) {
                listener.onMenuClosed();
            }
        } else if (active) {
            // active is already stored as true at this point, so notifySwipeState does not skip
            // the report.
            notifySwipeState();
        }
    }

    public void setListener(MenuSelectRequirementsListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setUpdatedOrder(Order2 updatedOrder) {
        // The order is kept as given, and taps in CREATED_ORDER mode change it through its own
        // methods; getUpdatedOrder returns this same reference.
        this.updatedOrder = updatedOrder;
    }

    public Order2 getUpdatedOrder() {
        return updatedOrder;
    }

    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    public interface MenuSelectRequirementsListener {
        void onSelectionChanged();

        void onSwipeChanged(boolean enableSwipe, boolean enableSwipeTop);

        void onMenuAction();

        void onMenuClosed();

        /** The comment and other-person links show for a new order only. */
        default void openCommentInput() {
        }

        default void onPhoneEntered() {
        }
    }
}
