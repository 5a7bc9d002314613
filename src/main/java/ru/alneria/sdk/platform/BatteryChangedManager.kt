/*
 * Owns the receivers that feed battery and power-save changes into one BatteryChangedListener.
 * activate replaces any earlier listener, creates a BatteryBroadcastReceiver, which reports the
 * current state at once, and a PowerSaveModeReceiver, and registers both on the application
 * context; deactivate unregisters them.
 */
package ru.alneria.sdk.platform

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

internal class BatteryChangedManager(private val applicationContext: Context) {
    private var listener: BatteryChangedListener? = null
    private var powerSaveModeReceiver: PowerSaveModeReceiver? = null
    private var batteryReceiver: BatteryBroadcastReceiver? = null

    private fun activate(listener: BatteryChangedListener) {
        if (this.listener != null) {
            // Drops the earlier receivers first so they do not keep delivering beside the new
            // ones.
            deactivate()
        }
        this.listener = listener
        batteryReceiver = BatteryBroadcastReceiver(applicationContext, listener)
        this.applicationContext.registerReceiver(batteryReceiver!!, IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_BATTERY_LOW)
            addAction(Intent.ACTION_BATTERY_OKAY)
        })

        powerSaveModeReceiver = PowerSaveModeReceiver(applicationContext, listener)
        val intentFilter = IntentFilter()
        intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        // A vendor-specific action is listened for alongside the platform power-save action.
        intentFilter.addAction("huawei.intent.action.POWER_MODE_CHANGED_ACTION")
        // The battery-optimization settings action exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentFilter.addAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        }

        this.applicationContext.registerReceiver(powerSaveModeReceiver!!, intentFilter)
    }

    /**
     * Unregisters from the same application context the receivers were registered on.
     */
    private fun deactivate() {
        listener = null
        batteryReceiver?.let { this.applicationContext.unregisterReceiver(it) }
        powerSaveModeReceiver?.let { this.applicationContext.unregisterReceiver(it) }
    }
}
