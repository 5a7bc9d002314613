/*
 * Builds the funds filling screen: createPresenter makes a new PaymentCardPresenter and createView
 * a new FundsFillingView, both from the stored Context.
 */
package app.di2

import android.content.Context
import app.ui.funds.FundsFillingPresenter
import app.ui.funds.FundsFillingView2
import app.ui.funds.PaymentCardPresenter
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingView

class FundsFillingModule(private val context: Context) {

    fun createPresenter(): FundsFillingPresenter = PaymentCardPresenter(context)

    fun createView(): FundsFillingView2 = FundsFillingView(context)
}
