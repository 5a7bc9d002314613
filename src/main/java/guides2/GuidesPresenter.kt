/*
 * Acts as the presenter for a guides screen: it holds a mode, an optional screen host and a
 * GuideScreen view, and feeds that view through the pageSource object built on the injected
 * WebContentHelper. Dependencies are injected while the object is being constructed, and onData
 * must supply the view before dismiss or setOnTryAgain touch it. Images load through Glide. When
 * the enabled flag is on and the helper reports a bundled asset for the URL, the asset is used.
 * Otherwise the network URL is tried, with a fallback to the asset. Opening, closing and scrolling
 * to the end are reported through the analytics provider.
 */
package guides2

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.analytics.Analytics
import app.analytics.ActivityNames
import app.rx.schedulers.DebugLogger
import app.util.DisplayUtils
import app.webview.WebContentHelper
import com.bumptech.glide.Glide
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class GuidesPresenter(private val context: Context) : GuidesView {
    /**
     * Starts as UNKNOWN; refresh only checks for AUTO, so UNKNOWN and any other mode are logged as
     * a manual open.
     */
    private var mode: GuidesView.GuidesMode = GuidesView.GuidesMode.UNKNOWN

    override fun getMode(): GuidesView.GuidesMode = mode

    override fun setMode(guideMode: GuidesView.GuidesMode) {
        mode = guideMode
    }

    /**
     * Set only by onData; dismiss reads it, and reading it before onData throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: GuideScreen
    private var listener: GuidesView.ScreenHost? = null
    /**
     * Both sizes are computed once per presenter and passed to override() on every Glide request,
     * so decoded images are bounded by these values.
     */
    private val imageWidth = DisplayUtils.getScreenHeight()
    private val imageHeight = DisplayUtils.getScreenHeight()
    lateinit var guidesProvider: WebContentHelper
    lateinit var analyticsProvider: Analytics
    lateinit var loggingProvider: DebugLogger
    /**
     * Gates the bundled-asset branch of loadImage: false at construction, set by setLoadingVisible
     * and reset by onStop.
     */
    private var enabled = false

    /**
     * Runs during construction, before pageSource is created and before any method reads the
     * lateinit providers.
     */
    init {
        injectDependencies()
    }

    /**
     * Handed to the view in dismiss; page text and the description come straight from the injected
     * helper.
     */
    private val pageSource = object : GuideScreen.GuideContent {
        override fun getStringById(id: Int): String? {
            return guidesProvider.getPageByIndex(id)
        }

        override fun getDescription(): String? {
            return guidesProvider.currentUrl
        }

        override fun loadImage(url: String, imageView: ImageView, progress: ProgressBar, showProgress: Boolean) {
            try {
                // Takes the asset branch only when the flag is on and an asset exists for the
                // URL's cache key; the key is computed again for the load below.
                if (enabled && guidesProvider.hasAsset(guidesProvider.buildCacheKey(url), context.assets)) {
                    // Bundled assets skip both disk and memory caches, and the progress bar is
                    // hidden only when showProgress is true.
                    Glide.with(context)
                            .load(Uri.parse(guidesProvider.getAssetUrl(guidesProvider.buildCacheKey(url))))
                            .listener(createImageListenerFor(showProgress, progress))
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(ColorDrawable(ContextCompat.getColor(context, R.color.black)))
                            .skipMemoryCache(true)
                            .override(imageWidth, imageHeight)
                            .into(imageView)
                } else {
                    // The network load caches the original data on disk. If it fails, the error
                    // request loads the asset URI from buildAssetUri. Both requests hide the
                    // progress bar whether they succeed or fail.
                    Glide.with(context)
                            .load(url)
                            .error(Glide.with(context)
                                    .load(buildAssetUri(url))
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .listener(createProgressListenerFor(progress)))
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .listener(createProgressListenerFor(progress))
                            .placeholder(ColorDrawable(ContextCompat.getColor(context, R.color.black)))
                            .skipMemoryCache(true)
                            .override(imageWidth, imageHeight)
                            .into(imageView)
                }
            } catch (e: IllegalArgumentException) {
                // Only IllegalArgumentException is caught and logged; the image view is left
                // untouched and other exceptions propagate to the caller.
                loggingProvider.logException(e)
            }
        }
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance().injector.component.inject(this)
    }

    // ------- Glide listeners --------
    private fun createImageListenerFor(showProgress: Boolean, progressBar: ProgressBar): RequestListener<Drawable> {
        return ImageVisibilityListener(showProgress, progressBar)
    }

    /**
     * Returning false from both callbacks lets Glide go on to update the target itself; this
     * listener only changes progress visibility.
     */
    private class ImageVisibilityListener internal constructor(private val showProgress: Boolean, private val progressBar: ProgressBar) : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            if (showProgress) {
                progressBar.visibility = View.GONE
            }
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            if (showProgress) {
                progressBar.visibility = View.GONE
            }
            return false
        }
    }

    private fun createProgressListenerFor(progressBar: ProgressBar): RequestListener<Drawable> {
        return ProgressHideListener(progressBar)
    }

    /**
     * Unlike ImageVisibilityListener, it hides the bar unconditionally, so every network and
     * fallback load ends with the bar gone.
     */
    private class ProgressHideListener internal constructor(private val progressBar: ProgressBar) : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            progressBar.visibility = View.GONE
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            progressBar.visibility = View.GONE
            return false
        }
    }

    // ----- public api ------
    override fun setScreenHost(screenHost: GuidesView.ScreenHost?) {
        listener = screenHost
    }

    override fun getScreenHost(): GuidesView.ScreenHost? {
        return listener
    }

    override fun onData(view: GuideScreen) {
        this.view = view
    }

    /**
     * Only clears the helper's cache; no view state changes here.
     */
    override fun hideProgress() {
        guidesProvider.clearCache()
    }

    fun isLoadingEnabled(): Boolean {
        return enabled
    }

    override fun onStart() {}

    /**
     * Loading from the bundled assets stops with the screen; the activity turns it on again.
     */
    override fun onStop() {
        enabled = false
    }

    override fun setLoadingVisible(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun refresh() {
        // For example, mode AUTO logs on_guides_auto_open, while MANUAL or UNKNOWN logs
        // on_guides_manually_open; the bundle is always empty.
        val eventName = if (mode == GuidesView.GuidesMode.AUTO) "on_guides_auto_open" else "on_guides_manually_open"
        analyticsProvider.logCustomEvent(eventName, Bundle())
    }

    override fun showScreen(activity: AppCompatActivity, clazz: Class<*>) {
        analyticsProvider.trackScreen(activity, ActivityNames.guidesActivity, clazz, Bundle())
    }

    override fun dismiss() {
        // With no host set, the guide is not shown and no dismiss button is wired; the close
        // action and its analytics event run only when the button is pressed.
        listener?.run {
            view.showGuide(pageSource, fragment, guidesProvider.pages.size)
            view.setDismissButton {
                getScreenHost()?.onClose()
                analyticsProvider.logCustomEvent("on_guides_closed", Bundle())
            }
        }
        // Set even without a host, so the view must already be initialized.
        view.setOnTryAgain { analyticsProvider.logCustomEvent("on_guides_scroll_to_end", Bundle()) }
    }

    /**
     * Builds the fallback URI in three steps: prepareUrl on the path, then the cache key, then the
     * asset URL. It uses the helper singleton rather than the injected guidesProvider.
     */
    private fun buildAssetUri(path: String): Uri {
        return Uri.parse(WebContentHelper.getInstance()
                .getAssetUrl(WebContentHelper.getInstance().buildCacheKey(WebContentHelper.getInstance().prepareUrl(path))))
    }

}
