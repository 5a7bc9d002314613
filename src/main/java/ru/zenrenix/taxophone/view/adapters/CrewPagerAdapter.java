/*
 * Supplies the crew-list pages of a ViewPager, each a CrewListFragment built for a FragmentType
 * chosen from its position and from the demo and favorites flags of OrderListManager. Fragments
 * are cached by position in a map filled both by getItem and by instantiateItem. Pages the pager
 * restores from saved state are therefore also reached by pauseAll, resumeAll and
 * getLoadedItemCount. Only the current page is resumed by the fragment manager.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Collection;
import java.util.HashMap;

import app.crew4.CrewListFragment;
import app.orders.OrderListManager;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

public class CrewPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Maps each position to its fragment, holding what getItem built and what instantiateItem
     * returned; a later entry replaces an earlier one for the same position.
     */
    private final HashMap<Integer, CrewListFragment> fragments = new HashMap<>();
    private final CrewListFragment.CrewListCallback listener;
    private final int pageCount;
    private final String[] titles;

    public CrewPagerAdapter(
            FragmentManager fm,
            String[] titles,
            CrewListFragment.CrewListCallback listener,
            int pageCount)
    {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pageCount = pageCount;
        this.listener = listener;
        this.titles = titles;
    }

    @Override
    public int getCount()
    {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // titles must have at least pageCount entries.
        return titles[position];
    }

    @Override
    public Fragment getItem(int position)
    {
        CrewListFragment fragment = fragments.get(position);
        if(fragment == null) {
            fragment = CrewListFragment.newInstance(getFragmentType(position), listener);
            fragments.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // The pager may return a fragment recreated from saved state without calling getItem, so
        // the returned fragment is recorded here to keep the map current.
        Object item = super.instantiateItem(container, position);
        if(item instanceof CrewListFragment)
            fragments.put(position, (CrewListFragment) item);
        return item;
    }

    public SelectCrewPagerView.FragmentType getFragmentType(int position)
    {
        SelectCrewPagerView.FragmentType fragmentType = SelectCrewPagerView.FragmentType.NEAREST;
        boolean isDemo = OrderListManager.getInstance().isDemoMode();
        boolean favoritesEnabled = OrderListManager.getInstance().isFavoritesEnabled();
        // Position 0 and any position past 2 give NEAREST. Position 1 gives FEATURED in demo mode
        // and NEAREST when favorites are off; otherwise it falls through into case 2 and gives
        // FAVORITE. Position 2 always gives FAVORITE. For example, without demo and with favorites
        // on, 1 gives FAVORITE; in demo mode, 1 gives FEATURED.
        switch(position) {
            case 0:
                break;
            case 1:
                if((isDemo && favoritesEnabled) || isDemo) {
                    fragmentType = SelectCrewPagerView.FragmentType.FEATURED;
                    break;
                }
                if(!favoritesEnabled) {
                    break;
                }
            case 2:
                fragmentType = SelectCrewPagerView.FragmentType.FAVORITE;
        }
        return fragmentType;
    }

    public int getLoadedItemCount()
    {
        // Returns the crew count of the first cached fragment with a non-zero count, in the map's
        // iteration order, or 0 when none has any.
        if(!fragments.isEmpty()) {
            Collection<CrewListFragment> values = fragments.values();
            if(!values.isEmpty())
                for(CrewListFragment fr : values) {
                    if(fr != null && fr.getCrewCount() != 0)
                        return fr.getCrewCount();
                }
        }
        return 0;
    }

    public void pauseAll()
    {
        if(!fragments.isEmpty()) {
            Collection<CrewListFragment> values = fragments.values();
            if(!values.isEmpty()) {
                for(CrewListFragment fr : values) {
                    if(fr != null)
                        fr.releaseAdapter();
                }
            }
        }
    }

    public void resumeAll()
    {
        if(!fragments.isEmpty()) {
            Collection<CrewListFragment> values = fragments.values();
            if(!values.isEmpty()) {
                for(CrewListFragment fr : values) {
                    if(fr != null)
                        fr.refresh();
                }
            }
        }
    }
}
