/*
 * Keeps two lists of AssignedCrew. The orders list can be swapped for a new one, while
 * sharedOrders stays the same CopyOnWriteArrayList and is changed only in place. Each fetch method
 * maps the CrewLoader stream through a private step that stores or merges what arrives and then
 * passes the input on unchanged. The load methods add a step that sets loaded. A date-based
 * session token is adjusted by RouteQueueUtils on each read and renewed by refreshToken and reset.
 * Photo methods read pixel sizes from resources when called but load only when subscribed.
 */
package app.orders;

import android.text.TextUtils;

import app.crew5.AssignedCrew;
import app.crew5.KeyPoint;

import order.OrderManager;

import app.crew.CrewManager;
import app.crew3.CrewLoader;
import app.crew3.OrderListUtils;
import app.util.DateUtils2;

import app.settings.AppSettings;

import routes.RouteManager;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.RouteQueueUtils;

public class OrderListManager {

	/**
	 * Cleared by resetInstance; the next getInstance then builds a new manager with empty lists
	 * and a fresh token.
	 */
	private static OrderListManager instance;

	/**
	 * Never replaced, so the list returned by getSharedOrders stays current. getAssignedCrews
	 * returns a copy instead.
	 */
	private final CopyOnWriteArrayList<AssignedCrew> sharedOrders = new CopyOnWriteArrayList<>();
	/**
	 * Replaced by setOrders, filterByCrew and reset, so a list returned by getOrders may stop
	 * being the one this manager holds after the next emission.
	 */
	private List<AssignedCrew> orders = new ArrayList<>();
	private String sessionToken = createToken();
	private boolean fromCache;
	/**
	 * Defaults to 0, which makes getConnectTimeout return 0 until setTimeout is called.
	 */
	private long timeout;
	/**
	 * Set by markLoaded after a successful load and cleared only by reset.
	 */
	private boolean loaded;
	/**
	 * Toggled by pause and resume and read only by isCrewsRequestEnabled.
	 */
	private boolean paused;

	private void mergeLists(List<AssignedCrew> target, List<AssignedCrew> fresh) {
		// Returns nothing, so any result of the merge has to land in target itself.
		OrderListUtils.mergeOrderLists(target, fresh);
	}

	private String createToken() {
		return DateUtils2.formatDate(DateUtils2.getCurrentDate());
	}

	private OrderListManager() {}

	public static OrderListManager getInstance() {
		// The null check runs outside the lock and is repeated inside, so only one instance is
		// created.
		if (instance == null) {
			synchronized (OrderListManager.class) {
				if (instance == null) {
					instance = new OrderListManager();
				}
			}
		}
		return instance;
	}

	public String getTokenString() {
		return OrderListUtils.joinOrderIds(orders);
	}

	public void clearQueue(Queue<KeyPoint> keyPoints) {
		// Hands the key points to OrderListUtils.interpolateTrack; nothing here clears the queue.
		OrderListUtils.interpolateTrack(keyPoints);
	}

	public String getToken() {
		// Null or empty tokens are rebuilt from the current date before the adjustment.
		if (TextUtils.isEmpty(sessionToken)) {
			sessionToken = createToken();
		}
		// The adjusted value is written back, so each call starts from the previous call's result.
		sessionToken = RouteQueueUtils.clampToOneMinuteAgo(sessionToken);
		return sessionToken;
	}

	public void setFromCache(boolean fromCache) {
		this.fromCache = fromCache;
	}

	public long getTimestamp() {
		return AppSettings.getTimestamp();
	}

	public void setToken(String value) {
		sessionToken = value;
	}

	public Single<AssignedCrew> loadPhotos(final AssignedCrew order) {
		TaxophoneApplication app = TaxophoneApplication.getInstance();
		// Casting drops the fractional pixels; a 12.7 dimension becomes 12.
		int photoWidth = (int) app.getResources().getDimension(R.dimen.extra_large_margin);
		int photoHeight = (int) TaxophoneApplication
				.instance()
				.getResources()
				.getDimension(R.dimen.available_crew_item_photo_height);

		// Loading runs only on subscription. The Single then emits the same crew object, or the
		// loader's exception as an error.
		return Completable.fromAction(() -> loadPhotoTo(
				order, photoWidth, photoHeight
		)).toSingle(() -> identity(order));
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public AssignedCrew findOrder(final int id) {
		AssignedCrew order = null;
		// A null or empty orders list sends the lookup straight to sharedOrders.
		if (orders != null && !orders.isEmpty()) {
			order = OrderListUtils.findOrderById(orders, id);
		} else {
			order = OrderListUtils.findOrderById(sharedOrders, id);
		}
		if (order != null) {
			return order;
		} else {
			// Reached when the first lookup found nothing; this searches sharedOrders.
			return OrderListUtils.findOrderById(sharedOrders, id);
		}
	}

	public boolean isDemoMode() {
		return AppSettings.isDemoMode();
	}

	public int getCrewMode() {
		return AppSettings.getCrewMode();
	}

	public Single<List<AssignedCrew>> fetchList() {
		return CrewLoader.observeCrewTracks().map(this::syncSaved);
	}

	public double getDistanceScale() {
		// Scaled by 1000, so a setting of 1.5 becomes 1500.0.
		return AppSettings.getDistanceScale() * 1000;
	}

	public List<AssignedCrew> getOrders() {
		return orders;
	}

	public int getMode() {
		return AppSettings.getMode();
	}

	public long getConnectTimeout() {
		int millis = TaxophoneApplication
				.instance()
				.getResources()
				.getInteger(R.integer.check_connection_timeout);
		// The smaller of the two wins: a timeout of 30000 with a resource of 10000 gives 10000.
		return Math.min(timeout, millis);
	}

	public List<AssignedCrew> getFiltered() {
		return OrderListUtils.filterActiveOrders(orders);
	}

	public List<AssignedCrew> filterList(List<AssignedCrew> crews) {
		return OrderListUtils.filterActiveOrders(crews);
	}

	public List<AssignedCrew> getSortedAvailable() {
		// Filters a snapshot of sharedOrders, which the loop below then compares against.
		List<AssignedCrew> crews = filterCrew(sharedOrders);
		if (sharedOrders != null) {
			// crews that were filtered out lose their key points
			for (AssignedCrew shared : sharedOrders) {
				// Uses AssignedCrew equality, and changes the shared crew objects themselves.
				if (shared != null && !crews.contains(shared)) {
					shared.setRouteQueue(new LinkedList<>());
				}
			}
		}
		return crews;
	}

	private List<AssignedCrew> prepareList(List<AssignedCrew> crews) {
		return OrderListUtils.prepareOrders(crews);
	}

	private List<AssignedCrew> filterCrew(List<AssignedCrew> crews) {
		// An active route takes precedence over the bus-crew check; only when neither holds are
		// all available orders used.
		if (RouteManager.getInstance().isRouteActive()) {
			return OrderListUtils.filterByTariff(crews);
		} else if (CrewManager.getInstance().isBusesCrew()) {
			return OrderListUtils.filterByCurrentCrewType(crews);
		} else {
			return OrderListUtils.getAvailableOrders(crews);
		}
	}

	private static void loadPhotoTo(AssignedCrew crew, int width, int height) throws Exception {
		CrewLoader.loadCarPhotoById(crew, width, height);
	}

	public Flowable<List<AssignedCrew>> fetchOrdersOrNull() {
		// Each emission replaces orders through filterByCrew, while subscribers still receive the
		// full list.
		return CrewLoader.observeCrews().map(this::filterByCrew);
	}

	public int getCount() {
		return AppSettings.getCount();
	}

	public List<AssignedCrew> getActiveOrders() {
		return OrderListUtils.filterWithBonus(orders);
	}

	public List<AssignedCrew> filterActive(List<AssignedCrew> crews) {
		return OrderListUtils.filterWithBonus(crews);
	}

	public List<AssignedCrew> getSortedOrders() {
		return OrderListUtils.copyAndSortOrders(orders);
	}

	public boolean isCrewsShown() {
		return AppSettings.isCrewsShown();
	}

	public boolean isCrewPhotosShown() {
		return AppSettings.isCrewPhotosShown();
	}

	public boolean isCrewRatingShown() {
		return AppSettings.isCrewRatingShown();
	}

	public boolean isFromCache() {
		return fromCache;
	}

	public boolean containsOrder(List<AssignedCrew> orders, AssignedCrew order) {
		return OrderListUtils.containsOrder(orders, order);
	}

	public boolean isCrewCarShown() {
		return AppSettings.isCrewCarShown();
	}

	public boolean isCrewDistanceShown() {
		return AppSettings.isCrewDistanceShown();
	}

	public boolean isCrewTimeShown() {
		return AppSettings.isCrewTimeShown();
	}

	public boolean isBusyCrewsShown() {
		return AppSettings.isBusyCrewsShown();
	}

	private static AssignedCrew identity(AssignedCrew crew) throws Exception {
		return crew;
	}

	public boolean isCrewTypeFilterOn() {
		return AppSettings.isCrewTypeFilterOn();
	}

	public boolean isCrewSortOn() {
		return AppSettings.isCrewSortOn();
	}

	public Single<AssignedCrew> loadPhotoAdaptive(final AssignedCrew order) {
		Callable<AssignedCrew> task;

		// With an active order the list-item size is used; otherwise the crew-info width and
		// driver-photo height are used. Both paths call the same loader and differ only in size.
		if (OrderManager.getInstance().isActive()) {
			TaxophoneApplication app = TaxophoneApplication.getInstance();
			int picWidth = (int) app
					.getResources()
					.getDimension(R.dimen.extra_large_margin);
			int picHeight = (int) TaxophoneApplication
					.instance()
					.getResources()
					.getDimension(R.dimen.available_crew_item_photo_height);

			task = () -> loadScaledPhoto(
					order,
					picWidth,
					picHeight
			);
		} else {
			int picWidth = (int) TaxophoneApplication
					.instance()
					.getResources()
					.getDimension(R.dimen.crew_info_image_width);
			int picHeight = (int) TaxophoneApplication
					.instance()
					.getResources()
					.getDimension(R.dimen.driver_photo_size);

			task = () -> loadDriverPhoto(
					order,
					picWidth,
					picHeight
			);
		}

		return Single.fromCallable(task);
	}

	public Single<AssignedCrew> loadPhotoSmall(final AssignedCrew order) {
		// One value serves as the side of the requested image.
		int target = (int) TaxophoneApplication
				.instance()
				.getResources()
				.getDimension(R.dimen.driver_photo_size);

		return Single.fromCallable(() -> loadSizedPhoto(
				order,
				target
		));
	}

	private static AssignedCrew loadScaledPhoto(AssignedCrew order, int width, int height) throws Exception {
		return CrewLoader.loadCarPhotoForCrew(order, width, height);
	}

	private static AssignedCrew loadDriverPhoto(AssignedCrew order, int width, int height) throws Exception {
		return CrewLoader.loadCarPhotoForCrew(order, width, height);
	}

	private static AssignedCrew loadSizedPhoto(AssignedCrew order, int size) throws Exception {
		return CrewLoader.loadDriverPhoto(order, size);
	}

	public Completable loadPhotoCompletable(final AssignedCrew order, int picWidth, int picHeight) {
		// The caller chooses the size; nothing loads until subscription.
		return Completable.fromAction(() -> loadPhotoInto(order, picWidth, picHeight));
	}

	private static void loadPhotoInto(AssignedCrew crew, int width, int height) throws Exception {
		CrewLoader.loadCarPhotoById(crew, width, height);
	}

	public List<AssignedCrew> selectFiltered(List<AssignedCrew> crews, boolean favouritesOnly, int limit) {
		// The sort flag is read from settings on every call.
		return OrderListUtils.getOrdersForList(
				crews,
				isCrewSortOn(),
				favouritesOnly,
				limit
		);
	}

	public Flowable<List<AssignedCrew>> fetchSyncedOrders() {
		return CrewLoader.observeCrewTracksPolled().map(this::syncAll);
	}

	private List syncAll(List crews) throws Exception {
		// The raw List type comes from the stream's element type. The merge fills sharedOrders
		// while the subscriber gets the input as is.
		mergeLists(sharedOrders, crews);
		return crews;
	}

	public List<AssignedCrew> getSharedOrders() {
		return sharedOrders;
	}

	public Flowable<List<AssignedCrew>> fetchFiltered() {
		return CrewLoader.observeFilteredCrews().map(this::syncFiltered);
	}

	private List syncFiltered(List crews) throws Exception {
		// Only the prepared copy is merged into orders; the subscriber still gets the unprepared
		// input.
		mergeLists(orders, prepareList(crews));
		return crews;
	}

	public Integer indexOfOrder(List<AssignedCrew> orders, AssignedCrew order) {
		return OrderListUtils.indexOfOrder(orders, order);
	}

	private List filterByCrew(List crews) throws Exception {
		// crew mode 1 keeps only crews of the selected crew type
		if (getCrewMode() == 1) {
			List<AssignedCrew> filtered = new ArrayList<>();
			CrewType currentType = CrewManager.getInstance().getCurrentCrewType();
			if (currentType != null) {
				for (AssignedCrew crew : (List<AssignedCrew>) crews) {
					if (crew != null && crew.getCrewGroupId() == currentType.getTypeId()) {
						filtered.add(crew);
					}
				}
				orders = filtered;
				return crews;
			}
		}
		// Reached in any other mode, or in mode 1 with no current crew type; orders then becomes
		// the emitted list itself.
		orders = crews;
		return crews;
	}

	public Flowable<List<AssignedCrew>> fetchCurrent() {
		return CrewLoader.observeOrderCrews().map(this::syncCurrent);
	}

	private List syncCurrent(List crews) throws Exception {
		mergeLists(orders, crews);
		return crews;
	}

	public List<AssignedCrew> getOrdersList() {
		return orders;
	}

	public Flowable<List<AssignedCrew>> fetchSavedList() {
		return CrewLoader.observePolledCrews().map(this::setOrders);
	}

	private List setOrders(List crews) throws Exception {
		// Stores the emitted list object, not a copy, so later clearOrders calls empty the list
		// the subscriber received.
		this.orders = crews;
		return crews;
	}

	private List syncSaved(List crews) throws Exception {
		mergeLists(sharedOrders, crews);
		return crews;
	}

	public Single<List<AssignedCrew>> loadFiltered() {
		return CrewLoader.observeAvailableCrews().map(this::syncWithList);
	}

	private List syncWithList(List crews) throws Exception {
		mergeLists(orders, prepareList(crews));
		return crews;
	}

	public void refreshToken() {
		sessionToken = createToken();
	}

	public void resetInstance() {
		instance = null;
	}

	public boolean sameOrders(List<AssignedCrew> list1, List<AssignedCrew> list2) {
		return OrderListUtils.areOrderListsEqual(list1, list2);
	}

	public boolean hasOrders() {
		return orders != null && orders.size() > 0;
	}

	public boolean hasNamedOrder() {
		// Reads the singleton's list, not this object's, so after resetInstance an old instance
		// inspects the new manager.
		List<AssignedCrew> crews = getInstance().getOrdersList();
		if (crews == null || crews.isEmpty()) {
			return false;
		}
		boolean isOrdered = false;
		for (AssignedCrew order : crews) {
			if (order == null) {
				continue;
			}
			// Stops at the first crew whose driver name is not empty; null entries are skipped.
			if (!TextUtils.isEmpty(order.getDriverName())) {
				isOrdered = true;
				break;
			}
		}
		return isOrdered;
	}

	public void clearOrders() {
		if (orders != null) {
			// Clears the list in place, unlike reset, which swaps in a new list.
			orders.clear();
		}
	}

	public void clearShared() {
		if (sharedOrders != null) {
			sharedOrders.clear();
		}
	}

	public boolean isFavoritesEnabled() {
		return AppSettings.isFavoritesEnabled();
	}

	public boolean isBlackListEnabled() {
		return AppSettings.isBlackListEnabled();
	}

	public boolean isCollapsedByDefault() {
		return AppSettings.isCollapsedByDefault();
	}

	public boolean isCrewSelectionEnabled() {
		return AppSettings.isCrewSelectionEnabled();
	}

	/** Crews are asked for only while the screens are in front. */
	public boolean isCrewsRequestEnabled() {
		return AppSettings.isCrewsRequestEnabled() && !paused;
	}

	public boolean isListEnabled() {
		return AppSettings.isListEnabled();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isCrewsLoaded() {
		// Stays false after a load that returned no crews, even though loaded is then true.
		return loaded && orders != null && !orders.isEmpty();
	}

	/** Crews that made an offer for the order. */
	public boolean hasActiveOrders() {
		return !getActiveOrders().isEmpty();
	}

	public List<AssignedCrew> getAssignedCrews() {
		return new ArrayList<>(sharedOrders);
	}

	private List markLoaded(List crews) {
		// Runs only when a list is emitted, so a failed load leaves loaded as it was.
		loaded = true;
		return crews;
	}

	public Single<List<AssignedCrew>> loadOrders() {
		return loadFiltered().map(this::markLoaded);
	}

	public Single<List<AssignedCrew>> loadCurrentOrders() {
		// Takes only the first emission; a stream that completes empty fails with
		// NoSuchElementException.
		return fetchCurrent().firstOrError().map(this::markLoaded);
	}

	public Single<List<AssignedCrew>> loadReservations() {
		return fetchList().map(this::markLoaded);
	}

	public Single<List<AssignedCrew>> loadOrderIds() {
		// Same stream as loadReservations, so it also merges into sharedOrders and sets loaded.
		return loadReservations();
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	/** Forgets the crews; the next load starts from scratch. */
	public void reset() {
		// A new list is used so that callers holding the old one keep its contents, while
		// sharedOrders is emptied in place.
		orders = new ArrayList<>();
		sharedOrders.clear();
		loaded = false;
		refreshToken();
	}
}
