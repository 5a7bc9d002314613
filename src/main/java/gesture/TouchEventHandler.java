package gesture;

import android.view.MotionEvent;

import ui.widgets.TwoFingerGestureDetector;

/**
 * Takes the single-finger touches of a map and turns the double tap into zoom gestures.
 */
public interface TouchEventHandler {

    void onTouch(MotionEvent event);

    /** Drops the gesture in progress, e.g. when a second finger comes down. */
    void cancel();

    void setCallback(Callback callback);

    interface Callback {

        /** A gesture starts or ends: the zoom it started from no longer counts. */
        void onReset();

        /** Second tap released without moving: zoom in at the tapped point. */
        void onRelease();

        /** Second tap dragged: the distance grows downwards and shrinks upwards, as a pinch would. */
        void onMove(TwoFingerGestureDetector.TouchState touch);
    }
}
