package settings;

import android.content.res.Resources;

import order_details.LastOrderInfo;
import prefs.PrefsStore;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * How this build of the app shows the order screens (config resources), and the last order the
 * client created.
 */
public class AppSettings {
    private static final String LAST_ORDER_ID = "AppSettingsLastOrderId";
    private static AppSettings instance;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private boolean setting(int id) {
        Resources resources = TaxophoneApplication.instance().getResources();
        return resources.getBoolean(id);
    }

    // The crew search screen without crew hints and photos.
    public boolean isCompactMode() {
        return setting(R.bool.app_compact_mode);
    }

    public boolean isSimpleMode() {
        return setting(R.bool.app_simple_mode);
    }

    // Some services of the company are unavailable; the about screen says so.
    public boolean isLimitedMode() {
        return setting(R.bool.app_limited_mode);
    }

    public boolean isCrewChoiceHidden() {
        return setting(R.bool.app_crew_choice_hidden);
    }

    public boolean isCrewSelectionEnabled() {
        return setting(R.bool.order_crew_selection_enabled);
    }

    // The client may pick a crew by hand instead of the automatic search.
    public boolean isManualChoiceAllowed() {
        return setting(R.bool.app_manual_choice_allowed);
    }

    public boolean isAuctionEnabled() {
        return setting(R.bool.app_auction_enabled);
    }

    // A tap on an address marker opens the address actions.
    public boolean isMarkerActionEnabled() {
        return setting(R.bool.app_marker_action_enabled);
    }

    public boolean isPaymentSubtitleHidden() {
        return setting(R.bool.app_payment_subtitle_hidden);
    }

    public boolean isCommentEnabled() {
        return setting(R.bool.app_comment_enabled);
    }

    // The map opens where it was left instead of at the current location.
    public boolean isRestoreLastPosition() {
        return setting(R.bool.app_restore_last_position);
    }

    // A null info forgets the last order.
    public void setLastOrderInfo(LastOrderInfo info) {
        if (info == null) {
            PrefsStore.remove(LAST_ORDER_ID);
        } else {
            PrefsStore.putLong(LAST_ORDER_ID, info.getId());
        }
    }
}
