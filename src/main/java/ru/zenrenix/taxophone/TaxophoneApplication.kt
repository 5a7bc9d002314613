/*
 * Sets up the app process and keeps a static handle to the one Application object. The platform
 * calls attachBaseContext first, to apply the language, and then onCreate. onCreate runs these
 * steps in order: store the instance, start crash reporting and tracking, build the injector,
 * start preferences and the error handler, set up the map renderer, and log the launch. Every
 * companion accessor returns the same stored field.
 */
package ru.zenrenix.taxophone

import app.analytics.Analytics
import android.content.Context
import com.google.android.gms.maps.MapsInitializer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import core.BaseApplication
import zaltanix.Injector
import language.LanguageManager
import app.rx.schedulers.DebugLogger
import app.map.MapSettings
import app.map.MapSettings.MapProvider
import prefs.PrefsStore
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView
import startup.StartupInitializer
import tracking.Tracking

class TaxophoneApplication : BaseApplication() {
    lateinit var injector: Injector

    override fun attachBaseContext(base: Context) {
        // The platform calls attachBaseContext before onCreate, so every later resource lookup
        // through this application's context uses the localized context.
        val context = LanguageManager.getInstance().getLocalizedContext(base)
        super.attachBaseContext(context)
    }

    fun clearCache() {
        PrefsStore.clear()
    }

    override fun onCreate() {
        super.onCreate()
        // This assignment comes before every other startup step, so code in those steps can use
        // the companion accessors. Reading them before this line throws, because the field is
        // lateinit.
        application = this
        initCrashReporting()
        injector = Injector(this)
        initServices()
        initMaps()
        Analytics.getInstance().logAppLaunch()
    }

    private fun initCrashReporting() {
        StartupInitializer.initialize(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        Tracking.init()
    }

    private fun initMaps() {
        val mapSettings = MapSettings.getInstance()
        val mapProvider = mapSettings.mapProvider

        // Offline mode skips renderer setup for every provider. When online, only these five
        // providers trigger it. For example, offline with GOOGLE does nothing, and online with OSM
        // initializes the renderer.
        if (!mapSettings.isOffline && (mapProvider == MapProvider.GOOGLE || mapProvider == MapProvider.GOOGLE_SATELLITE ||
                mapProvider == MapProvider.CUSTOM || mapProvider == MapProvider.DOUBLE_GIS || mapProvider == MapProvider.OSM)) {
            // The app asks for the LATEST renderer, and the callback reports the renderer that was
            // actually chosen.
            MapsInitializer.initialize(applicationContext, MapsInitializer.Renderer.LATEST) { renderer ->
                val debugMessage = when (renderer) {
                    MapsInitializer.Renderer.LATEST -> "The latest version of the renderer is used"
                    MapsInitializer.Renderer.LEGACY -> "The legacy version of the renderer is used"
                    else -> return@initialize
                }
                DebugLogger.getInstance().debugTagged(GoogleMapView::class.java, debugMessage)
            }
        }
    }

    private fun initServices() {
        // Preferences are initialized here, after the injector is built and before initMaps reads
        // the map settings.
        PrefsStore.init()

        val debugLogger = DebugLogger.getInstance()
        debugLogger.registerErrorHandler()
    }

    companion object {
        /**
         * Calling any accessor before onCreate sets this field throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var application: TaxophoneApplication

        @JvmStatic
        fun getApplication(): TaxophoneApplication {
            return application
        }

        @JvmStatic
        fun instance(): Context {
            return getApplication()
        }

        /** The same instance as getApplication(), typed for callers that need the injector. */
        @JvmStatic
        fun getInstance(): TaxophoneApplication = application

        @JvmStatic
        fun obtain(): TaxophoneApplication = application

        /**
         * The JvmName keeps this getter from compiling to getInstance(), which would clash with
         * the function of that name. Java callers use currentInstance() instead.
         */
        val instance: TaxophoneApplication
            @JvmName("currentInstance") get() = application
    }
}
