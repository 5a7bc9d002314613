/*
 * Hosts the order-history screen, whose content is drawn by an injected view and driven by an
 * injected presenter that tracks the current section. The activity is started through the
 * companion start method, which puts a start-mode flag in the intent and stores a close listener
 * in a companion-level slot shared by every instance. Start mode opens straight into the order
 * detail section with the filter shown; otherwise the screen opens on the orders list. The
 * activity receives the presenter's callbacks, which show dialogs, an overlay and the keyboard, or
 * close the screen, running and clearing the stored listener.
 */
package ru.zenrenix.taxophone.ui.orders_history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

import app.analytics.ActivityNames
import app.di.OrdersHistoryActivityInjectorFactory
import app.di2.ActivityModule
import app.ui.base.Callback
import app.ui.base.ViewCacheActivity

import orders_history.OrdersHistoryFragmentApi
import orders_history.OrdersHistoryView
import orders_history.OrdersHistorySection

import ui.dialog.AppDialogFragment

import ui.orders.history.FiscalOptionsDialog
import ui.orders.history.OrderOptionsDialog

class OrdersHistoryActivity : ViewCacheActivity(), Callback, OrdersHistoryFragmentApi.OrdersHistoryCallbacks {

    /**
     * Set by injectDependencies, so it must not be touched before onCreate reaches that call.
     */
    lateinit var presenter: OrdersHistoryFragmentApi

    lateinit var view: OrdersHistoryView

    @BindView(R.id.container_ActivityOrders)
    lateinit var container: ViewGroup

    @BindView(R.id.top_bar_shadow_ActivityOrders)
    lateinit var topBarShadowView: View

    @BindView(R.id.top_bar_ActivityOrders)
    lateinit var topBarView: TopBarView

    @BindView(R.id.feedback_send_bar_ActivityOrders)
    lateinit var feedbackSendBar: ProgressBar
    @BindView(R.id.feedback_send_title_ActivityOrders)
    lateinit var feedbackSendTitle: TextView
    @BindView(R.id.feedback_send_msg_ActivityOrders)
    lateinit var feedbackSendMsg: TextView
    @BindView(R.id.feedback_bg_ActivityOrders)
    lateinit var feedbackBackground: View

    /**
     * True only when the launching intent carried the start-mode extra. It picks the first
     * section, filter visibility, the back-navigation table and whether onDestroy clears filters
     * and image memory.
     */
    private var startMode: Boolean = false

    /**
     * Redeclares execute from BaseActivity.ActionCallback so callers can pass this narrower type
     * to start and to the media viewer.
     */
    interface CloseListener : BaseActivity.ActionCallback {
        override fun execute()
    }

    fun injectDependencies() {
        OrdersHistoryActivityInjectorFactory.builder().activityModule(ActivityModule(this)).build().inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be inflated before ButterKnife.bind, or the bound views cannot be found.
        setContentView(R.layout.activity_orders_history)

        startMode = readStartModeExtra()

        ButterKnife.bind(this)
        injectDependencies()
        // Needs both the bound container and the injected view, so it has to follow
        // ButterKnife.bind and injectDependencies.
        attachViewById(container.id, view as View)

        // Callbacks are registered before any section is opened, so every presenter event from
        // here on reaches this activity.
        presenter.setCallbacks(this)
        presenter.setFilterVisible(startMode)
        presenter.openSection(
                if (startMode) {
                    OrdersHistorySection.ORDER_DETAIL
                } else {
                    OrdersHistorySection.ORDERS_LIST
                })
        presenter.onData(view)
        presenter.bindTopBar(topBarView, this)
        presenter.showContent()
        presenter.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Despite its name, this only reports the screen to analytics; it runs on every resume,
        // not just on creation.
        navigateToOrdersList()
        registerConnectivityListener()
    }

    override fun onPause() {
        unregisterConnectivityListener()
        super.onPause()
    }

    override fun getAnchorView(): View {
        return topBarShadowView
    }

    override fun onBackPressed() {
        // In start mode every sub-section goes back to the order detail. Any other section closes
        // the activity and runs the stored close listener once, if one is set.
        if (startMode) {
            when (presenter.section) {
                OrdersHistorySection.ORDER_TRACK, OrdersHistorySection.ORDER_FEEDBACK, OrdersHistorySection.ORDER_COMMENT, OrdersHistorySection.ORDER_CHAT, OrdersHistorySection.ORDER_CHAT_MAP -> presenter.openSection(OrdersHistorySection.ORDER_DETAIL)
                else ->
                    if (closeListener != null) {
                        super.onBackPressed()
                        closeListener!!.execute()
                        closeListener = null
                        return
                    } else {
                        super.onBackPressed()
                        closeListener = null
                        return
                    }
            }
        } else {
            // Outside start mode, back walks up one level: chat map goes to chat, comment goes to
            // feedback, and track, chat and feedback go to the detail. The list closes the screen,
            // and any other section is left as is.
            when (presenter.section) {
                OrdersHistorySection.ORDER_TRACK, OrdersHistorySection.ORDER_CHAT -> presenter.openSection(OrdersHistorySection.ORDER_DETAIL)
                OrdersHistorySection.ORDER_CHAT_MAP -> presenter.openSection(OrdersHistorySection.ORDER_CHAT)
                OrdersHistorySection.ORDER_FEEDBACK -> {
                    presenter.openSection(OrdersHistorySection.ORDER_DETAIL)
                    presenter.updateContent()
                    // Feedback refreshes the content itself and also notifies the presenter, so it
                    // returns early to skip the shared updateContent below.
                    presenter.onBackPressed()
                    return
                }
                OrdersHistorySection.ORDER_COMMENT -> presenter.openSection(OrdersHistorySection.ORDER_FEEDBACK)
                OrdersHistorySection.ORDERS_LIST -> if (closeListener != null) {
                    super.onBackPressed()
                    closeListener!!.execute()
                    closeListener = null
                    return
                } else {
                    super.onBackPressed()
                    closeListener = null
                    return
                }
                // While the detail is still loading, back only shows the progress indicator and
                // stays in the section.
                OrdersHistorySection.ORDER_DETAIL -> if (presenter.isLoading) {
                    presenter.showProgress()
                    return
                } else {
                    presenter.openSection(OrdersHistorySection.ORDERS_LIST)
                }
                else -> return
            }

        }
        // Reached only after a section switch that did not return early, so the new section is
        // redrawn.
        presenter.updateContent()
    }

    override fun call() {
        onBackPressed()
    }

    override fun onDestroy() {
        // In start mode the filters and the image memory cache are kept.
        if (!startMode) {
            presenter.clearFilters()
            com.bumptech.glide.Glide.get(this).clearMemory()
        }
        super.onDestroy()
    }

    override fun onConnectionLost() {
        // The isOnline check means the dialog is shown only if the device is still offline when
        // the callback arrives.
        if (!isOnline) {
            showPaymentFailureDialog()
        }
    }

    override fun onConnectionRestored() {
        if (isOnline) {
            dismissPaymentFailureDialog()
        }
    }

    override fun onFeedbackSend(item: OrdersHistoryItem?, operationListener: FiscalOptionsDialog.FiscalOperationListener?) {
        if (item != null) {
            // A null item shows nothing. The listener is passed through even if null.
            FiscalOptionsDialog(operationListener, item).show(supportFragmentManager, DIALOG_TAG_FISCAL_OPERATIONS)
        }
    }

    override fun onTrackClick() {
        // Shows the full overlay: background, progress bar, title and message. onChatClick hides
        // the same four views.
        feedbackBackground.visibility = View.VISIBLE
        feedbackSendTitle.setText(R.string.feedback_send_title)
        feedbackSendMsg.setText(R.string.feedback_send_msg)
        feedbackSendBar.visibility = View.VISIBLE
        feedbackSendTitle.visibility = View.VISIBLE
        feedbackSendMsg.visibility = View.VISIBLE
    }

    override fun onChatClick() {
        feedbackBackground.visibility = View.GONE
        feedbackSendBar.visibility = View.GONE
        feedbackSendTitle.visibility = View.GONE
        feedbackSendMsg.visibility = View.GONE
    }

    override fun onItemClick(item: OrdersHistoryItem?) {
        if (item != null) {
            val dialog = OrderOptionsDialog()
            dialog.setOrderHistoryItem(item)
            dialog.setListener(presenter.orderOptionsListener)
            dialog.show(supportFragmentManager, DIALOG_TAG_ORDER_HISTORY_OPTIONS)
        }
    }

    override fun onCommentClick() {
        // The repeat button asks the presenter to refresh the orders. The dialog cannot be
        // dismissed by back or an outside tap, so one of the two buttons must be pressed.
        AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessageRes(R.string.feedback_send_failure_msg)
                .setFirstButton(R.string.chat_msg_send_error_repeat) { presenter.refreshOrders() }
                .setSecondButton(R.string.app_error_dialog_btn, null)
                .setCancelable(false)
                .show(AppDialogFragment.Builder.randomTag())
    }

    override fun onCallClick() {
        // The shared listener runs at most once, and the slot is cleared before MainActivity is
        // launched and this activity finishes.
        if (closeListener != null) {
            closeListener!!.execute()
        }
        closeListener = null
        MainActivity.launch(this)
        finish()
    }

    override fun onMapClick() {
        if (closeListener != null) {
            closeListener!!.execute()
        }
        closeListener = null
        finish()
    }

    override fun onDetailClose() {
        AppDialogFragment.Builder(this)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.negative_feedback_comment_dialog_msg)
                .setFirstButton(R.string.set_comment) { presenter.apply { openSection(OrdersHistorySection.ORDER_COMMENT); updateContent() } }
                .setSecondButton(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show(AppDialogFragment.Builder.randomTag())
    }

    override fun onOpenMediaViewer(imageUrl: String?, isDownloaded: Boolean, closeListener: CloseListener?) {
        // Forwards the listener given as a parameter, which shadows the companion's stored
        // listener; the isDownloaded flag is not passed on.
        MediaViewerActivity.start(this, closeListener, imageUrl)
    }

    override fun onShowKeyboard(view: View) {
        // The keyboard is shown 500 ms later on the main thread rather than immediately.
        Handler(Looper.getMainLooper()).postDelayed({ showKeyboard(view) }, 500)
    }

    override fun onHideKeyboard(view: View) {
        hideKeyboard(view)
    }

    /**
     * Evaluates to false when the intent, its extras or the key is missing, because getBoolean
     * defaults to false.
     */
    private fun readStartModeExtra() = intent?.extras?.getBoolean(EXTRA_START_MODE) == true

    private fun navigateToOrdersList() {
        // Reports this class under ActivityNames.ordersHistoryActivity with an empty bundle.
        presenter.analytics.trackScreen(
                this,
                ActivityNames.ordersHistoryActivity,
                OrdersHistoryActivity::class.java,
                Bundle())
    }

    companion object {

        private const val EXTRA_START_MODE = "START_MODE"

        private const val DIALOG_TAG_FISCAL_OPERATIONS = "ORDER_HISTORY_FISCAL_OPERATIONS_DIALOG_TAG"
        private const val DIALOG_TAG_ORDER_HISTORY_OPTIONS = "ORDER_HISTORY_OPTIONS_DIALOG_TAG"

        /**
         * Lives in the companion, so it outlives any single activity. A second call to start
         * before the first screen closes replaces the earlier listener.
         */
        private var closeListener: CloseListener? = null

        @JvmStatic
        fun start(context: Context?, startMode: Boolean, listener: CloseListener?) {
            // A null context starts nothing and leaves the stored listener unchanged.
            if (context != null) {
                val intent = Intent(context, OrdersHistoryActivity::class.java)
                intent.putExtra(EXTRA_START_MODE, startMode)
                // Stored before startActivity, so the listener is already in place when the new
                // instance first handles back or a close.
                closeListener = listener
                context.startActivity(intent)
            }
        }
    }

}
