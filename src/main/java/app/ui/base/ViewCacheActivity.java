/*
 * Shows a payment-failure dialog when connectivity drops and hides it when it returns, listening
 * only while the activity is resumed.
 */
package app.ui.base;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.zenrenix.taxophone.view.activities.base.ConnectivityActivity;

public abstract class ViewCacheActivity extends ConnectivityActivity {

    public Map<Integer, View> views = new LinkedHashMap<>();

    @Override
    protected void onConnectionLost() {
        // Rechecks isOnline so the dialog appears only if the connection is still down.
        if (!isOnline()) {
            showPaymentFailureDialog();
        }
    }

    @Override
    protected void onConnectionRestored() {
        if (isOnline()) {
            dismissPaymentFailureDialog();
        }
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause stops callbacks while paused.
        unregisterConnectivityListener();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerConnectivityListener();
    }
}
