package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

import app.ui.special_transport.OrderStateListener;

/**
 * Opens and closes a detail panel below a drag handle: the panel's height follows the finger
 * between its smallest and largest size, and the background fades with it. The listener hears
 * onRequestFinished when a drag starts, then onRequestCancelled when the panel settles open or
 * onRequestAccepted when it settles closed. A tap on the handle toggles the panel.
 */
public class DragController {
    private static final long DURATION = 200;
    private static final int SLOP = 16;

    public enum DragPosition {TOP_POSITION, BOTTOM_POSITION}

    /**
     * One touch on the handle with the panel it moves; position is where the handle is now (top
     * when the panel is closed).
     */
    public static class DragEvent {
        final MotionEvent event;
        final int draggableTop;
        final int minSize;
        final int maxSize;
        final View detailView;
        final View draggableView;
        final View background;
        final DragPosition position;

        public DragEvent(MotionEvent event, int draggableTop, int minSize, int maxSize, View detailView,
                         View draggableView, View background, DragPosition position) {
            this.event = event;
            this.draggableTop = draggableTop;
            this.minSize = minSize;
            this.maxSize = maxSize;
            this.detailView = detailView;
            this.draggableView = draggableView;
            this.background = background;
            this.position = position;
        }
    }

    private OrderStateListener listener;
    private float startY;
    private int startHeight;
    private boolean moved;

    public void attach(OrderStateListener listener) {
        this.listener = listener;
    }

    /** A null event (nothing to drag) is ignored. */
    public void dispatch(DragEvent dragEvent) {
        if (dragEvent == null || dragEvent.event == null) return;
        MotionEvent event = dragEvent.event;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                startHeight = dragEvent.detailView.getHeight();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = event.getRawY() - startY;
                if (!moved && Math.abs(dy) > SLOP) {
                    moved = true;
                    if (listener != null) listener.onRequestFinished();
                }
                if (moved) {
                    int height = Math.max(dragEvent.minSize, Math.min(dragEvent.maxSize, (int) (startHeight + dy)));
                    AnimationUtils.setHeight(dragEvent.detailView, height);
                    dragEvent.background.setAlpha(dragEvent.maxSize > 0 ? (float) height / dragEvent.maxSize : 1f);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean open;
                if (moved) {
                    open = dragEvent.detailView.getHeight() > (dragEvent.minSize + dragEvent.maxSize) / 2;
                } else {
                    if (listener != null) listener.onRequestFinished();
                    open = dragEvent.position == DragPosition.TOP_POSITION;
                }
                moved = false;
                settle(dragEvent, open);
                break;
            }
            default:
                break;
        }
    }

    private void settle(DragEvent dragEvent, boolean open) {
        View detail = dragEvent.detailView;
        ValueAnimator animator = ValueAnimator.ofInt(detail.getHeight(), open ? dragEvent.maxSize : dragEvent.minSize);
        animator.setDuration(DURATION);
        animator.addUpdateListener(a -> AnimationUtils.setHeight(detail, (int) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener == null) return;
                if (open) {
                    listener.onRequestCancelled();
                } else {
                    listener.onRequestAccepted();
                }
            }
        });
        dragEvent.background.animate().alpha(open ? 1f : 0f).setDuration(DURATION).start();
        animator.start();
    }
}
