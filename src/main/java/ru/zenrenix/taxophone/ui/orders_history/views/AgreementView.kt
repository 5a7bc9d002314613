/*
 * Shows a tappable offer icon and caption inside an OverScrollView and reports a tap to an
 * OfferListener. The layout is inflated into the view itself, and its children are bound by
 * ButterKnife at construction. Texts, the icon, visibility and click handlers are set only once
 * onReadyToShow runs. A tap locks the view and shows a progress bar in place of the icon.
 * setLoading(false) must be called afterwards to unlock it, otherwise later taps are ignored.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ui.widgets.OverScrollView

class AgreementView(
        context: Context,
        attributeSet: AttributeSet?
) : OverScrollView(context, attributeSet) {

    interface OfferListener {
        fun onAccept()
    }

    @BindView(R.id.download_offer_image_view) lateinit var downloadOfferImageView: ImageView
    @BindView(R.id.download_offer_progress_bar) lateinit var downloadOfferProgressBar: ProgressBar
    @BindView(R.id.download_offer_text_view) lateinit var downloadOfferTextView: TextView

    var listener: OfferListener? = null

    var locked = false

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_agreement_view, this, true)
        ButterKnife.bind(this)
    }

    private fun setupViews() {
        downloadOfferTextView.text = context.getText(R.string.download_agreement_title)
        downloadOfferImageView.setImageDrawable(BitmapUtils.createStateListFromResources(
                R.drawable.ic_transporter_partner_info_offer,
                R.color.auth_view_toolbar_action_color,
                R.color.secondary_text_color
        ))
        // The icon and the caption both lead to the same guarded accept path.
        downloadOfferImageView.setOnClickListener { acceptAgreement() }
        downloadOfferTextView.setOnClickListener { acceptAgreement() }

        downloadOfferTextView.visibility = View.VISIBLE
        downloadOfferImageView.visibility = View.VISIBLE
    }

    private fun acceptAgreement() {
        // locked turns repeated taps into a single onAccept call until setLoading(false) clears
        // it. The flag is set here before setLoading(true) sets it again.
        if (!locked) {
            locked = true
            setLoading(true)
            listener?.onAccept()
        }
    }

    override fun onReadyToShow() {
        setupViews()
    }

    fun setLoading(loading: Boolean) {
        if (loading) {
            locked = true
            // INVISIBLE keeps the icon's space in the layout, so nothing shifts while the progress
            // bar shows.
            downloadOfferImageView.visibility = View.INVISIBLE
            downloadOfferProgressBar.visibility = View.VISIBLE
        } else {
            downloadOfferImageView.visibility = View.VISIBLE
            downloadOfferProgressBar.visibility = View.GONE
            locked = false
        }
    }
}
