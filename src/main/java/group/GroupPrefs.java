/*
 * Keeps the user's last program key and selected city in PrefsStore, with a SelectionCache that
 * mirrors the last written values so setters can skip writes when nothing changed. It also holds a
 * restart flag, counts started and resumed screens to decide when a choice may be offered, and
 * reads the analytics and demo-mode keys from group info and feature settings.
 */
package group;

import android.text.TextUtils;

import app.cache.AddressCache;
import app.events.VirtualServiceManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import settings.FeatureSettings;

import prefs.PrefsStore;

import city.City;
import company.Company;
import group.models.SelectionCache;

public class GroupPrefs {
    /**
     * Starts empty, so the first set after launch always writes; the clear methods also reset it
     * so the next set writes again.
     */
    private static final SelectionCache selectionCache = new SelectionCache();
    
    public static String getLastProgramKey() {
        return PrefsStore.getString("LastProgramKey");
    }
    
    public static boolean needToRestart() {
        return PrefsStore.getBoolean("need_to_restart", false);
    }
    
    public static String getSelectedCity() {
        return PrefsStore.getString("selectedCity");
    }
    
    public static boolean isCompanyChoosingRequired() {
        return AddressCache.getInstance().hasKey("company_choosing_is_required");
    }
    
    public static void clearNeedToRestart() {
        PrefsStore.removeFlag("need_to_restart");
    }
    
    public static void clearLastProgramKey() {
        PrefsStore.removeValue("LastProgramKey");
        selectionCache.setProgramKey(null);
    }
    
    public static void clearSelectedCity() {
        PrefsStore.removeValue("selectedCity");
        selectionCache.setCity(null);
    }
    
    public static void markNeedToRestart() {
        PrefsStore.putBoolean("need_to_restart", true);
    }
    
    public static void setSelectedCity(City city) {
        // A null city or name clears both the stored value and the cache; a name equal to the
        // cached one skips the write.
        if (city == null || city.getName() == null) {
            PrefsStore.setString("selectedCity", null);
            selectionCache.setCity(null);
        } else {
            String cityName = city.getName();
            if (!cityName.equals(selectionCache.getCity())) {
                PrefsStore.setString("selectedCity", cityName);
                selectionCache.setCity(cityName);
            }
        }
    }
    
    public static void saveSelectedCity(City city) {
        // Unlike setSelectedCity this ignores null and writes through saveString even when the
        // name matches the cache.
        if (city != null && city.getName() != null) {
            PrefsStore.saveString("selectedCity", city.getName());
            selectionCache.setCity(city.getName());
        }
    }
    
    public static void setLastProgram(Company program) {
        if (program == null || program.getKey() == null) {
            PrefsStore.setString("LastProgramKey", null);
            selectionCache.setProgramKey(null);
        } else {
            String key = program.getKey();
            if (!key.equals(selectionCache.getProgramKey())) {
                PrefsStore.setString("LastProgramKey", key);
                selectionCache.setProgramKey(key);
            }
        }
    }
    
    public static void saveLastProgram(Company program) {
        // Same rules as setLastProgram, but writes through saveString instead of setString.
        if (program == null || program.getKey() == null) {
            PrefsStore.saveString("LastProgramKey", null);
            selectionCache.setProgramKey(null);
        } else {
            String key = program.getKey();
            if (!key.equals(selectionCache.getProgramKey())) {
                PrefsStore.saveString("LastProgramKey", key);
                selectionCache.setProgramKey(key);
            }
        }
    }

    /**
     * Counts screens between onStart and onStop; onStop floors it at 0, so start, start, stop
     * leaves 1 and an extra stop cannot go negative.
     */
    private static int startedScreens;
    private static boolean resumed;

    public static void onStart() {
        startedScreens++;
    }

    public static void onStop() {
        startedScreens = Math.max(0, startedScreens - 1);
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    // A choice can be offered while a screen of the app is in front.
    public static boolean isChoiceEnabled() {
        return resumed && startedScreens > 0;
    }

    // The group's analytics key, when the group uses that analytics.
    public static String getTrackingKey() {
        VtmGroupInfo groupInfo = VirtualServiceManager.getInstance().getGroupInfo();
        // Missing group info or options give null, and so does a group that has the analytics
        // switched off.
        VtmGroupInfo.Options options = groupInfo != null ? groupInfo.getOptions() : null;
        return options != null && options.isUseYandexMetric() ? options.getYandexMetricApiKey() : null;
    }

    public static boolean isTrackingEnabled() {
        return !TextUtils.isEmpty(getTrackingKey());
    }

    // The company key that the demo mode runs with.
    public static String getFeatureKey() {
        // Null when the feature is disabled; otherwise the stored last program key.
        return FeatureSettings.getInstance().isEnabled() ? getLastProgramKey() : null;
    }
}
