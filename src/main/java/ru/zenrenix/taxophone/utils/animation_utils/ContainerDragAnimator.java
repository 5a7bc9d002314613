package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import app.ui.special_transport.OrderStateListener;
import dragparams.DragParams;

/**
 * Drags the middle panel of the bundle history screen up and down with the finger. A drag that
 * moves past the slop is reported as finished (the panel is being moved); on release the panel
 * opens fully (accepted) when it was pulled past half of its full height, and closes (cancelled)
 * otherwise. The background follows the panel's openness.
 */
public class ContainerDragAnimator {
    private static final long DURATION = 200;
    private static final int SLOP = 24;

    private float startY;
    private int startHeight;
    private boolean moved;
    @Nullable
    private View current;
    @Nullable
    private ValueAnimator settling;

    public void handleDrag(DragParams params, OrderStateListener listener) {
        MotionEvent event = params.event;
        ViewGroup middle = params.middleContainer;
        current = params.draggableContainer;
        int fullHeight = fullHeight(params);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                startHeight = middle.getHeight();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = event.getRawY() - startY;
                if (!moved && Math.abs(dy) > SLOP) {
                    moved = true;
                    listener.onRequestFinished();
                }
                if (moved) {
                    int height = clamp((int) (startHeight - dy), collapsedHeight(), fullHeight);
                    AnimationUtils.setHeight(middle, height);
                    params.backgroundView.setAlpha(fullHeight > 0 ? (float) height / fullHeight : 1f);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (moved) {
                    moved = false;
                    settle(params, middle.getHeight() > fullHeight / 2, fullHeight, listener);
                }
                break;
            default:
                break;
        }
    }

    /** The height below which the middle panel cannot be dragged. */
    public int collapsedHeight() {
        return 0;
    }

    /** The view being dragged by the last gesture, if any. */
    @Nullable
    public View currentView() {
        return current;
    }

    /** The panel takes the height its content wants. */
    public void expand(ViewGroup container) {
        AnimationUtils.setHeight(container, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** The panel shrinks to its collapsed height. */
    public void collapse(ViewGroup container) {
        AnimationUtils.setHeight(container, collapsedHeight());
    }

    /** Forgets the gesture in progress (e.g. when the panel's content changed). */
    public void reset() {
        moved = false;
    }

    /** Stops a settle animation still running on the panel, leaving it where it is. */
    public void stopAnimation(ViewGroup container) {
        if (settling != null) {
            ValueAnimator animator = settling;
            settling = null;
            animator.cancel();
        }
        container.animate().cancel();
    }

    /** Puts the panel back in place and fully opaque. */
    public void reset(ViewGroup container) {
        container.animate().cancel();
        container.setTranslationY(0f);
        container.setAlpha(1f);
    }

    private void settle(DragParams params, boolean open, int fullHeight, OrderStateListener listener) {
        ViewGroup middle = params.middleContainer;
        int target = open ? fullHeight : collapsedHeight();
        ValueAnimator animator = ValueAnimator.ofInt(middle.getHeight(), target);
        settling = animator;
        animator.setDuration(DURATION);
        animator.addUpdateListener(a -> AnimationUtils.setHeight(middle, (int) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (settling != animation) return;
                settling = null;
                if (open) {
                    listener.onRequestAccepted();
                } else {
                    listener.onRequestCancelled();
                }
            }
        });
        params.backgroundView.animate().alpha(open ? 1f : 0f).setDuration(DURATION).start();
        animator.start();
    }

    // The room between the top and bottom panels of the screen.
    private static int fullHeight(DragParams params) {
        int height = params.rootView.getHeight() - params.topContainer.getHeight() - params.bottomContainer.getHeight();
        return Math.max(height, 0);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
