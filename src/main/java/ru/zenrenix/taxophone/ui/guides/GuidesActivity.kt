/*
 * Hosts the guide screen. `start` puts a boolean auto flag in the intent. `onCreate` inflates the
 * layout, binds views, injects the presenter and the `GuideScreen`, and attaches that screen into
 * the container. It then sets the presenter's mode from the flag, registers this activity as the
 * screen host and runs the presenter through a fixed sequence of calls. Lifecycle callbacks toggle
 * the loading state, and `onClose` decides whether `MainActivity` is launched before finishing.
 */
package ru.zenrenix.taxophone.ui.guides

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity
import butterknife.BindView
import butterknife.ButterKnife
import app.di.GuidesActivityInjectorFactory
import guides2.GuideScreen
import guides2.GuidesView as GuidesPresenter
import javax.inject.Inject
import app.di2.GuidesModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.MainActivity

class GuidesActivity : ViewCacheActivity(), Callback, GuidesPresenter.ScreenHost {

    @BindView(R.id.container)
    lateinit var container: ViewGroup

    /**
     * Missing extras or a missing key give false, which selects MANUAL mode.
     */
    private val isAutoStart get() = intent?.extras?.getBoolean(PARAM_START_MODE) ?: false

    @Inject
    lateinit var presenter: GuidesPresenter

    @Inject
    lateinit var view: GuideScreen

    companion object Starter {

        @JvmStatic
        fun start(context: Context, auto: Boolean) {
            val intent = Intent(context, GuidesActivity::class.java)
            intent.putExtra(PARAM_START_MODE, auto)
            context.startActivity(intent)
        }

        private const val PARAM_START_MODE = "start_mode"
    }

    override fun onClose() {
        // Only AUTO mode launches `MainActivity` before finishing; MANUAL mode just finishes.
        if (presenter.mode == GuidesPresenter.GuidesMode.AUTO) {
            MainActivity.launch(this)
        }
        finish()
    }

    /**
     * `Callback` invocations are routed to the normal back handling.
     */
    override fun call() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_guides)
        // Binding must follow `setContentView` so `R.id.container` exists, and injection must
        // precede any use of the `lateinit` presenter or view, which would otherwise throw
        // `UninitializedPropertyAccessException`.
        ButterKnife.bind(this)
        injectDependencies()

        // The injected `GuideScreen` must be a `View`, or this cast throws `ClassCastException`.
        attachViewById(container.id, view as View)
        presenter.setLoadingVisible(true)
        // The mode is set before `refresh` and the other presenter calls, so they all see it.
        presenter.mode = if (isAutoStart) GuidesPresenter.GuidesMode.AUTO else GuidesPresenter.GuidesMode.MANUAL
        presenter.refresh()
        presenter.screenHost = this
        presenter.onData(view)
        presenter.dismiss()
        presenter.onStart()
    }

    override fun onDestroy() {
        // Glide's in-memory cache is cleared before the activity is torn down.
        com.bumptech.glide.Glide.get(this).clearMemory()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        presenter.showScreen(this, GuidesActivity::class.java)
        presenter.hideProgress()
    }

    override fun onStop() {
        // Loading is hidden on stop; only `onCreate` turns it back on.
        presenter.setLoadingVisible(false)
        super.onStop()
    }

    /**
     * Gives the presenter this activity's support fragment manager through `ScreenHost`.
     */
    override fun getFragment(): FragmentManager = supportFragmentManager

    fun injectDependencies() {
        GuidesActivityInjectorFactory
                .builder()
                .setModule(GuidesModule(this))
                .build()
                .inject(this)
    }
}
