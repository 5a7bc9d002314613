/*
 * Central access point for the client's sign-in state. It wraps an auth network client, a token
 * store, mask and encryption helpers, an analytics-backed account session, and the static
 * AccountConfig and AccountStorage. Sign-in, registration, token checks and logout are RxJava
 * Singles whose steps turn the server's integer result code into true or into an IOException with
 * a localized message. On success they set the in-memory authorized flag, and the first argument
 * of each auth request goes through encryptValue before it reaches the client. A BehaviorSubject,
 * completer, is completed once the auth state check passes, so other code can wait on it.
 */
package auth;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import account.AccountConfig;
import account.AccountSession;
import account.AccountStorage;

import app.analytics.Analytics;
import app.order.payment.PaymentManager;
import clientinfo.ClientInfoRepository;

import com.google.firebase.auth.FirebaseAuth;

import app.rx.schedulers.DebugLogger;

import metrics.ReferralCode;

import push2.PushNotificationHandler;

import java.io.IOException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthClient;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthMaskConstants;
import ru.zenrenix.taxophone.provider.auth_provider.internal.TokenStore;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

public class AuthManager {
    /**
     * Built by getInstance with double-checked locking; resetInstance drops it, so the next
     * getInstance builds a new manager that reads the stored state again.
     */
    private static AuthManager instance;

    /**
     * Holds the subscriptions started by refreshOrderCost; releaseTimer disposes them all.
     */
    private final CompositeDisposable timer = new CompositeDisposable();
    /**
     * Completed by completeIfTrue and ensureCompleter. Once completed it cannot emit again, so
     * resetCompleter swaps in a fresh subject, while code that fetched the old one through
     * getCompleter or getSessionUpdates keeps the completed one.
     */
    private BehaviorSubject<Boolean> completer = BehaviorSubject.create();
    private final AuthClient authProvider;
    private final TokenStore tokenStore;
    private final AuthMaskConstants preferences;
    private final FirebaseAuth firebaseAuth;
    private final AccountSession session;

    /**
     * In-memory sign-in flag, set true by signIn and register, false by clearSession, and either
     * way by setAuthorized; isLoggedIn also requires a stored token.
     */
    private boolean authorized;
    /**
     * Only ever set, by markFinished; it goes back to false only when a new instance is built.
     */
    private boolean finished;

    private AuthManager() {
        authProvider = new AuthClient();
        tokenStore = new TokenStore();
        preferences = new AuthMaskConstants();
        // FirebaseAuth.getInstance needs the default Firebase app to be initialized before this
        // manager is first created.
        firebaseAuth = FirebaseAuth.getInstance();
        session = new AccountSession();
        // A token kept from an earlier run signs the client in until the server refuses it.
        authorized = hasAccessToken() && !AccountConfig.isExpired();
    }

    /**
     * Records the code in the client and reports whether it is 0; a null code throws on unboxing.
     */
    private Boolean isSuccessCode(Integer it) throws Exception {
        authProvider.setLastCode(it);
        return it == 0;
    }

    private int getStoredVersion() {
        return AccountConfig.getVersion();
    }

    private void markLoaded(Boolean it) throws Exception {
        authorized = true;
    }

    private Integer requestAuthCode(String s, String s2, String s3, String s4, boolean rememberMe) throws Exception {
        return authProvider.register(encryptValue(s), s2, s3, s4, rememberMe);
    }

    /**
     * A nonzero result code becomes an IOException with its localized message, which fails the
     * Single; 0 passes on as true.
     */
    private Boolean verifyAuthCode(Integer code) throws Exception {
        if (code != 0) {
            throw new IOException(getErrorMessage(code));
        }
        return true;
    }

    private void markAuthorized(Boolean it) throws Exception {
        authorized = true;
    }

    private Integer requestSession(String phone, String platformId) throws Exception {
        return authProvider.requestSession(encryptValue(phone), platformId);
    }

    /**
     * When the token store is already ready, this throws TokenStore.ReadyException inside flatMap,
     * so the Single ends with that error and no request is made; otherwise the session request
     * runs on subscription.
     */
    private SingleSource<Integer> fetchSecondary(String phone, String platformId, Boolean ready) throws Exception {
        if (ready)
            throw new TokenStore.ReadyException();
        return Single.fromCallable(() -> requestSession(phone, platformId));
    }

    /**
     * code.equals(0) compares against a boxed Integer 0. Only a 0 tells the token store of
     * success, but the code is recorded either way.
     */
    private Boolean handleAuthResult(Integer code) throws Exception {
        if (code.equals( 0))
            tokenStore.onAuthSuccess();
        authProvider.setLastCode(code);
        return code.equals( 0);
    }

    /**
     * Code 100 maps to the network error text, 101 to 103 each have their own text, and every
     * other code, for example 7, gets the generic auth error.
     */
    private String getErrorMessage(int code) {
        String message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error);
        switch (code) {
            case 101:
                message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_101);
                break;
            case 102:
                message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_102);
                break;
            case 103:
                message = TaxophoneApplication.instance().getString(R.string.activity_end_auth_error_103);
                break;
            case 100:
                message = TaxophoneApplication.instance().getString(R.string.dialog_network_error_msg);
                break;
        }
        return message;
    }

    /**
     * Only code 100 leads to a new sign-in with the stored phone and code; every other code, 0
     * included, yields false.
     */
    private Single<Boolean> retryOnNetworkError(int code) {
        return code == 100
                ? restoreSession()
                : Single.just(false);
    }

    public static AuthManager getInstance() {
        if (instance == null) {
            synchronized (AuthManager.class) {
                if (instance == null)
                    instance = new AuthManager();
            }
        }
        return instance;
    }

    /**
     * With true, the push state Single supplies the value; with false, true is emitted at once.
     */
    private Single<Boolean> refreshIfNeeded(boolean withToken) {
        return withToken
                ? PushNotificationHandler.getInstance().createStateObservable(true)
                : Single.just(true);
    }

    public boolean isKnownPhone(String phone) {
        return AccountConfig.isKnownPhone(phone);
    }

    public boolean isSessionValid() {
        return session.isValid();
    }

    public boolean isFirstRun() {
        return AccountConfig.isFirstRun();
    }

    public boolean isAuthOptionEnabled() {
        return AccountConfig.isAuthOptionEnabled();
    }

    public boolean isAuthModeEnabled() {
        return AccountConfig.isAuthModeEnabled();
    }

    public void storeVersion() {
        AccountStorage.saveVersion(getStoredVersion());
    }

    public boolean isVersionChanged() {
        return AccountStorage.getSavedVersion() != getStoredVersion();
    }

    /**
     * Completes completer only for true, and passes the condition through.
     */
    private boolean completeIfTrue(boolean condition) {
        if (!condition)
            return false;
        completer.onComplete();
        return true;
    }

    public boolean hasAccessToken() {
        return !TextUtils.isEmpty(getAccessToken());
    }

    private Integer fetchToken(String accessToken) throws Exception {
        return authProvider.checkToken(encryptValue(accessToken));
    }

    /**
     * Signs in again with the stored phone as login and the stored code as password; name and the
     * fourth argument are null and the secure flag is true.
     */
    private Single<Boolean> restoreSession() {
        return signIn(getStoredPhone(), getStoredCode(), null, null, true);
    }

    /**
     * On a successful logout, clears the cache, secret, auth state and profile, then drops the
     * singleton so later getInstance calls build a new manager.
     */
    private Boolean clearAfterLogout(Boolean success) throws Exception {
        if (success) {
            AccountStorage.clearCache();
            AccountStorage.clearSecret();
            AccountStorage.clearAuthState();
            AccountStorage.clearProfile();
            resetInstance();
        }
        return success;
    }

    private Integer signInRequest(String phone, String password, String name, String email, boolean isSecure) throws Exception {
        return authProvider.signIn(encryptValue(phone), password, name, email, isSecure);
    }

    /**
     * Requests registration, fails with the mapped IOException on a nonzero code, and sets the
     * authorized flag when the code is 0.
     */
    public Single<Boolean> register(String phone, String password, String name, String email, boolean isSecure) {
        return Single.fromCallable(() -> requestAuthCode(phone, password, name, email, isSecure))
                .map(this::verifyAuthCode)
                .doOnSuccess(this::markAuthorized);
    }

    public String getAccessToken() {
        return AccountStorage.getAccessToken();
    }

    public BehaviorSubject<Boolean> getCompleter() {
        return completer;
    }

    public String getUserId() {
        return session.getUserId();
    }
    public String getPreference(String key) {
        return preferences.getPreference(key);
    }
    public Long getLastSyncTime() {
        return tokenStore.getLastSyncTime();
    }

    public String getUserName() {
        return session.getUserName();
    }

    public boolean hasSession() {
        return session.getActiveSession() != null;
    }
    /**
     * True only when the intent carries a data Uri and a session is active; the Uri's content is
     * not examined.
     */
    public boolean hasDeepLinkSession(Intent intent) {
        if (intent == null || intent.getData() == null)
            return false;

        return session.getActiveSession() != null;
    }

    public FirebaseAuth getFirebaseAuth() {
        return firebaseAuth;
    }
    public boolean isTaxiOn() {
        return AccountConfig.isTaxiOn();
    }

    /**
     * Session calls that depend on Analytics are skipped when Analytics.getInstance() is null. The
     * matching getters then fall back to fixed answers: false for isSessionOpen, true for
     * isSessionClosed and null for getProfile.
     */
    public void handleUri(Uri deepLinkUri) {
        if (Analytics.getInstance() != null)
            session.handleUri(deepLinkUri);
    }
    public String getSessionToken() {
        return session.getSessionToken();
    }

    public void logoutSession() {
        if (Analytics.getInstance() != null)
            session.logout();
    }

    public ReferralCode getProfile() {
        return (Analytics.getInstance() != null) ? session.getProfile() : null;
    }

    public void clearCache() {
        AccountStorage.clearCache();
    }

    public int getPreferenceInt(String key) {
        return preferences.getPreferenceInt(key, getDeviceId());
    }

    public void onSessionExpired() {
        session.onExpired();
    }

    public String encryptValue(String value) {
        return preferences.encrypt(value);
    }

    public void clearAuthState() {
        AccountStorage.clearAuthState();
    }

    public String getDeviceId() {
        return AccountConfig.getDeviceId();
    }

    public void clearStoredProfile() {
        AccountStorage.clearProfile();
    }

    public String getStoredPhone() {
        return AccountStorage.getPhone();
    }

    public void clearStoredSecret() {
        AccountStorage.clearSecret();
    }

    public String getDecryptedValue() {
        return preferences.decrypt(getDeviceId());
    }

    public void storeName(String userName) {
        if (userName != null && !userName.isEmpty())
            AccountStorage.saveName(userName);
    }

    public String getStoredValue(String key) {
        return preferences.getStoredValue(encryptValue(key));
    }

    public void onAppResume() {
        if (Analytics.getInstance() != null)
            session.onAppResume();
    }

    public String getSessionName() {
        return session.getSessionName();
    }

    public void markFinished() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public void onAppPause() {
        if (Analytics.getInstance() != null)
            session.onAppPause();
    }

    public String getStoredEmail() {
        return AccountStorage.getEmail();
    }
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public String getStoredCode() {
        return AccountStorage.getCode();
    }

    public void setSessionName(String userName) {
        if (Analytics.getInstance() != null && userName != null && !userName.isEmpty())
            session.setSessionName(userName);
    }

    public String getToken() {
        return tokenStore.getToken();
    }

    public boolean isTaxiOffline() {
        return !AccountConfig.isTaxiOnline();
    }
    public void onSessionStop() {
        if (Analytics.getInstance() != null)
            session.onStop();
    }

    public boolean isNotLocked() {
        return !AccountConfig.isLocked();
    }

    public boolean isFlagEnabled() {
        return AccountConfig.isFlagEnabled();
    }

    /**
     * Checks the token store first. The code argument reaches requestSession as its phone and
     * email as its platformId, and a result of 0 gives true after the token store is told of
     * success.
     */
    public Single<Boolean> requestAuthWithRetry(String email, String code) {
        return tokenStore.checkReady()
                .flatMap(ready -> fetchSecondary(code, email, ready))
                .map(this::handleAuthResult);
    }

    public void resetCompleter() {
        completer = BehaviorSubject.create();
    }

    public Single<Boolean> checkAuthState() {
        DebugLogger.getInstance().debugWithTag(AuthManager.class, "LOADING", "I started");
        // The stored phone is read when checkAuthState is called, not when the Single is
        // subscribed.
        String deviceId = AccountStorage.getPhone();
        // Trace: a token-check code of 0, or any code except 100, becomes false;
        // refreshIfNeeded(false) emits true, and completeIfTrue completes completer and returns
        // true. Code 100 signs in again, and if that succeeds the push state Single decides the
        // final value. A failed sign-in ends the chain with its IOException.
        return Single.fromCallable(() -> fetchToken(deviceId))
                .flatMap(this::retryOnNetworkError)
                .flatMap(this::refreshIfNeeded)
                .map(this::completeIfTrue);
    }

    public boolean isSessionActive() {
        return Analytics.getInstance() != null && session.getStatus() == 1;
    }

    public boolean isSessionOpen() {
        if (Analytics.getInstance() != null)
            return session.isOpen();
        return false;
    }

    public boolean isSessionClosed() {
        if (Analytics.getInstance() != null)
            return session.isClosed();
        return true;
    }

    public boolean needsLogin() {
        return !hasAccessToken() && AccountConfig.isLoginRequired();
    }

    public boolean isSessionPending() {
        return session.isPending();
    }

    public boolean isSessionReady() {
        return session.isReady();
    }
    public void onSessionStart() {
        session.onStart();
    }

    public boolean hasSyncPending() {
        return tokenStore.hasSyncPending();
    }

    public void onSessionEnd() {
        session.onEnd();
    }

    public boolean needsRefresh() {
        return !hasAccessToken() && AccountConfig.isRefreshRequired();
    }

    public void onSessionResume() {
        if (Analytics.getInstance() != null)
            session.onResume();
    }

    public boolean isRegistered() {
        return AccountConfig.isRegistered();
    }

    public void onSessionPaused() {
        if (Analytics.getInstance() != null)
            session.onPause();
    }

    public boolean isBlocked() {
        return AccountConfig.isBlocked();
    }

    public void releaseTimer() {
        timer.clear();
    }

    public boolean isNotExpired() {
        return !AccountConfig.isExpired();
    }

    /**
     * Recreates completer only when it is null, then completes it, so waiters are released even if
     * no auth check ran.
     */
    public void ensureCompleter() {
        if (completer == null)
            completer = BehaviorSubject.create();
        completer.onComplete();
    }

    public boolean isBannedPhone(String phone) {
        return AccountConfig.isBannedPhone(phone);
    }

    /**
     * Performs a logout through the client and, when it reports true, clears the stored data and
     * drops the singleton.
     */
    public Single<Boolean> checkSession() throws Exception {
        return Single.fromCallable(authProvider::logout)
                .map(this::clearAfterLogout);
    }

    public boolean isTokenValid() {
        return hasAccessToken() && AccountConfig.isTokenActive();
    }

    public void resetInstance() {
        instance = null;
    }

    public boolean isNotSecure() {
        return !AccountConfig.isSecure();
    }

    /**
     * The fourth argument reaches signInRequest as its email parameter. A nonzero code fails the
     * Single with the mapped IOException, and 0 marks the manager authorized.
     */
    public Single<Boolean> signIn(String phone, String password, String name, String countryCode, boolean isSecure) {
        return Single.fromCallable(() -> signInRequest(phone, password, name, countryCode, isSecure))
                .map(this::verifyAuthCode)
                .doOnSuccess(this::markLoaded);
    }

    public String getAuthToken() {
        return getAccessToken();
    }

    public String getUserPhone() {
        return getStoredPhone();
    }

    public String getPhone() {
        return getStoredPhone();
    }

    public String getPhoneNumber() {
        return getStoredPhone();
    }

    public String getLogin() {
        return getStoredPhone();
    }

    public String getAccountId() {
        return AccountStorage.getClientId();
    }

    // The phone mask; its placeholders are AuthMaskConstants.rawSymbol.
    public String getPhoneMask() {
        return getDeviceId();
    }

    // The part of the phone mask before its first digit placeholder, without spaces and brackets.
    public String getPhonePrefix() {
        String mask = getDeviceId();
        int end = mask.indexOf(AuthMaskConstants.rawSymbol);
        // Hyphens are removed as well. A mask with no placeholder is stripped whole; for a mask
        // whose first placeholder follows "+7 (", the result is "+7". getDeviceId must not return
        // null here.
        return (end < 0 ? mask : mask.substring(0, end)).replaceAll("[\\s()\\-]", "");
    }

    public boolean isPhoneConfirmed(String phone) {
        return isKnownPhone(encryptValue(phone));
    }

    /**
     * Needs both the in-memory flag and a stored token; the constructor also ties the flag to
     * token expiry.
     */
    public boolean isLoggedIn() {
        return authorized && hasAccessToken();
    }

    public boolean isTokenExpired() {
        return AccountConfig.isExpired();
    }

    public boolean isProfileFilled() {
        return !TextUtils.isEmpty(AccountStorage.getName());
    }

    public boolean isFirstLaunch() {
        // True on the first run or whenever the saved version differs from AccountConfig's current
        // one; storeVersion makes the second part false until that version changes.
        return isFirstRun() || isVersionChanged();
    }

    public boolean isClientSelectionPending() {
        return AccountStorage.isClientSelectionPending();
    }

    public void setClientSelectionPending(boolean pending) {
        AccountStorage.setClientSelectionPending(pending);
    }

    /**
     * The time left until another SMS code may be asked for, as mm:ss; "00:00" once it may.
     */
    public String getLastLoginTime() {
        long requestedAt = AccountStorage.getCodeRequestTime();
        // Example: with 61 500 ms left, seconds rounds up to 62 and the text is "01:02". With 1 ms
        // left it still shows "00:01", and a stored time of 0 or less shows "00:00".
        long left = requestedAt <= 0 ? 0 : Math.max(0, requestedAt + AccountConfig.CODE_RETRY_MILLIS - System.currentTimeMillis());
        long seconds = (left + 999) / 1000;
        return String.format(java.util.Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public Observable<Boolean> observeAuthorization() {
        // Reads the flag once per subscription and emits it; later changes are not pushed.
        return Observable.fromCallable(this::isAuthorized);
    }

    // Completes when the auth state has been checked (checkAuthState, ensureCompleter).
    public Observable<Boolean> getSessionUpdates() {
        return completer;
    }

    public ReferralCode getReferralCode() {
        return session.getProfile();
    }

    public void clearReferralCode() {
        session.markInviteUsed();
    }

    public String getPromoCode() {
        return AccountStorage.getPromoCode();
    }

    public void clearPromoCode() {
        AccountStorage.clearPromoCode();
    }

    public String getInviteCode() {
        ReferralCode code = session.getProfile();
        // Null when the session has no referral profile.
        return code != null ? code.getCode() : null;
    }

    public boolean hasInviteLink() {
        ReferralCode code = session.getProfile();
        return code != null && code.isPending();
    }

    public String getPendingInviteCode() {
        return AccountStorage.getPendingInviteCode();
    }

    public void markCodeApplying() {
        // Stores the current invite code, which is null when there is no profile, for later
        // reading through getPendingInviteCode.
        AccountStorage.savePendingInviteCode(getInviteCode());
    }

    public void clearPendingCode() {
        AccountStorage.clearPendingInviteCode();
    }

    public void setAppliedCode(String code) {
        // Saves the code as the promo code, then marks the session invite as used.
        AccountStorage.savePromoCode(code);
        session.markInviteUsed();
    }

    public void refreshProfile() {
        ClientInfoRepository.getInstance().startLoading();
    }

    public void refreshOrderCost() {
        // Runs the payment cost request on the io scheduler and only logs its errors; the
        // subscription is kept in timer so releaseTimer can cancel it.
        timer.add(PaymentManager.getInstance().getPaymentCost()
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, DebugLogger.getInstance()::logException));
    }

    public void clearSession() {
        // Unlike logoutSession, this calls session.logout without the Analytics check, then drops
        // the stored secret and the in-memory authorized flag.
        session.logout();
        clearStoredSecret();
        authorized = false;
    }

    public void clearUserData() {
        clearCache();
        clearStoredProfile();
    }
}
