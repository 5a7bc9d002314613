/*
 * Base for screen-specific map setups: createMap builds the provider's view from MapSettings, lets
 * the subclass's configureMap set listener, display type and start position on it, then calls
 * initMapView. configureMap works on the view just created, so the steps run in that order.
 * mapView stays null when the provider is NONE or the vector provider's key file is absent, so
 * configureMap implementations check it and createMap can return null.
 */
package app.map.markers;

import android.content.Context;
import android.content.res.AssetManager;

import java.util.Arrays;

import app.map.MapSettings;
import app.rx.schedulers.DebugLogger;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.map.maps.CrewMapView;
import ru.zenrenix.taxophone.view.view.map.maps.CustomMapView;
import ru.zenrenix.taxophone.view.view.map.maps.AllaLinMapView;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.OfflineCustomMapView;
import ru.zenrenix.taxophone.view.view.map.maps.OfflineAllaLinMapView;
import ru.zenrenix.taxophone.view.view.map.maps.OnlineOsmMapView;
import ru.zenrenix.taxophone.view.view.map.maps.OsmMapView;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;

/**
 * Creates the map view for the selected map provider and configures it.
 */
public abstract class MapHost {

    /** Map framework itself. */
    MapViewBase mapView;

    /** Tells whether the 2GIS SDK key file is present in the assets. */
    private boolean hasAllaLinKey() {
        final AssetManager assetManager = TaxophoneApplication.getApplication().getResources().getAssets();
        // Without an asset manager, or on any error while listing, the key counts as absent;
        // errors are logged.
        if (assetManager == null) {
            return false;
        }
        try {
            // Lists only the top level of the assets.
            final String[] list = assetManager.list("");
            if (list != null && list.length > 0) {
                return Arrays.asList(list).contains("dgissdk.key");
            }
        } catch (final Throwable e) {
            DebugLogger.getInstance().logException(e);
        }
        return false;
    }

    private void notifyMapReady() {
        if (mapView != null)
            mapView.initMapView();
    }

    private void createMapView(Context context) {
        final MapSettings.MapProvider mapProvider = MapSettings.getInstance().getMapProvider();
        // The vector provider needs the key file; without it no view is created and setMapType is
        // skipped.
        if (mapProvider == MapSettings.MapProvider.DOUBLE_GIS_VECTOR && !hasAllaLinKey()) {
            mapView = null;
            return;
        }
        // The offline flag only matters for the providers that have an offline variant.
        final boolean isOffline = MapSettings.getInstance().isOffline();
        switch (mapProvider) {
            case OSM:
                mapView = isOffline ? new OsmMapView(context) : new OnlineOsmMapView(context);
                break;
            case NONE:
                mapView = null;
                break;
            case GOOGLE:
            case GOOGLE_SATELLITE:
                mapView = new GoogleMapView(context);
                break;
            case YANDEX:
                mapView = new YandexMapView(context);
                break;
            case DOUBLE_GIS:
                mapView = isOffline ? new OfflineAllaLinMapView(context) : new AllaLinMapView(context);
                break;
            case CUSTOM:
                mapView = isOffline ? new OfflineCustomMapView(context) : new CustomMapView(context);
                break;
            case DOUBLE_GIS_VECTOR:
                mapView = new CrewMapView(context);
                break;
        }

        // mapView is null here for NONE, so only created views get the provider type.
        if (mapView != null) {
            mapView.setMapType(mapProvider);
        }
    }

    /**
     * Each call creates a new view and replaces the previous mapView.
     */
    public MapViewBase createMap(final Context context, MapViewBase.MapViewListener listener) {

        // Create map view depending on selected map type
        createMapView(context);

        // Map settings
        configureMap(listener);

        // All done - init mapview
        notifyMapReady();
        return mapView;
    }

    /**
     * Allows to configure map for UI.
     *
     * @param listener Listener to set on the map.
     */
    protected abstract void configureMap(MapViewBase.MapViewListener listener);
}
