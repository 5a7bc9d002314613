/*
 * For any height spec that is not EXACTLY, each child is measured with unlimited height, and the
 * pager's own height is fixed to the tallest child plus its top and bottom padding. The
 * direction-aware parent then measures with that exact height.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Direction-aware pager whose height wraps its tallest page, so it can sit inside a scrolling
 * screen with a wrap_content height.
 */
public class RtlCustomViewPager extends RtlViewPager {

    public RtlCustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // UNSPECIFIED lets each page report its full natural height rather than one cut to
                // the parent's limit.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            // For example, pages of 120 px and 300 px with 8 px of padding at the top and bottom
            // give an exact height of 316 px.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
