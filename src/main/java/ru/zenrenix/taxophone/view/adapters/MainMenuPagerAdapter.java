/*
 * Base for a ViewPager adapter whose pages are menu views held in the pages list; subclasses fill
 * that list and implement onResume and onPause. Each page object is the view itself, which
 * destroyItem detaches from the container. updatePageLayout derives the current, left, right and
 * count positions from payment, requirements and order settings, and the resume, pause and show
 * methods forward lifecycle calls to the current page when it is a MenuSelectOrderView.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ui.widgets.OverScrollView;
import app.order.payment.PaymentManager;
import order.OrderManager;
import app.requirements.RequirementsManager;

import ru.zenrenix.taxophone.view.view.main_menu.BaseMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectOrderView;

public abstract class MainMenuPagerAdapter extends PagerAdapter {
    protected List<BaseMenuView> pages = new ArrayList<>();
    public int currentPage;
    public int leftPage;
    public int pageCount;
    public int rightPage;

    @Override
    public int getCount() {
        if (pages != null)
            return pages.size();

        return 0;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // destroyItem casts the page object to View, so page objects are the views themselves and
        // match only by identity.
        return (arg0 == arg1);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public abstract void onResume();

    public void resumeCurrentPage() {
        // Resumes only when prepaid orders are allowed; showCurrentPage makes the same call
        // without that condition.
        if (pages != null && !pages.isEmpty() && PaymentManager.getInstance().isPrepaidAllowed()) {
            final OverScrollView page = pages.get(currentPage);
            if (page instanceof MenuSelectOrderView) {
                ((MenuSelectOrderView)page).onPageResumed();
            }
        }
    }

    public void pauseCurrentPage() {
        // The size check stops a currentPage beyond the list from throwing.
        if (pages != null && pages.size() > currentPage) {
            final OverScrollView page = pages.get(currentPage);
            if (page instanceof MenuSelectOrderView) {
                ((MenuSelectOrderView)page).onPagePaused();
            }
        }
    }

    /*
     * Page positions depend on the crew time limit; the page count is the number of
     * enabled features (prepaid orders and requirements).
     */
    void updatePageLayout() {

        boolean isPrepaidAllowed = PaymentManager.getInstance().isPrepaidAllowed();
        boolean isCrewTimesAllowed = RequirementsManager.getInstance().isRequired();
        boolean isCrewTimeLimited = OrderManager.getInstance().isCrewTimeLimited();

        // E.g. prepaid and requirements on with no time limit give currentPage 0, leftPage 1,
        // pageCount 2, rightPage 2; with the time limit and requirements on, currentPage becomes 1
        // and leftPage 0.
        if (isCrewTimeLimited) {
            leftPage = 0;
            currentPage = isCrewTimesAllowed ? 1 : 0;
        } else {
            currentPage = 0;
            leftPage = isPrepaidAllowed ? 1 : 0;
        }

        pageCount = (isPrepaidAllowed ? 1 : 0) + (isCrewTimesAllowed ? 1 : 0);
        // The pre-order page, when present, follows all the optional pages.
        rightPage = pageCount;
    }

    public List<BaseMenuView> getPages() {
        return pages;
    }

    public void showCurrentPage() {
        if (pages != null && pages.size() > currentPage) {
            final OverScrollView page = pages.get(currentPage);
            if (page instanceof MenuSelectOrderView) {
                ((MenuSelectOrderView)page).onPageResumed();
            }
        }
    }

    public void releasePages() {
        // Null entries in the list are skipped.
        if (pages != null && !pages.isEmpty())
            for (BaseMenuView pageView : pages) {
                if (pageView != null)
                    pageView.release();
            }
    }

    public abstract void onPause();

    /**
     * Recomputes the page positions and lets the pager rebuild its pages.
     */
    public void notifyPagesChanged() {
        // Positions are recomputed first so they are current when the pager reacts to
        // notifyDataSetChanged.
        updatePageLayout();
        notifyDataSetChanged();
    }
}
