package app.di2

import accountdelete.AccountDeletePresenter
import accountdelete.AccountDeletePresenter2
import accountdelete.AccountDeleteView
import android.content.Context
import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteView as AccountDeleteScreenView

/**
 * Each call creates a new presenter or view of the account deletion screen from the stored context.
 */
class AccountDeleteModule(private val context: Context) {

    fun createPresenter(): AccountDeletePresenter = AccountDeletePresenter2(context)

    fun createView(): AccountDeleteView = AccountDeleteScreenView(context)
}
