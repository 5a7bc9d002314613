/*
 * Shows the schedule for one selected stop: a horizontal list of routes that serve the stop, the
 * first and last stop of the chosen route in the current direction, and a vertical list of
 * departure times grouped by day. Selection lives in the RouteManager singleton, and this view
 * reads it each time it rebuilds. onReadyToShow resets the direction to forward, then fills the
 * title, end-stop icons, routes and times in that order. Picking a route or flipping the direction
 * rebuilds the time list through buildStops. Scrolling of the time list is reported to a
 * ScrollListener so a parent can enable or disable its own swipe gestures.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ui.widgets.OverScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.crew4.StopsListFragment.Direction;
import app.rx.schedulers.DebugLogger;
import app.util.CollectionUtils;
import app.util.DisplayUtils;
import app.util.StringUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.RouteAdapter;
import ru.zenrenix.taxophone.view.adapters.StopDetailAdapter;

import routes.RouteManager;

import transit.Route;
import transit.Stop;
import transit.StopTime;
import transit.Trip;
import transit.WorkDayType;

public class StopDetailView extends OverScrollView {

	public interface ScrollListener {
		void onSwipeChanged(boolean swipeEnabled, boolean toLeftEnabled);
	}

	/*----------------------------------------------------------------------------------------------
	* Members
	*--------------------------------------------------------------------------------------------*/

	private final String separator = ", ";
	/**
	 * Which stop sequence of the route is used; any value other than FORWARD, including null, is
	 * treated as backward when end stops are shown.
	 */
	private Direction direction;
	/**
	 * Routes passing through the selected stop; null until loadRoutes runs, and buildStops returns
	 * null while it is null or empty.
	 */
	private List<Route> routes;
	private ScrollListener listener;

	private TextView titleView;

	private RecyclerView routesRecycler;
	private RouteAdapter routesAdapter;

	private ImageView firstStopIcon;
	private TextView firstStopName;
	private ImageView lastStopIcon;
	private TextView lastStopName;
	private ImageView changeDirIcon;

	private RecyclerView stopsRecycler;
	private StopDetailAdapter stopsAdapter;

	/*----------------------------------------------------------------------------------------------
	* Initialization
	*--------------------------------------------------------------------------------------------*/

	public StopDetailView(Context context) {
		super(context);

		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_stop_detail_view, this, true);
		findViews();

		setupRoutesList();
		setupStopsList();
		addScrollListener();
	}

	private void addScrollListener() {
		stopsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Direction 1 tests whether more content lies below, and -1 whether more lies
				// above.
				boolean canScrollDown = recyclerView.canScrollVertically(1);
				boolean toLeftEnabled = recyclerView.canScrollVertically(-1);
				if (listener != null) {
					// when the list cannot scroll at all, swiping stays enabled
					boolean swipeEnabled = canScrollDown || toLeftEnabled ? canScrollDown : true;
					listener.onSwipeChanged(swipeEnabled, toLeftEnabled);
				}
			}
		});
	}

	private void setupRoutesList() {
		routesAdapter = new RouteAdapter();
		routesAdapter.setOnItemClickListener(this::onRouteClicked);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
		routesRecycler.setLayoutManager(layoutManager);
		routesRecycler.setAdapter(routesAdapter);
	}

	private void setupStopsList() {
		stopsAdapter = new StopDetailAdapter();

		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		stopsRecycler.setLayoutManager(layoutManager);
		stopsRecycler.setAdapter(stopsAdapter);
		// Called during construction, before loadRoutes, so routes is still null and the adapter
		// starts with no stop times.
		stopsAdapter.setStopTimes(buildStops());
		stopsAdapter.notifyDataSetChanged();
	}

	private void findViews() {
		titleView = findViewById(R.id.stop_detail_title);
		routesRecycler = findViewById(R.id.routes_recycler);
		firstStopIcon = findViewById(R.id.first_stop_icon);
		firstStopName = findViewById(R.id.first_stop_name);
		lastStopIcon = findViewById(R.id.last_stop_icon);
		lastStopName = findViewById(R.id.last_stop_name);
		changeDirIcon = findViewById(R.id.stops_change_dir);
		stopsRecycler = findViewById(R.id.stops_recycler);

		titleView.setMaxWidth(getTitleMaxWidth());
	}


	/*----------------------------------------------------------------------------------------------
	* Properties
	*--------------------------------------------------------------------------------------------*/

	public boolean isInteractive() {
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		if (listener != null) {
			// Before detaching, both swipe directions are re-enabled so the parent is not left
			// with swipe disabled by this list.
			listener.onSwipeChanged(true, true);
		}
		super.onDetachedFromWindow();
	}

	public void setListener(ScrollListener listener) {
		this.listener = listener;
	}

	/*----------------------------------------------------------------------------------------------
	* Actions
	*--------------------------------------------------------------------------------------------*/

	private void onChangeDirectionClick(View view) {
		// A null direction also switches to FORWARD.
		if (direction == Direction.FORWARD) {
			direction = Direction.BACKWARD;
		} else {
			direction = Direction.FORWARD;
		}
		// End-stop labels and the time list are rebuilt for the new direction before the
		// 180-degree icon spin plays.
		updateEndStops();
		refreshStops();
		reloadStops();
		rotateChangeDirIcon();
	}

	private void rotateChangeDirIcon() {
		RotateAnimation rotateAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(100);
		rotateAnimation.setInterpolator(new LinearInterpolator());

		changeDirIcon.startAnimation(rotateAnimation);
	}

	private void onRouteClicked(int position) {
		// Ignores clicks when routes are not loaded or the position falls outside the list.
		if (routes == null || position < 0 || position >= routes.size()) return;

		RouteManager.getInstance().clearSelection();
		RouteManager.getInstance().setSelectedRoute(routes.get(position));
		routesAdapter.notifyDataSetChanged();
		// A route with no backward stops cannot be shown backward, so the direction falls back to
		// forward before the times are rebuilt.
		if (direction == Direction.BACKWARD && CollectionUtils.isEmptyArray(routes.get(position).getBackwardStops()))
			direction = Direction.FORWARD;

		refreshStops();
		updateStopIcons();
	}

	/*----------------------------------------------------------------------------------------------
	* Data Load methods
	*--------------------------------------------------------------------------------------------*/

	private void loadRoutes() {
		routes = getFilteredRoutes();

		routesAdapter.setRoutes(routes);
		routesAdapter.notifyDataSetChanged();
	}

	/**
	 * Collects, for each trip of the selected route, the times at the selected stop, keyed first
	 * by day number and then by work-day type name. Times for a key already present are appended
	 * after ", ". For example, trip A on day 1 gives "08:10" and trip B on day 1 gives "07:30,
	 * 08:10", producing "08:10, 07:30, 08:10". Deduplication then yields "08:10, 07:30",
	 * formatting yields "07:30, 08:10", and entries are finally ordered by day index.
	 */
	private List<StopDetailAdapter.StopTime> buildStops() {
		Stop selectedStop = RouteManager.getInstance().getSelectedStop();
		Route selectedRoute = RouteManager.getInstance().getSelectedRoute();
		if (selectedRoute == null || selectedStop == null) return null;
		if (routes == null || routes.isEmpty()) return null;

		List<StopDetailAdapter.StopTime> stops = new ArrayList<>();
		for (Route route : routes) {
			// Routes are matched to the selection by id, not by object identity.
			if (route.getId() != selectedRoute.getId()) continue;

			Trip[] trips = route.getTrips();
			if (trips == null || trips.length <= 0) continue;

			for (Trip trip : trips) {
				int[] days = trip.getDays();
				WorkDayType[] datesDescriptions = trip.getWorkDayTypes();
				// The same trip supplies forward or backward times depending on the current
				// direction.
				StopTime[] stopsTimes = direction == Direction.FORWARD ? trip.getForwardStopTimes() : trip.getBackwardStopTimes();
				if (days != null && days.length > 0) {
					for (int day : days) {
						StopDetailAdapter.StopTime stopTime = StopDetailAdapter.StopTime.forDayNumber(day, "");
						if (stops.contains(stopTime))
							stopTime = stops.get(indexOfStop(stops, stopTime));
						if (stopTime == null)
							continue;

						List<String> time = getStopNames(stopsTimes, selectedStop);
						String stopName = !time.isEmpty() ? StringUtils.join(time, separator) : "";

						// A day for which the trip has no time at the selected stop adds no entry.
						if (!stopName.isEmpty()) {
							if (!stops.contains(stopTime)) {
								stopTime.setTime(stopName);
								stops.add(stopTime);
							} else {
								int i = indexOfStop(stops, stopTime);
								stopTime.setTime(stopTime.getTime() + separator + stopName);
								stops.set(i, stopTime);
							}
						}
					}
				}
				if (datesDescriptions != null && datesDescriptions.length > 0) {
					for (WorkDayType date : datesDescriptions) {
						if (date != null) {
							StopDetailAdapter.StopTime stopTime = StopDetailAdapter.StopTime.ofCustom(date.getName(), "");
							if (stops.contains(stopTime))
								stopTime = stops.get(indexOfStop(stops, stopTime));
							if (stopTime == null)
								continue;

							List<String> time = getStopNames(stopsTimes, selectedStop);
							String stopName = !time.isEmpty() ? StringUtils.join(time, separator) : "";

							if (!stopName.isEmpty()) {
								if (!stops.contains(stopTime)) {
									stopTime.setTime(stopName);
									stops.add(stopTime);
								} else {
									int i = indexOfStop(stops, stopTime);
									stopTime.setTime(stopTime.getTime() + separator + stopName);
									stops.set(i, stopTime);
								}
							}
						}
					}
				}
			}
		}

		stops = sortByDate(formatTimes(removeDuplicateTimes(stops)));

		return stops;
	}

	/**
	 * Looks up an entry by a case-insensitive day match; when nothing matches, or the inputs are
	 * null or empty, it returns 0.
	 */
	private int indexOfStop(List<StopDetailAdapter.StopTime> stops, StopDetailAdapter.StopTime stopTime) {
		if (stops == null || stops.isEmpty() || stopTime == null)
			return 0;

		for (int i = 0, size = stops.size(); i < size; i++) {
			if (stops.get(i).getDay().equalsIgnoreCase(stopTime.getDay()))
				return i;
		}
		return 0;
	}

	private List<StopDetailAdapter.StopTime> sortByDate(List<StopDetailAdapter.StopTime> stops) {
		Collections.sort(stops, getDateComparator());
		return stops;
	}

	private List<StopDetailAdapter.StopTime> removeDuplicateTimes(List<StopDetailAdapter.StopTime> stops) {
		if (stops == null || stops.isEmpty())
			return stops;

		List<StopDetailAdapter.StopTime> stopTimeList = new ArrayList<>();
		for (StopDetailAdapter.StopTime stopTime : stops) {
			if (stopTime != null) {
				// split takes a regular expression, and ", " contains no special characters, so
				// each joined time comes back as one element.
				String[] timeArray = stopTime.getTime().split(separator);
				List<String> timeList = new ArrayList<>();

				for (String time : timeArray) {
					// Keeps the first occurrence of each time in its original order.
					if (!timeList.contains(time))
						timeList.add(time);
				}

				stopTime.setTime(StringUtils.join(timeList, separator));
				stopTimeList.add(stopTime);
			}
		}

		return stopTimeList;
	}

	private List<StopDetailAdapter.StopTime> formatTimes(List<StopDetailAdapter.StopTime> stops) {
		if (stops != null && !stops.isEmpty()) {
			List<StopDetailAdapter.StopTime> stopTimeList = new ArrayList<>();

			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
			for (StopDetailAdapter.StopTime stopTime : stops) {
				if (stopTime != null) {
					String[] timeArray = stopTime.getTime().split(separator);
					List<Date> dateList = new ArrayList<>();

					for (String time : timeArray) {
						try {
							// Entries that do not parse as HH:mm are logged and dropped from the
							// output string.
							Date date = sdf.parse(time); // make sure that time are format -> "HH:mm"
							dateList.add(date);
						} catch (Exception ex) {
							DebugLogger.getInstance().logException(ex);
						}
					}

					// Sorting parsed Dates orders the times chronologically, for example "21:05,
					// 06:40" becomes "06:40, 21:05".
					Collections.sort(dateList, getTimeComparator());

					List<String> timeList = new ArrayList<>();
					for (Date date : dateList) {
						if (date != null) {
							try {
								String time = sdf.format(date);
								if (!time.isEmpty())
									timeList.add(time);
							} catch (Exception ex) {
								DebugLogger.getInstance().logException(ex);
							}
						}
					}

					stopTime.setTime(StringUtils.join(timeList, separator));
					stopTimeList.add(stopTime);
				}
			}

			return stopTimeList;
		}

		return stops;
	}

	private Comparator<StopDetailAdapter.StopTime> getDateComparator() {
		return (o1, o2) -> compareStops(o1, o2);
	}

	private static int compareStops(StopDetailAdapter.StopTime o1, StopDetailAdapter.StopTime o2) {
		// A null entry compares equal to anything, so its position among its neighbours is left to
		// the sort.
		if (o1 == null || o2 == null) return 0;
		return Integer.compare(o1.getDayIndex(), o2.getDayIndex());
	}

	private Comparator<Date> getTimeComparator() {
		return (o1, o2) -> compareTimes(o1, o2);
	}

	private static int compareTimes(Date date1, Date date2) {
		if (date1 == null || date2 == null) return 0;
		return date1.compareTo(date2);
	}

	/**
	 * Returns the non-empty time strings of the entries whose stop id equals the given stop's id,
	 * in array order.
	 */
	private List<String> getStopNames(StopTime[] stopTimes, Stop stop) {
		List<String> filteredData = new ArrayList<>();
		if (stopTimes != null && stopTimes.length > 0) {
			for (StopTime stopTime : stopTimes) {
				if (stopTime == null || stopTime.getStop() == null) continue;
				if (stopTime.getStop().getId() == stop.getId()) {
					String time = stopTime.getTime();
					if (time != null && !time.isEmpty())
						filteredData.add(time);
				}
			}
		}
		return filteredData;
	}

	private void refreshStops() {
		stopsAdapter.setStopTimes(buildStops());
		stopsAdapter.notifyDataSetChanged();
	}

	private void updateStopIcons() {
		Route route = RouteManager.getInstance().getSelectedRoute();
		if (route == null) return;
		boolean twoEnds = hasTwoEnds(route);
		// The change-direction icon and click handler are set up only when the route has both
		// forward and backward stops.
		if (twoEnds) changeDirIcon.setVisibility(View.VISIBLE);
		else changeDirIcon.setVisibility(View.GONE);
		firstStopIcon.setVisibility(View.VISIBLE);
		firstStopName.setVisibility(View.VISIBLE);
		lastStopIcon.setVisibility(View.VISIBLE);
		lastStopName.setVisibility(View.VISIBLE);
		changeDirIcon.setVisibility(View.VISIBLE);

		firstStopIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_start_icon_flag));
		lastStopIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_end_icon_flag));
		if (twoEnds) {
			changeDirIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_two_arrows));
			changeDirIcon.setBackgroundResource(R.drawable.stops_change_dir_background);
		} else {
			changeDirIcon.setImageDrawable(null);
			changeDirIcon.setBackground(null);
		}
		// Labels are filled for the current direction; if that direction's stop array is empty,
		// they keep their previous text.
		updateEndStops();
		// Routes with a single stop sequence get no click handler, so tapping the icon does
		// nothing.
		changeDirIcon.setOnClickListener((twoEnds) ? this::onChangeDirectionClick : null);
	}

	private void updateEndStops() {
		Route route = RouteManager.getInstance().getSelectedRoute();
		if (route != null) {
			if (direction != Direction.FORWARD) {
				if (!CollectionUtils.isEmptyArray(route.getBackwardStops())) {
					firstStopName.setText(route.getBackwardStops()[0].getName());
					lastStopName.setText(route.getBackwardStops()[route.getBackwardStops().length - 1].getName());
				}
			} else {
				if (!CollectionUtils.isEmptyArray(route.getForwardStops())) {
					firstStopName.setText(route.getForwardStops()[0].getName());
					lastStopName.setText(route.getForwardStops()[route.getForwardStops().length - 1].getName());
				}
			}
		}
	}

	private boolean hasTwoEnds(Route route) {
		// Both the forward and backward stop arrays must be non-empty.
		return !CollectionUtils.isEmptyArray(route.getForwardStops()) && !CollectionUtils.isEmptyArray(route.getBackwardStops());
	}

	private void reloadStops() {
		stopsAdapter.setStopTimes(buildStops());
		stopsAdapter.notifyDataSetChanged();
	}

	private void updateTitle() {
		Stop selectedStop = RouteManager.getInstance().getSelectedStop();
		// Without a selected stop, the title is cleared.
		if (selectedStop != null) titleView.setText(selectedStop.getName());
		else titleView.setText(null);

	}

	private List<Route> getFilteredRoutes() {
		return filterRoutes(RouteManager.getInstance().getRoutes());
	}

	private List<Route> filterRoutes(List<Route> routes) {
		Stop selectedStop = RouteManager.getInstance().getSelectedStop();
		// With no selected stop, or an empty list, the routes are returned unfiltered.
		if (selectedStop == null || CollectionUtils.isEmptyList(routes)) return routes;

		List<Route> filteredData = new ArrayList<>();
		for (Route route : routes) {
			if (route == null) continue;
			// A route is kept when the stop appears in either stop array or in any trip's forward
			// or backward stop times.
			if (CollectionUtils.contains(route.getForwardStops(), selectedStop) ||
					CollectionUtils.contains(route.getBackwardStops(), selectedStop) ||
					containsStop(route.getTrips(), selectedStop)) {
				filteredData.add(route);
			}
		}
		return filteredData;
	}

	private boolean containsStop(Trip[] trips, Stop stop) {
		if (CollectionUtils.isEmptyArray(trips) || stop == null) return false;
		for (Trip trip : trips) {
			if (trip == null) continue;
			StopTime[] stopTimes = trip.getForwardStopTimes();
			if (!CollectionUtils.isEmptyArray(stopTimes)) {
				for (StopTime stopTime : stopTimes) {
					if (stopTime != null && stopTime.getStop() != null) {
						// Uses equals here, whereas getStopNames matches stops by id.
						if (stopTime.getStop().equals(stop)) return true;
					}
				}
			}

			stopTimes = trip.getBackwardStopTimes();
			if (!CollectionUtils.isEmptyArray(stopTimes)) {
				for (StopTime stopTime : stopTimes) {
					if (stopTime != null && stopTime.getStop() != null) {
						if (stopTime.getStop().equals(stop)) return true;
					}
				}
			}
		}
		return false;
	}

	private int getTitleMaxWidth() {
		// Screen width minus the stop icon size and two small margins, so a long title cannot push
		// past the icon.
		return DisplayUtils.getScreenWidth() -
				(int) getContext().getResources().getDimension(R.dimen.stop_icon_detail_size) -
				((int) getContext().getResources().getDimension(R.dimen.small_margin) * 2);
	}

	@Override
	protected void onReadyToShow() {
		// Every showing starts in the forward direction.
		direction = Direction.FORWARD;

		updateTitle();
		updateStopIcons();
		// Routes are loaded before the stop list is rebuilt, because buildStops returns null while
		// routes is empty.
		loadRoutes();
		reloadStops();
	}
}
