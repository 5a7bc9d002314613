/*
 * Holds, as one instance per process, the client-side state of two order flows and gives the
 * screens RxJava sources that fetch from the server and write the results back into its fields.
 * The bundle flow keeps a draft request with crew slots, cached service types, addresses and a map
 * from each bundle to its orders, which polling refreshes every 10 seconds. The taxi flow keeps
 * the draft route and its preliminary cost, the followed orders with one current order, a pending
 * edit, chat, feedback choices and per-order notes on the device. Bundle server methods read the
 * token and service name when called, and most of them first fail with an IOException unless a
 * token exists and the current client may use this service; taxi calls read the token when
 * subscribed. Most fields are plain and unguarded, apart from the concurrent maps, the
 * copy-on-write order list and the synchronized chat repository lookup.
 */
package order;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;
import android.util.Base64;

import app.address2.AddressBeforeCreating;
import app.address2.AddressCode;
import routes.RouteManager;
import app.wiring.ApiClient;
import app.util.FormatUtils;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreationData;
import app.address2.AddressItem;
import app.crew3.CrewLoader;
import app.crew5.AssignedCrew;
import app.order3.Order;
import app.order3.Order2;
import app.order3.OrderWaypoint;
import app.order5.DeletableOrder;
import app.order.payment.PaymentManager;
import app.rx.schedulers.DebugLogger;
import order_details.LastOrderInfo;
import order_details.OrderDetails;
import order_map.GeoPosition;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.internal.AgreementPdf;
import ru.zenrenix.taxophone.provider.order_provider.internal.CrewAvailability;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderChatRepository;
import ru.zenrenix.taxophone.provider.order_provider.internal.ContactInfoReader;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderFeedbackApi;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderPreliminaryCostApi;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRemoteApi;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateLoader;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateLoader2;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderUtils;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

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
import app.timezone.DriverTrack;

import java.io.File;
import java.io.FileOutputStream;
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
import android.net.Uri;
import io.reactivex.SingleSource;

import io.reactivex.subjects.PublishSubject;

/**
 * Reached only through getInstance, because the constructor is private.
 */
public class OrderManager {

	private static volatile OrderManager instance;

	/**
	 * Blocking server access for bundles; every fetch helper below goes through it or through the
	 * static JaldaToApi calls.
	 */
	private final OrderBundleApi dataSource;
	private final OrderHistorySettings cache;
	/**
	 * Emits a loaded bundle draft when OrderBundleHelper.hasChanges reports that it differs from
	 * the taxi draft and selected service; as a PublishSubject it drops emissions made before
	 * anyone subscribes.
	 */
	private final PublishSubject<OrderBundleCheck> addressSubject;

	private List<WorkType> services;
	/**
	 * Maps each loaded bundle to its orders; storeBundles and storeBundleMap merge new bundles
	 * into it, the store-items methods replace one bundle's list, and bundle points at the key
	 * whose id equals orderBundleId.
	 */
	private ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> bundleItems;
	private OrderBundle bundle;
	/**
	 * The bundle draft loaded by loadOrderDraft; createOrder fails while it is null, and
	 * removeExtra and addCrewType edit its crew slot list in place.
	 */
	private OrderBundleCheck request;
	private long orderBundleId;
	private WorkType selectedService;
	/**
	 * True once the user has removed every crew slot; applyOrderDraft then empties the groups of a
	 * newly loaded draft as well, so a reload does not bring the removed slots back.
	 */
	private boolean emptyOptions;
	private boolean dirty = false;
	private List<JaldaToOrder> items;
	private List<FreightOrder> addresses;
	private JaldaToOrder secondaryItem;
	private FreightOrder addressDraft;
	private JaldaToOrder selectedItem;
	private boolean ready;
	private boolean active;


	/**
	 * Creates the API helper, the history settings, the subject and an empty map once; every other
	 * field starts empty, zero or false until a load or a setter fills it.
	 */
	private OrderManager() {
		dataSource = new OrderBundleApi();
		cache = new OrderHistorySettings();
		addressSubject = PublishSubject.create();
		bundleItems = new ConcurrentHashMap<>();
	}


	/**
	 * Static blocking fetch of the bundle service types; it runs on whatever thread subscribes to
	 * loadServices.
	 */
	private static List fetchServices(String token, String serviceName) throws Exception {
		return JaldaToApi.fetchOrderBundleTypes(token, serviceName);
	}


	/**
	 * Caches the list for loadServices, filterServices and the service lookups; an empty list is
	 * cached too, but loadServices treats it as no cache and fetches again.
	 */
	private List storeServices(List loadedServices) throws Exception {
		services = loadedServices;
		return loadedServices;
	}


	/**
	 * Clears the draft choices after a successful create; orderBundleId, bundle and the bundle map
	 * keep their values.
	 */
	private void resetState() {
		selectedService = null;
		emptyOptions = false;
		request = null;
		ready = false;
	}


	/**
	 * The bundle id is read from the field each time this runs, so a setOrderBundleId call between
	 * polls switches which bundle is fetched.
	 */
	private List fetchBundleItems(String token, String serviceName, Long tick) throws Exception {
		return dataSource.fetchBundleOrders(orderBundleId, token, serviceName);
	}


	/**
	 * Writes the fetched orders under orderBundleId in the map, then finds selectedItem again
	 * among them so the selection points at fresh data; the fetched list passes on unchanged.
	 */
	private List storeBundleItems(List bundleOrders) throws Exception {
		bundleItems = OrderBundleHelper.updateBundleOrders(bundleOrders, bundleItems, orderBundleId);
		selectedItem = OrderBundleHelper.findMatchingOrder(bundleItems, bundle, selectedItem);
		return bundleOrders;
	}


	/**
	 * Looks the crew type up by id through OrderBundleHelper; addCrewType skips a null answer for
	 * an unknown id.
	 */
	private CrewType crewTypeOf(int crewTypeId) {
		return OrderBundleHelper.findCrewType(crewTypeId);
	}


	public static OrderManager getInstance() {
		// The field is volatile, so this double check ensures that another thread sees a fully
		// built instance.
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


	/**
	 * Compares the loaded bundle draft with the taxi draft and the selected service type;
	 * applyOrderDraft publishes only on true.
	 */
	private boolean shouldSaveAddress(OrderBundleCheck orderBundleCheck) {
		OrderDraft draft = getOrderDraft();
		return OrderBundleHelper.hasChanges(orderBundleCheck, draft, selectedService);
	}


	/**
	 * Blocking server call whose Boolean answer removeOrderBundleAsync emits unchanged.
	 */
	private Boolean removeOrderBundle(String token, String serviceName) throws Exception {
		return dataSource.removeOrderBundle(token, serviceName);
	}


	/**
	 * The cancel task does only this call, passing selectedItem as it is when the task runs.
	 */
	private void cancelBundle() throws Exception {
		dataSource.requestDriverConnection(selectedItem);
	}


	/**
	 * Reads the request field when the callable runs, not when createOrder was called, so a draft
	 * replaced in between is the one sent.
	 */
	private CreateOrderBundleResponse createOrderRequest(String token, OrderDraft draft) throws Exception {
		return dataSource.createOrderBundle(token, draft, request);
	}


	/**
	 * Resolves the draft's points against the creation response through SavedAddressesProvider;
	 * createOrder waits for it and then drops its value.
	 */
	private static SingleSource saveAddresses(OrderDraft draft, CreateOrderBundleResponse createOrderBundleResponse) throws Exception {
		return SavedAddressesProvider.getInstance().resolveOrderBundleResponse(draft.getPoints(), createOrderBundleResponse);
	}


	/**
	 * Only a successful response with an id above zero is adopted: id 57 becomes orderBundleId and
	 * the draft choices reset. A failed or zero-id response passes through unchanged.
	 */
	private CreateOrderBundleResponse handleOrderCreated(CreateOrderBundleResponse createOrderBundleResponse) throws Exception {
		if (createOrderBundleResponse.isResultSuccess() && createOrderBundleResponse.getOrderBundleId() > 0) {
			orderBundleId = createOrderBundleResponse.getOrderBundleId();
			selectedService = null;
			resetState();
		}
		return createOrderBundleResponse;
	}


	/**
	 * Same fetch as fetchBundleMap; pollBundles calls it on every tick.
	 */
	private List fetchBundles(String token, String serviceName, Long tick) throws Exception {
		return dataSource.fetchOrderBundles(token, serviceName);
	}


	/**
	 * Merges the loaded bundles into the map, finds bundle again by orderBundleId (null when none
	 * matches) and returns a new list of the map's keys, so later map changes do not alter what
	 * subscribers received.
	 */
	private List storeBundles(List loadedBundles) throws Exception {
		bundleItems = OrderBundleHelper.mergeBundles(loadedBundles, bundleItems);
		bundle = OrderBundleHelper.findBundleById(orderBundleId, bundleItems);
		return new ArrayList(bundleItems.keySet());
	}


	private List fetchBundleItemsById(long bundleId, String token, String serviceName) throws Exception {
		return dataSource.fetchBundleOrders(bundleId, token, serviceName);
	}


	/**
	 * Keeps the orders of a bundle opened by id apart from the map for getItems; unlike
	 * storeItemsForBundle it leaves bundleItems and selectedItem alone.
	 */
	private List storeItems(List loadedItems) throws Exception {
		items = loadedItems;
		return loadedItems;
	}


	/**
	 * Passes the number of orders kept in OrderHistorySettings along with the token and service
	 * name.
	 */
	private List fetchAddressList(String token, String serviceName) throws Exception {
		return dataSource.fetchBundleSources(getCacheSize(), token, serviceName);
	}


	private List storeAddresses(List loadedAddresses) throws Exception {
		addresses = loadedAddresses;
		return loadedAddresses;
	}


	private List fetchItemsForBundle(long bundleId, String token, String serviceName) throws Exception {
		return dataSource.fetchBundleOrders(bundleId, token, serviceName);
	}


	/**
	 * Same as storeBundleItems, but for the id given to refreshBundleItems instead of
	 * orderBundleId.
	 */
	private List storeItemsForBundle(long bundleId, List bundleOrders) throws Exception {
		bundleItems = OrderBundleHelper.updateBundleOrders(bundleOrders, bundleItems, bundleId);
		selectedItem = OrderBundleHelper.findMatchingOrder(bundleItems, bundle, selectedItem);
		return bundleOrders;
	}


	/**
	 * Static blocking fetch of the bundle draft for loadOrderDraft.
	 */
	private static OrderBundleCheck fetchOrderDraft(String token, String serviceName) throws Exception {
		return JaldaToApi.fetchOrder(token, serviceName);
	}


	/**
	 * Publishing comes before storing, so a subscriber reacting inside onNext still sees the
	 * previous request through getBundleCheck. When emptyOptions is set, the new draft's group
	 * list is then cleared in place.
	 */
	private void applyOrderDraft(OrderBundleCheck orderBundleCheck) throws Exception {
		if (shouldSaveAddress(orderBundleCheck)) {
			addressSubject.onNext(orderBundleCheck);
		}
		request = orderBundleCheck;
		if (emptyOptions) {
			request.getGroups().clear();
		}
	}


	private List fetchBundleMap(String token, String serviceName) throws Exception {
		return dataSource.fetchOrderBundles(token, serviceName);
	}


	/**
	 * Same merge as storeBundles, but emits the live map itself, so loadOrderItems subscribers see
	 * its later changes.
	 */
	private Map storeBundleMap(List loadedBundles) throws Exception {
		bundleItems = OrderBundleHelper.mergeBundles(loadedBundles, bundleItems);
		bundle = OrderBundleHelper.findBundleById(orderBundleId, bundleItems);
		return bundleItems;
	}


	/**
	 * Forgets the address list, the address draft, secondaryItem and items; the next loadAddresses
	 * therefore fetches from the server.
	 */
	public void resetAddresses() {
		this.addresses = null;
		this.secondaryItem = null;
		this.addressDraft = null;
		this.items = null;
	}


	/**
	 * Clears the start and finish times of every non-null crew slot in the draft; without a loaded
	 * draft it does nothing.
	 */
	public void clearItemFields() {
		if (request != null) {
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


	/**
	 * fromAction turns any exception from the server call into an error signal of the Completable.
	 */
	public io.reactivex.Completable getCancelOrderTask() {
		return io.reactivex.Completable.fromAction(this::cancelBundle);
	}


	/**
	 * The checks run at this call and return an already failed Single; the token and service name
	 * are captured now, while the fetch and applyOrderDraft run on subscription.
	 */
	public Single<OrderBundleCheck> loadOrderDraft() {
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
		String token = AuthManager.getInstance().getAccessToken();
		String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
		return Single.fromCallable(() -> fetchOrderDraft(token, serviceName)).doOnSuccess(this::applyOrderDraft);
	}


	/**
	 * The taxi draft is taken at this call, while the bundle request is read again when the
	 * callable runs. Success then goes through saving the draft's addresses and
	 * handleOrderCreated; a failing address save fails the whole Single.
	 */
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
		if (request == null) {
			return Single.error(new IOException("parameter error"));
		}
		// The server's message is put between ^^^ markers in the exception text: a message Bad
		// time gives attr error ^^^Bad time^^^.
		if (request.isIncorrectData()) {
			return Single.error(new IOException(String.format("attr error ^^^%s^^^", request.getIncorrectDataMessage())));
		}
		String token = AuthManager.getInstance().getAccessToken();
		OrderDraft draft = getOrderDraft();
		return Single.fromCallable(() -> createOrderRequest(token, draft))
			.flatMap(response -> Single.wrap((SingleSource<?>) saveAddresses(draft, response)).map(saved -> response))
			.map(this::handleOrderCreated);
	}


	/**
	 * Fetches every bundle of the selected service and merges them into the shared map; the
	 * emitted map is the live one.
	 */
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
		String token = AuthManager.getInstance().getAccessToken();
		String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
		return Single.fromCallable(() -> fetchBundleMap(token, serviceName)).map(this::storeBundleMap);
	}


	/**
	 * Returns the argument untouched when there is no client, no cached services, an empty
	 * argument or an empty type filter. Otherwise the result is built from the cached services,
	 * not from the argument: with filter ids 2 and 5 and cached types 1, 2 and 5 it holds types 2
	 * and 5 in cached order.
	 */
	public List<WorkType> filterServices(List<WorkType> list) {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo == null || services == null) {
			return list;
		}
		List<Integer> types = clientInfo.getOrderBundleTypeFilter();
		if (list == null || list.isEmpty() || types.isEmpty()) {
			return list;
		}
		List<WorkType> result = new ArrayList<>();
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
		// A non-empty cache skips the server call; only storeServices replaces the list, so once
		// filled it lasts for the process.
		if (services != null && !services.isEmpty()) {
			return Single.just(services);
		}
		String token = AuthManager.getInstance().getAccessToken();
		String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
		return Single.fromCallable(() -> fetchServices(token, serviceName)).map(this::storeServices);
	}


	/**
	 * Linear search of the cached services for the type whose id equals the bundle's work type id;
	 * null without a bundle, without a cache or without a match.
	 */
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
		// Token and service name are captured once, so a later sign-in or service switch needs a
		// new subscription.
		String token = AuthManager.getInstance().getAccessToken();
		String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
		// Emits at once and then every 10 s; each tick runs a blocking fetch on the interval's
		// computation thread unless the subscriber moves it, and an exception from the fetch ends
		// the stream.
		return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
			.map(tick -> fetchBundleItems(token, serviceName, tick))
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


	/**
	 * Drops the current bundle's entry only when an order is also selected; the bundle field
	 * itself stays set.
	 */
	public void removeBundleItems() {
		if (selectedItem != null && bundle != null && bundleItems != null) {
			bundleItems.remove(bundle);
		}
	}


	/**
	 * Counts bundles in the map, not their orders.
	 */
	public int getBundleItemCount() {
		return bundleItems != null ? bundleItems.size() : 0;
	}


	/**
	 * Removes the given slot if it is present and recomputes emptyOptions from the slots left; a
	 * null slot only recomputes the flag.
	 */
	public void removeExtra(CrewSlot slot) {
		if (request != null) {
			List<CrewSlot> slots = request.getGroups();
			if (slot != null) {
				slots.remove(slot);
			}
			emptyOptions = slots.isEmpty();
		}
	}


	public OrderBundleCheck getBundleCheck() {
		return request;
	}


	public void setDirty(boolean value) {
		dirty = value;
	}


	/**
	 * Polling and both bundle merges read this id to pick the bundle, so set it before
	 * subscribing.
	 */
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


	/**
	 * Gives a new empty list when nothing is loaded or selected, otherwise the list stored in the
	 * map for the bundle.
	 */
	public List<JaldaToOrder> getBundleItems() {
		if (bundleItems.isEmpty())
			return new ArrayList<>();

		if (bundle == null)
			return new ArrayList<>();

		List<JaldaToOrder> bundleOrders = bundleItems.get(bundle);
		return bundleOrders == null ? new ArrayList<>() : bundleOrders;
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


	/**
	 * Later stores look for this selection in the fresh data, so setting it decides which order
	 * the next store matches.
	 */
	public void setSelectedItem(JaldaToOrder selectedOrder) {
		this.selectedItem = selectedOrder;
	}


	public JaldaToOrder getSecondaryItem() {
		return secondaryItem;
	}


	/**
	 * A bundle set here is replaced by the next storeBundles or storeBundleMap, which resolve it
	 * again by orderBundleId.
	 */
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


	/**
	 * Acts only on a real change: turning off forgets the selected service type, turning on
	 * empties the taxi draft's destinations.
	 */
	public void setActive(boolean active) {
		if (this.active != active) {
			this.active = active;
			if (!active) {
				selectedService = null;
			} else {
				getOrderDraft().clearDestinations();
			}
		}
	}


	/**
	 * Same access checks as the single loads, but as failed Flowables; each 10-second tick fetches
	 * all bundles again and emits a snapshot of the map's keys.
	 */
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
		String token = AuthManager.getInstance().getAccessToken();
		String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
		return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
			.map(tick -> fetchBundles(token, serviceName, tick))
			.map(this::storeBundles);
	}


	public List<FreightOrder> getAddresses() {
		return addresses;
	}


	/**
	 * Does not make the access checks of the other loads; an id of zero or below fails at once
	 * with IllegalArgumentException.
	 */
	public Single<List<JaldaToOrder>> loadBundleItems(long id) {
		if (id <= 0) {
			return Single.error(new IllegalArgumentException("empty bundle id error"));
		}
		String token = AuthManager.getInstance().getAccessToken();
		String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
		return Single.fromCallable(() -> fetchBundleItemsById(id, token, serviceName)).map(this::storeItems);
	}


	public ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> getBundleItemsMap() {
		return bundleItems;
	}


	/**
	 * force empties the cached list in place before the cache check, so the call falls through to
	 * a fetch; without force a non-empty cache is returned as it is. An empty fetched list is
	 * cached but fetched again the next time.
	 */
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
		String token = AuthManager.getInstance().getAccessToken();
		String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
		if (force && addresses != null) {
			addresses.clear();
		}
		if (addresses != null && !addresses.isEmpty()) {
			return Single.just(addresses);
		}
		return Single.fromCallable(() -> fetchAddressList(token, serviceName)).map(this::storeAddresses);
	}


	/**
	 * Like loadBundleItems, but writes the orders into the bundle map under the given id and
	 * refreshes selectedItem.
	 */
	public Single<List<JaldaToOrder>> refreshBundleItems(long id) {
		if (id <= 0) {
			return Single.error(new IllegalArgumentException("empty bundle id error"));
		}
		String token = AuthManager.getInstance().getAccessToken();
		String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
		return Single.fromCallable(() -> fetchItemsForBundle(id, token, serviceName)).map(bundleOrders -> storeItemsForBundle(id, bundleOrders));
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


	/**
	 * Appends a slot for the crew type with that id if OrderBundleHelper knows it; an unknown id
	 * adds nothing, and emptyOptions is recomputed either way.
	 */
	public void addCrewType(int id) {
		if (request != null) {
			List<CrewSlot> slots = request.getGroups();
			CrewType type = crewTypeOf(id);
			if (type != null) {
				slots.add(new CrewSlot(type));
			}
			emptyOptions = slots.isEmpty();
		}
	}


	/**
	 * True only for a known client allowed to use this service while CrewManager reports normal
	 * crew types.
	 */
	public boolean canUseCrew() {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo == null) {
			return false;
		}
		return clientInfo.canUseJaldaTo() && CrewManager.getInstance().hasNormalTypes();
	}


	public Single<Boolean> removeOrderBundleAsync() {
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
		String token = AuthManager.getInstance().getAccessToken();
		String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
		return Single.fromCallable(() -> removeOrderBundle(token, serviceName));
	}


	/**
	 * Drops the bundle selection and the service and marks the state dirty for isDirty readers;
	 * the map, the addresses and the cached service list stay, and OrderBundleHelper resets the
	 * requirement values on the cached services.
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


	// ------------------------------------------------------------------------------------------
	// Taxi orders: the draft being built, the orders being followed, the preliminary cost and the
	// flags of the order screens. Data lives in OrderDraft / Order / Order2; this class holds the
	// current ones and answers the questions the screens ask about them.
	// ------------------------------------------------------------------------------------------

	private OrderDraft orderDraft = new OrderDraft();
	/**
	 * Set by saveOrderDraft and made current again by restoreOrderFromStore; clearDraft leaves it
	 * as it is.
	 */
	private OrderDraft savedDraft;
	private Order currentOrder;
	/**
	 * The change set of an order being edited (see createOrderDraft); it also goes into the
	 * preliminary cost call and decides hasCustomCost.
	 */
	private Order2 pendingOrder;
	/**
	 * Copy-on-write, so loops over it may remove entries (removeOrder, applyOrderState) without
	 * ConcurrentModificationException; each loop walks the snapshot taken when it began.
	 */
	private final List<Order> orders = new CopyOnWriteArrayList<>();
	private OrderPreliminaryInfo preliminaryInfo;
	private final PublishSubject<OrderPreliminaryInfo> preliminaryInfoSubject = PublishSubject.create();
	private final PublishSubject<Boolean> resultSubject = PublishSubject.create();
	/**
	 * Starts at FALSE so a late subscriber to observeOrderReset gets a value at once; setOrders
	 * emits true when it finds no order and applyOrderState emits FALSE.
	 */
	private final BehaviorSubject<Boolean> readySubject = BehaviorSubject.createDefault(Boolean.FALSE);
	/**
	 * Ids are kept as strings: removeOrder adds them here and clearOrderLogById takes them out.
	 */
	private final Set<String> hiddenOrderIds = new HashSet<>();
	private final Set<String> bonusAppliedOrderIds = new HashSet<>();
	private final Set<String> viewedOrderIds = new HashSet<>();
	/**
	 * Per-order notes on the device under keys of the form id|kind or id|service|kind (see
	 * noteKey), e.g. the share link of order 42 under 42|link.
	 */
	private final Map<String, String> orderNotes = new ConcurrentHashMap<>();
	/**
	 * Tip amounts per order id from saveAward; clearPayment and clearOrderCacheFor remove them.
	 */
	private final Map<Long, Double> orderCosts = new ConcurrentHashMap<>();
	private final Map<Long, Long> orderTimestamps = new ConcurrentHashMap<>();
	/**
	 * Feedback choices picked for a bad rating; readOrderItems holds those for a good one (see
	 * getOrderItems).
	 */
	private final List<OrderWaypoint> orderItems = new ArrayList<>();
	private final List<OrderWaypoint> readOrderItems = new ArrayList<>();
	private List<Requirement> requirements = new ArrayList<>();
	private List<Requirement> feedbackRequirements = new ArrayList<>();
	private AssignedCrew crewInfo;
	private AddressBeforeCreating addressToShow;
	private AddressBeforeCreating lastMapAddress;
	private AddressBeforeCreating dropoffPoint;
	private AddressBeforeCreating departureAddress;
	private OrderForCreatingResponse creatingResponse;
	private String orderTimeText;
	private String finishDate;
	private String destinationName;
	private String pickupName;
	private String notificationOrderId;
	private String lastOrderId;
	/**
	 * Index of the draft point to flag, -1 for none; getSelectedArrivalIndex reads this same
	 * field, so the two always share one value.
	 */
	private int stopErrorIndex = -1;
	private long lastUpdateTime;
	private long searchStartTime;
	private long lastRatedMessageId;
	private double selectedTips;
	private boolean driverArrived;
	private boolean noCrewFound;
	private boolean orderChanged;
	private boolean orderCreated;
	private boolean orderCreationInProgress;
	private boolean orderRestoring;
	private boolean orderFlag;
	private boolean preOrdering;
	private boolean crewPreselected;
	private boolean crewSelected;
	private boolean selectingAddress;
	private boolean selectingCrew;
	private boolean autoSelectCrew = true;
	private boolean bidsRequired;
	private boolean costChangeConfirmed;
	private boolean finishHandled;
	private boolean holdSuccessShown;
	private boolean attributesCheckEnabled = true;
	private boolean needMoveToSelectedAddress;
	private boolean needsRefresh;
	private boolean editing;

	/**
	 * Resources come from the application instance on every call, so the config values below are
	 * read fresh each time.
	 */
	private static Resources res() {
		return TaxophoneApplication.instance().getResources();
	}

	private static boolean setting(int boolRes) {
		return res().getBoolean(boolRes);
	}

	private static int settingInt(int intRes) {
		return res().getInteger(intRes);
	}

	private static ClientInfo client() {
		return ClientInfoRepository.getInstance().getCurrentClient();
	}

	private static String authToken() {
		return AuthManager.getInstance().getAccessToken();
	}

	private static String serviceName() {
		return VirtualServiceManager.getInstance().getSelectedServiceName();
	}

	/**
	 * An absent order or a null state counts as not in the given states.
	 */
	private static boolean inStates(Order order, List<String> states) {
		return order != null && order.getState() != null && states.contains(order.getState());
	}

	// ---- draft ----

	public OrderDraft getOrderDraft() {
		return orderDraft;
	}

	public OrderDraft getRequestState() {
		return orderDraft;
	}

	/**
	 * A null argument gives a new empty draft, so orderDraft is never null and the draft reads
	 * below need no null check.
	 */
	public void setDraft(OrderDraft draft) {
		orderDraft = draft != null ? draft : new OrderDraft();
	}

	/** Keeps the draft, with the service, crew type and requirements it was made with, for later. */
	public void saveOrderDraft(OrderDraft draft) {
		// The draft is stamped with the selected service, the current crew type when it has an id,
		// and the current requirements list itself; a null draft just clears the saved one.
		if (draft != null) {
			draft.setServiceId(VirtualServiceManager.getInstance().getSelectedServiceId());
			CrewType type = CrewManager.getInstance().getCurrentCrewType();
			if (type != null && type.getTypeId() != null) draft.setCrewTypeId(type.getTypeId());
			draft.setRequirements(requirements);
		}
		savedDraft = draft;
	}

	public OrderDraft getSavedDraft() {
		return savedDraft;
	}

	public void clearSavedDraft() {
		savedDraft = null;
	}

	/** Makes the saved draft the current one again, with the requirements it was saved with. */
	public void restoreOrderFromStore() {
		if (savedDraft == null) return;
		orderDraft = savedDraft;
		// Requirements are copied, so later edits of the current list do not reach the saved
		// draft; a saved draft without requirements keeps the current ones.
		if (savedDraft.getRequirements() != null) requirements = new ArrayList<>(savedDraft.getRequirements());
	}

	/** A new empty draft; the old one stays as the saved draft only when it was saved before. */
	public void clearDraft() {
		// Also forgets the stop error index, the cost and the crew preselection; requirements and
		// the saved draft survive.
		orderDraft = new OrderDraft();
		stopErrorIndex = -1;
		preliminaryInfo = null;
		crewPreselected = false;
	}

	public void invalidateDraft() {
		// Drops both copies of the cost, the one on the draft and the manager's own.
		orderDraft.resetPreliminaryInfo();
		preliminaryInfo = null;
	}

	/**
	 * Delegates to the draft; isRouteComplete adds the need for a departure and a destination.
	 */
	public boolean isDraftValid() {
		return orderDraft.allPointsValid();
	}

	public AddressBeforeCreating getFirstAddress() {
		return orderDraft.getFirstPoint();
	}

	public AddressBeforeCreating getDepartureAddress() {
		return departureAddress != null ? departureAddress : orderDraft.getFirstPoint();
	}

	/**
	 * A non-null address also replaces the draft's first point; null only drops the override, so
	 * getDepartureAddress falls back to the draft's first point.
	 */
	public void setDepartureAddress(AddressBeforeCreating address) {
		departureAddress = address;
		if (address != null) {
			orderDraft.replaceFirstPoint(address);
		}
	}

	public boolean isDepartureSet() {
		AddressBeforeCreating first = orderDraft.getFirstPoint();
		// A departure without a location does not count as set.
		return first != null && first.hasLocation();
	}

	public AddressBeforeCreating getArrivalAddress() {
		// The last point counts as the arrival only when the draft has at least one destination; a
		// departure-only draft gives null.
		return orderDraft.getDestinationCount() > 0 ? orderDraft.getLastPoint() : null;
	}

	public AddressBeforeCreating getDestination() {
		return getArrivalAddress();
	}

	public AddressBeforeCreating getDropoffPoint() {
		return dropoffPoint != null ? dropoffPoint : getArrivalAddress();
	}

	public void setDropoffPoint(AddressBeforeCreating point) {
		dropoffPoint = point;
	}

	/** Puts the address as the draft's first point, the pickup (its callers: a repeated ride's departure, a promotion's address, an empty draft's map point). */
	public void setDestinationStop(AddressBeforeCreating address) {
		// A null address is ignored and the first point stays as it was.
		if (address != null) {
			setDepartureAddress(address);
		}
	}

	public void setDestinationName(String name) {
		destinationName = name;
	}

	public void setPickupName(String name) {
		pickupName = name;
	}

	public AddressBeforeCreating getPreliminaryAddress() {
		return getArrivalAddress();
	}

	public List<AddressBeforeCreating> getAddressList() {
		return orderDraft.getPoints();
	}

	public List<AddressBeforeCreating> getStopsList() {
		return orderDraft.getIntermediatePoints();
	}

	public void addStop(AddressBeforeCreating address) {
		// At most getMaxStopsCount stops plus departure and destination: with a limit of 3 a fifth
		// point is accepted and a sixth refused. The new stop goes just before the last point, so
		// [A, B] becomes [A, X, B]; an empty draft takes it at index 0.
		if (address != null && orderDraft.getPoints().size() < getMaxStopsCount() + 2) {
			orderDraft.insertPoint(address, Math.max(orderDraft.getPoints().size() - 1, 0));
		}
	}

	public void setStop(int index, AddressBeforeCreating address) {
		// An index inside the route replaces that point, even with null; any other index appends a
		// non-null address at the end.
		if (index >= 0 && index < orderDraft.getPoints().size()) {
			orderDraft.putPoint(index, address);
		} else if (address != null) {
			orderDraft.addPoint(address);
		}
	}

	/** The intermediate stops are dropped, keeping departure and final destination. */
	public void clearStops() {
		// The endpoints are read before clearing and then added back; without a destination only
		// the departure remains.
		AddressBeforeCreating first = orderDraft.getFirstPoint();
		AddressBeforeCreating last = orderDraft.getDestinationCount() > 0 ? orderDraft.getLastPoint() : null;
		orderDraft.clearPoints();
		if (first != null) orderDraft.addPoint(first);
		if (last != null) orderDraft.addPoint(last);
	}

	public void clearStopList() {
		clearStops();
	}

	/** Copies the stops of the order being followed into the draft. */
	public void copyStops() {
		// Rebuilds the draft from the followed order's route points, skipping nulls; with no order
		// or no route the draft stays as it is.
		if (currentOrder == null || currentOrder.getRoutePoints() == null) return;
		List<AddressBeforeCreating> points = new ArrayList<>();
		for (AddressItem item : currentOrder.getRoutePoints()) {
			if (item != null) points.add(new AddressBeforeCreating(item));
		}
		orderDraft.setPoints(points);
	}

	public boolean hasStops() {
		return orderDraft.getStopCount() > 0;
	}

	public int getOrderStopCount() {
		return orderDraft.getStopCount();
	}

	public int getRouteLength() {
		return orderDraft.getPoints().size();
	}

	public int getMaxStopsCount() {
		// Read from a config integer on every call.
		return settingInt(R.integer.order_max_stops_count);
	}

	public int getStopErrorIndex() {
		return stopErrorIndex;
	}

	public void setStopErrorIndex(int index) {
		stopErrorIndex = index;
	}

	public boolean hasDestination() {
		return orderDraft.getDestinationCount() > 0;
	}

	public boolean hasRoute() {
		return hasDestination() && isDepartureSet();
	}

	public boolean isRouteEmpty() {
		return orderDraft.getPoints().isEmpty();
	}

	public boolean isRouteComplete() {
		// Adds to hasRoute that every point passes the draft's own validity check.
		return hasRoute() && orderDraft.allPointsValid();
	}

	/**
	 * The route has stops between its departure and destination: the address editor then edits one
	 * point at a time and goes back to the route's list (with two points it edits both, with swap and
	 * add-stop).
	 */
	public boolean isRouteReady() {
		return orderDraft.getPoints().size() > 2;
	}

	public boolean isTwoPointMode() {
		return orderDraft.getPoints().size() == 2;
	}

	public boolean isNoAddress() {
		return getFirstAddress() == null;
	}

	public void resetRoute() {
		// Clears the destinations and the cost stored on the draft, while the manager's
		// preliminaryInfo stays until invalidateDraft or clearDraft.
		orderDraft.clearDestinations();
		orderDraft.resetPreliminaryInfo();
	}

	public void clearRoute() {
		resetRoute();
	}

	/** The addresses that have a location, as a new list. */
	public List<AddressItem> removeEmptyAddresses(List<AddressItem> addresses) {
		List<AddressItem> result = new ArrayList<>();
		if (addresses != null) {
			for (AddressItem item : addresses) {
				if (item != null && item.hasLocation()) result.add(item);
			}
		}
		return result;
	}

	public String getComment() {
		// A missing draft comment reads as an empty string, never null.
		return orderDraft.getComment() != null ? orderDraft.getComment() : "";
	}

	public String getOrderComment() {
		return getComment();
	}

	public void saveOrderComment(String comment) {
		orderDraft.setComment(comment);
	}

	public void setDraftComment(String comment) {
		orderDraft.setComment(comment);
	}

	public String getPhoneToDial() {
		return orderDraft.getContactPhone();
	}

	public String getFriendPhone() {
		return orderDraft.getContactPhone();
	}

	public boolean isOrderPrivate() {
		// A draft without a contact phone counts as private; any contact phone makes it not
		// private.
		return TextUtils.isEmpty(orderDraft.getContactPhone());
	}

	public boolean isOrderScheduled() {
		return orderDraft.isPreOrder();
	}

	public boolean isPriorOrder() {
		// The followed order's own flag wins; only without one does the draft's pre-order setting
		// answer.
		return currentOrder != null ? currentOrder.isPreorder() : isOrderScheduled();
	}

	public boolean isPreOrdering() {
		return preOrdering;
	}

	public void setPreOrdering(boolean preOrdering) {
		this.preOrdering = preOrdering;
	}

	public String getOrderTimeText() {
		return orderTimeText;
	}

	public void setOrderTimeText(String text) {
		orderTimeText = text;
	}

	public int getPreOrderDaysLimit() {
		return settingInt(R.integer.order_pre_order_days_limit);
	}

	public int getPreOrderMinDelayMinutes() {
		return settingInt(R.integer.order_pre_order_min_delay_minutes);
	}

	public AssignedCrew getSelectedCrew() {
		return crewInfo;
	}

	public AssignedCrew getDriverInfo() {
		return crewInfo;
	}

	/**
	 * crewSelected follows whether a crew is set, and the draft's payment type is set from the
	 * crew, from null too when clearing.
	 */
	public void setCrewInfo(AssignedCrew crew) {
		crewInfo = crew;
		crewSelected = crew != null;
		if (orderDraft != null) orderDraft.setPaymentType(crew);
	}

	public void clearSelectedCrew() {
		setCrewInfo(null);
	}

	public void clearCrewSelection() {
		setCrewInfo(null);
		crewPreselected = false;
	}

	public String getDriverPhone() {
		return crewInfo != null ? crewInfo.getDriverPhone() : null;
	}

	public boolean canAssignDriver(AssignedCrew crew) {
		// Compares crew ids, so a new object for the same crew still matches; false when either
		// side is null.
		return crew != null && crewInfo != null && crew.getCrewId() == crewInfo.getCrewId();
	}

	public boolean isCrewPreselected() {
		return crewPreselected;
	}

	public void setCrewPreselected(boolean preselected) {
		crewPreselected = preselected;
	}

	public void setCrewSelected(boolean selected) {
		crewSelected = selected;
	}

	public boolean isCrewAssigned() {
		// With a followed order the answer is its active bid and crewSelected is ignored; before
		// an order exists it is the local selection flag.
		return currentOrder != null ? currentOrder.getActiveBid() != null : crewSelected;
	}

	public void setAutoSelectCrew(boolean auto) {
		autoSelectCrew = auto;
	}

	public void setSelectingAddress(boolean selecting) {
		selectingAddress = selecting;
	}

	public void setSelectingCrew(boolean selecting) {
		selectingCrew = selecting;
	}

	public boolean isEditing() {
		return editing || selectingAddress || selectingCrew;
	}

	public AddressBeforeCreating getAddressToShow() {
		return addressToShow;
	}

	public void setAddressToShow(AddressBeforeCreating address) {
		addressToShow = address;
	}

	public AddressBeforeCreating getLastMapAddress() {
		return lastMapAddress;
	}

	public void setLastMapAddress(AddressBeforeCreating address) {
		lastMapAddress = address;
	}

	/** The arrival being picked on the map: the stop index its callers set (-1: none). */
	public int getSelectedArrivalIndex() {
		return stopErrorIndex;
	}

	public boolean needMoveToSelectedAddress() {
		return needMoveToSelectedAddress;
	}

	public void setNeedMoveToSelectedAddress(boolean need) {
		needMoveToSelectedAddress = need;
	}

	// ---- preliminary cost ----

	public OrderPreliminaryInfo getPreliminaryInfo() {
		return preliminaryInfo;
	}

	public OrderPreliminaryInfo getPreliminaryInfoValue() {
		return preliminaryInfo;
	}

	public PublishSubject<OrderPreliminaryInfo> getPreliminaryInfoSubject() {
		return preliminaryInfoSubject;
	}

	public void setPreliminaryInfo(OrderPreliminaryInfo info) {
		// Kept both here and on the draft; only a non-null value is published, since RxJava
		// subjects cannot carry null.
		preliminaryInfo = info;
		orderDraft.setPreliminaryInfo(info);
		if (info != null) {
			preliminaryInfoSubject.onNext(info);
		}
	}

	/** Asks the server for the cost and route of the draft and keeps the answer. */
	public Single<OrderPreliminaryInfo> calculatePreliminaryInfo() {
		// The request is built inside the callable, so each subscription reads the draft, crew
		// type and pendingOrder as they are then; the answer is only emitted, and
		// setPreliminaryInfo is what stores a result.
		return Single.fromCallable(() -> OrderPreliminaryCostApi.calculatePreliminaryCost(buildCostRequest(), pendingOrder));
	}

	private OrderPreliminaryCostRequest buildCostRequest() {
		OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest();
		request.setAddresses(orderDraft.getPoints());
		request.setComment(orderDraft.getComment());
		CrewType type = CrewManager.getInstance().getCurrentCrewType();
		if (type != null && type.getTypeId() != null) request.setCrewGroupId(type.getTypeId());
		// sourceTimeIsNow is true exactly when the draft is not a pre-order.
		request.setSourceTimeIsNow(!isOrderScheduled());
		request.setNeedRoute(true);
		ClientInfo client = client();
		if (client != null) request.setClientId(client.getClientId());
		return request;
	}

	/** Recalculates the preliminary cost every period milliseconds while subscribed. */
	public Flowable<OrderPreliminaryInfo> observePreliminaryUpdates(long period) {
		// Periods under 1000 ms are raised to 1000, so 200 gives one call per second.
		// flatMapSingle starts each call on its tick, so a slow answer can overlap the next call
		// and answers may arrive out of order.
		return Flowable.interval(0L, Math.max(period, 1000L), TimeUnit.MILLISECONDS)
				.flatMapSingle(tick -> calculatePreliminaryInfo());
	}

	public boolean isPreliminaryCostEnabled() {
		return setting(R.bool.order_preliminary_cost_enabled);
	}

	public boolean isCostCalculationEnabled() {
		return isPreliminaryCostEnabled() && !isOrderScheduled();
	}

	public boolean isPreliminaryCostReady() {
		// A missing info, a missing current cost and a price of 0 all read as not ready.
		return getPreliminaryCost() > 0;
	}

	public boolean isPreliminaryRouteReady() {
		// Needs a route array with at least one position.
		return preliminaryInfo != null && preliminaryInfo.getRoute() != null && preliminaryInfo.getRoute().length > 0;
	}

	public boolean isOrderCalculated() {
		return isPreliminaryCostReady();
	}

	public double getPreliminaryCost() {
		// A missing info or current cost reads as 0.
		return preliminaryInfo != null && preliminaryInfo.getCurrentCost() != null ? preliminaryInfo.getCurrentCost().getCost() : 0d;
	}

	public int getDurationMinutes() {
		return preliminaryInfo != null ? preliminaryInfo.getDurationMinutes() : 0;
	}

	public GeoPosition[] getPreliminaryTrack() {
		return preliminaryInfo != null ? preliminaryInfo.getRoute() : null;
	}

	public boolean hasNoZeroEstimates() {
		// False without info or without a cost list; otherwise every cost must be above zero, so
		// one 0 among three gives false while an empty list gives true.
		if (preliminaryInfo == null || preliminaryInfo.getCosts() == null) return false;
		for (OrderPreliminaryInfo.Cost cost : preliminaryInfo.getCosts()) {
			if (cost == null || cost.getCost() <= 0) return false;
		}
		return true;
	}

	public boolean isPrizeTrip() {
		return preliminaryInfo != null && preliminaryInfo.isPrize();
	}

	/** The current order's trip distance as the statistics rows show it; 0 without an order. */
	public String formatCost() {
		double distance = currentOrder != null ? currentOrder.getDistance() : 0d;
		return FormatUtils.formatDistance(FormatUtils.formatWithPattern(distance));
	}

	public String getOrderDurationText() {
		int minutes = getDurationMinutes();
		// The plural form is picked by the minute count, which is also the format argument;
		// without cost info this is the form for 0.
		return res().getQuantityString(R.plurals.order_duration_minutes, minutes, minutes);
	}

	public double getMinAmount() {
		CrewType type = CrewManager.getInstance().getCurrentCrewType();
		// Auction crews may not go below their minimum auction sum: a minimum of 300 and a
		// preliminary cost of 250 give 300; without a crew type it is just the preliminary cost.
		return type != null ? Math.max(type.getAuctionOrdersMinSum(), getPreliminaryCost()) : getPreliminaryCost();
	}

	// ---- crew types against the draft ----

	private static CrewAvailability availability() {
		// A new CrewAvailability per call, so no answer is kept between the crew checks below.
		return new CrewAvailability();
	}

	public double getCrewCost(double defaultCost, CrewType crewType) {
		return availability().getCrewCost(defaultCost, crewType);
	}

	/** The cost shown for a crew type: the preliminary one when known, never below its minimum. */
	public double adjustCost(double cost, CrewType crewType) {
		// Takes the preliminary price for that crew type when above zero, else the cost passed in,
		// then raises it to the type's minimum: cost 200, no preliminary price and a minimum of
		// 250 give 250.
		double actual = preliminaryInfo != null && crewType != null ? preliminaryInfo.findCost(crewType).getCost() : 0d;
		double value = actual > 0 ? actual : cost;
		return crewType != null ? Math.max(value, crewType.getMinCost()) : value;
	}

	public boolean isCrewSelectable(CrewType crewType) {
		return availability().isCrewSelectable(crewType);
	}

	public boolean isCrewAvailable(CrewType crewType) {
		return availability().isCrewEnabled(crewType);
	}

	public boolean isCrewVisible(CrewType crewType) {
		return crewType != null && !crewType.isHide();
	}

	public boolean isCrewSupported(CrewType crewType) {
		return crewType != null && (crewType.isNormalOrBuses() || crewType.isPartnerOrDelivery());
	}

	public boolean isFixedPrice(CrewType crewType) {
		return availability().isCrewFixedPrice(crewType);
	}

	public boolean isSpecialPrice(CrewType crewType) {
		return availability().isCrewPrepaid(crewType);
	}

	public boolean hasPresetCost(CrewType crewType) {
		return crewType != null && crewType.isEstimateFinal();
	}

	public boolean hasCustomCost(CrewType crewType) {
		// Auction crew types allow a custom cost only while an order edit is pending.
		return isAuction(crewType) && pendingOrder != null;
	}

	public boolean isAuction(CrewType crewType) {
		return crewType != null && crewType.isUseAuctionOrders();
	}

	public boolean isCounterOffer(CrewType crewType) {
		// Counter offers need an auction type and the bids flag set through setBidsRequired.
		return isAuction(crewType) && bidsRequired;
	}

	public boolean isSingleCrewGroup(CrewType crewType) {
		// A single group neither is a super group nor belongs to one.
		return crewType != null && !crewType.isSuperGroup() && !crewType.isInSuperGroup();
	}

	public boolean isCostOverridden() {
		return costChangeConfirmed;
	}

	public boolean isAnyCrewAvailable() {
		ClientInfo client = client();
		return client != null && client.isUseAuctionOrders();
	}

	public boolean isCrewAllowed() {
		// blocked is the flag set through setBlocked further down.
		return client() != null && !blocked;
	}

	public boolean isPaymentAvailable() {
		ClientInfo client = client();
		return client != null && !client.isNoCashPayment();
	}

	public boolean isPaymentReady() {
		return isPaymentAvailable() && !isOrderCreating();
	}

	public boolean isCashlessAllowed() {
		ClientInfo client = client();
		return client != null && client.isUseCashless();
	}

	public boolean isBonusPaymentEnabled() {
		ClientInfo client = client();
		return client != null && client.isBonusPaymentAvailable();
	}

	public boolean isClientRegistered() {
		ClientInfo client = client();
		return client != null && !client.isNewClient();
	}

	public boolean hasCrewTypes() {
		// Asks CrewManager for the types with the flag false; a null or empty answer means none.
		List<CrewType> types = CrewManager.getInstance().getCrewTypesByFlag(false);
		return types != null && !types.isEmpty();
	}

	/** The main screen's full mode (its crew row with groups and partners, their steps and transitions), as against the fast mode. */
	public boolean isCrewTimeLimited() {
		return !isFastMode();
	}

	/** The fast mode's plain crew row and transitions: the other branch of isCrewTimeLimited. */
	public boolean isCardOnly() {
		// The double negation makes this equal to isFastMode.
		return !isCrewTimeLimited();
	}

	// ---- the orders being followed ----

	public Order getCurrentOrder() {
		return currentOrder;
	}

	public Order getOrder() {
		return currentOrder;
	}

	public long getCurrentOrderId() {
		// 0 stands for no followed order; hasChatSession and the per-order helpers rely on that.
		return currentOrder != null ? currentOrder.getId() : 0L;
	}

	public void setCurrentOrderId(long id) {
		// An id not in the list leaves the current order unchanged.
		for (Order order : orders) {
			if (order != null && order.getId() == id) {
				currentOrder = order;
				return;
			}
		}
	}

	/** Replaces the followed orders with the server list, keeping the current one by id. */
	public void setOrders(List<Order> serverOrders) {
		// The current id is read before the list is cleared. The first non-null order becomes a
		// fallback and an order with the old id then takes over: with current id 7 and orders 3,
		// 7, 9 the current stays 7, and without a 7 it becomes 3. readySubject then emits true
		// only when no order was found.
		long currentId = getCurrentOrderId();
		orders.clear();
		if (serverOrders != null) orders.addAll(serverOrders);
		currentOrder = null;
		for (Order order : orders) {
			if (order != null && (currentOrder == null || order.getId() == currentId)) currentOrder = order;
		}
		readySubject.onNext(currentOrder == null);
	}

	public List<Order> getOrdersList() {
		return orders;
	}

	public int getOrderCount() {
		return orders.size();
	}

	public int getActiveOrdersCount() {
		// Counts orders that are neither finished nor aborted; null entries are skipped.
		int count = 0;
		for (Order order : orders) {
			if (order != null && !order.isFinished() && !order.isAborted()) count++;
		}
		return count;
	}

	public boolean hasActiveOrder() {
		return getActiveOrdersCount() > 0;
	}

	public boolean hasActiveOrders() {
		return hasActiveOrder();
	}

	public boolean hasAnyOrders() {
		return !orders.isEmpty();
	}

	public boolean hasOrder() {
		return currentOrder != null;
	}

	public boolean hasMultipleOrders() {
		return orders.size() > 1;
	}

	public int getMaxOrdersCount() {
		// Without multi-order mode exactly one order is allowed; in that mode the limit comes from
		// a config integer.
		return isMultiOrderMode() ? settingInt(R.integer.order_max_orders_count) : 1;
	}

	public boolean isMultiOrderMode() {
		return setting(R.bool.order_multi_order_enabled);
	}

	public void clearCurrentOrder() {
		// Also removes the order from the followed list, so the fallback in setOrders cannot pick
		// it unless the server sends it again.
		if (currentOrder != null) orders.remove(currentOrder);
		currentOrder = null;
	}

	public void resetOrder() {
		// The order goes first, then its flags, then a fresh draft; requirements and feedback
		// choices survive, and resetAll clears those too.
		clearCurrentOrder();
		clearOrderState();
		clearDraft();
	}

	public void clearOrderState() {
		// crewInfo is nulled directly, so crewSelected and the draft's payment type keep their
		// values, unlike clearSelectedCrew.
		pendingOrder = null;
		crewInfo = null;
		driverArrived = false;
		noCrewFound = false;
		orderChanged = false;
		orderCreated = false;
		finishHandled = false;
		holdSuccessShown = false;
		searchStartTime = 0L;
	}

	public void clearHistoryState() {
		orderItems.clear();
		readOrderItems.clear();
		feedbackRequirements.clear();
		selectedTips = 0d;
	}

	public String getOrderState() {
		return currentOrder != null ? currentOrder.getState() : null;
	}

	public boolean isStateAllowedText(String state) {
		// Accepts any state in the workflow or new sets; null is refused.
		return state != null && (Order.workflowStates().contains(state) || Order.newStates().contains(state));
	}

	public boolean isOrderCompleteState(OrderForStateResponse response) {
		return response != null && Order.completedStates().contains(response.getState());
	}

	public boolean isOrderNew() {
		return inStates(currentOrder, Order.newStates());
	}

	public boolean isOrderActive() {
		return inStates(currentOrder, Order.workflowStates());
	}

	public boolean isOrderAccepted() {
		// Accepted covers both the moving and the waiting states.
		return inStates(currentOrder, Order.movingStates()) || inStates(currentOrder, Order.waitingStates());
	}

	public boolean isCrewOnTheWay() {
		return inStates(currentOrder, Order.movingStates());
	}

	public boolean isOrderCancelled() {
		return currentOrder != null && currentOrder.isAborted();
	}

	public boolean isOrderFinished() {
		return currentOrder != null && currentOrder.isFinished();
	}

	public boolean isOrderDone() {
		return inStates(currentOrder, Order.completedStates());
	}

	public boolean isOrderClosed() {
		return isOrderFinished() || isOrderCancelled();
	}

	public boolean isOrderTerminal() {
		// Joins finished, aborted and completed-state orders.
		return isOrderClosed() || isOrderDone();
	}

	/** Whether this build shows ride costs (history sums, the finish screen's cost and invoice), whatever the followed order. */
	public boolean isOrderConfirmed() {
		return setting(R.bool.order_cost_shown);
	}

	/** The feedback forms (the finish screen's, a history ride's) offer photos: a signed-in client sends them. */
	public boolean isWaitingConfirm() {
		return client() != null;
	}

	public boolean isOrderReserved() {
		return currentOrder != null && currentOrder.isUnassigned();
	}

	public boolean isOrderRecent() {
		return currentOrder != null && currentOrder.isNewNotPreorder();
	}

	public boolean isOrderCancelAllowed() {
		// No followed order counts as cancellable, as does an order in a cancellable state.
		return currentOrder == null || inStates(currentOrder, Order.cancellableStates());
	}

	public boolean isCancelAllowed() {
		return isOrderCancelAllowed();
	}

	public boolean isAutoCancelable() {
		return inStates(currentOrder, Order.refusableStates());
	}

	public boolean isDriverRefused() {
		// Compares the raw state string, so a null state or no order gives false.
		return "driver_refused".equals(getOrderState());
	}

	public boolean isOrderPaymentOk() {
		// No followed order counts as having its pay type defined.
		return currentOrder == null || currentOrder.isPayTypeDefined();
	}

	public boolean isOrderUpdatable() {
		return currentOrder != null && !isOrderClosed();
	}

	public boolean isOrderChangeAllowed() {
		// True before an order exists and while it is still new; isOrderEditable also needs no
		// create in flight.
		return currentOrder == null || inStates(currentOrder, Order.newStates());
	}

	public boolean isOrderEditable() {
		return isOrderChangeAllowed() && !isOrderCreating();
	}

	public boolean isEditable() {
		return isOrderEditable();
	}

	public boolean canChangeArrival() {
		// The arrival may still change while the crew drives to the client, after other changes
		// are closed.
		return isOrderChangeAllowed() || isCrewOnTheWay();
	}

	public boolean isOrderSharable() {
		return currentOrder != null && !isOrderClosed();
	}

	public boolean isAuctionOrder() {
		return isAuction(CrewManager.getInstance().getCurrentCrewType());
	}

	/** An auction order still taking offers: drivers' offers are in and no crew is assigned yet. */
	public boolean isAuctionActive() {
		return currentOrder != null && currentOrder.isAuction() && !currentOrder.hasBid();
	}

	public boolean isAuctionAvailable() {
		return isAuctionOrder() && isAnyCrewAvailable();
	}

	public boolean isAuctionRequired() {
		// Answered from the last creation reply; false before any.
		return creatingResponse != null && creatingResponse.isAuctionRequired();
	}

	public void setBidsRequired(boolean required) {
		bidsRequired = required;
	}

	public boolean isFixedRoute() {
		return currentOrder != null && currentOrder.isFixedRoute();
	}

	public boolean isFixedPriceOrder() {
		return orderDraft.isFixedCost();
	}

	public boolean isOrderChanged(Order oldOrder, Order newOrder) {
		// A change in the set of stops or in any stop's coordinates counts.
		return OrderUtils.hasRouteStopsChanged(oldOrder, newOrder) || OrderUtils.hasRouteCoordinatesChanged(oldOrder, newOrder);
	}

	public void setOrderChanged(boolean changed) {
		orderChanged = changed;
	}

	public boolean isCostChanged() {
		// A route change counts as a cost change until the user confirms it through
		// setCostChangeConfirmed(true).
		return orderChanged && !costChangeConfirmed;
	}

	public void setCostChangeConfirmed(boolean confirmed) {
		costChangeConfirmed = confirmed;
	}

	public boolean isOrderCreating() {
		return orderCreationInProgress;
	}

	public void setOrderCreationInProgress(boolean inProgress) {
		orderCreationInProgress = inProgress;
		// Only the start is stamped; turning the flag off keeps the old start time for
		// getSearchStartTime.
		if (inProgress) searchStartTime = System.currentTimeMillis();
	}

	public void setOrderCreated(boolean created) {
		orderCreated = created;
	}

	public boolean isOrderRestoring() {
		return orderRestoring;
	}

	public boolean isFinishHandled() {
		return finishHandled;
	}

	public void setFinishHandled(boolean handled) {
		finishHandled = handled;
	}

	public boolean isHoldSuccessShown() {
		return holdSuccessShown;
	}

	public void setHoldSuccessShown() {
		holdSuccessShown = true;
	}

	public void setDriverArrived(boolean arrived) {
		driverArrived = arrived;
	}

	public boolean isNoCrewFound() {
		return noCrewFound;
	}

	public void setNoCrewFound(boolean notFound) {
		noCrewFound = notFound;
	}

	public boolean isOrderFlagged() {
		return orderFlag;
	}

	public void setOrderFlag(boolean flag) {
		orderFlag = flag;
	}

	public void setNeedsRefresh(boolean refresh) {
		needsRefresh = refresh;
	}

	public long getSearchStartTime() {
		return searchStartTime;
	}

	public int getSearchTimeoutMinutes() {
		return settingInt(R.integer.order_search_timeout_minutes);
	}

	public boolean isSearchTimeoutEnabled() {
		// Needs a positive timeout setting and a ride for now; a pre-order gives false.
		return getSearchTimeoutMinutes() > 0 && !isPriorOrder();
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long time) {
		lastUpdateTime = time;
	}

	/** The id of the last chat message the driver has read on the current order; 0 without one. */
	public long getOrderCreateTime() {
		return currentOrder != null ? currentOrder.getTimestamp() : 0L;
	}

	public DriverTrack getOrderZone() {
		// A followed order answers with its own track; before one exists the draft's service class
		// is used.
		return currentOrder != null ? currentOrder.getTrack() : orderDraft.getServiceClass();
	}

	public GeoPosition[] getRouteTrack() {
		return currentOrder != null ? currentOrder.getAssignedCrews() : null;
	}

	public GeoPosition[] getPendingTariffs() {
		return currentOrder != null ? currentOrder.getPendingCrews() : null;
	}

	public GeoPosition[] getRipplePoints() {
		// Passes whether the order is unassigned, so the order decides which crews to give around
		// it.
		return currentOrder != null ? currentOrder.getAvailableCrews(isOrderReserved()) : null;
	}

	public boolean hasValidLocation() {
		return currentOrder != null && currentOrder.getClientLocation() != null;
	}

	public boolean isCrewHidden() {
		// Hidden unless a followed, still open order has an active bid.
		return currentOrder == null || currentOrder.getActiveBid() == null || isOrderClosed();
	}

	public boolean isRouteVisible() {
		return !isOrderClosed();
	}

	public boolean isOrderRouteEnabled() {
		return setting(R.bool.order_route_enabled) && currentOrder != null;
	}

	public boolean isDraftRouteEnabled() {
		return setting(R.bool.order_route_enabled) && currentOrder == null;
	}

	public boolean isCrewRouteEnabled() {
		return setting(R.bool.order_route_enabled) && isCrewOnTheWay();
	}

	public boolean isUserLocationVisible() {
		return currentOrder == null;
	}

	/** The tip given for the followed order (saveAward), 0 when none. */
	public double getOrderCostValue() {
		return currentOrder != null ? getOrderCostAmount(currentOrder.getId()) : 0d;
	}

	/** The tip given for order orderId (saveAward), 0 when none. */
	public double getOrderCostAmount(long orderId) {
		Double cost = orderCosts.get(orderId);
		return cost != null ? cost : 0d;
	}

	/**
	 * Overwrites any amount saved before for the same order.
	 */
	public void saveAward(long orderId, double amount) {
		orderCosts.put(orderId, amount);
	}

	public double getSelectedTips() {
		return selectedTips;
	}

	public Set<String> getBonusAppliedOrders() {
		return bonusAppliedOrderIds;
	}

	public Set<String> getSavedOrderIds() {
		return hiddenOrderIds;
	}

	public void markOrdersViewed() {
		for (Order order : orders) {
			// Ids are stored as strings, the same form sendOrderId adds.
			if (order != null) viewedOrderIds.add(String.valueOf(order.getId()));
		}
	}

	public void removeOrder(String orderId) {
		// The id is remembered as hidden before removal, and orders match by their id as a string.
		// Removing inside the loop works because the copy-on-write list iterates a snapshot.
		hiddenOrderIds.add(orderId);
		for (Order order : orders) {
			if (order != null && String.valueOf(order.getId()).equals(orderId)) orders.remove(order);
		}
	}

	// ---- pending changes of an order, requirements and the finish-order choices ----

	public Order2 getPendingOrder() {
		return pendingOrder;
	}

	public void setPendingOrder(Order2 order) {
		pendingOrder = order;
	}

	/** Also marks the draft's request dealt with, so the main screen dispatches it once. */
	public void clearPendingOrder() {
		pendingOrder = null;
		orderDraft.setHandled(true);
	}

	/** Drops the address changes of the pending order; all its changes when the flag is set. */
	public void clearPendingAddresses(boolean all) {
		// Without a pending edit nothing happens; without a followed order a partial clear also
		// does nothing.
		if (pendingOrder == null) return;
		if (all) {
			pendingOrder = null;
		} else if (currentOrder != null) {
			pendingOrder.setAddressesFrom(currentOrder);
		}
	}

	public boolean isRequirementSelected(Order2.ChangeField field) {
		// Asks the pending edit's change detector whether that field was edited; false when no
		// edit is in progress.
		return pendingOrder != null && pendingOrder.getChangeDetector().hasChanged(field);
	}

	public List<Requirement> getRequirements(boolean forOrder) {
		return forOrder ? requirements : feedbackRequirements;
	}

	/** Sets the order requirements, or the feedback ones when forOrder is false. */
	public void setRequirements(List<Requirement> list, boolean forOrder) {
		// Copies the list so the caller's later edits do not leak in; null becomes an empty list.
		List<Requirement> copy = list != null ? new ArrayList<>(list) : new ArrayList<>();
		if (forOrder) requirements = copy;
		else feedbackRequirements = copy;
	}

	public void clearRequirements() {
		requirements = new ArrayList<>();
		feedbackRequirements = new ArrayList<>();
	}

	public void clearOrderAttributes() {
		clearRequirements();
		orderDraft.setComment(null);
	}

	public void setRequirementFeedback(Requirement requirement, boolean selected) {
		if (requirement != null) requirement.setSelectedFeedback(selected);
	}

	public boolean isOrderRequired() {
		return !feedbackRequirements.isEmpty();
	}

	public boolean isOrderSavedLocally() {
		// Looks for the id|comment note of the followed order; setOrderSave removes it.
		return currentOrder != null && orderNotes.containsKey(noteKey(currentOrder.getId(), "comment"));
	}

	/** Choices offered for a bad rating. */
	public List<OrderWaypoint> getOrderItemsUnmodifiable() {
		return OrderUtils.buildFinishBadChoices();
	}

	/** Choices offered for a good rating. */
	public List<OrderWaypoint> getOrderItemsRead() {
		return OrderUtils.buildFinishGoodChoices();
	}

	/** Choices offered for a middle rating: the bad ones then the good ones. */
	public List<OrderWaypoint> getAllOrderItems() {
		List<OrderWaypoint> all = new ArrayList<>(OrderUtils.buildFinishBadChoices());
		all.addAll(OrderUtils.buildFinishGoodChoices());
		return all;
	}

	/** The choices the user picked, of the good list when good is set, else of the bad list. */
	public List<OrderWaypoint> getOrderItems(boolean good) {
		// Returns the lists themselves: the add and remove methods below change them, and
		// clearHistoryState empties both.
		return good ? readOrderItems : orderItems;
	}

	public boolean containsOrderItem(OrderWaypoint item, boolean good) {
		return getOrderItems(good).contains(item);
	}

	public void addOrderItem(OrderWaypoint item, boolean good) {
		// Duplicates are refused through contains, which relies on OrderWaypoint equality.
		if (item != null && !containsOrderItem(item, good)) getOrderItems(good).add(item);
	}

	public void removeOrderItem(OrderWaypoint item, boolean good) {
		getOrderItems(good).remove(item);
	}

	// ---- settings of the order screens (config resources and the client's rights) ----

	public boolean isBookingEnabled() {
		return setting(R.bool.order_booking_enabled);
	}

	public boolean isChatEnabled() {
		// Needs the config switch and a followed order that is still open; isChatAvailable also
		// needs an assigned crew.
		return setting(R.bool.order_chat_enabled) && currentOrder != null && !isOrderClosed();
	}

	public boolean isFlightNumberEnabled() {
		return setting(R.bool.order_flight_number_enabled);
	}

	public boolean isPreScreenEnabled() {
		return setting(R.bool.order_pre_screen_enabled);
	}

	public boolean isPinModeEnabled() {
		return setting(R.bool.order_pin_mode_enabled);
	}

	public boolean isCompactMarkersEnabled() {
		return setting(R.bool.order_compact_markers_enabled);
	}

	public boolean isCurrencyFormatEnabled() {
		return setting(R.bool.order_currency_format_enabled);
	}

	public boolean isAlternativePriceFormat() {
		return setting(R.bool.order_alternative_price_format);
	}

	public boolean isMapSelectionEnabled() {
		return setting(R.bool.order_map_selection_enabled);
	}

	public boolean isAddressSelectionEnabled() {
		return setting(R.bool.order_address_selection_enabled);
	}

	public boolean isPreOrderWarningEnabled() {
		return setting(R.bool.order_pre_order_warning_enabled);
	}

	public boolean isPreOrderTimeTitleEnabled() {
		return setting(R.bool.order_pre_order_time_title_enabled);
	}

	public boolean isOrdersListEnabled() {
		return setting(R.bool.order_orders_list_enabled);
	}

	public boolean isOrdersPollingEnabled() {
		return setting(R.bool.order_orders_polling_enabled);
	}

	public boolean isSingleOrderType() {
		return !isBookingEnabled();
	}

	public boolean isIndeterminateCostAllowed() {
		return setting(R.bool.order_indeterminate_cost_allowed);
	}

	public boolean isFastMode() {
		return setting(R.bool.order_fast_mode);
	}

	public boolean hasMiddleScreen() {
		return !isFastMode();
	}

	public boolean isCrewSelectionEnabled() {
		return setting(R.bool.order_crew_selection_enabled);
	}

	public boolean isCrewSelectionDisabled() {
		return !isCrewSelectionEnabled();
	}

	public boolean isAddressRequired() {
		return setting(R.bool.order_address_required);
	}

	public boolean isExactAddressRequired() {
		return setting(R.bool.order_exact_address_required);
	}

	public boolean isDepartureOptional() {
		return !isAddressRequired();
	}

	public boolean isAddressCheckRequired() {
		return setting(R.bool.order_address_check_required);
	}

	public boolean isEntranceRequired() {
		return setting(R.bool.order_entrance_required);
	}

	public boolean isEntranceEmpty() {
		// Without a departure the entrance counts as empty.
		AddressBeforeCreating first = getFirstAddress();
		return first == null || TextUtils.isEmpty(first.getEntranceNumber());
	}

	public boolean isOrderLimitSet() {
		return isEntranceRequired();
	}

	public boolean isOrderOpenable() {
		return setting(R.bool.order_entrance_field_enabled);
	}

	public boolean isOrderPickupSet() {
		return setting(R.bool.order_apartment_field_enabled);
	}

	public boolean isFriendOrderAllowed() {
		return setting(R.bool.order_friend_order_allowed);
	}

	public boolean isOrderSearchable() {
		return isFriendOrderAllowed();
	}

	public boolean isOrderCheckNeeded() {
		return setting(R.bool.order_check_needed);
	}

	public boolean isOrderCheckable() {
		return isOrderCheckNeeded() && currentOrder != null;
	}

	public void setAttributeCheckEnabled(boolean enabled) {
		attributesCheckEnabled = enabled;
	}

	public void setAttributesCheckEnabled(boolean enabled) {
		attributesCheckEnabled = enabled;
	}

	public boolean isOnlyChatMode() {
		return setting(R.bool.order_only_chat_mode);
	}

	public boolean isRetryAvailable() {
		return getRetryLimit() > 0;
	}

	public int getRetryLimit() {
		return settingInt(R.integer.order_retry_limit_minutes);
	}

	public boolean isRouteAllowed() {
		return setting(R.bool.order_route_enabled);
	}

	public boolean isOrderAllowed() {
		// Needs a client, no block and room under the order limit: with a limit of 3 and three
		// active orders a new one is refused.
		return client() != null && !blocked && getActiveOrdersCount() < getMaxOrdersCount();
	}

	public boolean isOrderAvailable() {
		return isOrderAllowed() && isRouteComplete();
	}

	public boolean isOrderCompletable() {
		return isRouteComplete() && !isOrderCreating();
	}

	public boolean isOrderRestricted() {
		return !isOrderAllowed();
	}

	public boolean isOrderLinked() {
		return setting(R.bool.order_destination_enabled);
	}

	public boolean isOrderNotified() {
		return getPreOrderDaysLimit() > 0;
	}

	public boolean isOrderRoutable2() {
		// Either OrderUtils finds a valid route on the followed order or the draft route is
		// complete.
		return OrderUtils.hasValidRoute(currentOrder) || isRouteComplete();
	}

	public boolean isOrderPinned() {
		return isPinModeEnabled() && currentOrder == null;
	}

	public boolean isFeatureFlagSet() {
		return isAddressRequired() && isExactAddressRequired();
	}

	public boolean shouldCheckCrews() {
		return isCrewSelectionEnabled() && !isOrderScheduled();
	}

	// ---- data kept per order on the device (cleared when the order is finished) ----

	private static String noteKey(long orderId, String kind) {
		// Order 42 and kind link give 42|link; the service-scoped form puts the service key
		// between the id and the kind.
		return orderId + "|" + kind;
	}

	/**
	 * Removes the plain key and, given a service key, also the id|service|kind form, so both
	 * spellings of the note are gone.
	 */
	private void clearNote(long orderId, String vtmKey, String kind) {
		orderNotes.remove(noteKey(orderId, kind));
		if (vtmKey != null) orderNotes.remove(noteKey(orderId, vtmKey + "|" + kind));
	}

	public void clearOrderLog(long orderId) {
		clearNote(orderId, null, "log");
	}

	public void clearOrderLogById(long orderId) {
		// Also unhides the order that removeOrder hid.
		hiddenOrderIds.remove(String.valueOf(orderId));
		clearNote(orderId, null, "log");
	}

	public void clearOrderLink(long orderId, String vtmKey) {
		clearNote(orderId, vtmKey, "link");
	}

	public void clearOrderDriverText(long orderId, String vtmKey) {
		clearNote(orderId, vtmKey, "driver");
	}

	public void clearOrderDetailsFor(long orderId, String vtmKey) {
		clearNote(orderId, vtmKey, "details");
	}

	public void clearOrderTag(long orderId, String vtmKey) {
		clearNote(orderId, vtmKey, "tag");
	}

	public void clearOrderNotes(long orderId, String vtmKey) {
		clearNote(orderId, vtmKey, "notes");
	}

	/** Marks the order as one whose notification was answered (by id under the service). */
	public void setOrderNotes(String orderId, String vtmKey) {
		// Stored under id|service|notes with the id as value; clearOrderNotes with the same
		// service removes it.
		orderNotes.put(orderId + "|" + vtmKey + "|notes", orderId);
	}

	public void clearOrderCacheFor(long orderId, String vtmKey) {
		clearNote(orderId, vtmKey, "cache");
		// Also drops the tip saved for the order.
		orderCosts.remove(orderId);
	}

	public void clearOrderCacheAll() {
		// Clears notes, tips and timestamps for every order; the hidden, viewed and bonus id sets
		// stay.
		orderNotes.clear();
		orderCosts.clear();
		orderTimestamps.clear();
	}

	public void clearOrderEmail(long orderId, String vtmKey) {
		clearNote(orderId, vtmKey, "email");
	}

	public void clearOrderFlagFor(long orderId, String vtmKey) {
		clearNote(orderId, vtmKey, "flag");
	}

	public void setOrderSave(String orderId, String vtmKey) {
		// Removes both the service-scoped and the plain comment note, which turns
		// isOrderSavedLocally false.
		orderNotes.remove(orderId + "|" + vtmKey + "|comment");
		orderNotes.remove(orderId + "|comment");
	}

	public void updateOrderTimestampFor(long orderId, String vtmKey) {
		// Timestamps are keyed by order id alone; each call overwrites the previous time.
		orderTimestamps.put(orderId, System.currentTimeMillis());
	}

	public void clearOrderPhoneNumber(String orderId) {
		// Only the plain id|phone key is removed.
		orderNotes.remove(orderId + "|phone");
	}

	public void clearPayment(long orderId) {
		// Removes the order's tip and its bonus mark.
		orderCosts.remove(orderId);
		bonusAppliedOrderIds.remove(String.valueOf(orderId));
	}

	public void saveNotificationOrderId(String orderId) {
		notificationOrderId = orderId;
	}

	public void setFinishDate(String date) {
		finishDate = date;
	}

	public void setLastOrderId(String orderId) {
		lastOrderId = orderId;
	}

	public LastOrderInfo getLastOrderInfo() {
		// A new LastOrderInfo carrying the followed order's id, or null without one.
		return currentOrder != null ? new LastOrderInfo(currentOrder.getId()) : null;
	}

	public void setOrderRating(long lastMessageId) {
		lastRatedMessageId = lastMessageId;
	}

	public void resetOrderUuid() {
		// createOrderAsync keeps an existing UUID, so calling this is what makes the next create
		// carry a new one.
		orderDraft.setOrderUuid(UUID.randomUUID());
	}

	public void clearOrderUuid() {
		orderDraft.setOrderUuid(null);
	}

	/** The ids of the requirements the server approved for the order, from the creation reply. */
	public List<Long> parseOrderIds() {
		List<Long> ids = new ArrayList<>();
		if (currentOrder != null && currentOrder.getRequirements() != null) {
			for (Requirement requirement : currentOrder.getRequirements()) {
				// Each requirement id is widened to long; null requirements are skipped and a
				// missing list gives an empty result.
				if (requirement != null) ids.add((long) requirement.getRequirementId());
			}
		}
		return ids;
	}

	public void saveCreatingResponse(OrderForCreatingResponse response) {
		creatingResponse = response;
	}

	public void saveCreateOrderResponse(OrderForCreatingResponse response) {
		creatingResponse = response;
		if (response != null) {
			// A reply without data allows creation, otherwise its canCreateOrder flag decides;
			// handled goes back to false until clearPendingOrder sets it.
			orderDraft.setCanCreateOrder(response.data == null || response.data.canCreateOrder);
			orderDraft.setHandled(false);
		}
	}

	public OrderDetails getOrderDetails() {
		OrderDetails details = new OrderDetails();
		details.setRoutePoints(orderDraft.getPoints());
		details.setComment(orderDraft.getComment());
		return details;
	}

	public GeoPosition[] getOrderPoints() {
		List<AddressBeforeCreating> points = orderDraft.getPoints();
		// One position per draft point in route order; an empty draft gives an empty array.
		GeoPosition[] positions = new GeoPosition[points.size()];
		for (int i = 0; i < points.size(); i++) {
			positions[i] = new GeoPosition(points.get(i));
		}
		return positions;
	}

	public int getTariffCount() {
		return preliminaryInfo != null && preliminaryInfo.getCosts() != null ? preliminaryInfo.getCosts().size() : 0;
	}

	public boolean hasPricedStops() {
		return hasStops() && isPreliminaryCostReady();
	}

	public String getOrderRoute() {
		return currentOrder != null ? currentOrder.getOrderTime() : null;
	}

	public Subject<Boolean> getResultSubject() {
		return resultSubject;
	}

	// ---- server calls for the taxi orders ----

	public Single<OrderForCreatingResponse> createOrderAsync() {
		// The draft is captured now and gets a UUID only if it has none, so repeated calls for the
		// same draft send the same one.
		OrderDraft draft = orderDraft;
		if (draft.getOrderUuid() == null) draft.setOrderUuid(UUID.randomUUID());
		// The flag turns on at subscription and doFinally clears it on success, error and dispose
		// alike. The reply is saved onto the draft current when it arrives, which differs from the
		// captured one if setDraft ran in between.
		return Single.fromCallable(() -> new OrderRemoteApi().createOrder(authToken(), draft))
				.doOnSubscribe(d -> setOrderCreationInProgress(true))
				.doOnSuccess(response -> {
					saveCreateOrderResponse(response);
				})
				.doFinally(() -> orderCreationInProgress = false);
	}

	/** Cancels the current order; one whose state says use_cancel_order_penalty through the penalty cancel the client was asked about. */
	public Completable cancelOrderCompletable() {
		// The order is captured at this call. One with a bonus applied goes through the penalty
		// cancel; any other, including null when nothing is followed, through the plain cancel.
		Order order = currentOrder;
		return Completable.fromAction(() -> {
			if (order != null && order.isBonusApplied()) new OrderRemoteApi().cancelOrderWithPenalty(order);
			else new OrderRemoteApi().cancelOrder(order);
		});
	}

	/** The order notification's "client is coming" action: tells the order's driver the client is coming out. */
	public Completable notifyDriverAsync(long orderId) {
		return Completable.fromAction(() -> new OrderRemoteApi().notifyDriver(orderId));
	}

	public Single<OrderForStateResponse> requestOrderState(long orderId) {
		return OrderStateLoader2.stateObservableByOrderId(orderId);
	}

	public Single<OrderForStateResponse> requestOrderState() {
		return requestOrderState(getCurrentOrderId());
	}

	public Single<OrderForStateResponse> loadOrderState(String orderId) {
		// defer moves Long.parseLong to subscription, so a malformed id arrives as an error signal
		// instead of being thrown from this method.
		return Single.defer(() -> requestOrderState(Long.parseLong(orderId)));
	}

	/** Polls the state of the followed order and keeps it current. */
	public Flowable<Order> observeCurrentOrder() {
		return OrderStateLoader2.pollOrderState().map(this::applyOrderState);
	}

	/** Keeps the loaded state as the followed order (also a pushed order's state, for the screen its tap opens). */
	public Order applyOrderState(OrderForStateResponse response) {
		Order order = new Order(response);
		// Counts as just created when the id matches the last creation reply's order id and that
		// order is not already current, so polls after it became current do not trigger it again.
		boolean created = creatingResponse != null && Long.valueOf(order.getId()).equals(creatingResponse.getOrderId()) && (currentOrder == null || currentOrder.getId() != order.getId());
		lastUpdateTime = System.currentTimeMillis();
		// Any stored copy of the same order is removed after passing its tariff to the new one,
		// which then goes to the end of the list as the current order.
		for (Order known : orders) {
			if (known != null && known.getId() == order.getId()) {
				order.setTariff(known.getTariff());  // the cancel reason the client picked stays on the order
				orders.remove(known);
			}
		}
		orders.add(order);
		currentOrder = order;
		if (created) PaymentManager.getInstance().resetOptionsDefault();  // the payment chosen for the new order (kept under "0") becomes its own
		if (response.getBill() != null) {
			PaymentManager.getInstance().getPaymentOptions().updateFromAutoPayment(response.getBill(), response.getAutoPayment(), response.getClientName());
		}
		// Emits FALSE on every applied state, so observeOrderReset subscribers see the reset flag
		// cleared once state arrives.
		readySubject.onNext(Boolean.FALSE);
		return order;
	}

	/** Polls the client's orders of the selected service and keeps them as the followed orders. */
	public Flowable<List<Order>> observeOrders() {
		// Null responses are dropped before setOrders replaces the followed list and picks the
		// current order.
		return new OrderStateLoader().observeOrders(serviceName()).map(responses -> {
			List<Order> result = new ArrayList<>();
			for (OrderForStateResponse response : responses) {
				if (response != null) result.add(new Order(response));
			}
			setOrders(result);
			return result;
		});
	}

	/** Emits whether the server's orders no longer hold the followed order (a reset), now and on every poll; the app's own clearing does not emit. */
	public Flowable<Boolean> observeOrderReset() {
		// LATEST keeps only the newest flag for a slow subscriber; being a BehaviorSubject, it
		// gives a new subscriber the last value first.
		return readySubject.toFlowable(BackpressureStrategy.LATEST);
	}

	public Flowable<List<AssignedCrew>> observeCrewPositions() {
		return CrewLoader.observeCrews();
	}

	private synchronized OrderChatRepository chatRepository(long orderId) {
		// A repository serves one order id: asking for another id replaces it with a fresh one
		// whose chat mode is reset to STATE. synchronized keeps two threads from each building
		// one.
		if (chatRepository == null || chatRepositoryOrderId != orderId) {
			chatRepository = new OrderChatRepository();
			chatRepository.setChatMode(ChatView.WorkMode.STATE);
			chatRepositoryOrderId = orderId;
		}
		return chatRepository;
	}

	/** Sets how the followed order's chat merges the pages it loads next. */
	public void setChatListener(ChatView.WorkMode mode) {
		// Goes to the repository of the followed order, creating one if needed; with no followed
		// order the id used is 0.
		chatRepository(getCurrentOrderId()).setChatMode(mode);
	}

	/** The phone (and name) of the contact picked for the order. */
	public Single<String> parseDeepLinkAsync(Uri contactUri) {
		// Reads the picked contact through ContactInfoReader when subscribed.
		return Single.fromCallable(() -> ContactInfoReader.getContactInfo(contactUri));
	}

	public Single<List<ChatMessage>> loadChatHistory(long orderId) {
		// Token and service name are read when the callable runs on subscription.
		return Single.fromCallable(() -> chatRepository(orderId).loadMessages(authToken(), serviceName(), orderId));
	}

	/** Marks the chat read up to lastMessageId; emits the id the server recorded. */
	public Single<Long> createChatSessionWithTime(long lastMessageId, long orderId) {
		// Goes through the order's repository, so read marks share its state with message loading.
		return Single.fromCallable(() -> chatRepository(orderId).markMessageRead(authToken(), serviceName(), orderId, lastMessageId));
	}

	public Single<Boolean> checkRequestParamsAsync(int rating, String comment) {
		// A null comment is sent as empty text.
		return Single.fromCallable(() -> OrderFeedbackApi.sendRating(rating, comment != null ? comment : ""));
	}

	public Single<Boolean> submitRequirementsAsync(List<Requirement> list, int rating, String comment, long orderId, String crewState) {
		// A null comment and a null crew state are sent as empty strings.
		return Single.fromCallable(() -> OrderFeedbackApi.sendFeedback(list, rating, comment != null ? comment : "", orderId,
				crewState != null ? crewState : ""));
	}

	public boolean sendRequirementCheck(int photoIndex, String photo, long orderId) {
		// Runs on the caller's thread; an IOException is logged and reported as false instead of
		// thrown.
		try {
			return OrderFeedbackApi.sendPhoto(photoIndex, photo, orderId);
		} catch (IOException e) {
			DebugLogger.getInstance().logException(e);
			return false;
		}
	}

	// ---- checks of the draft before the order is sent ----

	private boolean blocked;

	/** Blocks new orders (and crew choice) until unblocked, e.g. while a crew dialog decides. */
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	/** Every point of the draft has coordinates. */
	public boolean areStrictAddressesValid() {
		// An empty draft passes and a null point fails; areNonStrictAddressesValid applies the
		// same rule to street names.
		for (AddressBeforeCreating point : orderDraft.getPoints()) {
			if (point == null || !point.hasLocation()) return false;
		}
		return true;
	}

	/** Every point of the draft names a street, so a driver can find it. */
	public boolean areNonStrictAddressesValid() {
		for (AddressBeforeCreating point : orderDraft.getPoints()) {
			if (point == null || !point.hasStreet()) return false;
		}
		return true;
	}

	private String joinTitles(boolean strict) {
		List<String> titles = new ArrayList<>();
		for (AddressBeforeCreating point : orderDraft.getPoints()) {
			// Collects the titles of points failing the chosen check, one per line; null points
			// fail the validators but are left out here.
			if (point != null && (strict ? !point.hasLocation() : !point.hasStreet())) titles.add(point.getTitle());
		}
		return TextUtils.join("\n", titles);
	}

	public String getStrictAddressesText() {
		return joinTitles(true);
	}

	public String getNonStrictAddressesText() {
		return joinTitles(false);
	}

	/** Position of the first draft point without coordinates; MINUS_ONE when all have them. */
	public AddressCode getInvalidAddressCode() {
		List<AddressBeforeCreating> points = orderDraft.getPoints();
		for (int i = 0; i < points.size(); i++) {
			// Index of the first failing point: with points A (located) and B (not) the code holds
			// 1.
			if (points.get(i) == null || !points.get(i).hasLocation()) return new AddressCode(i);
		}
		return AddressCode.MINUS_ONE;
	}

	/** A new first point at the same place keeps the entrance, apartment and comment of the old one. */
	public void mergeStops(AddressBeforeCreating newFirst, AddressBeforeCreating oldFirst) {
		if (newFirst == null || oldFirst == null) return;
		// Coordinates must match exactly as doubles; any difference leaves the new point
		// untouched. Only empty fields are filled, so values already on the new point win.
		if (newFirst.getLatitude() != oldFirst.getLatitude() || newFirst.getLongitude() != oldFirst.getLongitude()) return;
		if (TextUtils.isEmpty(newFirst.getEntranceNumber())) newFirst.setEntranceNumber(oldFirst.getEntranceNumber());
		if (TextUtils.isEmpty(newFirst.getApartmentNumber())) newFirst.setApartmentNumber(oldFirst.getApartmentNumber());
		if (TextUtils.isEmpty(newFirst.getComment())) newFirst.setComment(oldFirst.getComment());
	}

	public boolean isOrderFlagSet() {
		return isEntranceRequired();
	}

	public boolean isPinHintEnabled() {
		// The pin hint shows only in pin mode while the draft has no departure.
		return isPinModeEnabled() && getFirstAddress() == null;
	}

	/** An order being edited that already names its crew type. */
	public boolean hasOrderSource() {
		return pendingOrder != null && pendingOrder.getCrewGroup() != null;
	}

	/** The order's route is known: the current order's, or before the confirm the draft's. */
	public boolean hasSavedAddresses() {
		// Before an order exists the draft decides; afterwards only the order's route points
		// count.
		if (currentOrder == null) return !orderDraft.getPoints().isEmpty();
		return currentOrder.getRoutePoints() != null && !currentOrder.getRoutePoints().isEmpty();
	}

	public boolean isChatSupported() {
		return setting(R.bool.order_chat_enabled) && currentOrder != null;
	}

	public void clearCrewTypes() {
		clearCrewSelection();
	}

	public void clearBusRoute() {
		RouteManager.getInstance().setSelectedRoute(null);
	}

	public int getBottomPanelHeight() {
		return res().getDimensionPixelSize(R.dimen.order_bottom_panel_height);
	}

	public OrderCreationData getOrderCreationData() {
		// A new OrderCreationData from the last creation reply, or null before any.
		return creatingResponse != null ? new OrderCreationData(creatingResponse) : null;
	}

	// ---- the order followed on the crew screen ----

	private Location currentLocation;
	private long chatSessionOrderId;
	// the chat of the followed order, kept for its paging state
	private OrderChatRepository chatRepository;
	private long chatRepositoryOrderId;
	private boolean autoSearchRequested;
	private boolean retryAllowed;
	private List<AddressBeforeCreating> stashedPoints;
	private String stashedZone;

	public Order getActiveOrderInfo() {
		return currentOrder;
	}

	public Order getCreatedOrder() {
		return currentOrder;
	}

	/** Id of the followed order; null when there is none. */
	public Long getOrderId() {
		// Boxed so that no order gives null, unlike getCurrentOrderId, which gives 0.
		return currentOrder != null ? currentOrder.getId() : null;
	}

	public AssignedCrew getAssignedCrew() {
		return currentOrder != null ? currentOrder.getActiveBid() : null;
	}

	public AssignedCrew getCrewInfo() {
		return getAssignedCrew();
	}

	public void setAssignedCrew(AssignedCrew crew) {
		// Only the followed order holds the crew; without one the call does nothing.
		if (currentOrder != null) currentOrder.setBid(crew);
	}

	public CrewType getCrewType() {
		// A crew type named by the pending edit wins over CrewManager's current one.
		return pendingOrder != null && pendingOrder.getCrewType() != null ? pendingOrder.getCrewType()
				: CrewManager.getInstance().getCurrentCrewType();
	}

	public boolean isActiveOrderOrNew() {
		// True with no followed order, or with one in a new or workflow state.
		return currentOrder == null || isOrderActive() || isOrderNew();
	}

	public boolean isOrderActivated() {
		return currentOrder != null && !isOrderNew();
	}

	public boolean isOrderInProgress() {
		return isOrderActive();
	}

	public boolean isFutureOrder() {
		return isPriorOrder();
	}

	public boolean isOrderRequested() {
		return orderCreated;
	}

	public boolean isOrderLocked() {
		return pendingOrder != null && pendingOrder.isLocked();
	}

	public boolean canBeUpdated() {
		// Needs a followed open order and no locked pending edit.
		return isOrderUpdatable() && !isOrderLocked();
	}

	/** The client pays a penalty if this order is cancelled now. */
	public boolean isOrderNeedsCheck() {
		return currentOrder != null && currentOrder.isBonusApplied();
	}

	public boolean isPriceFixed() {
		return orderDraft.isFixedCost();
	}

	public boolean isPreliminaryInfoEnabled() {
		return isPreliminaryCostEnabled();
	}

	/** The route changed since the cost was calculated. */
	public boolean isPreCalculated() {
		return preliminaryInfo != null && orderDraft.isRouteChanged();
	}

	public void setRouteChanged(boolean changed) {
		orderDraft.setRouteChanged(changed);
	}

	public void setOrderDraft(OrderDraft draft) {
		setDraft(draft);
	}

	public boolean hasMultipleStops() {
		return orderDraft.hasMultipleDestinations();
	}

	public AddressBeforeCreating getCurrentAddress() {
		return getFirstAddress();
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(Location location) {
		currentLocation = location;
	}

	public void setOrderLocation(Location location) {
		if (currentOrder != null) currentOrder.setClientLocation(location);
	}

	public void setRouteLocation(Location location) {
		if (currentOrder != null) currentOrder.setCrewLocation(location);
	}

	public void setTariffs(List<GeoPosition> tariffs) {
		if (currentOrder != null) currentOrder.setPendingCrews(tariffs);
	}

	public boolean hasDriverAddress() {
		AssignedCrew crew = getAssignedCrew();
		return crew != null && crew.hasLocation();
	}

	/** The crew of the order is not the one the client picked. */
	public boolean isCrewChanged() {
		AssignedCrew crew = getAssignedCrew();
		// Compares the ids of the assigned crew and the one the client picked;
		// isCrewAssignmentShown is the matching case, and both give false when either crew is
		// missing.
		return crew != null && crewInfo != null && crew.getCrewId() != crewInfo.getCrewId();
	}

	public boolean isCrewAssignmentShown() {
		AssignedCrew crew = getAssignedCrew();
		return crew != null && crewInfo != null && crew.getCrewId() == crewInfo.getCrewId();
	}

	public boolean isDriverArrived() {
		return driverArrived;
	}

	public boolean isAutoSearchRequested() {
		return autoSearchRequested;
	}

	public void setAutoSearchRequested(boolean requested) {
		autoSearchRequested = requested;
	}

	public boolean isOrderRetrying() {
		return retryAllowed;
	}

	public void setRetryAllowed(boolean allowed) {
		retryAllowed = allowed;
	}

	public void setCreateOrderResponse(OrderForCreatingResponse response) {
		saveCreatingResponse(response);
	}

	/** Puts the pick-up of the order being edited into the draft. */
	public void applyPendingPickup() {
		// Uses the pending edit's copy of its first address as departure, which also replaces the
		// draft's first point.
		if (pendingOrder != null && pendingOrder.getFirstAddressCopy() != null) {
			setDepartureAddress(pendingOrder.getFirstAddressCopy());
		}
	}

	/** Starts editing the followed order: a change set over its current route. */
	public void createOrderDraft() {
		if (currentOrder != null) {
			// The change set starts from the followed order's id and route; with no followed order
			// the old pending edit stays.
			pendingOrder = new Order2(currentOrder.getId());
			pendingOrder.setAddressesFrom(currentOrder);
		}
	}

	public static void stashAddresses() {
		OrderManager manager = getInstance();
		// These static helpers act on the singleton; the points are copied, so later draft edits
		// do not change the stash.
		manager.stashedPoints = new ArrayList<>(manager.orderDraft.getPoints());
	}

	public static void stashZone() {
		OrderManager manager = getInstance();
		manager.stashedZone = manager.orderDraft.getZoneName();
	}

	/** Puts back the route and zone stashed before editing. */
	public void restoreStash() {
		// The stash is not cleared, so restoring twice puts the same list back; a null stash
		// leaves that part of the draft alone.
		if (stashedPoints != null) orderDraft.setPoints(stashedPoints);
		if (stashedZone != null) orderDraft.setZoneName(stashedZone);
	}

	public void clearAddresses() {
		orderDraft.clearPoints();
	}

	/** The cancel reason the client picked (kept on the order as its option). */
	public void clearCancelReason() {
		if (currentOrder != null) currentOrder.setTariff(null);
	}

	public void clearRating() {
		clearHistoryState();
	}

	public void clearChat() {
		// Without a repository the next chat call builds a fresh one, and hasChatSession turns
		// false.
		chatSessionOrderId = 0L;
		chatRepository = null;
		lastRatedMessageId = 0L;
	}

	public void clearOrderCache() {
		clearOrderCacheAll();
	}

	public void clearOrderDetails() {
		clearOrderDetailsFor(getCurrentOrderId(), serviceName());
	}

	public void clearOrderFees() {
		clearPayment(getCurrentOrderId());
	}

	public void clearOrderNotification() {
		notificationOrderId = null;
	}

	public void clearOrderPreferences() {
		clearOrderAttributes();
	}

	public void clearOrderRecord() {
		clearOrderLog(getCurrentOrderId());
	}

	/**
	 * Clears the followed order's comment notes through setOrderSave.
	 */
	public void clearOrderSettings() {
		setOrderSave(String.valueOf(getCurrentOrderId()), serviceName());
	}

	public void clearOrderStatus() {
		orderChanged = false;
		noCrewFound = false;
	}

	public void resetOrderData() {
		clearOrderState();
	}

	public void resetOrderTime() {
		// Sets the scheduled date to the current moment.
		orderDraft.setScheduledDate(new Date());
	}

	public void resetOrderTimer() {
		searchStartTime = System.currentTimeMillis();
	}

	public void resetStatusAlert() {
		driverArrived = false;
	}

	public void resetAll() {
		// resetOrder first, then the feedback choices and both requirement lists.
		resetOrder();
		clearHistoryState();
		clearRequirements();
	}

	/** Clears the flags of the last visit before the order screens open again. */
	public void prepare() {
		searchStartTime = 0L;
		noCrewFound = false;
		needsRefresh = false;
	}

	public void updateOrderTimestamp() {
		lastUpdateTime = System.currentTimeMillis();
	}

	public void updateOrderCache() {
		updateOrderTimestampFor(getCurrentOrderId(), serviceName());
	}

	public void sendOrderId(String orderId) {
		viewedOrderIds.add(orderId);
	}

	public int getStoredUnreadCount() {
		return currentOrder != null ? currentOrder.getCount() : 0;
	}

	public boolean isChatAvailable() {
		return isChatEnabled() && getAssignedCrew() != null;
	}

	/** The chat of the followed order is with this crew. */
	public boolean hasChat(String crewId) {
		AssignedCrew crew = getAssignedCrew();
		return crew != null && String.valueOf(crew.getCrewId()).equals(crewId);
	}

	public boolean hasChatSession() {
		// Zero means no session, so order id 0 never counts even when nothing is followed.
		return chatSessionOrderId != 0L && chatSessionOrderId == getCurrentOrderId();
	}

	/** Opens the chat of an order: loads its messages. */
	public Single<List<ChatMessage>> createChatSessionAsync(long orderId) {
		// The session id is recorded only after the messages load; a failed load keeps the old
		// session.
		return loadChatHistory(orderId).doOnSuccess(messages -> chatSessionOrderId = orderId);
	}

	public Single<Boolean> sendChatMessage(long orderId, String text) {
		return sendMessageToDriver(new ChatMessage(text), orderId, serviceName());
	}

	public Single<Boolean> sendMessageToDriver(ChatMessage message, long orderId, String vtmKey) {
		// Sends with the given service key rather than the current one, through the repository of
		// that order.
		return Single.fromCallable(() -> chatRepository(orderId).sendMessage(authToken(), vtmKey, message, orderId));
	}

	public Single<OrderPreliminaryInfo> calcPreliminaryInfoAsync(Order2 order) {
		// Like calculatePreliminaryInfo, but prices against the given edit instead of
		// pendingOrder.
		return Single.fromCallable(() -> OrderPreliminaryCostApi.calculatePreliminaryCost(buildCostRequest(), order));
	}

	public Single<OrderPreliminaryInfo> requestPreliminaryInfo() {
		return calculatePreliminaryInfo();
	}

	public Observable<OrderPreliminaryInfo> observeOrderParams() {
		// hide keeps subscribers from casting back to the subject and pushing values into it.
		return preliminaryInfoSubject.hide();
	}

	public Completable cancelOrderAsync() {
		return cancelOrderCompletable();
	}

	/** Closes the followed order on the device once it is paid and rated. */
	public Completable finishOrder() {
		// Runs on subscription: the per-order flags first, then the order leaves the followed
		// list; the draft is not touched.
		return Completable.fromAction(() -> {
			clearOrderState();
			clearCurrentOrder();
		});
	}

	public Single<Boolean> deleteOrder(DeletableOrder order) {
		return Single.fromCallable(() -> new OrderRemoteApi().deleteOrder(authToken(), order));
	}

	public Single<OrderForStateResponse> fetchOrderInfo() {
		return requestOrderState();
	}

	public Single<OrderForStateResponse> fetchOrderStateByCode(String orderId) {
		return loadOrderState(orderId);
	}

	/** Loads the state of the followed order and keeps it. */
	public Single<Order> loadOrderStateChain() {
		// Loads the state by the current id (0 without a followed order) and passes it through
		// applyOrderState.
		return requestOrderState().map(this::applyOrderState);
	}

	public Single<Order> loadOrderData() {
		return loadOrderStateChain();
	}

	public Single<Order> refreshOrder() {
		return loadOrderStateChain();
	}

	/** Text of the client agreement of an order. */
	public Single<String> getOrderTextAsync(long orderId) {
		return Single.fromCallable(() -> new OrderRemoteApi().getClientAgreement(authToken(), orderId));
	}

	/** Asks the server for the link to share the followed order, and keeps it. */
	public Single<String> requestShareLink() {
		long orderId = getCurrentOrderId();
		// The order id is taken at this call, so the link is stored under that order even if the
		// followed order changes before the answer.
		return Single.fromCallable(() -> new OrderRemoteApi().getOrderFrameUrl(orderId))
				.doOnSuccess(link -> orderNotes.put(noteKey(orderId, "link"), link));
	}

	public String getOrderShareLink() {
		return orderNotes.get(noteKey(getCurrentOrderId(), "link"));
	}

	/** Whether the taxi server answers, checked every 5 seconds. */
	public Flowable<Boolean> observeConnectionState() {
		// Emits at once and then every 5 s the negation of ApiClient.isCacheAvailable.
		return Flowable.interval(0L, 5L, TimeUnit.SECONDS).map(tick -> !ApiClient.getInstance().isCacheAvailable());
	}

	/** The drawn positions differ from the new ones (count or any coordinate). */
	public boolean isTariffsChanged(GeoPosition[] drawn, GeoPosition[] fresh) {
		// Both null counts as unchanged and one null as changed; otherwise lengths and then each
		// position are compared, a null entry equal only to a null entry. 3 drawn against 4 fresh
		// positions is a change without comparing any.
		if (drawn == null || fresh == null) return drawn != fresh;
		if (drawn.length != fresh.length) return true;
		for (int i = 0; i < drawn.length; i++) {
			if (drawn[i] == null ? fresh[i] != null : !drawn[i].isSamePosition(fresh[i])) return true;
		}
		return false;
	}

	public boolean isTrackChanged(GeoPosition[] drawn, GeoPosition[] fresh) {
		return isTariffsChanged(drawn, fresh);
	}

	// ---- order history and agreement screens ----

	private long feedbackOrderId;

	public boolean isFavoriteShortcutsEnabled() {
		return setting(R.bool.order_favorite_shortcuts_enabled);
	}

	public boolean isEntranceFieldEnabled() {
		return setting(R.bool.order_entrance_field_enabled);
	}

	public boolean isApartmentFieldEnabled() {
		return setting(R.bool.order_apartment_field_enabled);
	}

	public boolean isCommentRequiredForLowRating() {
		return setting(R.bool.order_comment_required_for_low_rating);
	}

	/** The client may ask the service to call back about an order. */
	public boolean isCallRequestEnabled() {
		ClientInfo client = client();
		// Open to a known client whose callback is not disabled.
		return client != null && !client.isDisableCallback();
	}

	public Completable requestCallback(long orderId) {
		return Completable.fromAction(() -> new OrderRemoteApi().connectToDriver(orderId));
	}

	public boolean hasFeedbackRequirements() {
		return !feedbackRequirements.isEmpty();
	}

	public void setFeedbackOrderId(long orderId) {
		feedbackOrderId = orderId;
	}

	public long getFeedbackOrderId() {
		return feedbackOrderId;
	}

	public void resetChatManager() {
		clearChat();
	}

	public void clearChatCache() {
		clearChat();
	}

	/** The client agreement of an order (base64 PDF). */
	public Single<String> loadAgreement(long orderId) {
		return getOrderTextAsync(orderId);
	}

	/** Saves the agreement of the followed order and renders its first page. */
	public Single<Bitmap> loadCrewPhoto() {
		return getOrderTextAsync(getCurrentOrderId()).map(base64 -> {
			// A failed save stops the chain with an IOException before anything is rendered.
			if (!AgreementPdf.saveAgreementFromBase64(base64)) throw new IOException("agreement not saved");
			return AgreementPdf.renderAgreementPreview();
		});
	}

	/** Where the saved agreement file is. */
	public String getFileURI() {
		return AgreementPdf.getAgreementUri();
	}

	/** Adds the route the crew drove to an order of the history. */
	public Single<OrderForStateResponse> loadOrderTrack(OrderForStateResponse response) {
		return Single.fromCallable(() -> {
			// Changes the response passed in and emits that same object.
			response.setRoutePoints(new OrderRemoteApi().getOrderRoute(response.getOrderId()));
			return response;
		});
	}

	public List<GeoPosition> fetchRoutes(long orderId) throws IOException {
		return new OrderRemoteApi().getOrderRoute(orderId);
	}

	/** A history ride's feedback photo (the server sends it as Base64) written to the cache; gives the file's path, empty when there is none. */
	public Single<String> loadFeedbackPhoto(long orderId, int slot) {
		return Single.fromCallable(() -> {
			// An empty answer gives an empty path and writes nothing; otherwise the decoded bytes
			// go to a cache file named after order and slot, e.g. feedback_photo_42_1.jpg,
			// replacing any earlier one, and try-with-resources closes the stream even on failure.
			String photo = OrderFeedbackApi.fetchPhotoUrl(orderId, slot);
			if (TextUtils.isEmpty(photo)) return "";
			File file = new File(TaxophoneApplication.instance().getCacheDir(), "feedback_photo_" + orderId + "_" + slot + ".jpg");
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(Base64.decode(photo, Base64.DEFAULT));
			}
			return file.getPath();
		});
	}

	/** Whether the order is over. */
	public Single<Boolean> checkOrderStatusAsync(String orderId) {
		// Emits true when the loaded state is one of the completed states.
		return loadOrderState(orderId).map(response -> Order.completedStates().contains(response.getState()));
	}

	/** The settings screen shows the SMS switch: a client is signed in whose setting it changes. */
	public boolean isOrderHidden() {
		return client() != null;
	}

	/** The settings screen shows the callback switch: a client is signed in whose setting it changes. */
	public boolean isOrderRated() {
		return client() != null;
	}

	/** The order panel's Share trip: the followed order is live, so its trip link may be shared. */
	public boolean isOrderFunded() {
		return currentOrder != null && !currentOrder.isClosed();
	}

	public boolean isOrderQueued() {
		return inStates(currentOrder, Order.queueStates());
	}

	public boolean hasOrderCache(String orderId) {
		for (String key : orderNotes.keySet()) {
			// Matches the id followed by the separator, so order 4 does not match keys of order
			// 42.
			if (key.startsWith(orderId + "|")) return true;
		}
		return false;
	}

	/** Forgets what the device kept about an order. */
	public void clearOrderHistory(String orderId) {
		// Iterates a copy of the key set while removing from the map.
		for (String key : new ArrayList<>(orderNotes.keySet())) {
			if (key.startsWith(orderId + "|")) orderNotes.remove(key);
		}
	}

	public void clearOrderLocationText(String orderId) {
		orderNotes.remove(orderId + "|location");
	}

	public boolean isRouteChanged(GeoPosition[] drawn, GeoPosition[] fresh) {
		return isTariffsChanged(drawn, fresh);
	}

	/** Hours after an order finished during which the history still offers to call the driver; 0 for never. */
	public int getMaxRequirements() {
		return settingInt(R.integer.order_driver_call_hours);
	}

	/** The history may open the chat of an order. */
	public boolean isChatAllowed() {
		return setting(R.bool.order_chat_enabled);
	}

	/** The route a bundle order was driven along. */
	public Single<List<GeoPosition>> loadTariffs(long orderId) {
		// The blocking fetch runs on subscription, so an IOException becomes an error signal.
		return Single.fromCallable(() -> fetchRoutes(orderId));
	}

	// the rating the feedback requirements of the history form were last built for
	private int feedbackRating = -1;

	/** Remembers the rating the feedback requirements were built for. */
	public void setCrewGroupId(int rating) {
		feedbackRating = rating;
	}

	/** The rating the feedback requirements were built for; -1 before any. */
	public int getStopCount() {
		return feedbackRating;
	}

	private long orderTimeLimit = -1L;

	/** When the client first saw the order's price; -1 before that. */
	public long getOrderPreviewTime() {
		return orderTimeLimit;
	}

	public void setOrderTimeLimit(long time) {
		orderTimeLimit = time;
	}

	public Single<OrderPreliminaryInfo> loadOrderCost() {
		return calculatePreliminaryInfo();
	}

	public void onRequirementsLoaded(OrderForCreatingResponse response) {
		saveCreateOrderResponse(response);
	}

	public void setOrderDriver(AssignedCrew crew) {
		setAssignedCrew(crew);
	}

	/** Asks the service to connect the client with the order's driver by phone. */
	public Completable removeOrderDetailsAsync(long orderId) {
		return requestCallback(orderId);
	}

	/** Whether the chosen crew takes the chosen payment. */
	public Single<Boolean> checkPaymentAvailabilityAsync(DeletableOrder order) {
		return Single.fromCallable(() -> new OrderRemoteApi().isPaymentAvailableForCrew());
	}
}
