package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.crew4.CrewListFragment;
import app.orders.OrderListManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.CrewPagerAdapter;
import ui.widgets.OverScrollView;

/**
 * Tabs of crew lists for choosing a crew by hand: nearest, featured (demo) or most rated, and
 * favourite crews.
 */
public class SelectCrewPagerView extends OverScrollView implements CrewListFragment.CrewListCallback {

    public enum FragmentType {
        NEAREST, FEATURED, FAVORITE
    }

    public interface PagerListener {
        void onTabSelected(Integer position);

        /** A crew was chosen in one of the lists. */
        void onPagerClicked();
    }

    private final TabLayout tabLayout;
    private final ViewPager viewPager;
    private final ProgressBar progressBar;
    private final int itemHeight;
    private CrewPagerAdapter adapter;
    private PagerListener listener;

    public SelectCrewPagerView(Context context) {
        this(context, null);
    }

    public SelectCrewPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        tabLayout = new TabLayout(context);
        column.addView(tabLayout);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        column.addView(progressBar);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        column.addView(viewPager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(column);
        itemHeight = (int) getResources().getDimension(R.dimen.available_crew_item_photo_height);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (listener != null) {
                    listener.onTabSelected(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    public void setListener(PagerListener listener) {
        this.listener = listener;
    }

    /** The pages are made once, on first show: nearest, then featured (demo) and favourite as on. */
    @Override
    public void onReadyToShow() {
        if (adapter != null) {
            adapter.resumeAll();
            return;
        }
        OrderListManager lists = OrderListManager.getInstance();
        List<String> titles = new ArrayList<>();
        titles.add(getResources().getString(R.string.select_crew_view_tab_nearest));
        if (lists.isDemoMode()) {
            titles.add(getResources().getString(R.string.select_crew_view_tab_most_rated));
        }
        if (lists.isFavoritesEnabled()) {
            titles.add(getResources().getString(R.string.select_crew_view_tab_favorite));
        }
        adapter = new CrewPagerAdapter(((FragmentActivity) getContext()).getSupportFragmentManager(), titles.toArray(new String[0]), this, titles.size());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /** The pager makes its pages when measured in a window; measured off the window first (for the panel's height), it made none. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        viewPager.requestLayout();
    }

    /** Height of one crew row with the tabs above it: the least the pager needs. */
    public int getItemHeight() {
        return tabLayout.getHeight() + itemHeight;
    }

    public void release() {
        if (adapter != null) {
            adapter.pauseAll();
        }
    }

    @Override
    public void onCrewsLoaded() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingStarted() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /** The tabs lift above the list while it is scrolled away from its top. */
    @Override
    public void onScrollEdgeChanged(boolean canScrollDown, boolean canScrollUp) {
        tabLayout.setElevation(canScrollUp ? getResources().getDisplayMetrics().density * 4 : 0);
    }

    @Override
    public void onCrewChosen() {
        if (listener != null) {
            listener.onPagerClicked();
        }
    }
}
