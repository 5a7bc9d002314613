package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * Swaps two rows on screen: each slides to the other's place, then the rows are put back where
 * they were and onSwapped rebinds their content, so the swap looks like the rows moved.
 */
public class LayoutAnimator {
    private static final long DURATION = 250;

    private boolean running;

    public void animateSwap(View first, View second, Runnable onSwapped) {
        if (running) return;
        running = true;
        float distance = second.getY() - first.getY();
        first.animate().translationY(distance).setDuration(DURATION).start();
        second.animate().translationY(-distance).setDuration(DURATION).withEndAction(() -> {
            first.setTranslationY(0f);
            second.setTranslationY(0f);
            running = false;
            onSwapped.run();
        }).start();
    }
}
