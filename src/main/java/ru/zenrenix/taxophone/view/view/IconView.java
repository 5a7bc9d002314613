package ru.zenrenix.taxophone.view.view;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/**
 * A single icon of its drawable's own size, drawn into menu bitmaps; it can take the accent tint.
 */
public class IconView extends AppCompatImageView {

    public IconView(Context context) {
        super(context);
    }

    public void setIcon(@DrawableRes int drawableRes) {
        setImageResource(drawableRes);
    }

    public void applyTint() {
        setColorFilter(ContextCompat.getColor(getContext(), R.color.accent));
    }
}
