package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

import ru.zenrenix.taxophone.view.view.TaxophoneSwitchView;

/**
 * Moves the switch's thumb along its track: slides it to either end after a tap, follows the
 * finger while dragged and settles it on the nearer end when the drag ends.
 */
public class TaxophoneSwitchAnimator {
    private static final long DURATION = 150;

    private final View track;
    private final View thumb;
    private final int thumbSize;
    private float downX;
    private float downTranslation;
    private boolean dragStarted;

    public TaxophoneSwitchAnimator(View track, View thumb, int thumbSize) {
        this.track = track;
        this.thumb = thumb;
        this.thumbSize = thumbSize;
    }

    /**
     * How far the thumb travels from the unchecked end to the checked end.
     */
    private float travel() {
        return Math.max(0, track.getWidth() - thumbSize);
    }

    private void slide(float translation, Runnable onEnd) {
        thumb.animate().cancel();
        thumb.animate().translationX(translation).setDuration(DURATION).withEndAction(() -> {
            if (onEnd != null) {
                onEnd.run();
            }
        }).start();
    }

    public void animateToChecked(Runnable onEnd) {
        slide(travel(), onEnd);
    }

    public void animateToUnchecked(Runnable onEnd) {
        slide(0, onEnd);
    }

    /**
     * Puts the thumb on the checked end at once (after layout when the track has no width yet).
     */
    public void updateCheckedState(Runnable onEnd) {
        thumb.animate().cancel();
        track.post(() -> {
            thumb.setTranslationX(travel());
            if (onEnd != null) {
                onEnd.run();
            }
        });
    }

    public void updateUncheckedState(Runnable onEnd) {
        thumb.animate().cancel();
        thumb.setTranslationX(0);
        if (onEnd != null) {
            onEnd.run();
        }
    }

    public void drag(MotionEvent event, TaxophoneSwitchView.DragFinishListener listener) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downTranslation = thumb.getTranslationX();
                dragStarted = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragStarted) {
                    dragStarted = true;
                    listener.onStartDrag();
                }
                float translation = downTranslation + event.getRawX() - downX;
                thumb.setTranslationX(Math.max(0, Math.min(travel(), translation)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragStarted = false;
                if (thumb.getTranslationX() >= travel() / 2) {
                    animateToChecked(listener::onFinishToChecked);
                } else {
                    animateToUnchecked(listener::onFinishToUnchecked);
                }
                break;
        }
    }
}
