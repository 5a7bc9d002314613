package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the invoice panel (the amount form over a dimmed background) between the screen bottom
 * and its top position, and lets the user drag it down by its handle: dragged down by more than a
 * third of the way it is dismissed, otherwise it goes back up; a tap on the handle releases it.
 */
public class InvoiceAnimator {
    private static final long DURATION = 250;
    private static final int SLOP = 16;

    /**
     * What the host does as the user drags the panel.
     */
    public interface InvoiceAnimatorListener {
        /** A drag of the handle begins. */
        void onInvoiceDragStart();

        /** The handle was tapped without dragging. */
        void onInvoiceRelease();

        /** The panel went back up after a short drag. */
        void onInvoiceRestore();

        /** The panel was dragged far enough down to close. */
        void onInvoiceDismiss();
    }

    /**
     * The panel's views, the vertical positions it moves from and to (e.g. screen height and top
     * margin), the touch event when dragging, and what to run when a show or hide ends.
     */
    public static class AnimationParams {
        final View background;
        final View container;
        final View content;
        final View draggable;
        final int from;
        final int to;
        final MotionEvent event;
        final AnimationUtils3.AnimationCallback onEnd;

        public AnimationParams(View background, View container, View content, View draggable, int from, int to,
                               MotionEvent event, AnimationUtils3.AnimationCallback onEnd) {
            this.background = background;
            this.container = container;
            this.content = content;
            this.draggable = draggable;
            this.from = from;
            this.to = to;
            this.event = event;
            this.onEnd = onEnd;
        }
    }

    private float startRawY;
    private float startY;
    private boolean dragging;

    /** Slides the panel up from `from` to `to` and fades the background in. */
    public void animateShow(AnimationParams params) {
        move(params, params.from, params.to, 1f);
    }

    /** Slides the panel down from `from` to `to` and fades the background out. */
    public void animateHide(AnimationParams params) {
        move(params, params.from, params.to, 0f);
    }

    /**
     * Follows a drag of the handle; `from` is the panel's top position and `to` the screen bottom.
     */
    public void handleDrag(AnimationParams params, InvoiceAnimatorListener listener) {
        MotionEvent event = params.event;
        if (event == null) return;
        View container = params.container;
        float distance = Math.max(1, params.to - params.from);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startRawY = event.getRawY();
                startY = container.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = event.getRawY() - startRawY;
                if (!dragging && dy > SLOP) {
                    dragging = true;
                    listener.onInvoiceDragStart();
                }
                if (dragging) {
                    float y = Math.max(params.from, startY + dy);
                    container.setY(y);
                    params.background.setAlpha(Math.max(0f, 1f - (y - params.from) / distance));
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    listener.onInvoiceRelease();
                } else if (container.getY() - params.from > distance / 3) {
                    listener.onInvoiceDismiss();
                } else {
                    container.animate().y(params.from).setDuration(DURATION).start();
                    listener.onInvoiceRestore();
                }
                dragging = false;
                break;
            default:
                break;
        }
    }

    private void move(AnimationParams params, int from, int to, float backgroundAlpha) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(params.container, View.Y, from, to);
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (params.onEnd != null) params.onEnd.onAnimationEnd();
            }
        });
        params.background.animate().alpha(backgroundAlpha).setDuration(DURATION).start();
        params.content.animate().alpha(1f).setDuration(DURATION).start();
        params.draggable.animate().alpha(1f).setDuration(DURATION).start();
        animator.start();
    }
}
