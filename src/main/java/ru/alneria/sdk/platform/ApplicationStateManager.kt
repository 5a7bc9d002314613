/*
 * Mirrors the process lifecycle into the native side as one foreground flag. The constructor
 * registers this object as an observer of the process lifecycle on the main thread, and shutdown
 * removes it the same way.
 */
package ru.alneria.sdk.platform

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import ru.alneria.sdk.NativeProxy

/**
 * Forwards application lifecycle state to the SDK.
 */
class ApplicationStateManager internal constructor(private val nativeId: Long) : NativeProxy(nativeId), LifecycleEventObserver {

    init {
        
        val addObserver = {
            val lifecycle = ProcessLifecycleOwner.get().lifecycle
            lifecycle.addObserver(this)
        }
        
        // Observers must be added on the main thread, so calls from other threads are posted to
        // the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            addObserver()
        } else {
            Handler(Looper.getMainLooper()).post {
                addObserver()
            }
        }
    }

    external private fun sendApplicationStateChanged(nativeId: Long, foreground: Boolean)

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // ON_CREATE, ON_START and ON_RESUME count as foreground; every other event, including
        // ON_PAUSE, reports background.
        val isForeground = when (event) {
            Lifecycle.Event.ON_CREATE,
            Lifecycle.Event.ON_START,
            Lifecycle.Event.ON_RESUME -> true
            else -> false
        }

        sendApplicationStateChanged(nativeId, isForeground)
    }

    /**
     * Stops observing the process lifecycle.
     */
    fun shutdown() {
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        }
    }
}
