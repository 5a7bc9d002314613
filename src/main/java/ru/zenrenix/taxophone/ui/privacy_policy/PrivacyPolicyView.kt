/*
 * Provides a scrolling view that inflates the privacy policy layout into itself and shows policy
 * text handed in from outside. It has two display modes. showText shows read-only content, hides
 * the header and accept button, removes the button's listener and drops the content's top margin.
 * showTextWithAction shows the header and button, wires the button to the given handler and adds a
 * large top margin. Both modes make links in the text tappable. showDialog styles a supplied top
 * bar in white with the given title and back-button flag, and forwards its clicks to the optional
 * callback.
 */
package ru.zenrenix.taxophone.ui.privacy_policy

import android.content.Context
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import butterknife.BindView
import butterknife.ButterKnife

import app.ui.base.Callback

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

import ui.widgets.OverScrollView
import order_map.ThemeColor

class PrivacyPolicyView : OverScrollView, app.privacy.ui.PrivacyPolicyView {

    @BindView(R.id.scroll_view)
    lateinit var scrollView: NestedScrollView

    @BindView(R.id.policy_header)
    lateinit var policyHeader: TextView

    @BindView(R.id.policy_content)
    lateinit var policyContent: TextView

    @BindView(R.id.accept_button)
    lateinit var acceptButton: Button

    constructor(context: Context) : super(context) {
        initView()
    }

    /**
     * true sets the top margin to the large_margin dimension and false resets it to 0. The
     * content's parent must supply MarginLayoutParams, or the cast throws ClassCastException.
     */
    private fun applyContentMargin(value: Boolean) {
        val layoutParams: ViewGroup.MarginLayoutParams
        val topMargin: Int

        if (value) {
            layoutParams = policyContent.layoutParams as ViewGroup.MarginLayoutParams
            topMargin = context.resources.getDimension(R.dimen.large_margin).toInt()
        } else {
            layoutParams = policyContent.layoutParams as ViewGroup.MarginLayoutParams
            topMargin = 0
        }

        // The params are written back and a layout pass is requested so the new margin takes
        // effect right away.
        layoutParams.topMargin = topMargin
        policyContent.layoutParams = layoutParams
        policyContent.requestLayout()
    }

    private fun initView() {
        val inflater = LayoutInflater.from(context)
        // With attachToRoot set to true, the layout's children are added directly to this view,
        // which lets ButterKnife.bind(this) find them next.
        inflater.inflate(R.layout.layout_privacy_policy_view, this, true)

        ButterKnife.bind(this)

        // The over-scroll setup needs the bound scrollView, so it has to run after bind.
        setupOverScroll(scrollView)
        bindTexts()
    }

    private fun bindTexts() {
        policyHeader.text = context.getText(R.string.privacy_policy_changes_header)
        acceptButton.text = context.getText(R.string.privacy_policy_title)
    }

    override fun onReadyToShow() {

    }

    override fun showDialog(topBarView: TopBarView, callback: Callback?, title: String, showBackButton: Boolean) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(showBackButton, false)
        topBarView.applyTitleStyle()
        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)
        // The callback may be null, in which case a top bar click does nothing.
        topBarView.setClickListener {
            callback?.call()
        }
        topBarView.setTitle(title)
        topBarView.onReadyToShow()
    }

    override fun showText(text: Spanned) {
        policyContent.text = text
        // LinkMovementMethod makes URL spans in the Spanned text respond to taps. Without it,
        // links are drawn but can't be clicked.
        policyContent.movementMethod = LinkMovementMethod.getInstance()
        policyContent.visibility = View.VISIBLE
        acceptButton.visibility = View.GONE
        policyHeader.visibility = View.GONE
        // Clearing the listener stops a handler left over from an earlier showTextWithAction call
        // from firing while the button is hidden.
        acceptButton.setOnClickListener(null)

        applyContentMargin(false)
    }

    override fun showTextWithAction(content: Spanned, acceptHandler: () -> Unit) {
        policyContent.text = content
        policyContent.movementMethod = LinkMovementMethod.getInstance()
        policyContent.visibility = View.VISIBLE
        acceptButton.visibility = View.VISIBLE
        policyHeader.visibility = View.VISIBLE
        acceptButton.setOnClickListener { acceptHandler.invoke() }

        applyContentMargin(true)
    }
}
