/*
 * Hosts the user info screen together with an account menu holding exit and delete rows. onCreate
 * binds views, injects presenter and view, prepares the menu hidden, attaches view, registers
 * itself as the presenter's menu listener and top bar callback, then starts the presenter. The
 * menu is shown and hidden through animated visibility changes, and menuOpen tracks whether it is
 * open so that back presses close it before leaving the screen. Which rows appear depends on
 * whether the presenter's menu state is logged in.
 */
package ru.zenrenix.taxophone.ui.user_info

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analytics.ActivityNames
import app.di.UserInfoActivityInjectorFactory
import app.di2.UserInfoModule
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity
import app.ui.main_menu.InfoPanelView
import app.ui.main_menu.MainMenuView
import callbacks.UnitCallback
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class UserInfoActivity : ViewCacheActivity(), Callback, MainMenuView.MainMenuListener
{
    // Updated only inside the callbacks passed to AnimationUtils2.animateVisibility, never
    // directly by a click.
    private var menuOpen = false

    private fun setupMenu()
    {
        // The menu starts hidden; onMenuClosed makes it visible.
        topMenuBackground.visibility = View.GONE
        topMenuLayout.visibility = View.GONE

        menuUserExitTextView.text = getText(R.string.top_menu_layout_account_exit_text)

        // The delete row gets text and icon only when logged in; otherwise it is hidden at the end
        // of this method.
        if (presenter.getMenuState().isLoggedIn())
        {
            menuUserDeleteTextView.text = getText(R.string.top_menu_layout_account_delete_text)
        }

        topMenuBackground.setOnClickListener(View.OnClickListener {
            onBackgroundClick(it)
        })

        val exitIcon = BitmapUtils.getTintedDrawable(
            R.drawable.ic_remove_user_data, R.color.secondary_text_color
        )
        menuUserExitTextView.setCompoundDrawablesWithIntrinsicBounds(exitIcon, null, null, null)

        if (presenter.getMenuState().isLoggedIn())
        {
            val deleteIcon =
                BitmapUtils.getTintedDrawable(R.drawable.ic_profile_delete, R.color.favorite_heart_color)
            menuUserDeleteTextView.setCompoundDrawablesWithIntrinsicBounds(
                deleteIcon, null, null, null
            )
        }

        // Widths are measured after text and icons are set, and both rows get the larger one so
        // they line up; for example 180 and 240 pixels give 240 to each.
        val textViewWidthDelete = AnimationUtils.measureWidth(menuUserExitTextView)
        val textViewWidthExit = AnimationUtils.measureWidth(menuUserDeleteTextView)
        val maxWidth = textViewWidthDelete.coerceAtLeast(textViewWidthExit)
        AnimationUtils.setWidth(menuUserExitTextView, maxWidth)
        AnimationUtils.setWidth(menuUserDeleteTextView, maxWidth)

        menuUserExitTextView.setOnClickListener(View.OnClickListener { onExitClick(it) })
        menuUserDeleteTextView.setOnClickListener(View.OnClickListener { onDeleteClick(it) })

        menuUserDeleteTextView.visibility =
            if (presenter.getMenuState().isLoggedIn()) View.VISIBLE else View.GONE
    }

    private fun onBackgroundClick(view: View)
    {
        onHideTomMenu()
    }

    private fun onExitClick(view: View)
    {
        onHideTomMenu {
            presenter.refreshMenu()
        }
    }

    private fun onDeleteClick(view: View)
    {
        // Login state is read again at click time rather than reusing the value seen in setupMenu.
        if (presenter.getMenuState().isLoggedIn())
        {
            onHideTomMenu {
                presenter.hideMenu()
            }
        }
    }

    // Both views are animated out; the caller's callback runs inside the layout's animation
    // callback, before menuOpen is cleared.
    override fun onHideTomMenu(callback: UnitCallback<Unit>?)
    {
        AnimationUtils2.animateVisibility(topMenuBackground, false, null)
        AnimationUtils2.animateVisibility(topMenuLayout, false) {
            callback?.invoke()
            menuOpen = false
        }
    }

    // Animates the background and menu into view; menuOpen becomes true in the layout's animation
    // callback.
    override fun onMenuClosed()
    {
        AnimationUtils2.animateVisibility(topMenuBackground, true, null)
        AnimationUtils2.animateVisibility(topMenuLayout, true) {
            menuOpen = true
        }
    }

    private fun openUserInfoScreen()
    {
        presenter.getMenuModel().trackScreen(
            this,
            ActivityNames.userInfoActivity,
            UserInfoActivity::class.java,
            Bundle()
        )
    }

    @BindView(R.id.screen_root)
    lateinit var rootView: ConstraintLayout

    @BindView(R.id.content_container)
    lateinit var container: ViewGroup

    @BindView(R.id.standard_top_bar)
    lateinit var topBarView: TopBarView

    @BindView(R.id.top_menu_layout)
    lateinit var topMenuLayout: LinearLayout

    @BindView(R.id.top_menu_background)
    lateinit var topMenuBackground: View

    @BindView(R.id.top_menu_layout_account_exit)
    lateinit var menuUserExitTextView: TextView

    @BindView(R.id.top_menu_layout_account_delete)
    lateinit var menuUserDeleteTextView: TextView

    lateinit var presenter: MainMenuView

    lateinit var view: InfoPanelView

    override fun showMessage(messageId: Int)
    {
        showViewMessageById(rootView, messageId, false)
    }

    override fun call()
    {
        onBackPressed()
    }

    override fun onBackPressed()
    {
        // With the menu open, back closes it instead of leaving; call() routes the top bar's back
        // button through here too.
        if (menuOpen)
        {
            onHideTomMenu()
        }
        else
        {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        ButterKnife.bind(this)
        // Injection must precede setupMenu, which reads presenter.getMenuState(); nothing in this
        // class assigns presenter or view.
        inject()
        setupMenu()
        // The cast needs the injected view to also be an Android View.
        attachViewById(container.id, view as View)
        presenter.setMenuListener(this)
        presenter.onData(view)
        presenter.bindTopBar(topBarView, this)
        presenter.onStart()
        presenter.showMenu()
    }

    override fun onDestroy()
    {
        // The presenter is stopped before the activity's own teardown.
        presenter.onStop()
        super.onDestroy()
    }

    override fun onResume()
    {
        super.onResume()
        // Runs on every resume, so returning to the screen tracks it again.
        openUserInfoScreen()
    }

    fun inject()
    {
        UserInfoActivityInjectorFactory.builder()
            .module(UserInfoModule(this))
            .build()
            .inject(this)
    }

    companion object Launcher
    {
        @JvmStatic
        fun start(context: Context?)
        {
            // A null context returns without starting anything.
            val starter = Intent(context ?: return, UserInfoActivity::class.java)
            context?.startActivity(starter)
        }
    }
}
