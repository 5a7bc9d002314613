/*
 * Builds queues of timed animation steps that fade and resize the parts of an order card held by
 * an OrderAnimationHolder. buildQueue picks one builder per Animation value. Each builder returns
 * a Queue of AnimationStep, where each step holds the animations that run together and the
 * callback picked by that step's phase index. Heights come from the holder's views, its stored
 * heights and flags, and the inherited headerHeight, topOffset and resources. The bottom-block
 * builders share state through the bottom container's view tag: collapsing stores the height there
 * and expanding reads it back, so a collapse must be built before the matching expand.
 */
package ru.zenrenix.taxophone.utils.animation_utils.complex.orders;

import static ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.ALPHA;
import static ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.AnimatedProperty.HEIGHT;
import static ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils.animate;

import android.content.res.Resources;
import android.view.View;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.util.DisplayUtils;

import animation.OrderAnimationHolder;

import app.animation.AnimationStep;
import app.animation.AnimatorController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;

import app.rx.schedulers.DebugLogger;

public class ComplexAnimatorController extends AnimatorController {

    @Keep
    public enum Animation {
        EXPAND,
        STATUS,
        SELECT,
        COLLAPSE,
        ACCELERATE_EXPAND,
        ACCELERATE_SEMI_EXPAND,
        CANCEL_EXPAND,
        ACCELERATE_COLLAPSE,
        CHAT_EXPAND,
        COLLAPSE_BOTTOM_BLOCK,
        EXPAND_BOTTOM_BLOCK,
        AUCTION_EXPAND
    }

    /**
     * Returns a one-step queue that fades fadeView over 400 ms, in to alpha 1 or out to alpha 0.
     */
    public Queue<AnimationStep> buildFadeQueue(OrderAnimationHolder holder, boolean in, AnimationUtils3.AnimationCallback callback) {
        Queue<AnimationStep> moveQueue = new LinkedList<>();
        List<AnimationUtils3> animations = new ArrayList<>();
        // When the view is already at the target alpha (at least 1 for fade-in, 0 or less for
        // fade-out), null is added instead of an animation. Otherwise the animation runs from the
        // full start value rather than the current alpha, so fading in from 0.5 still animates 0
        // to 1.
        animations.add(in ?
                holder.fadeView.getAlpha() < 1 ?
                        animate(holder.fadeView, ALPHA, 0, 1, 400) : null :
                holder.fadeView.getAlpha() > 0 ?
                        animate(holder.fadeView, ALPHA, 1, 0, 400) : null);
        // The step and its callback are queued whether or not an animation was created.
        moveQueue.offer(new AnimationStep(animations, callback));
        return moveQueue;
    }

    /**
     * Callbacks are positional: the callback at index i goes to the step built for phase i.
     * Builders with three phases read indexes 0 to 2.
     */
    public Queue<AnimationStep> buildQueue(OrderAnimationHolder holder, Animation animation, AnimationUtils3.AnimationCallback... callbacks) {
        // Wrapping the varargs in an unmodifiable list keeps builders from altering the caller's
        // callbacks.
        List<AnimationUtils3.AnimationCallback> callbacksList = Collections.unmodifiableList(Arrays.asList(callbacks));
        Queue<AnimationStep> moveQueue;

        // A null animation makes this switch throw a NullPointerException.
        switch (animation) {
            case EXPAND:
                moveQueue = buildExpandQueue(holder, callbacksList);
                break;
            case COLLAPSE:
                moveQueue = buildCollapseQueue(holder, callbacksList);
                break;
            case SELECT:
                moveQueue = buildSelectQueue(holder, callbacksList);
                break;
            case STATUS:
                moveQueue = buildStatusQueue(holder, callbacksList);
                break;
            case ACCELERATE_EXPAND:
                moveQueue = buildAccelerateExpandQueue(holder, callbacksList);
                break;
            case ACCELERATE_SEMI_EXPAND:
                moveQueue = buildAccelerateSemiExpandQueue(holder, callbacksList);
                break;
            case CANCEL_EXPAND:
                moveQueue = buildCancelExpandQueue(holder, callbacksList);
                break;
            case ACCELERATE_COLLAPSE:
                moveQueue = buildAccelerateCollapseQueue(holder, callbacksList);
                break;
            case CHAT_EXPAND:
                moveQueue = buildChatExpandQueue(holder, callbacksList);
                break;
            case EXPAND_BOTTOM_BLOCK:
                moveQueue = buildExpandBottomBlockQueue(holder, callbacksList);
                break;
            case COLLAPSE_BOTTOM_BLOCK:
                moveQueue = buildCollapseBottomBlockQueue(holder, callbacksList);
                break;
            case AUCTION_EXPAND:
                moveQueue = buildAuctionExpandQueue(holder, callbacksList);
                break;
            // Every current constant has a case, so this path only returns an empty queue for
            // values added later without a builder.
            default:
                moveQueue = new LinkedList<>();
                break;
        }

        return moveQueue;
    }

    /**
     * Hides the status line, then resizes the top container so that it and the bottom container
     * fill the header height less topOffset.
     */
    public Queue<AnimationStep> buildExpandQueue(OrderAnimationHolder holder, List<AnimationUtils3.AnimationCallback> callbacks) {
        Queue<AnimationStep> moveQueue = new LinkedList<>();

        // PHASE 1
        if (holder.statusView != null) {
            // This phase is skipped when there is no status view. Callback 0 is then never used,
            // and the height step still takes callback 1.
            List<AnimationUtils3> animations = new ArrayList<>();
            animations.add(animate(holder.statusView, ALPHA, 1, 0, 150));
            moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 0)));
        }

        // PHASE 2 //
        List<AnimationUtils3> animations = new ArrayList<>();
        // Example: headerHeight 800, topOffset 100, bottom container measured at 200 gives a
        // target top height of 500.
        animations.add(animate(holder.topContainer, HEIGHT, holder.topContainer.getMeasuredHeight(), headerHeight - topOffset - holder.bottomContainer.getMeasuredHeight(), 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 1)));

        return moveQueue;
    }

    /**
     * Fades the status line the same way as expand, then shrinks the top container to fit just the
     * info text.
     */
    public Queue<AnimationStep> buildCollapseQueue(OrderAnimationHolder holder, List<AnimationUtils3.AnimationCallback> callbacks) {
        Queue<AnimationStep> moveQueue = new LinkedList<>();

        // PHASE 1
        if (holder.statusView != null) {
            List<AnimationUtils3> animations = new ArrayList<>();
            animations.add(animate(holder.statusView, ALPHA, 1, 0, 150));
            moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 0)));
        }

        // PHASE 2 //
        List<AnimationUtils3> animations = new ArrayList<>();
        // Target is the info text height plus the normal_margin dimension when addNormalMargin is
        // set. For example, 120 plus a 16 px margin gives 136.
        animations.add(animate(holder.topContainer, HEIGHT, holder.topContainer.getMeasuredHeight(),
                holder.orderContentView.getInfoTextHeight() + (holder.addNormalMargin ? (int) resources.getDimension(R.dimen.normal_margin) : 0),
                150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 1)));

        return moveQueue;
    }

    /**
     * Fades the info text first, then folds it to zero height while the top container resizes in
     * the same step.
     */
    public Queue<AnimationStep> buildSelectQueue(OrderAnimationHolder holder, List<AnimationUtils3.AnimationCallback> callbacks) {
        Queue<AnimationStep> moveQueue = new LinkedList<>();

        // PHASE 1 //
        List<AnimationUtils3> animations = new ArrayList<>();
        // Alpha goes to 0 before any height changes, so the text is invisible while it collapses.
        animations.add(animate(holder.orderContentView.getTextInfoView(), ALPHA, 1, 0, 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 0)));

        // PHASE 2 //
        animations = new ArrayList<>();
        // Both height animations share the second step, so they run together. useSelectionHeight
        // chooses between the selection item height and the plain info text height.
        animations.add(animate(holder.orderContentView.getTextInfoView(), HEIGHT, holder.orderContentView.getTextInfoView().getHeight(), 0, 150));
        animations.add(animate(holder.topContainer, HEIGHT, holder.topContainer.getMeasuredHeight(),
                holder.useSelectionHeight ?
                        holder.orderContentView.getItemHeightForSelection() :
                        holder.orderContentView.getInfoTextHeight(),
                150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 1)));

        return moveQueue;
    }

    /**
     * Unlike buildExpandQueue, statusView is used here without a null check, so the holder must
     * have a status view.
     */
    public Queue<AnimationStep> buildStatusQueue(OrderAnimationHolder holder, List<AnimationUtils3.AnimationCallback> callbacks) {
        Queue<AnimationStep> moveQueue = new LinkedList<>();

        // PHASE 1 //
        List<AnimationUtils3> animations = new ArrayList<>();
        animations.add(animate(holder.statusView, ALPHA, 1, 0, 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 0)));

        // PHASE 2 //
        animations = new ArrayList<>();
        // Starts from the laid-out height (getHeight), not the measured height, and targets the
        // item height from getItemHeightWithMargins.
        animations.add(animate(holder.topContainer, HEIGHT, holder.topContainer.getHeight(), getItemHeightWithMargins(holder), 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 1)));

        return moveQueue;
    }

    /**
     * Fades out the first child of both containers, then grows the top container to the header
     * height less topOffset while the bottom container folds to 0.
     */
    private Queue<AnimationStep> buildAccelerateExpandQueue(OrderAnimationHolder holder, List<AnimationUtils3.AnimationCallback> callbacks) {
        Queue<AnimationStep> moveQueue = new LinkedList<>();

        // PHASE 1 //
        List<AnimationUtils3> animations = new ArrayList<>();
        animations.add(animate(holder.topContainer.getChildAt(0), ALPHA, 1, 0, 150));
        animations.add(animate(holder.bottomContainer.getChildAt(0), ALPHA, 1, 0, 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 0)));

        // PHASE 2 //
        animations = new ArrayList<>();
        // Unlike buildExpandQueue, the bottom height is not subtracted here, because the bottom
        // container shrinks to 0 in the same step.
        animations.add(animate(holder.topContainer, HEIGHT, holder.topContainer.getMeasuredHeight(), headerHeight - topOffset, 150));
        animations.add(animate(holder.bottomContainer, HEIGHT, holder.bottomContainer.getHeight(), 0, 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 1)));

        return moveQueue;
    }

    /**
     * Cancelling uses exactly the accelerate-expand steps and callbacks.
     */
    private Queue<AnimationStep> buildCancelExpandQueue(OrderAnimationHolder holder, List<AnimationUtils3.AnimationCallback> callbacks) {
        return buildAccelerateExpandQueue(holder, callbacks);
    }

    /**
     * Undoes the accelerated expand by restoring the heights stored in the holder, then fading the
     * bottom content back in. It uses three callbacks.
     */
    private Queue<AnimationStep> buildAccelerateCollapseQueue(OrderAnimationHolder holder, List<AnimationUtils3.AnimationCallback> callbacks) {
        Queue<AnimationStep> moveQueue = new LinkedList<>();

        // PHASE 1 //
        List<AnimationUtils3> animations = new ArrayList<>();
        animations.add(animate(holder.topContainer.getChildAt(0), ALPHA, 1, 0, 150));
        animations.add(animate(holder.bottomContainer.getChildAt(0), ALPHA, 1, 0, 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 0)));

        // PHASE 2 //
        animations = new ArrayList<>();
        // topContainerHeight and bottomContainerHeight must hold the pre-expand sizes, or the card
        // returns to the wrong size.
        animations.add(animate(holder.topContainer, HEIGHT, holder.topContainer.getHeight(), holder.topContainerHeight, 150));
        animations.add(animate(holder.bottomContainer, HEIGHT, holder.bottomContainer.getHeight(), holder.bottomContainerHeight, 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 1)));

        // PHASE 3 //
        animations = new ArrayList<>();
        // Only the bottom child is faded back in. The top child's alpha stays at 0 as set in phase
        // 1.
        animations.add(animate(holder.bottomContainer.getChildAt(0), ALPHA, 0, 1, 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 2)));

        return moveQueue;
    }

    /**
     * Same shape as accelerate expand but with 100 ms steps and a top height tied to the screen
     * rather than the header.
     */
    private Queue<AnimationStep> buildAccelerateSemiExpandQueue(OrderAnimationHolder holder, List<AnimationUtils3.AnimationCallback> callbacks) {
        Queue<AnimationStep> moveQueue = new LinkedList<>();

        // PHASE 1 //
        List<AnimationUtils3> animations = new ArrayList<>();
        animations.add(animate(holder.topContainer.getChildAt(0), ALPHA, 1, 0, 100));
        animations.add(animate(holder.bottomContainer.getChildAt(0), ALPHA, 1, 0, 100));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 0)));

        // PHASE 2 //
        animations = new ArrayList<>();
        // Integer division: a 1920 px screen height gives a 640 px target.
        animations.add(animate(holder.topContainer, HEIGHT, holder.topContainer.getHeight(), DisplayUtils.getScreenHeight() / 3, 100));
        animations.add(animate(holder.bottomContainer, HEIGHT, holder.bottomContainer.getHeight(), 0, 100));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 1)));

        return moveQueue;
    }

    /**
     * Every step uses 100 ms when fastAnimation is set, otherwise 150 ms.
     */
    private Queue<AnimationStep> buildAuctionExpandQueue(OrderAnimationHolder holder, List<AnimationUtils3.AnimationCallback> callbacks) {
        Queue<AnimationStep> moveQueue = new LinkedList<>();

        // Shrink order summary info
        List<AnimationUtils3> animations = new ArrayList<>();
        // Only the top content fades here. The bottom content stays visible.
        animations.add(animate(holder.topContainer.getChildAt(0), ALPHA, 1, 0, holder.fastAnimation ? 100 : 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 0)));

        // Expand order card to show other views
        animations = new ArrayList<>();
        // The amount the bottom container is short of its stored height, counted only when the
        // extra view is kept. For example, stored 300 and current 180 give 120. It is 0 when the
        // bottom container is already full height or hideExtraView is set.
        int userRecItemHeightDif = holder.bottomContainer.getHeight() < holder.bottomContainerHeight && !holder.hideExtraView ? holder.bottomContainerHeight - holder.bottomContainer.getHeight() : 0;

        if (userRecItemHeightDif > 0) {
            animations.add(animate(holder.bottomContainer, HEIGHT, holder.bottomContainer.getHeight(), holder.bottomContainerHeight, holder.fastAnimation ? 100 : 150));
        }

        // The top container takes the header height less the bottom's current height and the
        // growth added above. With 180 current and 120 growth, the top gets headerHeight minus
        // 300, matching the bottom's new 300, so the two fill the header. When hideExtraView is
        // set, the top takes the whole headerHeight. topOffset is not subtracted here.
        animations.add(animate(holder.topContainer, HEIGHT, holder.topContainer.getMeasuredHeight(), headerHeight - (holder.hideExtraView ? 0 : holder.bottomContainer.getHeight()) - userRecItemHeightDif, holder.fastAnimation ? 100 : 150));

        // Hiding the extra view folds it to zero height in the same step as the container resize.
        if (holder.hideExtraView) {
            animations.add(animate(holder.extraView, HEIGHT, holder.extraView.getHeight(), 0, holder.fastAnimation ? 100 : 150));
        }

        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 1)));

        return moveQueue;
    }

    /**
     * Swaps the card's layout: the top container collapses to 0 and the bottom container grows to
     * the full header height.
     */
    private Queue<AnimationStep> buildChatExpandQueue(OrderAnimationHolder holder, List<AnimationUtils3.AnimationCallback> callbacks) {
        Queue<AnimationStep> moveQueue = new LinkedList<>();

        // PHASE 1 //
        List<AnimationUtils3> animations = new ArrayList<>();
        animations.add(animate(holder.topContainer.getChildAt(0), ALPHA, 1, 0, 150));
        animations.add(animate(holder.bottomContainer.getChildAt(0), ALPHA, 1, 0, 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 0)));

        // PHASE 2 //
        animations = new ArrayList<>();
        // The start value is the measured height, while the bottom container starts from its
        // laid-out height.
        animations.add(animate(holder.topContainer, HEIGHT, holder.topContainer.getMeasuredHeight(), 0, 150));
        animations.add(animate(holder.bottomContainer, HEIGHT, holder.bottomContainer.getHeight(), headerHeight, 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 1)));

        return moveQueue;
    }

    /**
     * Brings back a bottom block hidden by buildCollapseBottomBlockQueue, using the height saved
     * in the bottom container's tag.
     */
    private Queue<AnimationStep> buildExpandBottomBlockQueue(OrderAnimationHolder holder, List<AnimationUtils3.AnimationCallback> callbacks) {
        Queue<AnimationStep> moveQueue = new LinkedList<>();

        // PHASE 1
        List<AnimationUtils3> animations = new ArrayList<>();
        animations.add(animate(holder.bottomContainer.getChildAt(0), ALPHA, 1, 0, 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 0)));

        // PHASE 2
        animations = new ArrayList<>();
        // The tag is read when the queue is built, not when it runs. With no tag or a non-numeric
        // tag this is 0, and the height step changes nothing.
        int tagHeight = getViewTagHeight(holder.bottomContainer);
        // The top container gives up exactly the height the bottom regains, so the combined height
        // stays the same.
        animations.add(animate(holder.topContainer, HEIGHT, holder.topContainer.getHeight(), holder.topContainer.getHeight() - tagHeight, 150));
        // The bottom container always animates from 0, since the collapse left it at zero height.
        animations.add(animate(holder.bottomContainer, HEIGHT, 0, tagHeight, 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 1)));

        // PHASE 3
        animations = new ArrayList<>();
        animations.add(animate(holder.bottomContainer.getChildAt(0), ALPHA, 0, 1, 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 2)));

        return moveQueue;
    }

    /**
     * Hides the bottom block by handing its height to the top container, and records that height
     * so buildExpandBottomBlockQueue can restore it.
     */
    private Queue<AnimationStep> buildCollapseBottomBlockQueue(OrderAnimationHolder holder, List<AnimationUtils3.AnimationCallback> callbacks) {
        Queue<AnimationStep> moveQueue = new LinkedList<>();

        // PHASE 1
        List<AnimationUtils3> animations = new ArrayList<>();
        animations.add(animate(holder.bottomContainer.getChildAt(0), ALPHA, 1, 0, 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 0)));

        // PHASE 2
        animations = new ArrayList<>();
        // Remember the height so the bottom block can be expanded back later
        holder.bottomContainer.setTag(holder.bottomContainer.getHeight());
        // The tag is set at build time, before any step runs, so it holds the pre-collapse height.
        // For example, top 400 and bottom 150 become top 550 and bottom 0, with tag 150.
        animations.add(animate(holder.topContainer, HEIGHT, holder.topContainer.getHeight(), holder.topContainer.getHeight() + holder.bottomContainer.getHeight(), 150));
        animations.add(animate(holder.bottomContainer, HEIGHT, holder.bottomContainer.getHeight(), 0, 150));
        moveQueue.offer(new AnimationStep(animations, getCallback(callbacks, 1)));

        return moveQueue;
    }

    /**
     * When the card has no driver photo, removes the photo size and two small margins from the
     * item height. Each dimension is truncated to an int separately. Example: 300 minus a 56 px
     * photo and two 8 px margins gives 228.
     */
    private int getItemHeightWithMargins(OrderAnimationHolder holder) {
        if (holder.withoutDriverPhoto) {
            Resources r = TaxophoneApplication.getApplication().getResources();
            // Resources come from the application here, not from the inherited resources field
            // used in buildCollapseQueue.
            return holder.orderContentView.getItemHeightForAnimation()
                    - (int) r.getDimension(R.dimen.driver_photo_size)
                    - (int) r.getDimension(R.dimen.small_margin)
                    - (int) r.getDimension(R.dimen.small_margin);
        }

        return holder.orderContentView.getItemHeightForAnimation();
    }

    /**
     * Reads a height stored in a view's tag by parsing the tag's string form. An Integer tag of
     * 150 gives 150.
     */
    public int getViewTagHeight(View view) {
        Object tagObject = view.getTag();

        if (tagObject != null) {
            try {
                // A tag whose string form is not a whole number is logged and treated as 0 rather
                // than thrown.
                return Integer.parseInt(tagObject.toString());
            } catch (NumberFormatException e) {
                DebugLogger.getInstance().logException(e);
                return 0;
            }
        }

        // A view with no tag also reads as height 0.
        return 0;
    }

}
