/*
 * Drives a screen that adds or edits a favourite address, switching between a favourites list, a
 * recent list and an address search. toggleMode moves between search and the list mode shown
 * before it, and saves the new mode to SettingsProvider. processQuery sends search text to the
 * suggest interactor, and onItemClick fills the form from the chosen suggestion, completing it
 * first if needed, then leaves search. saveFavorite either stores a recent address as a new
 * favourite or updates the edited one, depending on the mode. Most subscriptions are held in
 * compositeDisposable, which dispose ends for good, while search requests are held by the view's
 * suggest disposable.
 */
package addresses.presenter

import address.model.SuggestedAddress
import app.model.HistoryAddress
import app.rx.schedulers.DebugLogger
import clientinfo.ClientInfoRepository
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import java.util.concurrent.TimeUnit

class AddFavoriteAddressPresenter(private val view: AddFavoriteAddressView) {

    /**
     * mode starts on the favourites list; previousMode is the list mode that leaving search
     * returns to, and query keeps the last trimmed search text so toggleMode knows whether a
     * search must be cancelled.
     */
    private var mode = MODE_FAVORITE
    private var previousMode = MODE_RECENT
    private var query = ""
    private val compositeDisposable = CompositeDisposable()

    /**
     * previousMode is read before the first-run write below, so on the first showing it takes
     * whatever the settings returned beforehand. The write runs on the io scheduler, and a failure
     * is only logged.
     */
    fun initView() {
        previousMode = SettingsProvider.instance.lastAddFavoriteMode
        if (!SettingsProvider.instance.isLastAddFavoriteShowed) {
            compositeDisposable +=
                    Completable
                            .fromAction {
                                SettingsProvider.instance.lastAddFavoriteMode = MODE_FAVORITE
                                SettingsProvider.instance.isLastAddFavoriteShowed = true
                            }
                            .subscribeOn(Schedulers.io())
                            .subscribe({
                            }, DebugLogger.instance::logHandledException)
        }
    }

    fun isInSearchMode() = mode == MODE_SEARCH

    /**
     * Example: from favourites, mode becomes search with previousMode favourites; toggling again
     * returns to favourites and leaves previousMode as search. If previousMode already holds
     * MODE_SEARCH, mode stays search and no view method is called.
     */
    fun toggleMode() {
        when (mode) {
            MODE_FAVORITE -> {
                view.setSearchTextMode()
                mode = MODE_SEARCH
                previousMode = MODE_FAVORITE
            }
            MODE_RECENT -> {
                view.setSearchTextMode()
                mode = MODE_SEARCH
                previousMode = MODE_RECENT
            }
            MODE_SEARCH -> {
                mode = previousMode
                previousMode = MODE_SEARCH
                if (mode == MODE_FAVORITE) {
                    view.setFavoriteMode()
                } else if (mode == MODE_RECENT) {
                    view.setRecentMode()
                }
                // A pending search is cancelled only when text was typed; query is emptied
                // afterwards so a later toggle does not complete the search again.
                if (query.isNotEmpty()) {
                    view.getSuggestDisposable().dispose()
                    view.completeSearch()
                    query = ""
                }
            }
        }
        // The new mode is persisted after every toggle, search mode included.
        SettingsProvider.instance.lastAddFavoriteMode = mode
    }

    /**
     * The text is trimmed before its length is checked, so " a " counts as one character: no
     * request is made, the alternative message is shown and any pending search is cleared. Because
     * of onErrorReturn, a failed request reaches onAddressSearchSuccess with an empty list and
     * shows the empty-result message.
     */
    fun processQuery(text: String) {
        query = text.trim()
        if (query.length >= 2) {
            val addAddressView = view
            addAddressView.showSuggestLoading()
            view.getSuggestDisposable().invoke(
                    FavoriteAddressInteractor.instance.locationSuggest(query)
                            .doOnError(DebugLogger.instance::logHandledException)
                            .delaySubscription(200, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            // a failed search is shown as an empty result
                            .onErrorReturn { ArrayList() }
                            .subscribe(this::onAddressSearchSuccess, this::onAddressSearchError)
            )
        } else {
            view.hideSearchLoading()
            val addAddressView2 = view
            addAddressView2.showAlternativeMessage()
            view.getSuggestDisposable().clear()
            // The confirm button is reset only while searching, since the list modes use it for
            // their own address.
            if (mode == MODE_SEARCH) {
                view.resetConfirmButton()
            }
        }
    }


    /**
     * The loading cover is shown on subscribe; the result is applied only if the screen is still
     * in recent mode when it arrives.
     */
    fun loadLastUsedAddresses() {
        compositeDisposable +=
                RepositoryProvider.instance.historyAddress.load()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { view.setLoading(true) }
                        .subscribe(
                                this::onRecentLoadSuccess,
                                this::onRecentLoadFailure
                        )
    }


    /**
     * Like loadLastUsedAddresses, but the result is applied only in favourite mode.
     */
    fun loadFavoriteAddresses() {
        compositeDisposable +=
                RepositoryProvider.instance.favoriteAddress.load()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { view.setLoading(true) }
                    .subscribe(
                        this::onFavoriteLoadSuccess,
                        this::onFavoriteLoadFailure
                    )
    }

    /**
     * No subscribeOn or observeOn is applied here, so onClientInfoSuccess runs on whichever thread
     * the repository delivers on.
     */
    fun loadClientInfo() {
        compositeDisposable +=
            ClientInfoRepository.instance.loadClientInfos()
                .subscribe(
                    this::onClientInfoSuccess,
                    DebugLogger.instance::logHandledException
                )
    }

    /**
     * In recent mode the recent address is stored as a new favourite under the selected category,
     * and a category that is not loaded yet throws instead. In favourite mode the edited favourite
     * is changed in place and then updated. Any other mode does nothing.
     */
    @Throws(Exception::class)
    fun saveFavorite() {
        if(mode == MODE_RECENT){
            if (view.categoryIsInited) {
                compositeDisposable +=
                        Single.fromCallable {
                            // The title is trimmed and written into the recent address on the io
                            // thread before saving; on success only the loading cover is hidden.
                            view.recentAddress.favoriteTitle = view.favoriteTitle.trim()
                                        RepositoryProvider.instance.favoriteAddress.save(
                                                FavoriteAddress (
                                                        view.recentAddress,
                                                        view.category.id
                                                )
                                        )
                                        return@fromCallable FavoriteAddressTransformer.transform(
                                                view.recentAddress,
                                                0
                                        )
                                    }
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnSubscribe { view.setLoading(true) }
                                    .subscribe(
                                            { view.setLoading(false) },
                                            this::saveFavoriteAddressFailure
                                    )
            } else {
                throw Exception("Category is not loaded.")
            }
        }else if(mode == MODE_FAVORITE){
            // Unlike the recent branch, this title is not trimmed. The view's edit address must
            // not be null here, or the !! calls throw before anything is sent.
            view.getEditFavoriteAddress()!!.favoriteTitle = view.favoriteTitle
            view.getEditFavoriteAddress()!!.clientInfoId = view.category.id
            view.getEditFavoriteAddress()!!.parkAu = view.mainParkAuto
            // doAfterSuccess posts UpdateRecentAddressEvent only after view.updateFavoriteAddress
            // has received the result.
            compositeDisposable +=
                RepositoryProvider.instance.favoriteAddress.update(view.getEditFavoriteAddress())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doAfterSuccess{ _ ->
                        EventBus.getDefault().post(UpdateRecentAddressEvent())
                    }
                    .doOnSubscribe { view.setLoading(true) }
                    .subscribe(
                        view::updateFavoriteAddress,
                        this::updateFavoriteAddressFailure
                    )
        }
    }

    fun deleteFavoriteAddress() {
        // The address to delete is rebuilt from the edited favourite's address, house, coordinates
        // and name, falling back to empty strings and zero coordinates when nothing is being
        // edited. Its title, category and parking class come from the current form.
        val favoriteAddress = FavoriteAddress(
                address = view.getEditFavoriteAddress()?.sAddress ?: "",
                clientInfoId = view.category.id,
                favoriteTitle = view.favoriteTitle,
                house = view.getEditFavoriteAddress()?.house ?: "",
                lat = view.getEditFavoriteAddress()?.lat ?: 0,
                lng = view.getEditFavoriteAddress()?.lng ?: 0,
                name = view.getEditFavoriteAddress()?.name,
                parkAu = view.mainParkAuto
        )

        compositeDisposable +=
            RepositoryProvider.instance.favoriteAddress.delete(favoriteAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view.setLoading(true) }
                .subscribe(
                    view::deleteFavoriteAddress,
                    this::onFavoriteAddressDeleteFailure
                )
    }

    /**
     * After CompositeDisposable.dispose, any subscription later added with += is disposed at once,
     * so the presenter cannot start new work afterwards.
     */
    fun dispose() {
        compositeDisposable.dispose()
        SuggestAddresses.instance.dispose()
    }

    fun clearAddresses() {
        // This subscription is not added to compositeDisposable, so dispose does not cancel it.
        RepositoryProvider.instance.favoriteAddress
            .removeAll()
            .compose(Transformers.danglingSingleTransformer())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { this.view.setLoading(true) }
            .subscribe({ this.view.setLoading(false) }, DebugLogger.instance::logHandledException);
    }

    fun onItemClick(suggestedAddress: SuggestedAddress) {
        view.setLoading(true)
        if (suggestedAddress is CompleteAddress) {
            view.completeSearch()
            view.setRecentAddress(FavoriteAddressTransformer.transform(suggestedAddress))
            val addAddressView = view
            addAddressView.setAddressData(suggestedAddress.sAddress)
            val addAddressView2 = view
            addAddressView2.setData(suggestedAddress.name, "", 0, 0, null)
            view.hideSearchLoading()
            view.setLoading(false)
            // Clearing the composite cancels pending work but keeps it usable, so subsequent
            // loads, saves and completions from this presenter still deliver results.
            compositeDisposable.clear()
            SuggestAddresses.instance.dispose()
            // Coordinates are set only when both are strictly positive; a zero or negative value
            // counts as missing.
            if (suggestedAddress.lat > 0 && suggestedAddress.lng > 0) {
                val addAddressView3 = view
                addAddressView3.setAddressLatLng(suggestedAddress.lat, suggestedAddress.lng)
            }
            if (suggestedAddress.parkAu > 0) {
                val addAddressView4 = view
                addAddressView4.setParkingAuto(suggestedAddress.parkAu)
            }
            // Leaves search for the list mode remembered in previousMode, restoring the list view.
            toggleMode()

        } else if (suggestedAddress is IncompleteAddress) {
            view.setLoading(false)
            view.beginSearch()
            // An incomplete suggestion is first completed on the io thread, and the completed
            // address then fills the form the same way as a complete one.
            compositeDisposable +=
                    FavoriteAddressInteractor.instance.completeAddress(suggestedAddress as IncompleteAddress)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe {
                                view.setLoading(true)
                            }
                            .doFinally {
                                view.setLoading(false)
                            }
                            .subscribe({
                                view.completeSearch()
                                val addAddressView5 = view
                                addAddressView5.setData(it!!.name, "", 0, 0, null)
                                view.hideSearchLoading()
                                view.setLoading(false)
                                view.setAddressData(it.sAddress)
                                if (it!!.lat > 0 && it!!.lng > 0) {
                                    view.setAddressLatLng(it!!.lat, it!!.lng)
                                }
                                if (it!!.parkAu > 0) {
                                    view.setParkingAuto(it!!.parkAu)
                                }
                                toggleMode()
                            }, {
                                // On failure the search view is closed but mode stays search, so
                                // the user remains in search mode.
                                view.completeSearch()
                                DebugLogger.instance.logHandledException(it)
                            })

        }
    }

    fun onParkingSelect(autoGuid: Int) {
        // Each of the ids 1, 2, 4 and 5 gets its own fixed label; any other id, 3 included, gives
        // an empty label, which is passed to the form and the parking field alike.
        val empty: String? = when (autoGuid) {
            1 -> {
                "Эконом"
            }
            2 -> {
                "Комфорт"
            }
            4 -> {
                "Бизнес"
            }
            5 -> {
                "Микроавтобус"
            }
            else -> {
                ""
            }
        }
        view.setData(view.getAddress(), empty, 0, 0, null)
        view.setParking(empty)
        view.setParkingAuto(autoGuid)
    }

    private fun onClientInfoSuccess(infos: List<ClientInfo?>) {
        // Example: "Street, 5" splits into two parts, and the trimmed "Street" and "5" are looked
        // up as an address start and finish. A text with one or three parts gets a one-element
        // array instead, so zero coordinates are passed.
        val favoriteAddressArr = view.getRecentAddress()!!.sAddress.split(",").toTypedArray()
        val address: DoubleArray
        address = if (favoriteAddressArr.size == 2) {
            RepositoryProvider.instance.settingsAddress.findAddressByAddressStartAndAddressFinish(
                    favoriteAddressArr[0].trim { it <= ' ' },
                    favoriteAddressArr[1].trim { it <= ' ' })
        } else {
            DoubleArray(1)
        }
        // An array with fewer than two values means no coordinates were found; otherwise the first
        // two values are truncated to Int.
        if (address?.size ?: 0 <= 1) {
            view.setData(view.getRecentAddress()!!.name, "", 0, 0, infos)
        } else {
            view.setData(view.getRecentAddress()!!.name, "", address[0].toInt(), address[1].toInt(), infos)
        }
        // When an existing favourite is being edited, its address text replaces the recent address
        // set just above.
        if (view.getEditFavoriteAddress() != null) {
            view.setData(view.getEditFavoriteAddress()?.sAddress, "", 0, 0, infos)
        }
        view.showInputLayoutStub()
    }

    private fun onRecentLoadFailure(throwable: Throwable) {
        view.setLoading(false)
    }

    private fun onRecentLoadSuccess(addresses: List<HistoryAddress>) {
        // A list that arrives after the user has switched modes is not shown.
        if (mode == MODE_RECENT) {
            view.setLoading(false)
            view.initRecent()
            view.setRecentAddresses(addresses)
        }
    }

    private fun onAddressSearchSuccess(results: ArrayList<SuggestedAddress>) {
        view.hideSearchLoading()
        if (results.isEmpty()) {
            view.showEmptyResultMessage()
        }
        view.setAutoCompleteAdapterData(results, query)
    }

    private fun onAddressSearchError(e: Throwable) {
        view.hideSearchLoading()
        view.hideAutoCompleteProgress()
    }

    private fun onFavoriteLoadSuccess(addresses: List<HistoryAddress>) {
        if (mode == MODE_FAVORITE) {
            view.setFavoriteLoading(false)
            view.initFavorite()
            view.setLoading(false)
            view.setFavoriteAddresses(addresses)
        }
    }

    private fun onFavoriteLoadFailure(throwable: Throwable) {
        view.setLoading(false)
    }

    private fun updateFavoriteAddressFailure(t: Throwable) {
        view.setLoading(false)
    }

    private fun saveFavoriteAddressFailure(t: Throwable) {
        view.setLoading(false)
    }

    private fun onFavoriteAddressDeleteFailure(t: Throwable) {
        view.setLoading(false)
    }

    fun getMode(): Int {
        return mode
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    companion object {
        /**
         * These values are stored through SettingsProvider.lastAddFavoriteMode, so changing them
         * changes what previously saved modes mean.
         */
        const val MODE_FAVORITE = 0x00000001
        const val MODE_RECENT = 0x00000002
        const val MODE_SEARCH = 0x00000003
    }
}
