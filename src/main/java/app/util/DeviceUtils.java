/*
 * Static queries on device state: the layout direction from the application's resource
 * configuration, whether the default locale groups digits, and whether the ringer is silenced.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.view.View;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class DeviceUtils {

    public static boolean isLtr() {
        Resources r = TaxophoneApplication.instance().getResources();
        return r.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
    }

    public static boolean isRtl() {
        Resources r = TaxophoneApplication.instance().getResources();
        return r.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    // The device's locale writes numbers without digit grouping.
    public static boolean isPlainNumberFormat() {
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
        // A DecimalFormat whose grouping size is 0 also counts as plain, even when its grouping
        // flag is set.
        return !format.isGroupingUsed() || (format instanceof DecimalFormat && ((DecimalFormat) format).getGroupingSize() == 0);
    }

    public static boolean isSilentMode() {
        AudioManager am = (AudioManager) TaxophoneApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Only the silent ringer mode matches, so vibrate mode gives false.
        return am.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

}
