package actions;

import android.content.pm.PackageManager;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Whether the device can place a phone call (the call buttons of the dialogs are offered only then).
 */
public final class CallAvailability {

    private CallAvailability() {
    }

    public static boolean isAvailable() {
        PackageManager manager = TaxophoneApplication.instance().getPackageManager();
        return manager != null && manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
