/*
 * Holds a ConstraintLayout whose `interceptable` flag decides, on each touch, whether the layout
 * takes the gesture or leaves it to its children.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

public class InterceptableConstraintLayoutLayout extends ConstraintLayout {

    private boolean interceptable = true;

    public InterceptableConstraintLayoutLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // True claims the touch stream for this layout. False lets child views, such as scrollable
        // content, receive it.
        return interceptable;
    }

    public void setInterceptable(boolean val) {
        interceptable = val;
    }

    @Override
    public String toString() {
        // Labels the current owner of scrolling by the flag.
        return interceptable ? "layout scrollable" : "content scrollable";
    }
}
