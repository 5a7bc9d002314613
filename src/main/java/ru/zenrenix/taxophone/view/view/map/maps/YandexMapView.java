package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

/**
 * Stand-in for the Yandex map: the Yandex map kit is not available to this build, so the Yandex
 * provider shows the online OSM map, with the same markers, routes and gestures.
 */
public class YandexMapView extends OnlineOsmMapView {

    public YandexMapView(Context context) {
        super(context);
    }
}
