/*
 * Reads the language of the system-wide configuration, unaffected by locale changes applied to app
 * contexts.
 */
package app.locale;

import android.content.res.Resources;

public class DeviceLocale {
    public static String getDeviceLanguage() {
        return Resources.getSystem()
                .getConfiguration()
                .locale
                .getLanguage();
    }
}
