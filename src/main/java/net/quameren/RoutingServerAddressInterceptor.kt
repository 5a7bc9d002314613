package net.quameren

import android.net.Uri
import app.events.VirtualServiceManager
import app.rx.schedulers.DebugLogger
import java.io.IOException
import map.MapServiceHelper
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper
import okhttp3.Response
import okhttp3.Interceptor

/**
 * Перехватчик выполнения запросов на адреса и порты разных серверов:
 * - к демонстрационному сервису;
 * - к клиентскому сервису;
 * - к серверу из настроек подключения для запросов адресов.
 */
class RoutingServerAddressInterceptor : ServerAddressResolver() {

    /**
     * Запросы по указанным путям перенаправляются на сервер из настроек подключения.
     */
    private val bypassPaths: List<String> by lazy {
        listOf(
                TaxophoneApiParamsKeeper.getAddressesInRadiusRequest(),     // запрос адресов вблизи точки
                TaxophoneApiParamsKeeper.getAddressesLikeRequest()          // запрос адресов по подстроке
        )
    }

    /**
     * Признак использования клиентского сервиса.
     */
    private val useClientService: Boolean by lazy {

        // получение сервисной информации
        val context = TaxophoneApplication.instance
        val clientServiceAddress = context.getString(R.string.client_service_address)
        val serviceAddress = context.getString(R.string.service_address)

        // клиентский сервис используется если:
        return@lazy (VirtualServiceManager.getInstance().isFeatureEnabled                       // либо - включен демонстрационный режим
                || (((clientServiceAddress != serviceAddress)                                       // либо - адрес клиентского сервиса отличается от стандартного и не пуст
                        && (clientServiceAddress.isNotEmpty()))))
    }

    /**
     * Демонстрационный адрес сервиса.
     */
    private val demoServerAddress: String
        get() {
            val context = TaxophoneApplication.instance
            var serverAddress = context.getString(R.string.demo_server_address)
            if (serverAddress.isEmpty()) {
                serverAddress = context.getString(R.string.service_address)
            }
            return serverAddress
        }

    /**
     * Определение актуального сервера, выполняющего стандартные запросы, отличные от bypassPaths.
     */
    private fun resolveHost(): String {
        return if (useClientService) {
            // используется клиентский сервис
            if (VirtualServiceManager.getInstance().isFeatureEnabled) {
                demoServerAddress                                                                  // в демонстрационном режиме - демонстрационный сервис ...
            } else {
                TaxophoneApplication.instance.getString(R.string.client_service_address)  // ... иначе - адрес клиентского сервиса
            }

        } else {
            // для всех остальных используется стандартный (безусловный) адрес
            TaxophoneApplication.instance.getString(R.string.service_address)
        }
    }

    /**
     * Определение порта шлюза запросов
     */
    private fun resolvePort(): Int {

        // получение адреса и порта шлюза запросов
        val portParts = MapServiceHelper.getInstance().getServerUrl().split(":".toRegex()).toTypedArray()

        // без указания порта используется порт по умолчанию
        if (portParts.size == 1) {
            // getDefaultPort throws NumberFormatException if the selected port resource is blank
            // or not a number.
            return getDefaultPort()
        }

        // порт указан явно
        return if (portParts[1].trim().isNotEmpty()) Integer.parseInt(portParts[1].trim())
        // порт пуст ...
        else 443                 // ... используется стандартный порт HTTPS
    }

    /**
     * Определение сервера, выполняющего стандартные запросы, отличные от bypassPaths.
     */
    private fun resolveHostName(): String {

        // разбор строки адреса сервера...
        val portParts = MapServiceHelper.getInstance().getServerUrl().split(":".toRegex()).toTypedArray()
        // ... отсутствие порта
        return if (portParts.size == 1)
        // используется адрес по умолчанию
            resolveHost()
        else
        // извлекается имя сервера
            portParts[0].trim()

    }

    private fun getLastElement(items: List<String>?): String {
        // Returns an empty string for null or empty input, which never matches a bypass path.
        return if (items != null && items.isNotEmpty()) items[items.size - 1] else ""
    }

    /**
     * Определение порта сервера, выполняющего стандартные запросы, отличные от bypassPaths.
     */
    private fun getDefaultPort(): Int {

        val strPort: String

        // тип сервера, используемый по умолчанию
        if (useClientService) {

            if (VirtualServiceManager.getInstance().isFeatureEnabled) {

                // сервис демоверсии
                val context = TaxophoneApplication.instance
                val defaultPort = context.getString(R.string.demo_server_port)
                // A non-empty demo port overrides the standard service port, as in
                // demoServerAddress.
                return Integer.parseInt(if (defaultPort.isNotEmpty()) defaultPort.trim() else context.getString(R.string.service_port).trim())


            } else strPort = TaxophoneApplication.instance.getString(R.string.client_service_port)// клиентский сервис


        } else {
            // стандартный (безусловный) порт
            strPort = TaxophoneApplication.instance.getString(R.string.service_port)
        }

        return Integer.parseInt(strPort.trim())
    }

    private fun getRequestLastPathSegment(chain: Interceptor.Chain): String? {

        return try {
            // Any parsing failure is logged and treated as having no path segment.
            val result = Uri.parse(chain.request().url.toString()) ?: return null
            result.lastPathSegment

        } catch (throwable: Throwable) {
            DebugLogger.getInstance().logException(throwable)

            null
        }

    }

    /**
     * Проверка, относится ли запрос к запросам адресов, выполняемым сервером из настроек подключения.
     */
    private fun isBypassRequest(chain: Interceptor.Chain): Boolean {
        val lastPathSegment = getRequestLastPathSegment(chain)
        // Address lookups are redirected only while the map service is available; otherwise they
        // follow the normal routing.
        return !lastPathSegment.isNullOrEmpty() && MapServiceHelper.getInstance().isServiceAvailable
                && (lastPathSegment == TaxophoneApiParamsKeeper.getAddressesInRadiusRequest()
                || lastPathSegment == TaxophoneApiParamsKeeper.getAddressesLikeRequest())
    }

    private fun matchesBypassPath(path: String): Boolean {
        return if (MapServiceHelper.getInstance().isServiceAvailable) {
            bypassPaths.contains(path)

        } else false

    }



    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        var request = chain.request()
        // копируем оригинальный тэг
        val originalTag = if (request.tag() != request) request.tag() else null

        // The alternate-server flag and address lookups take precedence over the client service.
        if (useAlternateServer || isBypassRequest(chain)) {

            // перенаправление запроса на текущий сервер
            val url = request.url.newBuilder()
                    .host(this.host)
                    .port(this.port)
                    .build()
            request = request.newBuilder()
                    .url(url)
                    .tag(originalTag)
                    .build()

        } else if (useClientService) {

            // перенаправление запроса на клиентский сервис
            val url = request.url.newBuilder()
                    .host(resolveHost())
                    .port(getDefaultPort())
                    .build()
            // Every request goes to the client service here, address lookups included, unless
            // isBypassRequest already caught them.
            request = request.newBuilder()
                    .url(url)
                    .tag(originalTag)
                    .build()

        } else {

            // проверка пути запроса
            val lastPathSegment = getLastElement(request.url.pathSegments)
            if (matchesBypassPath(lastPathSegment)) {
                // перенаправление запроса на сервер из настроек подключения
                val url = request.url.newBuilder()
                        .host(resolveHostName())
                        .port(resolvePort())
                        .build()
                request = request.newBuilder()
                        .url(url)
                        .tag(originalTag)
                        .build()
            }

        }

        return chain.proceed(request)
    }

    /**
     * Базовая ссылка на сервис.
     */
    fun getBaseUrl(): String {

        val context = TaxophoneApplication.instance
        val apiVersion = context.getString(R.string.api_version)
        // Unlike resolveHost, the client service address is never used here, and the port always
        // comes from service_port, even in demo mode.
        val address = if (VirtualServiceManager.getInstance().isFeatureEnabled) demoServerAddress else context.getString(R.string.service_address)
        val strPort = context.getString(R.string.service_port)

        return String.format(SERVICE_URI_FORMAT, address, strPort, apiVersion)
    }

    companion object {

        private const val SERVICE_URI_FORMAT = "https://%1\$s:%2\$s/taxi_caller_api/%3\$s/"
    }


}
