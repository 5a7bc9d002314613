package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

/** Skeleton shown in place of a text line while it loads. */
public class SingleLineViewPlaceholder extends LinesPlaceholderView {
    public SingleLineViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs, 1);
    }
}
