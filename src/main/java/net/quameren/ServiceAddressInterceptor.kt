/*
 * OkHttp interceptor that rewrites every request's host, and its port when that port is positive,
 * to either the demo server or the client service. The choice follows the useDemoServer flag set
 * through setUseDemoServer. Addresses and ports are read from string resources on each access. The
 * demo values fall back to the standard service address and port when their resources are empty.
 * baseUrl builds the matching https base link from the same choice.
 */
package net.quameren

import app.rx.schedulers.DebugLogger
import java.io.IOException
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import okhttp3.Response
import okhttp3.Interceptor

class ServiceAddressInterceptor : Interceptor {

    /** Использовать демонстрационный сервер. */
    private var useDemoServer: Boolean = false

    private val serverAddress: String
        get() {
            var result = TaxophoneApplication.instance.getString(R.string.demo_server_address)
            if (result.isEmpty()) {
                result = TaxophoneApplication.instance.getString(R.string.service_address)
            }
            return result
        }

    private val serverPort: Int
        get() {
            try {
                val defaultPort = TaxophoneApplication.instance.getString(R.string.demo_server_port)
                // Only emptiness is checked before trimming, so a whitespace-only demo port trims
                // to "" and fails parsing, which gives 0.
                val strPort = if (defaultPort.isNotEmpty()) {
                    defaultPort.trim()
                } else {
                    TaxophoneApplication.instance.getString(R.string.service_port).trim()
                }
                return Integer.parseInt(strPort)
            } catch (fe: NumberFormatException) {
                DebugLogger.getInstance().logException(fe)
                // An unparsable port falls back to 0, in which case the original URL port is
                // kept.
                return 0
            }

        }

    private val clientServiceAddress: String
        get() = TaxophoneApplication.instance.getString(R.string.client_service_address)

    private val clientServicePort: Int
        get() {
            try {
                val strPort = TaxophoneApplication.instance.getString(R.string.client_service_port)
                // A blank or unparsable client port yields 0, so the URL keeps its own port.
                return if (strPort.trim().isNotEmpty()) Integer.parseInt(strPort.trim()) else 0
            } catch (fe: NumberFormatException) {
                DebugLogger.getInstance().logException(fe)
                return 0
            }

        }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // The original tag is read before rebuilding, and a tag equal to the request itself is not
        // carried over.
        var request = chain.request()
        // копируем оригинальный тэг
        val originalTag = if (request.tag() != request) request.tag() else null

        // определеяем адрес и порт сервера для выполнения запросов
        val builtRequestAddress: String
        val builtRequestPort: Int
        // Both values are resolved per request, so a setUseDemoServer call takes effect on the
        // next intercepted request.
        if (useDemoServer) {
            builtRequestAddress = serverAddress
            builtRequestPort = serverPort
        } else {
            builtRequestAddress = clientServiceAddress
            builtRequestPort = clientServicePort
        }

        // Дополняем базовый URL текущего запроса
        val urlBuilder = request.url.newBuilder()
        // OkHttp's host() throws IllegalArgumentException for an empty or invalid host, for
        // example when the chosen address resource is empty.
        urlBuilder.host(builtRequestAddress)
        // port() rejects values outside 1..65535, so this guard also keeps the 0 fallback from
        // ever reaching it.
        if (builtRequestPort > 0) {
            urlBuilder.port(builtRequestPort)
        }
        val url = urlBuilder.build()

        // Создаем новый запрос с учетом новых данных
        request = request.newBuilder()
                .tag(originalTag)
                .url(url)
                .build()

        return chain.proceed(request)
    }

    /**
     * Базовая ссылка на сервис
     *
     */
    val baseUrl: String
        get() {
            val apiVersion = TaxophoneApplication.instance.getString(R.string.api_version)
            val address = if (useDemoServer) serverAddress else clientServiceAddress
            val port = if (useDemoServer) serverPort else clientServicePort
            return String.format(SERVICE_URI_FORMAT, address, port, apiVersion)
        }

    fun getUseDemoServer(): Boolean {
        return useDemoServer
    }

    /**
     * Changes both the next intercepted request and the next baseUrl read.
     */
    fun setUseDemoServer(useDemoServer: Boolean) {
        this.useDemoServer = useDemoServer
    }

    companion object {
        private
        const val
        SERVICE_URI_FORMAT = "https://%1\$s:%2\$s/taxi_caller_api/%3\$s/"
    }
}
