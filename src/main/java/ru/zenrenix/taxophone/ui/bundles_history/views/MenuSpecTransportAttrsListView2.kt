package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import app.menu.RequirementsListView
import app.requirements.RequirementsManager
import order.OrderManager
import ru.zenrenix.taxophone.TaxophoneApplication
import javax.inject.Inject

/**
 * The attributes (requirements) of the bundle shown in the history detail: the same list as on the
 * live bundle screen, read from the injected managers (the history item of the bundle side).
 */
class MenuSpecTransportAttrsListView2(context: Context) : RequirementsListView(context) {

    @Inject
    lateinit var requirementsProvider: RequirementsManager

    @Inject
    lateinit var jaldaToProvider: OrderManager

    init {
        TaxophoneApplication.getInstance().injector.component.inject(this)
    }
}
