package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import app.menu.RequirementsListView

/**
 * The attributes (requirements) of the bundle shown in the history detail: the same list as on the
 * live bundle screen.
 */
class MenuSpecTransportAttrsListView2(context: Context) : RequirementsListView(context)
