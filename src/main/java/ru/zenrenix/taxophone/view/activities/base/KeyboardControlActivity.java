/*
 * Shows or hides the soft keyboard for a given view through InputMethodManager, and does nothing
 * when that service is unavailable.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardControlActivity extends StatusActivity {

    protected void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the view's window token, so any view in the same window can close the keyboard.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    protected void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(v, 0);
        }
    }
}
