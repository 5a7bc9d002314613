/*
 * Inflates one row layout into itself and keeps references to its six child views; each public
 * setter forwards one value to one of those views, so a caller builds a row by calling the setters
 * after construction, in any order. The whole row is the click target, and setValue and
 * setBonusActive decide whether the value text and its spinner take up space.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.StringRes;

import app.ui.base.Callback;

import ru.zenrenix.taxophone.R;

/**
 * A row of the payment list that leads to another screen (promo codes, bonuses): icon, title,
 * subtitle, a value at the end and a link arrow. While the row is active its value is loading.
 */
public class MenuPaymentItemView extends LinearLayout {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView valueView;
    private final ProgressBar valueProgress;
    private final ImageView linkIconView;

    public MenuPaymentItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.menu_payment_item_view, this, true);
        iconView = findViewById(R.id.menu_payment_item_icon);
        titleView = findViewById(R.id.menu_payment_item_title);
        subtitleView = findViewById(R.id.menu_payment_item_subtitle);
        valueView = findViewById(R.id.menu_payment_item_value);
        valueProgress = findViewById(R.id.menu_payment_item_progress);
        linkIconView = findViewById(R.id.menu_payment_item_link_icon);
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    /**
     * The dimension resource is turned into whole pixels for the screen density, and that one size
     * is applied to all four sides of the icon.
     */
    public void setIconPadding(@DimenRes int paddingRes) {
        int padding = getResources().getDimensionPixelSize(paddingRes);
        iconView.setPadding(padding, padding, padding, padding);
    }

    public void setLinkIcon(Drawable icon) {
        linkIconView.setImageDrawable(icon);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(@StringRes int titleRes) {
        titleView.setText(titleRes);
    }

    public void setSubtitle(@StringRes int subtitleRes) {
        subtitleView.setText(subtitleRes);
    }

    public void setSubtitleTypeFaceBold(boolean bold) {
        // A null typeface keeps the default font family and only switches the style between bold
        // and normal.
        subtitleView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * A null value hides the value text.
     */
    public void setValue(String value) {
        valueView.setText(value);
        // GONE rather than INVISIBLE, so a missing value frees its space in the row; an empty
        // string still counts as a value and stays visible.
        valueView.setVisibility(value == null ? GONE : VISIBLE);
    }

    public void setBonusActive(boolean active) {
        // Only the spinner's visibility changes here; the value text is left untouched, so both
        // can show at once.
        valueProgress.setVisibility(active ? VISIBLE : GONE);
    }

    public void setClickListener(Callback listener) {
        // Replaces any earlier click listener of the row, because a view keeps only one; the
        // callback is called with no arguments on each tap.
        setOnClickListener(v -> listener.call());
    }
}
