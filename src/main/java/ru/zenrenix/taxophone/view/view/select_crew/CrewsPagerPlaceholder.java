package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

/** Skeleton shown in place of the crew lists while it loads. */
public class CrewsPagerPlaceholder extends LinesPlaceholderView {
    public CrewsPagerPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs, 3);
    }
}
