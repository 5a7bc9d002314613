package app.fragment;

import android.view.View;

public class OverScrollFragment extends ScrollFragment {
    /**
     * Allows over-scroll above API level 30 and turns it off otherwise
     */
    protected void applyOverScrollMode(View v) {
        // Over-scroll is on only above API level 30.
        v.setOverScrollMode( android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R
                        ? View.OVER_SCROLL_ALWAYS
                        : View.OVER_SCROLL_NEVER );
    }
}
