/*
 * Linear layout manager whose smooth scroll brings the target item to the center of the list,
 * moving at 50 ms per inch.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Кастомный лейаут ресайклера
 */

public class CustomLayoutManager extends LinearLayoutManager {
    public CustomLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
    
    public CustomLayoutManager(Context context, AttributeSet set, int integer, int integer1) {
        super(context, set, integer, integer1);
    }
    
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                            int position) {
        // Each call starts a new centering scroller aimed at the given position.
        CenteredScroller centeredSmoothScroller =
                new CenteredScroller(recyclerView.getContext());
        centeredSmoothScroller.setTargetPosition(position);
        startSmoothScroll(centeredSmoothScroller);
    }
    private static class CenteredScroller extends LinearSmoothScroller {
        CenteredScroller(Context context) {
            super(context);
        }
        
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd,
                                            int boxStart, int boxEnd, int snapPreference) {
            // Returns the distance from the view's center to the box's center. A box of 0..1000
            // and a view of 100..300 give 500 - 200 = 300, which moves the view so its center
            // lands at 500.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }
        
        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Time per pixel, giving 50 ms per inch: at 480 dpi one pixel takes about 0.1 ms, so
            // 1000 px take about 104 ms.
            return 50f / displayMetrics.densityDpi;
        }

        @Override
        protected int getVerticalSnapPreference() {
            return SNAP_TO_END;
        }
    }
}
