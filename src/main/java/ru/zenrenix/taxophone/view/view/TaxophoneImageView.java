package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that keeps the raw (Base64) image it shows, so the picture can be told apart from
 * another one without comparing bitmaps.
 */
public class TaxophoneImageView extends AppCompatImageView {
    private String image;

    public TaxophoneImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(String image) {
        this.image = image;
    }
}
