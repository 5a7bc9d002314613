/*
 * Shows text cut to its first fifteen characters plus "...", so a twenty-character string displays
 * as eighteen characters.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ConstrainedTextView extends AppCompatTextView {

    public ConstrainedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLimitedText(String text) {
        // Exactly fifteen characters pass unchanged, and a null string throws here.
        if (text.length() > 15) {
            text = String.format("%1$s...", text.substring(0, 15));
        }
        setText(text);
    }

}
