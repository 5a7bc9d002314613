package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

/** Skeleton of a payment item's text: one line or two while it loads. */
public class MultiLineViewPlaceholder extends LinesPlaceholderView {
    public MultiLineViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs, 2);
    }

    public void setDoubleLineMode(boolean doubleLines) {
        showLines(doubleLines ? 2 : 1);
    }

    public void hideLines() {
        showLines(0);
    }
}
