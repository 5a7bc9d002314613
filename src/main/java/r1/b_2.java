package r1;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.bumptech.glide.load.Key;

public final class b_2 {

    /**
     * One version key per package name, shared across callers.
     */
    private static final ConcurrentMap<String, Key> a = new ConcurrentHashMap();

    private static PackageInfo a(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppVersionSignature", "Cannot resolve info for" + context.getPackageName(), e);
            return null;
        }
    }

    private static String b(PackageInfo packageInfo) {
        // Without package info a random UUID is used, so the key differs every process and nothing
        // cached under it matches later.
        return packageInfo != null ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
    }

    public static Key c(Context context) {
        String packageName = context.getPackageName();
        ConcurrentMap<String, Key> concurrentMap = a;
        Key key = concurrentMap.get(packageName);
        if (key == null) {
            key = d(context);
            // If another thread stored a key first, that one is returned so all callers share a
            // single instance.
            Key putIfAbsent = concurrentMap.putIfAbsent(packageName, key);
            if (putIfAbsent != null) {
                return putIfAbsent;
            }
        }
        return key;
    }

    private static Key d(Context context) {
        return new d_2(b(a(context)));
    }
}
