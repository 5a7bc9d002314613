/*
 * Reports single taps on the pager to a PageClickListener by feeding every touch event to a
 * GestureDetector. The touch listener returns false, so the pager still handles swipes itself.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Enables click listening for a ViewPager
 */
public class ClickableViewPager extends CustomViewPager
{

	public interface PageClickListener
	{
		void onPageClick(ViewPager view);
	}

	private class TapListener extends GestureDetector.SimpleOnGestureListener {

		@Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	if (listener != null)
        		listener.onPageClick(ClickableViewPager.this);

            return true;
        }
    }

	private PageClickListener listener;

	public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupTouch();
    }

	private void setupTouch() {
		final GestureDetector detector = new GestureDetector(
				getContext(),
				new TapListener()
		);

		setOnTouchListener((v, event) -> consumeTouch(detector, v, event));
	}

	public void setOnViewPagerClickListener(PageClickListener listener) {
		this.listener = listener;
	}

	private static boolean consumeTouch(GestureDetector detector, View v, MotionEvent event) {
		detector.onTouchEvent(event);

		return false;
	}

}
