/*
 * Inflates a layout holding a card image and a star badge into this OverScrollView. It lets
 * callers set the card drawable, which also applies an accent-tinted star, and zero the card
 * image's bottom margin.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import ui.widgets.OverScrollView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class BankCardIconView extends OverScrollView {

    private ImageView cardIcon;
    private ImageView starIcon;

    public BankCardIconView(Context context) {
        super(context);
        // The views are bound here in the constructor, so setIcon and resetBottomMargin can rely
        // on both fields being non-null.
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_bank_card_icon, this, true);

        cardIcon = findViewById(R.id.card_icon);
        starIcon = findViewById(R.id.star_icon);
    }

    @Override
    protected void onReadyToShow() {

    }

    public void setIcon(@DrawableRes int icon) {
        cardIcon.setImageResource(icon);
        // The star drawable is fetched and accent-tinted again on every call, so each setIcon also
        // refreshes the badge.
        Drawable starIconDrawable = BitmapUtils.getAccentTintedDrawable(R.drawable.ic_card_star);
        starIcon.setImageDrawable(starIconDrawable);
    }

    public void resetBottomMargin() {
        // The cast assumes the card image sits in a parent whose params extend MarginLayoutParams.
        // The params are set back and a layout is requested so the zero margin takes effect.
        ViewGroup.MarginLayoutParams cardIconLayoutParams = (ViewGroup.MarginLayoutParams) cardIcon.getLayoutParams();
        if (cardIconLayoutParams != null) {
            cardIconLayoutParams.bottomMargin = 0;
            cardIcon.setLayoutParams(cardIconLayoutParams);
            cardIcon.requestLayout();
        }

    }
}
