package dragparams;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * One touch on the bundle history screen with the panels that a drag moves: the whole screen, the
 * draggable panel and its top, middle and bottom containers, and the background behind them.
 */
public class DragParams {
    public ViewGroup rootView;
    public ViewGroup draggableContainer;
    public ViewGroup topContainer;
    public ViewGroup middleContainer;
    public ViewGroup bottomContainer;
    public View backgroundView;
    public MotionEvent event;
}
