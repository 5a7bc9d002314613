package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

/** Skeleton shown in place of a text line of a payment item while it loads. */
public class SingleLineViewPlaceholder2 extends LinesPlaceholderView {
    public SingleLineViewPlaceholder2(Context context, AttributeSet attrs) {
        super(context, attrs, 1);
    }
}
