/*
 * Shows the language selection screen, using the same pattern as the other container activities.
 * It inflates the shared container layout and injects a TopBarMenuPresenter and a TopBarView2
 * through a Dagger module built from this activity. It then attaches the view and wires the
 * presenter before starting it. The presenter is stopped in onDestroy and told about the screen on
 * every resume. When it reports a language change, the base class's onPhotoTaken runs directly.
 * This class's own onPhotoTaken override shows a confirmation dialog instead.
 */
package ru.zenrenix.taxophone.ui.select_lang

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import butterknife.BindView
import butterknife.ButterKnife

import app.di2.SelectLangModule
import app.di.DaggerSelectLangComponent
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity

import javax.inject.Inject

import priravan.TopBarMenuPresenter
import priravan.TopBarView2

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ui.dialog.AppDialogFragment

class SelectLangActivity : ViewCacheActivity(), Callback, TopBarMenuPresenter.TopBarMenuCallback {

    @BindView(R.id.container)
    lateinit var container: ViewGroup

    @BindView(R.id.top_bar_view)
    lateinit var topBarView: TopBarView

    @Inject
    lateinit var presenter: TopBarMenuPresenter

    @Inject
    lateinit var view: TopBarView2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)

        ButterKnife.bind(this)

        injectDependencies()

        // The injected TopBarView2 is cast to View and throws if it is not an Android View.
        attachViewById(container.id, view as View)

        presenter.onData(view)
        // Registers this activity so the presenter can call onLanguageChanged.
        presenter.bindCallback(this)
        presenter.bindTopBar(topBarView, this)
        presenter.onStart()
    }

    override fun onDestroy() {
        presenter.onStop()

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        presenter.openScreen(this, SelectLangActivity::class.java)
    }

    /**
     * Clicks on the top bar's back button come here and act as a normal back press.
     */
    override fun call() {
        onBackPressed()
    }

    override fun onLanguageChanged() {
        applyLanguageChange()
    }

    // The app starts again in the new language (the base restart).
    private fun applyLanguageChange() {
        // Calling super skips this class's onPhotoTaken override, so the confirmation dialog is
        // not shown on this path.
        super.onPhotoTaken()
    }

    /**
     * The first button asks the presenter to hide the top bar, and the second just closes the
     * dialog. With setCancelable(false), the dialog can only be closed through one of these two
     * buttons.
     */
    public override fun onPhotoTaken() {
        AppDialogFragment.Builder(this)
            .setTitleRes(R.string.data_loss_dialog_title)
            .setMessageRes(R.string.lang_change_dialog_text)
            .setFirstButton(R.string.activity_taxi_company_select_button) {
                presenter.hideTopBar()
            }
            .setSecondButton(R.string.app_cancel, null)
            .setCancelable(false)
            .show(AppDialogFragment.Builder.randomTag())
    }

    fun injectDependencies() {
        DaggerSelectLangComponent.builder()
            .selectLangModule(SelectLangModule(this))
            .build()
            .inject(this)
    }

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, SelectLangActivity::class.java))
        }
    }
}
