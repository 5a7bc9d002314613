package app.animation;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;

/**
 * A group of animations started together. currentIndex counts the finished items until it reaches
 * the size of the group.
 */
public class AnimationStep {
    private final List<AnimationUtils3> items;
    private final AnimationUtils3.AnimationCallback callback;
    private int currentIndex;

    public AnimationStep(List<AnimationUtils3> items, AnimationUtils3.AnimationCallback callback) {
        this.items = items;
        this.callback = callback;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AnimationUtils3.AnimationCallback getCallback() {
        return callback;
    }

    /**
     * Never returns null. A null list reads as empty, and the dispatcher completes an empty step
     * at once and goes on to the next.
     */
    public List<AnimationUtils3> getItems() {
        return items != null ? items : new ArrayList<>(0);
    }

    public void advance() {
        currentIndex++;
    }

    public void reset() {
        currentIndex = 0;
    }
}
