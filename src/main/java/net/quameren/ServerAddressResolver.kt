/*
 * Base OkHttp interceptor that takes the current host and port from the map service's server URL.
 * It falls back to the configured service address and port when that URL is null, empty or has no
 * host:port pair. Both properties are recomputed on every read, and subclasses consult the public
 * useAlternateServer flag.
 */
package net.quameren

import map.MapServiceHelper
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import okhttp3.Interceptor

/**
 * Базовый класс для перехватчиков с поддержкой определения адреса и порта сервера.
 */
abstract class ServerAddressResolver : Interceptor {

    private val hostPortPattern: Regex by lazy {
        Regex("([^:]+):(\\d+)")
    }

    /**
     * Направлять все запросы на текущий сервер.
     */
    var useAlternateServer: Boolean = false

    /**
     * Имя сервера, используемое в данный момент.
     */
    protected val host: String
        get() {
            MapServiceHelper.getInstance().serverUrl?.let { url ->
                if (url.isNotEmpty()) {
                    val matchResult = hostPortPattern.find(url)
                    matchResult?.let {
                        val host = it.groupValues[1]
                        return host
                    }
                }
            }
            return TaxophoneApplication.getApplication().getString(R.string.service_address)
        }

    /**
     * Порт сервера, используемый в данный момент.
     */
    protected val port: Int
        get() {
            MapServiceHelper.getInstance().serverUrl?.let { url ->
                if (url.isNotEmpty()) {
                    val matchResult = hostPortPattern.find(url)
                    matchResult?.let {
                        val port = it.groupValues[2]
                        return Integer.parseInt(port)
                    }
                }
            }
            // parseInt throws NumberFormatException if the configured service port is not numeric.
            return Integer.parseInt(TaxophoneApplication.getApplication().getString(R.string.service_port))
        }

}
