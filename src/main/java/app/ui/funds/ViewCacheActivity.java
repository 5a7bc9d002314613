/*
 * Base activity that keeps a per-instance view map keyed by integers in insertion order, and
 * closes on back press.
 */
package app.ui.funds;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.zenrenix.taxophone.view.activities.GooglePayBaseActivity;

public abstract class ViewCacheActivity extends GooglePayBaseActivity {

    public Map<Integer, View> viewCache = new LinkedHashMap();

    @Override
    public void onBackPressed() {
        finish();
    }
}
