/*
 * Turns the referral status that the promo manager returns from getDeepLinkUrl into a decision,
 * showing an alert dialog when a warning is due. The need-auth warning gets a second button that
 * opens the auth screen. Separately, clearPendingData moves addresses held in the promo session
 * into the order manager and selects a crew by the stored limit.
 */
package ru.zenrenix.taxophone.view.activities.base;

import androidx.appcompat.app.AppCompatActivity;

import app.address2.AddressBeforeCreating;
import app.crew.CrewManager;
import order.OrderManager;
import app.promo.PromoManager;
import promocode.SessionHolder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;

import ui.dialog.AppDialogFragment;

public class PromotionActivity extends AppCompatActivity {
    /**
     * @return {@code true} if the referral status needs no warning.
     */
    protected boolean handleReferralStatus() {
        // Returns false with no dialog for REF_NOT_OPENED_FROM_LINK, false after a dialog for the
        // three warning statuses, and true for any other value; for example REF_ALREADY_USED
        // formats its message with the saved token, shows it and returns false.
        String status = PromoManager.getInstance().getDeepLinkUrl();
        String message = null;

        switch (status) {
            case "REF_NOT_OPENED_FROM_LINK":
                return false;
            case "REF_WRONG_VTM":
                // For this status the dialog text is whatever getAppId returns, not a string
                // resource.
                message = PromoManager.getInstance().getAppId(this);
                break;
            case "REF_NOT_AUTH":
                message = getString(R.string.activity_referral_link_warning_need_auth);
                break;
            case "REF_ALREADY_USED":
                message = getString(R.string.activity_referral_link_warning_already_used, PromoManager.getInstance().getSavedToken());
                break;
            default:
                // REF_OKAY and unknown statuses need no warning
                return true;
        }
        showReferralWarning(message);
        return false;
    }

    /**
     * Show warning about invalid referral link.
     *
     * @param message Warning message.
     */
    protected void showReferralWarning(String message) {
        AppDialogFragment.Builder dialogBuilder = new AppDialogFragment.Builder(this);
        dialogBuilder.setTitleRes(android.R.string.dialog_alert_title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setFirstButton(R.string.app_ok, null);
        // The extra button is chosen by comparing the message text with the need-auth string, so
        // it appears for REF_NOT_AUTH and for any other message with identical text.
        if (message.equals(getString(R.string.activity_referral_link_warning_need_auth))) {
            dialogBuilder.setSecondButton(R.string.activity_referral_link_warning_need_auth_btn, () -> openAuthActivity());
        }
        dialogBuilder.setCancelable(true);
        dialogBuilder.show(null);
    }

    private void openAuthActivity() {
        AuthActivity.start(this);
    }

    /**
     * The primary address becomes both the destination stop and the dropoff point, and the
     * secondary one becomes stop index 1; each is cleared from the session only after it is
     * applied, so an address without a location stays stored.
     */
    protected void clearPendingData() {
        SessionHolder settings = PromoManager.getInstance().getPromoSettings();
        AddressBeforeCreating primary = settings.getPrimary();
        if (primary != null && primary.hasLocation()) {
            OrderManager.getInstance().setDestinationStop(primary);
            OrderManager.getInstance().setDropoffPoint(primary);
            settings.setPrimary(null);
        }
        AddressBeforeCreating secondary = settings.getSecondary();
        if (secondary != null && secondary.hasLocation()) {
            OrderManager.getInstance().setStop(1, secondary);
            settings.setSecondary(null);
        }
        long crewId = settings.getLimit();
        // Crew selection runs on every call, and the long limit is narrowed to int, so values
        // above Integer.MAX_VALUE wrap.
        CrewManager.getInstance().selectCrewById((int) crewId);
    }

}
