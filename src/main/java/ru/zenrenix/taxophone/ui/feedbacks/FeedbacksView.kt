/*
 * Shows a screen of nine fixed contact-channel rows, keeps only those whose link in a ChatsLinks
 * value is non-empty, and reports a tapped row to the caller as a FeedbackType. Construction
 * inflates the layout and binds the row fields, so they are ready before any contract method runs.
 * The caller then uses setupTopBar and showFeedbackLinks. Each per-channel bind helper sets the
 * row's visibility and type, refreshes the row, and installs a listener that forwards that type to
 * the supplied handler. showMessage keeps at most one snackbar on screen by dismissing the
 * previous one first.
 */
package ru.zenrenix.taxophone.ui.feedbacks

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.view.isVisible
import app.ui.base.Callback
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import feedbacks.FeedbackType
import feedbacks.FeedbacksContract
import order_map.ThemeColor
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks
import ru.zenrenix.taxophone.ui.feedbacks.views.FeedbackItemView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ui.widgets.OverScrollView

class FeedbacksView(context: Context) : OverScrollView(context), FeedbacksContract {

    /**
     * These lateinit fields are assigned only by ButterKnife.bind in initView, so reading any of
     * them before construction finishes throws UninitializedPropertyAccessException.
     */
    @BindView(R.id.feedback_view_container)
    lateinit var feedbackContainerLayout: LinearLayout

    @BindView(R.id.feedback_view_call_item)
    lateinit var callFeedbackItemView: FeedbackItemView

    @BindView(R.id.feedback_view_mail_item)
    lateinit var mailFeedbackItemView: FeedbackItemView

    @BindView(R.id.feedback_view_whatsapp_item)
    lateinit var whatsappFeedbackItemView: FeedbackItemView

    @BindView(R.id.feedback_view_viber_item)
    lateinit var viberFeedbackItemView: FeedbackItemView

    @BindView(R.id.feedback_view_vk_item)
    lateinit var vkFeedbackItemView: FeedbackItemView

    @BindView(R.id.feedback_view_telegram_item)
    lateinit var telegramFeedbackItemView: FeedbackItemView

    @BindView(R.id.feedback_view_ok_item)
    lateinit var okFeedbackItemView: FeedbackItemView

    @BindView(R.id.feedback_view_instagram_item)
    lateinit var instaFeedbackItemView: FeedbackItemView

    @BindView(R.id.feedback_view_facebook_item)
    lateinit var facebookFeedbackItemView: FeedbackItemView

    /**
     * Holds the most recently made snackbar so the next showMessage can dismiss it. It is null
     * until the first message.
     */
    private var snackbar: Snackbar? = null

    init {
        initView()
    }

    private fun initView() {
        // With attachToRoot set to true, the layout's views become children of this view. This
        // must happen before ButterKnife.bind, which looks up the annotated ids in that inflated
        // tree.
        LayoutInflater.from(context).inflate(R.layout.layout_feedbacks_view, this, true)
        ButterKnife.bind(this)
        setupOverScrollMode()
    }

    // Over-scroll is turned off up to Android 11
    private fun setupOverScrollMode() {
        // The check is on the running API level. For example, API 30 gives OVER_SCROLL_NEVER and
        // API 31 gives OVER_SCROLL_ALWAYS. The mode is set on the inner container, not on this
        // scroll view itself.
        val overScrollMode = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) OVER_SCROLL_NEVER
        else OVER_SCROLL_ALWAYS
        feedbackContainerLayout.overScrollMode = overScrollMode
    }

    /**
     * There is nothing to prepare, so this is a no-op that returns Unit.
     */
    override fun onReadyToShow() = Unit

    override fun setupTopBar(topBarView: TopBarView, backButtonHandler: Callback?) {
        with(topBarView) {
            shouldShowTitle = true
            title = context.getString(R.string.nav_item_feedback)
            applyTitleStyle()
            // The back handler is optional. If it is null, clicks on the bar do nothing.
            setClickListener { backButtonHandler?.call() }
            setBackButtonFlags(true, false)
            // The same theme colour is used for both the bar background and the back-button
            // background.
            val backgroundColor = ThemeColor.WHITE
            setBackgroundType(backgroundColor)
            setBackBackgroundType(backgroundColor)
            onReadyToShow()
        }
    }

    /**
     * Visibility depends only on each link being non-empty, and the link text itself is never
     * shown here. If feedbackLinks is null, every safe call yields null and every row is hidden. A
     * blank value such as phone = "" hides that row as well. Hidden rows still receive their type
     * and listener, so a later call with the link present only needs to flip visibility.
     */
    override fun showFeedbackLinks(feedbackHandler: (type: FeedbackType) -> Unit, feedbackLinks: ChatsLinks?) {
        // setup phone
        val phoneFeedbackVisible = !feedbackLinks?.phone.isNullOrEmpty()
        bindPhoneFeedback(feedbackHandler, phoneFeedbackVisible)

        // setup mail
        val mailFeedbackVisible = !feedbackLinks?.mail.isNullOrEmpty()
        bindMailFeedback(feedbackHandler, mailFeedbackVisible)

        // setup whats'app
        val whatsappFeedbackVisible = !feedbackLinks?.whatsAppChat.isNullOrEmpty()
        bindWhatsappFeedback(feedbackHandler, whatsappFeedbackVisible)

        // setup viber
        val viberFeedbackVisible = !feedbackLinks?.viberChat.isNullOrEmpty()
        bindViberFeedback(feedbackHandler, viberFeedbackVisible)

        // setup vk
        val vkFeedbackVisible = !feedbackLinks?.vkChat.isNullOrEmpty()
        bindVkFeedback(feedbackHandler, vkFeedbackVisible)

        // setup telegram
        val tgFeedbackVisible = !feedbackLinks?.telegramChat.isNullOrEmpty()
        bindTelegramFeedback(feedbackHandler, tgFeedbackVisible)

        // setup ok
        val okFeedbackVisible = !feedbackLinks?.okChat.isNullOrEmpty()
        bindOkFeedback(feedbackHandler, okFeedbackVisible)

        // setup inst
        val instFeedbackVisible = !feedbackLinks?.instagramChat.isNullOrEmpty()
        bindInstagramFeedback(feedbackHandler, instFeedbackVisible)

        // setup fb
        val fbFeedbackVisible = !feedbackLinks?.facebookChat.isNullOrEmpty()
        bindFacebookFeedback(feedbackHandler, fbFeedbackVisible)
    }

    /**
     * All nine bind helpers follow the same order. The type is assigned before onReadyToShow so
     * that the refresh runs with this row's type, and the listener is attached last.
     */
    private fun bindPhoneFeedback(feedbackHandler: (type: FeedbackType) -> Unit, visible: Boolean) {
        with(callFeedbackItemView) {
            isVisible = visible
            feedbackType = FeedbackType.PHONE
            // The item's own onReadyToShow draws the icon and title of its type.
            onReadyToShow()
            // Assigning the property replaces any earlier listener, so calling showFeedbackLinks
            // again does not stack handlers on the row.
            listener = makeItemClickListener(feedbackHandler, FeedbackType.PHONE)
        }
    }

    private fun bindMailFeedback(feedbackHandler: (type: FeedbackType) -> Unit, visible: Boolean) {
        with(mailFeedbackItemView) {
            isVisible = visible
            feedbackType = FeedbackType.MAIL
            onReadyToShow()
            listener = makeItemClickListener(feedbackHandler, FeedbackType.MAIL)
        }
    }

    private fun bindWhatsappFeedback(feedbackHandler: (type: FeedbackType) -> Unit, visible: Boolean) {
        with(whatsappFeedbackItemView) {
            isVisible = visible
            feedbackType = FeedbackType.WHATSAPP
            onReadyToShow()
            listener = makeItemClickListener(feedbackHandler, FeedbackType.WHATSAPP)
        }
    }

    private fun bindViberFeedback(feedbackHandler: (type: FeedbackType) -> Unit, visible: Boolean) {
        with(viberFeedbackItemView) {
            isVisible = visible
            feedbackType = FeedbackType.VIBER
            onReadyToShow()
            listener = makeItemClickListener(feedbackHandler, FeedbackType.VIBER)
        }
    }

    private fun bindVkFeedback(feedbackHandler: (type: FeedbackType) -> Unit, visible: Boolean) {
        with(vkFeedbackItemView) {
            isVisible = visible
            feedbackType = FeedbackType.VK
            onReadyToShow()
            listener = makeItemClickListener(feedbackHandler, FeedbackType.VK)
        }
    }

    private fun bindTelegramFeedback(feedbackHandler: (type: FeedbackType) -> Unit, visible: Boolean) {
        with(telegramFeedbackItemView) {
            isVisible = visible
            feedbackType = FeedbackType.TELEGRAM
            onReadyToShow()
            listener = makeItemClickListener(feedbackHandler, FeedbackType.TELEGRAM)
        }
    }

    private fun bindOkFeedback(feedbackHandler: (type: FeedbackType) -> Unit, visible: Boolean) {
        with(okFeedbackItemView) {
            isVisible = visible
            feedbackType = FeedbackType.OK
            onReadyToShow()
            listener = makeItemClickListener(feedbackHandler, FeedbackType.OK)
        }
    }

    private fun bindInstagramFeedback(feedbackHandler: (type: FeedbackType) -> Unit, visible: Boolean) {
        with(instaFeedbackItemView) {
            isVisible = visible
            feedbackType = FeedbackType.INSTAGRAM
            onReadyToShow()
            listener = makeItemClickListener(feedbackHandler, FeedbackType.INSTAGRAM)
        }
    }

    private fun bindFacebookFeedback(feedbackHandler: (type: FeedbackType) -> Unit, visible: Boolean) {
        with(facebookFeedbackItemView) {
            isVisible = visible
            feedbackType = FeedbackType.FACEBOOK
            onReadyToShow()
            listener = makeItemClickListener(feedbackHandler, FeedbackType.FACEBOOK)
        }
    }

    override fun showMessage(message: String) {
        // Dismissing only a snackbar that is still shown avoids acting on one that has already
        // timed out.
        if (snackbar?.isShown == true) {
            snackbar?.dismiss()
        }
        // The snackbar is anchored to the container layout, which Snackbar.make uses to find a
        // parent to attach to.
        snackbar = Snackbar.make(feedbackContainerLayout, message, Snackbar.LENGTH_SHORT).apply {
            // The action button lets the user close the message before the short duration ends.
            setAction(R.string.app_error_dialog_btn) { snackbar!!.dismiss() }
            show()
        }
    }

    /**
     * Each call builds a separate Listener object that captures the handler and one fixed type. A
     * tap on any row therefore calls the same handler, differing only in the FeedbackType it
     * passes.
     */
    private fun makeItemClickListener(
        feedbackHandler: (type: FeedbackType) -> Unit,
        type: FeedbackType
    ) = object : FeedbackItemView.Listener {
        override fun onClick() {
            feedbackHandler.invoke(type)
        }
    }
}
