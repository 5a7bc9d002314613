/*
 * A scrollable view that the add-card presenter drives through AddCardContractView. At
 * construction it inflates its layout into itself, binds its child views, and creates one native
 * card form and one web card form. Either form is placed into the add_card_container on demand.
 * Beyond that, the presenter controls one reused snackbar, an action button, a progress overlay,
 * an error text and the top bar.
 */
package ru.zenrenix.taxophone.ui.add_card

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import addcard.AddCardContractView
import app.ui.base.Callback
import butterknife.BindView
import butterknife.ButterKnife
import callbacks.UnitCallback
import app.ui.addcard.AddCardView as AddCardAppView
import app.ui.addcard.AddCardWebView
import com.google.android.material.snackbar.Snackbar
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import order_map.ThemeColor
import ui.widgets.OverScrollView

class AddCardView(context: Context) : OverScrollView(context), AddCardContractView {

    /**
     * This init block sits above the fields and runs in declaration order. Any property given an
     * initializer below it would overwrite whatever initialize() set.
     */
    init {
        initialize()
    }

    @BindView(R.id.root_view)
    lateinit var rootView: ConstraintLayout

    @BindView(R.id.transparent_white_background)
    lateinit var whiteBackgroundView: View

    @BindView(R.id.add_card_error_msg)
    lateinit var errorTextView: TextView

    @BindView(R.id.add_card_button)
    lateinit var addCardButton: Button

    @BindView(R.id.add_card_progress)
    lateinit var waitProgress: ProgressBar

    private lateinit var addCardAppType: AddCardAppView
    private lateinit var addCardWebType: AddCardWebView

    private var snackbar: Snackbar? = null

    private fun initialize() {
        LayoutInflater.from(context).inflate(R.layout.layout_add_card_view, this, true)
        ButterKnife.bind(this)

        addCardAppType = AddCardAppView(context)
        addCardWebType = AddCardWebView(context)

        // The error text is set once here. Later only setErrorVisible changes whether it shows.
        showErrorTitle()
    }

    private fun showErrorTitle() {
        errorTextView.text = context.getText(R.string.dialog_about_unable_to_cancel_order_title)
    }

    override fun showAddCardWeb(url: String?, listener: AddCardWebView.PageListener) {
        addCardWebType.apply {
            // The URL is replaced on every call, even when the form is already shown.
            urlString = url
            // Adds the web form only if that same instance is not already in the container, so
            // repeated calls do not show it twice.
            if(!this@AddCardView.containsViewInGroup(R.id.add_card_container, addCardWebType)) {
                this@AddCardView.showViewInGroup(R.id.add_card_container, addCardWebType)
            }
            // The first listener is kept, and listeners passed on later calls are ignored.
            if(this.listener == null) {
                this.listener = listener
            }
            onReadyToShow()
        }
    }

    override fun onReadyToShow() {
    }

    override fun showAddCardApp(listener: AddCardAppView.CardListener) {
        addCardAppType.apply {
            // Same single-show guard as the web form, but for the native form instance.
            if(!this@AddCardView.containsViewInGroup(R.id.add_card_container, addCardAppType)) {
                this@AddCardView.showViewInGroup(R.id.add_card_container, addCardAppType)
            }
            if(this.listener == null) {
                this.listener = listener
            }
        }
    }

    override fun setInteractive(interactive: Boolean) {
        // Only the native form's fields are toggled. The web form is left as it is.
        addCardAppType.setFieldsEnabled(interactive)
    }

    override fun showSnackbar(text: String, actionText: String?, clickHandler: UnitCallback<Unit>?) {
        // A visible snackbar is dismissed first, so the new message replaces it instead of
        // queueing behind it.
        snackbar?.apply {
            if (this.isShown) {
                dismiss()
            }
        }

        // Created once, anchored to rootView with LENGTH_SHORT. Later calls reuse it and only
        // change the text and action.
        if (snackbar == null) {
            snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT)
        }

        snackbar!!.setText(text)
        // With no action text given, the button uses the app's error-dialog button string.
        val buttonText = actionText
            ?: context.getString(R.string.app_error_dialog_btn)

        // The action is replaced on each call. A click dismisses the snackbar, then runs the
        // handler, if any.
        snackbar!!.setAction(buttonText) {
            snackbar!!.dismiss()
            clickHandler?.invoke()
        }
        snackbar!!.show()
    }

    override fun hideSnackbar() {
        snackbar?.run {
            if (this.isShown) {
                dismiss()
            }
        }
    }

    override fun setErrorVisible(visible: Boolean) {
        errorTextView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun hideActionButton() {
        addCardButton.run {
            visibility = View.GONE
            // Clearing the listener means a hidden button keeps no handler from its last
            // showActionButton call.
            setOnClickListener(null)
        }
    }

    override fun showActionButton(text: String, enabled: Boolean, clickHandler: UnitCallback<Unit>) {
        addCardButton.text = text
        // `enabled` here decides visibility, not clickability. Whether the button can be clicked
        // is set separately by setActionButtonState.
        addCardButton.visibility = if(enabled) View.VISIBLE else View.GONE
        addCardButton.setOnClickListener {
            clickHandler.invoke()
        }
    }

    override fun setActionButtonState(enabled: Boolean) {
        addCardButton.isEnabled = enabled
    }

    override fun setProgressVisible(visible: Boolean) {
        val visibility = if (visible) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // The white background and the spinner always share one visibility, so the overlay never
        // shows without the spinner.
        whiteBackgroundView.visibility = visibility
        waitProgress.visibility = visibility
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?, title: String) {
        topBarView.apply {
            shouldShowTitle = true
            setBackButtonFlags(true, false)
            applyTitleStyle()

            setBackgroundType(ThemeColor.WHITE)
            setBackBackgroundType(ThemeColor.WHITE)
            // With a null callback the back click does nothing. The activities pass themselves, so
            // the click leads to their onBackPressed.
            setClickListener { callback?.call() }
            setTitle(title)

            onReadyToShow()
        }
    }


}
