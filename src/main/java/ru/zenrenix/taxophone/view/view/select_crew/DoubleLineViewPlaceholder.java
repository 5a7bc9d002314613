package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

/** Skeleton shown in place of two text lines while it loads. */
public class DoubleLineViewPlaceholder extends LinesPlaceholderView {
    public DoubleLineViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs, 2);
    }
}
