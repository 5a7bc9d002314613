/*
 * Shows a feedback form for a finished order: a star rating, a horizontal row of feedback choices,
 * a comment link, a strip of selected photos and one button that marks the crew as favourite or
 * blacklisted. The rating drives most of the form: the rating bar listener set in setupRatingBar
 * calls onRatingSelected, which rebuilds the choice items, toggles photo and button visibility,
 * stores the value in ratingValue and in the button's tag, and passes it to OrderManager. Choices
 * come from OrderManager's order items or, when isOrderRequired is true, from RequirementsManager
 * requirements filtered by rating; clicks on them write the selection back to OrderManager. Photos
 * live in the shared ImageContentProvider singleton, and this view only mirrors its stub titles
 * and paths into SelectedFilesAdapter. Child views are bound from the init block, so
 * onReadyToShow, onAttachedToWindow and resetState all depend on that binding having already run.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import app.order.adapters.SelectedFilesAdapter
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import app.order3.OrderWaypoint
import app.crew.CrewManager
import ui.dialog.AppDialogFragment
import app.util.DisplayUtils
import app.orders.OrderListManager
import media.ImageContentProvider
import java.io.File
import kotlin.math.abs
import kotlin.math.ceil
import app.rx.schedulers.DebugLogger
import order.OrderManager
import app.requirements.RequirementsManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import ru.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationHelper
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView
import ui.widgets.OverScrollView

/**
 * Implements SelectedFilesAdapter.FileActionListener so the photo adapter reports per-position
 * actions back here, where they are resolved against ImageContentProvider's lists.
 */
class OrdersHistoryFeedbackView(context: Context) : OverScrollView(context), SelectedFilesAdapter.FileActionListener {

    /**
     * Created once and kept; setupChoiceList and onRatingSelected only replace its items and call
     * notifyDataSetChanged.
     */
    private val choiceAdapter: FinishOrderChoiceAdapter = FinishOrderChoiceAdapter()
    /**
     * Holds the interceptor added by setupChoiceList so the next call can remove it first; without
     * this, every resetState would stack another interceptor on the list.
     */
    private var choiceTouchListener: RecyclerView.OnItemTouchListener? = null
    /**
     * Reassigned by setupSelectedPhotos, so files passed to setSendFiles before onReadyToShow or
     * resetState go to an instance that is then replaced.
     */
    private var photosAdapter: SelectedFilesAdapter = SelectedFilesAdapter()
    /**
     * Receives a photo path from onFileRemoved, but only for a non-empty path whose file exists
     * and is readable.
     */
    var showImageClickHandler: ((String) -> Unit)? = null
    /**
     * Stays -1 until onRatingSelected runs, and resetState puts it back to -1; the choice click
     * handler rebuilds items from this value, and getChoicesForRating returns an empty list for
     * -1.
     */
    var ratingValue = -1
        private set
    /**
     * False until a rating is selected; while false, the touch interceptor from setupChoiceList
     * takes over drag gestures, so the choice row cannot be scrolled by hand.
     */
    private var choicesEnabled = false
    /**
     * Rating from the previous onRatingSelected call, -1 at start. It is compared with the new
     * value to detect a move between the groups 0, 1–2, 3 and 4–5, which clears OrderManager's
     * pending addresses.
     */
    private var lastChoiceType = -1
    /**
     * Set from outside. While true, rating touches, choice clicks and universal button clicks are
     * all ignored.
     */
    var feedbackWasSent = false
    var listener: FeedbackListener? = null
    /**
     * Once true, setupRatingBar no longer resets the comment text to the initial prompt on
     * reattach.
     */
    private var ratingTouched = false
    /**
     * Whole-star count, with 0 meaning no rating. It decides whether the comment link is enabled
     * (hasRating) and is the value passed to setCrewGroupId.
     */
    private var rating = 0
    /**
     * Read by initFavoriteKind, loadFavoriteKindFromCrew and getRequirementsForRating. It should
     * be set before onReadyToShow; when null, favoriteKind falls back to "usual" and requirements
     * use the current crew type.
     */
    var historyItem: OrdersHistoryItem? = null
    /**
     * All bound fields are filled by ButterKnife.bind in initView, which runs from the init block
     * before any other member can be called.
     */
    @BindView(R.id.rb_order_rating) lateinit var orderRating: RatingBar
    @BindView(R.id.tv_order_rating_comment) lateinit var orderRatingComment: TextView
    @BindView(R.id.fl_send_comment) lateinit var commentLink: LinkToOtherOptionView
    @BindView(R.id.rv_answer_choice) lateinit var choiceRecyclerView: RecyclerView
    @BindView(R.id.add_photo) lateinit var addPhotoTextView: TextView
    @BindView(R.id.selected_files) lateinit var selectedPhotosRecycler: RecyclerView
    @BindView(R.id.btn_send_feedback) lateinit var sendCommentView: Button
    /**
     * One button serves both favourites (ratings 4–5) and the blacklist (ratings 1–2); its tag
     * holds the rating so the click handler knows which action to take.
     */
    @BindView(R.id.btn_add_driver_to_list) lateinit var universalButtonTextView: TextView
    /**
     * Takes the values "usual", "favourite" or "black". The universal button toggles it, and the
     * button text, colour and icon are chosen from it.
     */
    var favoriteKind: String = "usual"

    init {
        initView()
    }

    /**
     * Runs again on every attach, reinstalling the rating listener and reapplying the comment text
     * for the current rating, so the form survives a detach and reattach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setupRatingBar()
        updateRatingComment()
    }

    /**
     * Maps rating to the text under the bar: 0 shows the prompt, 5 and 4 show positive text, and
     * anything below 4, negatives included, shows negative text. With rating 5, favourites enabled
     * and favoriteKind "favourite", the add-to-favourites text is appended after " + ".
     * ratingTouched is set even without a touch, so later attaches keep this text.
     */
    private fun updateRatingComment() {
        ratingTouched = true
        // Posted so the bar is updated after the current message. Changing the bar's value
        // notifies the listener from setupRatingBar, which then runs onRatingSelected for that
        // value.
        orderRating.post { orderRating.rating = rating.toFloat() }
        if (rating == 0) {
            orderRatingComment.setText(R.string.finish_order_rating_comment)
        } else if (rating == 5) {
            var comment: CharSequence? = resources.getText(R.string.drivers_rating_positive_text)
            if (OrderListManager.getInstance().isFavoritesEnabled() && (favoriteKind == "favourite")) {
                comment = comment?.toString() + " + " + resources.getString(R.string.add_driver_to_favorites_text)
            }
            orderRatingComment.setText(comment)
        } else if (rating == 4) {
            orderRatingComment.setText(resources.getText(R.string.drivers_rating_positive_text))
        } else if (rating < 4) {
            orderRatingComment.setText(resources.getText(R.string.negative_feedback_text))
        }
    }

    /**
     * Picks one of two rating listeners. When blacklist or favourites are enabled, the text
     * follows the star count; otherwise the text is always positive and ratingTouched is not set.
     * Both listeners round the value up to a whole star, write it back to the bar and to rating,
     * then call onRatingSelected and updateCommentLink. Writing the rounded value back notifies
     * this same listener again whenever rounding changed the value.
     */
    private fun setupRatingBar() {
        if (!ratingTouched) {
            orderRatingComment.setText(R.string.finish_order_rating_comment)
        }
        orderRating.onRatingBarChangeListener = if (OrderListManager.getInstance().isBlackListEnabled() || OrderListManager.getInstance().isFavoritesEnabled()) {
            RatingBar.OnRatingBarChangeListener { ratingBar, value, fromUser ->
                ratingTouched = true
                ratingBar.rating = ceil(value).toFloat()
                rating = ratingBar.rating.toInt()
                if (value.toInt() == 5) {
                    var comment: CharSequence? = resources.getText(R.string.drivers_rating_positive_text)
                    if (OrderListManager.getInstance().isFavoritesEnabled() && (favoriteKind == "favourite")) {
                        comment = comment?.toString() + " " + resources.getString(R.string.add_driver_to_favorites_text)
                    }
                    orderRatingComment.setText(comment)
                } else if (value.toInt() == 4) {
                    orderRatingComment.setText(resources.getText(R.string.drivers_rating_positive_text))
                } else if (value.toInt() < 4) {
                    orderRatingComment.setText(resources.getText(R.string.negative_feedback_text))
                }
                onRatingSelected(value.toInt())
                updateCommentLink()
            }
        } else {
            RatingBar.OnRatingBarChangeListener { ratingBar, value, fromUser ->
                ratingBar.rating = ceil(value).toFloat()
                rating = ratingBar.rating.toInt()
                orderRatingComment.setText(resources.getText(R.string.drivers_rating_positive_text))
                onRatingSelected(value.toInt())
                updateCommentLink()
            }
        }
        // Any selected images keep the photo controls showing. With no images, they are hidden for
        // rating 0 and shown for any other rating, subject to the check inside showPhotoControls.
        val images = ImageContentProvider.getInstance().selectedImages
        if ((images != null) && images.isNotEmpty()) {
            showPhotoControls()
        } else if (rating <= 0) {
            hidePhotoControls()
        } else {
            showPhotoControls()
        }
        // Ratings 0 and 3 hide the button at once, with no animation. Ratings 1–2 show the
        // blacklist state and 4–5 the favourites state, each only if that feature is enabled. Any
        // other value leaves the button unchanged.
        when (rating) {
            0, 3 -> universalButtonTextView.visibility = View.GONE
            1, 2 -> if (OrderListManager.getInstance().isBlackListEnabled()) {
                updateBlacklistButton()
                animateVisibility(universalButtonTextView, true)
            }
            5, 4 -> if (OrderListManager.getInstance().isFavoritesEnabled()) {
                updateFavoriteButton()
                animateVisibility(universalButtonTextView, true)
            }
        }
    }

    /**
     * Builds a fresh adapter from filesAdapterData and stacks the list from its end, so the newest
     * photo sits at the right, then scrolls to the last item.
     */
    private fun setupSelectedPhotos() {
        val data = filesAdapterData
        photosAdapter = SelectedFilesAdapter()
        photosAdapter.setFiles(data)
        selectedPhotosRecycler.setAdapter(photosAdapter)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        layoutManager.setStackFromEnd(true)
        selectedPhotosRecycler.setLayoutManager(layoutManager)
        photosAdapter.setListener(this)
        photosAdapter.notifyDataSetChanged()
        selectedPhotosRecycler.scrollToPosition(data.size - 1)
    }

    /**
     * Passes the list straight to whichever adapter instance is current.
     */
    fun setSendFiles(files: List<String>?) {
        photosAdapter.setSelectedFiles(files)
    }

    /**
     * Each setter replaces the view's click listener. A null handler leaves a listener that does
     * nothing.
     */
    fun setAddPhotoLinkHandler(handler: (() -> Unit)?) {
        addPhotoTextView.setOnClickListener { view -> handler?.invoke() }
    }

    fun setCommentClickHandler(handler: (() -> Unit)?) {
        commentLink.clickable.setOnClickListener { view -> handler?.invoke() }
    }

    fun setSendClickHandler(handler: (() -> Unit)?) {
        sendCommentView.setOnClickListener { view -> handler?.invoke() }
    }

    /**
     * Removes the provider image at this position, reloads the title/path pairs and animates the
     * removal. The range-changed notification rebinds the items that shifted down. Positions at or
     * past the end of the provider's list are ignored.
     */
    override fun onFileToggled(position: Int) {
        val existingList = ImageContentProvider.getInstance().selectedImages
        if (position < existingList.size) {
            ImageContentProvider.getInstance().removeImageAt(position)
            val imageList = ImageContentProvider.getInstance().selectedImagesStubs
            photosAdapter.setFiles(filesAdapterData)
            photosAdapter.notifyItemRemoved(position)
            photosAdapter.notifyItemRangeChanged(position, imageList.size)
        }
    }

    /**
     * Removes nothing: it looks up the path at this position and hands it to
     * showImageClickHandler, skipping empty paths and files that are missing or unreadable.
     */
    override fun onFileRemoved(position: Int) {
        val existingList = ImageContentProvider.getInstance().selectedImages
        if (position < existingList.size) {
            val path = existingList.get(position)
            if (path.isNotEmpty()) {
                val f = File(path)
                if (f.exists() && f.canRead()) {
                    showImageClickHandler?.invoke(path)
                }
            }
        }
    }

    /**
     * Finds how far the choice row overflows the screen and nudges it so part of a hidden item
     * shows. Example: screen 1080, item 300, margin 16. At i=3, dx = 1080 − 932 = 148. At i=4, dx
     * = −152, and 152 > 150 ends the loop, so the row scrolls by min(152, 150) = 150 px. If eight
     * items fit, dx stays at or above zero and nothing scrolls.
     */
    private fun scrollChoiceListIfOverflow() {
        val questionWidth = resources.getDimension(R.dimen.answer_item_width).toInt()
        val chooseItemMarginHorizontal = resources.getDimension(R.dimen.small_margin).toInt()
        val screenWidth = DisplayUtils.getScreenWidth()

        // horizontal space left on screen after placing the items
        var dx = 0
        // check screen width for maximum count choose items
        for (i in 1..8) {
            dx = (screenWidth - ((questionWidth * i) + (2 * chooseItemMarginHorizontal)))
            if ((dx < 0) && (abs(dx) > (0.5 * questionWidth))) {
                break
            }
        }
        if (dx < 0) {
            val maxShowDx = (if (abs(dx) > (0.5 * questionWidth)) (0.5 * questionWidth) else abs(dx)).toInt()
            // Needs a looper on the calling thread. The 100 ms delay lets the scroll run after
            // onRatingSelected has set the new items, which it does after calling this method.
            Handler(Looper.myLooper()!!).postDelayed({ ->
                choiceRecyclerView.smoothScrollBy(maxShowDx, 0)
            }, 100L)
        }
    }

    /**
     * Showing makes the view VISIBLE first and then scales it up to 1. Hiding scales it to 0 and
     * sets GONE only when that ends. setupUniversalButton starts the button at scale 0 so that
     * showing it grows it.
     */
    private fun animateVisibility(view: View, show: Boolean) {
        if (show) {
            view.visibility = View.VISIBLE
            view.animate().scaleX(1f).scaleY(1f).setDuration(250L)
        } else {
            view.animate()
                    .scaleX(0f)
                    .scaleY(0f)
                    .setDuration(250L)
                    .withEndAction { view.visibility = View.GONE }
        }
    }

    /**
     * For "favourite", shows the done text in the accent colour with a heart-tinted done icon. Any
     * other kind shows the add text in the toolbar title colour with an accent-tinted icon.
     */
    private fun updateFavoriteButton() {
        val context = context
        if (favoriteKind == "favourite") {
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_positive_done_text)
            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(context, R.color.accent))
            }
            val drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_favorite_list_done, R.color.favorite_heart_color)
            if (drawable != null) {
                val scaledDrawable = scaleDrawable(drawable)
                universalButtonTextView.setCompoundDrawables(null, scaledDrawable, null, null)
            }
        } else {
            val drawable = BitmapUtils.getAccentTintedDrawable(R.drawable.ic_favorite_list)
            if (drawable != null) {
                val scaledDrawable = scaleDrawable(drawable)
                universalButtonTextView.setCompoundDrawables(null, scaledDrawable, null, null)
            }
            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color))
            }
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_positive_text)
        }
    }

    /**
     * Same pattern as updateFavoriteButton, keyed on "black": the done text and done icon for a
     * blacklisted crew, otherwise the add text and plain icon.
     */
    private fun updateBlacklistButton() {
        val context = context
        if (favoriteKind == "black") {
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_negative_done_text)
            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(context, R.color.accent))
            }
            var drawable = BitmapUtils.getAccentTintedDrawable(R.drawable.ic_black_list_done)
            if (drawable != null) {
                drawable = scaleDrawable(drawable)
                universalButtonTextView.setCompoundDrawables(null, drawable, null, null)
            }
        } else {
            var drawable = BitmapUtils.getAccentTintedDrawable(R.drawable.ic_black_list)
            if (drawable != null) {
                drawable = scaleDrawable(drawable)
                universalButtonTextView.setCompoundDrawables(null, drawable, null, null)
            }
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_negative_text)
            if (context != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color))
            }
        }
    }

    /**
     * Pairs stub titles with image paths by index. It returns an empty list unless both lists are
     * non-null and of equal size. Pairs where either string is empty are skipped, so adapter
     * positions shift away from provider indexes whenever an entry is empty.
     */
    private val filesAdapterData: List<Pair<String, String>>
        get() {
            val stubs = ImageContentProvider.getInstance().selectedImagesStubs
            val images = ImageContentProvider.getInstance().selectedImages
            val filesAdapterData = ArrayList<Pair<String, String>>()
            if ((stubs != null) && (images != null) && (stubs.size == images.size)) {
                val count = images.size
                for (i in 0 until count) {
                    val title = stubs[i]
                    val imagePath = images[i]
                    if (title.isNotEmpty() && imagePath.isNotEmpty()) {
                        filesAdapterData.add(Pair(title, imagePath))
                    }
                }
            }
            return filesAdapterData
        }

    /**
     * setCompoundDrawables uses a drawable's bounds as given, so explicit bounds are needed.
     * Example: size 24 and vMargin 8 give bounds (0, 8, 24, 31), since 24 × 1.3 = 31.2 truncates
     * to 31. The icon is 24 wide and its top is offset by the margin.
     */
    private fun scaleDrawable(drawable: Drawable?): Drawable? {
        if (drawable != null) {
            val size = resources.getDimension(R.dimen.extra_medium_margin).toInt()
            val vMargin = resources.getDimension(R.dimen.small_margin).toInt()
            drawable.setBounds(0, vMargin, size, (size.toDouble() * 1.3f).toInt())
        }
        return drawable
    }

    /**
     * Restores the default texts and the comment icon. Called from initView and again from
     * resetState.
     */
    private fun setupCommentLink() {
        commentLink.setTitle(R.string.order_comment_title)
        commentLink.setSubtitle(null)
        commentLink.setIcon(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_user_comment))
        commentLink.visibility = View.VISIBLE
        addPhotoTextView.setText(R.string.order_statistics_add_photo)
        sendCommentView.setText(R.string.fragment_referral_code_checked_button)
    }

    /**
     * Inflates with attachToRoot true, so the layout's children belong to this view before
     * ButterKnife.bind looks them up by id.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_feedback_view, this, true)
        ButterKnife.bind(this)
        setupCommentLink()
    }

    /**
     * OverScrollView hook that prepares the form. favoriteKind is derived from historyItem twice,
     * with the same lookup each time, so historyItem must be set first. setupChoiceList uses the
     * current rating. updateCommentLink runs last so the comment link and the listener match that
     * rating.
     */
    override fun onReadyToShow() {
        initFavoriteKind()
        setupUniversalButton()
        setupChoiceList()
        loadFavoriteKindFromCrew()
        setupRatingTouchListener()
        setupSelectedPhotos()
        updateCommentLink()
    }

    /**
     * After sending, the listener consumes every touch so the rating can no longer change.
     * Otherwise it swaps the bar's drawable on down and up: an up with no rating restores the
     * unselected look, and anything else uses the selected look. Returning false lets RatingBar
     * handle the touch itself.
     */
    private fun setupRatingTouchListener() {
        orderRating.setOnTouchListener { ratingBar, event ->
            if (feedbackWasSent) {
                return@setOnTouchListener true // блокирует выставление рейтинга после отправки
            }
            if ((event.action == MotionEvent.ACTION_DOWN) || (event.action == MotionEvent.ACTION_UP)) {
                // обеспечиваем постоянный selected_rating_bar для выставленного рейтинга
                if ((event.action == MotionEvent.ACTION_UP) && (orderRating.rating == 0f)) {
                    setRatingDrawableUnselected()
                } else {
                    setRatingDrawableSelected()
                }
            }
            false
        }
    }

    /**
     * A history item without an assigned crew, or no history item at all, gives "usual".
     */
    private fun loadFavoriteKindFromCrew() {
        val crew = historyItem?.assignedCrew

        this.favoriteKind = if (crew != null) {
            crew.favouriteKind
        } else {
            "usual"
        }
    }

    private fun initFavoriteKind() {
        val historyItem = historyItem
        favoriteKind = if (historyItem != null) {
            val crewInfo = historyItem.assignedCrew
            if (crewInfo != null) crewInfo.favouriteKind else "usual"
        } else {
            "usual"
        }
    }

    /**
     * In requirement mode, OrderManager's stored requirements are reused only when its stopCount
     * equals rating and a list exists; otherwise they are rebuilt for rating. Either way they are
     * saved back, and an empty list makes the row INVISIBLE. In choice mode, the row is hidden
     * when the choices are empty or rating is 0. INVISIBLE rather than GONE keeps the row's space
     * in the layout. The button's tag is also set to rating here.
     */
    private fun setupChoiceList() {
        val orderManager = OrderManager.getInstance()
        val items: List<FinishOrderChoiceAdapter.ChoiceItem>?
        val requirements: List<Requirement>

        var enabled = true
        if (orderManager.isOrderRequired) {
            val currentRequirements = orderManager.getRequirements(true)
            requirements = if (orderManager.stopCount == rating && currentRequirements != null) {
                currentRequirements
            } else {
                getRequirementsForRating(rating)
            }
            enabled = !requirements.isEmpty()
            orderManager.setRequirements(requirements, true)
            items = buildRequirementItems(requirements)
        } else {
            val choices = getChoicesForRating(rating)
            if (choices.isEmpty() || rating == 0) {
                enabled = false
            }
            items = buildChoiceItems(choices)
        }
        choiceAdapter.items = items
        universalButtonTextView.setTag(rating)
        choiceRecyclerView.setAdapter(choiceAdapter)
        choiceRecyclerView.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))
        choiceRecyclerView.setVisibility(if (enabled) View.VISIBLE else View.INVISIBLE)
        choiceAdapter.setRightMarginEnabled(rating == 3)
        choiceAdapter.notifyDataSetChanged()
        // A click in requirement mode flips isSelectedFeedback on the stored requirement and saves
        // it. In choice mode, a waypoint built from the clicked title is added to or removed from
        // OrderManager depending on whether it is already there. The items are then rebuilt so the
        // selected states come from OrderManager again.
        choiceAdapter.setOnItemClickListener { position ->
            if (!feedbackWasSent) {
                val currentItems: List<FinishOrderChoiceAdapter.ChoiceItem>?
                if (orderManager.isOrderRequired) {
                    val requirements = orderManager.getRequirements(true)
                    if ((requirements != null) && (requirements.size > position)) {
                        val requirement = requirements[position] ?: return@setOnItemClickListener
                        requirement.isSelectedFeedback = !requirement.isSelectedFeedback
                        orderManager.setRequirementFeedback(requirement, true)
                        currentItems = buildRequirementItems(requirements)
                    } else {
                        return@setOnItemClickListener
                    }
                } else {
                    val existingList = choiceAdapter.items
                    if ((existingList != null) && (existingList.size >= position)) {
                        val clickedItem = existingList[position]
                        val waypoint = OrderWaypoint(clickedItem.title)
                        if (orderManager.containsOrderItem(waypoint, true)) {
                            waypoint.setSelected(false)
                            orderManager.removeOrderItem(waypoint, true)
                        } else {
                            waypoint.setSelected(true)
                            orderManager.addOrderItem(waypoint, true)
                        }
                        currentItems = buildChoiceItems(getChoicesForRating(ratingValue))
                    } else {
                        return@setOnItemClickListener
                    }
                }
                choiceAdapter.items = currentItems
                choiceAdapter.notifyDataSetChanged()
            }
        }
        // Replaces the previous interceptor. It claims drag gestures only while choicesEnabled is
        // false.
        choiceTouchListener?.let { choiceRecyclerView.removeOnItemTouchListener(it) }
        choiceRecyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return (rv.scrollState == RecyclerView.SCROLL_STATE_DRAGGING) && !choicesEnabled
            }
        }.also { choiceTouchListener = it })
    }

    /**
     * Starts the button hidden at scale 0 so animateVisibility can grow it. A click reads the
     * rating from the tag: 1–2 act on the blacklist and 4–5 on favourites. Adding asks for
     * confirmation, while removing toggles at once. A non-numeric tag is logged, and no action is
     * taken.
     */
    private fun setupUniversalButton() {
        universalButtonTextView.scaleX = 0f
        universalButtonTextView.scaleY = 0f
        universalButtonTextView.visibility = View.GONE
        universalButtonTextView.setOnClickListener { view ->
            if (feedbackWasSent) {
                return@setOnClickListener
            }
            val tag: Any? = view.getTag()
            if (tag != null) {
                try {
                    val intValue: Int = tag.toString().toInt()
                    if ((intValue == 1) || (intValue == 2)) {
                        if (favoriteKind != "black") {
                            confirmAddToBlacklist()
                        } else {
                            toggleBlacklist()
                        }
                    } else if ((intValue == 4) || (intValue == 5)) {
                        if (favoriteKind != "favourite") {
                            confirmAddToFavorites()
                        } else {
                            toggleFavorite()
                        }
                    }
                } catch (e: NumberFormatException) {
                    DebugLogger.getInstance().logException(e)
                }
            }
        }
    }

    /**
     * Enables the comment link only when a rating exists. The callback given to AnimationHelper
     * reports isBlocked as true when there is no rating.
     */
    private fun updateCommentLink() {
        AnimationHelper.setEnabledAnimated(commentLink, hasRating()) { -> listener?.onSendAvailabilityChanged(!hasRating()) }
    }

    private fun hasRating() = (rating != 0)

    private fun hidePhotoControls() {
        addPhotoTextView.visibility = View.GONE
        selectedPhotosRecycler.visibility = View.GONE
    }

    /**
     * Hides both photo views with no condition, unlike showPhotoControls.
     */
    private fun showPhotoControls() {
        // Photo controls appear only while a client is signed in to send them. Hiding them has
        // no such condition.
        if (OrderManager.getInstance().isWaitingConfirm) {
            addPhotoTextView.visibility = View.VISIBLE
            selectedPhotosRecycler.visibility = View.VISIBLE
        }
    }

    /**
     * The dialog appears only when the view's context is an AppCompatActivity; otherwise the click
     * does nothing. Only the yes button toggles the blacklist.
     */
    private fun confirmAddToBlacklist() {
        if (context is AppCompatActivity) {
            AppDialogFragment.Builder(context as AppCompatActivity)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.add_driver_to_black_dialog_message)
                    .setFirstButton(R.string.app_yes) { -> toggleBlacklist() }
                    .setSecondButton(R.string.app_no, null)
                    .setCancelable(true)
                    .show(AppDialogFragment.Builder.randomTag())
        }
    }

    private fun confirmAddToFavorites() {
        if (context is AppCompatActivity) {
            AppDialogFragment.Builder(context as AppCompatActivity)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.add_driver_to_white_dialog_message)
                    .setFirstButton(R.string.app_yes) { -> toggleFavorite() }
                    .setSecondButton(R.string.app_no, null)
                    .setCancelable(true)
                    .show(AppDialogFragment.Builder.randomTag())
        }
    }

    /**
     * Any kind other than "black" becomes "black". For example, "favourite" becomes "black"
     * directly, and "black" goes back to "usual".
     */
    private fun toggleBlacklist() {
        this.favoriteKind = if (favoriteKind == "black") "usual" else "black"
        updateBlacklistButton()
    }

    private fun toggleFavorite() {
        this.favoriteKind = if (favoriteKind == "favourite") "usual" else "favourite"
        updateFavoriteButton()
    }

    /**
     * Reacts to a new rating. It clears OrderManager's pending addresses when the value moves to
     * another group: from 4 to 5 nothing is cleared, but from 3 to 4 it is, and from the initial
     * -1 it always is. It then sets the row's visibility, the button, photo controls and drawable
     * for the group. Finally it rebuilds the items for the value and records it as lastChoiceType.
     * Values outside 0–5 skip the group branch but still rebuild the items.
     */
    private fun onRatingSelected(value: Int) {
        ratingValue = value
        val orderManager = OrderManager.getInstance()
        if (OrderListManager.getInstance().isFavoritesEnabled() || OrderListManager.getInstance().isBlackListEnabled()) {
            universalButtonTextView.tag = value
        }
        // Rating 0 fades the row in only when rating-0 requirements exist in requirement mode;
        // otherwise it fades the row out and leaves it INVISIBLE. With no rating-0 requirements,
        // the provider's selected images are cleared, so the check below then hides the photo
        // controls.
        if (value == 0) {
            setRatingDrawableUnselected()
            if (lastChoiceType != 0) {
                orderManager.clearPendingAddresses(true)
            }
            choicesEnabled = true
            choiceRecyclerView.smoothScrollToPosition(0)
            if (!getRequirementsForRating(0).isEmpty() && orderManager.isOrderRequired) {
                if (choiceRecyclerView.visibility != View.VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = View.VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                }
            } else if (choiceRecyclerView.visibility != View.INVISIBLE) {
                choiceRecyclerView.visibility = View.VISIBLE
                choiceRecyclerView.animate().alpha(0f).setDuration(200)
                        .withEndAction { ->
                            choiceRecyclerView.setVisibility(View.INVISIBLE)
                        }.start()
            }
            if (OrderListManager.getInstance().isFavoritesEnabled() || OrderListManager.getInstance().isBlackListEnabled()) {
                animateVisibility(universalButtonTextView, false)
            }
            if (getRequirementsForRating(0).isEmpty()) {
                hidePhotoControls()
                ImageContentProvider.getInstance().clearSelectedImages()
            }
            val images = ImageContentProvider.getInstance().selectedImages
            if (images != null) {
                if (images.isNotEmpty()) {
                    showPhotoControls()
                } else {
                    hidePhotoControls()
                }
            } else {
                hidePhotoControls()
            }
        } else if ((value == 1) || (value == 2)) {
            setRatingDrawableSelected()
            if (lastChoiceType !in 1..2) {
                orderManager.clearPendingAddresses(true)
            }
            choicesEnabled = true
            choiceRecyclerView.smoothScrollToPosition(0)
            if (choiceRecyclerView.visibility != View.VISIBLE) {
                choiceRecyclerView.alpha = 0f
                choiceRecyclerView.visibility = View.VISIBLE
                choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
            }
            if (!OrderListManager.getInstance().isBlackListEnabled()) {
                animateVisibility(universalButtonTextView, false)
            } else {
                updateBlacklistButton()
                animateVisibility(universalButtonTextView, true)
            }
            showPhotoControls()
        } else if (value == 3) {
            setRatingDrawableSelected()
            if (lastChoiceType != 3) {
                orderManager.clearPendingAddresses(true)
            }
            choicesEnabled = true
            choiceRecyclerView.smoothScrollToPosition(0)
            if (choiceRecyclerView.visibility != View.VISIBLE) {
                choiceRecyclerView.alpha = 0f
                choiceRecyclerView.visibility = View.VISIBLE
                choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
            }
            if (OrderListManager.getInstance().isFavoritesEnabled() || OrderListManager.getInstance().isBlackListEnabled()) {
                animateVisibility(universalButtonTextView, false)
            }
            showPhotoControls()
            // Only rating 3 uses the overflow nudge, matching the right margin enabled for that
            // rating below.
            scrollChoiceListIfOverflow()
        } else if ((value == 4) || (value == 5)) {
            setRatingDrawableSelected()
            if (lastChoiceType < 4) {
                orderManager.clearPendingAddresses(true)
            }
            choicesEnabled = true
            choiceRecyclerView.smoothScrollToPosition(0)
            if (choiceRecyclerView.visibility != View.VISIBLE) {
                choiceRecyclerView.alpha = 0f
                choiceRecyclerView.visibility = View.VISIBLE
                choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
            }
            if (OrderListManager.getInstance().isFavoritesEnabled()) {
                updateFavoriteButton()
                animateVisibility(universalButtonTextView, true)
            }
            showPhotoControls()
        }
        // Requirement mode also saves the rating's requirements to OrderManager, replacing any
        // selections made for the previous rating.
        if (OrderManager.getInstance().isOrderRequired) {
            val requirements = getRequirementsForRating(value)
            choiceAdapter.items = buildRequirementItems(requirements)
            orderManager.setRequirements(requirements, true)
        } else {
            choiceAdapter.items = buildChoiceItems(getChoicesForRating(value))
        }
        lastChoiceType = ratingValue
        choiceAdapter.setRightMarginEnabled(value == 3)
        choiceAdapter.notifyDataSetChanged()
        // Passes the stored rating field, which the rating listener has already rounded up, not
        // the value parameter.
        OrderManager.getInstance().setCrewGroupId(rating)
    }

    /**
     * Tiled drawables give the filled-star look once a rating is chosen;
     * setRatingDrawableUnselected restores the empty look.
     */
    private fun setRatingDrawableSelected() {
        val context = context
        if (context != null) {
            orderRating.setProgressDrawableTiled(ContextCompat.getDrawable(context, R.drawable.selected_rating_bar))
        }
    }

    private fun setRatingDrawableUnselected() {
        val context = context
        if (context != null) {
            orderRating.setProgressDrawableTiled(ContextCompat.getDrawable(context, R.drawable.unselected_rating_bar))
        }
    }

    /**
     * A null list gives null. Each waypoint's seat id is used both as the label and as the key for
     * getChoiceIcon. An item is marked selected when OrderManager's order items contain that
     * waypoint.
     */
    private fun buildChoiceItems(choices: List<OrderWaypoint>?): List<FinishOrderChoiceAdapter.ChoiceItem>? {
        if (choices == null) return null
        val order = OrderManager.getInstance().getOrderItems(true)
        val items = ArrayList<FinishOrderChoiceAdapter.ChoiceItem>()
        for (choice: OrderWaypoint in choices) {
            val item = FinishOrderChoiceAdapter.ChoiceItem(getChoiceIcon(choice.getSeatId()), choice.getSeatId())
            item.selected = (order != null) && order.contains(choice)
            items.add(item)
        }
        return items
    }

    /**
     * A null list gives null. Selection comes from each requirement's isSelectedFeedback flag,
     * which the click handler toggles.
     */
    private fun buildRequirementItems(requirements: List<Requirement>?): List<FinishOrderChoiceAdapter.ChoiceItem>? {
        if (requirements == null) return null
        val items = ArrayList<FinishOrderChoiceAdapter.ChoiceItem>()
        for (requirement: Requirement in requirements) {
            val item = FinishOrderChoiceAdapter.ChoiceItem(Requirement.getImageForFeedback(requirement), requirement.getName())
            item.selected = requirement.isSelectedFeedback
            items.add(item)
        }
        return items
    }

    /**
     * Returns the provider paths missing from oldPhotos. Example: old [a] and current [a, b] give
     * [b]. A null or empty oldPhotos gives an empty result, so nothing is treated as new.
     */
    private fun getNewPhotos(oldPhotos: List<String>?): List<String> {
        val newPhotos: MutableList<String> = ArrayList<String>()
        val photos = ImageContentProvider.getInstance().selectedImages
        if ((oldPhotos != null) && !oldPhotos.isEmpty() && (photos != null) && !photos.isEmpty()) {
            for (photo: String in photos) {
                if (!photo.isEmpty() && !oldPhotos.contains(photo)) {
                    newPhotos.add(photo)
                }
            }
        }
        return newPhotos
    }

    /**
     * Uses the crew type recorded in the history details when present, otherwise the current crew
     * type. It then keeps the non-null sorted requirements flagged for this rating, and a null
     * list from RequirementsManager gives an empty list.
     */
    private fun getRequirementsForRating(value: Int): List<Requirement> {
        val type: CrewType?
        val crewHistoryDetails = if (historyItem != null) historyItem!!.historyItemDetails else null
        type = if (crewHistoryDetails != null) CrewManager.getInstance().getCrewTypeById(crewHistoryDetails.getCrewTypeId()) else CrewManager.getInstance().getCurrentCrewType()
        val allRequirements: List<Requirement?>? = RequirementsManager.getInstance().getSortedRequirements(type)
        if (allRequirements == null) {
            return ArrayList()
        }
        val requirements = ArrayList<Requirement>()
        val rating = Requirement.Rating.fromInteger(value)
        for (requirement: Requirement? in allRequirements) {
            if ((requirement != null) && requirement.isUseAttrForRating(rating)) {
                requirements.add(requirement)
            }
        }
        return requirements
    }

    /**
     * Maps the eight choice message string ids to their icons. Any other id gives 0.
     */
    private fun getChoiceIcon(stringRes: Int): Int {
        return when (stringRes) {
            R.string.finish_order_choice_0_good_msg -> R.drawable.ic_good_driving
            R.string.finish_order_choice_0_bad_msg -> R.drawable.ic_bad_driving
            R.string.finish_order_choice_1_good_msg -> R.drawable.ic_good_driver
            R.string.finish_order_choice_1_bad_msg -> R.drawable.ic_bad_driver
            R.string.finish_order_choice_2_good_msg -> R.drawable.ic_good_salon
            R.string.finish_order_choice_2_bad_msg -> R.drawable.ic_bad_salon
            R.string.finish_order_choice_3_good_msg -> R.drawable.ic_good_music
            R.string.finish_order_choice_3_bad_msg -> R.drawable.ic_bad_music
            else -> 0
        }
    }

    /**
     * Rating 3 gets all order items, 4–5 the read items and 0–2 the unmodifiable items. Any other
     * value, such as -1, gets an empty list.
     */
    private fun getChoicesForRating(value: Int): List<OrderWaypoint> {
        var trips: List<OrderWaypoint> = ArrayList<OrderWaypoint>()
        when (value) {
            3 -> trips = OrderManager.getInstance().getAllOrderItems()
            4, 5 -> trips = OrderManager.getInstance().getOrderItemsRead()
            0, 1, 2 -> trips = OrderManager.getInstance().getOrderItemsUnmodifiable()
        }
        return trips
    }

    /**
     * Reloads the photo pairs and passes the new photos to the adapter as disabled files. After
     * 500 ms it scrolls to the last pair of the list captured at call time, if that list had any.
     */
    fun refreshPhotos(oldPhotos: List<String>?) {
        val adapterData = filesAdapterData
        photosAdapter.setFiles(adapterData)
        photosAdapter.setDisabledFiles(getNewPhotos(oldPhotos))
        photosAdapter.notifyDataSetChanged()
        Handler(Looper.getMainLooper()).postDelayed({ ->
            if (adapterData.isNotEmpty()) {
                selectedPhotosRecycler.smoothScrollToPosition(adapterData.size - 1)
            }
        }, 500L)
    }

    /**
     * An empty comment restores the default title.
     */
    fun setCommentTitle(comment: String) {
        if (comment.isNotEmpty()) {
            commentLink.setTitle(comment)
        } else {
            commentLink.setTitle(R.string.order_comment_title)
        }
    }

    /**
     * Resets all fields, then rebuilds the views; setupChoiceList therefore runs with rating 0.
     * setRating(0f) notifies the rating listener when the bar held a non-zero value, which runs
     * onRatingSelected(0) after the fields above were reset. Images are cleared before
     * setupSelectedPhotos, so the new photo adapter starts empty.
     */
    fun resetState() {
        lastChoiceType = -1
        ratingValue = -1
        rating = 0
        feedbackWasSent = false
        choicesEnabled = false
        orderRating.setRating(0f)
        orderRatingComment.text = null
        photosAdapter.setFiles(null)
        listener = null
        setupCommentLink()
        setupUniversalButton()
        setupChoiceList()
        ImageContentProvider.getInstance().clearSelectedImages()
        setupSelectedPhotos()
    }

    companion object

    /**
     * Notified through updateCommentLink; isBlocked is true while no rating is set.
     */
    interface FeedbackListener {
        fun onSendAvailabilityChanged(isBlocked: Boolean)
    }
}
