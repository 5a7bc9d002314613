/*
 * Linear layout manager whose smooth scroll lines up the target item's start with the start of the
 * list, moving at 50 ms per inch.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Кастомный лейаут ресайклера 2
 */

public class CustomLayoutManager2 extends LinearLayoutManager {
    public CustomLayoutManager2(Context context) {
        super(context);
    }
    
    public CustomLayoutManager2(Context context, AttributeSet attrs, int zeroI, int zero) {
        super(context, attrs, zeroI, zero);
    }
    
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                            int position) {
        // Each call starts a new start-aligning scroller aimed at the given position.
        StartScroller startScroller =
                new StartScroller(recyclerView.getContext());
        startScroller.setTargetPosition(position);
        startSmoothScroll(startScroller);
    }
    
    private static class StartScroller extends LinearSmoothScroller {
        StartScroller(Context context) {
            super(context);
        }
        
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd,
                            int boxStart, int boxEnd, int snapPreference) {
            // Distance that moves the view's start onto the box's start: a view starting at 250 in
            // a box starting at 0 gives -250.
            return (boxStart - viewStart);
        }
        
        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // 50 ms per inch: at 320 dpi each pixel takes about 0.16 ms.
            return 50f / displayMetrics.densityDpi;
        }
    }
}
