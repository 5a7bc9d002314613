/*
 * Reports charging status and low-battery state to a listener: once from the current battery state
 * when constructed, then from power and battery-level broadcasts. BatteryChangedManager registers
 * it for those broadcasts.
 */
package ru.alneria.sdk.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

internal class BatteryBroadcastReceiver(applicationContext: Context,
                                       private val listener: BatteryChangedListener
) : BroadcastReceiver() {

    private val batteryManager: BatteryManager
    private val BATTERY_LOW_LEVEL: Int

    init {
        this.batteryManager = applicationContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        this.BATTERY_LOW_LEVEL = 15;

        // A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // subscribing; the !! throws if none is available.
        val batteryStatus = applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))!!

        val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        listener.onBatteryChargingStatusChanged(status)

        val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Percentage charge: level 42 with scale 50 gives 84, not low; anything below 15 is
        // reported as low.
        val chargeLevel = level * 100 / scale
        listener.onBatteryModeChanged(status, chargeLevel < BATTERY_LOW_LEVEL)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Each intent carries one action, so at most one flag of each pair is true and both stay
        // false when the action concerns the other pair.
        val isBatteryLow: Boolean = intent.action.equals(Intent.ACTION_BATTERY_LOW)
        val isBatteryOk: Boolean = intent.action.equals(Intent.ACTION_BATTERY_OKAY)

        val isConnected: Boolean = intent.action.equals(Intent.ACTION_POWER_CONNECTED)
        val isDisconnected: Boolean = intent.action.equals(Intent.ACTION_POWER_DISCONNECTED)

        listener.onBatteryChargingStatusChanged(isConnected, isDisconnected)
        listener.onBatteryModeChanged(isBatteryLow, isBatteryOk)
    }
}
