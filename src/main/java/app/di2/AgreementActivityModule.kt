package app.di2

import agreement.AgreementPresenter
import agreement.AgreementPresenter2
import agreement.AgreementViewContract
import android.content.Context
import ru.zenrenix.taxophone.ui.agreement.AgreementView

/**
 * Each call creates a new presenter or view of the agreement screen from the stored context.
 */
class AgreementActivityModule(private val context: Context) {

    fun createPresenter(): AgreementPresenter = AgreementPresenter2(context)

    fun createView(): AgreementViewContract = AgreementView(context)
}
