/*
 * Draws the image viewer. It has a grid of images fed by an adapter from outside, a zoomable
 * single-image overlay, an empty-list message, snackbar errors and a select action in the top bar.
 * `setupTopBar` must run before `setActionButtonVisible`, because it assigns `selectImageView` and
 * then hides that action itself. `showSingleImage` both animates the overlay and records its state
 * in `singleImageShown`, which `isSingleImageShown` reports.
 */
package ru.zenrenix.taxophone.ui.media_viewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.Callback
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import gallery.ImageSelectionAdapter
import ui.ImageViewerView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2
import ru.zenrenix.taxophone.view.view.TouchImageView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import order_map.ThemeColor
import ui.widgets.OverScrollView

class MediaViewerView(context: Context) : OverScrollView(context), ImageViewerView {

    @BindView(R.id.recycler)
    lateinit var recycler: RecyclerView

    @BindView(R.id.emptyListTextView)
    lateinit var emptyListTextView: TextView

    @BindView(R.id.singleImageContainer)
    lateinit var singleImageContainer: FrameLayout

    @BindView(R.id.singleImageView)
    lateinit var singleImageView: TouchImageView

    @BindView(R.id.rootLayout)
    lateinit var rootLayout: ConstraintLayout

    private var snackbar: Snackbar? = null
    /**
     * Applied as the zoom ceiling each time `showSingleImage` runs, whether an image is shown or
     * cleared.
     */
    private val maxZoom = 5.0f

    private var singleImageShown = false

    /**
     * Assigned only in `setupTopBar`; touching it earlier throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var selectImageView: ImageView

    init {
        init()
    }

    override fun onReadyToShow() = Unit

    private fun init() {
        // Inflated without attaching, then added, so the layout's root becomes a single child of
        // this view.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_media_viewer_view, this, false))
        ButterKnife.bind(this)
    }

    override fun setupTopBar(topBarView: TopBarView, listener: Callback?, actionClickListener: TopBarView.ActionClickListener?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.context.getString(R.string.image_viewer_title))
        topBarView.applyTitleStyle()
        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)
        // A null listener makes top bar clicks do nothing.
        topBarView.setClickListener { listener?.call() }
        topBarView.setActionButton(actionIcon, actionClickListener)
        topBarView.setBackButtonFlags(true, false)
        selectImageView = topBarView.actionImageView
        topBarView.onReadyToShow()
        // The action stays hidden and inert until someone enables it.
        setActionButtonVisible(false)
    }

    override fun showSingleImage(bitmap: Bitmap?) {
        // A null bitmap hides the overlay and clears the image. A non-null one resets the zoom
        // first, so an earlier zoom does not carry over to the new picture.
        val isVisible = bitmap != null

        if (isVisible) {
            singleImageView.resetZoom()
            singleImageView.setMaxZoom(maxZoom)
            singleImageView.setImageBitmap(bitmap)
        } else {
            singleImageView.setMaxZoom(maxZoom)
            singleImageView.setImageDrawable(null)
        }

        // Container and image are animated with the same flag, so they appear and disappear
        // together.
        AnimationUtils2.animateVisibility(singleImageContainer, isVisible, null)
        AnimationUtils2.animateVisibility(singleImageView, isVisible, null)

        singleImageShown = isVisible
    }

    override fun showError(text: String) {
        // Only one snackbar is kept: a visible one is dismissed before the reference is replaced.
        if (snackbar?.isShown == true) snackbar?.dismiss()
        snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT).apply {
            // The action dismisses whatever snackbar is currently stored, which is the one just
            // created.
            setAction(R.string.app_error_dialog_btn) { dismissSnackbar(this@MediaViewerView, it) }
            show()
        }
    }

    override fun hideError() {
        // Does nothing when no snackbar was ever created.
        snackbar?.dismiss()
    }

    override fun isSingleImageShown() = singleImageShown

    override fun setEmptyListVisible(visible: Boolean) {
        if (visible) {
            emptyListTextView.text = context.getText(R.string.image_viewer_empty_list_msg)
            emptyListTextView.visibility = View.VISIBLE
        } else {
            // The text is cleared as well as hidden, so stale text cannot reappear.
            emptyListTextView.text = null
            emptyListTextView.visibility = View.GONE
        }
    }

    override fun showImages(adapter: ImageSelectionAdapter, columnCount: Int) {
        // `SDK_INT` must exceed R, so API 30 gets `OVER_SCROLL_NEVER` and API 31 or later gets
        // `OVER_SCROLL_ALWAYS`.
        recycler.overScrollMode = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            View.OVER_SCROLL_ALWAYS
        } else {
            View.OVER_SCROLL_NEVER
        }

        // A fresh grid manager is created on every call; a `columnCount` of 3 lays the images out
        // three per row.
        recycler.layoutManager = GridLayoutManager(context, columnCount)
        recycler.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    override fun setActionButtonVisible(visible: Boolean) {
        selectImageView.apply {
            // Alpha hides the icon while it keeps its place in the bar; the flags below stop it
            // from taking clicks or focus.
            alpha = if (visible) 1.0f else 0.0f
            isEnabled = visible
            isClickable = visible
            isFocusable = visible
        }
    }

    private fun dismissSnackbar(container: MediaViewerView, view: View) = container.snackbar!!.dismiss()

    /**
     * A new state list is built on every access, combining the done icon with the two color
     * resources.
     */
    private val actionIcon: Drawable
        get() = BitmapUtils.createStateListFromResources(
            R.drawable.ic_select_photo_done,
            R.color.back_button_color,
            R.color.order_history_text_color
        )
}
