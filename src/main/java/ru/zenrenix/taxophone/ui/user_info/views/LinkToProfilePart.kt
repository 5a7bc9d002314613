/*
 * Builds a profile link row: creating it inflates its layout into itself, binds the icon, arrow
 * and text views, and tints the arrow with the accent colour. The image and text properties are
 * only copied into the views when onReadyToShow runs.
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
import ru.zenrenix.taxophone.utils.BitmapUtils
import ui.widgets.OverScrollView

/**
 * Часть для открытия страницы данных профиля
 */
class LinkToProfilePart(context: Context, attributes: AttributeSet?) : OverScrollView(context, attributes) {

    @BindView(R.id.link_icon)
    lateinit var iconImageView: ImageView

    @BindView(R.id.link_arrow)
    lateinit var arrowImageView: ImageView

    @BindView(R.id.link_view)
    lateinit var textView: TextView

    var image: Drawable? = null

    var text: String? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.link_to_profile_part_view, this, true)
        // Binding must come after inflation because the bound views exist only once the layout is
        // attached; initArrowIcon then needs the bound arrow view.
        ButterKnife.bind(this)
        initArrowIcon()
    }

    private fun initArrowIcon() {
        arrowImageView.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_arrow_back))
    }

    /**
     * Set image and text before this runs; later changes stay invisible until it runs again, and
     * null clears the view.
     */
    public override fun onReadyToShow() {
        textView.text = text
        iconImageView.setImageDrawable(image)
    }
}
