package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * Fading views in and out and sliding the bottom layouts of the order screens.
 */
public final class AnimationUtils2 {
    private static final long DURATION = 250;

    private AnimationUtils2() {
    }

    /**
     * Fades the view in (made visible first) or out (gone at the end); the end action runs after
     * the fade, also when the view already was in the wanted state.
     */
    public static void animateVisibility(View view, boolean visible, Runnable onEnd) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        if (visible) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            view.animate().alpha(1f).setDuration(DURATION).withEndAction(() -> runEnd(onEnd)).start();
        } else if (view.getVisibility() == View.VISIBLE) {
            view.animate().alpha(0f).setDuration(DURATION).withEndAction(() -> {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
                runEnd(onEnd);
            }).start();
        } else {
            runEnd(onEnd);
        }
    }

    public static void animateVisibility(View view, boolean visible) {
        animateVisibility(view, visible, null);
    }

    public static void setVisibleAnimated(View view, boolean visible, Runnable onEnd) {
        animateVisibility(view, visible, onEnd);
    }

    private static void runEnd(Runnable onEnd) {
        if (onEnd != null) {
            onEnd.run();
        }
    }

    /**
     * Moves the view up by the offset from where it is laid out.
     */
    public static void slideTo(View view, int offset) {
        view.animate().translationY(-offset).setDuration(DURATION).start();
    }

    public static void animateOffset(View view, int offset) {
        slideTo(view, offset);
    }

    /**
     * Moves the view down out of sight, by its height plus the offset.
     */
    public static void slideOut(View view, int offset) {
        view.animate().translationY(view.getHeight() + offset).setDuration(DURATION).start();
    }

    public static void resetAnimation(View view) {
        view.animate().cancel();
        view.clearAnimation();
    }
}
