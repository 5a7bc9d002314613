package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * Animations of the order menu panel.
 */
public final class MenuAnimationUtils {
    private static final long DURATION = 250;

    private MenuAnimationUtils() {
    }

    /**
     * Slides the menu down out of the screen while its dark background fades out, then hides both
     * (putting the menu back in place) and runs onEnd.
     */
    public static void hideWithBackground(View menu, View background, Runnable onEnd) {
        float distance = menu.getHeight() > 0 ? menu.getHeight() : AnimationUtils.measureHeight(menu);
        background.animate().alpha(0f).setDuration(DURATION).start();
        menu.animate().translationY(distance).setDuration(DURATION).withEndAction(() -> {
            menu.setVisibility(View.GONE);
            menu.setTranslationY(0f);
            background.setVisibility(View.GONE);
            background.setAlpha(1f);
            onEnd.run();
        }).start();
    }
}
