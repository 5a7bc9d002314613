/*
 * Tracks a two-finger gesture: each move with exactly two pointers stores the event time and the
 * distance between them in one TouchState and passes it to the callback, while a pointer lift, up
 * or cancel ends the gesture. handleTouch returns true only for those two-pointer moves, letting
 * other events go on to other handlers.
 */
package ui.widgets;

import android.graphics.Point;
import android.view.MotionEvent;

public class TwoFingerGestureDetector {

    private final GestureCallback callback;
    /**
     * The same TouchState instance is passed on every update, so a callback that keeps it sees
     * later values change; copy the fields to keep one.
     */
    private final TouchState touchState;

    public TwoFingerGestureDetector(GestureCallback gestureCallback) {
        callback = gestureCallback;
        touchState = new TouchState();
    }

    public boolean handleTouch(MotionEvent event) {
        if (event == null) return false;
        int action = event.getActionMasked();
        if (event.getPointerCount() == 2 && action == MotionEvent.ACTION_MOVE) {
            touchState.setEventTime(event.getEventTime());
            Point firstPoint = new Point();
            Point secondPoint = new Point();
            try {
                // getX and getY take a pointer index; when no such index exists an
                // IllegalArgumentException is thrown and distance becomes 0.
                firstPoint.x = (int) event.getX(0);
                firstPoint.y = (int) event.getY(0);
                secondPoint.x = (int) event.getX(1);
                secondPoint.y = (int) event.getY(1);
                // Coordinates are cut to whole pixels first: points (0,0) and (3.9,4.9) become
                // (0,0) and (3,4), giving a distance of 5.
                touchState.setDistance((float) Math.sqrt(Math.pow(secondPoint.x - firstPoint.x, 2) + Math.pow(secondPoint.y - firstPoint.y, 2)));
            } catch (IllegalArgumentException argumentException) {
                touchState.setDistance(0);
            }
            callback.onGestureUpdate(touchState);
            return true;
        } else {
            // Comparing the masked action means POINTER_UP matches whichever pointer lifts.
            if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                callback.onGestureEnd();
            }
        }
        return false;
    }

    public interface GestureCallback {
        void onGestureEnd();

        void onGestureUpdate(TouchState touchState);
    }

    public static class TouchState {
        private float distance;
        private long eventTime;

        public float getDistance() {
            return distance;
        }

        public long getEventTime() {
            return eventTime;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        public void setEventTime(long eventTime) {
            this.eventTime = eventTime;
        }
    }
}
