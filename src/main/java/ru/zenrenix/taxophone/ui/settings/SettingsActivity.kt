/*
 * Hosts the settings screen: it inflates a layout, binds views, injects a presenter and a settings
 * view, places that view in the container and hands it to the presenter. On creation it asks the
 * service manager to reload services off the main thread, and redraws settings once a result
 * arrives. Each resume redraws settings again, starts the presenter and records a screen-view
 * event. Back presses are intercepted while the group provider has a pending reload.
 */
package ru.zenrenix.taxophone.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.ActivityNames
import app.di.SettingsActivityInjectorFactory
import modules.SettingsModule
import app.events.VirtualServiceManager
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity
import butterknife.BindView
import butterknife.ButterKnife
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import settings.OrderListItem
import settings.SettingsPresenter
import settings.SettingsView as SettingsViewContract

class SettingsActivity : ViewCacheActivity(), Callback, OrderListItem.ProviderType {
    companion object {
        @JvmStatic
        fun start(context: Context?) {
            // A null context returns here, so no intent is built.
            val intent = Intent(context ?: return, SettingsActivity::class.java)
            context?.startActivity(intent)
        }
    }

    @BindView(R.id.container)
    lateinit var container: ViewGroup

    @BindView(R.id.rootView)
    lateinit var rootView: ConstraintLayout

    @BindView(R.id.topBarView)
    lateinit var topBarView: TopBarView

    @Inject
    lateinit var presenter: SettingsPresenter

    @Inject
    lateinit var view: SettingsViewContract

    private var disposable: Disposable? = null

    private fun openScreen() {
        presenter.analytics.trackScreen(this, ActivityNames.settingsActivity, SettingsActivity::class.java, Bundle())
    }

    private fun subscribeToUpdates() {
        // Runs the reload on the io scheduler and delivers on the main thread. The success handler
        // disposes the subscription, so only the first result triggers a redraw. Errors are only
        // logged, and settings stay as shown.
        disposable = VirtualServiceManager.getInstance()
            .reloadServices(false)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    disposable?.dispose()
                    presenter.showSettings()
                },
                { e ->
                    presenter.logger.logException(e)
                }
            )
    }

    override fun showMessage(messageId: Int) {
        showViewMessageById(rootView, messageId, false)
    }

    override fun call() {
        onBackPressed()
    }

    override fun onBackPressed() {
        // With a pending reload, the first back press clears the flag and runs onPhotoTaken
        // instead of leaving; only a later press reaches the default back handling.
        if (presenter.groupProvider.isPendingReload) {
            presenter.groupProvider.setPendingReload(false)
            onPhotoTaken()
            return
        }

        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        // Binding must come before any use of the lateinit view fields, and injection must come
        // before view and presenter are used.
        ButterKnife.bind(this)

        injectDependencies()

        view.setTopBar(topBarView, this)
        attachViewById(container.id, view as View)

        subscribeToUpdates()

        presenter.attachView(view)
        presenter.setListener(this)
        presenter.trackSettingsOpened()
    }

    override fun onPause() {
        // Cancels a reload still in flight, so its result cannot redraw the screen while it is
        // paused.
        disposable?.dispose()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.showSettings()
        presenter.onStart()

        openScreen()
    }

    fun injectDependencies() {
        SettingsActivityInjectorFactory.builder()
            .module(SettingsModule(this))
            .build()
            .inject(this)
    }
}
