/*
 * Runs two queues of AnimationStep side by side and calls one final callback when both have
 * drained. In each queue the steps run in turn. All items of a step start together, and the step
 * ends once as many items have finished as it holds; then its own callback runs and the next step
 * starts. QueueState keeps the live queue references and the final callback, and ready stops a
 * second start from overlapping a run.
 */
package app.animation;

import java.util.Queue;

import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;

public class QueueDispatcher {
    private final QueueState state = new QueueState();
    private final boolean cancelled = false;
    /**
     * While this is false, start returns without effect and its callback is never called.
     */
    private boolean ready = true;

    private static class QueueState {
        private Queue<AnimationStep> pendingQueue;
        private Queue<AnimationStep> secondQueue;
        private AnimationUtils3.AnimationCallback callback;

        private void reset() {
            pendingQueue = null;
            secondQueue = null;
            callback = null;
        }

        /** Clears the run before the callback, so the callback may start the next run. */
        private void runCallback() {
            AnimationUtils3.AnimationCallback done = callback;
            reset();
            if (done != null) {
                done.onAnimationEnd();
            }
        }

        private boolean isFirstEmpty() {
            // A null queue reads as empty, so after reset both checks are true.
            return pendingQueue != null ? pendingQueue.isEmpty() : true;
        }

        private boolean isSecondEmpty() {
            return secondQueue != null ? secondQueue.isEmpty() : true;
        }

        private void setQueues(Queue<AnimationStep> first, Queue<AnimationStep> second, AnimationUtils3.AnimationCallback callbackRef) {
            this.pendingQueue = first;
            this.secondQueue = second;
            this.callback = callbackRef;
        }
    }

    private void finishItem(AnimationStep step, Queue<AnimationStep> queue, int total) {
        // currentIndex counts finished items, so a step of three items ends on the third finish,
        // in any order.
        step.advance();
        if (step.getCurrentIndex() == total) {
            if (step.getCallback() != null) {
                step.getCallback().onAnimationEnd();
            }
            step.reset();
            queue.poll();
            startNext(queue);
        }
    }

    /**
     * A step with no items completes at once and is removed. A missing next step ends this queue.
     * The final callback runs only if the other queue is empty too, and only then does ready allow
     * a new start.
     */
    private void startNext(Queue<AnimationStep> queue) {
        AnimationStep next = queue.peek();
        if (next != null && (next.getItems() == null || next.getItems().isEmpty())) {
            if (next.getCallback() != null) {
                next.getCallback().onAnimationEnd();
            }
            next.reset();
            queue.poll();
            startNext(queue);
            return;
        }
        if (next == null) {
            // The queues are the caller's own objects, so polls made here show up in these checks.
            // If both queues start empty, the first startNext fires the callback and resets state.
            // The second then sees null queues and calls nothing, so the callback runs once.
            if (state.isFirstEmpty() && state.isSecondEmpty()) {
                // This is set before the callback so that a start made inside the callback is
                // accepted.
                ready = true;
                state.runCallback();
            }
            return;
        }
        runItems(next, queue);
    }

    private void runItems(AnimationStep step, Queue<AnimationStep> queue) {
        int total = step.getItems().size();
        for (int i = 0; i < total; i++) {
            AnimationUtils3 item = step.getItems().get(i);
            // A null item counts as finished at once and gets no listener.
            if (item == null) {
                finishItem(step, queue, total);
                continue;
            }
            item.setOnEndListener(() -> onItemFinished(step, queue, total));
            item.start();
        }
    }

    private void onItemFinished(AnimationStep step, Queue queue, int total) {
        finishItem(step, queue, total);
    }

    public void start(Queue<AnimationStep> pendingQueue, Queue<AnimationStep> secondQueue, AnimationUtils3.AnimationCallback callback) {
        if (pendingQueue == null || secondQueue == null || !ready) {
            return;
        }
        ready = false;
        state.setQueues(pendingQueue, secondQueue, callback);
        startNext(pendingQueue);
        startNext(secondQueue);
    }
}
