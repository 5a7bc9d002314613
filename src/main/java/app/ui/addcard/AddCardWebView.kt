/*
 * Hosts a WebView inside an over-scrolling container. When onReadyToShow runs, the WebView either
 * loads a remote page from urlString or renders an HTML fragment from dataString. The inner client
 * decides what happens when a link is tapped. In fragment mode it hands web, mail, phone and
 * app-intent links to other apps and never navigates. In URL mode it lets the WebView follow
 * links, except for one custom payment scheme. SSL errors of the untrusted kind are let through
 * only when the leaf certificate names the page host and verifies against a trust store holding a
 * single embedded certificate; page-finished and load-error events go to the optional
 * PageListener.
 */
package app.ui.addcard

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URISyntaxException
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import app.rx.schedulers.DebugLogger
import app.util.PhoneUtils
import ui.widgets.OverScrollView

import ru.zenrenix.taxophone.R

class AddCardWebView(context: Context) : OverScrollView(context) {

    companion object

    /**
     * Callbacks for the hosting screen, set through listener and invoked from the client's
     * onPageFinished and onReceivedError.
     */
    interface PageListener {

        fun onPageLoaded()

        fun onLoadError()
    }

    /**
     * Remote page address; when non-null it takes precedence over dataString in onReadyToShow, so
     * it must be set before that call.
     */
    var urlString: String? = null
    /**
     * HTML fragment shown when urlString is null; being non-null also switches handleUrl into the
     * mode that consumes every link.
     */
    var dataString: String? = null

    var listener: PageListener? = null

    /**
     * Id-to-child cache filled lazily by findViewCached; only successful lookups are stored, so a
     * missing id is searched again on each call.
     */
    private val views = LinkedHashMap<Int, View>()

    /**
     * Asks Google Play services to update the security provider used for TLS, and runs from
     * initView before the layout is inflated. Both Play services failures are logged and
     * swallowed, leaving the current provider in place.
     */
    private fun installProviderIfNeeded() {
        try {
            context?.let {
                ProviderInstaller.installIfNeeded(it)
            }
        } catch (e: GooglePlayServicesRepairableException) {
            DebugLogger.getInstance().logException(e)
        } catch (e: GooglePlayServicesNotAvailableException) {
            DebugLogger.getInstance().logException(e)
        }
    }

    /**
     * Expects only the Base64 body of a certificate, with markers and line breaks already removed;
     * a decoding failure from Base64.decode is not caught here.
     */
    private fun createTrustManagerFactory(embeddedPem: String): TrustManagerFactory {
        val embeddedCertInputStream: InputStream =
            ByteArrayInputStream(Base64.decode(embeddedPem, Base64.NO_WRAP))
        return buildTrustManagerFactory(embeddedCertInputStream)
    }

    /**
     * Parses one X.509 certificate, closing the stream through use. It stores that certificate as
     * the only entry of a fresh in-memory key store under the alias "ca" and initializes the
     * default trust-manager algorithm from that store. The resulting managers treat that single
     * certificate as their only trust anchor.
     */
    private fun buildTrustManagerFactory(embeddedCertBaseInput: InputStream): TrustManagerFactory {
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val embeddedCert = embeddedCertBaseInput.use { embeddedCertInput ->
            certificateFactory.generateCertificate(embeddedCertInput)
        }
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with a null stream and a null password creates an empty store; entries cannot be
        // set on a store that was never loaded.
        keyStore.load(null, null)
        keyStore.setCertificateEntry("ca", embeddedCert)
        val trustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)
        return trustManagerFactory
    }

    /**
     * Markers must be stripped before decoding, because the dashes and words around the body are
     * not Base64.
     */
    private fun pemToTrustManagerFactory(pem:String):TrustManagerFactory{
        val pemHeadersDeleted: String = stripPemHeaders(pem)
        return createTrustManagerFactory(pemHeadersDeleted)
    }

    /**
     * This getter parses the certificate again on every read; the client reads it once into its
     * own field when it is constructed.
     */
    private val embeddedCertTrustManagerFactory: TrustManagerFactory
        get() {
            val pem = "-----BEGIN CERTIFICATE-----\n" +
                    "MIIHQjCCBSqgAwIBAgICEAIwDQYJKoZIhvcNAQELBQAwcDELMAkGA1UEBhMCUlUx\n" +
                    "PzA9BgNVBAoMNlRoZSBNaW5pc3RyeSBvZiBEaWdpdGFsIERldmVsb3BtZW50IGFu\n" +
                    "ZCBDb21tdW5pY2F0aW9uczEgMB4GA1UEAwwXUnVzc2lhbiBUcnVzdGVkIFJvb3Qg\n" +
                    "Q0EwHhcNMjIwMzAyMTEyNTE5WhcNMjcwMzA2MTEyNTE5WjBvMQswCQYDVQQGEwJS\n" +
                    "VTE/MD0GA1UECgw2VGhlIE1pbmlzdHJ5IG9mIERpZ2l0YWwgRGV2ZWxvcG1lbnQg\n" +
                    "YW5kIENvbW11bmljYXRpb25zMR8wHQYDVQQDDBZSdXNzaWFuIFRydXN0ZWQgU3Vi\n" +
                    "IENBMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA9YPqBKOk19NFymrE\n" +
                    "wehzrhBEgT2atLezpduB24mQ7CiOa/HVpFCDRZzdxqlh8drku408/tTmWzlNH/br\n" +
                    "HuQhZ/miWKOf35lpKzjyBd6TPM23uAfJvEOQ2/dnKGGJbsUo1/udKSvxQwVHpVv3\n" +
                    "S80OlluKfhWPDEXQpgyFqIzPoxIQTLZ0deirZwMVHarZ5u8HqHetRuAtmO2ZDGQn\n" +
                    "vVOJYAjls+Hiueq7Lj7Oce7CQsTwVZeP+XQx28PAaEZ3y6sQEt6rL06ddpSdoTMp\n" +
                    "BnCqTbxW+eWMyjkIn6t9GBtUV45yB1EkHNnj2Ex4GwCiN9T84QQjKSr+8f0psGrZ\n" +
                    "vPbCbQAwNFJjisLixnjlGPLKa5vOmNwIh/LAyUW5DjpkCx004LPDuqPpFsKXNKpa\n" +
                    "L2Dm6uc0x4Jo5m+gUTVORB6hOSzWnWDj2GWfomLzzyjG81DRGFBpco/O93zecsIN\n" +
                    "3SL2Ysjpq1zdoS01CMYxie//9zWvYwzI25/OZigtnpCIrcd2j1Y6dMUFQAzAtHE+\n" +
                    "qsXflSL8HIS+IJEFIQobLlYhHkoE3avgNx5jlu+OLYe0dF0Ykx1PGNjbwqvTX37R\n" +
                    "Cn32NMjlotW2QcGEZhDKj+3urZizp5xdTPZitA+aEjZM/Ni71VOdiOP0igbw6asZ\n" +
                    "2fxdozZ1TnSSYNYvNATwthNmZysCAwEAAaOCAeUwggHhMBIGA1UdEwEB/wQIMAYB\n" +
                    "Af8CAQAwDgYDVR0PAQH/BAQDAgGGMB0GA1UdDgQWBBTR4XENCy2BTm6KSo9MI7NM\n" +
                    "XqtpCzAfBgNVHSMEGDAWgBTh0YHlzlpfBKrS6badZrHF+qwshzCBxwYIKwYBBQUH\n" +
                    "AQEEgbowgbcwOwYIKwYBBQUHMAKGL2h0dHA6Ly9yb3N0ZWxlY29tLnJ1L2NkcC9y\n" +
                    "b290Y2Ffc3NsX3JzYTIwMjIuY3J0MDsGCCsGAQUFBzAChi9odHRwOi8vY29tcGFu\n" +
                    "eS5ydC5ydS9jZHAvcm9vdGNhX3NzbF9yc2EyMDIyLmNydDA7BggrBgEFBQcwAoYv\n" +
                    "aHR0cDovL3JlZXN0ci1wa2kucnUvY2RwL3Jvb3RjYV9zc2xfcnNhMjAyMi5jcnQw\n" +
                    "gbAGA1UdHwSBqDCBpTA1oDOgMYYvaHR0cDovL3Jvc3RlbGVjb20ucnUvY2RwL3Jv\n" +
                    "b3RjYV9zc2xfcnNhMjAyMi5jcmwwNaAzoDGGL2h0dHA6Ly9jb21wYW55LnJ0LnJ1\n" +
                    "L2NkcC9yb290Y2Ffc3NsX3JzYTIwMjIuY3JsMDWgM6Axhi9odHRwOi8vcmVlc3Ry\n" +
                    "LXBraS5ydS9jZHAvcm9vdGNhX3NzbF9yc2EyMDIyLmNybDANBgkqhkiG9w0BAQsF\n" +
                    "AAOCAgEARBVzZls79AdiSCpar15dA5Hr/rrT4WbrOfzlpI+xrLeRPrUG6eUWIW4v\n" +
                    "Sui1yx3iqGLCjPcKb+HOTwoRMbI6ytP/ndp3TlYua2advYBEhSvjs+4vDZNwXr/D\n" +
                    "anbwIWdurZmViQRBDFebpkvnIvru/RpWud/5r624Wp8voZMRtj/cm6aI9LtvBfT9\n" +
                    "cfzhOaexI/99c14dyiuk1+6QhdwKaCRTc1mdfNQmnfWNRbfWhWBlK3h4GGE9JK33\n" +
                    "Gk8ZS8DMrkdAh0xby4xAQ/mSWAfWrBmfzlOqGyoB1U47WTOeqNbWkkoAP2ys94+s\n" +
                    "Jg4NTkiDVtXRF6nr6fYi0bSOvOFg0IQrMXO2Y8gyg9ARdPJwKtvWX8VPADCYMiWH\n" +
                    "h4n8bZokIrImVKLDQKHY4jCsND2HHdJfnrdL2YJw1qFskNO4cSNmZydw0Wkgjv9k\n" +
                    "F+KxqrDKlB8MZu2Hclph6v/CZ0fQ9YuE8/lsHZ0Qc2HyiSMnvjgK5fDc3TD4fa8F\n" +
                    "E8gMNurM+kV8PT8LNIM+4Zs+LKEV8nqRWBaxkIVJGekkVKO8xDBOG/aN62AZKHOe\n" +
                    "GcyIdu7yNMMRihGVZCYr8rYiJoKiOzDqOkPkLOPdhtVlgnhowzHDxMHND/E2WA5p\n" +
                    "ZHuNM/m0TXt2wTTPL7JH2YC0gPz/BvvSzjksgzU5rLbRyUKQkgU=\n" +
                    "-----END CERTIFICATE-----"

            return pemToTrustManagerFactory(pem)
        }

    /**
     * Only a null value counts as absent, so an empty string still selects fragment mode.
     */
    private val hasDataString: Boolean
        get() = dataString != null

    private val hasUrlString: Boolean
        get() = urlString != null

    /**
     * Drops newlines and the BEGIN/END markers for certificates and public keys. For example,
     * "-----BEGIN CERTIFICATE-----\nAB\nCD\n-----END CERTIFICATE-----" becomes "ABCD".
     */
    private fun stripPemHeaders(pemEmbeddedBase: String): String {
        val strippedPem = pemEmbeddedBase.replace("\\s+", "")
        return strippedPem.replace("\n", "")
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("-----BEGIN CERTIFICATE-----", "")
            .replace("-----END CERTIFICATE-----", "")
    }

    /**
     * onReadyToShow creates a new instance on each call, which also rebuilds the trust manager
     * factory.
     */
    private inner class AddCardWebViewClient : WebViewClient() {
        /**
         * Both overloads delegate to handleUrl. Returning true tells the WebView that the app
         * handled the link and the WebView should not load it.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean =
            handleUrl(request.url.toString())

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
            handleUrl(url)

        private fun handleUrl(urlString: String): Boolean {
            if (hasDataString) {
                // Any link containing "http" is opened by an external activity chosen by the
                // system.
                if (urlString.contains("http")) {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
                    )
                    return true
                } else if (urlString.contains("mailto")) {
                    // Only the recipient from the link is passed in EXTRA_EMAIL. The type
                    // "message/rfc822" limits the matches to apps that handle email.
                    val mailTo: MailTo = MailTo.parse(urlString)
                    val i = Intent(Intent.ACTION_SEND)
                    i.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
                    i.type = "message/rfc822"
                    try {
                        context.startActivity(i)
                    } catch (e: ActivityNotFoundException) {
                        DebugLogger.getInstance().logException(e)
                    }
                    return true
                } else if (urlString.contains("tel:")) {
                    // Takes the text after "tel:" and trims spaces and control characters, so
                    // "tel: 123 " yields "123". The call is placed only when the context is an
                    // AppCompatActivity; otherwise the tap is consumed with no effect.
                    val phoneNumber = urlString.substring(urlString.indexOf("tel:") + 4).trim { it <= ' ' }
                    if (context is AppCompatActivity) {
                        if (phoneNumber.isNotEmpty())
                            PhoneUtils.callPhone(
                                context as AppCompatActivity,
                                phoneNumber
                            )
                    }
                } else if (urlString.contains("intent") || urlString.contains("market") || urlString.contains(
                        "callto:"
                    ) ||
                    urlString.contains("sberpay:")
                ) {
                    // Parses intent-style links as Intent URIs and passes them through
                    // restrictToBrowsable. The intent is launched only if some activity resolves
                    // under MATCH_DEFAULT_ONLY and the context is an AppCompatActivity.
                    try {
                        val intent = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME)
                            ?.let { restrictToBrowsable(it) }
                        if (intent != null) {
                            if (context.applicationContext.packageManager.resolveActivity(
                                    intent,
                                    PackageManager.MATCH_DEFAULT_ONLY
                                ) != null
                            ) {
                                if (context is AppCompatActivity) {
                                    context.startActivity(intent)
                                }
                            }
                        } else {
                            val phoneNumber = urlString.replace("callto:", "tel:")
                            if (phoneNumber.isNotEmpty())
                                if (phoneNumber.contains("tel:")) {
                                    val phone =
                                        phoneNumber.substring(urlString.indexOf("tel:") + 5).trim { it <= ' ' }
                                    if (context is AppCompatActivity) {
                                        if (phone.isNotEmpty())
                                            PhoneUtils.callPhone(
                                                context as AppCompatActivity,
                                                phone
                                            )
                                    }
                                }
                        }
                    } catch (e: URISyntaxException) {
                        // A malformed intent URI is logged, and the link is still consumed by the
                        // return below.
                        DebugLogger.getInstance().logException(e)
                    }
                }

                // In fragment mode every URL is consumed, including ones that match no branch, so
                // the fragment itself never navigates.
                return true
            } else {
                // As in the branch above, a URISyntaxException thrown here is logged.
                if (urlString.contains("sberpay:")) {
                    val intent = try {
                        Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME)
                    } catch (e: URISyntaxException) {
                        DebugLogger.getInstance().logException(e)
                        null
                    }?.let { restrictToBrowsable(it) }

                    if (intent != null) {
                        if (context.applicationContext.packageManager.resolveActivity(
                                intent,
                                PackageManager.MATCH_DEFAULT_ONLY
                            ) != null
                        ) {
                            if (context is AppCompatActivity) {
                                context.startActivity(intent)
                            }
                        }
                        return true
                    }
                }
                return false
            }
        }

        /**
         * Makes a parsed intent resolve like a browser link. Adding CATEGORY_BROWSABLE limits
         * matches to activities that declare it, and clearing the component and selector forces
         * resolution by action and data. Masking off the URI-grant flags stops the intent from
         * passing this app's content-URI access along. For example, flags 0x10000001 (NEW_TASK
         * plus GRANT_READ) become 0x10000000.
         */
        private fun restrictToBrowsable(intent: Intent): Intent {
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
            return intent
        }

        /**
         * Checks only the subject alternative names, never the common name. Each entry is a
         * two-item list of [type, value], where type 2 is a DNS name and type 7 is an IP address.
         * Matching is case-insensitive, a null or empty host returns false, and a null name list
         * counts as empty.
         */
        private fun matchesHost(cert: X509Certificate, host: String?): Boolean {
            if (host.isNullOrEmpty()) return false
            val h = host.lowercase()
            return cert.subjectAlternativeNames.orEmpty().any { entry ->
                val type = entry[0] as? Int
                val name = (entry[1] as? String)?.lowercase()
                when {
                    // Entries whose value is not a String are skipped.
                    name == null -> false
                    // Worked example: "*.example.com" matches "a.example.com" because the host
                    // ends with ".example.com" and its first dot is at index 1, which equals 13 -
                    // 12. "a.b.example.com" is rejected because 15 - 12 = 3 is not 1, so a
                    // wildcard covers exactly one label.
                    type == 2 && name.startsWith("*.") -> h.endsWith(name.substring(1)) &&
                            h.indexOf('.') > 0 && h.indexOf('.') == h.length - (name.length - 1)
                    type == 2 || type == 7 -> name == h
                    else -> false
                }
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Notifies the listener after the default handling, in both URL and fragment mode.
            listener?.onPageLoaded()
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
            // The WebView reports errors for subresources through this callback as well, so
            // onLoadError can fire even when the main page loads.
            listener?.onLoadError()
        }

        /**
         * Built once per client when it is constructed, and reused for every SSL error this client
         * receives.
         */
        private val trustManagerFactory: TrustManagerFactory = embeddedCertTrustManagerFactory

        // Untrusted certificates are accepted only if they chain to the embedded CA
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Any primary error other than SSL_UNTRUSTED, such as expiry or a host mismatch, is
            // cancelled without further checks.
            val primaryError = error.primaryError

            val trusted = if (primaryError == SslError.SSL_UNTRUSTED) {
                try {
                    // Reads the private field "mX509Certificate" of the reported certificate by
                    // reflection. Any failure, such as a missing field or a wrong type, lands in
                    // the outer catch, which logs it and rejects the error.
                    val certField = error.certificate.javaClass.getDeclaredField("mX509Certificate")
                    certField.isAccessible = true
                    val sslCertificate = certField[error.certificate] as X509Certificate
                    // Only the leaf is checked, as a one-element chain, so it passes only if the
                    // embedded certificate signed it directly or it is that certificate.
                    val chain = arrayOf(sslCertificate)
                    // The host check runs first, and because of && the trust managers are not
                    // consulted when the name does not match.
                    matchesHost(sslCertificate, Uri.parse(error.url).host) &&
                    trustManagerFactory.trustManagers
                        .any { trustManager: TrustManager ->
                            if (trustManager is X509TrustManager) {
                                // checkServerTrusted signals rejection by throwing; the empty
                                // catch turns that into false for this manager so the next manager
                                // can still be tried.
                                try {
                                    (trustManager as X509TrustManager).checkServerTrusted(
                                        chain,
                                        "generic"
                                    )
                                    return@any true
                                } catch (e: Exception) {
                                }
                            }
                            false
                        }
                } catch (e: Exception) {
                    DebugLogger.getInstance().logException(e)
                    false
                }
            } else {
                false
            }

            // Exactly one of proceed or cancel is called for each reported error.
            if (trusted) {
                handler.proceed()
            } else {
                handler.cancel()
            }
        }

    }

    init {
        initView()
    }

    /**
     * Inflates the layout directly into this view and passes the inflated WebView to
     * setupOverScroll.
     */
    private fun initView() {
        installProviderIfNeeded()
        LayoutInflater.from(context).inflate(R.layout.add_card_web_type_view, this, true)
        setupOverScroll(findViewCached(R.id.add_card_web_view) as WebView?)
    }

    /**
     * Must run after urlString or dataString has been set, because the mode is chosen here. Each
     * call installs fresh chrome and view clients.
     */
    override fun onReadyToShow() {
        (findViewCached(R.id.add_card_web_view) as WebView).webChromeClient = WebChromeClient()
        (findViewCached(R.id.add_card_web_view) as WebView).webViewClient = AddCardWebViewClient()

        // The safe browsing setting exists only from API 26, so older devices skip this step.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (findViewCached(R.id.add_card_web_view) as WebView).settings.safeBrowsingEnabled = false
        }

        // URL mode enables JavaScript and DOM storage. It allows pinch zoom without on-screen
        // buttons, uses a wide viewport and disables the cache so each load is fetched fresh. A
        // scale of 0 leaves the initial zoom to the WebView default.
        if (hasUrlString) {

            (findViewCached(R.id.add_card_web_view) as WebView).settings.javaScriptEnabled = true
            (findViewCached(R.id.add_card_web_view) as WebView).settings.domStorageEnabled = true
            (findViewCached(R.id.add_card_web_view) as WebView).settings.builtInZoomControls =
                true
            (findViewCached(R.id.add_card_web_view) as WebView).settings.displayZoomControls =
                false
            (findViewCached(R.id.add_card_web_view) as WebView).settings.useWideViewPort = true
            (findViewCached(R.id.add_card_web_view) as WebView).settings.cacheMode =
                WebSettings.LOAD_NO_CACHE
            (findViewCached(R.id.add_card_web_view) as WebView).setInitialScale(0)

            (findViewCached(R.id.add_card_web_view) as WebView).loadUrl(urlString!!)
        } else {
            // Replaces the field itself, so a second call nests the font wrapper. If both strings
            // are null, the template renders "<font color='#3e4446'>null</font>".
            dataString = "<font color='#3e4446'>$dataString</font>"

            (findViewCached(R.id.add_card_web_view) as WebView).setBackgroundColor(
                Color.argb(
                    1,
                    255, 255, 255
                )
            )
            (findViewCached(R.id.add_card_web_view) as WebView).settings.defaultFontSize = 12
            (findViewCached(R.id.add_card_web_view) as WebView).settings.standardFontFamily =
                "Roboto-Regular"

            (findViewCached(R.id.add_card_web_view) as WebView).loadDataWithBaseURL(
                null,
                dataString!!,
                "text/html",
                "utf-8",
                null
            )
        }

    }

    /**
     * Returns null, without caching anything, when the id is not found in this view's subtree.
     */
    fun findViewCached(id: Int): View? {
        var view: View? = views[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                views[id] = view
            }
        }
        return view
    }

    /**
     * Clears the WebView cache, including disk files, when the view leaves the window and before
     * the parent's detach handling runs.
     */
    override fun onDetachedFromWindow() {
        (findViewCached(R.id.add_card_web_view) as WebView?)?.clearCache(true)
        super.onDetachedFromWindow()
    }

}
