/*
 * Displays a read-only favourite address: it inflates its layout at construction and caps the name
 * at two lines. title, subtitle and hint are plain fields that reach the screen only when
 * onReadyToShow copies them into the child views, so set them before calling it.
 */
package ru.zenrenix.taxophone.ui.favorite.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.EllipsizedTextView
import ui.widgets.OverScrollView

class FavoriteAddressTextView(context: Context, attrs: AttributeSet?) :
    OverScrollView(context, attrs) {

    var title: String? = null
    var subtitle: String? = null
    var hint: String? = null

    val clickableView: View
        get() = findViewById<ConstraintLayout>(R.id.favorite_address_read_root)

    private fun initView() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.favorite_address_view, this, true)
        setupViews()
    }

    private fun setupViews() {
        findViewById<EllipsizedTextView>(R.id.favorite_address_read_name).maxLines = 2
    }

    public override fun onReadyToShow() {
        // The hint shows only while title is null; an empty title still hides it.
        findViewById<TextView>(R.id.favorite_address_hint).text = if (title == null) hint else null
        findViewById<EllipsizedTextView>(R.id.favorite_address_read_name).text = title
        findViewById<TextView>(R.id.favorite_address_subtitle).text = subtitle
    }



    companion object {
    }

    init {
        initView()
    }
}
