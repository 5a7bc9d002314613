/*
 * Builds a profile button showing a title, a value and an icon. Creating it inflates and binds the
 * layout, while title, value and image stay in plain properties until onReadyToShow copies them
 * across.
 */
package ru.zenrenix.taxophone.ui.user_info.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ui.widgets.OverScrollView

/**
 * Кнопка профиля с заголовком, значением и иконкой
 */
class ProfileButton(context: Context, attributes: AttributeSet?) : OverScrollView(context, attributes) {

    @BindView(R.id.profile_button_title)
    lateinit var titleTextView: TextView

    @BindView(R.id.profile_button_icon)
    lateinit var iconImageView: ImageView

    @BindView(R.id.profile_button_content)
    lateinit var valueTextView: TextView

    var title: String? = null

    var image: Drawable? = null

    var value: String? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.profile_button_view, this, true)
        ButterKnife.bind(this)
    }

    /**
     * All three views are refreshed together, so a null property clears its view rather than
     * keeping the earlier content.
     */
    public override fun onReadyToShow() {
        titleTextView.text = title
        valueTextView.text = value
        iconImageView.setImageDrawable(image)
    }
}
