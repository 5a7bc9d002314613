/*
 * Turns Android network state, read from either NetworkInfo or NetworkCapabilities, into small
 * integer codes for a connection type and a restriction level. Each pair of overloads returns
 * codes on the same scale.
 */
package ru.alneria.sdk.platform;

import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public final class NetworkConnectionStatusKt {
    public static final int access$getConnectionType(NetworkCapabilities capabilities) {
        return getConnectionType(capabilities);
    }

    public static final int access$getConnectionType(NetworkInfo info) {
        return getConnectionType(info);
    }

    static final int getRestrictionType(NetworkInfo $this$restrictionType, boolean isActiveNetworkMetered) {
        boolean connected = $this$restrictionType.isConnected();
        boolean any = $this$restrictionType.isRoaming();
        // A network that is disconnected or roaming gives 2 whatever its metering; otherwise the
        // caller's metered flag picks 1 or 0.
        return !connected || any ? 2 : (isActiveNetworkMetered ? 1 : 0);
    }

    private static final int getConnectionType(NetworkInfo $this$connectionType) {
        switch ($this$connectionType.getType()) {
        case 0:
            return 2;
        case 1:
            return 1;
        case 9:
            return 0;
        default:
            return 3;
        }
    }

    static final int getRestrictionType(NetworkCapabilities $this$restrictionType) {
        if (!$this$restrictionType.hasCapability(13)) {
            return 2;
        }
        // Below API 28 the capability 18 check is skipped, and below API 30 capability 25 cannot
        // make the result 0. For example, with 13, 18 and 25 present and 11 absent, API 30 gives 0
        // and API 29 gives 1.
        if (Build.VERSION.SDK_INT >= 28 && !$this$restrictionType.hasCapability(18)) {
            return 2;
        }
        return (!$this$restrictionType.hasCapability(11) && (
                Build.VERSION.SDK_INT < 30 || !$this$restrictionType.hasCapability(25))) ? 1 : 0;
    }

    private static final int getConnectionType(NetworkCapabilities $this$connectionType) {
        // Transports are tested in a fixed order, so a network with several of them takes the
        // first match.
        if ($this$connectionType.hasTransport(3)) {
            return 0;
        }
        if ($this$connectionType.hasTransport(1)) {
            return 1;
        }
        if ($this$connectionType.hasTransport(0)) {
            return 2;
        }
        return 3;
    }
}
