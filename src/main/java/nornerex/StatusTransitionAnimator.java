/*
 * Builds ordered queues of animation steps that switch three stacked containers and a dimming
 * background between the display modes of NorneRexActivity. The constructor looks up the views
 * once. createTransitions then picks one builder per mode. Each builder returns three steps in
 * order: fade the containers' first children out, resize the containers, and fade the children
 * back in. Step n gets its callback from getCallback with index n. Heights captured during the
 * ATTRS transition are kept in fields and reused by the NONE and STATE transitions, so those can
 * only restore the top container's size after an ATTRS transition has run. fadeBackground is
 * separate and builds a one-step queue for the overlay alone.
 */
package nornerex;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.animation.AnimationStep;
import app.animation.AnimatorController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;
import ru.zenrenix.taxophone.view.activities.NorneRexActivity;

/**
 * Аниматор переходов для {@link NorneRexActivity}
 */

public class StatusTransitionAnimator extends AnimatorController {

    /**
     * Containers stacked top to bottom; each builder animates the container itself for height and
     * its child at index 0 for alpha.
     */
    private final ViewGroup topContainer;
    private final ViewGroup middleContainer;
    private final ViewGroup bottomContainer;
    /**
     * Overlay view whose alpha fadeBackground drives between 0 and 1.
     */
    private final View backgroundView;

    /**
     * Heights recorded before the first ATTRS collapse; zero means nothing has been captured yet,
     * and later ATTRS transitions keep the first values.
     */
    private int savedTopHeight;
    private int savedMiddleHeight;

    public StatusTransitionAnimator(ViewGroup activityContainer) {
        topContainer    = activityContainer.findViewById(R.id.top_container);
        middleContainer = activityContainer.findViewById(R.id.middle_container);
        bottomContainer = activityContainer.findViewById(R.id.bottom_container);
        backgroundView  = activityContainer.findViewById(R.id.transparent_black_background);
    }

    /**
     * Fades the overlay in when isShow is true and out otherwise, over 400 ms, with the caller's
     * callback attached to the single step.
     */
    public Queue<AnimationStep> fadeBackground(boolean isShow, AnimationUtils3.AnimationCallback highOrderCallback){
        Queue<AnimationStep> steps = new LinkedList<>();
        List<AnimationUtils3> animations = new ArrayList<>();

        AnimationUtils3 changeBgAlphaAnimator = null;
        if(isShow){
            // Only builds an animator when the overlay is not already at the target alpha, so a
            // repeated show or hide starts no new fade.
            if(backgroundView.getAlpha() < 1){
                changeBgAlphaAnimator = AnimationUtils.animate(backgroundView, AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 400);
            }
        }else{
            if(backgroundView.getAlpha() > 0){
                changeBgAlphaAnimator = AnimationUtils.animate(backgroundView, AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 400);
            }
        }
        animations.add(changeBgAlphaAnimator);
        AnimationStep step = new AnimationStep(animations, highOrderCallback);
        steps.offer(step);
        return steps;
    }

    /**
     * Анимация перехода в режим {@link NorneRexActivity.DisplayMode#ATTRS}
     */
    private Queue<AnimationStep> buildAttrsAnimations(List<AnimationUtils3.AnimationCallback> animationCallbacks) {
        Queue<AnimationStep> transitions = new LinkedList<>();

        List<AnimationUtils3> animators;

        animators = new ArrayList<>();
        animators.add(AnimationUtils.animate(topContainer.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        animators.add(AnimationUtils.animate(middleContainer.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        animators.add(AnimationUtils.animate(bottomContainer.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        transitions.offer(new AnimationStep(animators, getCallback(animationCallbacks, 0)));

        // Capturing before the resize matters: after step 1 the top height is zero, and
        // recapturing then would lose the size that NONE and STATE restore.
        if(savedTopHeight == 0) savedTopHeight = topContainer.getMeasuredHeight();
        if(savedMiddleHeight == 0) savedMiddleHeight = middleContainer.getHeight();

        animators = new ArrayList<>();
        animators.add(AnimationUtils.animate(topContainer, AnimationUtils.AnimatedProperty.HEIGHT, savedTopHeight, 0, 150));
        // The middle container absorbs the top container's space. For example, with top 200 and
        // middle 300, top animates 200→0 and middle animates 300→500.
        animators.add(AnimationUtils.animate(middleContainer, AnimationUtils.AnimatedProperty.HEIGHT, savedMiddleHeight, savedTopHeight + savedMiddleHeight, 150));
        transitions.offer(new AnimationStep(animators, getCallback(animationCallbacks, 1)));

        animators = new ArrayList<>();
        animators.add(AnimationUtils.animate(bottomContainer.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150));
        transitions.offer(new AnimationStep(animators, getCallback(animationCallbacks, 2)));

        return transitions;
    }

    /**
     * Анимация перехода в режим {@link NorneRexActivity.DisplayMode#NONE}
     */
    private Queue<AnimationStep> buildNoneAnimations(List<AnimationUtils3.AnimationCallback> animationCallbacks) {
        Queue<AnimationStep> transitions = new LinkedList<>();

        List<AnimationUtils3> animators;

        animators = new ArrayList<>();
        animators.add(AnimationUtils.animate(topContainer.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        animators.add(AnimationUtils.animate(middleContainer.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        animators.add(AnimationUtils.animate(bottomContainer.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        transitions.offer(new AnimationStep(animators, getCallback(animationCallbacks, 0)));

        animators = new ArrayList<>();
        if(topContainer.getMeasuredHeight() == 0 && savedTopHeight > 0) {
            animators.add(AnimationUtils.animate(topContainer, AnimationUtils.AnimatedProperty.HEIGHT, 0, savedTopHeight, 150));
        }
        animators.add(AnimationUtils.animate(middleContainer, AnimationUtils.AnimatedProperty.HEIGHT, middleContainer.getHeight(), 0, 150));
        transitions.offer(new AnimationStep(animators, getCallback(animationCallbacks, 1)));

        animators = new ArrayList<>();
        animators.add(AnimationUtils.animate(topContainer.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150));
        animators.add(AnimationUtils.animate(bottomContainer.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150));
        transitions.offer(new AnimationStep(animators, getCallback(animationCallbacks, 2)));

        return transitions;
    }

    /**
     * Анимация перехода в режим {@link NorneRexActivity.DisplayMode#STATE}
     */
    private Queue<AnimationStep> buildStateAnimations(List<AnimationUtils3.AnimationCallback> animationCallbacks) {
        Queue<AnimationStep> transitions = new LinkedList<>();

        List<AnimationUtils3> animators;

        animators = new ArrayList<>();
        animators.add(AnimationUtils.animate(middleContainer.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        animators.add(AnimationUtils.animate(bottomContainer.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150));
        transitions.offer(new AnimationStep(animators, getCallback(animationCallbacks, 0)));

        animators = new ArrayList<>();
        // Starts from 0 rather than the measured height, so this step assumes the top container
        // was collapsed. If no ATTRS transition has run, savedTopHeight is zero and the top
        // container stays at 0.
        animators.add(AnimationUtils.animate(topContainer, AnimationUtils.AnimatedProperty.HEIGHT, 0, savedTopHeight, 150));
        animators.add(AnimationUtils.animate(middleContainer, AnimationUtils.AnimatedProperty.HEIGHT, middleContainer.getHeight(), savedMiddleHeight, 150));
        transitions.offer(new AnimationStep(animators, getCallback(animationCallbacks, 1)));

        animators = new ArrayList<>();
        animators.add(AnimationUtils.animate(bottomContainer.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150));
        animators.add(AnimationUtils.animate(topContainer.getChildAt(0), AnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150));
        transitions.offer(new AnimationStep(animators, getCallback(animationCallbacks, 2)));

        return transitions;
    }

    public Queue<AnimationStep> createTransitions(NorneRexActivity.DisplayMode displayMode, AnimationUtils3.AnimationCallback... animationCallbacks) {
        // The varargs array is wrapped read-only, so the builders can index it but not change it.
        // Passing no callbacks yields an empty list.
        List<AnimationUtils3.AnimationCallback> animationCallbackList = Collections.unmodifiableList(Arrays.asList(animationCallbacks));
        if(displayMode == NorneRexActivity.DisplayMode.STATE) return buildStateAnimations(animationCallbackList);
        if(displayMode == NorneRexActivity.DisplayMode.ATTRS) return buildAttrsAnimations(animationCallbackList);
        if(displayMode == NorneRexActivity.DisplayMode.NONE) return buildNoneAnimations(animationCallbackList);
        // Any other mode, including null, yields an empty queue, so the caller runs no steps.
        return new LinkedList<>();
    }
}
