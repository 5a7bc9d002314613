package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import ru.alneria.sdk.DGis
import ru.alneria.sdk.File
import ru.alneria.sdk.R
import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.GeoPoint

public class MapOptions {
    public var position: CameraPosition = CameraPosition(
        GeoPoint(0.0, 0.0),
        Zoom(0.0f)
    )
    public var fontIconSizeMultiplier: Float? = null
    public var copyrightInsetsSides: Int? = null
    public var sources: List<Source>? = null
    public var maxFps: Fps? = null
    public var powerSavingMaxFps: Fps? = null
    public var styleFile: ru.alneria.sdk.File? = null
    public val mapAttributes: MutableMap<String, AttributeValue> = mutableMapOf()

    /**
     * Choosing TEXTURE also sets maxFps to 60 when it is still null; an explicit maxFps is kept,
     * and switching back to SURFACE leaves it in place.
     */
    public var renderMode: MapRenderMode = MapRenderMode.SURFACE
        set(value) {
            field = value
            if (value == MapRenderMode.TEXTURE && maxFps == null) {
                maxFps = Fps(60)
            }
        }

    /**
     * setTheme(theme) puts the same name into both of these.
     */
    public var lightTheme: String = "day"
    public var darkTheme: String = "night"

    public fun setTheme(theme: String) {
        setTheme(theme, theme)
    }

    public fun setTheme(light: String, dark: String) {
        lightTheme = light
        darkTheme = dark
    }

    public companion object {
        /** Builds options from the DGisMapView XML attributes, defaulting to the values of a fresh [MapOptions]. */
        @JvmStatic
        public fun fromAttributes(context: Context, attrs: AttributeSet): MapOptions {
            val options = MapOptions()
            // The default position is destructured so each camera attribute falls back to it, e.g.
            // zoom 0.0 when dgis_cameraZoom is absent.
            val (point, zoom, tilt, bearing) = options.position
            val array = context.theme
                .obtainStyledAttributes(attrs, R.styleable.DGisMapView, 0, 0)
            options.position = CameraPosition(
                GeoPoint(
                    array.getFloat(R.styleable.DGisMapView_dgis_cameraTargetLat, point.latitude.value.toFloat()).toDouble(),
                    array.getFloat(R.styleable.DGisMapView_dgis_cameraTargetLng, point.longitude.value.toFloat()).toDouble()
                ),
                Zoom(array.getFloat(R.styleable.DGisMapView_dgis_cameraZoom, zoom.value)),
                Tilt(array.getFloat(R.styleable.DGisMapView_dgis_cameraTilt, tilt.value)),
                Bearing(array.getFloat(R.styleable.DGisMapView_dgis_cameraBearing, bearing.value.toFloat()).toDouble())
            )
            // Read only when present, so an absent multiplier stays null instead of taking the 1.0
            // fallback.
            R.styleable.DGisMapView_dgis_fontIconSizeMultiplier.let {
                if (array.hasValue(it)) {
                    options.fontIconSizeMultiplier = array.getFloat(it, 1.0f)
                }
            }
            R.styleable.DGisMapView_dgis_copyrightInsetsSides.let {
                if (array.hasValue(it)) {
                    options.copyrightInsetsSides = array.getInt(it, 0)
                }
            }
            array.getString(R.styleable.DGisMapView_dgis_styleAsset)?.let {
                options.styleFile = File.fromAsset(DGis.context(), it)
            }
            // Order matters: dgis_theme sets both names first, then the light and dark attributes
            // override one side each, so theme a with darkTheme b gives light a, dark b.
            array.getString(R.styleable.DGisMapView_dgis_theme)?.let {
                options.setTheme(it)
            }
            array.getString(R.styleable.DGisMapView_dgis_lightTheme)?.let {
                options.lightTheme = it
            }
            array.getString(R.styleable.DGisMapView_dgis_darkTheme)?.let {
                options.darkTheme = it
            }
            // Goes through the renderMode setter, so an XML TEXTURE also sets maxFps to 60; an
            // absent value keeps SURFACE.
            options.renderMode = array.getEnum(R.styleable.DGisMapView_dgis_renderMode, options.renderMode)
            // Recycled only after the last read, as the array must not be used afterwards.
            array.recycle()
            return options
        }
    }
}
