/*
 * Abstract view that pages through crew groups in a ViewPager and gives brief feedback on page
 * changes. initViews inflates the layout, builds the adapter and page listener, then sets the page
 * margin and over-scroll. Each settled selection stores currentPage and, at most once per 500 ms,
 * vibrates and logs an analytics event. The swipeEnabled gate is closed on the main thread and
 * reopened by an Rx timer on an io thread. A listener set before initViews reaches the adapter in
 * setupAdapter; one set later is forwarded by setListener.
 */
package ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import order_map.OrderScreenState;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.adapters.CrewPagerAdapter2;
import app.analytics.Analytics;
import app.rx.schedulers.DebugLogger;

public abstract class CrewGroupDetailView extends OverScrollView {

    protected CrewPagerAdapter2 adapter;
    protected ViewPager pager;
    protected CrewType crewType;
    protected CrewGroupDetailListener listener;
    protected TabLayout indicator;
    protected int currentPage;
    protected io.reactivex.disposables.Disposable swipeSubscription;
    /**
     * Volatile because the timer writes it on an io thread while page callbacks read it on the
     * main thread.
     */
    private volatile boolean swipeEnabled = true;
    private Vibrator vibrator;

    public CrewGroupDetailView(Context context) {
        super(context);
    }

    public CrewGroupDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void initViews() {
        // setupAdapter has to run before setupPageListener, which hands the adapter to the pager;
        // if the context is not an AppCompatActivity the adapter stays null and the pager gets
        // none.
        ViewGroup root = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_group_detail_info_pager_view, this, true);
        pager = root.findViewById(R.id.crew_types_pager);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        setupAdapter();
        setupPageListener();
        pager.setClipToPadding(false);
        int pageMargin = (int) getContext().getResources().getDimension(R.dimen.crew_groups_page_margin);
        pager.setPageMargin(pageMargin);
        setupOverScroll(pager);
    }

    protected void setupAdapter() {
        if (getContext() instanceof AppCompatActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) getContext();
            adapter = new CrewPagerAdapter2(fragmentActivity.getSupportFragmentManager());
            adapter.setSelectionListener(listener);
        }
    }

    protected void setupPageListener() {
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                onPageSettled();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        pager.addOnPageChangeListener(pageListener);
        pager.setAdapter(adapter);
    }

    /**
     * Gives every tab except the last a 12 pixel end margin and disables it so that tapping does
     * not change the page. With four tabs, indexes 0 to 2 change, while 3 keeps its layout and
     * stays enabled. The indicator's first child holds the tabs, so the tabs must already be
     * added.
     */
    protected void fixTabIndicatorMargins() {
        if (indicator != null) {
            ViewGroup root = (ViewGroup) indicator.getChildAt(0);
            int lastTabIdx = root.getChildCount() - 1;
            for (int i = 0; i < lastTabIdx; i++) {
                View child = root.getChildAt(i);
                LinearLayout.LayoutParams newParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                newParams.setMarginEnd(12);
                child.setLayoutParams(newParams);
                child.setEnabled(false);
            }
            indicator.requestLayout();
        }
    }

    /**
     * Declared with throws Exception so that it fits the Rx Action the timer subscribes with.
     */
    private void enableSwipe() throws Exception {
        swipeEnabled = true;
    }

    private void vibrate() {
        if (vibrator != null) {
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(15);
            }
        }
    }

    private void onPageSettled() {
        // Selections at 0 and 300 ms give feedback once, since the gate stays closed until the
        // timer started at 0 ms fires at 500 ms; a selection at 600 ms gives it again.
        if (swipeEnabled) {
            swipeEnabled = false;
            if (isAttachedToWindow()) {
                vibrate();
            }
            Analytics.getInstance().logCustomEvent("on_crew_group_swipe", new Bundle());
            scheduleSwipeReset();
        }
    }

    // Re-enables the swipe feedback 500 ms after the last one
    private void scheduleSwipeReset() {
        swipeSubscription = io.reactivex.Completable.timer(500, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(this::enableSwipe, DebugLogger.getInstance()::logException);
    }

    public void setIndicator(TabLayout indicator) {
        this.indicator = indicator;
    }

    public void setListener(CrewGroupDetailListener listener) {
        this.listener = listener;
        if (adapter != null) {
            adapter.setSelectionListener(listener);
        }
    }

    public void setSelectedCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    public interface CrewGroupDetailListener {
        void onSwipeChanged(boolean fromLeft, boolean withStretch);

        void onDismiss();

        void onCrewGroupSelected(OrderScreenState state);
    }

}
