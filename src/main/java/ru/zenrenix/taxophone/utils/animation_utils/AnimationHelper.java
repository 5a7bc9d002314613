package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

/**
 * Show/hide animations of screen parts (top bars, the address search, the auction panel); each
 * runs its end action once the animation is over.
 */
public final class AnimationHelper {
    private static final long DURATION = 250;
    private static final float DISABLED_ALPHA = 0.5f;
    private static final float PANEL_OPEN_FRACTION = 0.5f;

    private AnimationHelper() {
    }

    /** Fades the view in from transparent. */
    public static void show(View view, Runnable onEnd) {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(DURATION).withEndAction(onEnd).start();
    }

    /** Fades the view out; the end action decides what becomes of it. */
    public static void hide(View view, Runnable onEnd) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(DURATION).withEndAction(onEnd).start();
    }

    /** Slides the top bar down into place from above the screen. */
    public static void showTopBar(View topBar, Runnable onEnd) {
        topBar.animate().cancel();
        topBar.setVisibility(View.VISIBLE);
        topBar.setTranslationY(-heightOf(topBar));
        topBar.animate().translationY(0f).setDuration(DURATION).withEndAction(onEnd).start();
    }

    /** Slides the top bar up out of the screen; the bar is put back in place after the end action. */
    public static void hideTopBar(View topBar, Runnable onEnd) {
        topBar.animate().cancel();
        topBar.animate().translationY(-heightOf(topBar)).setDuration(DURATION).withEndAction(() -> {
            onEnd.run();
            topBar.setTranslationY(0f);
        }).start();
    }

    /** Enables or disables the view, dimming it while disabled. */
    public static void setEnabledAnimated(View view, boolean enabled, Runnable onEnd) {
        view.setEnabled(enabled);
        view.animate().cancel();
        view.animate().alpha(enabled ? 1f : DISABLED_ALPHA).setDuration(DURATION).withEndAction(onEnd).start();
    }

    /**
     * Fades the background in and slides the search fields down from the top; onStart runs before
     * the animation, onEnd after it.
     */
    public static void animateShowSearch(View background, View searchFields, Runnable onStart, Runnable onEnd) {
        onStart.run();
        background.animate().cancel();
        searchFields.animate().cancel();
        background.setAlpha(0f);
        background.setVisibility(View.VISIBLE);
        searchFields.setVisibility(View.VISIBLE);
        searchFields.setTranslationY(-heightOf(searchFields));
        background.animate().alpha(1f).setDuration(DURATION).start();
        searchFields.animate().translationY(0f).setDuration(DURATION).withEndAction(onEnd).start();
    }

    /**
     * The reverse of animateShowSearch; the views are put back in place after onEnd, which hides
     * them.
     */
    public static void animateHideSearch(View background, View searchFields, Runnable onStart, Runnable onEnd) {
        onStart.run();
        background.animate().cancel();
        searchFields.animate().cancel();
        background.animate().alpha(0f).setDuration(DURATION).start();
        searchFields.animate().translationY(-heightOf(searchFields)).setDuration(DURATION).withEndAction(() -> {
            onEnd.run();
            background.setAlpha(1f);
            searchFields.setTranslationY(0f);
        }).start();
    }

    /** The guideline's position as a fraction of its parent. */
    public static float getFraction(Guideline guideline) {
        ViewGroup.LayoutParams params = guideline.getLayoutParams();
        return params instanceof ConstraintLayout.LayoutParams ? ((ConstraintLayout.LayoutParams) params).guidePercent : 0f;
    }

    /** Opens the panel: the guideline moves to the middle, making room beside the footer button. */
    public static void slideIn(View footer, View panel, Guideline guideline, Runnable onEnd) {
        panel.setVisibility(View.VISIBLE);
        moveGuideline(footer, guideline, PANEL_OPEN_FRACTION, onEnd);
    }

    /** Closes the panel: the guideline moves back to the start. */
    public static void slideOut(View footer, View panel, Guideline guideline, Runnable onEnd) {
        moveGuideline(footer, guideline, 0f, onEnd);
    }

    // The footer button takes no clicks while it moves.
    private static void moveGuideline(View footer, Guideline guideline, float to, Runnable onEnd) {
        ValueAnimator animator = ValueAnimator.ofFloat(getFraction(guideline), to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation -> guideline.setGuidelinePercent((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                footer.setEnabled(true);
                onEnd.run();
            }
        });
        footer.setEnabled(false);
        animator.start();
    }

    private static float heightOf(View view) {
        return view.getHeight() > 0 ? view.getHeight() : AnimationUtils.measureHeight(view);
    }
}
