/*
 * Shows one tab of crew choices as a list, loading the crews from OrderListManager according to
 * the FragmentType given to newInstance. Each refresh copies the crews into the local list, then
 * either gives them to the adapter or shows the empty message, with onLoadingStarted and
 * onCrewsLoaded sent to the listener around that work. A tap on a row stores that crew in
 * OrderManager, tells the listener and logs analytics events. onCreate creates the adapter before
 * onViewCreated binds the views, loads the content and only then attaches the adapter and scroll
 * listener.
 */
package app.crew4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fragment.OverScrollFragment;
import order.OrderManager;
import app.orders.OrderListManager;
import app.analytics.Analytics;
import app.crew5.AssignedCrew;
import base.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.adapters.ChatAdapter;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

public class CrewListFragment extends OverScrollFragment {

    /**
     * onLoadingStarted and onCrewsLoaded are both called synchronously within one refresh call, so
     * a host sees them back to back; onCrewChosen comes only after the chosen crew has been stored
     * in OrderManager.
     */
    public interface CrewListCallback {
        void onCrewsLoaded();
        void onLoadingStarted();
        void onScrollEdgeChanged(boolean canScrollDown, boolean canScrollUp);
        void onCrewChosen();
    }

    private RecyclerView recycler;
    private View backgroundView;
    private TextView emptyMessage;
    private CrewListCallback listener;
    private SelectCrewPagerView.FragmentType fragmentType;
    private CrewListAdapter adapter;
    /**
     * Rows are looked up in this list by adapter position, so it must hold the same items in the
     * same order that were last given to the adapter.
     */
    private final List<AssignedCrew> crews = new ArrayList<>();

    /**
     * False while refresh is rebuilding the list; onCrewSelected ignores taps until it turns true
     * again.
     */
    private boolean ready;

    /**
     * Fields are set directly on the new instance rather than through fragment arguments; the
     * listener may be null, and every use checks for that.
     */
    public static CrewListFragment newInstance(
            SelectCrewPagerView.FragmentType fragmentType,
            CrewListCallback listener
    ) {
        CrewListFragment result = new CrewListFragment();
        result.fragmentType = fragmentType;
        result.listener = listener;
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter must exist before onViewCreated, because refresh hands it data and
        // setupRecycler attaches it there.
        createAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // refresh needs bindViews first, since it uses backgroundView without a null check; it
        // runs before setupRecycler, so the adapter already holds the crews when it is attached.
        refresh();
        setupRecycler();
        setupItemDecoration();
        setupScrollListener();
    }

    /**
     * Public so a host can reload after the order data changes; it must be called only after
     * onViewCreated has bound the views. Because all steps are synchronous, the background view is
     * shown and hidden within the same call.
     */
    public void refresh() {
        ready = false;
        backgroundView.setVisibility(View.VISIBLE);
        if (listener != null) listener.onLoadingStarted();
        loadCrews();
        updateContent();
        if (listener != null) listener.onCrewsLoaded();
        backgroundView.setVisibility(View.GONE);
        ready = true;
    }

    private void setupScrollListener() {
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // For example, a list scrolled to its top with more rows below reports (true,
                // false), and a short list that fits on screen also reports (true, false) through
                // the fallback below.
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                // a list that cannot scroll at all is reported as scrollable downwards
                if (listener != null) listener.onScrollEdgeChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
            }
        });
    }

    private void createAdapter() {
        adapter = new CrewListAdapter(getContext());
        adapter.setIndexSelectListener(createItemClickListener());
    }

    private BaseRecyclerAdapter.IndexSelectListener createItemClickListener() {
        return this::onCrewSelected;
    }

    private void setupRecycler() {
        if (recycler != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recycler.setLayoutManager(layoutManager);
            // The pool keeps no spare holders of view type 0, so rows scrolled off screen are not
            // recycled for reuse and new holders are created instead.
            recycler.getRecycledViewPool().setMaxRecycledViews(0, 0);
            if (adapter != null) recycler.setAdapter(adapter);
        }
    }

    private void setupItemDecoration() {
        // The dimension is truncated to whole pixels by the cast, and the same value is passed for
        // both spacing arguments.
        int space = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.pre_screen_add_favorite_start_padding);
        ChatAdapter.ItemSpacingDecoration decoration =
                new ChatAdapter.ItemSpacingDecoration(space, space);
        recycler.addItemDecoration(decoration);
    }

    private void bindViews(@NonNull View view) {
        recycler = view.findViewById(R.id.available_crews_recycler_view);
        emptyMessage = view.findViewById(R.id.no_available_crews_message);
        backgroundView = view.findViewById(R.id.white_background);
    }

    /**
     * Positions come from the adapter; a position at or past the list size, for example 5 after a
     * reload left 3 crews, is ignored rather than indexed.
     */
    private void onCrewSelected(int position) {
        if (!ready) return;
        if (position >= crews.size()) return;

        OrderListManager.getInstance().setFromCache(true);
        // The crew is stored before the listener is told, so onCrewChosen can read the new
        // selection from OrderManager.
        OrderManager.getInstance().setCrewInfo(crews.get(position));
        if (listener != null) listener.onCrewChosen();
        finishSelection();
    }

    private void finishSelection() {
        Analytics.getInstance().logTariffChanged();
        sendSelectEvent();
    }

    private void sendSelectEvent() {
        Analytics.getInstance().logCustomEvent("on_crew_select_from_list", new Bundle());
    }

    private void updateContent() {
        if (!crews.isEmpty()) {
            showCrewList();
        } else {
            showEmptyState();
        }
    }

    /**
     * Clearing first keeps repeated refreshes from duplicating rows. NEAREST takes the sorted
     * orders, FEATURED the active ones and FAVORITE the filtered ones; any other type, a null
     * result or disabled crew selection leaves the list empty, which leads to the empty state.
     */
    private void loadCrews() {
        crews.clear();
        OrderManager.getInstance();
        OrderListManager orderListManager = OrderListManager.getInstance();

        if (orderListManager.isCrewSelectionEnabled()) {
            List<AssignedCrew> fragmentCrews = null;
            if (fragmentType == SelectCrewPagerView.FragmentType.NEAREST) {
                fragmentCrews = orderListManager.getSortedOrders();
            } else if (fragmentType == SelectCrewPagerView.FragmentType.FEATURED) {
                fragmentCrews = orderListManager.getActiveOrders();
            } else if (fragmentType == SelectCrewPagerView.FragmentType.FAVORITE) {
                fragmentCrews = orderListManager.getFiltered();
            }
            if (fragmentCrews == null) fragmentCrews = new ArrayList<>();
            crews.addAll(fragmentCrews);
        }
    }

    private void showCrewList() {
        if (emptyMessage != null) emptyMessage.setVisibility(View.GONE);
        if (adapter != null) {
            // The recycler is made visible only when an adapter exists.
            adapter.setCrews(crews);
            adapter.notifyDataSetChanged();
            recycler.setVisibility(View.VISIBLE);
        }
    }

    private void showEmptyState() {
        if (recycler != null) {
            // The adapter gets a fresh empty list instead of the crews field, so rows from an
            // earlier load disappear.
            adapter.setCrews(new ArrayList<>());
            adapter.notifyDataSetChanged();
            recycler.setVisibility(View.GONE);
        }
        if (emptyMessage != null) {
            emptyMessage.setText(R.string.available_crews_no_available_crews);
            emptyMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets the host release the adapter's subscriptions; it relies on the adapter created in
     * onCreate.
     */
    public void releaseAdapter() {
        adapter.clearDisposables();
    }

    /**
     * Reflects the last refresh: 0 before the first one, or when crew selection is disabled.
     */
    public int getCrewCount() {
        return crews.size();
    }
}
