package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Transparent layer above the map. It takes every touch and reports it to its listener, which
 * forwards map gestures to the map container; taps, long presses and drags are recognised here.
 * A swipe that starts at the left screen edge is a back gesture and never reaches the map.
 */
public class MapViewTouchableLayer extends FrameLayout {

    private static final int EDGE_WIDTH_DP = 24;
    private static final int BACK_SWIPE_DP = 80;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private final float density;

    private TouchListener listener;
    private boolean mapUserInteractionEnabled;
    private boolean longPressable;

    private float downX;
    private float downY;
    private boolean scrolling;
    private boolean tapBlocked;
    private boolean edgeSwipe;
    private MotionEvent longPressEvent;

    private final Runnable longPressRunnable = () -> {
        tapBlocked = true;
        if (listener != null && longPressEvent != null && mapUserInteractionEnabled) {
            listener.onMapLongPress(longPressEvent);
        }
    };

    public MapViewTouchableLayer(Context context) {
        this(context, null);
    }

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    /** While disabled, touches are still taken by the layer but are not passed on as map gestures. */
    public void setMapUserInteractionEnabled(boolean enabled) {
        mapUserInteractionEnabled = enabled;
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
        if (!longPressable) {
            cancelPendingLongPress();
        }
    }

    /** True while the current gesture has moved beyond the touch slop. */
    public boolean isScrolling() {
        return scrolling;
    }

    /** True when the current gesture can no longer be a tap (drag, second finger or long press). */
    public boolean isTapBlocked() {
        return tapBlocked;
    }

    /** True for the events of a gesture that started at the left screen edge once it moves: a tap there reaches the map. */
    public boolean isSwipeConsumed(MotionEvent event) {
        return edgeSwipe && scrolling;
    }

    /** True once, on the release of an edge swipe that went far enough to the right. */
    public boolean isBackGesture(MotionEvent event) {
        if (!edgeSwipe || event.getActionMasked() != MotionEvent.ACTION_UP) {
            return false;
        }
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        return dx > BACK_SWIPE_DP * density && Math.abs(dx) > 2 * Math.abs(dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                scrolling = false;
                tapBlocked = false;
                edgeSwipe = downX < EDGE_WIDTH_DP * density;
                listener.onLayerTouch(event);
                if (mapUserInteractionEnabled) {
                    listener.onMapTouchStart(event);
                }
                if (longPressable && !edgeSwipe) {
                    longPressEvent = MotionEvent.obtain(event);
                    handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tapBlocked = true;
                cancelPendingLongPress();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > touchSlop) {
                    scrolling = true;
                    tapBlocked = true;
                    cancelPendingLongPress();
                    if (mapUserInteractionEnabled && !edgeSwipe) {
                        listener.onMapDragStart(event);
                    }
                }
                break;
            default:
                break;
        }
        if (mapUserInteractionEnabled) {
            listener.onTouch(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            cancelPendingLongPress();
            if (mapUserInteractionEnabled) {
                if (scrolling && !edgeSwipe) {
                    listener.onMapDragEnd(event);
                } else if (!tapBlocked && action == MotionEvent.ACTION_UP) {
                    listener.onMapTap(event);
                }
                listener.onMapTouchEnd(event);
            }
            listener.onLayerRelease(event);
            scrolling = false;
            edgeSwipe = false;
        }
        return true;
    }

    private void cancelPendingLongPress() {
        handler.removeCallbacks(longPressRunnable);
        if (longPressEvent != null) {
            longPressEvent.recycle();
            longPressEvent = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelPendingLongPress();
        super.onDetachedFromWindow();
    }

    /**
     * Receives the layer's touches. Every callback is optional: screens implement the ones they
     * need, and {@link #onTouch} hands each map event to {@link #onMapTouch} unless overridden.
     */
    public interface TouchListener {

        default void onTouch(MotionEvent event) {
            onMapTouch(event);
        }

        default void onMapTouch(MotionEvent event) {
        }

        default void onMapTouchStart(MotionEvent event) {
        }

        default void onMapTouchEnd(MotionEvent event) {
        }

        default void onMapDragStart(MotionEvent event) {
        }

        default void onMapDragEnd(MotionEvent event) {
        }

        default void onMapTap(MotionEvent event) {
        }

        default void onMapLongPress(MotionEvent event) {
        }

        default void onLayerTouch(MotionEvent event) {
        }

        default void onLayerRelease(MotionEvent event) {
        }
    }

    /** A listener that tells single-finger, multi-finger and long touches apart. */
    public interface MapEventListener extends TouchListener {

        void onTouchEvent(MotionEvent event);

        void onLongTouch(MotionEvent event);

        void onMultiTouch(MotionEvent event);

        @Override
        default void onMapTouch(MotionEvent event) {
            if (event.getPointerCount() > 1) {
                onMultiTouch(event);
            } else {
                onTouchEvent(event);
            }
        }

        @Override
        default void onMapLongPress(MotionEvent event) {
            onLongTouch(event);
        }
    }
}
