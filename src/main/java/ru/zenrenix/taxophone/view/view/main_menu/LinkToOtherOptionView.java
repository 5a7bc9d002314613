/*
 * A row that links to another option, with a title, an optional subtitle, an icon and an
 * accent-tinted arrow. A separate inner view takes the clicks. Callers set the text and icon
 * directly, and setClickableState switches both interaction and appearance; onReadyToShow has
 * nothing to do here.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ui.widgets.OverScrollView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class LinkToOtherOptionView extends OverScrollView {


    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    private ImageView arrowView;
    private View clickableView;

    /**
     * Callers attach click listeners to this inner view, not to the row itself.
     */
    public View getClickable() {
        return clickableView;
    }


    public LinkToOtherOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    @Override
    protected void onReadyToShow() {
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_option_view_view, this, true);
        bindViews();
        setArrowIcon();
    }

    private void bindViews() {
        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        arrowView = findViewById(R.id.link_arrow);
        iconView = findViewById(R.id.link_icon);
        clickableView = findViewById(R.id.clickable);
    }

    private void setArrowIcon() {
        arrowView.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_attrs_more));
    }

    public void setTitle(int titleResId) {
        titleView.setText(titleResId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubtitle(String subTitle) {
        // A null or empty subtitle hides the view (GONE) so it takes no space under the title.
        subtitleView.setVisibility(TextUtils.isEmpty(subTitle) ? GONE : VISIBLE);
        subtitleView.setText(subTitle);
    }

    /**
     * The inner view is switched, not the row. When disabled, the whole row fades to 0.45 alpha
     * and the arrow turns INVISIBLE, which keeps its space so the text does not move.
     */
    public void setClickableState(boolean enabled) {
        clickableView.setEnabled(enabled);
        clickableView.setClickable(enabled);
        if (enabled) {
            LinkToOtherOptionView.this.setAlpha(1F);
            arrowView.setVisibility(VISIBLE);
        } else {
            LinkToOtherOptionView.this.setAlpha(0.45F);
            arrowView.setVisibility(INVISIBLE);
        }
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }
}
