/*
 * Reads the crew list and map display options from the build's config resources through the
 * application instance. Each getter reads its resource again on every call and caches nothing, so
 * the values follow whatever resources the application currently resolves.
 */
package app.settings;

import android.content.res.Resources;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * How the crew list and the crews on the map are shown in this build (config resources).
 */
public final class AppSettings {

    /**
     * Only static access is offered; no instances are made.
     */
    private AppSettings() {
    }

    /**
     * Every getter goes through this, so they all read the same application resources.
     */
    private static Resources res() {
        return TaxophoneApplication.instance().getResources();
    }

    /** Track window and polling period of the crew positions, in milliseconds. */
    public static long getTimestamp() {
        // The resource is an int that is widened to long here, so the value can never exceed the
        // int range.
        return res().getInteger(R.integer.crew_list_track_window_ms);
    }

    public static boolean isDemoMode() {
        return res().getBoolean(R.bool.crew_list_demo_mode);
    }

    /** 1: only crews of the selected crew type are listed; 0: all crews. */
    public static int getCrewMode() {
        // Values other than 1 and 0 are returned as they are, since no range check is made here.
        return res().getInteger(R.integer.crew_list_crew_mode);
    }

    /** Radius of the crew search, in kilometres. */
    public static double getDistanceScale() {
        // The kilometres are stored as an integer resource, so the result is always a whole number
        // such as 5.0.
        return res().getInteger(R.integer.crew_list_distance_km);
    }

    public static int getMode() {
        return res().getInteger(R.integer.crew_list_mode);
    }

    /** Most crews listed at once. */
    public static int getCount() {
        // The count is returned as stored; this class does not check that it is positive.
        return res().getInteger(R.integer.crew_list_count);
    }

    public static boolean isCrewsShown() {
        return res().getBoolean(R.bool.crew_list_crews_shown);
    }

    public static boolean isCrewPhotosShown() {
        return res().getBoolean(R.bool.crew_list_photos_shown);
    }

    public static boolean isCrewRatingShown() {
        return res().getBoolean(R.bool.crew_list_rating_shown);
    }

    public static boolean isCrewCarShown() {
        return res().getBoolean(R.bool.crew_list_car_shown);
    }

    public static boolean isCrewDistanceShown() {
        return res().getBoolean(R.bool.crew_list_distance_shown);
    }

    public static boolean isCrewTimeShown() {
        return res().getBoolean(R.bool.crew_list_time_shown);
    }

    public static boolean isBusyCrewsShown() {
        return res().getBoolean(R.bool.crew_list_busy_shown);
    }

    public static boolean isCrewTypeFilterOn() {
        return res().getBoolean(R.bool.crew_list_type_filter);
    }

    public static boolean isCrewSortOn() {
        return res().getBoolean(R.bool.crew_list_sort);
    }

    public static boolean isFavoritesEnabled() {
        return res().getBoolean(R.bool.crew_list_favorites);
    }

    public static boolean isBlackListEnabled() {
        return res().getBoolean(R.bool.crew_list_black_list);
    }

    public static boolean isCollapsedByDefault() {
        return res().getBoolean(R.bool.crew_list_collapsed);
    }

    public static boolean isCrewSelectionEnabled() {
        return res().getBoolean(R.bool.crew_list_selection);
    }

    public static boolean isCrewsRequestEnabled() {
        return res().getBoolean(R.bool.crew_list_request);
    }

    public static boolean isListEnabled() {
        return res().getBoolean(R.bool.crew_list_enabled);
    }
}
