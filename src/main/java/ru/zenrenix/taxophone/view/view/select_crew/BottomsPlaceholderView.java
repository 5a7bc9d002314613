package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

/** Skeleton shown in place of the order control buttons while it loads. */
public class BottomsPlaceholderView extends LinesPlaceholderView {
    public BottomsPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs, 1);
    }
}
