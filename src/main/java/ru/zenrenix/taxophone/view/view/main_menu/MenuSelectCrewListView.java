/*
 * Shows a tabbed, vertically scrolling list of assigned crews taken from the order list manager
 * and lets the user pick one. Construction inflates the layout and wires the adapter, tabs and
 * listeners. When the base view reports it is ready to show, the nearest-crews list is loaded.
 * Picking a tab replaces the shared crews field with that tab's list, and showCrewList narrows it
 * by the current crew type before handing it to the adapter. Clicks, scroll-edge changes and
 * selection requests go to one Listener, and clicks are ignored until selectable is set.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.Analytics;

import app.crew.CrewManager;
import app.orders.OrderListManager;

import app.crew5.AssignedCrew;

import com.google.android.material.tabs.TabLayout;

import crew.ClientCrewTypes;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import ru.zenrenix.taxophone.view.adapters.ChatAdapter;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;

import ui.widgets.OverScrollView;

public class MenuSelectCrewListView extends OverScrollView {

    /**
     * Receives selection and scroll callbacks; it may be null, and every use checks for that.
     */
    private Listener listener;

    private ProgressBar progressBar;
    private TabLayout tabLayout;
    private TextView emptyText;

    private CrewListAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Crews for the current tab before type filtering; written by onTabSelected and
     * selectDefaultTab, read by filterCrewsByType.
     */
    private List<AssignedCrew> crews;
    /**
     * Tag value of the last loaded tab, replayed as a string by refreshTab.
     */
    private int selectedTab;

    /**
     * Gates item clicks in onCrewItemClick; set after the default tab loads, after a non-empty tab
     * loads, or through setSelectable.
     */
    private boolean selectable;

    public MenuSelectCrewListView(Context context) {
        super(context);
        initLayout();
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) tests for room below, and -1 tests for room above.
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null) {
                    // If the list can scroll either way, canScroll reports whether it can still go
                    // down; if it cannot scroll at all, it reports true. For example, a short list
                    // that fits gives (true, false), and a long list scrolled to the bottom gives
                    // (false, true).
                    boolean canScroll = canScrollDown || canScrollUp ? canScrollDown : true;
                    listener.onSwipeChanged(canScroll, canScrollUp);
                }
            }
        });
    }

    /**
     * The nearest tab is always added first, the most-rated tab only in demo mode, and the
     * favourite tab only when favourites are enabled. Tab indexes therefore shift with these
     * flags. Each tag is a constant that onTabSelected compares in string form.
     */
    private void addTabs() {
        TabLayout.Tab tab1 = tabLayout.newTab();
        tab1.setText(R.string.select_crew_view_tab_nearest);
        tab1.setTag(OrderContentView.TAB_NEAREST);
        tabLayout.addTab(tab1);

        if (OrderListManager.getInstance().isDemoMode()) {
            TabLayout.Tab tab2 = tabLayout.newTab();
            tab2.setText(R.string.select_crew_view_tab_most_rated);
            tab2.setTag(OrderContentView.TAB_MOST_RATED);
            tabLayout.addTab(tab2);
        }

        if (OrderListManager.getInstance().isFavoritesEnabled()) {
            TabLayout.Tab tab3 = tabLayout.newTab();
            tab3.setText(R.string.select_crew_view_tab_favorite);
            tab3.setTag(OrderContentView.TAB_FAVOURITE);
            tabLayout.addTab(tab3);
        }
    }

    private void setupTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag is turned into a string, so onTabSelected compares it against
                // String.valueOf of the constants; an untagged tab yields null and is ignored.
                Object tag = tab.getTag() != null ? tab.getTag().toString() : null;
                MenuSelectCrewListView.this.onTabSelected((String) tag);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * True only when the stored state holds exactly one crew type and that type is marked hidden;
     * every null or empty step yields false.
     */
    private boolean hasSingleCrewGroup() {
        ClientCrewTypes storedState = CrewManager.getInstance().getStoredState();

        if (storedState == null) {
            return false;
        }

        List<CrewType> crewTypes = storedState.getCrewTypes();

        if (crewTypes == null || crewTypes.isEmpty()) {
            return false;
        }

        if (crewTypes.size() != 1) {
            return false;
        }

        CrewType crewType = crewTypes.get(0);

        if (crewType == null) {
            return false;
        }

        return crewType.isHide();
    }

    /**
     * Returns null when no crews are loaded, and the unfiltered list when there is no current type
     * or it is a placeholder. Otherwise it returns a new list without null entries. With a single
     * hidden group every crew is kept; otherwise only crews whose group id equals the current type
     * id are kept, so type id 3 keeps crews with group id 3.
     */
    private List<AssignedCrew> filterCrewsByType() {
        if (crews == null) {
            return null;
        }

        CrewType currentCrewType = CrewManager.getInstance().getCurrentCrewType();

        if (currentCrewType == null || currentCrewType instanceof PlaceholderCrewType) {
            return crews;
        }

        List<AssignedCrew> filteredCrews = new ArrayList<>();

        boolean hasSingleCrewGroup = hasSingleCrewGroup();

        for (AssignedCrew crew : crews) {
            if (crew == null) continue;

            if (hasSingleCrewGroup) {
                filteredCrews.add(crew);
            } else if (crew.getCrewGroupId() == currentCrewType.getTypeId()) {
                filteredCrews.add(crew);
            }

        }

        return filteredCrews;
    }

    private void initLayout() {
        inflate(getContext(), R.layout.layout_menu_select_crew_list_view, this);

        // Views must be found before the adapter and recycler are set up. Tabs are added before
        // the tab listener, so building the tabs does not reach onTabSelected.
        findViews();
        initAdapter();
        setupRecyclerView();
        addTabs();
        setupTabListener();
        setupItemDecoration();
        setupScrollListener();
    }

    private void initAdapter() {
        adapter = new CrewListAdapter(getContext());

        adapter.setOnItemClickListener(this::onCrewItemClick);
    }

    private void findViews() {
        tabLayout = findViewById(R.id.tab_layout_view);
        emptyText = findViewById(R.id.available_crews_no_available_crews);
        recyclerView = findViewById(R.id.available_crews_recycler_view);
        progressBar = findViewById(R.id.load_progress);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * The position indexes the adapter's own list, which is the type-filtered list rather than the
     * crews field. The crew is reported to the listener and then logged to analytics.
     */
    private void onCrewItemClick(int position) {
        if (!selectable || listener == null) {
            return;
        }

        List<AssignedCrew> crews = adapter.getCrews();

        if (crews == null ||
                (position > crews.size()) ||
                crews.isEmpty()) {
            return;
        }

        AssignedCrew crew = crews.get(position);

        if (crew == null) {
            return;
        }

        listener.onCrewSelected(crew);

        // Отправляем ивент в аналитику.
        Analytics.getInstance().logCustomEvent("on_main_crew_select_from_list", new Bundle());
    }

    /**
     * Nearest uses the full order list, most-rated uses filterActive on it, and favourite uses
     * filterList on it. An unknown tag leaves crews and selectedTab unchanged but still redraws.
     * selectable becomes true only when the tab's list is non-empty; an empty list leaves the flag
     * as it was.
     */
    private void onTabSelected(String tabTag) {
        if (tabTag == null) {
            return;
        }

        List<AssignedCrew> orders = OrderListManager.getInstance().getOrders();

        if (tabTag.equals(String.valueOf(OrderContentView.TAB_NEAREST))) {
            crews = orders;
            selectedTab = OrderContentView.TAB_NEAREST;
        } else if (tabTag.equals(String.valueOf(OrderContentView.TAB_MOST_RATED))) {
            List<AssignedCrew> ratedCrewsList = OrderListManager.getInstance().filterActive(orders);

            crews = ratedCrewsList;
            selectedTab = OrderContentView.TAB_MOST_RATED;
        } else if (tabTag.equals(String.valueOf(OrderContentView.TAB_FAVOURITE))) {
            List<AssignedCrew> favoriteCrewsList = OrderListManager.getInstance().filterList(orders);

            crews = favoriteCrewsList;
            selectedTab = OrderContentView.TAB_FAVOURITE;
        }

        // Hides the progress bar that showLoading may have shown.
        progressBar.setVisibility(GONE);

        if (crews == null || crews.isEmpty()) {
            showEmptyState();
        } else {
            showCrewList();
            selectable = true;
        }

        // Отправляем ивент в аналитику.
        Analytics.getInstance().logCustomEvent("on_main_crew_swipe", new Bundle());
    }

    private void setupItemDecoration() {
        // getDimension returns pixels as a float, and the cast truncates any fraction.
        int mediumMargin = (int) getResources().getDimension(R.dimen.small_margin);
        int topMargin = (int) getResources().getDimension(R.dimen.octa_1_margin);

        ChatAdapter.ItemSpacingDecoration decoration = new ChatAdapter.ItemSpacingDecoration(topMargin, mediumMargin);
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * Reads the full order list directly and looks up the tab at index TAB_NEAREST. If no tab
     * exists there, nothing is drawn, but clicks are still enabled and the list returns to the
     * top.
     */
    private void selectDefaultTab() {
        progressBar.setVisibility(GONE);

        crews = OrderListManager.getInstance().getOrders();

        TabLayout.Tab tabAt = tabLayout.getTabAt(OrderContentView.TAB_NEAREST);

        if (tabAt != null) {
            tabAt.select();
            if (crews == null || crews.isEmpty()) {
                showEmptyState();
            } else {
                showCrewList();
                selectedTab = OrderContentView.TAB_NEAREST;
            }
        }

        selectable = true;
        recyclerView.scrollToPosition(0);
    }

    private void showEmptyState() {
        emptyText.setText(R.string.available_crews_no_available_crews);
        recyclerView.setVisibility(GONE);
        AnimationUtils2.animateVisibility(emptyText, true, null);
    }

    /**
     * A non-empty tab list can still be empty after type filtering. In that case the adapter gets
     * an empty list and the empty message is shown. notifyDataSetChanged runs on both branches.
     */
    private void showCrewList() {
        List<AssignedCrew> filteredCrews = filterCrewsByType();

        if (filteredCrews == null || filteredCrews.isEmpty()) {
            adapter.setCrews(new ArrayList<>());
            recyclerView.setAlpha(0);
            recyclerView.setVisibility(GONE);
            showEmptyState();
        } else {
            recyclerView.setAlpha(1);
            adapter.setCrews(filteredCrews);
            emptyText.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onReadyToShow() {
        selectDefaultTab();
    }

    /**
     * Reloads the last tab from the current orders; does nothing while the view is not shown.
     */
    public void refreshTab() {
        if (!isShown()) {
            return;
        }

        onTabSelected(String.valueOf(selectedTab));
    }

    /**
     * Returns true when the request reached the listener, and false when there is no listener or
     * the view is not shown.
     */
    public boolean tryAutoSelectCrew() {
        if (listener != null && isShown()) {
            listener.onCrewSelectionRequested();
            return true;
        }

        return false;
    }

    /**
     * Dims the list to half opacity and shows progress until the next tab load hides it again.
     */
    public void showLoading() {
        if (!isShown()) {
            return;
        }

        recyclerView.setAlpha(0.5f);

        progressBar.setVisibility(VISIBLE);
        AnimationUtils2.animateVisibility(emptyText, false, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the adapter's subscriptions before the view leaves the window.
        if (adapter != null) {
            adapter.clearDisposables();
        }

        super.onDetachedFromWindow();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * onSwipeChanged receives the canScroll value computed in the scroll listener as its first
     * argument and the upward check as its second.
     */
    public interface Listener {

        void onCrewSelectionRequested();

        void onCrewSelected(AssignedCrew assignedCrew);

        void onSwipeChanged(boolean canScrollDown, boolean canScrollUp);
    }
}
