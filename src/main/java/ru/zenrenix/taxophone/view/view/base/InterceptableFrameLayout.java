package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that, while interceptable, takes every touch from its children, so the touches
 * drag the layout itself rather than scroll its content.
 */
public class InterceptableFrameLayout extends FrameLayout {

    private boolean interceptable = true;

    public InterceptableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptable;
    }

    public void setInterceptable(boolean val) {
        interceptable = val;
    }
}
