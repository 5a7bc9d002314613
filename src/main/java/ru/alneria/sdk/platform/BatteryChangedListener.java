/*
 * Receives battery charging, battery mode and power-saving updates as ints or booleans. It maps
 * them to BatteryChargingStatus and PowerSavingMode and forwards the enum ordinal to native code
 * under the handle given at construction. Both states start as UNKNOWN and are stored before each
 * send. The boolean overloads compare against the stored state to skip repeats, while the int
 * overloads send on every call.
 */
package ru.alneria.sdk.platform;

import ru.alneria.sdk.NativeProxy;

public final class BatteryChangedListener extends NativeProxy {
    /**
     * Holds the last charging status that was stored; the boolean overload compares against it to
     * drop repeats.
     */
    private BatteryChargingStatus batteryChargingStatus;

    private PowerSavingMode powerSavingMode;

    private final long nativeId;

    public BatteryChangedListener(long nativeHandle) {
        super(nativeHandle);
        nativeId = nativeHandle;
        batteryChargingStatus = BatteryChargingStatus.UNKNOWN;
        powerSavingMode = PowerSavingMode.UNKNOWN;
    }

    /**
     * Always stores and sends, even when the status is unchanged: 1 gives UNKNOWN, 2 or 5 give
     * CHARGING, and any other value, such as 0 or 3, gives NOT_CHARGING.
     */
    public final void onBatteryChargingStatusChanged(int status) {
        BatteryChargingStatus batteryChargingStatus;
        switch (status) {
        case 1:
            batteryChargingStatus = BatteryChargingStatus.UNKNOWN;
            break;
        case 2:
        case 5:
            batteryChargingStatus = BatteryChargingStatus.CHARGING;
            break;
        default:
            batteryChargingStatus = BatteryChargingStatus.NOT_CHARGING;
            break;
        }

        this.batteryChargingStatus = batteryChargingStatus;
        // The native side receives the enum ordinal, so reordering BatteryChargingStatus changes
        // the numbers it gets.
        sendBatteryChargingStatusChanged(nativeId, batteryChargingStatus.ordinal());
    }

    public final void onBatteryChargingStatusChanged(boolean isCharging, boolean isNotCharging) {
        BatteryChargingStatus newBatteryChargingStatus;
        if (isCharging) {
            newBatteryChargingStatus = BatteryChargingStatus.CHARGING;
        } else {
            // With both flags false the stored status stays as it is and nothing is sent.
            if (!isNotCharging) {
                return;
            }

            newBatteryChargingStatus = BatteryChargingStatus.NOT_CHARGING;
        }

        if (batteryChargingStatus == newBatteryChargingStatus) {
            return;
        }

        batteryChargingStatus = newBatteryChargingStatus;
        sendBatteryChargingStatusChanged(nativeId, newBatteryChargingStatus.ordinal());
    }

    /**
     * isPowerSave wins over the level: (1, true) gives BATTERY_LOW, (1, false) gives UNKNOWN, and
     * any other level with false gives OFF. Every call is sent.
     */
    public final void onBatteryModeChanged(int batteryLevelStatus, boolean isPowerSave) {
        PowerSavingMode powerSavingMode;
        if (isPowerSave) {
            powerSavingMode = PowerSavingMode.BATTERY_LOW;
        } else if (batteryLevelStatus == 1) {
            powerSavingMode = PowerSavingMode.UNKNOWN;
        } else {
            powerSavingMode = PowerSavingMode.OFF;
        }

        this.powerSavingMode = powerSavingMode;
        sendBatteryModeChanged(nativeId, powerSavingMode.ordinal());
    }

    public final void onBatteryModeChanged(boolean isPoorCondition, boolean isBadCondition) {
        PowerSavingMode newPowerSavingMode;
        if (isPoorCondition) {
            newPowerSavingMode = PowerSavingMode.BATTERY_LOW;
        } else {
            // Both flags false leaves the mode unchanged, and poor condition takes precedence when
            // both are true.
            if (!isBadCondition) {
                return;
            }

            newPowerSavingMode = PowerSavingMode.OFF;
        }

        if (powerSavingMode == newPowerSavingMode) {
            return;
        }

        powerSavingMode = newPowerSavingMode;
        sendBatteryModeChanged(nativeId, newPowerSavingMode.ordinal());
    }

    /**
     * Forwards the flag without storing it or checking for repeats.
     */
    public final void onPowerSavingModeChanged(boolean isPowerSaveMode) {
        sendPowerSavingModeChanged(nativeId, isPowerSaveMode);
    }

    private native void sendBatteryChargingStatusChanged(long nativeId, int status);
    private native void sendBatteryModeChanged(long nativeId, int powerSavingMode);
    private native void sendPowerSavingModeChanged(long nativeId, boolean isPowerSave);

}
