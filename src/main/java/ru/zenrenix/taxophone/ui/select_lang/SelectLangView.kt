/*
 * Provides a scrolling view that inflates the language list layout and shows the options in a
 * vertical RecyclerView. bindTopBar styles the supplied top bar in white, shows the back button
 * and the select-language title, and forwards clicks to the optional callback. showMenuItems
 * builds a fresh adapter on every call and reports each selection to the given listener as an
 * index.
 */
package ru.zenrenix.taxophone.ui.select_lang

import android.content.Context
import android.view.LayoutInflater

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import app.ui.base.Callback
import app.locale2.LanguageOption
import ui.language.LanguageAdapter

import priravan.TopBarView2
import order_map.ThemeColor

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ui.widgets.OverScrollView

class SelectLangView : OverScrollView, TopBarView2 {

    @BindView(R.id.languages_recycler_view)
    lateinit var languagesRecyclerView: RecyclerView

    constructor(context: Context) : super(context) {
        initView()
    }

    private fun initView() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.layout_select_lang_view, this, true)

        // Binding must come after inflation because the recycler view lives in the inflated
        // layout.
        ButterKnife.bind(this)
    }

    override fun onReadyToShow() {
    }

    override fun bindTopBar(topBarView: TopBarView, callback: Callback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.applyTitleStyle()
        topBarView.setBackgroundType(ThemeColor.WHITE)
        topBarView.setBackBackgroundType(ThemeColor.WHITE)
        // A null callback means top bar clicks are ignored.
        topBarView.setClickListener { callback?.call() }
        topBarView.setTitle(topBarView.getContext().getString(R.string.activity_select_lang_title))
        topBarView.onReadyToShow()
    }

    override fun showMenuItems(list: List<LanguageOption>, selectListener: Function1<Int, Unit>) {
        // Each call replaces the previous adapter along with its listener, so only the latest
        // selectListener receives selections.
        val adapter = LanguageAdapter()
        // The index reported by the adapter is passed to the caller unchanged.
        adapter.setIndexSelectListener { selectListener.invoke(it) }

        languagesRecyclerView.layoutManager = LinearLayoutManager(context)
        languagesRecyclerView.adapter = adapter
        adapter.setLanguages(list)
        // The adapter is fresh and already attached, so this refresh makes the list draw the
        // supplied options.
        adapter.notifyDataSetChanged()
    }
}
