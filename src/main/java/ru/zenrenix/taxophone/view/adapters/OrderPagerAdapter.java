/*
 * Shows one AvailableCrewFragment page for each AssignedCrew in the list given to setOrders. Each
 * fragment that getItem creates is recorded by crew id, so stopAll and clearFragments can reach
 * the live pages and close them.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import app.crew4.AvailableCrewFragment;
import app.crew5.AssignedCrew;
import callbacks.CrewInfoCallback;

public class OrderPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Keyed by crew id rather than position; a page built again for the same crew replaces the
     * earlier entry.
     */
    private final HashMap<Integer, AvailableCrewFragment> fragments = new HashMap<>();
    private final CrewInfoCallback callback;
    private List<AssignedCrew> orders;

    public OrderPagerAdapter(FragmentManager fm, CrewInfoCallback callback)
    {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.callback = callback;
    }

    @Override
    public int getCount()
    {
        // There are zero pages until setOrders is called; getItem reads from the same list.
        return orders != null ? orders.size() : 0;
    }

    @Override
    public Fragment getItem(int position)
    {
        AssignedCrew assignedCrew = orders.get(position);
        // A new fragment is built on every call, with no reuse of the cached one.
        AvailableCrewFragment fragment = AvailableCrewFragment.newInstance(assignedCrew, callback);
        fragments.put(assignedCrew.getCrewId(), fragment);

        return fragment;
    }

    public void clearFragments()
    {
        // Fragments are closed before the map is emptied, because afterwards they could no longer
        // be reached.
        stopAll();
        fragments.clear();
    }

    public void stopAll()
    {
        if(!fragments.isEmpty()) {
            Collection<AvailableCrewFragment> values = fragments.values();
            if(!values.isEmpty())
                for(AvailableCrewFragment fr : values) {
                    if(fr != null)
                        fr.onCloseClicked();
                }
        }
    }

    public void setOrders(List<AssignedCrew> orders)
    {
        // The list is kept by reference, and no change notification is sent here.
        this.orders = orders;
    }
}
