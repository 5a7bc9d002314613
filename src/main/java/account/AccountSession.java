package account;

import android.net.Uri;
import android.text.TextUtils;

import java.util.UUID;

import metrics.ReferralCode;
import prefs.PrefsStore;

/**
 * The app's link session: opened while the app is in front, it keeps the invite code that a link
 * brought (until it is used or the session expires) and the name that the user is known by.
 */
public class AccountSession {
    public static final int CLOSED = 0;
    public static final int OPEN = 1;
    public static final int PAUSED = 2;

    private static final String INVITE_CODE = "SessionInviteCode";
    private static final String INVITE_PENDING = "SessionInvitePending";
    private static final String SESSION_NAME = "SessionName";
    // Query parameters of an invite link that carry the code.
    private static final String[] CODE_PARAMS = {"referral_code", "invite_code", "code"};

    private int status = CLOSED;
    private String sessionToken;

    public String getActiveSession() {
        return status == OPEN ? sessionToken : null;
    }

    public int getStatus() {
        return status;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public boolean isOpen() {
        return status == OPEN;
    }

    public boolean isClosed() {
        return status == CLOSED;
    }

    public boolean isPending() {
        return status == PAUSED;
    }

    public boolean isReady() {
        return status != CLOSED && sessionToken != null;
    }

    // A session that has been started and not ended.
    public boolean isValid() {
        return sessionToken != null;
    }

    public void onStart() {
        if (sessionToken == null) {
            sessionToken = UUID.randomUUID().toString();
        }
        status = OPEN;
    }

    public void onResume() {
        onStart();
    }

    public void onAppResume() {
        onStart();
    }

    public void onPause() {
        if (status == OPEN) {
            status = PAUSED;
        }
    }

    public void onAppPause() {
        onPause();
    }

    public void onStop() {
        status = CLOSED;
    }

    public void onEnd() {
        status = CLOSED;
        sessionToken = null;
    }

    // The invite code has been turned down: it is dropped with the session.
    public void onExpired() {
        clearInvite();
        onEnd();
    }

    public void logout() {
        PrefsStore.remove(SESSION_NAME);
        clearInvite();
        onEnd();
    }

    /**
     * Takes the invite code of a link; a link without one leaves the kept code as it is.
     */
    public void handleUri(Uri uri) {
        if (uri == null) {
            return;
        }
        onStart();
        for (String param : CODE_PARAMS) {
            String code = uri.getQueryParameter(param);
            if (!TextUtils.isEmpty(code)) {
                PrefsStore.putString(INVITE_CODE, code.trim());
                PrefsStore.putBoolean(INVITE_PENDING, true);
                return;
            }
        }
    }

    public ReferralCode getProfile() {
        String code = PrefsStore.getString(INVITE_CODE);
        return TextUtils.isEmpty(code) ? null : new ReferralCode(code, PrefsStore.getBoolean(INVITE_PENDING, false));
    }

    // The code stays known but is no longer waiting to be used.
    public void markInviteUsed() {
        PrefsStore.putBoolean(INVITE_PENDING, false);
    }

    public void clearInvite() {
        PrefsStore.remove(INVITE_CODE);
        PrefsStore.remove(INVITE_PENDING);
    }

    public String getSessionName() {
        return PrefsStore.getString(SESSION_NAME);
    }

    public void setSessionName(String name) {
        PrefsStore.putString(SESSION_NAME, name);
    }

    public String getUserId() {
        return AccountStorage.getClientId();
    }

    public String getUserName() {
        String name = getSessionName();
        return TextUtils.isEmpty(name) ? AccountStorage.getName() : name;
    }
}
