/*
 * Shows a ViewPager with one CrewInfoView card for each AssignedCrew in items, inside an
 * OverScrollView. The private adapter reads the outer items list directly, so setItems,
 * onReadyToShow and release each call notifyDataSetChanged to rebuild the cards. Page changes go
 * to the SwipeListener. A tap on any card is passed on to the pager's own click listener, so a
 * single OnViewPagerClickListener covers every card.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.crew5.AssignedCrew;
import ui.widgets.OverScrollView;

/**
 * Crews offered for the order, one card per page; swiping selects the crew on the page.
 */
public class SelectCrewSwipePagerView extends OverScrollView {

    public interface SwipeListener {
        /** The page, and so the selected crew, has changed. */
        void onPageSelected();
    }

    public interface OnViewPagerClickListener {
        void onClick(ViewPager pager);
    }

    private final ViewPager pager;
    /**
     * The adapter holds this same list, so the list is cleared and refilled in place rather than
     * replaced.
     */
    private final List<AssignedCrew> items = new ArrayList<>();
    private SwipeListener listener;
    /** Height of one crew card, measured once by the owner and kept here. */
    private int originalHeight;

    public SelectCrewSwipePagerView(Context context) {
        this(context, null);
    }

    public SelectCrewSwipePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        pager.setAdapter(new CrewsAdapter());
        // setCurrentItem in setSelectedItem also fires this when the page changes, so the listener
        // hears moves made in code as well as swipes.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (listener != null) {
                    listener.onPageSelected();
                }
            }
        });
        addView(pager);
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void setOnViewPagerClickListener(OnViewPagerClickListener clickListener) {
        // A null listener clears the pager's click listener; otherwise the callback is wrapped so
        // it receives the pager rather than the clicked view.
        pager.setOnClickListener(clickListener != null ? v -> clickListener.onClick(pager) : null);
    }

    /** A null list empties the pager. */
    public void setItems(List<AssignedCrew> crews) {
        items.clear();
        if (crews != null) {
            items.addAll(crews);
        }
        // The pager must be told after every change to items, or its page count and cards fall out
        // of step with the list.
        pager.getAdapter().notifyDataSetChanged();
    }

    public AssignedCrew getSelectedItem() {
        int position = pager.getCurrentItem();
        // With no items, getCurrentItem returns 0, so the bounds check returns null instead of
        // throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** Moves to the page of the crew with the same id, if the pager holds it. */
    public void setSelectedItem(AssignedCrew crew) {
        // A null crew or an id that matches no item leaves the current page unchanged; false jumps
        // to the page without the scroll animation.
        for (int i = 0; crew != null && i < items.size(); i++) {
            if (items.get(i).getCrewId() == crew.getCrewId()) {
                pager.setCurrentItem(i, false);
                return;
            }
        }
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    @Override
    public void onReadyToShow() {
        // getItemPosition returns POSITION_NONE, so this rebuilds every live card from the current
        // items.
        pager.getAdapter().notifyDataSetChanged();
    }

    public void release() {
        // Drops both listeners and empties the pages; a later setItems can fill the pager again.
        listener = null;
        pager.setOnClickListener(null);
        items.clear();
        pager.getAdapter().notifyDataSetChanged();
    }

    private class CrewsAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Marks every page as gone on each notify, so the pager destroys and recreates all
            // live cards and they never show stale crews.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            CrewInfoView card = new CrewInfoView(container.getContext());
            card.setAvailableCrew(items.get(position));
            card.refreshView();
            // The card takes the touch itself, so the pager's click listener would never fire;
            // performClick forwards the tap to it.
            card.setOnClickListener(v -> pager.performClick());
            container.addView(card);
            return card;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the card view itself as the page key, so identity is the
            // whole test.
            return view == object;
        }
    }
}
