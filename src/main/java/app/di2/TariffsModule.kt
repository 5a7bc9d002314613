/*
 * Builds the tariffs screen: a new BrowserPresenter or TariffsView per call, each made from the
 * stored Context.
 */
package app.di2

import android.content.Context
import app.tariffs.BrowserPresenter
import app.tariffs.TariffsView2
import app.tariffs.TariffsWebView
import ru.zenrenix.taxophone.ui.tariffs.TariffsView

class TariffsModule(private val context: Context) {

    fun createPresenter(): TariffsView2 = BrowserPresenter(context)

    fun createView(): TariffsWebView = TariffsView(context)
}
