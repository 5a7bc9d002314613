/*
 * Builds a Glide Key for the installed app version, cached once per package name for the life of
 * the process. The key wraps the package versionCode as a string; if package info can't be read,
 * it wraps a random UUID instead, which is unique to this process and so matches no entry cached
 * in an earlier run.
 */
package r1;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.bumptech.glide.load.Key;

public final class ApplicationVersionSignature {

    private static final ConcurrentMap<String, Key> PACKAGE_NAME_TO_KEY = new ConcurrentHashMap();

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppVersionSignature", "Cannot resolve info for" + context.getPackageName(), e);
            return null;
        }
    }

    private static String getVersionCode(PackageInfo packageInfo) {
        return packageInfo != null ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
    }

    public static Key obtain(Context context) {
        String packageName = context.getPackageName();
        Key key = PACKAGE_NAME_TO_KEY.get(packageName);
        if (key == null) {
            key = obtainVersionSignature(context);
            // Two threads may both build a key; putIfAbsent keeps the first one stored and the
            // other caller returns it, so all callers share one key per package.
            Key putIfAbsent = PACKAGE_NAME_TO_KEY.putIfAbsent(packageName, key);
            if (putIfAbsent != null) {
                return putIfAbsent;
            }
        }
        return key;
    }

    private static Key obtainVersionSignature(Context context) {
        return new ObjectKey(getVersionCode(getPackageInfo(context)));
    }
}
