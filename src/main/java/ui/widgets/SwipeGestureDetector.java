/*
 * Classifies each touch gesture as at most one swipe direction. A down records the start point,
 * and the first move that gets farther than the system touch slop turns the angle from start to
 * current point into a direction and calls onSwipe once. An up or cancel with no swipe reports
 * NOT_DETECTED, and then the state is reset. handleTouch returns false, so it never consumes
 * events.
 */
package ui.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class SwipeGestureDetector {

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean swipeStarted;

    public SwipeGestureDetector(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private float distanceFromDown(MotionEvent event) {
        float distance = 0.0f;
        // The loop runs once, so only the first pointer's distance counts.
        for (int i = 0; i < 1; i++) {
            final float deltaX = event.getX(i) - downX;
            final float deltaY = event.getY(i) - downY;
            distance += Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
        }
        return distance;
    }

    public double calculateAngle(float oldX, float oldY, float newX, float newY) {
        double a = oldY - newY;
        double b = newX - oldX;
        double angle = Math.atan2(a, b);
        // The y difference is flipped because screen y grows downward, giving 0 for right and 90
        // for up. A move from (0,0) to (10,0) gives atan2 0, then 180 plus 180 is 360, and mod 360
        // is 0. A move to (0,-10) gives π/2, so 270 plus 180 is 450, and mod 360 is 90.
        return ((angle + Math.PI) * 180 / Math.PI + 180) % 360;
    }

    public SwipeDirection detectDirection(float oldX, float oldY, float newX, float newY) {
        double angle = this.calculateAngle(oldX, oldY, newX, newY);
        return SwipeDirection.fromAngle(angle);
    }

    public boolean handleTouch(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                if (!swipeStarted) {
                    if (distanceFromDown(event) > touchSlop) {
                        swipeStarted = true;
                        float upX = event.getX();
                        float upY = event.getY();
                        SwipeDirection direction = detectDirection(downX, downY, upX, upY);
                        onSwipe(direction);
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!swipeStarted) {
                    onSwipe(SwipeDirection.NOT_DETECTED);
                }
                downY = 0;
                downX = 0;
                swipeStarted = false;
            }
            break;
        }
        return false;
    }

    public abstract void onSwipe(SwipeDirection direction);

    public enum SwipeDirection {
        NOT_DETECTED,
        UP,
        DOWN,
        LEFT,
        RIGHT;

        public static SwipeDirection fromAngle(double angle) {
            // Each range includes its start, so 45 is UP and 315 is RIGHT; everything from 135 to
            // under 225 ends up LEFT.
            if (isAngleInRange(angle, 45, 135)) {
                return UP;
            } else if (isAngleInRange(angle, 0, 45) || isAngleInRange(angle, 315, 360)) {
                return RIGHT;
            } else if (isAngleInRange(angle, 225, 315)) {
                return DOWN;
            } else {
                return LEFT;
            }
        }

        private static boolean isAngleInRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }
}
