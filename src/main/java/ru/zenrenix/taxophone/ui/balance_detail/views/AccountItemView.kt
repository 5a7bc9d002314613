/*
 * Custom view that inflates the account row layout into itself and binds its icon, title, subtitle
 * and value views; it fills none of them, so callers set their content after construction.
 */
package ru.zenrenix.taxophone.ui.balance_detail.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ui.widgets.OverScrollView

class AccountItemView(context: Context, attrs: AttributeSet?) : OverScrollView(context, attrs) {
    public override fun onReadyToShow() = Unit

    @BindView(R.id.icon_image_view)
    lateinit var iconImageView: ImageView

    @BindView(R.id.title_text_view)
    lateinit var titleTextView: TextView

    @BindView(R.id.subtitle_text_view)
    lateinit var subtitleTextView: TextView

    @BindView(R.id.value_text_view)
    lateinit var valueTextView: TextView

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.account_item_view, this, true)
        // Binding must follow inflation, since the bound ids live in the layout just added;
        // reading any of the four fields before init finishes throws an uninitialized-property
        // error.
        ButterKnife.bind(this)
    }
}
