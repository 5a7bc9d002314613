/*
 * A tappable row that shows one feedback contact channel as an icon and a title. Construction
 * inflates the row layout into this view and routes taps on its root to the listener. The caller
 * sets feedbackType, and onReadyToShow then fills in the icon and title for that type. Child views
 * are looked up once by id and kept in a map.
 */
package ru.zenrenix.taxophone.ui.feedbacks.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import feedbacks.FeedbackType
import ru.zenrenix.taxophone.R
import ui.widgets.OverScrollView

class FeedbackItemView : OverScrollView {
    /**
     * Child views keyed by resource id and filled lazily by findCachedView, so each id is searched
     * in the hierarchy at most once after it is found.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Read at tap time, so it can be set or replaced after construction; while it is null, taps on
     * the row do nothing.
     */
    var listener: Listener? = null
        set(value) {
            field = value
        }

    /**
     * Assigning this alone does not redraw; the icon and title change only on the next
     * onReadyToShow call.
     */
    var feedbackType: FeedbackType = FeedbackType.NONE

    /**
     * The only constructor takes attributes, which matches inflation from XML, and it inflates the
     * layout at once so the children exist before any other call.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateLayout()
    }

    private fun inflateLayout() {
        // attachToRoot is true, so the layout's views become children of this view and its
        // findViewById can reach them; setupClickListener depends on this and must run after it.
        LayoutInflater.from(context).inflate(R.layout.feedback_item_view, this, true)
        setupClickListener()
    }

    private fun setupClickListener() {
        findCachedView<ConstraintLayout>(R.id.feedback_root).setOnClickListener {
            listener?.onClick()
        }
    }

    // Shows the icon and title matching the current feedback type
    public override fun onReadyToShow() {
        // Each branch sets both the icon and the title, so a view shown again with another type
        // keeps nothing from the previous one.
        when (feedbackType) {
            FeedbackType.PHONE -> {
                findCachedView<ImageView>(
                        R.id.feedback_item_icon).setImageResource(R.drawable.ic_feedback_phone)
                findCachedView<TextView>(
                        R.id.feedback_item_title).text = context.getText(R.string.feedback_view_call)
            }
            FeedbackType.MAIL -> {
                findCachedView<ImageView>(
                        R.id.feedback_item_icon).setImageResource(R.drawable.ic_feedback_mail)
                findCachedView<TextView>(
                        R.id.feedback_item_title).text = context.getText(R.string.feedback_view_mail)
            }
            FeedbackType.WHATSAPP -> {
                findCachedView<ImageView>(
                        R.id.feedback_item_icon).setImageResource(R.drawable.ic_feedback_whatsapp)
                findCachedView<TextView>(
                        R.id.feedback_item_title).text = context.getText(R.string.feedback_view_whatsapp)
            }
            FeedbackType.VIBER -> {
                findCachedView<ImageView>(
                        R.id.feedback_item_icon).setImageResource(R.drawable.ic_feedback_viber)
                findCachedView<TextView>(
                        R.id.feedback_item_title).text = context.getText(R.string.feedback_view_viber)
            }
            FeedbackType.VK -> {
                findCachedView<ImageView>(
                        R.id.feedback_item_icon).setImageResource(R.drawable.ic_feedback_vk)
                findCachedView<TextView>(
                        R.id.feedback_item_title).text = context.getText(R.string.feedback_view_vk)
            }
            FeedbackType.TELEGRAM -> {
                findCachedView<ImageView>(
                        R.id.feedback_item_icon).setImageResource(R.drawable.ic_feedback_telegram)
                findCachedView<TextView>(
                        R.id.feedback_item_title).text = context.getText(R.string.feedback_view_telegram)
            }
            FeedbackType.OK -> {
                findCachedView<ImageView>(
                        R.id.feedback_item_icon).setImageResource(R.drawable.ic_feedback_ok)
                findCachedView<TextView>(
                        R.id.feedback_item_title).text = context.getText(R.string.feedback_view_ok)
            }
            FeedbackType.INSTAGRAM -> {
                findCachedView<ImageView>(
                        R.id.feedback_item_icon).setImageResource(R.drawable.ic_feedback_instagram)
                findCachedView<TextView>(
                        R.id.feedback_item_title).text = context.getText(R.string.feedback_view_instagram)
            }
            FeedbackType.FACEBOOK -> {
                findCachedView<ImageView>(
                        R.id.feedback_item_icon).setImageResource(R.drawable.ic_feedback_facebook)
                findCachedView<TextView>(
                        R.id.feedback_item_title).text = context.getText(R.string.feedback_view_facebook)
            }
            FeedbackType.NONE -> {
                // Clears both rather than leaving them as they were, so a reused row set back to
                // NONE shows no old channel.
                findCachedView<ImageView>(R.id.feedback_item_icon).setImageDrawable(null)
                findCachedView<TextView>(R.id.feedback_item_title).text = null
            }
        }
    }

    private fun <T : View> findCachedView(id: Int): T {
        // A cache hit skips the hierarchy search; on a miss the findViewById result is stored only
        // when it is not null. The cast to T is unchecked, so the type argument must match the
        // real view class for that id.
        return (viewCache[id] ?: findViewById<T>(id)?.also { viewCache[id] = it }) as T
    }

    interface Listener {
        fun onClick()
    }
}
