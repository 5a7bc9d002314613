package app.session;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import app.cache.AddressCache;
import appid.AppIdStore;
import geo.Point2;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import json.JsonDataObject;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The client's session with the server: the ids and request numbers that every request carries,
 * and whether the session's data is loaded (onLogin) or dropped (onLogout, resetSession).
 */
public class SessionManager {
    private static SessionManager instance;

    private final AtomicLong requestNumber = new AtomicLong();
    private final BehaviorSubject<Boolean> loaded = BehaviorSubject.createDefault(false);
    private volatile String sessionUuid = UUID.randomUUID().toString();

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    // The id of this installation, kept across starts.
    public String getClientId() {
        return AppIdStore.getOrCreateAppId();
    }

    // The next start makes a new installation id.
    public void clearClientId() {
        AppIdStore.clearAppId();
    }

    public String getInstallId() {
        return getClientId();
    }

    // The id of the current session; a new one after each reset.
    public String getDeviceUuid() {
        return sessionUuid;
    }

    public String nextRequestId() {
        return String.valueOf(requestNumber.incrementAndGet());
    }

    public void onLogin() {
        loaded.onNext(true);
    }

    public void onLogout() {
        resetSession();
    }

    public void resetSession() {
        sessionUuid = UUID.randomUUID().toString();
        requestNumber.set(0);
        loaded.onNext(false);
    }

    public Observable<Boolean> getDataLoadedSubject() {
        return loaded;
    }

    public Observable<Boolean> getListsLoadedSubject() {
        return loaded;
    }

    public Observable<Boolean> getCacheLoadedSubject() {
        return loaded;
    }

    public Flowable<Boolean> observeMeta() {
        return loaded.toFlowable(BackpressureStrategy.LATEST);
    }

    public boolean isListsLoaded() {
        return Boolean.TRUE.equals(loaded.getValue());
    }

    public boolean isCacheLoaded() {
        return isListsLoaded();
    }

    // R.string.api_version as major.minor, e.g. "1.12".
    public Point2 getApiVersion() {
        String[] parts = TaxophoneApplication.instance().getString(R.string.api_version).split("\\.");
        try {
            return new Point2(Integer.parseInt(parts[0].trim()), parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
        } catch (NumberFormatException e) {
            return Point2.origin();
        }
    }

    // False when the server's data names a minimal app version ("min_app_version") above this one.
    public boolean isAppVersionSupported(Context context) {
        JsonDataObject data = AddressCache.getInstance().getData();
        if (data == null) {
            return true;
        }
        try {
            long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode()
                    : context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return version >= data.getLong("min_app_version");
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
