/*
 * A payment-option row that inflates a fixed layout and exposes setters for icon, title, comment,
 * amount, check mark, card progress and a remove-card button. bindIcon resizes and pads the icon
 * and shifts the title depending on whether the option is Google Pay. On attach, the row's bottom
 * margin inside its LinearLayout parent is set to micro_margin.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

public class PaymentOptionView extends ConstraintLayout {
    private View contentView;
    private ImageView iconView;
    private TextView titleView;
    protected TextView commentView;
    private TextView amountView;
    private ImageView checkIcon;
    private ProgressBar cardProgress;
    private ImageView removeCardIcon;

    public PaymentOptionView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_payment_options, this, true);
        contentView = findViewById(R.id.item_payment_options_view);
        iconView = findViewById(R.id.item_payment_options_icon);
        titleView = findViewById(R.id.item_payment_options_title);
        commentView = findViewById(R.id.item_payment_options_comment);
        amountView = findViewById(R.id.item_payment_options_amount);
        checkIcon = findViewById(R.id.item_payment_options_check);
        cardProgress = findViewById(R.id.item_payment_options_cards_progress);
        removeCardIcon = findViewById(R.id.item_payment_card_remove);
    }

    private void applyIconLayout(boolean isGpay, boolean doesScale) {
        MarginLayoutParams iconLayoutParams = (MarginLayoutParams) iconView.getLayoutParams();
        // A Google Pay icon is 1.15 times the base size, so a 40 px dimension becomes 46 px after
        // int truncation; other icons keep the base size.
        iconLayoutParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height) * (isGpay ? 1.15f : 1.0f));
        iconLayoutParams.width = (int) (getResources().getDimension(R.dimen.payment_item_width) * (isGpay ? 1.15f : 1.0f));

        // Google Pay gets no padding and its own start margin, and other icons get nano_margin
        // padding on all four sides.
        if (isGpay) {
            iconView.setPadding(0, 0, 0, 0);
            iconLayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.gpay_options_start_margin);
        } else {
            int padding = (int) getResources().getDimension(R.dimen.nano_margin);
            iconView.setPadding(padding, padding, padding, padding);
            iconLayoutParams.leftMargin = (int) getResources().getDimension(R.dimen.payment_options_start_margin);
        }

        // Passing true selects CENTER, which draws the image at its own size, and passing false
        // selects CENTER_INSIDE, which shrinks it to fit.
        iconView.setScaleType(doesScale ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_INSIDE);

        iconView.setLayoutParams(iconLayoutParams);
        iconView.requestLayout();
    }

    private void updateBottomMargin() {
        // The cast needs a LinearLayout parent. Null params mean the row has not been added yet,
        // which is why this runs from onAttachedToWindow.
        LinearLayout.LayoutParams itemLayoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        if (itemLayoutParams != null) {
            itemLayoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.micro_margin);
            setLayoutParams(itemLayoutParams);
            requestLayout();
        }
    }

    private void updateTitleBottomMargin(String comment) {
        MarginLayoutParams titleLayoutParams =
                (MarginLayoutParams) (comment == null || comment.isEmpty()
                        ? titleView.getLayoutParams()
                        : titleView.getLayoutParams());

        // Without a comment the title gets small_margin below it; with a comment the margin is 0,
        // so the comment sits right under the title.
        titleLayoutParams.bottomMargin =
                comment == null || comment.isEmpty() ? (int) getResources().getDimension(R.dimen.small_margin) : 0;

        titleView.setLayoutParams(titleLayoutParams);
    }

    private void setTitleLayout(boolean isFromGooglePay) {
        MarginLayoutParams titleLayoutParams = (MarginLayoutParams) titleView.getLayoutParams();
        // The title's start margin follows the same Google Pay choice as the icon, keeping the two
        // aligned.
        titleLayoutParams.leftMargin = (int) (isFromGooglePay
                ? getResources().getDimension(R.dimen.gpay_options_title_start_margin)
                : getResources().getDimension(R.dimen.normal_margin));

        titleView.setLayoutParams(titleLayoutParams);
        titleView.requestLayout();
    }

    public void setRippleBackground() {
        contentView.setBackgroundResource(R.drawable.payment_ripple_no_shadow_background);
    }

    /**
     * Use this rather than setIcon when icon size or type changes; setIcon only swaps the image
     * and keeps the current layout.
     */
    public void bindIcon(Drawable drawable, boolean isFromGooglePay, boolean doesScale) {
        iconView.setImageDrawable(drawable);
        applyIconLayout(isFromGooglePay, doesScale);
        setTitleLayout(isFromGooglePay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        updateBottomMargin();
    }

    public void setActiveAmount(boolean enable) {
        amountView.setTextColor(ContextCompat.getColor(getContext(), enable ? R.color.primary_text_color : R.color.secondary_text_color));
    }

    public void setActiveTitle(boolean enable) {
        titleView.setTextColor(ContextCompat.getColor(getContext(), enable ? R.color.primary_text_color : R.color.secondary_text_color));
    }

    public void setAmount(String value) {
        amountView.setText(value);
    }

    public void setCardProgress(boolean enable) {
        cardProgress.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setCheckIcon(Drawable drawable) {
        checkIcon.setImageDrawable(drawable);
    }

    public void setClickListener(OnClickListener listener) {
        contentView.setOnClickListener(listener);
    }

    @Override
    public void setClickable(boolean enable) {
        // Only the content area changes; the remove-card button keeps its own listener and state.
        contentView.setFocusable(enable);
        contentView.setClickable(enable);
    }

    public void setComment(String message) {
        commentView.setText(message);
        // The comment is made visible for any message, and the title margin below it then depends
        // on whether the message is empty.
        commentView.setVisibility(VISIBLE);

        updateTitleBottomMargin(message);
    }

    public void setIcon(int drawableId) {
        iconView.setImageResource(drawableId);
    }

    public void setRemoveCardClickListener(OnClickListener listener) {
        removeCardIcon.setOnClickListener(listener);
    }

    public void setRemoveCardImageVisibility(boolean enable) {
        removeCardIcon.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

}
