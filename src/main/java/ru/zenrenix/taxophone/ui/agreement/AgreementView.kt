/*
 * Shows the agreement as a zoomable image inside a scrolling container, with a progress bar, a
 * share button and a snackbar for messages. The presenter drives it through the contract:
 * setLoading toggles the spinner, setBitmap swaps the image, setRetryAction wires the button and
 * showMessage reports text with an optional action.
 */
package ru.zenrenix.taxophone.ui.agreement

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import ui.widgets.OverScrollView
import agreement.AgreementViewContract
import app.ui.base.Callback
import order_map.ThemeColor
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.TouchImageView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class AgreementView(context: Context) : OverScrollView(context), AgreementViewContract {

    @BindView(R.id.agreement_image)
    lateinit var imageView: TouchImageView

    @BindView(R.id.agreement_progress)
    lateinit var waitProgressBar: ProgressBar

    @BindView(R.id.agreement_share)
    lateinit var shareButton: Button

    @BindView(R.id.agreement_root)
    lateinit var rootLayout: ConstraintLayout

    /**
     * Created on the first message and reused by every later one.
     */
    private var snackbar: Snackbar? = null

    private val maxZoom = 5f

    init {
        initViews()
    }

    /**
     * The inflated layout is added as a child before binding, because ButterKnife looks up the
     * annotated ids inside this view.
     */
    private fun initViews() {
        addView(
            LayoutInflater.from(context).inflate(R.layout.layout_agreement_view, this, false),
        )
        ButterKnife.bind(this)
    }

    override fun onReadyToShow() {}

    override fun setLoading(visible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        waitProgressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setupTopBar(
        topBarView: TopBarView,
        callback: Callback?,
    ) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.applyTitleStyle()
        with(topBarView) {
            setBackgroundType(ThemeColor.WHITE)
            setBackBackgroundType(ThemeColor.WHITE)
            // With a null callback the bar still takes taps but does nothing.
            setClickListener { callback?.call() }
            title = context.getString(R.string.offer_site_title)
        }
        topBarView.onReadyToShow()
    }

    override fun showMessage(
        text: String,
        action: String?,
        callback: (() -> Unit)?,
    ) {
        // A message that is still showing is dismissed before the reused instance is updated and
        // shown again.
        snackbar?.let { if (it.isShown) it.dismiss() }
        if (snackbar == null) {
            snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT)
        }
        // make supplies the text only when the instance is first created, so setText is what
        // replaces the text on a reused snackbar.
        snackbar!!.setText(text)
        // With no action label the default button string is used; for example, showMessage("x",
        // null, cb) shows that label, and a tap on it dismisses the bar and then runs cb.
        snackbar!!.setAction(action ?: context.getString(R.string.app_error_dialog_btn)) {
            snackbar!!.dismiss()
            callback?.invoke()
        }
        snackbar!!.show()
    }

    override fun setRetryAction(onShare: () -> Unit) {
        shareButton.text = context.getText(R.string.download_agreement_title)
        // Each call replaces the earlier listener, so only the latest onShare runs.
        shareButton.setOnClickListener { onShare.invoke() }
    }

    override fun setBitmap(bitmap: Bitmap?) {
        imageView.resetZoom()
        imageView.setImageBitmap(bitmap)
        // A null bitmap still leaves the image view visible.
        imageView.visibility = View.VISIBLE
        imageView.maxZoom = maxZoom
    }
}
