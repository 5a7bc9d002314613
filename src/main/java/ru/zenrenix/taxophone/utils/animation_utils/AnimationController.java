package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Gets the order panel out of the way while the user moves the map: once the finger moves, the
 * panel slides down by half its height and its dark background fades; when the finger is lifted
 * both come back and the callback hears the end of the animation.
 */
public class AnimationController {
    private static final long DURATION = 200;
    private static final int SLOP = 16;
    private static final float MOVED_PART = 0.5f;

    private final AnimationUtils3.AnimationCallback callback;
    private float startX;
    private float startY;
    private boolean moved;

    public AnimationController(AnimationUtils3.AnimationCallback callback) {
        this.callback = callback;
    }

    public void dispatchTouch(View menu, View background, MotionEvent event) {
        if (menu == null || event == null) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!moved && (Math.abs(event.getRawX() - startX) > SLOP || Math.abs(event.getRawY() - startY) > SLOP)) {
                    moved = true;
                    menu.animate().translationY(menu.getHeight() * MOVED_PART).setDuration(DURATION).start();
                    if (background != null) background.animate().alpha(0f).setDuration(DURATION).start();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (moved) {
                    moved = false;
                    if (background != null) background.animate().alpha(1f).setDuration(DURATION).start();
                    menu.animate().translationY(0f).setDuration(DURATION).withEndAction(() -> {
                        if (callback != null) callback.onAnimationEnd();
                    }).start();
                }
                break;
            default:
                break;
        }
    }
}
