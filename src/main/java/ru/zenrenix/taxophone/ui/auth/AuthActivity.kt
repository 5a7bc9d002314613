/*
 * Hosts the authentication screen and routes back presses, picked-image results and SMS results to
 * the injected presenter. onCreate binds the layout, injects the presenter and view, attaches the
 * view, and registers this activity as photo listener and as the callback passed to the
 * presenter's setupTopBar. It then reads the launch extras. Both call and onBackPressed branch on
 * the view's display state: the code-check and mail states only move focus or refresh the UI,
 * while other states may reset the view and leave through exitFlow. exitFlow opens the main screen
 * unless the activity was started to return to user info, and it runs the one-shot finish
 * callback.
 */
package ru.zenrenix.taxophone.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.ActivityNames
import app.auth.AuthPhotoView
import app.auth.AuthView2
import app.di.AuthActivityInjectorFactory
import app.di2.AuthModule2
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.ui.auth.AuthView.DisplayState
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class AuthActivity : ViewCacheActivity(), Callback, AuthPhotoView.PhotoListener {
    @BindView(R.id.content_container)
    lateinit var container: ViewGroup

    @BindView(R.id.screen_root)
    lateinit var rootView: ConstraintLayout

    @BindView(R.id.standard_top_bar)
    lateinit var topBarView: TopBarView

    lateinit var presenter: AuthPhotoView
    lateinit var view: AuthView2

    /**
     * Read from the launch extras; when the extra is absent it is false, so exitFlow then opens
     * the main screen.
     */
    private var backToUserInfo = false

    companion object {
        /**
         * Held in the companion, so every instance shares it; each startWithOptions call
         * overwrites it, and start or startWithMode set it to null.
         */
        private var finishCallback: BaseActivity.ActionCallback? = null

        @JvmStatic
        fun startWithMode(
            context: Context?,
            startMode: Boolean,
        ) {
            startWithOptions(context, startMode)
        }

        @JvmStatic
        fun start(context: Context?) {
            startWithOptions(context)
        }

        fun startWithOptions(
            context: Context?,
            startMode: Boolean = false,
            backToUserInfo: Boolean = false,
            callback: BaseActivity.ActionCallback? = null,
        ) {
            finishCallback = callback
            val intent = Intent(context, AuthActivity::class.java)
            intent.putExtra("start_mode", startMode)
            intent.putExtra("backToUserInfo", backToUserInfo)
            context?.startActivity(intent)
        }
    }

    override fun onPhotoTaken() {
        super.onPhotoTaken()
    }

    override fun onPhotoSelected(photoType: Int) {
        showViewMessageById(rootView, photoType, false)
    }

    override fun onCancel() {
        presenter.showDialog(this)
    }

    override fun call() {
        // Differs from onBackPressed in INPUT_INFO: an attached photo is cleared, not just kept.
        // With no photo and no keyboard, the view is reset and the keyboard shown before the
        // shared exit below.
        when (view.getDisplayState()) {
            DisplayState.CHECK_CODE -> {
                // Whether auto-login is on decides between requestFocus and updateUi; in either
                // case the tap is consumed and the screen stays open.
                if (presenter.isAutoLoginEnabled) {
                    presenter?.requestFocus()
                } else {
                    presenter?.updateUi()
                }
                return
            }
            DisplayState.INPUT_INFO -> {
                when {
                    presenter.isPhotoAttached -> {
                        presenter.clearPhoto()
                        return
                    }
                    presenter.isKeyboardVisible -> return
                    else -> {
                        presenter.resetView()
                        presenter.showKeyboard()
                    }
                }
            }
            DisplayState.CHECK_MAIL -> {
                if (presenter.isAutoLoginEnabled) {
                    presenter?.requestFocus()
                } else {
                    presenter?.updateUi()
                }
                return
            }
            DisplayState.MAIL_CONFIRMED -> {
                if (presenter.isAutoLoginEnabled) {
                    presenter?.requestFocus()
                } else {
                    presenter?.updateUi()
                }
                return
            }
            else -> if (presenter.isKeyboardVisible) return else presenter.resetView()
        }
        // Reached only by INPUT_INFO with no photo and no keyboard, or by other states when the
        // keyboard is hidden. The flow exits once and the screen closes.
        exitFlow()
        super.onBackPressed()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        imageReturnedIntent: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        // Any result other than RESULT_OK, a cancelled pick included, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                845 -> if (imageReturnedIntent != null && imageReturnedIntent.data != null) {
                    presenter.showPhotoUri(imageReturnedIntent.data!!)
                }
                846 -> {
                    // A missing "data" extra returns early, and a value that is not a Bitmap is
                    // ignored.
                    val bitmap = imageReturnedIntent?.extras?.get("data") ?: return
                    if (bitmap is Bitmap) {
                        presenter.setProfileImage(bitmap)
                    }
                }
                847 -> if (imageReturnedIntent != null && imageReturnedIntent.data != null) {
                    presenter.showPhoto(imageReturnedIntent.data!!)
                } else {
                    // Without result data, the uri falls back to the intent's action string parsed
                    // as a uri, and otherwise to the presenter's stored photoUri. If that is null
                    // too, nothing is shown.
                    var uri = if (imageReturnedIntent != null &&
                        imageReturnedIntent.action != null
                    ) {
                        Uri.parse(
                            imageReturnedIntent.action,
                        )
                    } else {
                        presenter.photoUri
                    }
                    if (uri != null) {
                        presenter.showPhoto(uri)
                    }
                }
                848 -> if (imageReturnedIntent != null) {
                    val message =
                        imageReturnedIntent.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE")
                    // Only non-empty message text reaches the presenter.
                    if (message != null && message.isNotEmpty()) {
                        presenter.showMessage(message)
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // In INPUT_INFO an attached photo or an open keyboard keeps the screen. Otherwise the
        // presenter is re-enabled and the shared exit below runs.
        when (view.getDisplayState()) {
            DisplayState.CHECK_CODE -> {
                if (presenter.isAutoLoginEnabled) {
                    presenter?.requestFocus()
                } else {
                    presenter?.updateUi()
                }
                return
            }
            DisplayState.INPUT_INFO -> {
                if (presenter.isPhotoAttached ||
                    presenter.isKeyboardVisible
                ) {
                    return
                }
                presenter.isEnabled = true
            }
            DisplayState.CHECK_MAIL -> {
                if (presenter.isAutoLoginEnabled) {
                    presenter?.requestFocus()
                } else {
                    presenter?.updateUi()
                }
                return
            }
            DisplayState.MAIL_CONFIRMED -> {
                if (presenter.isAutoLoginEnabled) {
                    presenter?.requestFocus()
                } else {
                    presenter?.updateUi()
                }
                return
            }
            else -> if (presenter.isKeyboardVisible) return
        }
        // Example: in a state not listed above with the keyboard hidden, back resets the view,
        // reopens the keyboard and runs exitFlow, and super.onBackPressed then closes the
        // activity.
        presenter.resetView()
        presenter.showKeyboard()
        exitFlow()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        ButterKnife.bind(this)
        // Injection follows binding and precedes every use of presenter or view, which are
        // lateinit and set only there.
        injectDependencies()

        attachViewById(container.id, view as View)
        presenter.onData(view)
        presenter.setPhotoListener(this)
        presenter.onStart()
        presenter.setupTopBar(topBarView, this)

        // The extras are read last, so setVisible from the start mode is applied after the
        // presenter has started.
        readArguments(intent.extras)
    }

    override fun onDestroy() {
        // The presenter is disabled before it is stopped; onBackPressed turns it back on in
        // INPUT_INFO.
        presenter.isEnabled = false
        presenter.onStop()
        super.onDestroy()
    }

    override fun onPause() {
        presenter.hideKeyboard()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.showLoading()
        presenter.hideLoading()
        navigateToNext()
    }

    fun injectDependencies() {
        AuthActivityInjectorFactory.builder()
            .setModule(AuthModule2(this))
            .build()
            .inject(this)
    }

    private fun exitFlow() {
        // Example: start(context) leaves backToUserInfo false and finishCallback null, so exiting
        // only launches MainActivity. startWithOptions(ctx, backToUserInfo = true, callback = cb)
        // skips that launch and runs cb once.
        if (!backToUserInfo) {
            MainActivity.launch(this)
        }
        if (null != finishCallback) {
            finishCallback!!.execute()
            // The callback is cleared after it runs, so a later exit from this or any other
            // instance cannot run it again.
            finishCallback = null
        }
    }

    private fun readArguments(extras: Bundle?) {
        // A missing extras bundle keeps backToUserInfo false and leaves the presenter's visibility
        // untouched.
        extras?.let {
            backToUserInfo = it.getBoolean("backToUserInfo")

            val startMode = it.getBoolean("start_mode")
            presenter.setVisible(startMode)
        }
    }

    private fun navigateToNext() {
        // Runs on every resume and only records a screen view through the presenter's tracker.
        presenter.tracker().trackScreen(this, ActivityNames.authActivity, AuthActivity::class.java, Bundle())
    }
}
