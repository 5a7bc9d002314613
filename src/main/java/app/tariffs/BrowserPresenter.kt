/*
 * Loads a tariffs page for the selected virtual service into a TariffsWebView. The link from
 * CompanyInfo is treated as inline HTML when it contains tags, and as a URL otherwise. HTML is
 * wrapped in a page template when needed and paired with a client that sends tel, mail, call,
 * intent, market and http links out of the WebView. Injection runs in init, and onData must supply
 * the view before showContent is called, or the lateinit view throws.
 */
package app.tariffs

import app.analytics.Analytics
import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import app.events.VirtualServiceManager
import app.rx.schedulers.DebugLogger
import app.util.EmailSender
import app.util.StringUtils
import app.order.repository.CompanyInfo
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import javax.inject.Inject

class BrowserPresenter(private val context: Context) : TariffsView2 {
    private val htmlTemplate: String

    @Inject
    lateinit var vtmGroupProvider: VirtualServiceManager

    @Inject
    lateinit var taxiCompanyProvider: CompanyInfo

    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var loggingProvider: DebugLogger
    private val bodyTag: String
    private var listener: TariffsView2.TariffsListener? = null
    private lateinit var view: TariffsWebView
    /**
     * Content that already holds "<body>" is loaded as is after trimIndent. Anything else is
     * placed at the %s of htmlTemplate, so "<p>Taxi</p>" becomes a full page with a viewport meta
     * tag.
     */
    private fun wrapHtml(html: String): String {
        return if (html.contains(bodyTag)) html.trimIndent() else String.format(htmlTemplate, html.trimIndent())
    }

    private fun resolveUrl(): String? {
        return taxiCompanyProvider.getTariffsLink(vtmGroupProvider.selectedServiceOrNull)
    }

    private fun createChromeClient(): WebChromeClient {
        return WebChromeClient()
    }

    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A non-empty link is always reported as handled, even when no prefix below
                // matches, so the WebView never navigates to it itself. Null or empty links return
                // false and are left to the WebView.
                if (url != null && !url.isEmpty()) {
                    if (url.startsWith("tel:")) {
                        EmailSender.openTel(context, url)
                    } else if (url.startsWith("mailto")) {
                        EmailSender.openMail(context, url)
                    } else if (url.startsWith("callto:")) {
                        EmailSender.openCall(context, url, loggingProvider)
                    } else if (url.startsWith("intent") || url.startsWith("market")) {
                        EmailSender.openIntent(context, url, loggingProvider)
                    } else if (url.startsWith("http")) {
                        EmailSender.openHttp(context, url, loggingProvider)
                    }
                    return true
                }
                return false
            }
        }
    }

    /**
     * Reports the no-browser message as a string resource id through the listener's
     * onTariffSelected. With no listener set, nothing happens.
     */
    private fun onNoBrowser() {
        val listener = getListener()
        if (listener != null) {
            listener.onTariffSelected(R.string.activity_taxi_company_no_browser)
        }
    }

    override fun showContent() {
        val html = resolveUrl()
        if (html == null || html.isEmpty()) return
        if (StringUtils.hasHtmlTags(html)) {
            view.setWebClients(wrapHtml(html), createChromeClient(), createWebViewClient())
        } else {
            // Plain links are opened through the view, which receives onNoBrowser as its callback.
            view.openUrl(html) { onNoBrowser() }
        }
    }

    override fun getNavigator(): Analytics {
        return analyticsProvider
    }

    fun getListener(): TariffsView2.TariffsListener? {
        return listener
    }

    override fun onStart() {}
    override fun onStop() {}
    override fun setListener(listener: TariffsView2.TariffsListener?) {
        this.listener = listener
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance().injector.component().inject(this)
    }

    override fun onData(view: TariffsWebView) {
        this.view = view
    }

    /**
     * injectDependencies runs first so the lateinit providers are set before any other method can
     * reach them.
     */
    init {
        injectDependencies()
        htmlTemplate = """<!DOCTYPE html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    </head>
 <body>%s</body>
</html>"""
        bodyTag = "<body>"
    }
}
