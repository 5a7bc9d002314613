/*
 * Frame layout base that gives subclasses helpers to show, hide, toggle and check the soft
 * keyboard through the system InputMethodManager.
 */
package ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class KeyboardFrameLayout extends FrameLayout {
    public KeyboardFrameLayout(Context context) {
        super(context);
    }

    public KeyboardFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void toggleKeyboard() {
        if (getContext() != null) {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.toggleSoftInput(2, 2);
            }
        }
    }

    /**
     * Unlike the other helpers, this one does not check getContext. The view must be attached,
     * because a detached view has no window token and the hide request does nothing.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Whether the soft keyboard is open over the window this view is attached to; false while
     * detached.
     */
    protected boolean isKeyboardShown() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
        return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
    }

    /**
     * Requests the keyboard for this view with no flags; the request only takes effect for the
     * view that has input focus.
     */
    protected void showKeyboard(View view) {
        if (getContext() != null) {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.showSoftInput(view, 0);
            }
        }
    }
}
