/*
 * Base for animation controllers: fixed duration and step constants, a top offset and a header
 * height taken from the display, and helpers that build the AnimationStep queues that
 * QueueDispatcher.start consumes.
 */
package app.animation;

import android.content.res.Resources;
import android.view.View;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.util.DisplayUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;

public class AnimatorController {
    private final boolean enabled = false;
    private final int maxQueueSize = 10;
    protected final int itemDuration = 400;
    protected final int fadeDuration = 300;
    protected final int shortDuration = 150;
    protected final int tinyDuration = 100;
    protected final int zeroDelay = 0;
    protected final int firstStep = 1;
    protected final int secondStep = 2;
    protected final int topOffset;
    protected int headerHeight;
    protected final Resources resources;

    public AnimatorController() {
        // topOffset is set before resources, so computeTopOffset reads the application resources
        // itself; the field would still be null at this point.
        this.topOffset = computeTopOffset();
        this.resources = TaxophoneApplication.instance().getResources();
        // Until updateHeaderHeight sees the screen's view, the whole screen below the status bar.
        this.headerHeight = DisplayUtils.getScreenHeight() - DisplayUtils.getStatusBarHeight();
    }

    private int computeTopOffset() {
        return DisplayUtils.getStatusBarHeight()
                + (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.header_view_height_small);
    }

    public void updateHeaderHeight(View view) {
        // A view not yet laid out reports 0, so the max keeps headerHeight at no less than the
        // screen height minus the status bar.
        this.headerHeight = Math.max(view.getHeight(), DisplayUtils.getScreenHeight() - DisplayUtils.getStatusBarHeight());
    }

    public Queue<AnimationStep> createQueue() {
        return new LinkedList<>();
    }

    /**
     * Returns null instead of throwing for a null or short list: with two callbacks, index 2 gives
     * null.
     */
    protected AnimationUtils3.AnimationCallback getCallback(List<AnimationUtils3.AnimationCallback> callbacks, int index) {
        if (callbacks == null || index >= callbacks.size()) {
            return null;
        }
        return callbacks.get(index);
    }
}
