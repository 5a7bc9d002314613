/*
 * Forwards magnetic heading availability and readings unchanged to native code, tagging each call
 * with the handle passed at construction; it keeps no state of its own.
 */
package ru.alneria.sdk.positioning;

import ru.alneria.sdk.NativeProxy;

public final class MagneticChangeListener extends NativeProxy {
    private final long nativeId;

    public MagneticChangeListener(long nativeHandle) {
        super(nativeHandle);
        this.nativeId = nativeHandle;
    }

    public final void onAvailabilityChanged(boolean isAvailable) {
        sendAvailability(this.nativeId, isAvailable);
    }

    public final void onValueChanged(float value, float accuracy, long timeStamp) {
        sendHeading(this.nativeId, value, accuracy, timeStamp);
    }

    private native void sendAvailability(long nativeId, boolean isAvailable);
    private native void sendHeading(long nativeId, float value, float accuracy, long timeStamp);

}
