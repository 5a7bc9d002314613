/*
 * Draws the about screen, built as a scroll view that inflates its layout and binds its children
 * when constructed. The presenter fills in text through the contract setters. setActionButtons
 * turns four optional rows on or off, each with its divider. setTopBar styles the shared top bar
 * and sends back clicks to the given callback. showDialog reuses a single snackbar for every
 * message, closing any one already on screen first.
 */
package ru.zenrenix.taxophone.ui.about

import about.AboutView as AboutViewContract
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.base.Callback
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import order_map.ThemeColor
import ui.widgets.OverScrollView

class AboutView(context: Context) : OverScrollView(context), AboutViewContract {
    @BindView(R.id.about_title)
    lateinit var appNameTextView: TextView
    @BindView(R.id.about_view_version)
    lateinit var versionTextView: TextView
    @BindView(R.id.about_icon)
    lateinit var iconImageView: ImageView
    @BindView(R.id.about_update)
    lateinit var updateButton: Button
    @BindView(R.id.about_view_limit_mode)
    lateinit var limitedModeTextView: TextView
    @BindView(R.id.about_root_view)
    lateinit var rootLayout: ConstraintLayout

    /**
     * This stays null until the first showDialog call, and after that it holds the one snackbar
     * used for all messages.
     */
    private var snackbar: Snackbar? = null

    @BindView(R.id.about_view_demo)
    lateinit var demoTextView: TextView

    @BindView(R.id.about_view_privacy)
    lateinit var privacyTextView: TextView

    @BindView(R.id.about_view_user_data_change)
    lateinit var userDataTextView: TextView

    @BindView(R.id.about_view_user_data_change_divider)
    lateinit var userDataChangeDivider: View

    @BindView(R.id.about_view_demo_divider)
    lateinit var demoTextViewDivider: View

    @BindView(R.id.about_view_privacy_divider)
    lateinit var privacyDivider: View

    @BindView(R.id.about_view_map_terms)
    lateinit var yandexMapTermsView: TextView

    @BindView(R.id.about_view_map_terms_divider)
    lateinit var yandexMapTermsDivider: View

    /**
     * Inflating and binding happen during construction, so every lateinit view is ready before any
     * setter is called.
     */
    init {
        initView()
    }

    private fun initView() {
        // The layout is inflated without attaching to a root and then added, which makes it a
        // child of this view with its own layout params.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_about_view, this, false))
        ButterKnife.bind(this)
    }

    override fun setAppName(name: String) {
        appNameTextView.text = name
    }

    override fun setTaxophoneVersion(version: String) {
        versionTextView.text = version
    }

    override fun setIcon(icon: Bitmap) {
        iconImageView.setImageBitmap(icon)
    }

    /**
     * The button text is reset on every call, and each call replaces the previous click listener.
     */
    override fun setUpdateHandler(handler: () -> Unit) {
        updateButton.text = context.getString(R.string.about_update_btn_text)
        updateButton.setOnClickListener { handler.invoke() }
    }

    override fun setLimitedMode(text: String?) {
        // Null and empty text are treated the same way. For example, "" clears the text and sets
        // the view to GONE, while "Demo" shows it.
        if (text != null && text.isNotEmpty()) {
            limitedModeTextView.text = text
            limitedModeTextView.visibility = View.VISIBLE
        } else {
            limitedModeTextView.text = null
            limitedModeTextView.visibility = View.GONE
        }
    }

    private fun bindDemo(onShowDemo: () -> Unit, isVisible: Boolean) {
        // Text and listener are set even when the row is hidden, so showing it later needs only a
        // visibility change.
        demoTextView.text = demoTextView.resources.getString(R.string.menu_bottom_item_guide)
        demoTextView.setOnClickListener {
            onShowDemo.invoke()
        }
        demoTextView.visibility = if (isVisible) View.VISIBLE else View.GONE
        // The row and its divider always share the same visibility.
        demoTextViewDivider.visibility = if (isVisible.not()) View.GONE else View.VISIBLE
    }

    private fun bindPrivacy(onShowPrivacy: () -> Unit, isPrivacyVisible: Boolean) {
        // The early return leaves the text and any earlier listener unchanged and only hides the
        // row and its divider.
        if (isPrivacyVisible.not()) {
            privacyTextView.visibility = View.GONE
            privacyDivider.visibility = View.GONE
            return
        }

        privacyDivider.visibility = View.VISIBLE
        privacyTextView.visibility = View.VISIBLE
        privacyTextView.text = privacyTextView.resources.getString(R.string.activity_privacy_policy_title)
        privacyTextView.setOnClickListener {
            onShowPrivacy.invoke()
        }
    }

    private fun bindUserData(onUserDataChange: () -> Unit, isUserDataVisible: Boolean) {
        // This follows the same pattern as privacy: a hidden row keeps its earlier text and
        // listener.
        if (isUserDataVisible.not()) {
            userDataTextView.visibility = View.GONE
            userDataChangeDivider.visibility = View.GONE
            return
        }

        userDataChangeDivider.visibility = View.VISIBLE
        userDataTextView.visibility = View.VISIBLE
        userDataTextView.text = userDataTextView.resources.getString(R.string.personal_data_request)
        userDataTextView.setOnClickListener {
            onUserDataChange.invoke()
        }
    }

    /**
     * This follows the demo pattern: the text and listener are always set, and the row and its
     * divider both follow isVisible.
     */
    private fun bindYandexTerms(onYandexClick: () -> Unit, isVisible: Boolean) {
        yandexMapTermsView.text = resources.getString(R.string.yandex_map_terms)
        yandexMapTermsView.setOnClickListener {
            onYandexClick.invoke()
        }
        yandexMapTermsView.visibility = if (isVisible) View.VISIBLE else View.GONE
        yandexMapTermsDivider.visibility = if (isVisible.not()) View.GONE else View.VISIBLE
    }

    override fun setActionButtons(
            onShowPrivacy: () -> Unit,
            isPrivacyVisible: Boolean,
            onUserDataChange: () -> Unit,
            isUserDataVisible: Boolean,
            onShowDemo: () -> Unit,
            isDemoVisible: Boolean,
            onYandexClick: () -> Unit,
            isYandexTermsVisible: Boolean
    ) {
        // Each flag controls only its own row and divider, so any mix of rows can be visible.
        bindPrivacy(onShowPrivacy, isPrivacyVisible)
        bindUserData(onUserDataChange, isUserDataVisible)
        bindDemo(onShowDemo, isDemoVisible)
        bindYandexTerms(onYandexClick, isYandexTermsVisible)
    }

    override fun setTopBar(topBarView: TopBarView, callback: Callback?) {
        // The title and its style are set before the background types, and onReadyToShow comes
        // last, after all settings are applied.
        topBarView.shouldShowTitle = true
        topBarView.setTitle(topBarView.context.getString(R.string.activity_about_company_title))
        topBarView.applyTitleStyle()

        ThemeColor.WHITE.let {
            topBarView.setBackgroundType(it)
            topBarView.setBackBackgroundType(it)
        }

        // With a null callback the back click is consumed and does nothing.
        topBarView.setClickListener { v ->
            callback?.call()
        }
        topBarView.setBackButtonFlags(true, false)
        topBarView.onReadyToShow()
    }

    override fun showDialog(text: String, actionText: String?, callback: (() -> Unit)?) {
        // A snackbar already on screen is dismissed so the new text replaces it instead of
        // stacking.
        snackbar?.let { snackbar ->
            if (snackbar.isShown) {
                snackbar.dismiss()
            }
        }

        // The snackbar is created once and reused for later messages
        if (snackbar == null) {
            // The first call sets the anchor (rootLayout) and LENGTH_SHORT, and later calls keep
            // both and change only the text and action.
            snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT)
        }

        snackbar?.setText(text)
        // An action is always present: with a null actionText it uses the default error button
        // label. A click dismisses the snackbar before running the callback.
        snackbar?.setAction(actionText ?: context.getString(R.string.app_error_dialog_btn)) {
            snackbar?.dismiss()
            callback?.invoke()
        }
        snackbar?.show()
    }

    /**
     * This view needs no extra work when shown, so the contract hook is left empty.
     */
    override fun onReadyToShow() {}
}
