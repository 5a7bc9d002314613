/*
 * Turns a tap followed by a second touch near it into gestures for its Callback: a second touch
 * lifted without moving reports onRelease, and one dragged past the touch slop reports onMove with
 * a synthetic two-finger distance. ACTION_UP records the first tap, and the next ACTION_DOWN uses
 * that record to decide whether a double tap began. finish() and cancel() clear that state and
 * report onReset.
 */
package widgets;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import gesture.TouchEventHandler;
import ui.widgets.TwoFingerGestureDetector;

/**
 * Double tap on the map: a second tap that is released in place zooms in, a second tap that is
 * dragged zooms in (down) or out (up) with the finger.
 */
public class ViewOverlay implements TouchEventHandler {

    // Finger distance that a drag starts from; a drag of the same length doubles or halves it.
    private static final float BASE_DISTANCE_DP = 100f;

    private final TwoFingerGestureDetector.TouchState touchState = new TwoFingerGestureDetector.TouchState();
    private final float baseDistance = BASE_DISTANCE_DP * Resources.getSystem().getDisplayMetrics().density;
    private final int touchSlop = (int) (8 * Resources.getSystem().getDisplayMetrics().density);
    private Callback callback;
    private long lastUpTime;
    private float lastUpX;
    private float lastUpY;
    private float startY;
    private boolean secondTap;
    private boolean moving;

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down must come within the system double-tap timeout of the last up and
                // within four touch slops of it on each axis. At density 2 the slop is 16 px, so
                // the down must land within 64 px.
                secondTap = event.getEventTime() - lastUpTime <= ViewConfiguration.getDoubleTapTimeout()
                        && Math.abs(event.getX() - lastUpX) <= 4 * touchSlop
                        && Math.abs(event.getY() - lastUpY) <= 4 * touchSlop;
                moving = false;
                startY = event.getY();
                if (secondTap && callback != null) {
                    callback.onReset();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!secondTap) {
                    break;
                }
                float dy = event.getY() - startY;
                if (!moving && Math.abs(dy) > touchSlop) {
                    moving = true;
                }
                if (moving && callback != null) {
                    touchState.setEventTime(event.getEventTime());
                    // The distance grows as the finger moves down. At density 2 the base is 200
                    // px, so dy = +200 gives 400 (double) and dy = -100 gives 100 (half); a drag
                    // up past the base is clamped to 1 px so the distance stays positive.
                    touchState.setDistance(Math.max(1f, baseDistance + dy));
                    callback.onMove(touchState);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (secondTap) {
                    if (!moving && callback != null) {
                        callback.onRelease();
                    }
                    finish();
                    // A third tap does not start another double tap.
                    lastUpTime = 0;
                } else {
                    lastUpTime = event.getEventTime();
                    lastUpX = event.getX();
                    lastUpY = event.getY();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
            default:
                break;
        }
    }

    @Override
    public void cancel() {
        // Clearing lastUpTime stops the next down from counting as a second tap.
        lastUpTime = 0;
        if (secondTap) {
            finish();
        }
    }

    private void finish() {
        secondTap = false;
        moving = false;
        if (callback != null) {
            callback.onReset();
        }
    }
}
