/*
 * Wraps one ValueAnimator that moves a float from a start to an end value and writes each frame
 * into a view's alpha, layout height or bottom margin. Callers build it, may set one end listener,
 * then start it. cancel and isRunning pass straight through to the animator.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * One animation of one view property (alpha, height or bottom margin) from a start value to an
 * end value, as the animation queues run them: started once, reporting its end to one listener.
 */
public class AnimationUtils3 {

    public interface AnimationCallback {
        void onAnimationEnd();
    }

    private final ValueAnimator animator;
    private Runnable onEndListener;

    AnimationUtils3(View view, AnimationUtils.AnimatedProperty property, float from, float to, long duration) {
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        // Each frame's value goes through apply, so the view always shows the animator's current
        // value.
        animator.addUpdateListener(animation -> apply(view, property, (float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener field is read when the animation ends, so a listener set after the
                // animation was built still runs.
                if (onEndListener != null) {
                    onEndListener.run();
                }
            }
        });
    }

    private static void apply(View view, AnimationUtils.AnimatedProperty property, float value) {
        switch (property) {
            case ALPHA:
                view.setAlpha(value);
                break;
            case HEIGHT:
                // The cast truncates, so 99.7f gives a height of 99; requestLayout makes the new
                // size take effect.
                view.getLayoutParams().height = (int) value;
                view.requestLayout();
                break;
            case MARGIN_BOTTOM:
                // When the layout params carry no margins, the frame changes nothing.
                if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin = (int) value;
                    view.requestLayout();
                }
                break;
        }
    }

    public void setOnEndListener(Runnable listener) {
        this.onEndListener = listener;
    }

    public void start() {
        animator.start();
    }

    public void cancel() {
        // ValueAnimator.cancel also calls onAnimationEnd, so a cancelled animation still runs the
        // end listener.
        animator.cancel();
    }

    public boolean isRunning() {
        return animator.isRunning();
    }
}
