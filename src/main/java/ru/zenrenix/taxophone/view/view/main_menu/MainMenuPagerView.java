/*
 * A ViewPager of menu pages whose adapter depends on WorkMode: FULL uses FullMenuPagerAdapter and
 * FAST uses MenuPagerAdapter. Each adapter is built from the listeners set beforehand, so the
 * setters must run before onReadyToShow. Page selections pass through a subject debounced by 100ms
 * that notifies the listener and marks the page active. That step feeds a second subject debounced
 * by 250ms, which logs analytics depending on payment and crew state. Methods that use the adapter
 * need onReadyToShow to have run with a work mode; dispose releases the pages and ends both
 * subscriptions.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.order.payment.PaymentManager;
import order.OrderManager;
import app.requirements.RequirementsManager;

import app.analytics.Analytics;

import ui.widgets.OverScrollView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.FullMenuPagerAdapter;
import ru.zenrenix.taxophone.view.adapters.MainMenuPagerAdapter;
import ru.zenrenix.taxophone.view.adapters.MenuPagerAdapter;
import ru.zenrenix.taxophone.view.view.SmoothScrollableViewPager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

public class MainMenuPagerView extends OverScrollView {

    private SmoothScrollableViewPager pager;

    private MainMenuListener listener;

    private MainMenuPagerAdapter adapter;

    /**
     * Null until setWorkMode; onReadyToShow does nothing while it is null.
     */
    private WorkMode workMode;

    private MenuSelectOrderView.MenuSelectOrderListener paymentOptionsListener;
    private RequirementsMenuView.RequirementsMenuListener requirementsListListener;
    private MenuSelectRequirementsListView.MenuSelectRequirementsListener requirementsListener;
    private MenuSelectPreOrderView.PreOrderListener preOrderListener;

    /**
     * Receives raw page indexes from the pager's page-change listener.
     */
    private final PublishSubject<Integer> pageSelectedSubject = PublishSubject.create();
    /**
     * Fed by notifyPageSelected and setSelectedPage; consumed after 250ms of quiet.
     */
    private final PublishSubject<Integer> pageScrolledSubject = PublishSubject.create();

    private Disposable pageSelectionSubscription;
    private Disposable pageScrollSubscription;

    /**
     * Forces the next update to build a new adapter even when the current one already has the
     * right class.
     */
    private boolean adapterStale;

    public MainMenuPagerView(final Context context) {
        super(context);
        this.initViews();
    }

    private void initViews() {
        final View mainMenuView = LayoutInflater.from(this.getContext()).inflate(R.layout.layout_main_activity_menu_pager, this, true);
        this.pager = mainMenuView.findViewById(R.id.menu_pager);
        this.subscribeToPageChanges();
        this.subscribeToPageScrolls();
    }

    /**
     * Reuses the current adapter unless its class does not match the mode or it was marked stale.
     * A rebuild hands the current listener fields to the new adapter and clears the stale flag.
     */
    private void updatePagerAdapter() {
        switch (this.workMode) {
            case FULL:
                if (!(this.adapter instanceof FullMenuPagerAdapter) || this.adapterStale) {
                    this.adapter = new FullMenuPagerAdapter(this.getContext(), this.paymentOptionsListener, this.requirementsListener, this.preOrderListener);
                    this.pager.setAdapter(this.adapter);
                    this.adapterStale = false;
                }
                break;
            case FAST:
                if (!(this.adapter instanceof MenuPagerAdapter) || this.adapterStale) {
                    this.adapter = new MenuPagerAdapter(this.getContext(), this.paymentOptionsListener, this.requirementsListListener);
                    this.pager.setAdapter(this.adapter);
                    this.adapterStale = false;
                }
                break;
        }

        this.adapter.notifyPagesChanged();

        // Connects pager selections to pageSelectedSubject.
        this.pager.addOnPageChangeListener(this.getFastPageChangeListener());
    }

    /**
     * Declared to throw so it fits RxJava's Consumer in doOnNext. Without a listener, the page is
     * not marked active and nothing reaches the settle stream either.
     */
    private void notifyPageSelected(final Integer position) throws Exception {
        if (this.listener != null) {
            this.listener.onPageSelected(position);
            this.pageScrolledSubject.onNext(position);
            this.updatePageActiveStates(position);
        }
    }

    private void trackPreOrder() {
        Analytics.getInstance().logPushReceived();
    }

    private void trackPaymentOptions() {
        Analytics.getInstance().setNotificationsEnabled(this.isPaymentOptionsSelected());
    }

    private void trackRequirements() {
        Analytics.getInstance().logSessionStart();
    }

    /**
     * Compares the settled index with the adapter's currentPage, leftPage and pageCount fields.
     * The card-only case is checked first, so when both order flags hold only that branch runs;
     * when neither holds nothing is logged.
     */
    private void handlePageSettled(final int selectedPageIdx) {
        final boolean isPrepaidAllowed = PaymentManager.getInstance().isPrepaidAllowed();
        final boolean isRequirementPageNeeded = RequirementsManager.getInstance().isRequired();
        final boolean isPreOrderPageNeeded = OrderManager.getInstance().isOrderNotified();

        if (OrderManager.getInstance().isCardOnly()) {
            if (selectedPageIdx == this.adapter.currentPage && isPrepaidAllowed) {
                this.trackPaymentOptions();
            } else if (selectedPageIdx == this.adapter.leftPage) {
                // Tab 0 gives requirements priority; the break inside the if means pre-order is
                // logged only when requirements are not needed. Example: card-only, index equal to
                // leftPage, tab 0, requirements not needed, pre-order needed, so trackPreOrder
                // runs.
                switch (this.getMenuRequirementsAndPreOrderTimeViewTabIdx()) {
                    case 0:
                        if (isRequirementPageNeeded) {
                            this.trackRequirements();
                            break;
                        }
                        if (isPreOrderPageNeeded) {
                            this.trackPreOrder();
                        }
                        break;
                    case 1:
                        if (isPreOrderPageNeeded) {
                            this.trackPreOrder();
                        }
                        break;
                }
            }
        } else if (OrderManager.getInstance().isCrewTimeLimited()) {
            if (selectedPageIdx == this.adapter.currentPage && isPrepaidAllowed) {
                this.trackPaymentOptions();
            } else if (selectedPageIdx == this.adapter.leftPage && isRequirementPageNeeded) {
                this.trackRequirements();
            } else if (selectedPageIdx == this.adapter.pageCount && isPreOrderPageNeeded) {
                this.trackPreOrder();
            }
        }
    }

    private void subscribeToPageChanges() {
        // Selections within 100ms of each other collapse to the last. debounce emits on RxJava's
        // computation scheduler, so observeOn returns to the main thread before views are touched.
        this.pageSelectionSubscription = this.pageSelectedSubject
                .debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::notifyPageSelected)
                .subscribe();
    }

    private void subscribeToPageScrolls() {
        // The longer 250ms window logs analytics only once the page has settled.
        this.pageScrollSubscription = this.pageScrolledSubject
                .debounce(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(position -> this.handlePageSettled(position.intValue()))
                .subscribe();
    }

    /**
     * Exactly the page at the given index becomes active; an index outside the list deactivates
     * every page.
     */
    private void updatePageActiveStates(final int currentPageIdx) {
        final List<BaseMenuView> pages = this.adapter.getPages();
        if (pages != null && !pages.isEmpty()) {
            int size = pages.size();
            BaseMenuView menuPage;
            for (int i = 0; i < size; ++i) {
                menuPage = pages.get(i);
                if (menuPage != null) {
                    menuPage.setActive(i == currentPageIdx);
                }
            }
        }
    }

    private ViewPager.OnPageChangeListener getFastPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pageIdx) {
                MainMenuPagerView.this.pageSelectedSubject.onNext(pageIdx);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    @Override
    public void onReadyToShow() {
        if (this.workMode != null) {
            this.updatePagerAdapter();
        }
    }

    /**
     * This and the lifecycle delegates below need an adapter built by onReadyToShow.
     */
    public void notifyPagesShown() {
        this.adapter.showCurrentPage();
    }

    /**
     * Only the first MenuSelectOrderView page counts; false when there is none.
     */
    public boolean isPaymentOptionsSelected() {
        boolean isSelected = false;
        final List<BaseMenuView> pages = this.adapter.getPages();
        if (pages != null && !pages.isEmpty()) {
            for (final BaseMenuView page : pages) {
                if (page instanceof MenuSelectOrderView) {
                    isSelected = ((MenuSelectOrderView) page).isOptionSelected();
                    break;
                }
            }
        }
        return isSelected;
    }

    public boolean onBackPressed() {
        if (this.listener != null && this.isShown()) {
            this.listener.onDismiss();
            return true;
        } else {
            return false;
        }
    }

    public void invalidateAdapter() {
        this.adapterStale = true;
    }

    public void onPagesStarted() {
        this.adapter.onResume();
    }

    public void onPagesStopped() {
        this.adapter.onPause();
    }

    public void onPagesPaused() {
        this.adapter.pauseCurrentPage();
    }

    public void onPagesResumed() {
        this.adapter.resumeCurrentPage();
    }

    public void dispose() {
        this.adapter.releasePages();
        if (this.pageSelectionSubscription != null && !this.pageSelectionSubscription.isDisposed())
            this.pageSelectionSubscription.dispose();
        if (this.pageScrollSubscription != null && !this.pageScrollSubscription.isDisposed())
            this.pageScrollSubscription.dispose();
    }

    /**
     * Tab of the first RequirementsMenuView page. It defaults to 0 when there is none, which
     * handlePageSettled treats as the requirements tab.
     */
    public int getMenuRequirementsAndPreOrderTimeViewTabIdx() {
        int idx = 0;
        final List<BaseMenuView> pages = this.adapter.getPages();
        if (pages != null && !pages.isEmpty()) {
            for (final BaseMenuView page : pages) {
                if (page instanceof RequirementsMenuView) {
                    idx = ((RequirementsMenuView) page).getTabSelectedPosition();
                    break;
                }
            }
        }
        return idx;
    }

    public MainMenuPagerAdapter getPagerAdapter() {
        return this.adapter;
    }

    public void setListener(final MainMenuListener listener) {
        this.listener = listener;
    }

    public void setPaymentOptionsListener(MenuSelectOrderView.MenuSelectOrderListener paymentOptionsListener) {
        this.paymentOptionsListener = paymentOptionsListener;
    }

    public void setPreOrderListener(MenuSelectPreOrderView.PreOrderListener preOrderListener) {
        this.preOrderListener = preOrderListener;
    }

    public void setRequirementsListListener(RequirementsMenuView.RequirementsMenuListener requirementsListListener) {
        this.requirementsListListener = requirementsListListener;
    }

    public void setRequirementsListener(MenuSelectRequirementsListView.MenuSelectRequirementsListener requirementsListener) {
        this.requirementsListener = requirementsListener;
    }

    /**
     * Writes the same field as setRequirementsListListener; whichever is called last is handed to
     * MenuPagerAdapter.
     */
    public void setRequirementsPreOrderListener(RequirementsMenuView.RequirementsMenuListener requirementsListener) {
        this.requirementsListListener = requirementsListener;
    }

    /**
     * Calls the pager only when the value actually changes.
     */
    public void setScrollable(final boolean scrollable) {
        if (this.pager.isScrollable() != scrollable) {
            this.pager.setScrollable(scrollable);
        }
    }

    /**
     * The pager moves only within the allowed range: currentPage to leftPage when card-only,
     * leftPage to pageCount when crew time is limited. Active states and the settle stream still
     * get the requested index. Example: card-only with currentPage 0 and leftPage 1, a request for
     * 2 leaves the pager in place but marks page 2 active.
     */
    public void setSelectedPage(final int pageIdx) {
        if (OrderManager.getInstance().isCardOnly()) {
            if (pageIdx >= this.adapter.currentPage && pageIdx <= this.adapter.leftPage) {
                this.pager.setCurrentItem(pageIdx);
            }
        } else if (OrderManager.getInstance().isCrewTimeLimited()) {
            if (pageIdx >= this.adapter.leftPage && pageIdx <= this.adapter.pageCount) {
                this.pager.setCurrentItem(pageIdx);
            }
        }

        this.updatePageActiveStates(pageIdx);
        this.pageScrolledSubject.onNext(pageIdx);
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public enum WorkMode {
        FAST,
        FULL
    }

    /**
     * onPageSelected receives the debounced index.
     */
    public interface MainMenuListener {
        void onPageSelected(final int pageIdx);

        void onDismiss();
    }
}
