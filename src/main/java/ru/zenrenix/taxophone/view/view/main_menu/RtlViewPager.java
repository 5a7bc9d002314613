package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager that follows the layout direction: in a right-to-left layout the pager is mirrored, so the
 * first page sits on the right and swipes go the other way, while each page is mirrored back and
 * reads normally. Page positions stay the same in both directions.
 */
public class RtlViewPager extends ViewPager {

    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float getMirrorRotation() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL ? 180f : 0f;
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        float rotation = getMirrorRotation();
        setRotationY(rotation);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setRotationY(rotation);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Pages added later are mirrored back the same way as the ones already shown.
        child.setRotationY(getMirrorRotation());
        super.addView(child, index, params);
    }
}
