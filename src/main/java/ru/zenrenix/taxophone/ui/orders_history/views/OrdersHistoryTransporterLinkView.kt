/*
 * Shows a title row with an icon from BitmapUtils.getAccentDrawable and reports taps to a
 * ClickListener. onReadyToShow sets the title, sets the icon and attaches the click handler, so
 * taps do nothing before it runs.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.annotation.SuppressLint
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
import app.util.DeviceUtils
import ui.widgets.OverScrollView

@SuppressLint("ViewConstructor")
class OrdersHistoryTransporterLinkView(context: Context, attrs: AttributeSet) : OverScrollView(context, attrs) {

    @BindView(R.id.clickable_view) lateinit var clickableView: View
    @BindView(R.id.title_text_view) lateinit var titleTextView: TextView
    @BindView(R.id.icon_image_view) lateinit var iconImageView: ImageView
    var listener: ClickListener? = null

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_transporter_view, this, true)
        ButterKnife.bind(this)
    }

    private fun setupClick() {
        clickableView.setOnClickListener {
            // The listener is read when the delayed call runs, 100 ms after the tap. A listener
            // set or cleared in that window is the one used, and null means the tap is ignored.
            postDelayed({ listener?.onClick() }, 100)
        }
    }

    private fun bindIcon() {
        val drawable = BitmapUtils.getAccentDrawable(R.drawable.ic_attrs_more)
        iconImageView.setImageDrawable(drawable)
        if (DeviceUtils.isRtl()) {
            // In right-to-left layouts the icon is rotated 180 degrees to match the reversed
            // direction.
            iconImageView.rotation = 180f
        }
    }

    private fun bindTitle() {
        titleTextView.setText(R.string.transporter_view_header)
    }

    public override fun onReadyToShow() {
        bindTitle()
        bindIcon()
        setupClick()
    }

    /**
     * Implemented by the owner to react to taps on clickableView.
     */
    interface ClickListener {
        fun onClick()
    }
}
