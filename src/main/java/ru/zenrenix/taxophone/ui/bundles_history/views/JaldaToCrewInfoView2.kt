/*
 * Shows a list of orders as pages in a pager with a tab indicator and a status line, and tells a
 * listener which order's page was selected. Construction inflates the layout, binds the views and
 * builds the adapter and page-change listener. setOrders feeds the adapter and shows or hides the
 * pager, while refreshPager rebuilds the pages and reattaches the adapter and listener. The
 * page-change listener is attached only in refreshPager, so selections are reported only after
 * that call. The orders field is shared by setOrders, refreshPager and the listener, which indexes
 * into it by page position.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.TransitionManager
import androidx.transition.AutoTransition
import androidx.viewpager.widget.ViewPager
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.tabs.TabLayout
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.view.adapters.JaldaToPagerAdapter
import ru.zenrenix.taxophone.view.view.CustomViewPager
import ui.widgets.OverScrollView

class JaldaToCrewInfoView2 (context: Context) : OverScrollView(context) {
    interface OrderListener {
        fun onOrderSelected(orderId: Long)
    }

    /**
     * Assigned by ButterKnife.bind in initView, which runs from init, so they are set before any
     * public method can run.
     */
    @BindView(R.id.orders_pager) lateinit var ordersPager: CustomViewPager
    @BindView(R.id.tabs) lateinit var ordersIndicator: TabLayout
    @BindView(R.id.bundle_status) lateinit var statusTextView: TextView

    /**
     * Created in setupPager but attached to ordersPager only by refreshPager.
     */
    private lateinit var pageChangeListener: ViewPager.OnPageChangeListener

    private lateinit var pagerAdapter: JaldaToPagerAdapter

    private var listener: OrderListener? = null

    /**
     * Last list given to setOrders; onPageSelected maps a page position to an order id through it,
     * and refreshPager does nothing while it is null.
     */
    private var orders: List<JaldaToOrder>? = null

    init {
        initView()
    }

    fun setListener(listener: OrderListener?) {
        this.listener = listener
    }

    /**
     * The adapter gets the list before visibility is decided; a null or empty list hides the
     * pager, any other list shows it and requests a new layout, and the adapter is notified in
     * both cases.
     */
    fun setOrders(orders: List<JaldaToOrder>?) {
        this.orders = orders
        pagerAdapter.setItems(orders)
        if (!orders.isNullOrEmpty()) {
            AnimationUtils.show(ordersPager)
            ordersPager.requestLayout()
        } else
            hideOrders()

        pagerAdapter.notifyDataSetChanged()
    }

    private fun hideOrders() {
        AnimationUtils.hide(ordersPager)
    }

    private fun initView() {
        // attachToRoot is true, so the inflated views become children of this view and
        // ButterKnife.bind(this) can find the bound ids among them.
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_crew_info_view, this, true)
        ButterKnife.bind(this)

        // Must follow the bind call, since ordersPager is assigned only there.
        setupOverScroll(ordersPager)

        setupPager()
    }

    private fun beginTransition() {
        // No animation while the view is not on screen; otherwise the next layout change under
        // root_view is animated with an AutoTransition.
        if (!isShown) return

        TransitionManager.beginDelayedTransition(findViewById<ViewGroup>(R.id.root_view), AutoTransition())
    }

    private fun setupPager() {
        val activity = context

        // The pager adapter needs the hosting activity's fragment manager
        if (activity is AppCompatActivity)
            pagerAdapter = JaldaToPagerAdapter(activity.supportFragmentManager)

        pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                listener?.let {
                    // Positions past the end of the current list report nothing, e.g. with 2
                    // orders a selection of position 2 is ignored.
                    if (position < orders!!.size)
                        it.onOrderSelected(orders!![position].orderId)
                }
            }
        }
    }

    private fun setIndicatorVisible(view: JaldaToCrewInfoView2, visible: Boolean) {
        view.ordersIndicator.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    public override fun onReadyToShow() {
        // Asks every page fragment the adapter holds to refresh, skipping null entries.
        for (fragment in pagerAdapter.fragments) {
            fragment?.refresh()
        }
    }

    fun refreshPager() {
        orders?.run {
            // Old fragments are cleared before the items are reloaded, so pages are rebuilt from
            // the current list.
            pagerAdapter.clearFragments()
            pagerAdapter.setItems(this)
            ordersIndicator.setupWithViewPager(ordersPager, true)

            // Removing before adding keeps a single registration of the listener across repeated
            // refreshes.
            ordersPager.removeOnPageChangeListener(pageChangeListener)
            ordersPager.setAdapter(pagerAdapter)
            ordersPager.addOnPageChangeListener(pageChangeListener)

            pagerAdapter.notifyDataSetChanged()
        }
    }

    fun setOrdersIndicatorVisible(visible: Boolean) {
        beginTransition()
        // The change is posted, so it is applied after beginTransition has started the delayed
        // transition; INVISIBLE keeps the indicator's space in the layout.
        ordersIndicator.post {
            setIndicatorVisible(this, visible)
        }
    }

    fun setSingleLine(singleLine: Boolean) {
        // Both the fixed line count and the maximum are set, so the status always takes exactly
        // one or two lines.
        statusTextView.setLines(if (singleLine) 1 else 2)
        statusTextView.maxLines = if (singleLine) 1 else 2
        statusTextView.setSingleLine(singleLine)
    }

    fun setStatusText(text: String?) {
        // Animates the layout change the new text may cause, when the view is shown.
        beginTransition()
        statusTextView.text = text
    }
}
