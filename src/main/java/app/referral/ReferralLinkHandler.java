/*
 * Reads deep-link intents and stores what they carry for later use, then reports whether a
 * referral link can be applied. handleIntent dispatches on the "t" query parameter to one of three
 * handlers, which write into SessionHolder, CredentialsHolder or ReferralPrefs. checkReferralState
 * and markReferralUsed later consume the referral code and service key saved by an "r" link, and
 * buildReferralMessage builds the text shown for a link issued for another service.
 */
package app.referral;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.address2.AddressBeforeCreating;

import app.events.VirtualServiceManager;

import app.referral2.ClientDataUtils;
import app.referral2.ReferralPrefs;

import auth.AuthManager;

import city.City;

import promocode.CredentialsHolder;
import promocode.SessionHolder;

import java.util.List;

import ru.zenrenix.taxophone.R;

public class ReferralLinkHandler {

    /**
     * Used by checkReferralState to reject links issued for a service other than the selected one.
     */
    private boolean isSameVtm() {
        return ReferralPrefs.getLinkVtmFromIntent().equals(
                VirtualServiceManager.getInstance().getSelectedServiceName()
        );
    }

    private void handleMapLink(Uri intentUri) {
        {
            // Each block reads its own query parameters, and a parameter missing from the link is
            // passed on as null.
            String token = intentUri.getQueryParameter("pid");
            SessionHolder.getInstance().setToken(token);
        }

        {
            String phone = intentUri.getQueryParameter("pic");
            SessionHolder.getInstance().setPhone(phone);
            AddressBeforeCreating fromAddress = new AddressBeforeCreating();

            fromAddress.setTitle(intentUri.getQueryParameter("from_str"));

            // Coordinates arrive as "lat,lon": "1.5,2.5" sets latitude 1.5 and longitude 2.5,
            // while any other shape or a non-numeric part leaves both unset and keeps a title-only
            // address.
            String fromCoord = intentUri.getQueryParameter("from_coord");
            if (fromCoord != null) {
                final String[] splitCoord = fromCoord.split(",");
                if (splitCoord.length == 2) {
                    try {
                        Double latitude = Double.valueOf(splitCoord[0]);
                        Double longitude = Double.valueOf(splitCoord[1]);
                        fromAddress.setLatitude(latitude);
                        fromAddress.setLongitude(longitude);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            fromAddress.setObtainedFrom("map");
            SessionHolder.getInstance().setPrimary(fromAddress);

            AddressBeforeCreating toAddress = new AddressBeforeCreating();

            toAddress.setTitle(intentUri.getQueryParameter("to_str"));
            String toCoord = intentUri.getQueryParameter("to_coord");

            if (toCoord != null) {
                final String[] splitCoord = toCoord.split(",");
                if (splitCoord.length == 2) {
                    try {
                        Double latitude = Double.valueOf(splitCoord[0]);
                        Double longitude = Double.valueOf(splitCoord[1]);
                        toAddress.setLatitude(latitude);
                        toAddress.setLongitude(longitude);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            toAddress.setObtainedFrom("map");
            SessionHolder.getInstance().setSecondary(toAddress);
        }

        {
            String cabType = intentUri.getQueryParameter("gid");
            if (cabType != null) {
                try {
                    // "gid" must be an integer string; an unparsable value is ignored, and the
                    // setter is not called.
                    SessionHolder.getInstance().setLimit(Integer.valueOf(cabType));
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    private void handleDriverLink(Uri intentUri) {
        String alias = intentUri.getQueryParameter("pid");
        CredentialsHolder.getInstance().setLogin(alias);

        String password = intentUri.getQueryParameter("pic");
        CredentialsHolder.getInstance().setPassword(password);
    }

    private void handleRefLink(Uri intentUri) {
        ReferralPrefs.setLinkCodeFromIntent(intentUri.getQueryParameter("rc"));
        ReferralPrefs.setLinkVtmFromIntent(intentUri.getQueryParameter("vk"));
    }

    /**
     * Fills the wrong-service text with the title of the service named in the link, then appends
     * that service's cities joined by ", " when it has any.
     */
    public String buildReferralMessage(Context context) {
        String vtmName = ReferralPrefs.getLinkVtmFromIntent();
        String vtmTitle = VirtualServiceManager.getInstance().getServiceTitleById(vtmName);
        String message = String.format(
                context.getString(R.string.provider_referral_wrong_vtm),
                vtmTitle
        );
        List<City> cities = VirtualServiceManager.getInstance().getAddressesForService(vtmName);
        if (cities != null && !cities.isEmpty()) {
            String add = String.format(
                    context.getString(R.string.provider_referral_wrong_vtm_append),
                    TextUtils.join(", ", cities)
            );
            message += add;
        }
        return message;
    }

    public void handleIntent(Intent intent) {
        Uri intentUri = intent.getData();
        if (intentUri != null) {
            String type = intentUri.getQueryParameter("t");
            // A link with no "t" parameter, or an empty one, is ignored entirely; any non-empty
            // value other than "p" and "r" is treated as a map link, and the value is saved as the
            // link type.
            if (TextUtils.isEmpty(type)) {
                return;
            }
            switch (type) {
                case "p":
                    handleDriverLink(intentUri);
                    break;
                case "r":
                    handleRefLink(intentUri);
                    // This is the only place in this class that sets the flag checkReferralState
                    // tests first.
                    ReferralPrefs.setAppOpenedFromLink(true);
                    break;
                default:
                    handleMapLink(intentUri);
                    ReferralPrefs.setLinkType(type);
                    break;
            }
        }
    }

    public void markReferralUsed() {
        String linkPromoCode = ReferralPrefs.getLinkCodeFromIntent();
        // Moves the link's code into the invite promo code only for a client that isn't active
        // yet, then forgets the link; otherwise the stored link is left as it is.
        if (!TextUtils.isEmpty(linkPromoCode)
                && !ClientDataUtils.isClientActive() ) {
            ReferralPrefs.setInvitePromoCode(linkPromoCode);
            ReferralPrefs.clearLinkFromIntent();
        }
    }

    public String checkReferralState() {
        // Order matters: a service mismatch or an already active client discards the link, but a
        // missing access token keeps it, so a later call can still succeed once a token exists.
        if (!ReferralPrefs.isAppOpenedFromLink()) {
            return "REF_NOT_OPENED_FROM_LINK";
        }
        if (!isSameVtm()) {
            ReferralPrefs.clearLinkFromIntent();
            return "REF_WRONG_VTM";
        }
        if (!AuthManager.getInstance().hasAccessToken()) {
            return "REF_NOT_AUTH";
        }
        if (ClientDataUtils.isClientActive()) {
            ReferralPrefs.clearLinkFromIntent();
            return "REF_ALREADY_USED";
        }
        markReferralUsed();
        return "REF_OKAY";
    }

}
