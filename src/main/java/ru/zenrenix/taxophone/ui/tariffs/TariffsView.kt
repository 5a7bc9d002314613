/*
 * Shows tariff content either as HTML in a WebView or as text with clickable https links in a
 * TextView. Each of setWebClients and openUrl makes its own view visible and hides the other, so
 * the last call decides what is on screen. The layout is inflated and bound in the constructor,
 * and setTopBar styles a shared top bar and routes its clicks to the given Callback. Link taps and
 * top bar clicks are handed on to callers rather than handled here.
 */
package ru.zenrenix.taxophone.ui.tariffs

import android.content.Context
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.tariffs.TariffsWebView
import app.ui.base.Callback
import app.util.StringUtils
import butterknife.BindView
import butterknife.ButterKnife
import order_map.ThemeColor
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ui.widgets.OverScrollView

class TariffsView(context: Context) : OverScrollView(context), TariffsWebView
{
    @BindView(R.id.tariffs_web_view)
    lateinit var tariffsWebView: WebView

    @BindView(R.id.tariffs_text_view)
    lateinit var tariffsTextView: TextView

    init
    {
        initView()
    }

    // Makes every whitespace-separated word starting with https:// a clickable link
    private fun linkify(inputText: String?, worker: BaseActivity.ActionCallback): SpannableString
    {
        if (inputText.isNullOrEmpty())
        {
            return SpannableString("")
        }

        // Splitting on single whitespace characters yields an empty word for each extra space;
        // indexOf on an empty word returns searchFrom, so the cursor stays in place and such words
        // fail the https check.
        val urls = inputText.split("\\s".toRegex()).toTypedArray()
        val attributedText = SpannableString(inputText)
        var searchFrom = 0

        for (url in urls)
        {
            val startIndex = inputText.indexOf(url, searchFrom)
            searchFrom = startIndex + url.length
            if (url.startsWith("https://"))
            {
                val clickableSpan = object : ClickableSpan()
                {
                    override fun onClick(widget: View)
                    {
                        // The tap goes to StringUtils.openUrl with the application context and the
                        // worker passed to linkify.
                        StringUtils.openUrl(context.applicationContext, url, worker)
                    }

                    override fun updateDrawState(ds: TextPaint)
                    {
                        // When context is null the paint is left untouched, so even the
                        // superclass's default link styling is skipped.
                        context?.let {
                            super.updateDrawState(ds)
                            ds.color = ContextCompat.getColor(it, R.color.hyperlink_color)
                        }
                    }
                }

                // indexOf searches from the end of the previous word, so each copy of a URL gets
                // its own span; the end is the start plus the trimmed length.
                attributedText.setSpan(
                    clickableSpan,
                    startIndex,
                    startIndex + url.trim().length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        return attributedText
    }

    private fun initView()
    {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_tariffs_view, this, false)
        addView(view)
        // Binding runs after addView, so tariffsWebView and tariffsTextView resolve inside the
        // inflated child.
        ButterKnife.bind(this)
    }

    private fun onTopBarClick(callback: Callback?, view: View)
    {
        // The clicked view is ignored; TariffsActivity passes itself as the callback, so a click
        // leads to its onBackPressed.
        callback?.call()
    }

    override fun setTopBar(topBarView: TopBarView, callback: Callback?)
    {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.applyTitleStyle()
        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)
        topBarView.setClickListener { this.onTopBarClick(callback, it) }
        topBarView.setTitle(topBarView.context.getString(R.string.menu_item_tariffs))
        topBarView.onReadyToShow()
    }

    override fun setWebClients(
        html: String,
        chrome: WebChromeClient,
        webViewClient: WebViewClient
    )
    {
        tariffsWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            // The WebView cache is bypassed for every load.
            cacheMode = WebSettings.LOAD_NO_CACHE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The property exists only from API 26, hence the version guard.
                safeBrowsingEnabled = false
            }
        }
        // A scale of 0 leaves the initial zoom to the WebView's default.
        tariffsWebView.setInitialScale(0)
        tariffsWebView.setWebChromeClient(chrome)
        tariffsWebView.setWebViewClient(webViewClient)
        // The HTML is wrapped by StringUtils.wrapHtml and loaded with a null base URL and no
        // history URL.
        tariffsWebView.loadDataWithBaseURL(
            null,
            StringUtils.wrapHtml(html),
            "text/html",
            "utf-8",
            null
        )
        tariffsWebView.visibility = View.VISIBLE
        tariffsTextView.visibility = View.GONE
    }

    override fun openUrl(raTitle: String?, worker: BaseActivity.ActionCallback)
    {
        tariffsTextView.setHighlightColor(
            ContextCompat.getColor(
                context,
                R.color.hyperlink_highlight_color
            )
        )
        tariffsTextView.setText(
            linkify(
                raTitle,
                worker
            ), TextView.BufferType.SPANNABLE
        )
        tariffsTextView.setMovementMethod(LinkMovementMethod.getInstance())
        // The web view is hidden and the text view shown, since setWebClients may have set it
        // to GONE.
        tariffsWebView.visibility = View.GONE
        tariffsTextView.visibility = View.VISIBLE
    }

    override fun onReadyToShow()
    {
    }

}
