package ru.alneria.sdk

import android.content.pm.PackageInfo

import ru.alneria.sdk.platform.LowMemoryHandler
import ru.alneria.sdk.platform.UiThreadExecutor
import ru.alneria.sdk.update.UpdateGlobal

/**
 * Глобальные настройки SDK.
 */
object DGis {
    private var sdkContext: Context? = null
    private val lowMemoryHandler = LowMemoryHandler()

    /**
     * Получение объекта контекста SDK [Context], созданного при инициализации SDK
     *
     * @return Контекст SDK
     */
    @JvmStatic
    fun context(): Context {
        // Throws until initialize has completed once, so callers must not reach this before
        // initialization.
        return sdkContext ?: throw RuntimeException("you need initialize DGis SDK first")
    }

    private fun getAppInfo(context: android.content.Context): VendorAppInfo {
        val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // The version string is the version name followed by the code in parentheses, e.g.
        // "1.2(34)"; a null name gives "(34)".
        return VendorAppInfo(context.packageName, "${packageInfo.versionName ?: ""}(${packageInfo.versionCode})")
    }
    /**
     * Инициализация SDK. В результате создается глобальный объект Context,
     * который хранится внутри SDK в единственном экземпляре и в дальнейшем может использоваться для запросов к геосервису.
     *
     * @param httpOptions Опции http клиента. Опциональный параметр, по умолчанию [HttpOptions]()
     * @param logOptions Настройки логирования. Опциональный параметр, по умолчанию LogOptions(LogLevel.WARNING)
     * @param vendorConfig Конфиг приложения. Опциональный параметр, по умолчанию [VendorConfig]()
     * @param keySource  Источник API ключа для получения данных с геосервиса. Опциональный параметр, по умолчанию [KeySource] с [KeyFromAsset]("dgissdk.key")
     * @param dataCollectConsent Согласие на сбор данных. Опциональный параметр, по умолчанию [PersonalDataCollectionConsent.GRANTED]
     * @return Контекст SDK
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
            appContext: android.content.Context,
            httpOptions: HttpOptions = HttpOptions(),
            logOptions: LogOptions = LogOptions(LogLevel.WARNING),
            vendorConfig: VendorConfig = VendorConfig(),
            keySource: KeySource = KeySource(KeyFromAsset("dgissdk.key")),
            dataCollectConsent: PersonalDataCollectionConsent = PersonalDataCollectionConsent.GRANTED
    ): Context {
        // Repeated calls return the first context unchanged, so arguments passed on later calls
        // are ignored.
        if (sdkContext != null) {
            return sdkContext!!
        }

        // Logging is set up before the native library loads so that anything logged during loading
        // and context creation uses these options.
        Logger.init(logOptions)

        // Futures that are given no executor deliver callbacks through this one, so it must be set
        // before any Future is created.
        ru.alneria.sdk.defaultExecutor = UiThreadExecutor

        globalApplicationContext = appContext

         // The native library has to be loaded before the first external call, here the context
         // creation just below.
         System.loadLibrary("dgismap-4.6.1")

        // If creation throws, sdkContext stays null and the next call retries the whole sequence.
        sdkContext = Global.`$createContext`(appContext, getAppInfo(appContext),
                httpOptions, logOptions, vendorConfig,keySource, dataCollectConsent)

        // Handle low memory condition
        lowMemoryHandler.register(appContext)

        // Check for package updates.
        UpdateGlobal.getPackageManager(sdkContext!!).checkForUpdates()

        return sdkContext!!
    }
}
