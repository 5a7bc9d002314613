/*
 * Static switches from stored preferences; logging is also forced on when the bundled boolean
 * resource is true, while the second flag reads its preference alone.
 */
package logging;

import prefs.PrefsStore;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class LoggingFlags {
  public static boolean isLoggingEnabled() {
    return PrefsStore.getBoolean("IsLoggingEnabled",false) || TaxophoneApplication.instance().getResources().getBoolean(R.bool.is_option_active);
  }

  public static boolean isSigEnabled() {
    return PrefsStore.getBoolean("sig", false);
  }
}
