/*
 * Shows news items in a RecyclerView. Each row has a title, a short date, an optional picture with
 * rounded top corners, an unread star and a body rendered in a WebView that is shown only while
 * the row is expanded. The adapter holds the item list, the injected locale and logging providers
 * and shared Glide options, and each NewsViewHolder binds one item through its bind method.
 * Tapping either clickable area of a row with a body reports a collapsed item to the listener,
 * then flips its isRead2 flag, collapses any other expanded item and asks RecyclerView to rebind
 * the changed rows. Links tapped inside the WebView are routed by scheme to EmailSender helpers.
 */
package app.news

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import base.BaseRecyclerAdapter
import app.util.DisplayUtils
import app.util.EmailSender
import app.rx.schedulers.DebugLogger
import language.LanguageManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.view.view.EllipsizedTextView

import java.text.DateFormat
import java.util.regex.Pattern
import javax.inject.Inject

/**
 * The injector fills localeProvider and loggingProvider from the init block, so both are set
 * before any row binds.
 */
class NewsAdapter(private var context: Context) : BaseRecyclerAdapter<NewsAdapter.NewsViewHolder>() {
    /**
     * Null until setItems is called, and getItemCount reports 0 while it is null.
     */
    private var itemsBacking: List<NewsListItem>? = null

    /**
     * Keeps the given list reference, and toggleExpanded later changes the read flags of these
     * same items in place.
     */
    fun setItems(items: List<NewsListItem>?) {
        itemsBacking = items
    }

    /**
     * Optional; when it is null, expanding a collapsed row still toggles it but reports nothing.
     */
    var listener: OnNewsClickListener? = null
    /**
     * Any angle-bracketed sequence, such as "<b>", makes bindBody treat the body as ready HTML.
     */
    private val tagPattern by lazy { Regex("<[^>]+>") }
    private val urlPattern by lazy { Regex("(https?\\S+)") }
    /**
     * Line limit applied to the title view on every bind.
     */
    private val maxLines = 2

    /**
     * Kotlin runs initializers in declaration order, so this runs after the properties above it
     * and before htmlTemplate, the image sizes and requestOptions below.
     */
    init {
        TaxophoneApplication.getInstance().injector.component.inject(this)
    }

    /**
     * Returning true stops the WebView from loading a URL that an EmailSender helper has taken
     * over, and unmatched schemes return false and load in the WebView itself.
     */
    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url?.let {
                    when {
                        it.startsWith("tel:") -> {
                            EmailSender.openDialer(context, it)
                            return true
                        }
                        // Matched without a colon, so any URL beginning with "mailto" goes to the
                        // email handler.
                        it.startsWith("mailto") -> {
                            EmailSender.sendEmail(context, it)
                            return true
                        }
                        it.startsWith("callto:") -> {
                            EmailSender.callTo(context, it, loggingProvider)
                            return true
                        }
                        // Intent-style links and market links are both passed to the same intent
                        // opener.
                        it.startsWith("intent") || it.startsWith("market") -> {
                            EmailSender.openIntent(context, it, loggingProvider)
                            return true
                        }
                        // Checked last, and it covers both http and https.
                        it.startsWith("http") -> {
                            EmailSender.openUrl(context, it, loggingProvider)
                            return true
                        }
                    }
                }
                return false
            }
        }
    }

    /**
     * Wraps each plain URL in an anchor tag so bindBody can show it as a link inside the WebView.
     */
    private fun linkifyUrls(text: String): String {
        var linkifiedText = text
        val urls = ArrayList<String>()
        val matcher = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
                Pattern.MULTILINE or Pattern.CASE_INSENSITIVE or Pattern.DOTALL).matcher(text)
        while (matcher.find()) {
            // Starts at group 1, so the non-word character the pattern consumes before the URL,
            // such as a space or bracket, stays out of the link.
            val url = text.substring(matcher.start(1), matcher.end())
            // Duplicates are dropped so each URL appears only once in the replacement pattern.
            if (!urls.contains(url))
                urls.add(url)
        }
        if (!urls.isEmpty()) {
            val alternatives = urls.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }
            // One pass over the whole text wraps every occurrence of each URL, not just the first.
            linkifiedText = Regex(alternatives).replace(linkifiedText) { "<a href=\"${it.value}\">${it.value}</a>" }
        }
        return linkifiedText
    }

    fun interface OnNewsClickListener {
        fun onNewsClick(position: Int, newsItem: NewsItem)
    }

    /**
     * Views are looked up once per holder and reused whenever RecyclerView rebinds the holder to
     * another position.
     */
    inner class NewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rootView: View = itemView.findViewById(R.id.root_view)
        private val image: ImageView = itemView.findViewById(R.id.news_item_image)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.news_item_image_wait_bar)
        private val titleView: EllipsizedTextView = itemView.findViewById(R.id.news_item_title)
        private val dateView: TextView = itemView.findViewById(R.id.news_item_date)
        private val openIcon: ImageView = itemView.findViewById(R.id.news_item_open)
        private val unreadIcon: ImageView = itemView.findViewById(R.id.news_item_unread)
        private val webView: WebView = itemView.findViewById(R.id.web_view)
        private val clickableView0: View = itemView.findViewById(R.id.news_item_clickable_0)
        private val clickableView1: View = itemView.findViewById(R.id.news_item_clickable_1)

        /**
         * Both callbacks hide the progress bar. A failed load also hides the image and a
         * successful one shows it, and returning false leaves Glide to put the bitmap into the
         * ImageView as usual.
         */
        private fun createGlideListener(): RequestListener<Bitmap> {
            return object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean
                ): Boolean {
                    image.visibility = View.GONE
                    progressBar.visibility = View.GONE
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    image.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    return false
                }
            }
        }

        /**
         * Skips the disk cache and decodes at the adapter's width and height, with the centre crop
         * and rounded top corners from requestOptions.
         */
        private fun loadImage(newsItem: NewsListItem) {
            Glide.with(context)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .load(newsItem.pictureUrl)
                .override(imageWidth, imageHeight)
                .apply(requestOptions)
                .listener(createGlideListener())
                .into(image)
        }

        private fun bindDate(newsItem: NewsListItem) {
            // Short date style in the current locale from localeProvider.
            val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, localeProvider.currentLocale)
            val date = newsItem.createTime
            if (date != null) {
                dateView.text = dateFormat.format(date)
            } else {
                // A null time clears the text left from a previous bind, and the view stays
                // visible but empty.
                dateView.text = null
            }
            dateView.visibility = View.VISIBLE
        }

        private fun bindImage(newsItem: NewsListItem) {
            val image = newsItem.pictureUrl
            // With no picture URL the row has no image area at all.
            if (image.isNullOrEmpty()) {
                this.image.visibility = View.GONE
                return
            }
            // INVISIBLE keeps the image's space in the layout while the progress bar shows, and
            // the Glide listener later makes it VISIBLE or GONE.
            this.image.visibility = View.INVISIBLE
            progressBar.visibility = View.VISIBLE
            // Clears the bitmap that this recycled holder showed for its previous item.
            this.image.setImageBitmap(null)
            loadImage(newsItem)
        }

        private fun bindOpenIcon(newsItem: NewsListItem, position: Int) {
            val body = newsItem.body
            // Rows without a body can't expand, so the arrow is hidden and click listeners from a
            // previous bind are removed.
            if (body.isNullOrEmpty()) {
                this.openIcon.setImageBitmap(null)
                this.openIcon.visibility = View.GONE
                clickableView0.setOnClickListener(null)
                clickableView1.setOnClickListener(null)
                return
            }
            // The arrow is turned 180 degrees while the row is expanded.
            this.openIcon.rotation = if (newsItem.isRead2()) 180f else 0f
            this.openIcon.visibility = View.VISIBLE
            this.openIcon.setImageResource(R.drawable.ic_arrow)
            // The handlers capture this item and the position passed to bind.
            clickableView0.setOnClickListener { firstClickable(newsItem, position, it) }
            clickableView1.setOnClickListener { secondClickableView(newsItem, position, it) }
        }

        private fun firstClickable(
            newsItem: NewsListItem,
            position: Int,
            view: View?
        ) {
            // The listener hears only about expansion, because the flag is checked before
            // toggleExpanded flips it.
            if (!newsItem.isRead2()) {
                listener?.onNewsClick(position, newsItem)
            }
            toggleExpanded(newsItem)
        }

        private fun secondClickableView(
            newsItem: NewsListItem,
            position: Int,
            view: View?
        ) {
            // Same rule as firstClickable: report only when expanding, then toggle.
            if (!newsItem.isRead2()) {
                listener?.onNewsClick(position, newsItem)
            }
            toggleExpanded(newsItem)
        }

        private fun bindTitle(newsItem: NewsListItem) {
            this.titleView.text = newsItem.header
            this.titleView.maxLines = maxLines
        }

        private fun bindUnread(newsItem: NewsListItem) {
            val viewed = newsItem.isWasRead
            val isRead = newsItem.isRead2()
            // The star shows only when the item is neither marked viewed nor currently expanded.
            if (!viewed && !isRead) {
                this.unreadIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_multi_star))
                this.unreadIcon.visibility = View.VISIBLE
            } else {
                this.unreadIcon.setImageDrawable(null)
                this.unreadIcon.visibility = View.GONE
            }
        }

        private fun bindBody(newsItem: NewsListItem) {
            val body = newsItem.body
            // There are three branches: a body with any tag, a body with a URL, and a plain body.
            // Each loads HTML into the WebView with the same background, font size and font
            // family.
            if (body != null && tagPattern.containsMatchIn(body)) {
                // Body already contains markup; wrap it into the page template only if it has no <body>
                val html = if (body.contains("<body>")) newsItem.body
                else String.format(htmlTemplate, newsItem.body)
                webView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                webView.settings.defaultFontSize = 12
                webView.settings.standardFontFamily = "Roboto-Regular"
                // The base URL is null, and the content is given inline as UTF-8 HTML.
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                webView.setWebChromeClient(WebChromeClient())
                // Links tapped in the page go through the scheme routing of createWebViewClient.
                webView.webViewClient = createWebViewClient()
            } else if (body != null && urlPattern.containsMatchIn(body)) {
                // Plain text that contains URLs is linkified and then placed in the template body.
                val html = String.format(htmlTemplate, linkifyUrls(newsItem.body))
                webView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                webView.settings.defaultFontSize = 12
                webView.settings.standardFontFamily = "Roboto-Regular"
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                webView.setWebChromeClient(WebChromeClient())
                webView.webViewClient = createWebViewClient()
            } else if (body != null) {
                // Plain text is only coloured; this branch sets no template and no custom
                // WebViewClient.
                val html = "<font color='#3e4446'>" + newsItem.body + "</font>"
                webView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                webView.settings.defaultFontSize = 12
                webView.settings.standardFontFamily = "Roboto-Regular"
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            }
            AnimationUtils.resetAnimation(webView)
            // The body is visible only while the row is expanded.
            webView.visibility = if (newsItem.isRead2()) View.VISIBLE else View.GONE
        }

        // Toggles the flag of the given item and clears it on every other item that has it set
        private fun toggleExpanded(newsItem: NewsListItem) {
            // i follows the list index, which notifyItemChanged uses as the adapter position. For
            // example, with items A, B, C, B expanded and C tapped, B is cleared and position 1 is
            // notified, then C is set and position 2 is notified.
            var i = 0
            itemsBacking?.forEach {
                if (it.itemId != newsItem.itemId) {
                    if (it.isRead2()) {
                        it.setRead(false)
                        notifyItemChanged(i)
                    }
                } else {
                    newsItem.setRead(!newsItem.isRead2())
                    notifyItemChanged(i)
                }
                i++
            }
        }

        /**
         * Each bind step reads the item's current isRead2 state, so a notifyItemChanged from
         * toggleExpanded redraws the whole row.
         */
        fun bind(newsItem: NewsListItem, position: Int) {
            prepareItemView(rootView, position)
            bindTitle(newsItem)
            bindImage(newsItem)
            bindDate(newsItem)
            bindOpenIcon(newsItem, position)
            bindUnread(newsItem)
            bindBody(newsItem)
        }
    }

    @Inject
    internal lateinit var localeProvider: LanguageManager

    /**
     * Passed to EmailSender when callto, intent, market and http links are opened.
     */
    @Inject
    internal lateinit var loggingProvider: DebugLogger

    /**
     * %s receives the body through String.format, and the viewport tag sets the page width to the
     * device width.
     */
    private val htmlTemplate = "<!DOCTYPE html>\n" +
            "<head>\n" +
            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
            "    </head>\n" +
            " <body>%s</body>\n" +
            "</html>"

    override fun getItemCount() = itemsBacking?.size ?: 0

    /**
     * Needs itemsBacking to be set; while it is null getItemCount returns 0, so RecyclerView
     * requests no binds.
     */
    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
        holder.bind(itemsBacking!![position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        // Inflated without attaching, because RecyclerView adds the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_news_actions, parent, false)
        return NewsViewHolder(view)
    }

    /**
     * Images are decoded at the full screen width.
     */
    private fun computeImageWidth() = DisplayUtils.getScreenWidth()

    private fun computeImageHeight() =
            context.resources.getDimension(R.dimen.news_item_image_height).toInt()

    private fun computeImageRadius() = context.resources.getDimension(R.dimen.news_item_image_radius)

    /**
     * Computed once when the adapter is built, after context is set.
     */
    private val imageWidth = computeImageWidth()
    private val imageHeight = computeImageHeight()
    private val imageRadius = computeImageRadius()
    /**
     * GranularRoundedCorners takes top-left, top-right, bottom-right and bottom-left radii, so
     * only the top corners are rounded. The cast restores the RequestOptions type returned from
     * transform.
     */
    private val requestOptions = RequestOptions()
            .transform(
                    CenterCrop(),
                    GranularRoundedCorners(imageRadius, imageRadius, 0f, 0f)
            ) as RequestOptions
}
