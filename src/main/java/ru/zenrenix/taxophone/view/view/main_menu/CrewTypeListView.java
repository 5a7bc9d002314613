/*
 * A vertical list of crew types that are siblings of a stored super-group type, shown through
 * CrewTypeAdapter2. A click vibrates briefly and, 150ms later, selects the clicked type in
 * CrewManager if it differs from the current one. It then refreshes the list, reports requirement
 * and type changes to the listener, and scrolls to the item. onReadyToShow reloads the list unless
 * a scroll is in progress, and 150ms later scrolls to the current type and reports whether swiping
 * should be enabled. The scroll listener reports swipe state again on every scroll.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ui.widgets.OverScrollView;

import java.util.ArrayList;
import java.util.List;

import app.requirements.RequirementsManager;

import app.crew.CrewManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter2;

public class CrewTypeListView extends OverScrollView {

    private CrewTypeAdapter2 adapter;

    private CrewTypeListListener listener;

    /**
     * Type whose siblings fill the list. It is set from outside or derived once from the current
     * crew type; while it is null the list is empty.
     */
    private CrewType superGroup;

    private RecyclerView recyclerView;

    private Vibrator vibrator;

    /**
     * True from drag or settle until the list goes idle. onReadyToShow skips reloading while it is
     * set, so the data is not replaced in the middle of a scroll.
     */
    private boolean scrolling;

    public CrewTypeListView(final Context context) {
        super(context);
        this.initViews();
    }

    private void setupScrollListener() {
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING || recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    scrolling = true;
                }

                // Direction 1 asks whether content remains below, -1 whether content remains
                // above.
                final boolean scrollingDownEnabled = recyclerView.canScrollVertically(1);
                final boolean scrollingUpEnabled = recyclerView.canScrollVertically(-1);

                // Traces: at the top of a long list the listener gets (true,false), in the middle
                // (true,true), at the bottom (false,true).
                if (listener != null) {
                    // swipe stays enabled unless the list can only be scrolled up
                    listener.onSwipeChanged(scrollingDownEnabled || !scrollingUpEnabled, scrollingUpEnabled);
                }

            }
        });
    }

    /**
     * Linear search that compares type ids with equals; the first match wins. It returns 0 when
     * there is no current type, the list is null or empty, or nothing matches.
     */
    private int findSelectedIndex(final List<CrewType> usualGroups) {
        int currentTypeIdx = 0;
        final CrewType currentType = CrewManager.getInstance().getCurrentCrewType();

        if (currentType != null && usualGroups != null && !usualGroups.isEmpty()) {

            for (int i = 0, j = usualGroups.size(); i < j; i++) {

                final CrewType type = usualGroups.get(i);

                if (type != null && type.getTypeId().equals(currentType.getTypeId())) {
                    currentTypeIdx = i;
                    break;
                }
            }
        }

        return currentTypeIdx;
    }

    /**
     * Order matters: the recycler must be found before the adapter, layout manager and scroll
     * listener are attached, and the super group is resolved before the first load.
     */
    private void initViews() {

        LayoutInflater.from(this.getContext()).inflate(R.layout.layout_menu_select_crew_type_list_view, this, true);

        this.vibrator = (Vibrator) this.getContext().getSystemService(Context.VIBRATOR_SERVICE);

        this.findRecyclerView();

        this.ensureSuperGroup();

        this.setupAdapterListeners();
        this.setupLayoutManager();
        this.setupScrollListener();

        this.setupOverScroll(this.recyclerView);
    }

    private void setupAdapterListeners() {

        this.adapter = new CrewTypeAdapter2(this.getContext());

        this.adapter.setOnItemClickListener(this::onGroupClicked);

        // When the adapter reports a finished page, the list scrolls to that index 50ms later.
        this.adapter.setPageFinishedListener(this::scrollToGroupDelayed);

    }

    private void setupLayoutManager() {
        this.recyclerView.setAdapter(this.adapter);

        final CustomLayoutManager layoutManager = new CustomLayoutManager(this.getContext(), RecyclerView.VERTICAL, false);
        this.recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Fills superGroup only while it is unset, so a value from setSuperGroup is never replaced
     * here.
     */
    private void ensureSuperGroup() {
        if (this.superGroup == null) {
            final CrewType currentCrewType = CrewManager.getInstance().getCurrentCrewType();
            if (currentCrewType != null) {
                this.superGroup = CrewManager.getInstance().findMatchingType(currentCrewType);
            }
        }
    }

    private void findRecyclerView() {
        this.recyclerView = this.findViewById(R.id.recycler);
    }

    /**
     * A null candidate never counts as different. A non-null one differs when there is no current
     * type.
     */
    private boolean isDifferentType(final CrewType newType) {
        final CrewType oldCrewType = CrewManager.getInstance().getCurrentCrewType();
        return newType != null && !newType.equals(oldCrewType);
    }

    /**
     * True only when exactly one of the two requirement lists is non-empty. Example: two new
     * requirements and none before gives true; two lists with different contents gives false; a
     * null newType gives false.
     */
    private boolean hasRequirementsChange(final CrewType newType) {
        final CrewType oldCrewType = CrewManager.getInstance().getCurrentCrewType();

        if (newType != null) {

            final List<Requirement> newCrewRequirements = RequirementsManager.getInstance().getSortedCopies(newType);
            final List<Requirement> oldCrewRequirements = RequirementsManager.getInstance().getSortedCopies(oldCrewType);

            if ((newCrewRequirements != null && !newCrewRequirements.isEmpty()) && (oldCrewRequirements == null || oldCrewRequirements.isEmpty())) {
                return true;
            }

            if ((newCrewRequirements == null || newCrewRequirements.isEmpty()) && (oldCrewRequirements != null && !oldCrewRequirements.isEmpty())) {
                return true;
            }
        }

        return false;
    }


    /**
     * Both helpers read the current type from CrewManager, so they must run before selectCrewType;
     * afterwards old and new would be the same.
     */
    private void onTypeSelected(final int subGroupIdx) {

        final List<CrewType> usualGroups = this.getUsualGroups();

        // Only the upper bound is checked. With 3 siblings, indexes 0 to 2 pass, and a stale index
        // past a reloaded list is ignored.
        if (subGroupIdx <= usualGroups.size() - 1) {
            final CrewType subGroup = usualGroups.get(subGroupIdx);

            if (subGroup != null && this.isDifferentType(subGroup)) {

                final boolean requirementsChanged = this.hasRequirementsChange(subGroup);

                CrewManager.getInstance().selectCrewType(subGroup);

                this.adapter.notifyDataSetChanged();

                if (this.listener != null) {

                    if (requirementsChanged) {
                        this.listener.onRequirementsChanged();
                    }

                    this.listener.onTypeChanged();
                }

                this.smoothScrollToIndex(subGroupIdx);
            }
        }
    }

    private void onGroupClicked(final int groupIdx) {
        if (this.isAttachedToWindow()) {
            this.vibrate();
        }

        // Handler() posts to the looper of the calling thread, and selection runs 150ms after the
        // click.
        new Handler().postDelayed(() -> this.onTypeSelected(groupIdx), 150);
    }

    private void scrollToGroup(final int groupIdx) {
        this.smoothScrollToIndex(groupIdx);
    }

    private void scrollToGroupDelayed(final int groupIdx) {
        new Handler().postDelayed(() -> this.scrollToGroup(groupIdx), 50);
    }

    private void onGroupsLoaded(final List<CrewType> groups) {
        this.smoothScrollToIndex(this.findSelectedIndex(groups));
        this.setScrolling(groups);
    }

    /**
     * Builds a fresh RecyclerView.State for each call. The cast relies on the CustomLayoutManager
     * installed in setupLayoutManager.
     */
    private void smoothScrollToIndex(final int index) {
        final RecyclerView.LayoutManager managerCurrent = this.recyclerView.getLayoutManager();
        if (managerCurrent != null) {
            ((CustomLayoutManager) managerCurrent).smoothScrollToPosition(this.recyclerView, new RecyclerView.State(), index);
        }
    }

    /**
     * 15ms pulse, skipped when the service is missing or the device has no vibrator.
     */
    private void vibrate() {
        if (this.vibrator != null && this.vibrator.hasVibrator()) {
            this.vibrator.vibrate(15);
        }
    }

    /**
     * Returns a new empty list without a super group, so callers can take its size directly.
     */
    private List<CrewType> getUsualGroups() {
        if (this.superGroup != null) {
            return CrewManager.getInstance().getSiblingTypes(this.superGroup);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Reports (true,false) when the list is empty, or when every item is fully visible; e.g. 4
     * items with positions 0 to 3 all on screen. If only positions 0 to 2 are fully visible
     * nothing is reported, and the scroll listener decides. Reports happen only while attached.
     */
    private void setScrolling(final List<CrewType> items) {
        if (items != null && !items.isEmpty()) {
            final RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();

            if (layoutManager instanceof LinearLayoutManager) {

                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

                final int firstCompletelyVisibleItem = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                final int lastCompletelyVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();

                if (firstCompletelyVisibleItem == 0 && lastCompletelyVisibleItem == (items.size() - 1)) {
                    if (this.listener != null && this.isAttachedToWindow()) {
                        this.listener.onSwipeChanged(true, false);
                    }
                }

            }

        } else {
            if (this.listener != null && this.isAttachedToWindow()) {
                this.listener.onSwipeChanged(true, false);
            }
        }
    }

    @Override
    protected void onReadyToShow() {

        if (this.scrolling) {
            return;
        }

        this.ensureSuperGroup();

        final List<CrewType> usualGroups = this.getUsualGroups();
        this.adapter.setCrewTypes(usualGroups);
        this.adapter.notifyDataSetChanged();

        // The list captured here is used 150ms later even if superGroup changes in between; the
        // delay falls after the adapter refresh above.
        new Handler().postDelayed(() -> this.onGroupsLoaded(usualGroups), 150);
    }

    /**
     * Back is consumed only when a listener exists and the list is on screen.
     */
    public boolean onBackPressed() {
        if (this.listener != null && this.isShown()) {
            this.listener.onClose2();
            return true;
        } else {
            return false;
        }
    }

    public void setListener(final CrewTypeListListener listener) {
        this.listener = listener;
    }

    public void setSuperGroup(CrewType superGroup) {
        this.superGroup = superGroup;
    }

    public interface CrewTypeListListener {
        void onClose2();

        /**
         * enabled is whether swiping is allowed; finalStateReached is true when the list is
         * scrolled away from its top.
         */
        void onSwipeChanged(final boolean enabled, final boolean finalStateReached);

        void onTypeChanged();

        void onRequirementsChanged();
    }
}
