/*
 * Drives a favourite-address screen that moves between four modes: the saved list, manual add,
 * editing a favourite, and picking a point on the map. setMode followed by restoreMode is the only
 * way screens change, and restoreMode dispatches to one of the show*Screen methods. The provider's
 * current address model is the working address: list clicks, search picks, recent picks and map
 * moves write it, and each screen reads it. Typed text runs through a debounced Rx pipeline into
 * geocoding suggestions. Saves and deletes go through SavedAddressesProvider and are then pushed
 * to ClientInfoRepository by syncFavorites. setView must be called before onViewCreate, and every
 * subscription lives in one CompositeDisposable that onViewDestroyed disposes.
 */
package addresses.presenter

import app.analytics.Analytics
import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import app.ui.base.Callback
import city.City
import clientinfo.ClientInfoRepository
import ui.dialog.AppDialogFragment
import app.util.DisplayUtils
import address.search.AddressParser
import address.search.SearchFacade
import app.model.HistoryAddress
import app.location.nearby.LocationState
import app.rx.schedulers.DebugLogger
import order_map.DisplayingAddress
import order_map.GeoPosition
import order_map.MapMarkerDescriptor
import order_map.PinType
import map.MapServiceHelper
import order.OrderManager as OrderProvider
import app.address2.AddressBeforeCreating
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper
import ru.zenrenix.taxophone.utils.animation_utils.SearchSwipeAnimator
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import app.events.VirtualServiceManager
import order.OrderManager
import address.model.StructuredAddress
import address.model.SuggestedAddress
import app.ui.special_transport.OrderStateListener
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * The context must be an AppCompatActivity for any dialog to appear. showConfirmDialog casts it
 * outright, so it throws on any other context, while the other dialog builders check the type
 * first and silently show nothing.
 */
class FavoriteAddressPresenter(private val context: Context) : FavoritePresenter {
    @Inject
    lateinit var loggingProvider: DebugLogger

    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var savedAddressProvider: SavedAddressesProvider

    /**
     * Supplies the feature flags: whether favourite shortcuts are allowed and whether the entrance
     * and apartment fields appear.
     */
    @Inject
    lateinit var orderProvider: OrderProvider

    /**
     * Holds the geocoding search state used by the search pipeline: the minimum query length, the
     * empty-query flag, the selected street, and the filter and region switches.
     */
    @Inject
    lateinit var geocodingProvider: MapServiceHelper

    /**
     * Has the same OrderManager type as orderProvider, imported under a second name. Only isActive
     * is read, and only to stop addShortcutIfNeeded.
     */
    @Inject
    lateinit var jaldaToProvider: OrderManager

    /**
     * Set by setView. Any handler, or onViewCreate, that runs earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: FavoriteView2
    /**
     * Most calls use a safe call, but addShortcutIfNeeded dereferences it with !!, so
     * setOwnListener must precede shortcut building whenever a named favourite exists.
     */
    private var listener: FavoritePresenter.FavoritePresenterCallback? = null
    /**
     * Read only by onSyncError, which shows the retry message just while this is true.
     */
    private var isScreenVisible = false
    /**
     * Holds a HistoryAddress built from the favourite opened for editing, or from the recent item
     * picked. A non-null id on it makes saveAddressAction update rather than insert, and
     * hasUnsavedChanges compares against it.
     */
    private var editedAddress: HistoryAddress? = null
    /**
     * Set by the first button of the confirm dialog so that hasUnsavedChanges returns false. Only
     * showAddressesListScreen resets it.
     */
    private var changesDiscarded = false
    /**
     * Becomes true after a successful add or update and is exposed through returnAddressSaved. The
     * list screen clears it.
     */
    private var addressSaved = false
    private var searchOpened = false
    /**
     * Records where the address came from: "search" after a suggestion or recent pick, "map" after
     * a map selection in edit or manual mode, and null on the list screen.
     */
    private var addressSource: String? = null
    /**
     * The street, city and optional house query used while the search is limited to houses.
     * geocodeSuggestions drops it once the typed text no longer contains its street.
     */
    private var addressForOnlyHousesSearch: StructuredAddress? = null
    /**
     * The street suggestion picked to start a houses-only search. showSearchResults and
     * onSearchError clear it after each result.
     */
    private var selectedAddress: SuggestedAddress? = null
    private var isOnlyHousesSearch = false
    /**
     * Id of the current model just before a recent item replaced it. It is passed to updateAddress
     * as the second argument and cleared on the list screen.
     */
    private var editedAddressId: Int? = null
    /**
     * With region search on, picking a suggestion toggles this between the suggestion's city and
     * null. While non-empty it is sent to suggestAddresses and keeps the search panel open after a
     * pick.
     */
    private var addressText: String? = null
    /**
     * A new processor is created each time the search panel opens, and the list screen sets this
     * back to null. onRecentItemClicked pushes text into it to re-run a search.
     */
    private var addressSearchSubject: PublishProcessor<String>? = null
    /**
     * setMode shifts the old mode into previousMode, so only one step of history exists. For
     * example, LIST then SEARCH_MANUAL then SEARCH_ON_MAP gives previous=SEARCH_MANUAL; back moves
     * to SEARCH_MANUAL with previous=SEARCH_ON_MAP, and a second back returns to SEARCH_ON_MAP.
     */
    private var mode: AddressMode = AddressMode.ADDRESSES_LIST
    private var previousMode: AddressMode = AddressMode.ADDRESSES_LIST
    /**
     * Once onViewDestroyed disposes this container, RxJava disposes any subscription added later
     * at once, so the presenter cannot be reused after destruction.
     */
    private val disposables = CompositeDisposable()
    private val addressFields = AddressFields()
    /**
     * Mirrors the list shown on screen, so a click position indexes straight into it.
     */
    private var favoritesList = ArrayList<HistoryAddress>()
    private var recentList = ArrayList<HistoryAddress>()
    /**
     * While non-empty, onRecentItemClicked reads the clicked position from this list instead of
     * recentList. showRecent empties it so that positions map to recent items again.
     */
    private var searchResults = ArrayList<SuggestedAddress>()
    private val swipeAnimator = SearchSwipeAnimator()
    /**
     * Each flag is read from orderProvider once, on first use. The text-change callbacks call the
     * is*Supported methods directly instead.
     */
    private val isEntranceEnabled by lazy { isEntranceSupported() }
    private val isApartmentEnabled by lazy { isApartmentSupported() }
    private val isCommentEnabled by lazy { isCommentSupported() }

    /**
     * Values typed into the edit form. buildEntranceInfo merges entrance, apartment and comment
     * into one string, and the name is stored separately.
     */
    private class AddressFields {
        var name: String? = null
        var entrance: String? = null
        var apartment: String? = null
        var comment: String? = null

        /**
         * True as soon as any one field is non-empty. For example, only comment "x" makes it true.
         * hasUnsavedChanges and buildEntranceInfo both depend on it.
         */
        val hasContent: Boolean
            get() = !name.isNullOrEmpty() || !entrance.isNullOrEmpty() || !apartment.isNullOrEmpty() || !comment.isNullOrEmpty()

        // Only the name is reset, the other fields are kept
        fun clear() {
            name = null
        }
    }

    /**
     * Injection runs first because later calls in the presenter depend on the injected fields. The
     * swipe callback is attached before any drag can reach the animator.
     */
    init {
        injectDependencies()
        swipeAnimator.setCallback(swipeCallback())
        swipeAnimator.setScale(1.0f)
    }

    // PUBLIC METHODS

    override fun setScreenVisible(visible: Boolean) {
        isScreenVisible = visible
    }

    override fun setView(view: FavoriteView2) {
        this.view = view
    }

    /**
     * Every handler factory returns a fresh lambda bound to this presenter. The search pipeline is
     * subscribed last, after the view has its listeners.
     */
    override fun onViewCreate() {
        view.setupTopBar(callback())
        view.setPinInitial(centerOffset)
        view.setActionButtonClickHandler(actionButtonHandler())
        view.setFavoriteHandlers(favoriteClickHandler(), favoriteLongClickHandler())
        view.setRecentItemListener(recentItemListener())
        view.setMapTouchListener(mapEventListener())
        view.setOpenSearchClickHandler(showSearchAction())
        view.setHideSearchClickHandler(hideSearchAction())
        view.setDragHandler(mapMotionHandler())
        view.setScrollEventHandler(scrollHandler())
        view.setAddressChangeListener(addressChangeListener())
        view.setShowMapClickHandler(showMapAction())
        view.initMapView(mapCallbacks(), mapTouchCallbacks())
        view.setTextChangeHandlers(nameCallback(), entranceCallback(), apartmentCallback(), commentCallback())
        subscribeAddressSearch()
    }

    override fun setOwnListener(listener: FavoritePresenter.FavoritePresenterCallback) {
        this.listener = listener
    }

    override fun isSearchOpened(): Boolean = searchOpened

    /**
     * Dynamic shortcuts need API 25 (N_MR1). They are skipped entirely when the feature is off or
     * jaldaToProvider reports active. Otherwise the favourites are filtered for the active city
     * and sorted, and the first five with a non-empty name become shortcuts. An empty result
     * clears every dynamic shortcut.
     */
    override fun addShortcutIfNeeded(shortcutManager: ShortcutManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return
        if (!orderProvider.isFavoriteShortcutsEnabled()) return
        if (jaldaToProvider.isActive()) return

        val shortcutList = ArrayList<ShortcutInfo>()
        val subscription = savedAddressProvider.favouriteAddresses
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ historyAddresses ->
                    if (historyAddresses != null && !historyAddresses.isEmpty()) {
                        val currentCity = VirtualServiceManager.getInstance().activeCity
                        val filterAddresses = savedAddressProvider.filterAvailable(
                                historyAddresses,
                                currentCity
                        )
                        // The order from ByDateComparator decides which favourites win the five
                        // slots. For example, with seven named favourites, the last two after
                        // sorting get no shortcut.
                        Collections.sort(filterAddresses, HistoryAddress.ByDateComparator())
                        for (address in filterAddresses) {
                            val title = address.name
                            // Nameless favourites are skipped and do not use up a slot.
                            if (title != null && !title.isEmpty() && shortcutList.size < 5) {
                                // The shortcut id is the address id as text, so the same favourite
                                // keeps the same shortcut id across rebuilds.
                                val shortcutInfo = ShortcutInfo.Builder(context, address.id.toString())
                                        .setShortLabel(title)
                                        .setIcon(Icon.createWithResource(context, R.drawable.ic_bookmark))
                                        .setIntent(listener!!.createShortcutIntent(address.id.toLong()))
                                        .build()
                                shortcutList.add(shortcutInfo)
                            }
                        }
                        // The old set is removed before the new one is assigned, so favourites
                        // that were deleted lose their shortcuts.
                        shortcutManager.removeAllDynamicShortcuts()
                        shortcutManager.dynamicShortcuts = shortcutList
                    } else {
                        shortcutManager.removeAllDynamicShortcuts()
                    }
                }, loggingProvider::logException)
        disposables.add(subscription)
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance().injector.component.inject(this)
    }

    /**
     * Clearing the provider's current model stops a later screen from seeing this screen's working
     * address. After disposal, no new subscription from this presenter will run.
     */
    override fun onViewDestroyed() {
        view.releaseMapView()
        savedAddressProvider.setCurrentAddressFromOrder(null)
        if (!disposables.isDisposed) disposables.dispose()
    }

    override fun setMode(mode: AddressMode) {
        previousMode = this.mode
        this.mode = mode
    }

    /**
     * Rebuilds the screen for the current mode. The edit and map branches also log an analytics
     * event, so every restore into them counts as an open.
     */
    override fun restoreMode() {
        when (mode) {
            AddressMode.ADDRESSES_LIST -> showAddressesListScreen()
            AddressMode.EDIT_ADDRESS -> {
                showEditScreen()
                logOpenFavorite()
            }
            AddressMode.SEARCH_ON_MAP -> {
                showSearchOnMapScreen()
                logOpenMapTab()
            }
            AddressMode.SEARCH_MANUAL -> showSearchManualScreen()
        }
    }

    override fun returnAddressSaved(): Boolean = addressSaved

    override fun showTopBar() {
        AnimationHelper.showTopBar(view.topBar) {}
    }

    override fun returnMode(): AddressMode {
        return mode
    }

    override fun hideSearch() {
        hideSearchAction().invoke()
    }

    /**
     * Builds a HistoryAddress from the current model, then overlays the typed name and the
     * entrance built from the fields. In manual mode any chosen address or any typed field counts
     * as a change, so typing only a name returns true. In edit mode there must be an edited
     * address, it must not be isSamePlace with the overlaid copy, and some field must have
     * content. After the dialog's discard button, the answer is always false.
     */
    override fun hasUnsavedChanges(): Boolean {
        val favoriteAddress = if (savedAddressProvider.currentAddressModel != null) HistoryAddress(savedAddressProvider.currentAddressModel) else null
        if (favoriteAddress != null) {
            val favoriteName = if (addressFields.name != null && !addressFields.name!!.isEmpty()) addressFields.name else favoriteAddress.name
            favoriteAddress.name = favoriteName
        }

        if (favoriteAddress != null) {
            val entrance = buildEntranceInfo()
            // buildEntranceInfo returns null when every field is empty, and then the stored
            // entrance is kept.
            favoriteAddress.entrance = entrance ?: favoriteAddress.entrance
        }

        if (!changesDiscarded) {
            if (mode == AddressMode.SEARCH_MANUAL) {
                if (favoriteAddress != null || addressFields.hasContent) {
                    return true
                }
            } else if (mode == AddressMode.EDIT_ADDRESS) {
                if (editedAddress != null && !editedAddress!!.isSamePlace(favoriteAddress) && addressFields.hasContent) {
                    return true
                }
            }
        }
        return false
    }

    override fun analytics(): Analytics = analyticsProvider

    override fun logFavoritesOpen() {
        analyticsProvider.logCustomEvent("on_favorites_open", Bundle())
    }

    override fun logOnAddFavorite() {
        logAddFavorite()
    }

    /**
     * In map mode the return to the previous mode is deferred into the top bar callback, so
     * nothing changes until that callback fires. In every other mode the previous mode is restored
     * immediately.
     */
    override fun back() {
        if (mode == AddressMode.SEARCH_ON_MAP) {
            view.setupTopBar {
                setMode(previousMode)
                restoreMode()
            }
        } else {
            setMode(previousMode)
            restoreMode()
        }
    }

    /**
     * The first button marks the changes as discarded before calling the listener, so a
     * hasUnsavedChanges check made from that call returns false. The second button only closes the
     * dialog.
     */
    override fun showConfirmDialog() {
        val activity = context as AppCompatActivity
        val dialog: AppDialogFragment = AppDialogFragment.Builder(activity)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.data_loss_dialog_msg_notify)
                .setFirstButton(R.string.activity_taxi_company_select_button) {
                    changesDiscarded = true
                    callListener()
                }
                .setSecondButton(R.string.app_cancel, null)
                .setCancelable(false)
                .build(AppDialogFragment.Builder.randomTag())
        listener?.showDialog(dialog, dialog.dialogTag)
    }

    // ===== ===== Implementation helpers ===== =====

    private fun isApartmentSupported(): Boolean = orderProvider.isApartmentFieldEnabled()

    private fun isEntranceSupported(): Boolean = orderProvider.isEntranceFieldEnabled()

    /**
     * Always true, so the comment field and its text callback are always active.
     */
    private fun isCommentSupported(): Boolean = true

    /**
     * For example, a 2000 px screen with a 120 px pin height gives 2000 × 0.4 − 120 = 680,
     * truncated to an Int.
     */
    private val centerOffset: Int
        get() = (DisplayUtils.getScreenHeight() * 0.4f - context.resources.getDimension(R.dimen.pin_approximate_height)).toInt()

    private fun logAddFavorite() {
        analyticsProvider.logCustomEvent("on_favorite_add", Bundle())
    }

    private fun logOpenFavorite() {
        analyticsProvider.logCustomEvent("on_favorite_open", Bundle())
    }

    private fun logOpenMapTab() {
        analyticsProvider.logCustomEvent("on_favorite_tab_map", Bundle())
    }

    private fun logRemoveFavorite() {
        analyticsProvider.logCustomEvent("on_favorite_remove", Bundle())
    }

    /**
     * Runs when the search field is cleared. If a current model exists, its title and subtitle are
     * wiped, its coordinates are set to 0.0, 0.0, and it is republished. Recent addresses are then
     * reloaded into the suggestion list and addressText is dropped.
     */
    private fun applySearchState() {
        val currentAddress = savedAddressProvider.currentAddressModel
        if (currentAddress != null) {
            currentAddress.title = null
            currentAddress.subtitle = null
            currentAddress.setLatitude(0.0)
            currentAddress.setLongitude(0.0)
            savedAddressProvider.setCurrentAddressFromOrder(currentAddress)
        }
        view.setLoading(false)
        view.showSearchProgress(false)
        loadRecentAddresses()
        addressText = null
    }

    private fun callListener() {
        listener?.call()
    }

    /**
     * Even when the delete fails, this returns to the list screen, which reloads the favourites
     * from the provider, and notifies the listener.
     */
    private fun onRemoveError(error: Throwable) {
        view.setLoading(false)
        loggingProvider.logException(error)
        view.showError(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
        setMode(AddressMode.ADDRESSES_LIST)
        restoreMode()
        listener?.onFavoritesChanged()
    }

    /**
     * The retry action calls syncFavorites again, so each failure can offer another retry. The
     * error is logged whether or not the screen is visible.
     */
    private fun onSyncError(error: Throwable) {
        if (isScreenVisible) {
            val message = context.getString(R.string.favorite_address_sync_failure)
            view.showError(message, context.getString(R.string.favorite_address_sync_repeat)) { syncFavorites() }
        }
        loggingProvider.logException(error)
    }

    /**
     * Only these two exact, case-sensitive messages get specific texts. Any other message, an
     * empty message or a null throwable falls back to the same generic string.
     */
    private fun errorMessage(throwable: Throwable?): String {
        return if (throwable?.message != null && throwable.message!!.isNotEmpty()) {
            when (throwable.message) {
                "Favorites list limit reached" -> context.getString(R.string.favorite_addr_activity_limit_reached_error_msg)
                "Item with the same name exists" -> context.getString(R.string.favorite_addr_activity_name_exists_error_msg)
                else -> context.getString(R.string.dialog_about_unable_to_cancel_order_title)
            }
        } else {
            context.getString(R.string.dialog_about_unable_to_cancel_order_title)
        }
    }

    private fun convertToFavourites(addresses: List<HistoryAddress>): List<ClientInfo.Favourite> {
        return ClientInfoRepository.getInstance().toFavourites(addresses)
    }

    /**
     * With no current client the returned Single fails at once, which sends the syncFavorites
     * chain to onSyncError instead of calling the server.
     */
    private fun saveFavourites(favourites: List<ClientInfo.Favourite>): Single<Boolean> {
        if (ClientInfoRepository.getInstance().currentClient == null) {
            return Single.error(IllegalArgumentException())
        }
        return ClientInfoRepository.getInstance().updateClientProfileWithFavourites(null, null, null, null, null, favourites)
    }

    // ===== ===== Search helpers ===== =====

    private fun subscribeAddressSearch() {
        // handleSearchInput runs on every keystroke, before the debounce, so the empty-query state
        // updates at once. Only text that stays unchanged for 500 ms, differs from the last query
        // and meets minSearchLength reaches geocoding. For example, typing "Main 1" quickly
        // produces one request. Debounce emits off the main thread, hence the observeOn before any
        // view call. switchMapSingle drops an older request when a newer query arrives.
        val subscription = view.addressChangeObservable
                .onBackpressureDrop()
                .map { it.toString() }
                .doOnNext { handleSearchInput(it) }
                .debounce(500L, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .filter { address -> address.length >= geocodingProvider.minSearchLength }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { onSearchTextChanged(it) }
                .switchMapSingle { titleString -> geocodeSuggestions(titleString) }
                .onErrorReturn { arrayListOf<SuggestedAddress>() }
                .doOnNext { removeDuplicateSuggestion(it) }
                .doOnNext { view.setLoading(false) }
                .subscribe({ showSearchResults(it) }, { onSearchError(it) })
        disposables.add(subscription)
    }

    // Same pipeline as above, fed by the subject created when the search panel opens
    private fun subscribeSearchSubject() {
        // Does nothing until showSearchAction has created the processor. Text pushed through
        // addressSearchSubject, as onRecentItemClicked does, goes through the same debounce,
        // filter and geocode steps as typed text.
        val subject = addressSearchSubject ?: return
        val subscription = subject
                .onBackpressureDrop()
                .map { it.toString() }
                .doOnNext { handleSearchInput(it) }
                .debounce(500L, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .filter { address -> address.length >= geocodingProvider.minSearchLength }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { onSearchTextChanged(it) }
                .switchMapSingle { titleString -> geocodeSuggestions(titleString) }
                .onErrorReturn { arrayListOf<SuggestedAddress>() }
                .doOnNext { removeDuplicateSuggestion(it) }
                .doOnNext { view.setLoading(false) }
                .subscribe({ showSearchResults(it) }, { onSearchError(it) })
        disposables.add(subscription)
    }

    /**
     * Clearing the text also resets the provider's suggestions, so stale results are not reused
     * for the next query.
     */
    private fun handleSearchInput(text: String?) {
        if (TextUtils.isEmpty(text)) {
            geocodingProvider.setQueryEmpty(true)
            geocodingProvider.resetSuggestions()
        } else {
            geocodingProvider.setQueryEmpty(false)
        }
    }

    /**
     * Loading stays on until the pipeline's view.setLoading(false) step or onSearchError turns it
     * off.
     */
    private fun onSearchTextChanged(text: String?) {
        geocodingProvider.setSearchCompleted(false)
        view.setLoading(true)
    }

    /**
     * In houses-only mode after a street pick, builds a structured query from the selected street
     * and city, plus a house number when one can be extracted from the typed text, instead of
     * sending free text. If the street field is empty, the street is extracted from the
     * suggestion's full address. Either branch turns a failed request into an empty list, so the
     * outer pipeline keeps running.
     */
    private fun geocodeSuggestions(typedText: String): Single<ArrayList<SuggestedAddress>> {
        val searchText = AddressParser.normalize(typedText)
        if (addressForOnlyHousesSearch != null) {
            // Leave the houses-only search once the typed text no longer matches the chosen street
            if (!searchText.contains(addressForOnlyHousesSearch!!.street)) {
                isOnlyHousesSearch = false
                addressForOnlyHousesSearch = null
            }
        }
        return if (selectedAddress != null && isOnlyHousesSearch) {
            var streetName = selectedAddress!!.street
            if (TextUtils.isEmpty(streetName)) {
                streetName = AddressParser.extractStreet(selectedAddress!!.fullAddress)
            }
            addressForOnlyHousesSearch = StructuredAddress()
            addressForOnlyHousesSearch!!.street = streetName
            addressForOnlyHousesSearch!!.city = selectedAddress!!.city
            val houseNumber = AddressParser.extractHouseNumber(typedText)
            if (houseNumber != null && !houseNumber.isEmpty()) {
                addressForOnlyHousesSearch!!.setHouse(houseNumber)
            }
            geocodingProvider.suggestAddresses(null, addressForOnlyHousesSearch, PinType.DEPARTURE, searchTextValue())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn { arrayListOf() }
        } else {
            geocodingProvider.suggestAddresses(typedText, null, PinType.DEPARTURE, searchTextValue())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn { arrayListOf() }
        }
    }

    /**
     * The list is stored so that clicks can be mapped back to suggestions. It is displayed only in
     * edit or manual mode, and the search panel is opened first if it is closed. The pick state is
     * cleared after every result.
     */
    private fun showSearchResults(addresses: ArrayList<SuggestedAddress>?) {
        if (addresses == null) return
        searchResults = addresses
        val list = ArrayList<DisplayingAddress>()
        for (item in addresses) {
            list.add(DisplayingAddress(item))
        }
        if (mode == AddressMode.EDIT_ADDRESS || mode == AddressMode.SEARCH_MANUAL) {
            if (!searchOpened) {
                showSearchAction().invoke()
            }
            view.showSuggestions(list)
        }
        selectedAddress = null
        addressText = null
    }

    private fun onSearchError(error: Throwable) {
        view.setLoading(false)
        loggingProvider.logException(error)
        selectedAddress = null
        addressText = null
    }

    // Drops the chosen street from results that only contain its houses
    private fun removeDuplicateSuggestion(addresses: ArrayList<SuggestedAddress>?) {
        // The loop keeps allAreDuplicates true only in houses-only mode, and only when each item
        // is a HOUSE, or no street is selected, or the item's title equals the selected street's
        // title. An item with a null type ends the check. For example, [HOUSE 1, HOUSE 2, STREET
        // Main] with Main selected removes the Main entry, while [STREET Other] keeps everything.
        // An empty list stays "all duplicates" but has nothing to remove.
        if (addresses == null || geocodingProvider.isSuggestionFilterDisabled()) return
        var allAreDuplicates = true
        for (item in addresses) {
            if (item.addressType != null && isOnlyHousesSearch) {
                if (item.addressType == SuggestedAddress.AddressType.HOUSE || selectedAddress == null) continue
                if (item.title == selectedAddress!!.title) continue
            }
            allAreDuplicates = false
            break
        }
        if (allAreDuplicates) {
            var duplicateAddress: SuggestedAddress? = null
            // The loop keeps overwriting its match, so only the last item with the selected title
            // is removed.
            for (item in addresses) {
                if (selectedAddress != null && item.title == selectedAddress!!.title) {
                    duplicateAddress = item
                }
            }
            if (duplicateAddress != null) {
                addresses.remove(duplicateAddress)
            }
        }
    }

    private fun hasAddressText(): Boolean = !addressText.isNullOrEmpty()

    /**
     * An empty string is turned into null, so suggestAddresses only ever receives a non-empty
     * value or null.
     */
    private fun searchTextValue(): String? =
            if (!addressText.isNullOrEmpty()) addressText else null

    // ===== ===== UI helpers ===== =====

    private fun mapMotionHandler(): (MotionEvent) -> Unit = { motionEvent: MotionEvent ->
        if (searchOpened && isEditOrManualMode && isSearchFieldsTopMarginValid()) {
            // The search panel follows the drag only while search is open in edit or manual mode
            // and its top margin lies between extra_extra_large_margin and the screen height.
            val top = context.resources.getDimension(R.dimen.extra_extra_large_margin).toInt()
            swipeAnimator.applyOffset(
                    swipeAnimator.calculateOffset(
                            top,
                            motionEvent,
                            view.searchFields,
                            view.backgroundView
                    )
            )
        }
    }

    /**
     * Scrolling the suggestion list cancels any partial swipe offset.
     */
    private fun scrollHandler(): () -> Unit = { swipeAnimator.reset() }

    /**
     * Clearing the field resets the working address through applySearchState. Submitting applies
     * the typed text as the address title and closes the search.
     */
    private fun addressChangeListener(): FavoriteAddressEditTextView.AddressEditListener =
            object : FavoriteAddressEditTextView.AddressEditListener {
                override fun onSearchTouched() {
                }

                override fun onClear() {
                    applySearchState()
                }

                override fun onSearchSubmitted() {
                    applyAddressText()
                }
            }

    /**
     * A cancelled swipe closes the search and always shows the edit screen, whatever the current
     * mode. A finished swipe enables the suggestion layout and hides the keyboard.
     */
    private fun swipeCallback(): OrderStateListener = object : OrderStateListener {
        override fun onRequestCancelled() {
            showEditScreen()
            view.setDragInAction(false)
            searchOpened = false
            listener?.onHideKeyboard(view as View)
        }

        override fun onRequestAccepted() {
            view.updateScrollState()
            view.setDragInAction(false)
        }

        override fun onRequestFinished() {
            view.setDragInAction(true)
            view.enableSuggestedLayout()
            listener?.onHideKeyboard(view as View)
        }
    }

    /**
     * Only when the hide animation ends are the search views cleared and the mode switched to
     * SEARCH_ON_MAP. That switch stores the old mode as previousMode, which back later returns to.
     */
    private fun showMapAction(): () -> Unit = {
        AnimationHelper.animateHideSearch(
                view.backgroundView,
                view.searchFields,
                { listener?.onHideKeyboard(view as View) },
                {
                    view.setSearchViewsVisible(false)
                    view.setActionButtonVisible(true)
                    view.clearFocusFields()
                    view.setAddress(null, null)
                    setMode(AddressMode.SEARCH_ON_MAP)
                    restoreMode()
                    searchOpened = false
                })
    }

    /**
     * Returns to the edit screen in edit mode and to the manual screen otherwise. searchOpened
     * becomes false only in the end callback, so isSearchOpened reports true while the animation
     * runs.
     */
    private fun hideSearchAction(): () -> Unit = {
        AnimationHelper.animateHideSearch(
                view.backgroundView,
                view.searchFields,
                { listener?.onHideKeyboard(view as View) },
                {
                    view.setSearchViewsVisible(false)
                    view.setActionButtonVisible(true)
                    view.clearFocusFields()
                    view.setAddress(null, null)
                    if (mode == AddressMode.EDIT_ADDRESS) showEditScreen() else showSearchManualScreen()
                    searchOpened = false
                })
    }

    /**
     * A new processor and subscription are created before the show animation starts. The end
     * callback loads recent addresses, fills the field from the current model, sets searchOpened,
     * shows the keyboard and focuses the input.
     */
    private fun showSearchAction(): () -> Unit = {
        addressSearchSubject = PublishProcessor.create()
        subscribeSearchSubject()
        AnimationHelper.animateShowSearch(
                view.backgroundView,
                view.searchFields,
                { view.setActionButtonVisible(false) },
                {
                    loadRecentAddresses()
                    view.setSearchViewsVisible(true)
                    view.enableSuggestedLayout()
                    view.refreshScrollState()
                    val address = savedAddressProvider.currentAddressModel
                    view.setAddress(address?.title, address?.subtitle)
                    searchOpened = true
                    listener?.onShowKeyboard(view.searchInput)
                    view.searchInput.requestFocus()
                })
    }

    /**
     * For example, with extra_extra_large_margin at 48 px and a 1920 px screen, a top margin from
     * 48 to 1920 inclusive is accepted.
     */
    private fun isSearchFieldsTopMarginValid(): Boolean {
        val minimal = context.resources.getDimension(R.dimen.extra_extra_large_margin).toInt()
        val maxTop = DisplayUtils.getScreenHeight()
        val params = view.searchFields.layoutParams as ViewGroup.MarginLayoutParams
        val currentTop = params.topMargin
        return currentTop in minimal..maxTop
    }

    /**
     * Non-empty typed text becomes the title of the current model, or of a new HistoryAddress when
     * none exists. No coordinates are set here. The search closes either way.
     */
    private fun applyAddressText() {
        if (view.addressText.length > 0) {
            var favoriteAddress = savedAddressProvider.currentAddressModel
            if (favoriteAddress == null) {
                favoriteAddress = HistoryAddress()
            }
            favoriteAddress.title = view.addressText
            savedAddressProvider.setCurrentAddressFromOrder(favoriteAddress)
        }
        hideSearchAction().invoke()
    }

    // ===== ===== List helpers ===== =====

    // Sends the favourites to the client info on the server
    private fun syncFavorites() {
        // Reads the favourites, converts them and sends them to the client profile, then reloads
        // the client infos. Success is ignored, and any failure along the chain goes to
        // onSyncError. It runs after each add, update and delete.
        val subscription = savedAddressProvider.favouriteAddresses
                .subscribeOn(Schedulers.io())
                .flatMap { saveFavourites(convertToFavourites(it)) }
                .subscribeOn(Schedulers.io())
                .flatMap { ClientInfoRepository.getInstance().loadClientInfos() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }, { onSyncError(it) })
        disposables.add(subscription)
    }

    private fun loadFavoritesObservable() {
        val subscription = savedAddressProvider.favouriteAddresses
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showFavorites(it) }, { onFavoritesLoadError(it) })
        disposables.add(subscription)
    }

    /**
     * favoritesList is refilled from the same data the view shows, keeping click positions aligned
     * with the list. A null or empty result shows the empty state instead.
     */
    private fun showFavorites(data: List<HistoryAddress>?) {
        favoritesList.clear()
        if (data != null && !data.isEmpty()) {
            favoritesList.addAll(data)
        }
        view.showSearchProgress(false)
        if (data != null && !data.isEmpty()) {
            view.showFavorites(data)
        } else {
            view.showEmptyList()
        }
    }

    /**
     * Clearing the list means a click after a failed load matches no item.
     */
    private fun onFavoritesLoadError(error: Throwable) {
        favoritesList.clear()
        view.showSearchProgress(false)
        loggingProvider.logException(error)
        view.showError(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
    }

    private fun loadRecentAddresses() {
        val subscription = savedAddressProvider.recentAddresses
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showRecent(it) }, { onRecentLoadError(it) })
        disposables.add(subscription)
    }

    /**
     * Emptying searchResults makes later clicks index into recentList. A null or empty list still
     * reaches the view as an empty list.
     */
    private fun showRecent(data: List<HistoryAddress>?) {
        recentList.clear()
        searchResults.clear()
        if (data != null && !data.isEmpty()) {
            recentList.addAll(data)
        }
        view.showSearchProgress(false)
        view.showSuggestions(toAddressItems(data))
    }

    /**
     * Leaves the suggestion list empty while showing the generic error.
     */
    private fun onRecentLoadError(error: Throwable) {
        recentList.clear()
        view.showSearchProgress(false)
        view.showSuggestions(emptyList())
        loggingProvider.logException(error)
        view.showError(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
    }

    private fun toAddressItems(data: List<HistoryAddress>?): List<DisplayingAddress> {
        if (data == null || data.isEmpty()) return emptyList()
        val items = ArrayList<DisplayingAddress>()
        for (addr in data) {
            items.add(DisplayingAddress(addr))
        }
        return items
    }

    /**
     * The click is handled 200 ms later on the main looper. It is not tracked by disposables.
     */
    private fun recentItemListener(): (Int) -> Unit = { position ->
        Handler(Looper.getMainLooper()).postDelayed({ onRecentItemClicked(position) }, 200L)
    }

    /**
     * The position indexes searchResults when that list is non-empty and the position is in range,
     * and recentList otherwise. A street suggestion from one of the four listed providers starts a
     * houses-only search. Otherwise, when addressText is set, the field text is searched again
     * through the subject. Any other suggestion becomes the current address, with the entrance
     * built from the fields. A recent item becomes the current address, and its entrance string is
     * parsed back into the fields.
     */
    private fun onRecentItemClicked(position: Int) {
        addressSource = "search"
        isOnlyHousesSearch = false
        if (!searchResults.isEmpty() && position < searchResults.size) {
            var suggestion: SuggestedAddress? = null
            try {
                suggestion = searchResults[position]
            } catch (e: IndexOutOfBoundsException) {
            }
            if (suggestion != null) {
                // For example, the first pick with addressText null stores the suggestion's city,
                // which searchTextValue then sends with the next query. The next pick resets it to
                // null.
                if (geocodingProvider.isRegionSearchEnabled()) {
                    addressText = if (addressText == null) suggestion.city else null
                }
                if (suggestion.addressType != null && suggestion.addressType == SuggestedAddress.AddressType.STREET) {
                    // A street suggestion from any other provider changes nothing here, and the
                    // search then closes below.
                    if (suggestion.matchType == SearchFacade.SearchProvider.TAXI_MASTER || suggestion.matchType == SearchFacade.SearchProvider.LOCAL
                            || suggestion.matchType == SearchFacade.SearchProvider.GOOGLE || suggestion.matchType == SearchFacade.SearchProvider.DOUBLE_GIS) {
                        selectedAddress = suggestion
                        isOnlyHousesSearch = true
                        suggestion.setSelected(true)
                        geocodingProvider.setSelectedStreet(suggestion.street)
                        // The trailing space follows the street name. Emitting the same text into
                        // addressChangeObservable re-runs the main pipeline, which now takes the
                        // houses-only branch.
                        view.setAddress(suggestion.displayText + " ", suggestion.street)
                        view.addressChangeObservable.onNext(suggestion.displayText + " ")
                    }
                } else if (hasAddressText()) {
                    geocodingProvider.setSelectedStreet(suggestion.street)
                    addressSearchSubject?.onNext(view.addressText)
                } else {
                    val address = HistoryAddress(suggestion)
                    address.entrance = buildEntranceInfo()
                    savedAddressProvider.setCurrentAddressFromOrder(address)
                }
            }
        } else {
            val address = recentList[position]
            // Typed fields take precedence, and null from buildEntranceInfo keeps the recent
            // item's own entrance.
            address.entrance = buildEntranceInfo() ?: address.entrance
            // Read before the model is replaced, so it holds the id of the address being edited.
            // updateFavorite passes it along.
            editedAddressId = savedAddressProvider.currentAddressModel?.id
            savedAddressProvider.setCurrentAddressFromOrder(address)
            addressFields.entrance = if (isEntranceEnabled) AddressBeforeCreating.extractEntrance(address.entrance) else null
            addressFields.apartment = if (isApartmentEnabled) AddressBeforeCreating.extractApartment(address.entrance) else null
            addressFields.comment = if (isCommentEnabled) AddressBeforeCreating.extractComment(address.entrance) else null
            editedAddress = HistoryAddress(address)
        }
        // The panel stays open while a houses-only search or a region-narrowed search is waiting
        // for the next pick.
        if (!isOnlyHousesSearch && !hasAddressText()) {
            hideSearchAction().invoke()
        }
    }

    // ===== ===== Favorites CRUD ===== =====

    private fun favoriteClickHandler(): (Int) -> Unit = { position ->
        if (!favoritesList.isEmpty() && position >= 0 && position < favoritesList.size) {
            // Only the name is reset, so showEditScreen reloads it from the favourite, and the
            // other fields are re-extracted from its entrance.
            val item = favoritesList[position]
            savedAddressProvider.setCurrentAddressFromOrder(item)
            addressFields.clear()
            setMode(AddressMode.EDIT_ADDRESS)
            restoreMode()
            // Set after restoreMode, so showEditScreen runs before editedAddress refers to this
            // item.
            editedAddress = HistoryAddress(item)
        }
    }

    /**
     * Opens the delete confirmation for the pressed favourite.
     */
    private fun favoriteLongClickHandler(): (Int) -> Unit = { position ->
        val item = favoritesList[position]
        confirmRemoveFavorite(item)
    }

    /**
     * Outside an AppCompatActivity no dialog is built and nothing is deleted.
     */
    private fun confirmRemoveFavorite(address: HistoryAddress) {
        if (context is AppCompatActivity) {
            val dialog: AppDialogFragment = AppDialogFragment.Builder(context)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessage(getRemoveMessage(address.name))
                    .setFirstButton(R.string.app_yes) { removeFavorite(address) }
                    .setSecondButton(R.string.app_no, null)
                    .setCancelable(false)
                    .build(AppDialogFragment.Builder.randomTag())
            listener?.showDialog(dialog, dialog.dialogTag)
        }
    }

    /**
     * Loading stays on until onRemoveSuccess or onRemoveError runs on the main thread.
     */
    private fun removeFavorite(address: HistoryAddress) {
        view.setLoading(true)
        val subscription = savedAddressProvider.deleteAddress(address)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onRemoveSuccess() }, { onRemoveError(it) })
        disposables.add(subscription)
    }

    /**
     * Syncing starts before the list screen reloads favourites, and the two run as separate
     * subscriptions.
     */
    private fun onRemoveSuccess() {
        view.setLoading(false)
        syncFavorites()
        setMode(AddressMode.ADDRESSES_LIST)
        logRemoveFavorite()
        restoreMode()
        listener?.onFavoritesChanged()
    }

    /**
     * The current model must be non-empty and have a location, otherwise the empty-address dialog
     * appears. Next the name must be non-empty, otherwise the name dialog appears. The edited
     * favourite's id, when there is one, replaces the model's id. An existing id leads to an
     * update and anything else to an insert. For example, a new favourite named "Home" with
     * comment "gate" is saved with entrance "gate".
     */
    private fun saveAddressAction() {
        val address = savedAddressProvider.currentAddressModel
        if (address != null && !address.isEmptyAddress() && address.hasLocation()) {
            if (addressFields.name == null || addressFields.name!!.isEmpty()) {
                showNameEmptyError()
                return
            }
            address.name = addressFields.name
            address.entrance = buildEntranceInfo()
            // Keeps the favourite's own id even after a recent item replaced the working model.
            address.id = editedAddress?.id ?: address.id
            if (editedAddress != null && editedAddress!!.id != null) {
                updateFavorite(address)
                return
            }
            saveNewAddress(address)
            return
        }
        showEmptyAddressError()
    }

    /**
     * The second argument is the id recorded when a recent item replaced the model. It is null if
     * that never happened.
     */
    private fun updateFavorite(address: HistoryAddress) {
        view.setLoading(true)
        val subscription = savedAddressProvider.updateAddress(address, editedAddressId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onFavoriteUpdated() }, { onUpdateError(it) })
        disposables.add(subscription)
    }

    private fun saveNewAddress(address: HistoryAddress) {
        view.setLoading(true)
        val subscription = savedAddressProvider.saveAddress(address)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onFavoriteAdded() }, { onSaveError(it) })
        disposables.add(subscription)
    }

    /**
     * Clearing editedAddress first means a later save cannot update this favourite by accident.
     * The list screen then reloads the saved data.
     */
    private fun onFavoriteAdded() {
        editedAddress = null
        syncFavorites()
        view.setLoading(false)
        setMode(AddressMode.ADDRESSES_LIST)
        restoreMode()
        addressSaved = true
        listener?.onFavoritesChanged()
    }

    /**
     * Follows the same steps as onFavoriteAdded, so both paths leave identical state.
     */
    private fun onFavoriteUpdated() {
        editedAddress = null
        syncFavorites()
        view.setLoading(false)
        setMode(AddressMode.ADDRESSES_LIST)
        restoreMode()
        addressSaved = true
        listener?.onFavoritesChanged()
    }

    /**
     * The text comes from errorMessage, so the limit and duplicate-name failures get their own
     * messages.
     */
    private fun onSaveError(error: Throwable) {
        view.setLoading(false)
        loggingProvider.logException(error)
        view.showError(errorMessage(error), null, null)
    }

    private fun onUpdateError(error: Throwable) {
        view.setLoading(false)
        loggingProvider.logException(error)
        view.showError(errorMessage(error), null, null)
    }

    /**
     * Joins the formatted entrance, the formatted apartment and the raw comment, each of the first
     * two followed by a space, then trims the result. For example, only comment "ring twice" gives
     * "ring twice". If only the name is filled, hasContent passes but the builder stays empty, so
     * the result is null.
     */
    private fun buildEntranceInfo(): String? {
        if (!addressFields.hasContent) return null
        val builder = StringBuilder()
        if (addressFields.entrance != null && !addressFields.entrance!!.isEmpty()) {
            val entrancePart =
                    String.format(context.getString(R.string.entrance_internal_format), addressFields.entrance)
            builder.append(entrancePart).append(" ")
        }
        if (addressFields.apartment != null && !addressFields.apartment!!.isEmpty()) {
            val apartmentPart =
                    String.format(context.getString(R.string.apartment_internal_format), addressFields.apartment)
            builder.append(apartmentPart).append(" ")
        }
        if (addressFields.comment != null && !addressFields.comment!!.isEmpty()) {
            builder.append(addressFields.comment)
        }
        val result = builder.toString()
        return if (result.isNotEmpty()) result.trim() else null
    }

    // ===== ===== Map & address helpers ===== =====

    private fun mapCallbacks(): MapViewBase.MapViewListener = object : MapViewBase.MapViewListener {
        override fun onAddressApplied() {
        }

        override fun onPreScreenAction() {
        }

        override fun onMapPositionChanged(position: GeoPosition?) {
        }

        // In map mode a geocode start hides the pin, then turns pin mode on once it is hidden.
        override fun onGeocodingStarted() {
            if (mode == AddressMode.SEARCH_ON_MAP) {
                view.hidePinThen { view.setPinMode(true) }
            }
        }

        override fun onGeocodingFinished() {
        }

        override fun onCrewMarkerSelected(marker: MapMarkerDescriptor?) {
        }

        // Marks the map as the source only in edit or manual mode.
        override fun onAddressSelected() {
            if (mode == AddressMode.EDIT_ADDRESS || mode == AddressMode.SEARCH_MANUAL) {
                addressSource = "map"
            }
        }

        override fun onCityChanged(city: City?) {
        }

        override fun onCrewsUpdated() {
        }

        // Applies the same pin step as onGeocodingStarted whenever the map moves in map mode.
        override fun onMapMoved() {
            if (mode == AddressMode.SEARCH_ON_MAP) {
                view.hidePinThen { view.setPinMode(true) }
            }
        }
    }

    /**
     * The result is ignored, and only the pin is reset and redrawn.
     */
    private fun mapTouchCallbacks(): FavoriteEditListener = object : FavoriteEditListener {
        override fun onResult(result: AddressBeforeCreating?) {
            view.setPinMode(false)
            view.refreshPin()
        }
    }

    /**
     * Top bar actions are passed straight to the owning listener.
     */
    private fun callback(): Callback = object : Callback {
        override fun call() {
            listener?.call()
        }
    }

    // Centers the map on the current address, or on the initial position when there is none
    private fun moveMapToCurrentAddress() {
        // With a stored point, the map moves after 300 ms, the pin is hidden and switched if the
        // point is unresolved, and the map moves again after another 300 ms, about 600 ms in
        // total. Without one, the map moves to LocationState's last position after 300 ms.
        val point = savedAddressProvider.currentAddress
        val subscription = if (point != null) {
            val position = GeoPosition(point.latitude, point.longitude)
            Completable.timer(300L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete {
                        view.moveMapToPoint(position, true)
                        // The current address is read again, because it may have been cleared
                        // during the first delay.
                        if (savedAddressProvider.currentAddress != null && !point.isResolved()) {
                            view.hidePinThen { view.setPinMode(true) }
                        }
                    }
                    .delay(300L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ view.moveMapToPoint(position, true) }, loggingProvider::logException)
        } else {
            val initial = LocationState.getInstance().lastPosition
            Completable.timer(300L, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ view.moveMapToPoint(initial, true) }, loggingProvider::logException)
        }
        disposables.add(subscription)
    }

    /**
     * The dialog's button focuses the name field and opens the keyboard.
     */
    private fun showNameEmptyError() {
        if (context is AppCompatActivity) {
            val dialog: AppDialogFragment = AppDialogFragment.Builder(context)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.favorite_address_name_empty_error)
                    .setFirstButton(R.string.app_error_dialog_btn) { onNameEmptyConfirmed() }
                    .setCancelable(false)
                    .build(AppDialogFragment.Builder.randomTag())
            listener?.showDialog(dialog, dialog.dialogTag)
        }
    }

    /**
     * The dialog's button reopens the search panel.
     */
    private fun showEmptyAddressError() {
        if (context is AppCompatActivity) {
            val dialog: AppDialogFragment = AppDialogFragment.Builder(context)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.favorite_address_empty_error)
                    .setFirstButton(R.string.app_error_dialog_btn) { onEmptyErrorConfirmed() }
                    .setCancelable(false)
                    .build(AppDialogFragment.Builder.randomTag())
            listener?.showDialog(dialog, dialog.dialogTag)
        }
    }

    private fun onEmptyErrorConfirmed() {
        showSearchAction().invoke()
    }

    private fun onNameEmptyConfirmed() {
        view.focusNameField()
        listener?.onShowKeyboard(view.nameEditView)
    }

    /**
     * On the list, this starts a new favourite in manual mode. Note that clearing resets only the
     * name. In edit or manual mode it saves. In map mode it waits for the top bar callback and
     * then restores the previous mode.
     */
    private fun actionButtonHandler(): () -> Unit = {
        when (mode) {
            AddressMode.ADDRESSES_LIST -> {
                addressFields.clear()
                setMode(AddressMode.SEARCH_MANUAL)
                restoreMode()
                logAddFavorite()
            }
            AddressMode.EDIT_ADDRESS, AddressMode.SEARCH_MANUAL -> saveAddressAction()
            AddressMode.SEARCH_ON_MAP -> view.setupTopBar {
                setMode(previousMode)
                restoreMode()
            }
        }
    }

    /**
     * Reacts only in map mode. DOWN hides the top bar and pin and allows geocoding from the map
     * position. UP turns pin mode on when geocode-on-move is enabled and a current address exists.
     * Every event in map mode is passed on to the map.
     */
    private fun mapEventListener(): MapViewTouchableLayer.MapEventListener = object : MapViewTouchableLayer.MapEventListener {
        override fun onTouchEvent(motionEvent: MotionEvent?) {
            val action = motionEvent?.action
            if (mode == AddressMode.SEARCH_ON_MAP && action != null) {
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setupTopBar(null)
                    view.hidePinThen(null)
                    view.setCanGeocodeFromMapPosition(true)
                } else if (action == MotionEvent.ACTION_UP && geocodingProvider.isGeocodeOnMapMoveEnabled()
                        && savedAddressProvider.currentAddress != null) {
                    view.hidePinThen { view.setPinMode(true) }
                }
                view.dispatchMapTouch(motionEvent)
            }
        }

        override fun onLongTouch(motionEvent: MotionEvent?) {
        }

        override fun onMultiTouch(motionEvent: MotionEvent?) {
        }
    }

    private fun nameCallback(): (String) -> Unit = { name ->
        addressFields.name = name
    }

    /**
     * Returns null when the field is unsupported, so the view gets no handler and the entrance
     * value keeps whatever the screens assigned.
     */
    private fun entranceCallback(): ((String) -> Unit)? =
            if (isEntranceSupported()) { entrance ->
                addressFields.entrance = entrance
            } else null

    private fun apartmentCallback(): ((String) -> Unit)? =
            if (isApartmentSupported()) { apartment ->
                addressFields.apartment = apartment
            } else null

    private fun commentCallback(): ((String) -> Unit)? =
            if (isCommentSupported()) { comment ->
                addressFields.comment = comment
            } else null

    private val isEditOrManualMode: Boolean
        get() = mode == AddressMode.EDIT_ADDRESS || mode == AddressMode.SEARCH_MANUAL

    // ===== ===== Screens ===== =====

    private fun showAddressesListScreen() {
        // Clears all per-edit state and the working address before reloading favourites, so the
        // next add or edit starts from scratch. Dropping the processor makes the next search open
        // create a new one.
        editedAddress = null
        editedAddressId = null
        changesDiscarded = false
        addressSaved = false
        addressSource = null
        searchResults.clear()
        view.clearFocusFields()
        view.setActionButtonText(context.getString(R.string.favorite_addr_activity_new_addr_add))
        view.setActionButtonVisible(true)
        view.hideError()
        view.setLayoutListenerEnabled(false)
        view.showSearchProgress(false)
        view.setTopBarTitle(context.getString(R.string.menu_item_favorite_addresses))
        listener?.onHideKeyboard(view as View)
        savedAddressProvider.setCurrentAddressFromOrder(null)
        loadFavoritesObservable()
        addressText = null
        addressSearchSubject = null
    }

    /**
     * Coming back from the map keeps the fields as typed. Any other entry keeps a typed name but
     * reloads entrance, apartment and comment from the current model, or null when a field is
     * disabled or no model exists.
     */
    private fun showSearchManualScreen() {
        searchResults.clear()
        val address = savedAddressProvider.currentAddressModel
        if (previousMode != AddressMode.SEARCH_ON_MAP) {
            addressFields.name = if (addressFields.name == null) address?.name else addressFields.name
            addressFields.entrance = if (isEntranceEnabled) AddressBeforeCreating.extractEntrance(address?.entrance) else null
            addressFields.apartment = if (isApartmentEnabled) AddressBeforeCreating.extractApartment(address?.entrance) else null
            addressFields.comment = if (isCommentEnabled) AddressBeforeCreating.extractComment(address?.entrance) else null
        }
        view.clearFocusFields()
        view.hideError()
        view.setLayoutListenerEnabled(true)
        view.setActionButtonText(context.getString(R.string.special_transport_set_new_time_btn))
        view.setTopBarTitle(context.getString(R.string.pre_screen_add_favorite))
        view.showAddressEdit(
            address?.title,
            address?.subtitle,
            addressFields.name,
            addressFields.entrance,
            addressFields.apartment,
            addressFields.comment,
            isEntranceEnabled,
            isApartmentEnabled,
            isCommentEnabled
        )
    }

    /**
     * Like the manual screen, but fields are reloaded only when a current model exists and the
     * previous mode was not the map. Otherwise the fields shown are whatever is already in
     * addressFields.
     */
    private fun showEditScreen() {
        searchResults.clear()
        view.clearFocusFields()
        view.hideError()
        view.setLayoutListenerEnabled(true)
        view.setActionButtonText(context.getString(R.string.special_transport_set_new_time_btn))
        view.setTopBarTitle(context.getString(R.string.pre_screen_edit_favorite))
        val address = savedAddressProvider.currentAddressModel
        if (previousMode != AddressMode.SEARCH_ON_MAP && address != null) {
            addressFields.name = if (addressFields.name == null) address.name else addressFields.name
            addressFields.entrance = if (isEntranceEnabled) AddressBeforeCreating.extractEntrance(address.entrance) else null
            addressFields.apartment = if (isApartmentEnabled) AddressBeforeCreating.extractApartment(address.entrance) else null
            addressFields.comment = if (isCommentEnabled) AddressBeforeCreating.extractComment(address.entrance) else null
        }
        view.showAddressEdit(
            address?.title,
            address?.subtitle,
            addressFields.name,
            addressFields.entrance,
            addressFields.apartment,
            addressFields.comment,
            isEntranceEnabled,
            isApartmentEnabled,
            isCommentEnabled
        )
    }

    /**
     * The top bar is hidden only if it is currently visible. The pin is shown and the map is
     * centred through the delayed moves in moveMapToCurrentAddress.
     */
    private fun showSearchOnMapScreen() {
        searchResults.clear()
        if (view.topBar.visibility == View.VISIBLE) {
            AnimationHelper.hideTopBar(view.topBar) { view.topBar.visibility = View.GONE }
        }
        view.setupTopBar(null)
        view.hideError()
        view.setLayoutListenerEnabled(false)
        view.setActionButtonText(context.getString(R.string.fragment_referral_code_checked_button))
        view.showMapMode()
        view.showPinThen {}
        moveMapToCurrentAddress()
    }

    /**
     * Inserts the favourite's name into the remove message format.
     */
    private fun getRemoveMessage(favoriteText: String?): String {
        // With no name, an empty string is inserted as the argument.
        return if (TextUtils.isEmpty(favoriteText)) {
            String.format(context.getString(R.string.favorite_address_remove_format), "")
        } else String.format(context.getString(R.string.favorite_address_remove_format), favoriteText)
    }

    companion object
}
