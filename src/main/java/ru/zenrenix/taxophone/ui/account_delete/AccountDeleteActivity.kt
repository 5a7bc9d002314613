/*
 * Hosts the account-deletion screen. In onCreate it binds the layout's views, fills `view` and
 * `presenter` through the injector, puts the view into the content container, then gives the
 * presenter this activity as listener, the view and the top bar before starting it. The presenter
 * answers through the ViewListener callbacks below: progress and flap visibility, showing and
 * hiding the keyboard, and data ready. `presenter.onStart` in onCreate is paired with
 * `presenter.onStop` in onDestroy.
 */
package ru.zenrenix.taxophone.ui.account_delete

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import accountdelete.AccountDeletePresenter
import accountdelete.AccountDeleteView
import app.analytics.ActivityNames
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity
import butterknife.BindView
import butterknife.ButterKnife
import app.di.AccountDeleteActivityInjectorFactory
import app.di2.AccountDeleteModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class AccountDeleteActivity : ViewCacheActivity(), Callback, AccountDeletePresenter.ViewListener {

    companion object Launcher {

        /**
         * A null context starts nothing.
         */
        fun start(context: Context?) {
            val intent = Intent(context ?: return, AccountDeleteActivity::class.java)
            context?.startActivity(intent)
        }
    }

    /**
     * Both lateinit fields are set only by injectDependencies, so any read before it runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var view: AccountDeleteView
    lateinit var presenter: AccountDeletePresenter

    @BindView(R.id.content_container)
    lateinit var container: ViewGroup

    @BindView(R.id.load_progress)
    lateinit var loadInProgress: ProgressBar

    @BindView(R.id.white_flap)
    lateinit var whiteFlap: View

    @BindView(R.id.standard_top_bar)
    lateinit var topBarView: TopBarView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_delete)
        ButterKnife.bind(this)
        // Injection has to come before the next line, which is the first read of `view`.
        injectDependencies()
        // The cast needs the injected AccountDeleteView to be an Android View, otherwise it throws
        // ClassCastException.
        attachViewById(container.id, view as View)
        presenter.setKeyboardListener(this)
        presenter.onData(view)
        presenter.setupTopBar(topBarView, this)
        presenter.onStart()
        presenter.dismiss()
    }

    override fun onDestroy() {
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        openNextScreen()
    }

    override fun onStop() {
        // Hides the keyboard through the view's edit field whenever the activity stops, so it is
        // not left open behind another screen.
        onHideKeyboard(view.editView)
        super.onStop()
    }

    override fun onEditStateChanged(inProgress: Boolean, visible: Boolean) {
        // The two flags are independent: `inProgress` drives the spinner and `visible` drives the
        // flap, so either can show without the other.
        loadInProgress.visibility = if (inProgress) View.VISIBLE else View.GONE
        whiteFlap.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun call() {
        // The top bar is set up with this activity as its Callback, so its back click ends up in
        // onBackPressed.
        onBackPressed()
    }

    override fun onHideKeyboard(view: View) {
        hideKeyboard(view)
    }

    override fun onShowKeyboard(view: View) {
        // Клавиатура показывается с задержкой 500 мс.
        Handler(Looper.getMainLooper()).postDelayed({
            showKeyboard(view)
        }, 500L)
    }

    override fun onDataReady() {
        onPhotoTaken()
    }

    private fun openNextScreen() {
        // Runs on every resume, so the screen is reported again each time it returns to the
        // foreground, always with an empty Bundle.
        presenter.navigator.trackScreen(this, ActivityNames.accountDeleteActivity, AccountDeleteActivity::class.java, Bundle())
    }

    /**
     * Builds the component around a module wrapping this activity and injects the `view` and
     * `presenter` fields.
     */
    fun injectDependencies() {
        AccountDeleteActivityInjectorFactory
            .builder()
            .setModule(AccountDeleteModule(this))
            .build()
            .inject(this)
    }
}
