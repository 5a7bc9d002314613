/*
 * Base container that enables the over-scroll effect on a given view on Android versions after R
 * (API 30) and turns it off on R and older; null views are ignored.
 */
package ui.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public abstract class OverScrollView extends AnimatedContainerView {
    public OverScrollView(Context context) {
        super(context);
    }

    public OverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void setupOverScroll(View view) {
        if (view != null) {
            view.setOverScrollMode(Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
        }
    }
}
