/*
 * Renders a configurable header bar: the constructor inflates layout_top_bar into this view, binds
 * its children and tints the back arrow. Most setters only store values, and onReadyToShow pushes
 * them into the children in one pass: visibility, text, theme colors, back button style, bar
 * height, title and subtitle constraints, driver photo and action button. Callers set everything
 * first and then call onReadyToShow, repeating the call after later changes; setClickListener and
 * applyTitleStyle act immediately instead. When a height type is set, onMeasure and onReadyToShow
 * both force the bar to that height.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import ui.widgets.OverScrollView;

import order_map.ThemeColor;
import order_map.TopBarHeightType;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class TopBarView extends OverScrollView {
    private View backgroundView;
    private ConstraintLayout rootContainer;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView backButtonImage;
    private ImageView driverPhotoView;
    private ImageView actionImageView;
    private ThemeColor backgroundType;
    private ThemeColor backBackgroundType;
    private String title;
    private String subtitle;
    private Drawable driverPhoto;
    private Drawable actionDrawable;
    private TopBarHeightType topBarHeightType;
    private ActionClickListener actionClickListener;
    private int titleGravity = Gravity.CENTER;
    private boolean shouldShowTitle;
    private boolean closeByTouching = true;
    private boolean backButtonVisible;
    private boolean backButtonHidden;

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Inflation must come before bindViews, because findViewById finds the children only once
     * layout_top_bar is attached to this view; the arrow tint then needs backButtonImage bound.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_top_bar, this, true);
        bindViews();
        updateBackButtonIcon();
    }

    private void updateBackButtonIcon() {
        backButtonImage.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_arrow_back, R.color.secondary_accent_color_for_top_bar));
    }

    private void bindViews() {
        rootContainer = findViewById(R.id.top_bar_view_root_container);
        backButtonImage = findViewById(R.id.top_bar_back_button_image_view);
        titleView = findViewById(R.id.top_bar_title_text_view);
        subtitleView = findViewById(R.id.top_bar_subtitle_text_view);
        backgroundView = findViewById(R.id.top_bar_background_view);
        driverPhotoView = findViewById(R.id.driver_photo);
        actionImageView = findViewById(R.id.action);
    }

    public ImageView getActionImageView() {
        return actionImageView;
    }

    public View getBackButton() {
        return backButtonImage;
    }

    /**
     * Method-reference target for the action image; the null check makes a tap do nothing when no
     * listener is stored.
     */
    private void onActionClicked(View view) {
        if (actionClickListener != null) {
            actionClickListener.onClick();
        }
    }

    /**
     * With no drawable the image, its click handler and the stored listener are all dropped, so
     * setActionButton must be called again to restore them. INVISIBLE rather than GONE keeps the
     * action slot's space in the layout.
     */
    private void updateActionButton() {
        if (actionDrawable != null) {
            actionImageView.setImageDrawable(actionDrawable);
            actionImageView.setOnClickListener(TopBarView.this::onActionClicked);
        } else {
            actionImageView.setImageDrawable(null);
            actionImageView.setOnClickListener(null);
            actionClickListener = null;
        }
        actionImageView.setVisibility(actionDrawable != null ? VISIBLE : INVISIBLE);
    }

    /**
     * Maps the height type to a pixel size from dimension resources; types other than NORMAL and
     * SMALL give 0. topBarHeightType must be non-null, because switching on a null enum throws
     * NullPointerException; both callers check it first.
     */
    public int getTopBarTargetHeight() {
        switch (topBarHeightType) {
            case NORMAL:
                return (int) getResources().getDimension(R.dimen.header_view_height);
            case SMALL:
                return (int) getResources().getDimension(R.dimen.header_view_height_small);
            default:
                return 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first so getMeasuredWidth holds the measured width, which is kept
        // while only the height is replaced; for example, SMALL yields header_view_height_small in
        // pixels.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A configured height type overrides the measured height
        if (topBarHeightType != null) {
            setMeasuredDimension(getMeasuredWidth(), getTopBarTargetHeight());
        }
    }

    /**
     * Called only for the WHITE background. A null back type gives a dark round button with a
     * white arrow at medium size, WHITE a shadowed round button at big size, and CLEAR drops the
     * background and swaps in a different icon at big size. Any other type returns early and
     * leaves icon, size and padding as they were.
     */
    private void applyBackButtonStyle() {
        int backButtonSize = 0;

        if (backBackgroundType == null) {
            backButtonImage.setBackgroundResource(R.drawable.selector_pre_screen_dark_round_button);
            backButtonImage.setImageDrawable(BitmapUtils.createTintedDrawable(R.drawable.ic_arrow_back, R.color.white));
            backButtonSize = (int) getResources().getDimension(R.dimen.medium_icon_size);
        } else if (backBackgroundType == ThemeColor.WHITE) {
            backButtonImage.setBackgroundResource(R.drawable.universal_round_shadow_background);
            backButtonImage.setImageDrawable(BitmapUtils.createTintedDrawable(R.drawable.ic_arrow_back, R.color.back_button_color));
            backButtonSize = (int) getResources().getDimension(R.dimen.big_icon_size);
        } else if (backBackgroundType == ThemeColor.CLEAR)    {
            backButtonImage.setBackground(null);
            backButtonImage.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_card_remove_pressed, R.color.order_history_text_color));
            backButtonSize = (int) getResources().getDimension(R.dimen.big_icon_size);
        } else {
            return;
        }

        // The size is written into the existing layout params, so it stays in effect under later
        // styles that set no size.
        ViewGroup.LayoutParams params = backButtonImage.getLayoutParams();
        params.height = backButtonSize;
        params.width = backButtonSize;
        backButtonImage.setLayoutParams(params);
        backButtonImage.requestLayout();

        // Non-CLEAR styles pad the right edge by micro_margin; CLEAR clears all padding.
        if (backBackgroundType != ThemeColor.CLEAR)     {
            int microMargin = (int) getResources().getDimension(R.dimen.micro_margin);
            backButtonImage.setPadding(0, 0, microMargin , 0);
        }
        else    {
            backButtonImage.setPadding(0, 0, 0 , 0);
            backButtonImage.requestLayout();
        }
    }

    /**
     * Used by the ACCENT, SECONDARY_ACCENT and DARK_TRANSPARENT backgrounds; it restyles
     * background, arrow and padding but leaves the button at whatever size its layout params
     * already hold.
     */
    private void applyRoundBackButtonStyle() {
        int microMargin = (int) getResources().getDimension(R.dimen.micro_margin);
        backButtonImage.setBackgroundResource(R.drawable.selector_pre_screen_round_button);
        backButtonImage.setImageDrawable(BitmapUtils.createTintedDrawable(R.drawable.ic_arrow_back, R.color.secondary_accent_color_for_top_bar));
        backButtonImage.setPadding(0, 0, microMargin , 0);
    }

    /**
     * Cloning copies the container's current constraints, so only the two edges named here change.
     * Linking the title's bottom to the subtitle's top, and the subtitle's top to the title's
     * bottom, ties the two views together vertically.
     */
    private void linkTitleAboveSubtitle() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootContainer);
        constraintSet.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM, R.id.top_bar_subtitle_text_view, ConstraintSet.TOP);
        constraintSet.connect(R.id.top_bar_subtitle_text_view, ConstraintSet.TOP, R.id.top_bar_title_text_view, ConstraintSet.BOTTOM);
        constraintSet.applyTo(rootContainer);
        rootContainer.requestLayout();
    }

    /**
     * Anchors the title's top and bottom to the root container, which centers it vertically and
     * replaces the title-bottom link that linkTitleAboveSubtitle sets.
     */
    private void centerTitleInRoot() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootContainer);
        constraintSet.connect(R.id.top_bar_title_text_view, ConstraintSet.TOP, R.id.top_bar_view_root_container, ConstraintSet.TOP);
        constraintSet.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM, R.id.top_bar_view_root_container, ConstraintSet.BOTTOM);
        constraintSet.applyTo(rootContainer);
        rootContainer.requestLayout();
    }

    private void updateDriverPhoto() {
        driverPhotoView.setImageDrawable(driverPhoto);
        driverPhotoView.setVisibility(driverPhoto != null ? VISIBLE : INVISIBLE);
    }

    @Override
    public void onReadyToShow() {
        // When isViewLaidOut() reports false the call returns having changed nothing, and the
        // stored settings wait for a later call.
        if (!isViewLaidOut()) {
            return;
        }

        // For example, setBackButtonFlags(true, false) shows the button, while (true, true) or a
        // false first flag gives GONE.
        backButtonImage.setVisibility(backButtonVisible && !backButtonHidden ? VISIBLE : GONE);
        titleView.setVisibility(shouldShowTitle ? VISIBLE : GONE);
        // A null or empty subtitle is GONE; the same test below picks the title constraints.
        subtitleView.setVisibility(subtitle == null || subtitle.isEmpty() ? GONE : VISIBLE);

        titleView.setText(title);
        subtitleView.setText(subtitle);
        titleView.setGravity(titleGravity);

        // A null background type skips this block and keeps the colors and back button style from
        // any earlier call. WHITE is the only theme that goes through applyBackButtonStyle, so
        // backBackgroundType matters only there.
        if (backgroundType != null) {
            switch (backgroundType) {
                case WHITE:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), android.R.color.white, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
                    applyBackButtonStyle();
                    break;

                case ACCENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.accent, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent_button_text_color));
                    applyRoundBackButtonStyle();
                    break;

                case SECONDARY_ACCENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), R.color.secondary_accent_color_for_top_bar, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    applyRoundBackButtonStyle();
                    break;

                case DARK_TRANSPARENT:
                    backgroundView.setBackgroundColor(ResourcesCompat.getColor(getContext().getResources(), android.R.color.transparent, getContext().getTheme()));
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    applyRoundBackButtonStyle();
                    break;
            }
        }

        // Resizes the inner container to the same target height that onMeasure forces on this
        // view, so the two stay in step.
        if (topBarHeightType != null && rootContainer != null) {
            rootContainer.getLayoutParams().height = getTopBarTargetHeight();
            requestLayout();
        }

        // With a subtitle the title sits above it, otherwise it is centered vertically
        if (subtitle != null && !subtitle.isEmpty()) {
            linkTitleAboveSubtitle();
        } else {
            centerTitleInRoot();
        }

        // These run on every call, so the current driver photo and action settings are reapplied
        // even when unchanged.
        updateDriverPhoto();
        updateActionButton();
    }

    /**
     * Acts at once on the title view, making it a single bold line at large_text_size that is
     * ellipsized at the end. onReadyToShow does not reset any of these, so they persist.
     */
    public void applyTitleStyle() {
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.large_text_size));
    }

    /**
     * Only stores the pair; the next onReadyToShow installs the image and click handler, and a
     * null drawable clears both there.
     */
    public void setActionButton(Drawable actionDrawable, ActionClickListener actionClickListener) {
        this.actionDrawable = actionDrawable;
        this.actionClickListener = actionClickListener;
    }

    public void setBackBackgroundType(ThemeColor backBackgroundType) {
        this.backBackgroundType = backBackgroundType;
    }

    public void setBackButtonFlags(boolean backVisible, boolean hideBackButton) {
        backButtonVisible = backVisible;
        backButtonHidden = hideBackButton;
    }

    public void setBackgroundType(ThemeColor backgroundType) {
        this.backgroundType = backgroundType;
    }

    /**
     * Unlike the other setters this attaches the listener to the back button immediately; it works
     * any time after construction because bindViews has already run.
     */
    public void setClickListener(View.OnClickListener listener) {
        backButtonImage.setOnClickListener(listener);
    }

    public void setCloseByTouching(boolean closeByTouching) {
        this.closeByTouching = closeByTouching;
    }

    public void setDriverPhoto(Drawable driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public boolean getShouldShowTitle() {
        return shouldShowTitle;
    }

    public void setShouldShowTitle(boolean shouldShowTitle) {
        this.shouldShowTitle = shouldShowTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleGravity(int titleGravity) {
        this.titleGravity = titleGravity;
    }

    /**
     * Sets title and subtitle together, whereas setTitle leaves the subtitle as it was.
     */
    public void setTitles(String title, String detailing) {
        this.title = title;
        this.subtitle = detailing;
    }

    public void setTopBarHeightType(TopBarHeightType type) {
        topBarHeightType = type;
    }

    /**
     * Callback for the action image; it receives no view or arguments.
     */
    public interface ActionClickListener {
        void onClick();
    }
}
