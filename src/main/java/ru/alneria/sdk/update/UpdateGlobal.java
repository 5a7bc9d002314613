/*
 * Obtains the native PackageManager for an SDK Context through one static native call.
 */
package ru.alneria.sdk.update;

import ru.alneria.sdk.Context;

public final class UpdateGlobal {
    public static final native PackageManager getPackageManager(Context context);
}
