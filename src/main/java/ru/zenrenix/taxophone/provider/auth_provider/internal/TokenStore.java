package ru.zenrenix.taxophone.provider.auth_provider.internal;

import android.text.TextUtils;

import io.reactivex.Single;
import prefs.PrefsStore;
import storage.PushStorage;

/**
 * Whether the server's session knows this device's platform (push) token: it is sent with
 * requestSession once after it changes.
 */
public class TokenStore {
    private static final String SYNCED_TOKEN = "SessionSyncedToken";
    private static final String SYNC_TIME = "SessionSyncTime";

    /** The token is already known to the session: nothing to send. */
    public static class ReadyException extends Exception {
        public ReadyException() {
            super("The platform token is already known to the session");
        }
    }

    public String getToken() {
        return PushStorage.getPushToken();
    }

    private boolean isReady() {
        String token = getToken();
        return !TextUtils.isEmpty(token) && token.equals(PrefsStore.getString(SYNCED_TOKEN));
    }

    public Single<Boolean> checkReady() {
        return Single.fromCallable(this::isReady);
    }

    public boolean hasSyncPending() {
        return !TextUtils.isEmpty(getToken()) && !isReady();
    }

    public void onAuthSuccess() {
        PrefsStore.putString(SYNCED_TOKEN, getToken());
        PrefsStore.putLong(SYNC_TIME, System.currentTimeMillis());
    }

    // null until the token was first sent.
    public Long getLastSyncTime() {
        return PrefsStore.contains(SYNC_TIME) ? PrefsStore.getLong(SYNC_TIME) : null;
    }
}
