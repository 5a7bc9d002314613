/*
 * A scrolling custom view that carries out the FavoriteView2 display contract for favorite
 * addresses. It inflates one layout, binds its widgets with ButterKnife, and switches groups of
 * them between a favorites list, an empty message, an edit form with a suggestions panel, and a
 * map with a pin. The caller installs callbacks through the set*Handler methods and picks the
 * state to show. Touches on the suggestions panel go through updateScrollDirection,
 * updateScrollability and handleDrag, which decide whether a gesture scrolls the list or goes to
 * the drag anchor. The map exists only between initMapView and releaseMapView, and the on*Map
 * methods pass lifecycle calls on to it.
 */
package ru.zenrenix.taxophone.ui.favorite

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import addresses.presenter.FavoriteEditListener
import addresses.presenter.FavoriteView2
import app.map.MapSettings
import app.map.markers.FavoriteAddressMapSetup
import app.model.HistoryAddress
import app.ui.base.Callback
import app.util.DisplayUtils
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import favorites.adapters.FavoritesAdapter
import favorites.adapters.SuggestedAdapter
import formatting.HtmlUtils
import order_map.DisplayingAddress
import order_map.GeoPosition
import order_map.ThemeColor
import streams.ContentSubject
import ui.widgets.OverScrollView
import kotlin.math.abs

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView
import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressTextView
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2
import ru.zenrenix.taxophone.view.view.PinView
import ru.zenrenix.taxophone.view.view.base.InterceptableConstraintLayoutLayout
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer

/**
 * Built from a Context alone; init inflates and binds at once, so every lateinit view field can be
 * used as soon as the constructor returns.
 */
class FavoriteView(
    context: Context
) : OverScrollView(context), FavoriteView2 {

    @BindView(R.id.topBarView)
    lateinit var topBarView: TopBarView

    @BindView(R.id.favorite_recycler_view)
    lateinit var favoritesRecyclerView: RecyclerView

    @BindView(R.id.suggested_address_recycler_view)
    lateinit var suggestedRecyclerView: RecyclerView

    @BindView(R.id.favorite_view_root_layout)
    lateinit var rootLayout: ConstraintLayout

    @BindView(R.id.favorite_map)
    lateinit var mapContainer: FrameLayout

    @BindView(R.id.favorite_pin)
    lateinit var pinView: PinView

    @BindView(R.id.favorites_add_search_view)
    lateinit var addressInputEditTextView: FavoriteAddressEditTextView

    @BindView(R.id.entrance_input_layout)
    lateinit var entranceInputLayout: TextInputLayout

    @BindView(R.id.entrance_edittext)
    lateinit var entranceEditText: TextInputEditText

    @BindView(R.id.apartment_input_layout)
    lateinit var apartmentInputLayout: TextInputLayout

    @BindView(R.id.apartment_edittext)
    lateinit var apartmentEditText: TextInputEditText

    @BindView(R.id.comment_input_layout)
    lateinit var commentInputLayout: TextInputLayout

    @BindView(R.id.comment_edittext)
    lateinit var commentEditText: TextInputEditText

    @BindView(R.id.address_name_input_layout)
    lateinit var nameInputLayout: TextInputLayout

    @BindView(R.id.name_edit_text_view)
    lateinit var nameEditText: TextInputEditText

    @BindView(R.id.address_text_view)
    lateinit var addressTextView: FavoriteAddressTextView

    @BindView(R.id.load_progress)
    lateinit var loadProgressBar: ProgressBar

    /**
     * The sliding panel that holds the search input and suggestions. Its touch listener feeds
     * handleDrag, and applySuggestedTopMargin offsets it down by the full screen height at setup.
     */
    @BindView(R.id.suggested_view_layout)
    lateinit var suggestedLayout: InterceptableConstraintLayoutLayout

    /**
     * Clicks here run the handler from setHideSearchClickHandler; getBackgroundView also hands
     * this view out.
     */
    @BindView(R.id.address_search_background)
    lateinit var searchBackgroundLayout: View

    @BindView(R.id.save_address_button)
    lateinit var actionButton: Button

    @BindView(R.id.suggested_view_container)
    lateinit var suggestedContainer: ConstraintLayout

    /**
     * Receives drag gestures. setDragHandler sends its touches to the caller's handler, and
     * handleDrag dispatches panel events to it as well.
     */
    @BindView(R.id.draggable_anchor_view)
    lateinit var draggableAnchorView: View

    @BindView(R.id.empty_recycle_view_msg)
    lateinit var emptyListTextView: TextView

    @BindView(R.id.map_touchable_layer)
    lateinit var mapTouchableLayer: MapViewTouchableLayer

    @BindView(R.id.map_open_layout)
    lateinit var mapOpenLayout: FrameLayout

    @BindView(R.id.map_open_text_view)
    lateinit var mapOpenTextView: TextView

    /**
     * Height of rootLayout, captured once on the first global layout and -1 until then; the
     * keyboard listener subtracts the visible frame height from it.
     */
    private var rootHeight = -1
    /**
     * The bottom margin last applied to mapOpenLayout. Layout params are rewritten only when the
     * measured keyboard height differs from it, and the starting value -1 makes the first
     * measurement apply.
     */
    private var lastKeyboardHeight = -1
    private val favoritesAdapter = FavoritesAdapter()
    private val suggestionsAdapter = SuggestedAdapter()
    /**
     * A single Snackbar reused by every showError call. It is created with the first message, and
     * later calls replace its text.
     */
    private var snackbar: Snackbar? = null
    /**
     * Null until initMapView gets a map from FavoriteAddressMapSetup, and null again after
     * releaseMapView; the map calls use ?. so they do nothing meanwhile.
     */
    var mapView: MapViewBase? = null
    /**
     * Created once in setupViews so that setLayoutListenerEnabled adds and removes the same
     * instance; a new lambda on each call could not be removed.
     */
    private var mapOpenLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Stored by setPinInitial only for positive values and handed to the map in initMapView, so
     * setPinInitial must run first for the map to get it; otherwise it stays 0.
     */
    private var pinTopMargin: Int = 0

    /**
     * Invoked on each move event that handleDrag passes to the suggestions list.
     */
    private var scrollEventHandler: (() -> Unit)? = null

    /**
     * A copy of the ACTION_DOWN that is held back until the gesture turns out to be a list scroll
     * or ends. It is then replayed to the suggestions container so that view sees a full gesture.
     */
    private var pendingTouchEvent: MotionEvent? = null
    /**
     * Set from outside through setDragInAction; while true, shouldInterceptDrag sends every move
     * to the anchor.
     */
    private var dragInAction: Boolean = false

    /**
     * Both flags are read from suggestedRecyclerView before each drag decision; canScrollUp false
     * means the list sits at its top.
     */
    private var canScrollUp: Boolean = false
    private var canScrollDown: Boolean = false

    /**
     * Raw Y of the previous panel touch, truncated to Int; -1 means there is no earlier sample
     * yet.
     */
    private var lastRawY: Int = -1
    private var scrollDirection = ScrollDirection.UNKNOWN

    init {
        initViews()
    }

    /**
     * The anchor listener returns true, so it consumes each event it receives, including those
     * sent to it by dispatchToAnchor. The panel listener acts only while the panel is shown but
     * always returns true, so touches on it never reach views underneath.
     */
    override fun setDragHandler(handler: (MotionEvent) -> Unit) {
        draggableAnchorView.setOnTouchListener { _, event ->
            handler(event)
            true
        }
        suggestedLayout.setOnTouchListener { _, event ->
            if (suggestedLayout.isShown && event != null) {
                // Direction and scrollability must be refreshed before handleDrag, because
                // shouldInterceptDrag reads both.
                updateScrollDirection(event)
                updateScrollability()
                handleDrag(event)
            }
            true
        }
    }

    enum class ScrollDirection { UP, DOWN, UNKNOWN }

    /**
     * Compares the float rawY with the stored Int. With lastRawY at 100, a move to 100.6 counts as
     * DOWN, and 100 is stored again. The first sample only records a position and leaves the
     * direction as it was. The value carries over between gestures, so a new ACTION_DOWN is
     * compared with the previous gesture's last point.
     */
    private fun updateScrollDirection(event: MotionEvent) {
        if (lastRawY > -1) {
            scrollDirection = when {
                event.rawY > lastRawY -> ScrollDirection.DOWN
                event.rawY < lastRawY -> ScrollDirection.UP
                else -> ScrollDirection.UNKNOWN
            }
        }
        lastRawY = event.rawY.toInt()
    }

    /**
     * The listener removes itself on its first callback. rootHeight therefore keeps the first
     * laid-out height, and later resizes never change the baseline that the keyboard listener
     * uses.
     */
    private fun observeRootLayout() {
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    rootHeight = rootLayout.height
                }
            }
        )
    }

    /**
     * Inflates into this view with attachToRoot true. Binding has to follow inflation so the ids
     * exist, and setupViews needs the bound fields.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_favorite2_view, this, true)
        ButterKnife.bind(this)
        setupViews()
    }

    override fun onReadyToShow() {}

    override fun setTopBarTitle(title: String?) {
        topBarView.setTitle(title)
        topBarView.onReadyToShow()
    }

    override fun setLoading(loading: Boolean) {
        loadProgressBar.setVisibility(if (loading) View.VISIBLE else View.GONE)
    }

    /**
     * Hides every other group, but leaves actionButton and suggestedContainer as they were.
     */
    override fun showEmptyList() {
        emptyListTextView.visibility = View.VISIBLE
        loadProgressBar.visibility = View.GONE
        favoritesRecyclerView.visibility = View.GONE
        nameInputLayout.visibility = View.GONE
        addressTextView.visibility = View.GONE
        entranceInputLayout.visibility = View.GONE
        apartmentInputLayout.visibility = View.GONE
        commentInputLayout.visibility = View.GONE
        mapTouchableLayer.visibility = View.GONE
        mapContainer.visibility = View.GONE
        pinView.visibility = View.GONE
        suggestedLayout.visibility = View.GONE
        addressInputEditTextView.visibility = View.GONE
        suggestedRecyclerView.visibility = View.GONE
        mapOpenLayout.visibility = View.GONE
        searchBackgroundLayout.visibility = View.GONE
    }

    /**
     * The name handler is always bound, and the other three only when they are non-null. Each call
     * adds another TextWatcher, so calling this twice runs two callbacks per edit.
     */
    override fun setTextChangeHandlers(
        onNameChanged: (String) -> Unit,
        onEntranceChanged: ((String) -> Unit)?,
        onApartmentChanged: ((String) -> Unit)?,
        onCommentChanged: ((String) -> Unit)?
    ) {
        bindTextChange(nameEditText, onNameChanged)
        if (onEntranceChanged != null) {
            bindTextChange(entranceEditText, onEntranceChanged)
        }
        if (onApartmentChanged != null) {
            bindTextChange(apartmentEditText, onApartmentChanged)
        }
        if (onCommentChanged != null) {
            bindTextChange(commentEditText, onCommentChanged)
        }
    }

    /**
     * Hidden optional fields get null text, so a value from an earlier address cannot linger. For
     * example, showEntranceField false with entrance "3" leaves the entrance field gone and empty.
     * These setText calls also fire any watchers bound by setTextChangeHandlers. The visibility of
     * addressInputEditTextView is left to setSearchViewsVisible.
     */
    override fun showAddressEdit(
        addressTitle: String?,
        addressSubtitle: String?,
        name: String?,
        entrance: String?,
        apartment: String?,
        comment: String?,
        showEntranceField: Boolean,
        showApartmentField: Boolean,
        showCommentField: Boolean
    ) {
        favoritesRecyclerView.visibility = View.GONE
        mapTouchableLayer.visibility = View.GONE
        mapContainer.visibility = View.GONE
        pinView.visibility = View.GONE
        emptyListTextView.visibility = View.GONE
        loadProgressBar.visibility = View.GONE
        nameInputLayout.visibility = View.VISIBLE
        addressTextView.visibility = View.VISIBLE
        entranceInputLayout.visibility = if (showEntranceField) View.VISIBLE else View.GONE
        apartmentInputLayout.visibility = if (showApartmentField) View.VISIBLE else View.GONE
        commentInputLayout.visibility = if (showCommentField) View.VISIBLE else View.GONE
        entranceEditText.setText(if (showEntranceField) entrance else null)
        apartmentEditText.setText(if (showApartmentField) apartment else null)
        commentEditText.setText(if (showCommentField) comment else null)
        suggestedLayout.visibility = View.VISIBLE
        suggestedContainer.visibility = View.VISIBLE
        suggestedRecyclerView.visibility = View.VISIBLE
        mapOpenLayout.visibility = View.VISIBLE
        searchBackgroundLayout.visibility = View.GONE
        nameEditText.setText(name)
        addressTextView.title = addressTitle
        addressTextView.subtitle = addressSubtitle
        addressTextView.onReadyToShow()
    }

    /**
     * A null list is shown as empty. notifyDataSetChanged after setItems rebinds every row, and
     * the rest of the method hides all non-list views except actionButton.
     */
    override fun showFavorites(items: MutableList<out HistoryAddress>?) {
        val safeItems = items ?: emptyList()
        favoritesAdapter.setItems(safeItems)
        favoritesRecyclerView.visibility = View.VISIBLE
        favoritesAdapter.notifyDataSetChanged()
        emptyListTextView.visibility = View.GONE
        loadProgressBar.visibility = View.GONE
        nameInputLayout.visibility = View.GONE
        addressTextView.visibility = View.GONE
        entranceInputLayout.visibility = View.GONE
        apartmentInputLayout.visibility = View.GONE
        commentInputLayout.visibility = View.GONE
        mapTouchableLayer.visibility = View.GONE
        mapContainer.visibility = View.GONE
        pinView.visibility = View.GONE
        suggestedLayout.visibility = View.GONE
        addressInputEditTextView.visibility = View.GONE
        suggestedRecyclerView.visibility = View.GONE
        mapOpenLayout.visibility = View.GONE
        searchBackgroundLayout.visibility = View.GONE
    }

    /**
     * Scrolling back to position 0 makes each new result set start at the top, which also makes
     * canScrollUp false on the next touch.
     */
    override fun showSuggestions(items: MutableList<out DisplayingAddress>?) {
        val safeItems = items ?: emptyList()
        suggestionsAdapter.setItems(safeItems)
        suggestedRecyclerView.visibility = View.VISIBLE
        suggestionsAdapter.notifyDataSetChanged()
        suggestedRecyclerView.scrollToPosition(0)
    }

    override fun setupTopBar(onBackClick: Callback?) {
        topBarView.apply {
            setShouldShowTitle(true)
            setTitle(context.getString(R.string.menu_item_favorite_addresses))
            applyTitleStyle()
            setBackgroundType(ThemeColor.WHITE)
            setBackBackgroundType(ThemeColor.WHITE)
            // onBackClick may be null, and then a back click does nothing.
            backButton.setOnClickListener { onBackClick?.call() }
            setBackButtonFlags(true, false)
            onReadyToShow()
        }
    }

    override fun setShowMapClickHandler(handler: () -> Unit) {
        mapOpenLayout.setOnClickListener { handler() }
    }

    override fun setHideSearchClickHandler(handler: () -> Unit) {
        searchBackgroundLayout.setOnClickListener { handler() }
    }

    /**
     * Positions from the adapter are passed through unchanged for both clicks and deletes.
     */
    override fun setFavoriteHandlers(callback: (Int) -> Unit, removed: (Int) -> Unit) {
        favoritesAdapter.setOnItemClickListener { callback(it) }
        favoritesAdapter.setOnDeleteListener(object : FavoritesAdapter.ItemDeleteCallback {
            override fun onDelete(position: Int) {
                removed(position)
            }
        })
    }

    override fun setActionButtonVisible(visible: Boolean) {
        actionButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setActionButtonText(text: String) {
        actionButton.text = text
    }

    override fun setActionButtonClickHandler(handler: () -> Unit) {
        actionButton.setOnClickListener { handler() }
    }

    override fun setOpenSearchClickHandler(handler: () -> Unit) {
        addressTextView.clickableView.setOnClickListener { handler() }
    }

    override fun getTopBar(): TopBarView = topBarView

    override fun getAddressChangeObservable(): ContentSubject<String> {
        return addressInputEditTextView.getContentChangeObservable()
    }

    /**
     * Returning false leaves the action unconsumed, so the keyboard still gets its default
     * handling after focus is cleared.
     */
    private fun bindCommentEditorAction() {
        commentEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) commentEditText.clearFocus()
            false
        }
    }

    /**
     * Every hint goes through HtmlUtils.fromHtml, so the string resources may contain markup. The
     * address hint is turned into a plain String, which drops its spans.
     */
    private fun setHints() {
        val htmlToSpannable = HtmlUtils.fromHtml(
            context.getText(R.string.address_editable_entrance).toString()
        )
        entranceInputLayout.setHint(htmlToSpannable)
        val apartment = HtmlUtils.fromHtml(context.getText(R.string.apartment_label).toString())
        apartmentInputLayout.setHint(apartment)
        val comment = HtmlUtils.fromHtml(context.getText(R.string.address_editable_entrance_comment).toString())
        commentInputLayout.setHint(comment)
        val nameHint = HtmlUtils.fromHtml(
            context.getText(R.string.favorite_addr_activity_new_addr_title).toString()
        )
        nameInputLayout.setHint(nameHint)
        val addressHint = HtmlUtils.fromHtml(
            context.getText(R.string.favorite_addr_activity_new_addr_hint).toString()
        )
        addressTextView.hint = addressHint.toString()
    }

    private fun setupEmptyList() {
        emptyListTextView.text = context.getText(R.string.favorite_addr_activity_empty_list_msg)
        emptyListTextView.visibility = View.GONE
    }

    /**
     * setCompoundDrawables uses the drawable's own bounds, so they are set to a square the size of
     * medium_margin. If the tinted drawable is null, the text shows with no icon.
     */
    private fun setupMapOpenButton() {
        val drawable = BitmapUtils.getAccentTintedDrawable(R.drawable.ic_address_from_map)
        if (drawable != null) {
            val size = context.resources.getDimension(R.dimen.medium_margin).toInt()
            drawable.setBounds(0, 0, size, size)
            mapOpenTextView.setCompoundDrawables(drawable, null, null, null)
        }
        mapOpenTextView.text = context.getText(R.string.open_map_button_text)
    }

    private fun setupRecyclerViews() {
        favoritesRecyclerView.layoutManager = LinearLayoutManager(context)
        favoritesRecyclerView.adapter = favoritesAdapter
        // The favorites list shows the overscroll effect only above API level R; the suggestions
        // list never shows it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            favoritesRecyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS)
        } else {
            favoritesRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER)
        }
        suggestedRecyclerView.layoutManager = LinearLayoutManager(context)
        suggestedRecyclerView.adapter = suggestionsAdapter
        suggestedRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER)
    }

    /**
     * Sets the panel's top margin to the full screen height, which pushes it that far down from
     * its top anchor until something else changes the margin.
     */
    private fun applySuggestedTopMargin() {
        val p = suggestedLayout.layoutParams
        val lp = p as ViewGroup.MarginLayoutParams
        lp.topMargin = DisplayUtils.getScreenHeight()
        suggestedLayout.layoutParams = lp
        suggestedLayout.requestLayout()
    }

    private fun enableSuggestedInterception() {
        suggestedLayout.setInterceptable(true)
    }

    /**
     * Order matters here. observeRootLayout sets rootHeight, which the keyboard listener reads,
     * and mapOpenLayoutListener has to exist before setLayoutListenerEnabled is ever called.
     */
    private fun setupViews() {
        setHints()
        setupMapOpenButton()
        applySuggestedTopMargin()
        observeRootLayout()
        mapOpenLayoutListener = getMapOpenLayoutListener()
        setupRecyclerViews()
        setupEmptyList()
        enableSuggestedInterception()
        setFocusChangeHandler(nameEditText)
        setFocusChangeHandler(entranceEditText)
        setFocusChangeHandler(apartmentEditText)
        setFocusChangeHandler(commentEditText)
        bindCommentEditorAction()
    }

    override fun setAddressChangeListener(onRemove: FavoriteAddressEditTextView.AddressEditListener) {
        addressInputEditTextView.setAddressRemoveListener(onRemove)
    }

    override fun getSearchInput(): View {
        return addressInputEditTextView.searchEditText
    }

    override fun getNameEditView(): View = nameEditText

    override fun focusNameField() {
        nameEditText.requestFocus()
    }

    override fun getAddressText(): String = addressInputEditTextView.addressText

    /**
     * If createMap returns null, nothing is added and mapView stays null. Otherwise the map gets
     * the stored pin margin, moves to the MapSettings default position without animation, and
     * receives the edit listener.
     */
    override fun initMapView(
        placeHandler: MapViewBase.MapViewListener,
        editListener: FavoriteEditListener
    ) {
        val setup = FavoriteAddressMapSetup()
        mapView = setup.createMap(context, placeHandler)
        if (mapView != null) {
            mapContainer.addView(mapView)
            val margin = pinTopMargin
            mapView!!.setPinTopMargin(if (margin <= 0) 0 else margin)
            val position = MapSettings.getInstance().getDefaultPosition()
            mapView!!.moveMapToPoint(position, false)
            mapView!!.setFavoriteEditListener(editListener)
        }
    }

    /**
     * Pin mode shows the pin's progress; leaving it schedules a reset of that progress.
     */
    override fun setPinMode(pinMode: Boolean) {
        if (pinMode) {
            pinView.showProgress()
        } else {
            pinView.scheduleProgressReset()
        }
    }

    /**
     * Non-positive margins are ignored completely. A positive one is stored for initMapView and
     * applied to the pin, which stays GONE until showPinThen or hidePinThen makes it visible.
     */
    override fun setPinInitial(topMarginPx: Int) {
        if (topMarginPx > 0) {
            pinTopMargin = topMarginPx
            setMargin(topMarginPx)
            pinView.setVisibility(View.GONE)
            pinView.setPoint(3)
            pinView.requestLayout()
            pinView.hideAddress(false)
        }
    }

    /**
     * Uses the one stored listener instance, so disabling removes exactly what enabling added.
     */
    override fun setLayoutListenerEnabled(enabled: Boolean) {
        if (enabled) {
            viewTreeObserver.addOnGlobalLayoutListener(mapOpenLayoutListener)
        } else {
            viewTreeObserver.removeOnGlobalLayoutListener(mapOpenLayoutListener)
        }
    }

    override fun getBackgroundView(): View = searchBackgroundLayout

    override fun showSearchProgress(show: Boolean) {
        addressInputEditTextView.showSearchProgress(show)
    }

    override fun setScrollEventHandler(handler: (() -> Unit)?) {
        scrollEventHandler = handler
    }

    override fun getSearchFields(): View = suggestedLayout

    /**
     * Shows the map, its touch layer and the action button, and hides the form and search views.
     * The pin is not touched here and appears through showPinThen.
     */
    override fun showMapMode() {
        suggestedLayout.visibility = View.GONE
        suggestedContainer.visibility = View.GONE
        searchBackgroundLayout.visibility = View.GONE
        nameInputLayout.visibility = View.GONE
        addressTextView.visibility = View.GONE
        entranceInputLayout.visibility = View.GONE
        apartmentInputLayout.visibility = View.GONE
        commentInputLayout.visibility = View.GONE
        favoritesRecyclerView.visibility = View.GONE
        mapContainer.visibility = View.VISIBLE
        mapTouchableLayer.visibility = View.VISIBLE
        actionButton.visibility = View.VISIBLE
    }

    /**
     * A visible Snackbar is dismissed before being shown again with the new text. The LENGTH_SHORT
     * duration is fixed when the Snackbar is first created. A null actionText falls back to the
     * app_error_dialog_btn label, and the action dismisses the Snackbar before it calls onAction.
     */
    override fun showError(message: String, actionText: String?, onAction: (() -> Unit)?) {
        if (snackbar != null && snackbar!!.isShown()) {
            snackbar!!.dismiss()
        }
        if (snackbar == null) {
            snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT)
        }
        snackbar!!.setText(message)
        var text = actionText
        if (text == null) text = context.getString(R.string.app_error_dialog_btn)
        snackbar!!.setAction(text) {
            snackbar!!.dismiss()
            onAction?.invoke()
        }
        snackbar!!.show()
    }

    override fun hideError() {
        if (snackbar != null && snackbar!!.isShown()) {
            snackbar!!.dismiss()
        }
    }

    override fun refreshScrollState() {
        updateScrollability()
    }

    override fun updateScrollState() {
        updateScrollability()
    }

    /**
     * canScrollVertically(1) tells whether content lies below and (-1) whether content lies above
     * the current scroll position of the suggestions list.
     */
    private fun updateScrollability() {
        canScrollDown = suggestedRecyclerView.canScrollVertically(1)
        canScrollUp = suggestedRecyclerView.canScrollVertically(-1)
    }

    override fun clearFocusFields() {
        nameEditText.clearFocus()
        entranceEditText.clearFocus()
        apartmentEditText.clearFocus()
        commentEditText.clearFocus()
    }

    override fun setRecentItemListener(onResultItemClick: (Int) -> Unit) {
        suggestionsAdapter.setOnItemClickListener { onResultItemClick(it) }
    }

    override fun moveMapToPoint(geoPosition: GeoPosition, animate: Boolean) {
        mapView?.moveMapToPoint(geoPosition, animate)
    }

    /**
     * Has the same effect as enableSuggestedInterception, which runs once at setup.
     */
    override fun enableSuggestedLayout() {
        suggestedLayout.setInterceptable(true)
    }

    /**
     * Dispatches straight to suggestedContainer, so the touch listener on suggestedLayout is not
     * called again for these events.
     */
    private fun dispatchToSuggested(event: MotionEvent) {
        suggestedContainer.dispatchTouchEvent(event)
    }

    private fun dispatchToAnchor(event: MotionEvent) {
        draggableAnchorView.dispatchTouchEvent(event)
    }

    // Routes touches either to the suggestions list or to the drag anchor
    private fun handleDrag(event: MotionEvent) {
        // ACTION_DOWN is copied and also given to the anchor. A MOVE that is not intercepted
        // replays the held DOWN once, fires scrollEventHandler, gives the move to the list and
        // skips the anchor. An intercepted MOVE goes only to the anchor, and the held DOWN waits.
        // ACTION_UP replays any held DOWN and the UP to the list, then also gives the UP to the
        // anchor. CANCEL and any other action reach neither view. Example: dragging down with the
        // list at its top sends the moves to the anchor.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pendingTouchEvent = MotionEvent.obtain(event)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!shouldInterceptDrag()) {
                    pendingTouchEvent?.let { original ->
                        dispatchToSuggested(original)
                        pendingTouchEvent = null
                    }
                    scrollEventHandler?.invoke()
                    dispatchToSuggested(event)
                    return
                } else if (checkDragDistance(event)) {
                    pendingTouchEvent = null
                }
            }
            MotionEvent.ACTION_UP -> {
                pendingTouchEvent?.let { original ->
                    dispatchToSuggested(original)
                    pendingTouchEvent = null
                }
                dispatchToSuggested(event)
            }
            else -> return
        }
        // Reached by ACTION_DOWN, intercepted moves and ACTION_UP.
        dispatchToAnchor(event)
    }

    // The distance is computed but not used; this always returns false
    private fun checkDragDistance(event: MotionEvent): Boolean {
        val original = pendingTouchEvent
        if (original != null) {
            abs(event.y - original.y)
        }
        return false
    }

    /**
     * && binds tighter than ||. The drag is intercepted while dragInAction is set, or when the
     * finger moves down and the list is already at its top. Moving up, or moving down with content
     * above, gives the event to the list.
     */
    private fun shouldInterceptDrag(): Boolean {
        return dragInAction || scrollDirection == ScrollDirection.DOWN && !canScrollUp
    }

    /**
     * Makes the pin visible with an animation first if it is not visible. If the pin is expanded,
     * action runs from the callback of the animated address hide; otherwise it runs at once.
     */
    override fun hidePinThen(action: (() -> Unit)?) {
        if (pinView.getVisibility() != View.VISIBLE) {
            AnimationUtils2.animateVisibility(pinView, true, null)
        }
        if (pinView.isExpanded()) {
            pinView.hideAddressWithCallback(true) {
                action?.invoke()
            }
        } else {
            action?.invoke()
        }
    }

    /**
     * Switches the search input together with the suggestions list and both map-open views.
     */
    override fun setSearchViewsVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        addressInputEditTextView.visibility = visibility
        suggestedRecyclerView.visibility = visibility
        mapOpenLayout.visibility = visibility
        mapOpenTextView.visibility = visibility
    }

    /**
     * Turns on map user interaction each time a listener is set.
     */
    override fun setMapTouchListener(listener: MapViewTouchableLayer.TouchListener) {
        mapTouchableLayer.setListener(listener)
        mapTouchableLayer.setMapUserInteractionEnabled(true)
    }

    override fun setDragInAction(dragging: Boolean) {
        dragInAction = dragging
    }

    override fun dispatchMapTouch(event: MotionEvent) {
        mapContainer.dispatchTouchEvent(event)
    }

    override fun setCanGeocodeFromMapPosition(canGeocode: Boolean) {
        mapView?.setCanGeocodeFromMapPosition(canGeocode)
    }

    /**
     * Makes the pin visible at once with no animation. If it is collapsed, action runs after the
     * address is shown; otherwise it runs right away.
     */
    override fun showPinThen(action: () -> Unit) {
        if (pinView.getVisibility() != View.VISIBLE) {
            pinView.setVisibility(View.VISIBLE)
        }
        if (pinView.isCollapsed()) {
            pinView.showAddress { action.invoke() }
        } else {
            action.invoke()
        }
    }

    override fun refreshPin() {
        pinView.refresh()
    }

    override fun onMapResume() {
        mapView?.onResumeMap()
    }

    override fun onMapPause() {
        mapView?.onPauseMap()
    }

    override fun onMapStop() {
        mapView?.onStopMap()
    }

    /**
     * The map is destroyed, its listener cleared and the map taken out of the container, in that
     * order. mapView is then set to null so later map calls do nothing until initMapView runs
     * again.
     */
    override fun releaseMapView() {
        mapView?.let {
            it.onDestroyMap()
            it.setListener(null)
            mapContainer.removeView(it)
        }
        mapView = null
    }

    override fun setAddress(address: String?, subtitle: String?) {
        addressInputEditTextView.setAddressText(address)
        addressInputEditTextView.setSubtitle(subtitle)
    }

    // Keeps the map-open button above the soft keyboard
    private fun getMapOpenLayoutListener(): ViewTreeObserver.OnGlobalLayoutListener {
        // Requires the view's context to be an AppCompatActivity; any other context makes the cast
        // throw. The keyboard height is rootHeight minus the visible frame height. For example,
        // rootHeight 1800 with a frame from 60 to 1100 gives 1800 − 1040 = 760, which becomes the
        // bottom margin. Nothing happens while the view is not shown.
        return ViewTreeObserver.OnGlobalLayoutListener {
            if (isShown) {
                val r = Rect()
                (context as AppCompatActivity).window.decorView.getWindowVisibleDisplayFrame(r)
                val keyboardHeight = rootHeight - (r.bottom - r.top)

                if (keyboardHeight != lastKeyboardHeight) {
                    val p = mapOpenLayout.layoutParams
                    (p as ViewGroup.MarginLayoutParams).bottomMargin = keyboardHeight
                    mapOpenLayout.layoutParams = p
                    mapOpenLayout.requestLayout()
                }
                lastKeyboardHeight = keyboardHeight
            }
        }
    }

    /**
     * Writes topMargin into the pin's existing params; the cast needs a parent that supplies
     * MarginLayoutParams.
     */
    private fun setMargin(topMarginPx: Int) {
        val p = pinView.layoutParams
        val lp = p as ViewGroup.MarginLayoutParams
        lp.topMargin = topMarginPx
        pinView.layoutParams = lp
    }

    /**
     * When a field gains focus, the cursor moves to the end of its text. post defers this until
     * after the current focus event has been handled, and empty or null text leaves the selection
     * alone.
     */
    private fun setFocusChangeHandler(text: TextInputEditText) {
        text.onFocusChangeListener = View.OnFocusChangeListener { _: View?, hasFocus: Boolean ->
            if (hasFocus) {
                text.post {
                    val editable = text.text
                    if (editable != null) text.setSelection(editable.length)
                }
            }
        }
    }

    /**
     * The callback receives the full text on every change, including setText calls made by
     * showAddressEdit. After each change the text color is toolbar_title_text_color when the text
     * is non-empty and favorite_inactive_text_color when it is empty.
     */
    private fun bindTextChange(text: TextInputEditText, callback: (String) -> Unit) {
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                callback(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {
                val colorRes = if (s.toString().isNotEmpty())
                    R.color.toolbar_title_text_color
                else
                    R.color.favorite_inactive_text_color
                text.setTextColor(ContextCompat.getColor(context, colorRes))
            }
        })
    }

    companion object {
    }
}
