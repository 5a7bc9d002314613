package touch;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * One touch on the bundle screen with the panels that a drag moves: the whole screen, the
 * draggable panel and its top, middle and bottom containers, and the dark background behind them.
 */
public class TouchParams {
    public ViewGroup root;
    public ViewGroup draggable;
    public ViewGroup top;
    public ViewGroup middle;
    public ViewGroup bottom;
    public View background;
    public MotionEvent event;
}
