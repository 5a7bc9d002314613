/*
 * ViewPager on an RtlViewPager base whose page changes always scroll for 400 ms with deceleration
 * and whose swiping can be switched off through setScrollable.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import app.rx.schedulers.DebugLogger;
import ru.zenrenix.taxophone.view.view.main_menu.RtlViewPager;

public class SmoothScrollableViewPager extends RtlViewPager {
    /**
     * When false, both touch methods return false without calling the pager, so swipes are
     * ignored.
     */
    private boolean scrollable;

    public SmoothScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scrollable = true;
        replaceScroller();
    }

    // Swaps the pager's private scroller field for one with a fixed scroll duration
    private void replaceScroller() {
        try {
            // The field is looked up by the name j on ViewPager itself; if it is missing or
            // inaccessible the exception is printed and the default scroller stays.
            Field field = ViewPager.class.getDeclaredField("j");
            field.setAccessible(true);
            field.set(this, new FixedSpeedScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isScrollable() {
        return this.scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // An IllegalArgumentException from the pager is logged and treated as not
            // intercepting.
            return this.scrollable && super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            DebugLogger.getInstance().logException(e);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.scrollable && super.onTouchEvent(event);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * Every scroll takes 400 ms whatever duration the pager asks for.
     */
    public static class FixedSpeedScroller extends Scroller {
        FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, 400);
        }
    }
}
