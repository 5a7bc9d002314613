/*
 * Gives fragment-hosting activities helpers to place a view in a container found by id or passed
 * directly, either appended after the existing children or replacing them all. The view is first
 * removed from any current parent, since Android will not add a view that already has one.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public abstract class ViewContainerActivity extends FragmentsActivity {

    protected void attachViewById(int viewId, View rootView) {
        attachViewToGroup((ViewGroup) findViewById(viewId), rootView);
    }

    /**
     * Other children stay, and the view ends up last; layout and redraw are requested afterwards.
     */
    protected void attachViewToGroup(ViewGroup parent, View rootView) {
        ViewParent oldParent = rootView.getParent();
        if (oldParent instanceof ViewGroup) {
            ViewGroup oldGroup = (ViewGroup) oldParent;
            oldGroup.removeView(rootView);
        }
        parent.removeView(rootView);
        parent.addView(rootView);
        parent.requestLayout();
        parent.invalidate();
    }

    /**
     * Does nothing when the group is already empty.
     */
    protected void clearGroup(ViewGroup parent) {
        if (parent.getChildCount() > 0) {
            parent.removeAllViews();
        }
    }

    protected void replaceViewById(int viewId, View view) {
        replaceViewInGroup((ViewGroup) findViewById(viewId), view);
    }

    protected void replaceViewInGroup(ViewGroup parent, View view) {
        // A null view or container, including an id that finds no view, makes this a no-op.
        if (view == null || parent == null) return;
        ViewParent oldParent = view.getParent();
        if (oldParent instanceof ViewGroup) {
            ViewGroup oldGroup = (ViewGroup) oldParent;
            oldGroup.removeView(view);
        }
        parent.removeAllViews();
        parent.addView(view);
    }

}
