/*
 * Asks the SDK's system memory manager to reduce usage only at TRIM_MEMORY_COMPLETE; configuration
 * changes and onLowMemory are ignored.
 */
package ru.alneria.sdk.platform

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration

import ru.alneria.sdk.DGis
import ru.alneria.sdk.Global

class LowMemoryHandler : ComponentCallbacks2 {
    private var registered : Boolean = false

    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    override fun onLowMemory() {
    }

    override fun onTrimMemory(level: Int) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            Global.getSystemMemoryManager(DGis.context()).reduceMemoryUsage()
        }
    }

    fun register(context: Context) {
        // Repeat calls do nothing, so the callbacks are added at most once per instance.
        if (!registered) {
            context.registerComponentCallbacks(this)
            registered = true
        }
    }
}
