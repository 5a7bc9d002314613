/*
 * A TextView that does its own end ellipsis. Each external text change is saved as fullText and
 * marked for work. On the next draw, the line layout is rebuilt with StaticLayout, words are
 * trimmed until the text plus "..." fits maxLines, and the shortened text is set. Listeners hear
 * only when the ellipsized state flips.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link android.widget.TextView} with functionality of handling
 * ellipsized text lines in specified view width.
 */
public class EllipsizedTextView extends AppCompatTextView {

    public interface EllipsizeListener {
        void onEllipsizeChanged(boolean ellipsized);
    }

    private String fullText;
    private boolean ellipsized;
    /**
     * Set when the text or maxLines changes, and cleared once applyEllipsis has run in onDraw.
     */
    private boolean needsEllipsis;
    /**
     * True only while applyEllipsis sets the shortened text, so onTextChanged does not overwrite
     * fullText with it.
     */
    private boolean ignoreTextChange;
    /**
     * -1 means no limit; the attribute constructor maps a super value of Integer.MAX_VALUE to it.
     */
    private int maxLines = -1;
    private float lineSpacingExtra = 0;
    private float lineSpacingMultiplier = 1.0f;
    private final List<EllipsizeListener> listeners = new ArrayList<>();

    public EllipsizedTextView(Context context) {
        super(context);
    }

    public EllipsizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final int superMaxLines = super.getMaxLines();
        maxLines = superMaxLines == Integer.MAX_VALUE ? -1 : superMaxLines;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // ignore this - we only support END
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        this.lineSpacingExtra = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        needsEllipsis = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!ignoreTextChange) {
            fullText = text.toString();
            needsEllipsis = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needsEllipsis) {
            // The built-in ellipsis is turned off through super, because this class's setEllipsize
            // ignores every call.
            super.setEllipsize(null); // disable the built-in ellipsizing
            applyEllipsis();
        }

        super.onDraw(canvas);
    }

    /**
     * Wraps text at the view width minus horizontal padding, using the stored spacing, so results
     * follow the laid-out size.
     */
    private Layout buildLayout(String text) {
        return new StaticLayout(
                text /* source text */,
                getPaint() /* paint*/,
                getWidth() - getPaddingLeft() - getPaddingRight() /* content width */,
                Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier,
                lineSpacingExtra,
                false);
    }

    private void applyEllipsis() {
        final int maxLines = getMaxLines();
        String text = fullText;
        boolean ellipsized = false;

        if (maxLines != -1) {
            Layout layout = buildLayout(text);

            if (layout.getLineCount() > maxLines) {
                ellipsized = true;

                // cut the text at the end of the last allowed line
                int start = layout.getLineEnd(maxLines - 1);
                // trim drops whitespace left at the line break before the loop checks the fit.
                text = fullText.substring(0, start).trim();

                // drop trailing words until the text with "..." fits into the allowed lines
                while (buildLayout(text + "...").getLineCount() > maxLines) {
                    // Example with maxLines 2: if "one two three..." needs 3 lines, "three" is
                    // dropped and "one two..." is tried next. Text with no space left ends the
                    // loop even if it still overflows.
                    int lastSpace = text.lastIndexOf(' ');

                    if (lastSpace == -1) {
                        break;
                    }

                    text = text.substring(0, lastSpace);
                }

                // add ellipsis characters
                text = text + "...";
            }
        }

        // Skipping an unchanged text avoids a setText that would trigger another layout and draw.
        if (!text.equals(getText().toString())) {
            // only update the text when it has changed
            ignoreTextChange = true;
            try {
                setText(text);
            } finally {
                // The finally block clears the flag even if setText throws, so later external
                // changes still reach fullText.
                ignoreTextChange = false;
            }
        }

        needsEllipsis = false;

        if (ellipsized != this.ellipsized) {
            this.ellipsized = ellipsized;
            for (EllipsizeListener listener : listeners) {
                listener.onEllipsizeChanged(ellipsized);
            }
        }
    }

}
