package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

import app.ui.special_transport.OrderStateListener;

/**
 * Lets the open address search be swiped down off the screen with a finger on the map: the search
 * fields follow the finger and the background fades; released past half their height they leave
 * (cancelled), otherwise they slide back (finished). Accepted is reported when a drag starts.
 */
public class SearchSwipeAnimator {
    private static final long DURATION = 200;

    /**
     * Where the search fields should be for one touch event.
     */
    public static class Offset {
        final View fields;
        final View background;
        final float translation;
        final int action;

        Offset(View fields, View background, float translation, int action) {
            this.fields = fields;
            this.background = background;
            this.translation = translation;
            this.action = action;
        }
    }

    private OrderStateListener callback;
    private float scale = 1f;
    private float startY;
    private boolean tracking;
    private boolean dragging;

    public void setCallback(OrderStateListener callback) {
        this.callback = callback;
    }

    /** How far the fields move per pixel of finger movement. */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * The fields' offset for this event; a drag counts only once the finger has moved down by
     * more than slop pixels.
     */
    public Offset calculateOffset(int slop, MotionEvent event, View fields, View background) {
        float translation = 0f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                tracking = true;
                break;
            default:
                if (tracking) {
                    float moved = event.getRawY() - startY;
                    translation = moved > slop ? (moved - slop) * scale : 0f;
                }
                break;
        }
        return new Offset(fields, background, translation, event.getActionMasked());
    }

    public void applyOffset(Offset offset) {
        if (!tracking) return;
        float height = Math.max(1, offset.fields.getHeight());
        switch (offset.action) {
            case MotionEvent.ACTION_MOVE:
                if (offset.translation > 0 && !dragging) {
                    dragging = true;
                    if (callback != null) callback.onRequestAccepted();
                }
                if (dragging) {
                    offset.fields.setTranslationY(offset.translation);
                    offset.background.setAlpha(Math.max(0f, 1f - offset.translation / height));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release(offset, offset.translation > height / 2);
                }
                tracking = false;
                dragging = false;
                break;
            default:
                break;
        }
    }

    /** Drops the drag in progress (e.g. when the list scrolls); the fields stay where they are. */
    public void reset() {
        tracking = false;
        dragging = false;
    }

    private void release(Offset offset, boolean dismiss) {
        View fields = offset.fields;
        View background = offset.background;
        if (dismiss) {
            background.animate().alpha(0f).setDuration(DURATION).start();
            fields.animate().translationY(fields.getHeight()).setDuration(DURATION).withEndAction(() -> {
                if (callback != null) callback.onRequestCancelled();
                fields.setTranslationY(0f);
                background.setAlpha(1f);
            }).start();
        } else {
            background.animate().alpha(1f).setDuration(DURATION).start();
            fields.animate().translationY(0f).setDuration(DURATION).withEndAction(() -> {
                if (callback != null) callback.onRequestFinished();
            }).start();
        }
    }
}
