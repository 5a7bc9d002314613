/*
 * Settings row with a title, an optional description and a SwitchCompat; a tap anywhere on the row
 * toggles the switch, and checked changes reach a CheckedListener as a plain boolean. Setting the
 * description shows or hides it and moves the switch's bottom constraint to match. A corner radius
 * from attributes is applied before the layout is inflated.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import ui.widgets.OverScrollView;

public class TaxophoneCheckbox extends OverScrollView {

    private ConstraintLayout rootView;
    private SwitchCompat switchView;
    private TextView titleView;
    private TextView descView;

    public TaxophoneCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
        initViews();
    }

    private void initViews() {
        View inflate =
                LayoutInflater.from(this.getContext()).inflate(R.layout.layout_taxophone_checkbox, this, true);
        this.rootView = inflate.findViewById(R.id.root_view);
        this.switchView = inflate.findViewById(R.id.taxophone_checkbox_switch);
        this.titleView = inflate.findViewById(R.id.taxophone_checkbox_title);
        this.descView = inflate.findViewById(R.id.taxophone_checkbox_desc);
        // The row click forwards performClick to the switch, which toggles it and fires its
        // checked-change listener.
        this.setOnClickListener(this::onRootClick);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes =
                context.obtainStyledAttributes(attrs, R.styleable.TaxophoneCheckbox);
        // Index 0 of the TaxophoneCheckbox styleable; the default 0 leaves the corners unrounded.
        int cornerRadius = (int) attributes.getDimension(0, 0.0F);
        attributes.recycle();
        if (cornerRadius > 0) {
            AnimationUtils.setCornerRadius(this, cornerRadius);
        }
    }

    private void onRootClick(View v) {
        this.switchView.performClick();
    }

    /**
     * The button argument is ignored, and a null listener drops the change.
     */
    private static void notifyCheckedChanged(CheckedListener listener, CompoundButton v, boolean isChecked) {
        if (listener != null) {
            listener.onCheckedChanged(isChecked);
        }
    }

    /**
     * The row has nothing to load before it is shown.
     */
    @Override
    protected void onReadyToShow() {
    }

    public boolean isChecked() {
        return this.switchView.isChecked();
    }

    /**
     * CompoundButton calls its checked-change listener when the state really changes, so a
     * registered CheckedListener is notified here too.
     */
    public void setChecked(boolean checked) {
        this.switchView.setChecked(checked);
    }

    private void hideDesc() {
        this.descView.setVisibility(View.GONE);
    }

    private void showDesc() {
        this.descView.setVisibility(View.VISIBLE);
    }

    // Without a description the switch is pinned to the bottom of the root
    private void animateDesc(boolean willHide) {
        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(this.rootView);
        if (willHide) {
            this.descView.post(this::hideDesc);
            constraints
                    .connect(R.id.taxophone_checkbox_switch, 4, R.id.root_view, 4);
        } else {
            this.descView.post(this::showDesc);
            constraints.clear(R.id.taxophone_checkbox_switch, 4);
        }
        constraints.applyTo(this.rootView);
        this.requestLayout();
    }

    /**
     * A resource whose string is empty hides the description.
     */
    public void setDescText(int resourceId) {
        this.descView.setText(resourceId);
        this.animateDesc(this.getContext().getResources().getString(resourceId).isEmpty());
    }

    public void setDescText(String text) {
        this.descView.setText(text);
        // Null or empty text hides the description.
        this.animateDesc((text == null) || text.isEmpty());
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.switchView.setEnabled(enabled);
    }

    /**
     * Replaces any earlier listener; a null listener is wrapped too and just drops notifications.
     */
    public void setSwitchListener(CheckedListener listener) {
        this.switchView.setOnCheckedChangeListener(
                (v, isChecked) -> notifyCheckedChanged(listener, v, isChecked)
        );
    }

    public void setTitleStyleBold(boolean bold) {
        // A null typeface with a style uses the default family in that style.
        this.titleView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setTitleText(int resourceId) {
        this.titleView.setText(resourceId);
    }

    public void setTitleText(String title) {
        this.titleView.setText(title);
    }

    public interface CheckedListener {
        void onCheckedChanged(boolean isChecked);
    }
}
