/*
 * Builds the family screen's FamilyPaymentsPresenter and FamilyView, each a new instance made from
 * the stored Context.
 */
package app.di2

import android.content.Context
import family.FamilyPaymentsPresenter
import family.FamilyPresenter
import family.FamilyView2
import ru.zenrenix.taxophone.ui.family.FamilyView

class FamilyModule(private val context: Context) {

    fun createPresenter(): FamilyPresenter = FamilyPaymentsPresenter(context)

    fun createView(): FamilyView2 = FamilyView(context)
}
