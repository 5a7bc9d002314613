/*
 * Renders the guide pages as a swipeable `ViewPager` with a dot indicator inside an overscrolling
 * container. Construction inflates the layout into this view, binds the children and enables
 * overscroll on the pager. `showGuide` supplies the pages through a new adapter. `setOnTryAgain`
 * reacts to reaching the last page. `setDismissButton` labels the dismiss view and forwards its
 * clicks.
 */
package ru.zenrenix.taxophone.ui.guides

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.tabs.TabLayout
import guides2.GuideScreen
import pager.GuidesPagerAdapter
import ru.zenrenix.taxophone.R
import ui.widgets.OverScrollView

class GuidesView(context: Context) : OverScrollView(context), GuideScreen {

    /**
     * The bound fields below are `lateinit` with no initializers, so nothing declared after this
     * block overwrites what `ButterKnife` assigns here.
     */
    init {
        init()
    }

    override fun onReadyToShow() = Unit

    private fun init() {
        // With `attachToRoot` set to true, the layout's children become children of this view
        // directly.
        LayoutInflater.from(context).inflate(R.layout.layout_guides_view, this, true)
        ButterKnife.bind(this)
        setupOverScroll(guidesPager)
    }

    @BindView(R.id.dismissView)
    lateinit var dismissView: TextView

    @BindView(R.id.guidesDots)
    lateinit var guidesDots: TabLayout

    @BindView(R.id.guidesPager)
    lateinit var guidesPager: ViewPager

    override fun showGuide(loader: GuideScreen.GuideContent, fragmentManager: FragmentManager, capabilities: Int) {
        // With `autoRefresh` true, the dots follow adapter changes, so linking them before the
        // adapter is assigned still fills them in.
        guidesDots.setupWithViewPager(guidesPager, true)
        // Each call replaces the adapter with a new one built from the given loader, fragment
        // manager and capabilities.
        guidesPager.adapter = GuidesPagerAdapter(loader, fragmentManager, capabilities)
    }

    override fun setOnTryAgain(scrollHandler: () -> Unit) {
        // Listeners are added, not replaced, so each call registers one more handler.
        guidesPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) = Unit

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

            override fun onPageSelected(position: Int) {
                // Selecting a page before any adapter is set does nothing.
                val adapter = guidesPager.adapter ?: return

                // Fires once the last page is selected
                if (position == adapter.count - 1) {
                    // With 4 pages the handler runs when position 3 is selected, and again each
                    // time the user returns to it.
                    scrollHandler.invoke()
                }
            }
        })
    }

    override fun setDismissButton(clickHandler: () -> Unit) {
        // The label is always reset to this string resource, whatever the layout declared.
        dismissView.setText(R.string.email_informing_available_dialog_negative)
        dismissView.setOnClickListener { handleDismissClick(clickHandler, it) }
    }

    private fun handleDismissClick(clickHandler: () -> Unit, view: View) {
        clickHandler.invoke()
    }
}
