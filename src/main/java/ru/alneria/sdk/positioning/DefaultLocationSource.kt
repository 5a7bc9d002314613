/*
 * Runs one concrete location provider for a listener and switches between Google Play services
 * fused location and the platform source as conditions change. Activation, deactivation, a new
 * accuracy, the GMS toggle and provider-change broadcasts each update state under the object lock,
 * then call updateSource. updateSource closes whatever provider was running and builds a new one
 * only when a listener, an accuracy and usable location are all present. Providers deliver on a
 * shared background HandlerThread, which is started on demand and stopped whenever no provider
 * runs.
 */
package ru.alneria.sdk.positioning

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.HandlerThread
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import ru.alneria.sdk.Logger

class DefaultLocationSource(
    private val context: Context,
) : LocationSource {

    private val providersStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onProvidersChanged()
        }
    }

    private var thread: HandlerThread? = null

    private var listener: LocationChangeListener? = null

    private var accuracy: DesiredAccuracy? = null

    private var isAvailable: Boolean = false

    private var impl: AutoCloseable? = null

    /**
     * Last availability value passed to the listener; null means nothing has been sent yet, so the
     * first report always goes out.
     */
    private var sentAvailability: Boolean? = null

    private var gmsAllowed = true

    private fun sendAvailability(available: Boolean) {
        if (sentAvailability != available) {
            sentAvailability = available
            listener?.onAvailabilityChanged(available)
        }
    }

    /**
     * Always tears down the running provider first, so each call rebuilds from scratch. With no
     * listener, no accuracy or no available location, no provider is built, availability is
     * reported as false and the thread is stopped.
     */
    private fun updateSource() {
        this.impl?.close()
        this.impl = null

        val listener = this.listener
        val accuracy = this.accuracy

        if (listener != null && accuracy != null && isAvailable) {
            try {
                val thread = thread ?: HandlerThread("DgisLocation").apply {
                    start()
                    this@DefaultLocationSource.thread = this
                }

                this.impl = when {
                    gmsAllowed && GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS ->
                        GMSLocationSource(accuracy, context, listener, thread.looper)

                    else ->
                        SystemLocationSource(accuracy, context, listener, thread.looper)
                }
            } catch (e: Exception) {
                // A failed construction leaves impl null, so the listener is told location is
                // unavailable.
                Logger.e("Failed to create location source", e)
            }
        }

        sendAvailability(this.impl != null)

        if (this.impl == null) {
            this.thread?.quitSafely()
            this.thread = null
        }
    }

    @Synchronized
    override fun activate(listener: LocationChangeListener) {
        isAvailable = isLocationAvailable(context)

        val filter = IntentFilter()
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        context.registerReceiver(providersStateReceiver, filter)

        this.listener = listener
        updateSource()
    }

    @Synchronized
    override fun deactivate() {
        // Reported before the listener is cleared, since afterwards sendAvailability would have no
        // one to notify. Resetting sentAvailability lets the next activate report afresh.
        sendAvailability(false)
        this.listener = null
        sentAvailability = null
        accuracy = null
        updateSource()
        context.unregisterReceiver(providersStateReceiver)
    }

    @Synchronized
    override fun setDesiredAccuracy(accuracy: DesiredAccuracy) {
        if (this.accuracy == accuracy) {
            return
        }

        this.accuracy = accuracy
        updateSource()
    }

    @Synchronized
    fun setGMSAllowed(allowed: Boolean) {
        if (gmsAllowed != allowed) {
            gmsAllowed = allowed
            updateSource()
        }
    }

    fun isGMSAllowed(): Boolean {
        return gmsAllowed
    }

    fun onPermissionGranted() {
        onProvidersChanged()
    }

    @Synchronized
    fun onProvidersChanged() {
        val isAvailable = isLocationAvailable(context)
        if (this.isAvailable != isAvailable) {
            this.isAvailable = isAvailable
            updateSource()
        }
    }
}
