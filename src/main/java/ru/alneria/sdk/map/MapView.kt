package ru.alneria.sdk.map

import android.content.res.Configuration
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import ru.alneria.sdk.BuildConfig
import ru.alneria.sdk.DGis
import ru.alneria.sdk.createDefaultSources
import ru.alneria.sdk.databinding.DgisCopyrightLayoutBinding

/**
 * Вью карты. Карта создаётся по [MapOptions] (явным или из атрибутов разметки), рисуется в
 * SurfaceView или TextureView по [MapOptions.renderMode] и получает жесты; контролы внутри вью
 * находят её через findMapView.
 */
class MapView @JvmOverloads constructor(
    context: android.content.Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    options: MapOptions? = null,
) : FrameLayout(context, attrs, defStyleAttr) {
    private val options: MapOptions =
        options ?: attrs?.let { MapOptions.fromAttributes(context, it) } ?: MapOptions()

    private val impl: MapViewImpl = when (this.options.renderMode) {
        MapRenderMode.SURFACE -> MapSurfaceView(context)
        MapRenderMode.TEXTURE -> MapTextureView(context)
    }

    private val gestureRecognitionManager = MapGestureRecognitionManager()
    private val copyright: DgisCopyrightLayoutBinding
    private val mapCallbacks = mutableListOf<(Map) -> Unit>()
    private var map: Map? = null
    private var renderer: MapRenderer? = null
    private var hideCopyrightConnection: AutoCloseable? = null

    /**
     * Управление жестами; null, пока карта не создана.
     */
    val gestureManager: GestureManager?
        get() = gestureRecognitionManager.getGestureManager()

    init {
        addView(impl.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        copyright = DgisCopyrightLayoutBinding.inflate(LayoutInflater.from(context), this, true)
        copyright.tvApi.text = BuildConfig.DGIS_API_VERSION
        setBackgroundColor(MapViewKt.getDefaultBackgoundColor(MapViewKt.getNightMode(resources.configuration)))
        // The sides are flags with the values of androidx WindowInsetsCompat.Side (left 1, top 2,
        // right 4, bottom 8); the copyright keeps clear of the system bars on those sides only.
        this.options.copyrightInsetsSides?.let { sides ->
            ViewCompat.setOnApplyWindowInsetsListener(copyright.root, WindowInsetsListenerAdapter { view: View, insets: WindowInsetsCompat ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                fun inset(side: Int, value: Int) = if (sides and side != 0) value else 0
                view.setPadding(inset(1, bars.left), inset(2, bars.top), inset(4, bars.right), inset(8, bars.bottom))
                insets
            })
        }
        // The layout editor has no SDK context and no native library.
        if (!isInEditMode) {
            createMap()
        }
    }

    private fun createMap() {
        val sdkContext = DGis.context()
        val metrics = resources.displayMetrics
        MapBuilder().use { builder ->
            builder.setPosition(options.position)
                .setDevicePpi(DevicePpi(metrics.xdpi), DeviceDensity(metrics.density))
                .setSystemFontIconSizeMultiplier(resources.configuration.fontScale)
                .setAttributes(options.mapAttributes)
            options.fontIconSizeMultiplier?.let { builder.setFontIconSizeMultiplier(it) }
            options.styleFile?.let { builder.setStyle(sdkContext, it) }
            (options.sources ?: createDefaultSources(sdkContext)).forEach { builder.addSource(it) }
            builder.createMap(sdkContext).onResult(::onMapCreated)
        }
    }

    private fun onMapCreated(map: Map) {
        this.map = map
        MapViewKt.setTheme(map, currentTheme(resources.configuration))
        renderer = MapRenderer.create(map).also { renderer ->
            options.maxFps?.let { renderer.setMaxFps(it, options.powerSavingMaxFps ?: it) }
        }
        impl.attachToMap(MapSurfaceProvider.get(map), gestureRecognitionManager)
        gestureRecognitionManager.attachToMap(map)
        hideCopyrightConnection = map.hideCopyrightChannel.connect { copyright.root.isVisible = !it }
        // Callbacks may ask for the map again, so the list is copied before it is run.
        val callbacks = mapCallbacks.toList()
        mapCallbacks.clear()
        callbacks.forEach { it(map) }
    }

    private fun currentTheme(configuration: Configuration): String =
        if (MapViewKt.getNightMode(configuration)) options.darkTheme else options.lightTheme

    /**
     * Calls [callback] with the map, at once if it is ready, otherwise once it is created.
     */
    fun getMapAsync(callback: (Map) -> Unit) {
        map?.let(callback) ?: mapCallbacks.add(callback)
    }

    fun setShowApiVersionInCopyrightView(show: Boolean) {
        copyright.tvApi.isVisible = show
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setBackgroundColor(MapViewKt.getDefaultBackgoundColor(MapViewKt.getNightMode(newConfig)))
        map?.let { MapViewKt.setTheme(it, currentTheme(newConfig)) }
    }
}
