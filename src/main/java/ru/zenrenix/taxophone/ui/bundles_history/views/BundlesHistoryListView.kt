/*
 * Pull-to-refresh list: it inflates its layout into itself, binds the refresh layout and
 * RecyclerView, and attaches a single BundlesAdapter that callers fill through getAdapter(). Pulls
 * are forwarded to listener, taps go to the handler given to setItemSelectionListener, and
 * onReadyToShow() redraws the whole list.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import base.BaseRecyclerAdapter
import butterknife.BindView
import butterknife.ButterKnife
import jaldato.ui.BundlesAdapter
import ru.zenrenix.taxophone.R
import ui.widgets.OverScrollView

/**
 * The list of the client's bundles, pulled down to load it again.
 */
class BundlesHistoryListView(context: Context) : OverScrollView(context) {

    @BindView(R.id.bundles_history_refresh)
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    @BindView(R.id.bundles_history_list)
    lateinit var recyclerView: RecyclerView

    private val adapter = BundlesAdapter()

    var listener: RefreshListener? = null

    init {
        // Inflation has to come before ButterKnife.bind, which throws if the bound ids are not yet
        // in this view.
        LayoutInflater.from(context).inflate(R.layout.layout_bundles_history_list, this, true)
        ButterKnife.bind(this)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        // listener is read at pull time, so it can be set or replaced after construction; while it
        // is null, a pull calls nothing.
        swipeRefreshLayout.setOnRefreshListener { listener?.onRefresh() }
        setupOverScroll(recyclerView)
    }

    fun getAdapter(): BundlesAdapter = adapter

    /**
     * The handler gets the position of the tapped bundle; null stops reporting taps.
     */
    fun setItemSelectionListener(handler: ((Int) -> Unit)?) {
        adapter.setIndexSelectListener(handler?.let { BaseRecyclerAdapter.IndexSelectListener { index -> it(index) } })
    }

    override fun onReadyToShow() {
        adapter.notifyDataSetChanged()
    }

    interface RefreshListener {
        fun onRefresh()
    }
}
