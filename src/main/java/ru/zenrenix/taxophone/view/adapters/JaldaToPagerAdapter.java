/*
 * Pages through JaldaToOrder items, giving each page a CrewInfoFragment created from its order id,
 * and keeps a list of the fragments currently alive so callers can reach them. getItem adds to
 * that list and destroyItem removes from it. setItems must be called before the pager asks for the
 * count, since getCount reads the list without a null check.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import app.crew4.CrewInfoFragment;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;

public class JaldaToPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    private List<JaldaToOrder> items;

    public JaldaToPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    private final List<CrewInfoFragment> fragments = new ArrayList<>();

    @Override
    public Fragment getItem(int position) {
        JaldaToOrder order = items.get(position);
        CrewInfoFragment orderNumberFragment = CrewInfoFragment.newInstance(order.getOrderId());
        // Every call to getItem adds a fragment, and destroyItem removes it again
        // when the adapter destroys it.
        fragments.add(orderNumberFragment);
        return orderNumberFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(object);
        super.destroyItem(container, position, object);
    }

    /**
     * Empties only this tracking list; it does not remove any fragment from the pager.
     */
    public void clearFragments() {
        fragments.clear();
    }

    public List<CrewInfoFragment> getFragments() {
        return fragments;
    }

    public void setItems(List<JaldaToOrder> items) {
        // Only stores the list; the pager is not notified.
        this.items = items;
    }
}
