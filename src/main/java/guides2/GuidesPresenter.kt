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
import o1.e_2
import p1.h_2
import x0.a_2
import z0.j_2
import z0.q_2

class GuidesPresenter(private val context: Context) : GuidesView {
    override var mode: GuidesView.GuidesMode = GuidesView.GuidesMode.UNKNOWN

    private lateinit var view: GuideScreen
    private var listener: GuidesView.ScreenHost? = null
    /**
     * Both dimensions take the screen height, so the requested image size is a square whose side
     * is the screen height.
     */
    private val imageWidth = DisplayUtils.getScreenHeight()
    private val imageHeight = DisplayUtils.getScreenHeight()
    lateinit var guidesProvider: WebContentHelper
    lateinit var analyticsProvider: Analytics
    lateinit var loggingProvider: DebugLogger
    private var enabled = false

    /**
     * Runs during construction, so the lateinit providers are filled before any page is loaded;
     * the page source below reads them.
     */
    init {
        injectDependencies()
    }

    private val pageSource = object : GuideScreen.GuidesContent {
        override fun getStringById(id: Int): String? {
            return guidesProvider.getPageByIndex(id)
        }

        override fun getDescription(): String? {
            return guidesProvider.currentUrl()
        }

        override fun loadImage(url: String, imageView: ImageView, progress: ProgressBar, showProgress: Boolean) {
            try {
                // The bundled asset is used only when loading is enabled and an asset exists for
                // the URL's cache key; any other case goes to the network.
                if (enabled && guidesProvider.hasAsset(guidesProvider.buildCacheKey(url), context.assets)) {
                    Glide.with(context)
                            .r(Uri.parse(guidesProvider.getAssetUrl(guidesProvider.buildCacheKey(url))))
                            .I0(createImageListenerFor(showProgress, progress))
                            .h(j_2.b)
                            .b0(ColorDrawable(ContextCompat.getColor(context, R.color.black)))
                            .k0(true)
                            .Z(imageWidth, imageHeight)
                            .G0(imageView)
                } else {
                    // Network load of the URL, with the asset built from the same URL given as the
                    // fallback request.
                    Glide.with(context)
                            .u(url)
                            .y0(Glide.with(context)
                                    .r(buildAssetUri(url))
                                    .h(j_2.b)
                                    .I0(createProgressListenerFor(progress)))
                            .h(j_2.c)
                            .I0(createProgressListenerFor(progress))
                            .b0(ColorDrawable(ContextCompat.getColor(context, R.color.black)))
                            .k0(true)
                            .Z(imageWidth, imageHeight)
                            .G0(imageView)
                }
            } catch (e: IllegalArgumentException) {
                loggingProvider.logException(e)
            }
        }
    }

    override fun injectDependencies() {
        TaxophoneApplication.getInstance().getInjector().getComponent().inject(this)
    }

    // ------- Glide listeners --------
    private fun createImageListenerFor(showProgress: Boolean, progressBar: ProgressBar): e_2<Drawable> {
        return ImageVisibilityListener(showProgress, progressBar)
    }

    /**
     * Hides the progress bar on both failure and success, but only when the caller asked for
     * progress to be shown.
     */
    private class ImageVisibilityListener internal constructor(private val showProgress: Boolean, private val progressBar: ProgressBar) : e_2<Drawable> {
        override fun b(e: q_2?, model: Any, target: h_2<Drawable>, isFirstResource: Boolean): Boolean {
            if (showProgress) {
                progressBar.visibility = View.GONE
            }
            // Returning false lets the request continue its normal handling of the result.
            return false
        }

        override fun a(resource: Drawable?, model: Any, target: h_2<Drawable>, dataSource: a_2, isFirstResource: Boolean): Boolean {
            if (showProgress) {
                progressBar.visibility = View.GONE
            }
            return false
        }
    }

    private fun createProgressListenerFor(progressBar: ProgressBar): e_2<Drawable> {
        return ProgressHideListener(progressBar)
    }

    /**
     * Hides the progress bar unconditionally on both failure and success; used for the network
     * request and its fallback.
     */
    private class ProgressHideListener internal constructor(private val progressBar: ProgressBar) : e_2<Drawable> {
        override fun b(e: q_2?, model: Any, target: h_2<Drawable>, isFirstResource: Boolean): Boolean {
            progressBar.visibility = View.GONE
            return false
        }

        override fun a(resource: Drawable?, model: Any, target: h_2<Drawable>, dataSource: a_2, isFirstResource: Boolean): Boolean {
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

    override fun setData(view: GuideScreen) {
        this.view = view
    }

    /**
     * Clears the guides provider's cache; it does not touch any progress view.
     */
    override fun hideProgress() {
        guidesProvider.clearCache()
    }

    override fun isLoadingEnabled(): Boolean {
        return enabled
    }

    override fun start() {}

    override fun setLoadingEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun refresh() {
        // Any mode other than AUTO, UNKNOWN included, is logged as a manual open.
        val eventName = if (mode == GuidesView.GuidesMode.AUTO) "on_guides_auto_open" else "on_guides_manually_open"
        analyticsProvider.logCustomEvent(eventName, Bundle())
    }

    override fun showScreen(activity: AppCompatActivity, clazz: Class<Any>) {
        analyticsProvider.trackScreen(activity, ActivityNames.guidesActivity, clazz, Bundle())
    }

    /**
     * setData must be called first, because view is lateinit and is read here even when no screen
     * host is set.
     */
    override fun dismiss() {
        // The guide is shown and the close button wired only while a screen host is set.
        listener?.run {
            view.showGuide(pageSource, fragment, guidesProvider.pages().size)
            view.setDismissButton {
                // The host is read again when the button is pressed, so a host cleared after
                // showing gets no onClose.
                getScreenHost()?.onClose()
                analyticsProvider.logCustomEvent("on_guides_closed", Bundle())
            }
        }
        view.setOnTryAgain { analyticsProvider.logCustomEvent("on_guides_scroll_to_end", Bundle()) }
    }

    /**
     * Uses the shared WebContentHelper instance rather than the injected provider, and prepares
     * the path before building its cache key.
     */
    private fun buildAssetUri(path: String): Uri {
        return Uri.parse(WebContentHelper.getInstance()
                .getAssetUrl(WebContentHelper.getInstance().buildCacheKey(WebContentHelper.getInstance().prepareUrl(path))))
    }

}
