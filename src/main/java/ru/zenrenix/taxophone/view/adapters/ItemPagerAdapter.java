/*
 * Supplies a view pager with one stops-list page per route, creating each fragment on demand and
 * keeping it, so a later request for a route with the same id returns that same fragment. The
 * callback given to setListener is handed to each fragment as it is created, and getCount reports
 * zero pages until setItems supplies routes.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import transit.Route;

import app.crew4.StopsListFragment;

public class ItemPagerAdapter extends FragmentStatePagerAdapter {
    private List<Route> items;
    /**
     * Holds every fragment getItem has created, matched by route id rather than by position.
     */
    private final List<StopsListFragment> fragments = new ArrayList<>();
    private StopsListFragment.StopsCallback listener;

    public ItemPagerAdapter(FragmentManager fm) {
        // 1: only the current fragment is resumed
        super(fm, 1);
    }

    // Reuses a fragment already created for a route with the same id
    private StopsListFragment findFragment(Route route) {
        if (route == null) return null;
        for (StopsListFragment fragment : fragments) {
            if (fragment != null && fragment.getRoute() != null && fragment.getRoute().getId() == route.getId()) return fragment;
        }
        return null;
    }

    @Override
    public int getCount() {
        return (items != null ? items.size() : 0);
    }

    @Override
    public Fragment getItem(int position) {
        Route route = items.get(position);
        StopsListFragment fragment = findFragment(route);
        if (fragment != null) return fragment;
        // The listener is captured here, so fragments created before setListener keep the earlier
        // value.
        fragment = StopsListFragment.newInstance(route, listener);
        fragments.add(fragment);
        return fragment;
    }

    public void setListener(StopsListFragment.StopsCallback listener) {
        this.listener = listener;
    }

    public void setItems(List<Route> items) {
        // A null list becomes empty, so getCount returns 0 instead of failing.
        this.items = (items == null ? new ArrayList<Route>() : items);
    }
}
