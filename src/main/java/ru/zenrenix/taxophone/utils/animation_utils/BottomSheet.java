package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import animation.OrderAnimationHolder;

/**
 * The order panel of the crew selection screen as a bottom sheet: its content container is either
 * open over the screen (TOP) or down to its collapsed height (BOTTOM), follows the finger while
 * dragged, and settles to the nearer state when released. Every transition reports its end to
 * the given callback.
 */
public class BottomSheet {
    private static final long DURATION = 250;

    public enum State {TOP, BOTTOM}

    private State state = State.BOTTOM;
    private View attached;
    private float startY;
    private int startHeight;
    private boolean pressed;
    private boolean released;
    private ValueAnimator running;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /** The container whose touches drive the sheet. */
    public void attach(View container) {
        attached = container;
    }

    /** The finger left the attached container; the next update settles the sheet. */
    public void release(View container) {
        if (container == attached) {
            released = true;
        }
    }

    /** The height the view takes when shown: the one remembered in its tag, or its wanted height. */
    public int getHeight(View view) {
        Object tag = view.getTag();
        if (tag instanceof Integer && (Integer) tag > 0) {
            return (Integer) tag;
        }
        return AnimationUtils.measureHeight(view);
    }

    /** Follows one touch event of a drag; on release the sheet settles to the nearer state. */
    public void update(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        MotionEvent event = holder.event;
        ViewGroup content = holder.contentContainer;
        if (event == null || content == null) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (running != null) running.cancel();
                startY = event.getRawY();
                startHeight = content.getHeight();
                pressed = true;
                released = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressed) {
                    int height = (int) (startHeight - (event.getRawY() - startY));
                    AnimationUtils.setHeight(content, Math.max(holder.collapsedHeight, Math.min(openHeight(holder), height)));
                }
                break;
            default:
                if (pressed || released) {
                    pressed = false;
                    released = false;
                    int middle = (holder.collapsedHeight + openHeight(holder)) / 2;
                    moveTo(holder, content.getHeight() > middle ? State.TOP : State.BOTTOM, callback);
                }
                break;
        }
    }

    /** Moves the sheet to the state it is in now (after its content changed). */
    public void animateWith(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        moveTo(holder, state, callback);
    }

    public void expand(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        moveTo(holder, State.TOP, callback);
    }

    public void collapse(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        moveTo(holder, State.BOTTOM, callback);
    }

    /** Crews are available: the sheet opens to show them. */
    public void showAvailableCrews(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        expand(holder, callback);
    }

    /** No crews: the sheet goes down, leaving the order info. */
    public void showUnavailableCrews(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        collapse(holder, callback);
    }

    public void showCrewList(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        expand(holder, callback);
    }

    /** The order is being edited: the sheet opens over the screen. */
    public void playEditTransition(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        expand(holder, callback);
    }

    /** Back from editing: the sheet goes down again. */
    public void playBackTransition(OrderAnimationHolder holder, AnimationUtils3.AnimationCallback callback) {
        collapse(holder, callback);
    }

    private void moveTo(OrderAnimationHolder holder, State target, AnimationUtils3.AnimationCallback callback) {
        ViewGroup content = holder.contentContainer;
        if (running != null) running.cancel();
        state = target;
        if (content == null) {
            if (callback != null) callback.onAnimationEnd();
            return;
        }
        int to = target == State.TOP ? openHeight(holder) : holder.collapsedHeight;
        ValueAnimator animator = ValueAnimator.ofInt(content.getHeight(), to);
        animator.setDuration(holder.fastAnimation ? DURATION / 2 : DURATION);
        animator.addUpdateListener(a -> AnimationUtils.setHeight(content, (int) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) callback.onAnimationEnd();
            }
        });
        running = animator;
        animator.start();
    }

    // The open sheet leaves room for the order controls and the system bar inset.
    private static int openHeight(OrderAnimationHolder holder) {
        int root = holder.rootLayout != null ? holder.rootLayout.getHeight() : 0;
        return Math.max(holder.collapsedHeight, root - holder.controlContainerHeight - holder.verticalInset);
    }
}
