/*
 * A link row whose title text, horizontal padding and subtitle visibility are applied in
 * onReadyToShow from state that setTextResource, setDisplayMode and setSubtitle stored earlier.
 * The title is read from a string resource with every ellipsis character removed. Padding depends
 * on the display mode, and the subtitle is hidden when its text is empty. The colour, bold and
 * arrow setters take effect at once and need no onReadyToShow.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ui.widgets.OverScrollView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class LinkToOtherViewView extends OverScrollView {

    public enum DisplayMode {
        REQUIREMENT,
        ORDER_FINISH
    }
    private DisplayMode displayMode;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * A value of 0 means no resource has been set, and the title is then left as it is.
     */
    private int textResId;

    public LinkToOtherViewView(Context context) {
        super(context);
        initLayout();
    }

    public LinkToOtherViewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_view_view, this, true);
        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
    }

    @Override
    public void onReadyToShow() {
        updateTitleText();

        // When no mode has been set, the padding from the layout file is kept.
        if (displayMode != null) {
            applyLayoutPadding();
        }

        updateSubtitleVisibility();
    }

    public void makeTitleBold() {
        titleView.setTypeface(null, Typeface.BOLD);
    }
    public View getClickable() {
        // The view is looked up again on every call rather than cached.
        return findViewById(R.id.clickable);
    }

    public void setSubtitle(String optionText) {
        subtitleView.setText(optionText);
    }

    public void setArrowColor(int colorResId) {
        ImageView icon = findViewById(R.id.link_icon);
        icon.setImageDrawable(BitmapUtils.createTintedDrawable(R.drawable.ic_attrs_more, colorResId));
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setSubtitleResource(int subtitleRes) {
        subtitleView.setText(subtitleRes);
    }

    public void setTextColor(int colorRes) {
        titleView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        subtitleView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    private void updateSubtitleVisibility() {
        CharSequence text = subtitleView.getText();
        // Reads the text the view holds at this moment, so a setSubtitle call after onReadyToShow
        // does not change visibility until the next onReadyToShow.
        subtitleView.setVisibility(text != null && !text.toString().isEmpty() ? VISIBLE : GONE);
    }

    private void updateTitleText() {
        if (textResId != 0) {
            String rawText = getResources().getString(textResId);
            // Every ellipsis character is removed. For example, "Choose…" becomes "Choose".
            String cleanText = rawText.contains("…") ? rawText.replace("…", "") : rawText;
            titleView.setText(cleanText);
        }
    }

    private void applyLayoutPadding() {
        View rootLayout = findViewById(R.id.link_root);
        // Any mode other than REQUIREMENT gets the medium margin. Both branches also set the top
        // and bottom padding to 0.
        if (displayMode == DisplayMode.REQUIREMENT) {
            setLayoutToRequirement(rootLayout);
        } else {
            setLayoutToOrderFinish(rootLayout);
        }
        rootLayout.requestLayout();
    }

    private void setLayoutToOrderFinish(View target) {
        // getDimension returns pixels as a float, and the cast drops the fraction.
        int medium = (int) getResources().getDimension(R.dimen.medium_margin);
        target.setPadding(medium, 0, medium, 0);
    }

    private void setLayoutToRequirement(View target) {
        int small = (int) getResources().getDimension(R.dimen.small_margin);
        target.setPadding(small, 0, small, 0);
    }
    public void setTextResource(int textResId) {
        this.textResId = textResId;
    }
}
