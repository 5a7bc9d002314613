/*
 * Shows a skeleton placeholder layout for the crew group selection menu inside an over-scroll
 * container and builds one animator for each placeholder view in it. The constructor inflates the
 * layout. startPlaceholderAnimations then walks the placeholders_container subtree and finds every
 * leaf view tagged "placeholder". It creates an animator for each through AnimationUtils and
 * stores them in placeholderAnimators, replacing the previous list.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ui.widgets.OverScrollView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

public class MenuSelectCrewGroupsViewPlaceholder extends OverScrollView {

    /**
     * Rebuilt on every startPlaceholderAnimations call and cleared first, so repeated calls do not
     * pile up animators.
     */
    private List<ValueAnimator> placeholderAnimators = new ArrayList<>();

    public MenuSelectCrewGroupsViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with attachToRoot true adds the layout as this view's child, which is what
        // lets startPlaceholderAnimations find placeholders_container later.
        inflateLayout();
    }

    // Recursively collects the leaf views tagged as "placeholder"
    private List<View> findPlaceholderViews(ViewGroup viewGroup) {
        List<View> placeholderViews = new ArrayList<>();
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            // A ViewGroup is never collected itself, even when tagged; only its descendants are
            // searched.
            if (view instanceof ViewGroup) {
                placeholderViews.addAll(findPlaceholderViews((ViewGroup)view));
            } else {
                if (view != null) {
                    Object viewTag = view.getTag();
                    // The tag is compared through toString(), so any tag object whose string form
                    // is "placeholder" matches.
                    if ((viewTag != null) && (viewTag.toString().equals("placeholder"))) {
                        placeholderViews.add(view);
                    }
                }
            }
        }
        return placeholderViews;
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.layout_menu_select_crew_type_placeholder_view, this, true);
    }

    @Override
    protected void onReadyToShow() {

    }

    public void startPlaceholderAnimations() {
        placeholderAnimators.clear();
        // The inflated layout must contain this id; a null container would fail inside
        // findPlaceholderViews.
        ViewGroup placeholderContainer = findViewById(R.id.placeholders_container);
        List<View> views = findPlaceholderViews(placeholderContainer);
        if (!views.isEmpty()) {
            for (View view : views) {
                placeholderAnimators.add(AnimationUtils.createPlaceholderAnimator(
                        getContext(), AnimationUtils.getAnimationTarget(view), R.color.placeholder_color));
            }
        }
    }
}
