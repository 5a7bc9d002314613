package app.di2

import about.AboutPresenter
import about.AboutPresenter2
import about.AboutView
import android.content.Context
import ru.zenrenix.taxophone.ui.about.AboutView as AboutScreenView

/**
 * Each call creates a new presenter or view of the about screen from the stored context.
 */
class AboutActivityModule(private val context: Context) {

    fun createPresenter(): AboutPresenter = AboutPresenter2(context)

    fun createView(): AboutView = AboutScreenView(context)
}
