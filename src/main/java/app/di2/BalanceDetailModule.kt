/*
 * Builds the balance detail screen: createPresenter returns a new AccountHistoryPresenter as
 * BalanceDetailView2, and createView a new BalanceDetailView, both from the stored Context.
 */
package app.di2

import android.content.Context
import app.accounthistory.AccountHistoryPresenter
import app.accounthistory.AccountHistoryView
import app.accounthistory.BalanceDetailView2
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailView

class BalanceDetailModule(private val context: Context) {

    fun createPresenter(): BalanceDetailView2 = AccountHistoryPresenter(context)

    fun createView(): AccountHistoryView = BalanceDetailView(context)
}
