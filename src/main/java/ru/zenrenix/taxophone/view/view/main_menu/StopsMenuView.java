/*
 * Pager of route stop lists, one page per route held by RouteManager, with an optional tab
 * indicator. The adapter is created only when the context is an AppCompatActivity, because it
 * needs that activity's fragment manager. onReadyToShow reloads the routes and, if setCurrentRoute
 * supplied one, moves to its page by matching ids. A page listener keeps currentIndex in step with
 * swipes. selectCurrentRoute passes the route at that index back to RouteManager and notifies it.
 * setIndicator must precede onReadyToShow for the tabs to be linked and styled.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import ui.widgets.OverScrollView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import routes.RouteManager;
import app.crew4.StopsListFragment;
import transit.Route;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.ItemPagerAdapter;

public class StopsMenuView extends OverScrollView {

    /**
     * Forwarded to the adapter by setListener, and told not to load route transport when back is
     * handled.
     */
    private StopsListFragment.StopsCallback routeTransportListener;

    private ItemPagerAdapter pagerAdapter;

    private ViewPager pager;

    private Vibrator vibrator;

    /**
     * Index of the visible page, written by swipes and by onReadyToShow and read by
     * selectCurrentRoute, which bounds-checks it against the current route list.
     */
    private int currentIndex;

    private Route currentRoute;

    private TabLayout tabIndicator;

    public StopsMenuView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_stops_view, this, true);

        pager = view.findViewById(R.id.pager);

        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        initAdapter();
        setupPager();
        pager.setClipToPadding(false);
        final int pageMargin = (int) (getContext().getResources().getDimension(R.dimen.crew_groups_page_margin));
        pager.setPageMargin(pageMargin);

        setupOverScroll(pager);
    }

    private void initAdapter() {
        // For any other context pagerAdapter stays null, which setListener checks before
        // forwarding.
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity fragmentActivity = (AppCompatActivity) getContext();
            pagerAdapter = new ItemPagerAdapter(fragmentActivity.getSupportFragmentManager());
        }
    }

    private void refreshRoutes() {
        List<Route> routes = RouteManager.getInstance().getRoutes();
        // A null route list is treated as empty, so the adapter always receives a list.
        if (routes == null) {
            routes = new ArrayList<>();
        }
        pagerAdapter.setItems(routes);

        pagerAdapter.notifyDataSetChanged();

        // Tabs are linked only when an indicator was set, at least one route exists and
        // RouteManager allows it. Passing true makes the TabLayout rebuild its tabs on the
        // following notifyDataSetChanged, before updateTabStyles restyles them.
        if (tabIndicator != null && routes.size() > 0 && RouteManager.getInstance().shouldShowIndicator()) {
            tabIndicator.setupWithViewPager(pager, true);
        }

        pagerAdapter.notifyDataSetChanged();

        updateTabStyles();
    }

    @Override
    protected void onReadyToShow() {
        refreshRoutes();

        // Without a requested route the pager keeps whatever page it shows.
        if (currentRoute == null) {
            return;
        }

        List<Route> routes = RouteManager.getInstance().getRoutes();
        if (routes != null) {
            final int size = routes.size();

            for (int i = 0; i < size; i++) {
                Route route = routes.get(i);
                if (route != null) {
                    // Matched by id, so a different Route instance with the same id still counts;
                    // the first match wins and also updates currentIndex.
                    if (route.getId() == currentRoute.getId()) {
                        currentIndex = i;
                        pager.setCurrentItem(i);
                        break;
                    }
                }
            }
        }
    }

    protected void setupPager() {

        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        pager.addOnPageChangeListener(onPageChangeListener);

        // The adapter is set after the page listener is registered.
        pager.setAdapter(pagerAdapter);
    }

    /**
     * Always reports back as handled, after telling the listener, if any, not to load route
     * transport.
     */
    public boolean handleBack() {
        if (routeTransportListener != null) {
            routeTransportListener.setNeedToLoadRouteTransport(false);
        }
        return true;
    }

    public void selectCurrentRoute() {
        List<Route> routes = RouteManager.getInstance().getRoutes();
        if (routes != null && currentIndex >= 0 && currentIndex < routes.size()) {
            Route route = routes.get(currentIndex);
            if (route != null) {
                RouteManager.getInstance().selectRoute(route);
                // The route at the current index is selected first, then RouteManager notifies its
                // listeners of the change.
                RouteManager.getInstance().notifyRouteChanged();
            }
        }
    }

    public void setListener(StopsListFragment.StopsCallback routeTransportListener) {
        this.routeTransportListener = routeTransportListener;
        // A listener set before the adapter exists is kept here but never forwarded to it.
        if (pagerAdapter != null) {
            pagerAdapter.setListener(routeTransportListener);
        }
    }

    /**
     * Child 0 of the TabLayout is treated as its tab strip. The loop stops one short of the child
     * count, so each tab but the last gets a 12-pixel end margin and is disabled, and the last
     * keeps its own.
     */
    protected void updateTabStyles() {
        if (tabIndicator != null) {
            ViewGroup tabStrip = (ViewGroup) tabIndicator.getChildAt(0);
            for (int i = 0; i < tabStrip.getChildCount() - 1; i++) {
                View tabView = tabStrip.getChildAt(i);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                layoutParams.setMarginEnd(12);
                tabView.setLayoutParams(layoutParams);
                tabView.setEnabled(false);
            }
            tabIndicator.requestLayout();
        }
    }

    public void setCurrentRoute(Route currentRoute) {
        // Only stored; it takes effect at the next onReadyToShow.
        this.currentRoute = currentRoute;
    }

    public void setIndicator(TabLayout tabIndicator) {
        // Only stored; refreshRoutes links and styles it on the next onReadyToShow.
        this.tabIndicator = tabIndicator;
    }
}
