/*
 * Keeps one shared instance that fronts address storage: its load methods wrap AddressRepository
 * reads in deferred Singles, its save and delete methods return the repository's Completables, and
 * filterAvailable and filterValidAddresses trim lists for display. It also holds the address being
 * edited before an order is created, plus a search pin filter, a display type and a flow step set
 * by callers, and passes shortcut selection through to ShortcutAddressHelper. Each of the three
 * resolve methods saves the usable points of an order and then emits the response it was given, so
 * callers get it back only after every save has finished.
 */
package ru.zenrenix.taxophone.provider.saved_addresses_provider;

import android.text.TextUtils;

import androidx.annotation.Keep;

import app.address.AddressRepository;
import app.address2.AddressBeforeCreating;
import app.addresses.ShortcutAddressHelper;
import app.events.VirtualServiceManager;
import app.model.HistoryAddress;
import app.order3.Order2;

import address.search.AddressSorter;

import order_map.OrderFlowStep;
import order_map.PinType;

import app.util.GeoUtils;

import city.City;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;

public class SavedAddressesProvider
{
	@Keep
	public enum DisplayType
	{
		MENU_VIEW,
		PRE_SCREEN_VIEW,
		MAP_VIEW
	}

	/**
	 * Created lazily by getInstance; all state below lives on this one object, so every caller
	 * shares it.
	 */
	private static SavedAddressesProvider instance;

	/**
	 * Address under edit before an order is created; replaced by the setters below and read back
	 * through getCurrentAddress or copied by getCurrentAddressModel.
	 */
	private AddressBeforeCreating currentAddress;

	private PinType searchFilter         = null;
	     private DisplayType displayType;
	private OrderFlowStep    bundleOptions;

	private SavedAddressesProvider()
	{
	}

	/**
	 * Double-checked creation: the outer null test skips locking once the instance exists, and the
	 * second test inside the lock stops two threads that both saw null from building two
	 * instances.
	 */
	public static SavedAddressesProvider getInstance()
	{
		if(instance == null)
		{
			synchronized(SavedAddressesProvider.class)
			{
				if(instance == null)
				{
					instance = new SavedAddressesProvider();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns AddressRepository.updateAddress unchanged; the three resolve methods use this as the
	 * save step for each point they keep.
	 */
	public Completable saveAddress(HistoryAddress model)
	{
		return AddressRepository.updateAddress(model);
	}

	public Completable updateAddress(HistoryAddress model, Integer newServerTime)
	{
		return AddressRepository.updateFavorite(model, newServerTime);
	}

	/**
	 * Delegates to AddressRepository.saveAddress, the same call removeAddress makes, so both
	 * methods have the same effect.
	 */
	public Completable deleteAddress(HistoryAddress historyAddress)
	{
		return AddressRepository.saveAddress(historyAddress);
	}

	public Completable deleteAll(List<HistoryAddress> historyAddresses)
	{
		return AddressRepository.replaceAddresses(historyAddresses);
	}

	public Completable removeAddress(HistoryAddress historyAddress)
	{
		return AddressRepository.saveAddress(historyAddress);
	}

	/**
	 * True when ShortcutAddressHelper.hasChanges finds no difference between the two lists.
	 */
	public boolean isSameFavouriteList(List<HistoryAddress> addresses, List<ClientInfo.Favourite> favourites)
	{
		return !ShortcutAddressHelper.hasChanges(addresses, favourites);
	}

	// --- Load data ---

	public Single<List<HistoryAddress>> loadSavedAddresses()
	{
		// fromCallable defers the repository read until subscription, so it runs on the scheduler
		// the caller subscribes on, and a thrown exception reaches the subscriber as an error.
		return Single.fromCallable(AddressRepository::getAllAddresses);
	}

	public Single<HistoryAddress> getAddressById(long addressId)
	{
		return Single.fromCallable(() -> fetchSavedAddress(addressId));
	}

	public Single<List<HistoryAddress>> loadAddressesByQuery(String query)
	{
		return Single.fromCallable(() -> fetchAddressesByQuery(query));
	}

	public Single<List<HistoryAddress>> loadRecentAddresses()
	{
		return Single.fromCallable(AddressRepository::getHistory);
	}

	public Single<List<HistoryAddress>> loadFavourites()
	{
		return Single.fromCallable(AddressRepository::getFavorites);
	}

	public Single<List<HistoryAddress>> getRecentAddresses()
	{
		// Same history read as loadRecentAddresses, passed through filterValidAddresses so
		// untitled entries and ones AddressSorter rejects are dropped.
		return loadRecentAddresses().map(this::filterValidAddresses);
	}

	public Single<List<HistoryAddress>> getFavouriteAddresses()
	{
		return loadFavourites().map(this::filterValidAddresses);
	}

	/**
	 * Keeps an address when it has no location, when its point lies inside the city's order zone,
	 * or when its title is not among VirtualServiceManager's selected addresses; only an address
	 * that is outside the zone and also listed is dropped. For example, a titled point outside the
	 * zone whose title is in the selected list is removed, while the same address with no
	 * coordinates stays.
	 */
	public List<HistoryAddress> filterAvailable(List<HistoryAddress> addresses, City city)
	{
		// Null or empty input is returned as is, not as a new list.
		if(addresses == null || addresses.isEmpty()) return addresses;

		// Without a city there is no zone to test, so the list comes back unchanged, null entries
		// included.
		if(city == null) return addresses;

		List<HistoryAddress> filtered = new ArrayList<>();

		for(HistoryAddress address : addresses)
		{
			if(address == null) continue;

			if(!address.hasLocation() || GeoUtils.isInsideOrderZone(address.getLatitude(), address.getLongitude(), city.getCoordinates()) || !GeoUtils.isTitleInList(address.getTitle(), VirtualServiceManager.getInstance().getSelectedAddresses(true)))
			{
				filtered.add(address);
			}
		}

		return filtered;
	}

	/**
	 * Builds a new list of addresses with a non-empty title that pass AddressSorter.passesFilter
	 * both with its first flag true and with it false, the second flag false each time.
	 */
	private ArrayList<HistoryAddress> filterValidAddresses(List<HistoryAddress> addresses)
	{
		ArrayList<HistoryAddress> result = new ArrayList<>();

		for(HistoryAddress address : addresses)
		{
			if(TextUtils.isEmpty(address.getTitle())) continue;

			if(AddressSorter.passesFilter(address, true, false) && AddressSorter.passesFilter(address, false, false))
			{
				result.add(address);
			}
		}

		return result;
	}

	// --- Selected address ---

	public void setCurrentAddress(AddressBeforeCreating address)
	{
		// A null argument clears the selection without copying anything from the previous address.
		if(address == null)
		{
			currentAddress = null;
			return;
		}

		// An entrance number already entered on the current address is copied onto the incoming
		// one, changing the caller's object, so switching points keeps it; the incoming address's
		// own entrance number is overwritten in that case.
		if(currentAddress != null && !TextUtils.isEmpty(currentAddress.getEntranceNumber()))
		{
			address.setEntranceNumber(currentAddress.getEntranceNumber());
		}

		currentAddress = address;
	}

	/**
	 * Unlike setCurrentAddress, this wraps the order address in a new AddressBeforeCreating and
	 * carries over no entrance number.
	 */
	public void setCurrentAddressFromOrder(HistoryAddress orderAddress)
	{
		if(orderAddress != null)
		{
			currentAddress = new AddressBeforeCreating(orderAddress);
		}
		else
		{
			currentAddress = null;
		}
	}

	public AddressBeforeCreating getCurrentAddress()
	{
		return currentAddress;
	}

	public HistoryAddress getCurrentAddressModel()
	{
		// Each call builds a new HistoryAddress from the current address, so changes to the
		// returned object do not reach currentAddress.
		return (currentAddress != null) ? new HistoryAddress(currentAddress) : null;
	}

	// --- Search filter ---

	public PinType getSearchFilter()
	{
		return searchFilter;
	}

	public void setSearchFilter(PinType type)
	{
		searchFilter = type;
	}

	// --- Bundle options ---

	public void setBundleOptions(OrderFlowStep options)
	{
		bundleOptions = options;
	}

	// --- Display type ---

	public void setDisplayType(DisplayType type)
	{
		this.displayType = type;
	}

	// --- Cache ---

	public Single<Boolean> clearAddressCache()
	{
		return AddressRepository.clearAddressCacheAsync();
	}

	public void clearCache()
	{
		// Clears only the selected shortcut in ShortcutAddressHelper; currentAddress and the
		// filters here stay as they are.
		ShortcutAddressHelper.clearSelectedShortcut();
	}

	// --- Server time ---

	public long getServerTime()
	{
		// Returns the selected shortcut address id held by ShortcutAddressHelper; setServerTime
		// writes the same value.
		return ShortcutAddressHelper.getSelectedShortcutAddrId();
	}

	public void setServerTime(long serverTime)
	{
		ShortcutAddressHelper.setSelectedShortcutAddrId(serverTime);
	}

	// --- Order resolution ---

	public Single<OrderForCreatingResponse> resolveOrderForCreating(List<AddressBeforeCreating> points, OrderForCreatingResponse orderForCreatingResponse)
	{
		// With no points the response is passed through in a deferred Single and nothing is saved.
		if(points.size() == 0)
		{
			return Single.fromCallable(() -> passThroughOrderForCreating(orderForCreatingResponse));
		}
		else
		{
			// Otherwise each point is emitted on its own, non-null, non-favourite, titled points
			// are kept, each is saved through saveAddress, and flatMapCompletable waits for all
			// saves before toSingleDefault emits the response; an error from any save fails the
			// Single instead. If the filter keeps nothing, the response is emitted at once.
			return Observable.just(points)
					.flatMapIterable(SavedAddressesProvider::listAsIterableAddresses)
					.filter(SavedAddressesProvider::isUsableAddress)
					.flatMapCompletable(this::saveUsableAddress)
					.toSingleDefault(orderForCreatingResponse);
		}
	}

	public Single<CreateOrderBundleResponse> resolveOrderBundleResponse(List<AddressBeforeCreating> points, CreateOrderBundleResponse bundleResponse)
	{
		if(points.size() == 0)
		{
			return Single.fromCallable(() -> passThroughBundleResponse(bundleResponse));
		}
		else
		{
			// Same flow as resolveOrderForCreating, but the filter is hasTitle, so favourite
			// points are saved here as well.
			return Observable.just(points)
					.flatMapIterable(SavedAddressesProvider::listAsIterable)
					.filter(SavedAddressesProvider::hasTitle)
					.flatMapCompletable(this::saveCachedAddress)
					.toSingleDefault(bundleResponse);
		}
	}

	public Single<Order2.ValueHolder> resolveOrderAddresses(List<AddressBeforeCreating> points, Order2.ValueHolder order)
	{
		if(points.size() == 0)
		{
			return Single.fromCallable(() -> passThroughOrderAddress(order));
		}
		else
		{
			// Same filter and save step as resolveOrderForCreating, ending in the given order
			// holder.
			return Observable.just(points)
					.flatMapIterable(SavedAddressesProvider::listAsIterableOrderAddresses)
					.filter(SavedAddressesProvider::isUsableOrderAddress)
					.flatMapCompletable(this::saveOrderAddress)
					.toSingleDefault(order);
		}
	}

	// --- Internal helpers ---

	private static OrderForCreatingResponse passThroughOrderForCreating(OrderForCreatingResponse response)
	{
		return response;
	}

	/**
	 * Converts the point to a HistoryAddress and saves it through saveAddress; saveCachedAddress
	 * and saveOrderAddress do the same.
	 */
	private CompletableSource saveUsableAddress(AddressBeforeCreating point)
	{
		return saveAddress(new HistoryAddress(point));
	}

	private static CreateOrderBundleResponse passThroughBundleResponse(CreateOrderBundleResponse response)
	{
		return response;
	}

	private static Iterable<AddressBeforeCreating> listAsIterable(List<AddressBeforeCreating> points)
	{
		return points;
	}

	private static boolean hasTitle(AddressBeforeCreating point)
	{
		return point != null && !TextUtils.isEmpty(point.getTitle());
	}

	private CompletableSource saveCachedAddress(AddressBeforeCreating point)
	{
		return saveAddress(new HistoryAddress(point));
	}

	private static boolean isUsableOrderAddress(AddressBeforeCreating point)
	{
		// Excludes null points, favourites and points without a title; isUsableAddress applies the
		// identical rule.
		return point != null && !point.isFavorite() && !TextUtils.isEmpty(point.getTitle());
	}

	private CompletableSource saveOrderAddress(AddressBeforeCreating point)
	{
		return saveAddress(new HistoryAddress(point));
	}

	private static Order2.ValueHolder passThroughOrderAddress(Order2.ValueHolder order)
	{
		return order;
	}

	private static Iterable<AddressBeforeCreating> listAsIterableOrderAddresses(List<AddressBeforeCreating> points)
	{
		return points;
	}

	private static boolean isUsableAddress(AddressBeforeCreating point)
	{
		return point != null && !point.isFavorite() && !TextUtils.isEmpty(point.getTitle());
	}

	private static Iterable<AddressBeforeCreating> listAsIterableAddresses(List<AddressBeforeCreating> points)
	{
		return points;
	}

	private static HistoryAddress fetchSavedAddress(long addressId) throws Exception
	{
		return AddressRepository.getAddressById(addressId);
	}

	private static List<HistoryAddress> fetchAddressesByQuery(String query) throws Exception
	{
		return AddressRepository.searchAddresses(query);
	}
}
