/*
 * Static helpers that measure views, edit their layout params and run property animations; no
 * mutable state is kept between calls. Measuring supports the animations: expand always measures
 * the wanted height, while slideIn and animateEnter measure only while the view has no laid-out
 * height. The main-screen menu methods take an Animator built by buildOffsetAnimation and play it
 * together with their own animators in one AnimatorSet. end() then attaches the caller's callback
 * before starting that set. createPlaceholderAnimator returns its endless animator so the caller
 * can cancel it, and animate() returns an AnimationUtils3 without starting it.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.transition.TransitionManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.view.view.PinView;

/**
 * Small animations and measurements of views shared by the screens.
 */
public final class AnimationUtils {
    /**
     * Length in milliseconds of most animations here; the pin animations use SHORT_DURATION
     * instead.
     */
    private static final long DURATION = 300;
    private static final long SHORT_DURATION = 150;

    /**
     * Selects the property that the AnimationUtils3 returned by animate() changes.
     */
    public enum AnimatedProperty {
        ALPHA, HEIGHT, MARGIN_BOTTOM
    }

    /**
     * Selects which margin setMargin writes; START and END go through setMarginStart/setMarginEnd,
     * so they follow the layout direction.
     */
    public enum Side {
        START, END, TOP, BOTTOM
    }

    /**
     * It adds nothing to AnimationUtils3.AnimationCallback, so any instance can be passed wherever
     * that type is expected.
     */
    public interface AnimationCallback extends AnimationUtils3.AnimationCallback {
    }

    private AnimationUtils() {
    }

    /**
     * An animation of the property from one value to another, started later by its queue.
     */
    public static AnimationUtils3 animate(View view, AnimatedProperty property, float from, float to, long duration) {
        return new AnimationUtils3(view, property, from, to, duration);
    }

    /**
     * The listener is added before start() so the end is always reported; with a null callback the
     * animator is only started.
     */
    private static void end(Animator animator, AnimationUtils3.AnimationCallback callback) {
        if (callback != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    callback.onAnimationEnd();
                }
            });
        }
        animator.start();
    }

    // ---- measuring

    /**
     * The height the view wants at its parent's width (or unbounded when it has no parent yet).
     */
    public static int measureHeight(View view) {
        if (view == null) {
            return 0;
        }
        // Without a View parent, or while the parent has zero width, the display width from the
        // system resources is used instead.
        View parent = (View) (view.getParent() instanceof View ? view.getParent() : null);
        int width = parent != null && parent.getWidth() > 0 ? parent.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
        // The width is forced to exactly that value and the height is left unbounded, so the
        // result is the height the content needs at that width. This replaces the view's measured
        // size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    public static int measuredHeightOf(View view) {
        return measureHeight(view);
    }

    public static int measureWidth(View view) {
        if (view == null) {
            return 0;
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    /**
     * The laid-out height, or the wanted one while the view is not laid out yet.
     */
    public static int getViewHeight(View view) {
        if (view == null) {
            return 0;
        }
        // Example: a laid-out view 120 px high returns 120 with no measuring; a view not laid out
        // yet (height 0) is measured.
        return view.getHeight() > 0 ? view.getHeight() : measureHeight(view);
    }

    public static int getViewHeightWithMargins(View view) {
        // A GONE view counts as 0 even when it has a height, so callers summing a column skip it.
        if (view == null || view.getVisibility() == View.GONE) {
            return 0;
        }
        int height = getViewHeight(view);
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            height += params.topMargin + params.bottomMargin;
        }
        return height;
    }

    public static int getTopMargin(View view) {
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
        }
        return 0;
    }

    /**
     * The part of the view's height that is on screen now.
     */
    public static int getHeightOnScreen(View view) {
        Rect visible = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is visible, and the result
        // is then 0.
        return view.getGlobalVisibleRect(visible) ? visible.height() : 0;
    }

    /**
     * Distance of the view's top from the top of the screen.
     */
    public static int getTopOffset(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Index 1 of getLocationOnScreen is the y coordinate; index 0 is x.
        return location[1];
    }

    /**
     * Height of the system navigation bar at the bottom of the screen.
     */
    public static int getBottomInset() {
        Resources resources = Resources.getSystem();
        // It looks up the platform's own dimension resource; a missing resource gives id 0 and the
        // method returns 0.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int sumHeights(int first, int second, int margin) {
        return first + second + margin;
    }

    /**
     * How far the views move so that a row of the first height takes the place of the second.
     */
    public static int calculateOffset(int rowHeight, int replacedHeight, int base) {
        // Example: base 10, a 60 px row replacing a 40 px one gives 10 + 60 - 40 = 30; a smaller
        // row gives a value below base.
        return base + rowHeight - replacedHeight;
    }

    // ---- sizes and layout

    public static void setHeight(View view, int height) {
        // The view must already have layout params, or this line throws a NullPointerException.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void resizeView(View view, int height) {
        setHeight(view, height);
    }

    public static void setWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    public static void setMargin(View view, int margin, Side side) {
        // Views whose layout params carry no margins are left unchanged without an error.
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // A null side throws a NullPointerException here, since Java cannot switch on a null enum.
        switch (side) {
            case START:
                params.setMarginStart(margin);
                break;
            case END:
                params.setMarginEnd(margin);
                break;
            case TOP:
                params.topMargin = margin;
                break;
            case BOTTOM:
                params.bottomMargin = margin;
                break;
        }
        view.setLayoutParams(params);
    }

    public static void applyLayoutParams(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        view.requestLayout();
    }

    public static void requestResize(View view) {
        view.requestLayout();
    }

    /**
     * Clips the view and its children to rounded corners.
     */
    public static void setCornerRadius(View view, float radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // The outline is built from v's current width and height each time it is asked
                // for, so the corners match the view's size at that moment.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    public static View[] getGroupViews(View group) {
        if (!(group instanceof ViewGroup)) {
            // A non-group view comes back as a one-element array and null as an empty array, so
            // callers can loop without checks.
            return group == null ? new View[0] : new View[]{group};
        }
        ViewGroup viewGroup = (ViewGroup) group;
        // The array is a snapshot in child index order; children added or removed later are not
        // reflected in it.
        View[] views = new View[viewGroup.getChildCount()];
        for (int i = 0; i < views.length; i++) {
            views[i] = viewGroup.getChildAt(i);
        }
        return views;
    }

    // ---- visibility

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    public static void resetAnimation(View view) {
        view.animate().cancel();
        view.clearAnimation();
    }

    public static void animateAlpha(View view, float alpha) {
        view.animate().alpha(alpha).setDuration(DURATION).start();
    }

    public static void fadeIn(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        animateAlpha(view, 1f);
    }

    /**
     * Fades the view in over its background; onStart runs before the fade, onEnd once the view is
     * fully shown.
     */
    public static void fadeIn(View view, View background, Runnable onStart, Runnable onEnd) {
        // onStart runs before anything changes. The background fades in with no end action, so
        // onEnd tracks only the view's fade, which has the same duration.
        onStart.run();
        fadeIn(background);
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(DURATION).withEndAction(onEnd).start();
    }

    public static void animateView(View view) {
        fadeIn(view);
    }

    public static void animateShow(View view) {
        fadeIn(view);
    }

    public static void animateHide(View view) {
        // Alpha stays 0 after hiding; fadeIn sets it to 0 again and then animates to 1, so a later
        // fadeIn still works.
        view.animate().alpha(0f).setDuration(DURATION).withEndAction(() -> view.setVisibility(View.GONE)).start();
    }

    public static void animateVisibility(View view, boolean visible, Runnable onEnd) {
        AnimationUtils2.animateVisibility(view, visible, onEnd);
    }

    public static void animateEnter(View view) {
        view.setAlpha(0f);
        // The view starts one height below its place and fully transparent; its visibility is not
        // changed, so a GONE view stays hidden.
        view.setTranslationY(view.getHeight() > 0 ? view.getHeight() : measureHeight(view));
        view.animate().alpha(1f).translationY(0f).setDuration(DURATION).start();
    }

    public static void slideIn(View view) {
        view.setVisibility(View.VISIBLE);
        view.setTranslationY(getViewHeight(view));
        view.animate().translationY(0f).setDuration(DURATION).start();
    }

    /**
     * Moves the view sideways by the offset and back a few times, each swing smaller.
     */
    public static void shake(View view, int offset) {
        // Example: offset 20 gives positions 0, 20, -20, 10, -10, 0 in 300 ms, ending where the
        // view began.
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, offset, -offset, offset / 2f, -offset / 2f, 0).setDuration(DURATION).start();
    }

    /**
     * Grows the view from nothing to its wanted height.
     */
    public static void expand(View view) {
        // The height is measured before it is set to 0, because measureHeight uses an unbounded
        // height spec and does not depend on the current height.
        int target = measureHeight(view);
        // Height 0 is set before the view becomes VISIBLE, so it never shows at full size before
        // the first frame.
        setHeight(view, 0);
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(0, target);
        animator.addUpdateListener(a -> setHeight(view, (int) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end the view returns to WRAP_CONTENT so later content changes can resize
                // it.
                setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        animator.setDuration(DURATION).start();
    }

    public static void collapse(View view) {
        // It starts from the laid-out height, so a view not laid out yet animates from 0 to 0 and
        // is then hidden.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 0);
        animator.addUpdateListener(a -> setHeight(view, (int) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is hidden first and WRAP_CONTENT restored afterwards, so a later expand
                // measures the content and not a fixed height of 0.
                view.setVisibility(View.GONE);
                setHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        animator.setDuration(DURATION).start();
    }

    /**
     * Sets the view's height, smoothly inside the root when asked to.
     */
    public static void animateHeight(ViewGroup root, View view, int height, boolean animated) {
        if (animated && root != null) {
            // The transition must begin before setHeight so it captures the old size; the change
            // is then animated inside root on the next layout.
            TransitionManager.beginDelayedTransition(root);
        }
        setHeight(view, height);
    }

    // ---- colours and placeholders

    public static void animateBackgroundColor(View view, int fromColor, int toColor) {
        ValueAnimator animator = ValueAnimator.ofArgb(fromColor, toColor);
        animator.addUpdateListener(a -> {
            Drawable background = view.getBackground();
            // A missing background or a plain ColorDrawable is replaced by setBackgroundColor; any
            // other drawable keeps its shape and is tinted. mutate() keeps that tint off other
            // views that share the drawable's state.
            if (background != null && !(background instanceof ColorDrawable)) {
                DrawableCompat.setTint(background.mutate(), (int) a.getAnimatedValue());
            } else {
                view.setBackgroundColor((int) a.getAnimatedValue());
            }
        });
        animator.setDuration(DURATION).start();
    }

    public static void animateTextColor(TextView view, int fromColor, int toColor) {
        ValueAnimator animator = ValueAnimator.ofArgb(fromColor, toColor);
        animator.addUpdateListener(a -> view.setTextColor((int) a.getAnimatedValue()));
        animator.setDuration(DURATION).start();
    }

    /**
     * The background of a placeholder view, to be tinted on its own.
     */
    public static Drawable getBackgroundDrawable(View view) {
        Drawable background = view.getBackground();
        // mutate() gives this view its own drawable state, so tinting the result does not change
        // other views using the same resource.
        return background != null ? background.mutate() : null;
    }

    public static Drawable getPlaceholderTarget(View view) {
        return getBackgroundDrawable(view);
    }

    public static Drawable getAnimationTarget(View view) {
        return getBackgroundDrawable(view);
    }

    public static Drawable asAnimationTarget(View view) {
        return getBackgroundDrawable(view);
    }

    public static void tintBackground(Context context, Drawable drawable, int colorRes) {
        // A null drawable is skipped, since a view without a background has nothing to tint.
        if (drawable != null) {
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        }
    }

    public static void setPlaceholderColor(Context context, Drawable drawable, int colorRes) {
        tintBackground(context, drawable, colorRes);
    }

    /**
     * Pulses the placeholder between its colour and a lighter shade until cancelled.
     */
    public static ValueAnimator createPlaceholderAnimator(Context context, Drawable drawable, int colorRes) {
        int color = ContextCompat.getColor(context, colorRes);
        // The lighter colour keeps the RGB and halves the alpha. Example: alpha 255 becomes 127,
        // so 0xFF336699 pulses towards 0x7F336699.
        int light = (color & 0x00FFFFFF) | ((Math.max(0, (color >>> 24) / 2)) << 24);
        ValueAnimator animator = ValueAnimator.ofArgb(color, light);
        animator.setDuration(800);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        // It runs until cancelled, reversing each time, so the caller must keep the returned
        // animator and cancel it. With a null drawable it still runs but tints nothing.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            if (drawable != null) {
                DrawableCompat.setTint(drawable, (int) a.getAnimatedValue());
            }
        });
        animator.start();
        return animator;
    }

    public static ValueAnimator startColorAnimation(Context context, Drawable drawable, int colorRes) {
        return createPlaceholderAnimator(context, drawable, colorRes);
    }

    /**
     * A fade in and out of the progress view, run again and again by its end listener.
     */
    public static AnimationUtils3 createProgressAnimation(View progress) {
        AnimationUtils3 animation = animate(progress, AnimatedProperty.ALPHA, 1f, 0.3f, 600);
        // On each end, alpha is reset to 1 and the animation started again, but only while the
        // view is VISIBLE. Hiding the view therefore stops the loop at the next end.
        animation.setOnEndListener(() -> {
            if (progress.getVisibility() == View.VISIBLE) {
                progress.setAlpha(1f);
                animation.start();
            }
        });
        return animation;
    }

    // ---- the main screen's menu

    /**
     * Moves the views up by the offset (down when negative) together.
     */
    public static Animator buildOffsetAnimation(View[] views, int offset, int base) {
        List<Animator> animators = new ArrayList<>();
        for (View view : views) {
            // Each view goes from base + offset to base. Example: base 0, offset 120 starts 120 px
            // lower and ends in place. The set is returned unstarted so a caller can play it with
            // other animators.
            animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, base + offset, base));
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(DURATION);
        return set;
    }

    public static void slideInto(View menu, View bottomLayout, Animator offsetAnimation) {
        menu.setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        // The bottom layout returns from its current translation to 0 while the offset animation
        // runs; no end callback is attached.
        set.playTogether(ObjectAnimator.ofFloat(bottomLayout, View.TRANSLATION_Y, bottomLayout.getTranslationY(), 0f), offsetAnimation);
        set.setDuration(DURATION);
        set.start();
    }

    /**
     * Swaps the crews button for the accept and decline buttons and unfolds the group's items.
     */
    public static void animateExpandViews(View crewsButton, View acceptView, View declineView, View[] groupItems, View bottomLayout, int groupSize, int cost, Animator offsetAnimation, AnimationUtils3.AnimationCallback callback) {
        List<Animator> animators = new ArrayList<>();
        animators.add(ObjectAnimator.ofFloat(crewsButton, View.ALPHA, crewsButton.getAlpha(), 0f));
        for (View view : new View[]{acceptView, declineView}) {
            view.setVisibility(View.VISIBLE);
            animators.add(ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f));
        }
        // At most groupSize items are shown, and never more than the array holds; a null array
        // shows none.
        for (int i = 0; groupItems != null && i < groupItems.length && i < groupSize; i++) {
            groupItems[i].setVisibility(View.VISIBLE);
            animators.add(ObjectAnimator.ofFloat(groupItems[i], View.ALPHA, 0f, 1f));
        }
        animators.add(ObjectAnimator.ofFloat(bottomLayout, View.TRANSLATION_Y, bottomLayout.getTranslationY(), 0f));
        animators.add(offsetAnimation);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(DURATION);
        end(set, callback);
    }

    /**
     * Opens the action menu: the open button and the bottom panel fade away, the action list and
     * its first items appear, and the bottom layout moves by the offset.
     */
    public static void animateMenu(View actionList, View openButton, View bottomPanel, View[] spareViews, View bottomLayout, View menuView, int itemCount, int offset, AnimationUtils3.AnimationCallback callback) {
        List<Animator> animators = new ArrayList<>();
        animators.add(ObjectAnimator.ofFloat(openButton, View.ALPHA, openButton.getAlpha(), 0f));
        animators.add(ObjectAnimator.ofFloat(bottomPanel, View.ALPHA, bottomPanel.getAlpha(), 0f));
        actionList.setVisibility(View.VISIBLE);
        animators.add(ObjectAnimator.ofFloat(actionList, View.ALPHA, 0f, 1f));
        for (int i = 0; spareViews != null && i < spareViews.length; i++) {
            // The first itemCount spare views are shown and the rest set GONE at once, without
            // fading. Example: itemCount 2 with four views shows indices 0 and 1.
            spareViews[i].setVisibility(i < itemCount ? View.VISIBLE : View.GONE);
        }
        animators.add(ObjectAnimator.ofFloat(bottomLayout, View.TRANSLATION_Y, bottomLayout.getTranslationY(), offset));
        // Both views move from wherever they are to translation offset, so calling this twice with
        // the same offset does not move them further.
        animators.add(ObjectAnimator.ofFloat(menuView, View.TRANSLATION_Y, menuView.getTranslationY(), offset));
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(DURATION);
        end(set, callback);
    }

    /**
     * Lifts the bottom layout above the tabs' extra row while it is active, lowers it otherwise.
     */
    public static void animateBottomLayout(View tabs, View bottomLayout, boolean active, int height) {
        // When active the layout rises by height (negative translation); otherwise it returns to
        // 0. The tabs are faded to full opacity in both cases.
        bottomLayout.animate().translationY(active ? -height : 0f).setDuration(DURATION).start();
        tabs.animate().alpha(1f).setDuration(DURATION).start();
    }

    // ---- the map pin

    /**
     * Narrows the pin's address bubble from its width to the pin's own width, hiding its texts.
     */
    public static void collapsePin(View background, TextView title, TextView subtitle, View progress, View editIcon, View root, int fromWidth, int toWidth, PinView.Callback callback) {
        // The texts, progress and edit icon are hidden before the width shrinks, so none of them
        // is squeezed by the narrowing bubble.
        title.setVisibility(View.GONE);
        subtitle.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        editIcon.setVisibility(View.GONE);
        ValueAnimator animator = ValueAnimator.ofInt(fromWidth, toWidth);
        animator.addUpdateListener(a -> {
            setWidth(background, (int) a.getAnimatedValue());
            // The bubble and the root are set to the same width on every frame, so the root always
            // matches the bubble.
            setWidth(root, (int) a.getAnimatedValue());
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The bubble is hidden only once it reaches toWidth, and the callback hears this
                // after the hiding.
                background.setVisibility(View.GONE);
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
        animator.setDuration(SHORT_DURATION).start();
    }

    /**
     * Widens the pin's address bubble from the pin's width and shows its texts.
     */
    public static void expandPin(View background, TextView title, TextView subtitle, View root, int fromWidth, int toWidth, PinView.Callback callback) {
        ValueAnimator animator = ValueAnimator.ofInt(fromWidth, toWidth);
        animator.addUpdateListener(a -> {
            setWidth(background, (int) a.getAnimatedValue());
            setWidth(root, (int) a.getAnimatedValue());
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The title and subtitle appear only after the bubble reaches its full width; the
                // progress and edit icon are not shown again here.
                title.setVisibility(View.VISIBLE);
                subtitle.setVisibility(View.VISIBLE);
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
        animator.setDuration(SHORT_DURATION).start();
    }
}
