/*
 * Hosts the favourite-addresses screen: it injects a view and a presenter, places the view into
 * the content container, switches the presenter to the address list and registers itself as the
 * presenter's callback. From then on the presenter does the work. It calls back here to show
 * dialogs, show or hide the keyboard, build shortcut intents and refresh shortcuts when favourites
 * change. Back presses follow the presenter's state, and the screen closes only from the address
 * list. Visibility is reported to the presenter in onPause and onResume.
 */
package ru.zenrenix.taxophone.ui.favorite

import addresses.presenter.AddressMode
import addresses.presenter.FavoritePresenter
import addresses.presenter.FavoriteView2
import app.analytics.ActivityNames
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import app.ui.base.ViewCacheActivity
import butterknife.BindView
import butterknife.ButterKnife
import app.di.FavoriteActivityInjectorFactory
import ui.dialog.BaseDialogFragment
import io.reactivex.disposables.Disposable
import app.di2.FavoriteModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.load.InitialActivity

class FavoriteActivity : ViewCacheActivity(), FavoritePresenter.FavoritePresenterCallback {
    lateinit var view: FavoriteView2
    lateinit var presenter: FavoritePresenter

    @BindView(R.id.content_container)
    lateinit var container: ViewGroup

    private var disposable: Disposable? = null

    /**
     * Puts the presenter's saved-address result under the "change" extra with RESULT_OK;
     * onBackPressed calls this only when a caller is waiting for a result.
     */
    private fun setResultWithChange() {
        val result = Intent()
        result.putExtra("change", presenter.returnAddressSaved())
        setResult(Activity.RESULT_OK, result)
    }

    override fun showDialog(dialogFragment: BaseDialogFragment, tag: String) {
        // Running pending transactions right away attaches the dialog before this method returns,
        // instead of on a later frame.
        dialogFragment.showWithTransaction(this.supportFragmentManager, tag)
        supportFragmentManager.executePendingTransactions()
    }

    override fun onFavoritesChanged() {
        // ShortcutManager exists only from API 25 (N_MR1), so older devices skip shortcut updates,
        // as does a device where the service lookup returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val shortcutManager = getSystemService(
                ShortcutManager::class.java
            )
            if (shortcutManager != null) {
                presenter.addShortcutIfNeeded(shortcutManager)
            }
        }
    }

    override fun createShortcutIntent(id: Long): Intent {
        // The shortcut opens the app at its start screen and carries the favourite's id.
        return Intent(this, InitialActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra(InitialActivity.FAVORITE_ID, id)
    }

    override fun call() {
        // Re-runs the whole back sequence, so if the presenter still reports unsaved changes the
        // confirmation is shown again.
        onBackPressed()
    }

    /**
     * Back steps out one layer at a time: search focus first, then unsaved changes (which ask for
     * confirmation and come back through call), then the current
     * mode, and only from the address list does the screen close.
     */
    override fun onBackPressed() {
        when {
            presenter.isSearchOpened() -> presenter.hideSearch()
            presenter.hasUnsavedChanges() -> presenter.showConfirmDialog()
            else -> {
                when (presenter.returnMode()) {
                    AddressMode.SEARCH_MANUAL, AddressMode.EDIT_ADDRESS -> {
                        // The same setMode-then-restoreMode pair that onCreate uses to open the
                        // list.
                        presenter.setMode(AddressMode.ADDRESSES_LIST)
                        presenter.restoreMode()
                    }
                    AddressMode.SEARCH_ON_MAP -> {
                        presenter.showTopBar()
                        presenter.back()
                    }
                    else -> {
                        // callingActivity is non-null only when the screen was started for a
                        // result, as startForResult does; a plain start leaves the result unset.
                        if (callingActivity != null) {
                            setResultWithChange()
                        }
                        super.onBackPressed()
                        finish()
                    }
                }
            }
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_new)
        ButterKnife.bind(this)
        // view and presenter are lateinit and filled here, so every presenter call below must come
        // after this line; container must be bound before it is used.
        injectDependencies()

        attachViewById(container.id, view as View)
        presenter.setView(view)
        // The mode is set before onViewCreate and applied by restoreMode afterwards.
        presenter.setMode(AddressMode.ADDRESSES_LIST)
        presenter.onViewCreate()
        presenter.restoreMode()
        presenter.setOwnListener(this)
        presenter.logFavoritesOpen()
    }


    override fun onHideKeyboard(view: View) {
        hideKeyboard(view )
    }

    override fun onPause() {
        presenter.setScreenVisible(false);
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Screen tracking runs on every resume, not only on first creation.
        navigateToFavorites()
        presenter.setScreenVisible(true);
    }

    override fun onShowKeyboard(view: View) {
        Handler(Looper.getMainLooper()).postDelayed({
            // Search state is checked again when the 250 ms delay ends, so a search closed in that
            // window gets no keyboard.
            if (presenter.isSearchOpened()) {
                showKeyboard(view)
            }
        }, 250L)
    }


    private fun navigateToFavorites() {
        presenter.analytics().trackScreen(this, ActivityNames.favoriteAddressActivity, FavoriteActivity::class.java, Bundle())
    }

    override fun onDestroy() {
        presenter.onViewDestroyed()
        disposable?.dispose()
        disposable = null
        super.onDestroy()
    }

    fun injectDependencies() {
        // Builds a component around a FavoriteModule bound to this activity and injects the
        // lateinit view and presenter.
        FavoriteActivityInjectorFactory.builder()
            .favoriteModule(FavoriteModule(this))
            .build()
            .inject(this)
    }

    companion object {
        @JvmStatic
        fun startForResult(context: Context) {
            val intent = Intent(context, FavoriteActivity::class.java)
            // Only an AppCompatActivity can start the screen for a result with request code 457;
            // any other context does nothing.
            if (context is AppCompatActivity) {
                context.startActivityForResult(intent, 457)
            }
        }

        @JvmStatic
        fun start(context: Context?) {
            // A null context returns early and nothing is started.
            val intent = Intent(context ?: return, FavoriteActivity::class.java)
            context?.startActivity(intent)
        }
    }
}
