/*
 * Base frame layout whose subclasses show content by putting one view at a time into a child group
 * looked up by id, fading it in over 250 ms, and fill that content from onReadyToShow each time
 * the view is attached. The animation flag is only stored here for subclasses to read.
 */
package ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;

import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

public abstract class AnimatedContainerView extends KeyboardFrameLayout {

    private boolean needToUseAnimation;

    public AnimatedContainerView(Context context) {
        super(context);
    }

    public AnimatedContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view is detached from any current parent first because addView rejects a view that still
     * has one. Clearing the group leaves this view as its only child, and alpha starts at 0 so the
     * view does not show at full opacity before the fade begins.
     */
    private void replaceViewInGroup(ViewGroup group, View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        group.removeAllViews();
        view.setAlpha(0);
        group.addView(view);
        AnimationUtils.animate(view, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 250).start();
    }

    /**
     * findViewById can return null here, in which case the view is not in the group.
     */
    protected boolean containsViewInGroup(int groupId, View view) {
        if (getContext() == null) return false;
        ViewGroup group = findViewById(groupId);
        return group != null && group.indexOfChild(view) != -1;
    }

    protected boolean isViewLaidOut() {
        return ViewCompat.isAttachedToWindow(this);
    }

    protected boolean isNeedToUseAnimation() {
        return needToUseAnimation;
    }

    protected void clearGroup(int groupId) {
        if (getContext() == null) return;
        ViewGroup group = findViewById(groupId);
        if (group != null) {
            group.removeAllViews();
        }
    }

    protected abstract void onReadyToShow();

    /**
     * Does nothing when there is no context or no group with this id in this layout.
     */
    protected void showViewInGroup(int groupId, View view) {
        if (getContext() == null) return;
        ViewGroup group = findViewById(groupId);
        if (group != null) {
            replaceViewInGroup(group, view);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isViewLaidOut checks attachment, so this runs on every attach, a fresh view's too; the
        // subclasses fill their content here.
        if (isViewLaidOut()) {
            onReadyToShow();
        }
    }

    public void setNeedToUseAnimation(boolean needToUseAnimation) {
        this.needToUseAnimation = needToUseAnimation;
    }
}
