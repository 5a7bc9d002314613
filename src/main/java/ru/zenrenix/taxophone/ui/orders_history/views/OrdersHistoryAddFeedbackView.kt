/*
 * Shows a fixed "add feedback" row: one text and two accent-tinted icons, filled once during
 * construction. onReadyToShow does nothing, so the content never changes after init. Any click
 * handling would come from code attaching a listener to ratingClickableView.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ui.widgets.OverScrollView

class OrdersHistoryAddFeedbackView(
    context: Context, attrs: AttributeSet?
) : OverScrollView(context, attrs) {

    init {
        inflateLayout()
    }

    @BindView(R.id.order_history_add_feedback_clickable) lateinit var ratingClickableView: View
    @BindView(R.id.order_history_add_feedback_text) lateinit var ratingTextView: TextView
    @BindView(R.id.order_history_add_feedback_icon) lateinit var ratingIconImageView: ImageView
    @BindView(R.id.order_history_add_feedback_image) lateinit var ratingImageView: ImageView

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_add_feedback_view, this, true)
        ButterKnife.bind(this)
        bindContent()
    }

    private fun bindContent() {
        ratingTextView.setText(R.string.orders_history_add_feedback)
        ratingIconImageView.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_history_comment))
        ratingImageView.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_attrs_more))
    }

    override fun onReadyToShow() {
    }

}
