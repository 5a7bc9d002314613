/*
 * Shows the referral-code sharing screen. The static start() builds the launch Intent with the
 * start mode as an ordinal extra and keeps an optional callback in the companion. onCreate
 * inflates the layout, binds views and injects the presenter and screen view. It then attaches
 * that view to the container and hands the presenter the view, itself as listener, and the decoded
 * start mode. The presenter's onStart and onStop follow onResume and onPause, and the stored
 * callback runs when the activity is finishing.
 */
package ru.zenrenix.taxophone.ui.sharing

import app.analytics.ActivityNames
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity
import butterknife.BindView
import butterknife.ButterKnife
import app.di.ComponentProvider
import app.di2.ActivityModule2
import app.sharing.SharingPresenter
import app.sharing.SharingScreenView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.base.BaseActivity

@Suppress("DEPRECATION")
class SharingActivity : ViewCacheActivity(), Callback, SharingPresenter.Listener {

    enum class StartMode {
        ORDER_FINISH, // показывается при завершении заказа
        MENU,         // показывается по нажатию на поделиться в меню,
        PUSH          // показывается если получен Push о поделиться,
        ,
        UNKNOWN,
    }

    companion object Launcher {
        @JvmStatic
        fun start(context: Context?, source: StartMode, callback: BaseActivity.ActionCallback?) {
            // A null context ends the call without storing the callback or starting anything; the
            // callback is only set as a side effect inside apply, and the Intent itself does not
            // carry it.
            val intent = Intent(context ?: return, SharingActivity::class.java).apply {
                finishCallback = callback
                putExtra("start_mode", source.ordinal)
            }

            context?.startActivity(intent)
        }

        /**
         * Lives in the companion, so it is shared by every instance, and each start call
         * overwrites the previous value.
         */
        private var finishCallback: BaseActivity.ActionCallback? = null
    }

    @BindView(R.id.sharing_root)
    lateinit var rootView: ConstraintLayout

    @BindView(R.id.sharing_container)
    lateinit var container: ViewGroup

    @BindView(R.id.sharing_close)
    lateinit var closeImageView: ImageView

    lateinit var presenter: SharingPresenter

    lateinit var view: SharingScreenView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sharing)
        // Binding must come before the close image is used below, and injection before view or
        // presenter are touched, since reading an unset lateinit field throws.
        ButterKnife.bind(this)
        injectDependencies()

        view.bindCloseButton(closeImageView, this)

        // The injected screen view is cast to View here, so an implementation that is not a View
        // throws ClassCastException.
        attachViewById(container.id, view as View)
        presenter.onData(view)
        presenter.setCallback(this)
        presenter.setShareSource(startMode)
    }

    override fun onResume() {
        super.onResume()
        presenter.onStart()
        presenter.refresh()
        openNextScreen()
    }

    override fun onPause() {
        // Stops the presenter before the base pause, mirroring onStart, which runs after the base
        // resume.
        presenter.onStop()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // Runs only when the screen is really closing, then is cleared so it fires at
        // most once per start.
        if (isFinishing) {
            finishCallback?.execute()
            finishCallback = null
        }

        super.onDestroy()
    }

    override fun call() {
        onBackPressed()
    }

    override fun showMessage(message: String) {
        showLayoutMessage(message)
    }

    private val startMode: StartMode
        get() {
            intent?.extras?.let {
                val mode = it.getInt("start_mode")
                // Decodes the ordinal written by start(): MENU is passed as 1 and read back as
                // MENU, and any other number falls through to UNKNOWN.
                when (mode) {
                    StartMode.ORDER_FINISH.ordinal -> return StartMode.ORDER_FINISH
                    StartMode.MENU.ordinal         -> return StartMode.MENU
                    StartMode.PUSH.ordinal         -> return StartMode.PUSH
                }
            }

            return StartMode.UNKNOWN
        }

    private fun openNextScreen() {
        presenter.getResourceProvider().trackScreen(
            this,
            ActivityNames.referralCodeSharingActivity,
            SharingActivity::class.java,
            Bundle()
        )
    }

    fun injectDependencies() {
        ComponentProvider.builder()
            .activityModule2(ActivityModule2(this))
            .build()
            .inject(this)
    }
}
