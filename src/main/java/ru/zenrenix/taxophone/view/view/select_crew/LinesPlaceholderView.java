/*
 * Builds a vertical stack of grey bars, with the count given by the subclass. Each bar is 12dp
 * high and has half that height as margin above and below. Every visibility change cancels the
 * running pulse animators and, if the view is on screen, creates one new animator per bar.
 * showLines hides bars from the end of the stack.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

/**
 * Loading skeleton: grey bars in place of text lines, pulsing while the view is shown.
 */
abstract class LinesPlaceholderView extends LinearLayout {

    private final List<ValueAnimator> animators = new ArrayList<>();

    LinesPlaceholderView(Context context, AttributeSet attrs, int lines) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 12dp in pixels: at density 2.0 a bar is 24 px high with 12 px margins.
        int height = (int) (getResources().getDisplayMetrics().density * 12);
        for (int i = 0; i < lines; i++) {
            View line = new View(context);
            line.setBackground(new ColorDrawable(getResources().getColor(R.color.placeholder_color, null)));
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height);
            params.topMargin = height / 2;
            params.bottomMargin = height / 2;
            addView(line, params);
        }
    }

    /** Shows the first count lines and hides the rest. */
    void showLines(int count) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i < count ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The old animators are cancelled and dropped first, so each bar has at most one animator,
        // and none are left once the view is hidden.
        for (ValueAnimator animator : animators) {
            animator.cancel();
        }
        animators.clear();
        if (isShown()) {
            // Animators are made for every child, including bars that showLines has hidden.
            for (int i = 0; i < getChildCount(); i++) {
                animators.add(AnimationUtils.createPlaceholderAnimator(getContext(),
                        AnimationUtils.getAnimationTarget(getChildAt(i)), R.color.placeholder_color));
            }
        }
    }
}
