/*
 * Lists the stops of one Route in a chosen direction, with a header naming the first and last
 * stops and a button that flips the direction. newInstance supplies the route and listener;
 * onViewCreated binds the views, attaches the adapter and then initContent fills the title, header
 * and list, always starting FORWARD. Scroll edges go to the listener from the scroll listener only
 * between onResume and onPause, onResume pushes the current edges at once, and onPause reports
 * both directions as open. Taps on rows are forwarded to the listener by position.
 */
package app.crew4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fragment.OverScrollFragment;
import app.util.CollectionUtils;
import transit.Route;

import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.StopListAdapter;

public class StopsListFragment extends OverScrollFragment {

    public interface StopsCallback {
        void onSwipeChanged(boolean canScrollDown, boolean canScrollUp);
        /**
         * The position refers to the list being shown, so the same number means a different stop
         * after the direction is flipped.
         */
        void onStopClicked(int position);
        void setNeedToLoadRouteTransport(boolean need);
    }

    private Route route;
    private StopsCallback listener;

    private TextView title;
    private RecyclerView stopsRecycler;
    private ImageView firstStopIcon;
    private TextView firstStopName;
    private ImageView lastStopIcon;
    private TextView lastStopName;
    private ImageView directionButton;
    private StopListAdapter adapter;
    private Direction direction;
    /**
     * Gates the scroll listener so edge reports are sent only while this fragment is resumed.
     */
    private boolean resumed;

    /**
     * updateTitle and updateHeaderIcons tolerate a null route, but updateStopsList reads it
     * unchecked, so a non-null route is needed for the view to be built.
     */
    public static StopsListFragment newInstance(Route route, StopsCallback listener) {
        StopsListFragment result = new StopsListFragment();
        result.route = route;
        result.listener = listener;
        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Must run before initContent, because updateStopsList fills and notifies the adapter
        // created here.
        setupRecycler();
        initContent();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stops_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Reports the current edges on resume without waiting for a scroll event, since the scroll
        // listener stays silent while paused.
        notifyScroll();
    }

    @Override
    public void onPause() {
        // Cleared before the report below, so a scroll callback arriving during pause cannot
        // replace the (true, true) state.
        resumed = false;
        if (listener != null) listener.onSwipeChanged(true, true);
        super.onPause();
    }

    public Route getRoute() {
        return route;
    }

    private void initContent() {
        // Every view creation restarts in the forward direction, whatever direction was shown
        // before.
        direction = Direction.FORWARD;
        updateTitle();
        updateHeaderIcons();
        updateStopsList();
    }

    private void setupRecycler() {
        adapter = new StopListAdapter();
        adapter.setIndexSelectListener(this::onStopSelected);
        stopsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        stopsRecycler.setAdapter(adapter);
    }

    private void bindViews(@NonNull View view) {
        title = view.findViewById(R.id.view_title);
        stopsRecycler = view.findViewById(R.id.recycler);
        firstStopIcon = view.findViewById(R.id.first_stop_icon);
        firstStopName = view.findViewById(R.id.first_stop_name);
        lastStopIcon = view.findViewById(R.id.last_stop_icon);
        lastStopName = view.findViewById(R.id.last_stop_name);
        directionButton = view.findViewById(R.id.stops_change_dir);
        setupScrollListener();
        applyOverScrollMode(stopsRecycler);
    }

    private void onStopSelected(int position) {
        if (listener != null) listener.onStopClicked(position);
    }
    /**
     * Reachable only when both stop arrays are non-empty, because the click listener is installed
     * only in that branch of updateHeaderIcons. The endpoints and list are redrawn after the
     * direction toggles.
     */
    private void onDirectionClick(View v) {
        animateDirectionButton();
        direction = (direction == Direction.FORWARD) ? Direction.BACKWARD : Direction.FORWARD;
        updateEndpoints();
        updateStopsList();
    }

    private void setupScrollListener() {
        stopsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                // a list that cannot scroll at all is reported as scrollable downwards
                if (listener != null && resumed) listener.onSwipeChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
            }
        });
    }

    private void notifyScroll() {
        boolean canScrollDown = stopsRecycler.canScrollVertically(1);
        boolean canScrollUp = stopsRecycler.canScrollVertically(-1);

        // Same rule as the scroll listener: a list that fits on screen reports (true, false).
        if (listener != null) listener.onSwipeChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
    }

    /**
     * FORWARD with direct stops shows those; any other case shows the back stops if there are any.
     * For example, FORWARD with an empty direct array shows the back stops. If both arrays are
     * empty the adapter's list is left unchanged, but notifyDataSetChanged is still called.
     */
    private void updateStopsList() {
        if (direction == Direction.FORWARD && !CollectionUtils.isEmptyArray(route.getDirectWayStops())) {
            adapter.setStops(Arrays.asList(route.getDirectWayStops()));
        } else if (!CollectionUtils.isEmptyArray(route.getBackWayStops())) {
            adapter.setStops(Arrays.asList(route.getBackWayStops()));
        }
        adapter.notifyDataSetChanged();
    }

    private void updateHeaderIcons() {
        if (route != null) {
            // The endpoint header and the direction button are shown only when both directions
            // have stops, since flipping to an empty direction would have nothing to show.
            if (CollectionUtils.isEmptyArray(route.getDirectWayStops()) || CollectionUtils.isEmptyArray(route.getBackWayStops())) {
                firstStopIcon.setVisibility(View.GONE);
                firstStopName.setVisibility(View.GONE);
                lastStopIcon.setVisibility(View.GONE);
                lastStopName.setVisibility(View.GONE);
                directionButton.setVisibility(View.GONE);
            } else {
                firstStopIcon.setVisibility(View.VISIBLE);
                firstStopName.setVisibility(View.VISIBLE);
                lastStopIcon.setVisibility(View.VISIBLE);
                lastStopName.setVisibility(View.VISIBLE);
                directionButton.setVisibility(View.VISIBLE);

                firstStopIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_start_icon_flag));
                lastStopIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_end_icon_flag));
                directionButton.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_two_arrows));

                updateEndpoints();
                directionButton.setOnClickListener(this::onDirectionClick);
            }
        }
    }

    private void updateTitle() {
        // Requires a non-null route name when the route exists; leading and trailing spaces are
        // trimmed.
        if (route != null) title.setText(route.getName().trim());
    }

    /**
     * Uses the first and last elements of the array for the current direction; a single-stop array
     * shows the same name twice, and an empty array returns early, leaving the previous text in
     * place.
     */
    private void updateEndpoints() {
        if (direction == Direction.FORWARD) {
            if (CollectionUtils.isEmptyArray(route.getDirectWayStops())) return;
            firstStopName.setText(route.getDirectWayStops()[0].getName());
            lastStopName.setText(route.getDirectWayStops()[route.getDirectWayStops().length - 1].getName());
        } else {
            if (CollectionUtils.isEmptyArray(route.getBackWayStops())) return;
            firstStopName.setText(route.getBackWayStops()[0].getName());
            lastStopName.setText(route.getBackWayStops()[route.getBackWayStops().length - 1].getName());
        }
    }

    private void animateDirectionButton() {
        // Rotates 0 to 180 degrees about the view's center over 100 ms; fillAfter is not set, so
        // the icon returns to its resting orientation when the animation ends.
        RotateAnimation animate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animate.setDuration(100);
        animate.setInterpolator(new LinearInterpolator());
        directionButton.startAnimation(animate);
    }

    public enum Direction {
        FORWARD,
        BACKWARD
    }
}
