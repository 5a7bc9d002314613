package addcard

import app.ui.addcard.AddCardView
import app.ui.addcard.AddCardWebView
import app.ui.base.Callback
import callbacks.UnitCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The add-card screen's view: the card form or the gate's web form, a progress cover, an error
 * text, messages with an action and one action button.
 */
interface AddCardContractView {
    fun showAddCardWeb(url: String?, listener: AddCardWebView.PageListener)

    fun showAddCardApp(listener: AddCardView.CardListener)

    fun setInteractive(interactive: Boolean)

    fun showSnackbar(text: String, actionText: String?, clickHandler: UnitCallback<Unit>?)

    fun hideSnackbar()

    fun setErrorVisible(visible: Boolean)

    fun hideActionButton()

    fun showActionButton(text: String, enabled: Boolean, clickHandler: UnitCallback<Unit>)

    fun setActionButtonState(enabled: Boolean)

    fun setProgressVisible(visible: Boolean)

    fun setupTopBar(topBarView: TopBarView, callback: Callback?, title: String)
}
