/*
 * Shows one detail fragment per crew type in a view pager. It reuses a fragment it has already
 * created when a new request has the same type id. The owner must supply the list through
 * setCrewTypes and set the selection listener before pages are created, because fragments capture
 * that listener only when they are built.
 */
package ru.zenrenix.taxophone.view.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.crew4.CrewGroupDetailFragment;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import ui.widgets.CrewGroupDetailView;

public class CrewPagerAdapter2 extends androidx.fragment.app.FragmentStatePagerAdapter {

    /**
     * Holds every fragment this adapter has created, so getItem can return the existing fragment
     * for a type id instead of building a duplicate.
     */
    private final List<CrewGroupDetailFragment> fragments = new ArrayList<>();
    private List<CrewType> crewTypes;
    private CrewGroupDetailView.CrewGroupDetailListener selectionListener;

    public CrewPagerAdapter2(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Linear search by type id; a null type, or a cached fragment whose crew type is null, never
     * matches.
     */
    private CrewGroupDetailFragment findFragmentForType(CrewType type) {
        if (type == null) return null;
        for (CrewGroupDetailFragment fragment : fragments) {
            if (fragment != null
                    && fragment.getCrewType() != null
                    && fragment.getCrewType().getTypeId().equals(type.getTypeId())) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        // Zero until setCrewTypes supplies a list, so the pager asks for no items before then.
        return crewTypes != null ? crewTypes.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // Requires setCrewTypes to have been called; the position comes from getCount, so it is
        // within the list.
        CrewType type = crewTypes.get(position);
        CrewGroupDetailFragment existing = findFragmentForType(type);
        if (existing != null) return existing;
        CrewGroupDetailFragment fragment = CrewGroupDetailFragment.newInstance(type);
        // The listener is captured at creation, so a later setSelectionListener call reaches only
        // fragments created afterwards.
        fragment.setScrollListener(selectionListener);
        fragments.add(fragment);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returns the fragment's index in the current list, matched by type id. For example, if
        // [A, B] becomes [B, A], A's fragment gets 1; if its type has been dropped, POSITION_NONE
        // tells the pager to remove it.
        if (object instanceof CrewGroupDetailFragment && crewTypes != null) {
            CrewType type = ((CrewGroupDetailFragment) object).getCrewType();
            if (type != null) {
                for (int i = 0; i < crewTypes.size(); i++) {
                    CrewType current = crewTypes.get(i);
                    if (current != null && type.getTypeId().equals(current.getTypeId())) return i;
                }
            }
        }
        return POSITION_NONE;
    }

    /**
     * Only swaps the reference; the caller must still call notifyDataSetChanged for the pager to
     * pick up the change.
     */
    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
    }

    public void setSelectionListener(CrewGroupDetailView.CrewGroupDetailListener listener) {
        this.selectionListener = listener;
    }
}
