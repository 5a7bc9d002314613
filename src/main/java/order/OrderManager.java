package order;

import app.json.adapters.OrderBundleApi;
import app.json.adapters.OrderBundleHelper;
import app.json.adapters.JaldaToApi;
import app.order3.OrderDraft;
import app.orderhistory.OrderHistorySettings;
import app.crew.CrewManager;
import app.events.VirtualServiceManager;
import auth.AuthManager;
import clientinfo.ClientInfoRepository;
import freight.FreightOrder;
import orderflow.OrderFlowManager;
import app.timezone.DriverTrack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewSlot;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleCheck;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import io.reactivex.subjects.PublishSubject;

/**
 * Lazily created singleton that holds the special-transport bundle state: services, bundles with
 * their orders, the selected items and the order draft being edited.
 */
public class OrderManager {

	private static OrderManager instance;

	private final OrderBundleApi dataSource;
	private final OrderHistorySettings cache;
	private final PublishSubject<OrderBundleCheck> addressSubject;

	private List<WorkType> services;
	/**
	 * Replaced wholesale by the store* steps, so callers of getBundleItemsMap may hold a stale
	 * map.
	 */
	private ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> bundleItems;
	private OrderBundle bundle;
	private OrderBundleCheck request;
	private long orderBundleId;
	private WorkType selectedService;
	private boolean emptyOptions;
	/**
	 * Set by reset() so observers know the state has been discarded.
	 */
	private boolean dirty = false;
	private List<JaldaToOrder> items;
	private List<FreightOrder> addresses;
	private JaldaToOrder secondaryItem;
	private FreightOrder addressDraft;
	private JaldaToOrder selectedItem;
	private boolean ready;
	private boolean active;


	private OrderManager() {
		dataSource = new OrderBundleApi();
		cache = new OrderHistorySettings();
		addressSubject = PublishSubject.create();
		bundleItems = new ConcurrentHashMap<>();
	}


	private static List fetchServices(String s, String s1) throws Exception {
		return JaldaToApi.fetchOrderBundleTypes(s, s1);
	}


	private List storeServices(List list) throws Exception {
		services = list;
		return list;
	}


	private void resetState() {
		selectedService = null;
		emptyOptions = false;
		request = null;
		ready = false;
	}


	private List fetchBundleItems(String s, String s2, Long aLong) throws Exception {
		return dataSource.fetchBundleOrders(orderBundleId, s, s2);
	}


	private List storeBundleItems(List list) throws Exception {
		// The orders are merged under orderBundleId as it stands when the response arrives, not
		// when the poll started.
		bundleItems = OrderBundleHelper.updateBundleOrders(list, bundleItems, orderBundleId);
		// Runs after the merge so that the selection is re-matched against the freshly updated
		// orders.
		selectedItem = OrderBundleHelper.findMatchingOrder(bundleItems, bundle, selectedItem);
		return list;
	}


	private CrewType crewTypeOf(int i) {
		return OrderBundleHelper.findCrewType(i);
	}


	public static OrderManager getInstance() {
		// The field is not volatile, so this double check gives no guarantee that another thread
		// sees a fully built instance.
		if (instance == null) {
			synchronized (OrderManager.class) {
				if (instance == null) {
					instance = new OrderManager();
				}
			}
		}
		return instance;
	}


	private int getCacheSize() {
		return cache.getOrdersCount();
	}


	private boolean shouldSaveAddress(OrderBundleCheck orderBundleCheck) {
		OrderDraft draft = OrderFlowManager.getInstance().getCurrentOrder();
		return OrderBundleHelper.hasChanges(orderBundleCheck, draft, selectedService);
	}


	private Boolean checkAvailability(String s, String s2) throws Exception {
		return dataSource.removeOrderBundle(s, s2);
	}


	private void cancelBundle() throws Exception {
		dataSource.requestDriverConnection(selectedItem);
	}


	private CreateOrderBundleResponse createOrderRequest(String s, OrderDraft draft) throws Exception {
		return dataSource.createOrderBundle(s, draft, request);
	}


	private static SingleSource saveAddresses(OrderDraft draft, CreateOrderBundleResponse createOrderBundleResponse) throws Exception {
		return SavedAddressesProvider.getInstance().resolveOrderBundleResponse(draft.getPoints(), createOrderBundleResponse);
	}


	private CreateOrderBundleResponse handleOrderCreated(CreateOrderBundleResponse createOrderBundleResponse) throws Exception {
		// A success flag with a non-positive id is passed through unchanged and leaves the current
		// state untouched.
		if (createOrderBundleResponse.isResultSuccess() && createOrderBundleResponse.getOrderBundleId() > 0) {
			orderBundleId = createOrderBundleResponse.getOrderBundleId();
			selectedService = null;
			resetState();
		}
		return createOrderBundleResponse;
	}


	private List fetchBundles(String s, String s2, Long aLong) throws Exception {
		return dataSource.fetchOrderBundles(s, s2);
	}


	private List storeBundles(List list) throws Exception {
		// bundle is re-resolved after every merge because the key objects in the map may have been
		// replaced.
		bundleItems = OrderBundleHelper.mergeBundles(list, bundleItems);
		bundle = OrderBundleHelper.findBundleById(orderBundleId, bundleItems);
		return new ArrayList(bundleItems.keySet());
	}


	private List fetchBundleItemsById(long l, String s, String s2) throws Exception {
		return dataSource.fetchBundleOrders(l, s, s2);
	}


	private List storeItems(List list) throws Exception {
		items = list;
		return list;
	}


	private List fetchAddressList(String s, String s2) throws Exception {
		return dataSource.fetchBundleSources(getCacheSize(), s, s2);
	}


	private List storeAddresses(List list) throws Exception {
		addresses = list;
		return list;
	}


	private List fetchItemsForBundle(long l, String s, String s2) throws Exception {
		return dataSource.fetchBundleOrders(l, s, s2);
	}


	private List storeItemsForBundle(long l, List list) throws Exception {
		bundleItems = OrderBundleHelper.updateBundleOrders(list, bundleItems, l);
		selectedItem = OrderBundleHelper.findMatchingOrder(bundleItems, bundle, selectedItem);
		return list;
	}


	private static OrderBundleCheck fetchOrderDraft(String s, String s2) throws Exception {
		return JaldaToApi.fetchOrder(s, s2);
	}


	private void applyOrderDraft(OrderBundleCheck orderBundleCheck) throws Exception {
		// Observers are notified before request is replaced, so they see the incoming draft while
		// getOrderDraft still returns the old one.
		if (shouldSaveAddress(orderBundleCheck)) {
			addressSubject.onNext(orderBundleCheck);
		}
		request = orderBundleCheck;
		// Keeps the user's earlier removal of every crew slot across a reload of the draft.
		if (emptyOptions) {
			request.getGroups().clear();
		}
	}


	private List fetchBundleMap(String s, String s2) throws Exception {
		return dataSource.fetchOrderBundles(s, s2);
	}


	private Map storeBundleMap(List list) throws Exception {
		bundleItems = OrderBundleHelper.mergeBundles(list, bundleItems);
		bundle = OrderBundleHelper.findBundleById(orderBundleId, bundleItems);
		return bundleItems;
	}


	public void resetAddresses() {
		this.addresses = null;
		this.secondaryItem = null;
		this.addressDraft = null;
		this.items = null;
	}


	public void clearItemFields() {
		if (request != null) {
			// Only the times are cleared; the slots themselves stay in the draft.
			for (CrewSlot slot : request.getGroups()) {
				if (slot != null) {
					slot.finishTime = null;
					slot.startTime = null;
				}
			}
		}
	}


	public void clearService() {
		selectedService = null;
	}


	public io.reactivex.Completable getCancelOrderTask() {
		return io.reactivex.Completable.fromAction(this::cancelBundle);
	}


	public Single<OrderBundleCheck> loadOrderDraft() {
		// All remote entry points repeat the same gate: token, then client, then the permission;
		// failures come back as errors in the returned stream rather than thrown.
		if (!AuthManager.getInstance().hasAccessToken()) {
			return Single.error(new IOException("authorized users only"));
		}
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo == null) {
			return Single.error(new IOException("access restricted"));
		}
		if (!clientInfo.canUseJaldaTo()) {
			return Single.error(new IOException("access restricted"));
		}
		String s = AuthManager.getInstance().getAccessToken();
		String s2 = VirtualServiceManager.getInstance().getSelectedServiceName();
		return Single.fromCallable(() -> fetchOrderDraft(s, s2)).doOnSuccess(this::applyOrderDraft);
	}


	public Single<CreateOrderBundleResponse> createOrder() {
		if (!AuthManager.getInstance().hasAccessToken()) {
			return Single.error(new IOException("authorized users only"));
		}
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo == null) {
			return Single.error(new IOException("access restricted"));
		}
		if (!clientInfo.canUseJaldaTo()) {
			return Single.error(new IOException("access restricted"));
		}
		// A draft must have been loaded through loadOrderDraft before an order can be created.
		if (request == null) {
			return Single.error(new IOException("parameter error"));
		}
		if (request.isIncorrectData()) {
			// The ^^^ markers wrap the server message so it can be cut out of the error text.
			return Single.error(new IOException(String.format("attr error ^^^%s^^^", request.getIncorrectDataMessage())));
		}
		String s = AuthManager.getInstance().getAccessToken();
		OrderDraft draft = OrderFlowManager.getInstance().getCurrentOrder();
		// Address saving runs after the create call and before the result is recorded;
		// handleOrderCreated receives the original response.
		return Single.fromCallable(() -> createOrderRequest(s, draft))
			.flatMap(response -> saveAddresses(draft, response))
			.map(this::handleOrderCreated);
	}


	public Single<Map<OrderBundle, List<JaldaToOrder>>> loadOrderItems() {
		if (!AuthManager.getInstance().hasAccessToken()) {
			return Single.error(new IOException("authorized users only"));
		}
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo == null) {
			return Single.error(new IOException("access restricted"));
		}
		if (!clientInfo.canUseJaldaTo()) {
			return Single.error(new IOException("access restricted"));
		}
		String s = AuthManager.getInstance().getAccessToken();
		String s2 = VirtualServiceManager.getInstance().getSelectedServiceName();
		return Single.fromCallable(() -> fetchBundleMap(s, s2)).map(this::storeBundleMap);
	}


	public List<WorkType> filterServices(List<WorkType> list) {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		// With no client or no loaded services, the input list is returned unfiltered.
		if (clientInfo == null || services == null) {
			return list;
		}
		List<Integer> types = clientInfo.getOrderBundleTypeFilter();
		// An empty type filter means no restriction.
		if (list == null || list.isEmpty() || types.isEmpty()) {
			return list;
		}
		List<WorkType> result = new ArrayList<>();
		// Iterates the cached services, not the list argument; the argument only decides whether
		// filtering happens.
		for (WorkType type : services) {
			if (type != null && types.contains(type.getTypeId())) {
				result.add(type);
			}
		}
		return result;
	}


	public Single<List<WorkType>> loadServices() {
		if (!AuthManager.getInstance().hasAccessToken()) {
			return Single.error(new IOException("authorized users only"));
		}
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo == null) {
			return Single.error(new IOException("access restricted"));
		}
		if (!clientInfo.canUseJaldaTo()) {
			return Single.error(new IOException("access restricted"));
		}
		// The cache is reused only while non-empty; an empty result triggers a new fetch every
		// time.
		if (services != null && !services.isEmpty()) {
			return Single.just(services);
		}
		String s = AuthManager.getInstance().getAccessToken();
		String s2 = VirtualServiceManager.getInstance().getSelectedServiceName();
		return Single.fromCallable(() -> fetchServices(s, s2)).map(this::storeServices);
	}


	public WorkType findCurrentService() {
		if (bundle != null && services != null && !services.isEmpty()) {
			for (WorkType type : services) {
				if (type != null && type.getTypeId() == bundle.getWorkTypeId()) {
					return type;
				}
			}
		}
		return null;
	}


	// polls every 10 seconds
	public Flowable<List<JaldaToOrder>> pollOrderItems() {
		String s = AuthManager.getInstance().getAccessToken();
		String s2 = VirtualServiceManager.getInstance().getSelectedServiceName();
		// Fires immediately and then every 10 seconds; token and service name are captured once,
		// so a later login change is not seen.
		return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
			.map(tick -> fetchBundleItems(s, s2, tick))
			.map(this::storeBundleItems);
	}


	public WorkType findServiceForBundle(OrderBundle orderBundle) {
		if (orderBundle != null && services != null && !services.isEmpty()) {
			for (WorkType type : services) {
				if (type != null && type.getTypeId() == orderBundle.getWorkTypeId()) {
					return type;
				}
			}
		}
		return null;
	}


	public void removeBundleItems() {
		// Removal needs a selected item as well, not just a current bundle.
		if (selectedItem != null && bundle != null && bundleItems != null) {
			bundleItems.remove(bundle);
		}
	}


	public int getBundleItemCount() {
		return bundleItems != null ? bundleItems.size() : 0;
	}


	public void removeExtra(CrewSlot slot) {
		if (request != null) {
			List<CrewSlot> list = request.getGroups();
			if (slot != null) {
				list.remove(slot);
			}
			// Set from the list after the removal so that a reloaded draft stays empty.
			emptyOptions = list.isEmpty();
		}
	}


	public OrderBundleCheck getOrderDraft() {
		return request;
	}


	public void setDirty(boolean value) {
		dirty = value;
	}


	public void setOrderBundleId(long id) {
		orderBundleId = id;
	}


	public long getOrderBundleId() {
		return orderBundleId;
	}


	public void setBundleDetails(DriverTrack details) {
		if (bundle != null) {
			bundle.setTimeZone(details);
		}
	}


	public List<JaldaToOrder> getBundleItems() {
		// Always returns a list, never null: empty when nothing is loaded or no bundle is chosen.
		if (bundleItems.isEmpty())
			return new ArrayList<>();

		if (bundle == null)
			return new ArrayList<>();

		List<JaldaToOrder> list = bundleItems.get(bundle);
		return list == null ? new ArrayList<>() : list;
	}


	public void setAddressDraft(FreightOrder draft) {
		addressDraft = draft;
	}


	public DriverTrack getBundleDetails() {
		return bundle != null ? bundle.getTimeZone() : null;
	}


	public void setSecondaryItem(JaldaToOrder item) {
		this.secondaryItem = item;
	}


	public FreightOrder getAddressDraft() {
		return addressDraft;
	}


	public void setSelectedItem(JaldaToOrder selectedOrder) {
		this.selectedItem = selectedOrder;
	}


	public JaldaToOrder getSecondaryItem() {
		return secondaryItem;
	}


	public void setBundle(OrderBundle bundle) {
		this.bundle = bundle;
	}


	public List<JaldaToOrder> getItems() {
		return items;
	}


	public void setReady(boolean ready) {
		this.ready = ready;
	}


	public JaldaToOrder getSelectedItem() {
		return selectedItem;
	}


	public void setService(WorkType service) {
		selectedService = service;
	}


	public OrderBundle getBundle() {
		return bundle;
	}


	public void setActive(boolean active) {
		// Only a change of state acts: deactivating drops the chosen service, activating clears
		// the current order's destinations.
		if (this.active != active) {
			this.active = active;
			if (!active) {
				selectedService = null;
			} else {
				OrderFlowManager.getInstance().getCurrentOrder().clearDestinations();
			}
		}
	}


	public Flowable<List<OrderBundle>> pollBundles() {
		if (!AuthManager.getInstance().hasAccessToken()) {
			return Flowable.error(new IOException("authorized users only"));
		}
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo == null) {
			return Flowable.error(new IOException("access restricted"));
		}
		if (!clientInfo.canUseJaldaTo()) {
			return Flowable.error(new IOException("access restricted"));
		}
		String s = AuthManager.getInstance().getAccessToken();
		String s2 = VirtualServiceManager.getInstance().getSelectedServiceName();
		return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
			.map(tick -> fetchBundles(s, s2, tick))
			.map(this::storeBundles);
	}


	public List<FreightOrder> getAddresses() {
		return addresses;
	}


	public Single<List<JaldaToOrder>> loadBundleItems(long id) {
		// Ids of zero or below are rejected before any request is made.
		if (id <= 0) {
			return Single.error(new IllegalArgumentException("empty bundle id error"));
		}
		String s = AuthManager.getInstance().getAccessToken();
		String s2 = VirtualServiceManager.getInstance().getSelectedServiceName();
		return Single.fromCallable(() -> fetchBundleItemsById(id, s, s2)).map(this::storeItems);
	}


	public ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> getBundleItemsMap() {
		return bundleItems;
	}


	public Single<List<FreightOrder>> loadAddresses(boolean force) {
		if (!AuthManager.getInstance().hasAccessToken()) {
			return Single.error(new IOException("authorized users only"));
		}
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo == null) {
			return Single.error(new IOException("access restricted"));
		}
		if (!clientInfo.canUseJaldaTo()) {
			return Single.error(new IOException("access restricted"));
		}
		String s = AuthManager.getInstance().getAccessToken();
		String s2 = VirtualServiceManager.getInstance().getSelectedServiceName();
		// A forced load clears the cached list in place, so anyone holding that list sees it
		// emptied.
		if (force && addresses != null) {
			addresses.clear();
		}
		if (addresses != null && !addresses.isEmpty()) {
			return Single.just(addresses);
		}
		return Single.fromCallable(() -> fetchAddressList(s, s2)).map(this::storeAddresses);
	}


	public Single<List<JaldaToOrder>> refreshBundleItems(long id) {
		if (id <= 0) {
			return Single.error(new IllegalArgumentException("empty bundle id error"));
		}
		String s = AuthManager.getInstance().getAccessToken();
		String s2 = VirtualServiceManager.getInstance().getSelectedServiceName();
		return Single.fromCallable(() -> fetchItemsForBundle(id, s, s2)).map(list -> storeItemsForBundle(id, list));
	}


	public PublishSubject<OrderBundleCheck> getAddressSubject() {
		return addressSubject;
	}


	public WorkType getService() {
		return selectedService;
	}


	public List<WorkType> getFilteredServices() {
		return filterServices(services);
	}


	public boolean isDirty() {
		return dirty;
	}


	public boolean isReady() {
		return ready;
	}


	public boolean isActive() {
		return active;
	}


	public void addCrewType(int id) {
		if (request != null) {
			List<CrewSlot> list = request.getGroups();
			CrewType type = crewTypeOf(id);
			if (type != null) {
				list.add(new CrewSlot(type));
			}
			// Recomputed even when the crew type is unknown and nothing was added.
			emptyOptions = list.isEmpty();
		}
	}


	public boolean canUseCrew() {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo == null) {
			return false;
		}
		return clientInfo.canUseJaldaTo() && CrewManager.getInstance().hasNormalTypes();
	}


	public Single<Boolean> checkAvailabilityAsync() {
		if (!AuthManager.getInstance().hasAccessToken()) {
			return Single.error(new IOException("authorized users only"));
		}
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo == null) {
			return Single.error(new IOException("access restricted"));
		}
		if (!clientInfo.canUseJaldaTo()) {
			return Single.error(new IOException("access restricted"));
		}
		String s = AuthManager.getInstance().getAccessToken();
		String s2 = VirtualServiceManager.getInstance().getSelectedServiceName();
		return Single.fromCallable(() -> checkAvailability(s, s2));
	}


	/**
	 * request and emptyOptions survive this reset; clearOrderDraft clears them.
	 */
	public void reset() {
		orderBundleId = 0;
		selectedItem = null;
		bundle = null;
		selectedService = null;
		dirty = true;
		OrderBundleHelper.resetRequirementValues(services);
	}


	public void clearOrderDraft() {
		request = null;
		emptyOptions = false;
	}
}
