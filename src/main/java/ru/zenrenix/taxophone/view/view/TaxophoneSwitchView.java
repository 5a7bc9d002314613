/*
 * Implements a two-position toggle widget from an inflated layout. Its track and thumb children
 * are restyled from a single State value, and a third child receives all touches. Touches flow
 * from that child into handleTouch, which either starts an animated toggle on a tap or forwards
 * the gesture's events to TaxophoneSwitchAnimator as a drag. Both paths end in a callback that
 * writes the new state, redraws through onReadyToShow and notifies the CheckedChangeListener. The
 * touch handler and these callbacks share the canToggle and dragging flags, so a tap is ignored
 * while a toggle or drag is still running.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import ui.widgets.OverScrollView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.TaxophoneSwitchAnimator;

public class TaxophoneSwitchView extends OverScrollView {

    /**
     * Packs the checked and enabled flags into one value; isChecked and isEnabled read them back,
     * and each setter changes one half while keeping the other.
     */
    @Keep
    private enum State {
        CHECKED_ENABLED,
        CHECKED_DISABLED,
        UNCHECKED_ENABLED,
        UNCHECKED_DISABLED
    }

    @Keep
    public interface CheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    @Keep
    public interface DragFinishListener {
        void onFinishToChecked();
        void onFinishToUnchecked();
        void onStartDrag();
    }

    private View thumbView;
    private View trackView;
    private View touchableView;

    private TaxophoneSwitchAnimator animator;
    /**
     * Copy of the last ACTION_DOWN, kept until the first move so the animator receives the drag's
     * starting point; null when no down is pending.
     */
    private MotionEvent downEvent;

    private State state = State.UNCHECKED_ENABLED;

    private CheckedChangeListener checkedChangeListener;

    /**
     * False while a tap animation or a drag is running; the finish callbacks set it back so the
     * next tap can toggle.
     */
    private boolean canToggle = true;
    /**
     * True from the first enabled ACTION_MOVE until the gesture's up or cancel, so a gesture
     * containing a move never counts as a tap.
     */
    private boolean dragging;

    public TaxophoneSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }


    private void setupTouchListener() {
        touchableView.setOnTouchListener(this::handleTouch);
    }

    private void notifyCheckedChanged(boolean isChecked) {
        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(isChecked);
        }
    }

    private void initView() {
        // The steps run in this order because findViews needs the inflated children, the animator
        // needs the found track and thumb, and onReadyToShow calls into the animator.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_taxophone_switch_view, this, true);

        findViews();

        animator = new TaxophoneSwitchAnimator(trackView, thumbView, (int) getContext().getResources().getDimension(R.dimen.taxophone_switch_thumb_thumb));

        onReadyToShow();

        setupTouchListener();
    }

    private void findViews() {
        trackView = findViewById(R.id.track);
        thumbView = findViewById(R.id.thumb);
        touchableView = findViewById(R.id.touchable);
    }

    /**
     * Completion callback for a tap toggle, as is animateToChecked: it commits the state, redraws
     * and notifies before allowing toggling again.
     */
    private void animateToUnchecked() {
        state = State.UNCHECKED_ENABLED;
        onReadyToShow();

        notifyCheckedChanged(false);

        canToggle = true;
    }

    private void animateToChecked() {
        state = State.CHECKED_ENABLED;
        onReadyToShow();

        notifyCheckedChanged(true);
        canToggle = true;
    }

    // A tap toggles the switch; a drag is handed over to the animator.
    private boolean handleTouch(View v, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // obtain copies the event because the framework may reuse the passed instance after
            // this call; the copy is recycled on the first move or at gesture end.
            downEvent = MotionEvent.obtain(event);
        } else if (action == MotionEvent.ACTION_MOVE && isEnabled()) {
            dragging = true;

            // On the first move the saved down event is replayed to the animator ahead of the move
            // itself and then released, so later moves skip this step.
            if (downEvent != null) {
                animator.drag(downEvent, getDragFinishListener());
                downEvent.recycle();
                downEvent = null;
            }

            animator.drag(event, getDragFinishListener());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A tap counts only if no move happened, no toggle or drag is pending and the state is
            // enabled.
            if (canToggle
                    && !dragging
                    && isEnabled()) {
                // Blocks further taps until the animation callback sets canToggle back to true.
                canToggle = false;

                if (isChecked()) {
                    animator.animateToUnchecked(this::animateToUnchecked);
                } else {
                    animator.animateToChecked(this::animateToChecked);
                }
            }

            // Forwards the up or cancel so the animator also receives the end of the drag.
            if (dragging) {
                animator.drag(event, getDragFinishListener());
            }

            if (downEvent != null) {
                downEvent.recycle();
            }
            downEvent = null;
            dragging = false;
        }


        // Consuming every event keeps the touchable child receiving the rest of the gesture, even
        // while the switch is disabled.
        return true;
    }

    private void setDrawableColor(View view, @ColorInt int color) {
        GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground();
        if (gradientDrawable != null) {
            // mutate gives this view its own drawable state, so the color change does not spread
            // to other views using the same drawable resource.
            gradientDrawable.mutate();
            gradientDrawable.setColor(color);
        }
    }

    /**
     * Builds a new listener on each call. Each instance writes the same state and flag fields of
     * this view, then redraws and notifies just as the tap callbacks do.
     */
    private DragFinishListener getDragFinishListener() {
        return new DragFinishListener() {
            @Override
            public void onStartDrag() {
                canToggle = false;
            }

            @Override
            public void onFinishToChecked() {
                state = State.CHECKED_ENABLED;
                canToggle = true;

                onReadyToShow();

                notifyCheckedChanged(true);
            }

            @Override
            public void onFinishToUnchecked() {
                state = State.UNCHECKED_ENABLED;
                canToggle = true;

                onReadyToShow();

                notifyCheckedChanged(false);
            }
        };
    }

    /**
     * Backgrounds are set again before the track is tinted, then the animator's checked or
     * unchecked update is called with null. For example, CHECKED_DISABLED tints the track with the
     * accent color passed through BitmapUtils.lightenColor with 0.2.
     */
    @Override
    public void onReadyToShow() {
        switch (state) {
            case CHECKED_ENABLED: {
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);

                @ColorInt int color = ContextCompat.getColor(getContext(), R.color.accent);
                setDrawableColor(trackView, color);

                animator.updateCheckedState(null);

                break;
            }
            case CHECKED_DISABLED: {
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);

                @ColorInt int color = ContextCompat.getColor(getContext(), R.color.accent);
                @ColorInt int translucentColor = BitmapUtils.lightenColor(color, 0.2f);

                setDrawableColor(trackView, translucentColor);

                animator.updateCheckedState(null);
                break;
            }
            case UNCHECKED_ENABLED: {
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);

                @ColorInt int color = ContextCompat.getColor(getContext(), R.color.custom_switch_shadow_color);
                setDrawableColor(trackView, color);

                animator.updateUncheckedState(null);

                break;
            }
            case UNCHECKED_DISABLED: {
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);

                @ColorInt int color = ContextCompat.getColor(getContext(), R.color.custom_switch_shadow_color_disabled);
                setDrawableColor(trackView, color);

                animator.updateUncheckedState(null);

                break;
            }
        }
    }

    public boolean isChecked() {
        return state == State.CHECKED_ENABLED || state == State.CHECKED_DISABLED;
    }

    /**
     * Reads enabled-ness from state alone, so it reflects only setEnabled and setClickable calls
     * made through this class.
     */
    @Override
    public boolean isEnabled() {
        return state == State.CHECKED_ENABLED || state == State.UNCHECKED_ENABLED;
    }

    /**
     * Only the checked half changes: CHECKED_DISABLED with false becomes UNCHECKED_DISABLED.
     * Passing the current value leaves the state alone but still redraws.
     */
    public void setChecked(boolean isChecked) {
        if (isChecked) {
            if (state == State.UNCHECKED_ENABLED) {
                state = State.CHECKED_ENABLED;
            } else if (state == State.UNCHECKED_DISABLED) {
                state = State.CHECKED_DISABLED;
            }
        } else {
            if (state == State.CHECKED_ENABLED) {
                state = State.UNCHECKED_ENABLED;
            } else if (state == State.CHECKED_DISABLED) {
                state = State.UNCHECKED_DISABLED;
            }
        }

        onReadyToShow();
    }

    /**
     * Maps clickability onto the same enabled state, so setClickable(false) on UNCHECKED_ENABLED
     * gives UNCHECKED_DISABLED and stops taps and drags.
     */
    @Override
    public void setClickable(boolean clickable) {
        setEnabled(clickable);
    }

    /**
     * Keeps the checked half. For example, disabling UNCHECKED_ENABLED yields UNCHECKED_DISABLED,
     * whose track uses the disabled shadow color. The touch handler then ignores moves and taps.
     */
    @Override
    public void setEnabled(boolean enable) {
        if (enable) {
            if (state == State.CHECKED_DISABLED) {
                state = State.CHECKED_ENABLED;
            } else if (state == State.UNCHECKED_DISABLED) {
                state = State.UNCHECKED_ENABLED;
            }
        } else {
            if (state == State.CHECKED_ENABLED) {
                state = State.CHECKED_DISABLED;
            } else if (state == State.UNCHECKED_ENABLED) {
                state = State.UNCHECKED_DISABLED;
            }
        }

        onReadyToShow();
    }

    /**
     * Holds a single listener, and a later call replaces it. With null, the notify calls do
     * nothing.
     */
    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        checkedChangeListener = listener;
    }
}
