package addcard

import androidx.appcompat.app.AppCompatActivity
import app.dialogs.CardAuthDialog
import app.ui.base.Callback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The add-card screen's presenter: binds a card through the gate, either with the card form in
 * the app or with the gate's web form.
 */
interface AddCardContract {

    enum class PaymentType {
        NONE,
        TYPE_WEB,
        TYPE_APP
    }

    /** What the screen does when the card is bound, needs a code, or cannot be bound here. */
    interface AddCardListener {
        fun finishWithResult()

        fun showAuthDialog()

        fun onFinish()
    }

    fun refresh()

    fun setListener(listener: AddCardListener)

    fun onDetach()

    fun attachView(view: AddCardContractView)

    fun launchActivity(activity: AppCompatActivity, clazz: Class<*>)

    fun injectDependencies()

    fun setupTopBar(topBarView: TopBarView, topBarListener: Callback?)

    fun release()

    fun setAuthorizationPath(authorizationPath: String?)

    fun needsWebAuthorization(): Boolean

    fun isAppPaymentType(): Boolean

    fun createCardCallbacks(): CardAuthDialog.CardAuthDialogListener

    fun resetCardStatus()
}
