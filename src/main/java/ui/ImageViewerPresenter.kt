/*
 * Runs a grid image picker: it loads image paths from ImageContentProvider off the main thread,
 * builds an ImageSelectionAdapter sized to the screen width and hands it to the view. Tapping a
 * cell loads a full-screen bitmap preview through Glide, and selection changes update the title,
 * back button and action button through the listener. The selection lives in two places: the
 * adapter's list is refilled from contentProvider.selectedImages whenever the grid is built, and
 * written back to it on confirm. onViewCreated must run before any method that touches view, and a
 * granted storage permission is what starts the image load.
 */
package ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build

import java.io.File
import java.util.ArrayList

import javax.inject.Inject

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

import base.BaseRecyclerAdapter

import media.ImageContentProvider
import order_map.ThemeColor
import app.util.DisplayUtils
import gallery.ImageSelectionAdapter
import app.analytics.Analytics
import app.rx.schedulers.DebugLogger

/**
 * The presenter fills its injected fields from the application component during construction, so
 * they are ready before any callback runs.
 */
class ImageViewerPresenter(private val context: Context) : ImageViewerContract {

    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var loggingProvider: DebugLogger

    @Inject
    lateinit var contentProvider: ImageContentProvider

    /**
     * Lateinit and set only by onViewCreated; any view call made before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: ImageViewerView
    /**
     * Stays null until the first successful load, and a new adapter replaces it on every load.
     */
    var adapter: ImageSelectionAdapter? = null
        private set
    /**
     * Holds the permission and load subscriptions; clear() cancels them but keeps the container
     * usable for later subscriptions.
     */
    private val disposables = CompositeDisposable()
    private var listener: ImageViewerContract.Listener? = null
    /**
     * A non-empty value is treated as a file path that is previewed as soon as the images load.
     */
    private var query: String? = null

    init {
        injectDependencies()
    }

    override fun onViewCreated(view: ImageViewerView) {
        this.view = view
    }

    /**
     * Cancels pending loads so their callbacks do not reach a destroyed view, then frees Glide's
     * in-memory bitmap cache.
     */
    override fun onViewDestroyed() {
        disposables.clear()
        Glide.get(context).clearMemory()
    }

    override fun onStart() {
        if (hasSelectedImages()) {
            updateSelectionTitle()
        } else {
            showDefaultTitle()
        }
    }

    override fun createActionAction(): TopBarView.ActionClickListener {
        return TopBarView.ActionClickListener {
            confirmSelection()
        }
    }

    /**
     * While the runtime permission is missing, this only tells the listener and loads nothing;
     * loading starts later from onPermissionProcessSuccess once requestPermission gets a grant.
     */
    override fun onEmptyListActionClicked() {
        if (needsStoragePermission()) {
            listener?.onAttach()
        } else {
            loadImages()
        }
    }

    /**
     * The selection is cleared in both the adapter and the provider, so a later rebuild of the
     * grid restores nothing.
     */
    override fun onClearSelectionClicked() {
        adapter?.let {
            it.setSelectionEnabled(true)
            it.selectedImages.clear()
            it.notifyDataSetChanged()
        }
        view.setActionButtonVisible(false)
        contentProvider.selectedImages.clear()
        showDefaultTitle()
        listener?.updateBackButton(ThemeColor.WHITE)
    }

    override fun onPreviewClicked() {}

    override fun onPreviewClosed() {
        // Passing null takes down the single image shown by loadPreview.
        view.showSingleImage(null)
        view.setActionButtonVisible(adapter?.selectedImages?.isNotEmpty() ?: false)
        if (hasSelectedImages()) updateSelectionTitle() else listener?.showTitle(context.getString(R.string.image_viewer_title))
    }

    override fun requestPermission(activity: AppCompatActivity) {
        // The request is subscribed on the io scheduler, and its result is observed on the main
        // thread because both callbacks call into view.
        disposables.add(
            requestReadPermission(activity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer { permission -> onPermissionProcessSuccess(permission) },
                    Consumer { error -> onPermissionProcessFailure(error) }
                )
        )
    }

    override fun onBackClicked(): Boolean {
        // Returns true while a preview is shown, and false when the grid is visible.
        return view.isSingleImageShown()
    }

    override fun setListener(listener: ImageViewerContract.Listener) {
        this.listener = listener
    }

    override fun setQuery(query: String?) {
        this.query = query
    }

    override fun isPhotoPreviewMode(): Boolean {
        // A null or empty query both count as not previewing.
        return query != null && query!!.isNotEmpty()
    }

    override fun hasSelectedImages(): Boolean {
        // False when there is no adapter yet, otherwise whether its selection list has at least
        // one entry.
        return if (adapter?.selectedImages != null) adapter?.selectedImages?.size!! > 0 else false
    }

    override fun getAnalytics(): Analytics {
        return analyticsProvider
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance().injector.component.inject(this)
    }

    private fun confirmSelection() {
        // Hands the adapter's own list to the provider, or null when no adapter exists, before the
        // listener closes the screen.
        contentProvider.selectedImages = adapter?.selectedImages
        listener?.onClose()
    }

    private fun loadImages() {
        disposables.add(
            contentProvider.loadImages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer { images -> onImagesLoadSuccess(images) },
                    Consumer { error -> onImagesLoadFailure(error) }
                )
        )
    }

    private fun onImagesLoadSuccess(images: ArrayList<String>) {
        view.hideError()
        // An empty result shows the empty-list state, but an adapter is still built and shown
        // below.
        view.setEmptyListVisible(images.isEmpty())
        // With a preview query, the preview loads alongside the grid, the action button is hidden
        // and the title becomes the shortened file name.
        if (query != null && query!!.isNotEmpty()) {
            loadPreview(query!!)
            view.setActionButtonVisible(false)
            listener?.showTitle(formatTitle(query!!))
        }
        val adapter = createAdapter(images)
        view.showImages(adapter, getSpanCount())
    }

    private fun createAdapter(images: ArrayList<String>): ImageSelectionAdapter {
        val adapter = ImageSelectionAdapter(context).apply {
            setItemSize(getItemWidth(getSpanCount()))
            setImages(images)
            setOnItemClickListener(createItemClickListener())
            setSelectionEnabled(true)
            setSelectionListener(createSelectionListener())
        }
        this.adapter = adapter
        // Restore a selection made earlier
        if (contentProvider.selectedImages != null && contentProvider.selectedImages.isNotEmpty()) {
            adapter.selectedImages.clear()
            adapter.selectedImages.addAll(contentProvider.selectedImages)
            adapter.setSelectionEnabled(true)
            view.setActionButtonVisible(query.isNullOrEmpty())
            if (query.isNullOrEmpty()) {
                listener?.updateBackButton(ThemeColor.CLEAR)
            } else {
                listener?.updateBackButton(ThemeColor.WHITE)
            }
        }
        return adapter
    }

    private fun createItemClickListener(): BaseRecyclerAdapter.PositionCallback {
        return BaseRecyclerAdapter.PositionCallback {
            adapter?.let { adapter ->
                if (it < adapter.images.size) {
                    adapter.images[it]?.takeIf { it.isNotEmpty() }?.let { selectedPath ->
                        loadPreview(selectedPath)
                        view.setActionButtonVisible(false)
                        listener?.showTitle(formatTitle(selectedPath))
                    }
                }
            }
        }
    }

    private fun createSelectionListener(): ImageSelectionAdapter.SelectionListener {
        return object : ImageSelectionAdapter.SelectionListener {
            override fun onSelectionChanged(position: Int) {
                // Toggles the cell and then rebinds only that position with a false payload, so
                // the rest of the grid is not redrawn.
                adapter!!.toggleSelection(position)
                adapter!!.notifyItemChanged(position, false)
                updateSelectionTitle()
                view.setActionButtonVisible(hasSelectedImages())
            }
        }
    }

    private fun loadPreview(path: String) {
        val imageHeight = DisplayUtils.getScreenHeight()
        val imageWidth = DisplayUtils.getScreenWidth()

        // The bitmap is decoded at screen size. DiskCacheStrategy.ALL keeps both the source and
        // the resized result on disk, and R.drawable.ic_photo_load_error is used when decoding
        // fails.
        Glide.with(context)
            .asBitmap()
            .load(Uri.fromFile(File(path)))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .error(R.drawable.ic_photo_load_error)
            .apply(RequestOptions().override(imageWidth, imageHeight))
            .into(object : CustomTarget<Bitmap>() {
                // Nothing is released here, so the bitmap handed to showSingleImage stays with the
                // view.
                override fun onLoadCleared(drawable: Drawable?) {}

                override fun onResourceReady(resource: Bitmap, p: Transition<in Bitmap>?) {
                    view.showSingleImage(resource)
                }
            })
    }

    private fun getSpanCount(): Int {
        val width = getAvailableWidth()
        // The column count is how many start-size cells fit across, for example 1000 px available
        // width and a 300 px start size give 3 columns. A non-positive width falls back to 2.
        return if (width > 0) {
            width / context.resources.getDimension(R.dimen.image_viewer_image_start_size).toInt()
        } else {
            2
        }
    }

    private fun getItemWidth(itemsInLine: Int): Int {
        val width = getAvailableWidth()
        return if (width > 0) {
            // The cell width splits the width evenly across the columns, for example 1000 / 3 =
            // 333 px, so the cells fill the row.
            width / itemsInLine
        } else {
            context.resources.getDimension(R.dimen.image_viewer_image_start_size).toInt()
        }
    }

    private fun getAvailableWidth(): Int {
        val margin = context.resources.getDimension(R.dimen.octa_1_margin).toInt()
        // Subtracts one margin per side, for example 1080 - 2 * 40 = 1000 px.
        return DisplayUtils.getScreenWidth() - margin * 2
    }

    // Takes the file name from a path and shortens long names to "start...end"
    private fun formatTitle(text: String): String {
        var title = text
        if (text.isNotEmpty()) {
            val index = text.lastIndexOf("/")
            // A text without a slash is returned unchanged.
            if (index > -1) {
                title = text.substring(index + 1).trim()
                // For example, "/photos/holiday_at_the_lake_shore_final.jpg" has a 35-character
                // name, which becomes "holiday_at..._final.jpg".
                if (title.length > 25) {
                    title = title.substring(0, 10).trim() + "..." +
                        title.substring(title.length - 10).trim()
                }
            }
        }
        return title
    }

    private fun onImagesLoadFailure(throwable: Throwable) {
        loggingProvider.logException(throwable)
        view.showError(context.resources.getString(R.string.image_viewer_images_load_error_msg))
    }

    private fun requestReadPermission(activity: AppCompatActivity): Maybe<Permission> {
        // The runtime permission name depends on API level: READ_MEDIA_IMAGES from TIRAMISU on,
        // READ_EXTERNAL_STORAGE below it. requestEach emits one result per permission, a denial
        // message is shown as each result passes, and lastElement reduces the stream to a Maybe of
        // the final result.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            RxPermissions(activity)
                .requestEach("android.permission.READ_MEDIA_IMAGES")
                .doOnNext(Consumer {
                    if (it.name == "android.permission.READ_MEDIA_IMAGES") {
                        showPermissionDeniedMessage(it)
                    }
                })
                .lastElement()
        } else {
            RxPermissions(activity)
                .requestEach("android.permission.READ_EXTERNAL_STORAGE")
                .doOnNext(Consumer {
                    if (it.name == "android.permission.READ_EXTERNAL_STORAGE") {
                        showPermissionDeniedMessage(it)
                    }
                })
                .lastElement()
        }
    }

    private fun onPermissionProcessSuccess(event: Permission) {
        // Only a granted result for the permission matching this API level starts the load; a
        // denial only leaves the message shown in requestReadPermission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (event.name == "android.permission.READ_EXTERNAL_STORAGE" && event.granted) {
                loadImages()
            }
        } else {
            if (event.name == "android.permission.READ_MEDIA_IMAGES" && event.granted) {
                loadImages()
            }
        }
    }

    private fun onPermissionProcessFailure(throwable: Throwable) {
        loggingProvider.logException(throwable)
        view.showError(context.resources.getString(R.string.image_viewer_permission_error_msg))
    }

    private fun showPermissionDeniedMessage(event: Permission) {
        if (!event.granted) {
            var msg: String
            // The rationale flag picks the message. When it is true the user denied but may be
            // asked again; otherwise the "rejected" text is shown.
            if (event.shouldShowRequestPermissionRationale) {
                msg = context.getString(R.string.image_viewer_permission_forbidden_msg)
            } else {
                msg = context.getString(R.string.image_viewer_permission_rejected_msg)
            }
            view.showError(msg)
        }
    }

    private fun updateSelectionTitle() {
        // Uses adapter!!, so it throws before any grid exists; onStart calls it only after
        // hasSelectedImages returned true.
        val selectedCount = adapter!!.selectedImages.size.coerceAtLeast(0)
        val titleFormat = context.getString(R.string.image_viewer_selection_count)
        listener?.showTitle(String.format(titleFormat, selectedCount))
        // With no selection, the count title just set is replaced by the default title.
        if (selectedCount <= 0) {
            showDefaultTitle()
            listener?.updateBackButton(ThemeColor.WHITE)
        } else {
            listener?.updateBackButton(ThemeColor.CLEAR)
        }
    }

    private fun needsStoragePermission(): Boolean {
        // Below M there are no runtime permissions, so false is returned. A result other than 0,
        // PackageManager.PERMISSION_GRANTED, means the permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(
                context,
                "android.permission.READ_EXTERNAL_STORAGE"
            ) != 0
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(
                context,
                "android.permission.READ_MEDIA_IMAGES"
            ) != 0
        }
        return false
    }

    /**
     * Does nothing when no listener is set.
     */
    private fun showDefaultTitle() {
        listener?.let { listener ->
            listener.showTitle(context.getString(R.string.image_viewer_title))
        }
    }

    companion object
}
