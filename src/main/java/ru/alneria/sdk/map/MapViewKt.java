/*
 * Map view helpers that set the map's theme attribute, read night mode from a Configuration, pick
 * a night or day default background colour, and find the enclosing MapView.
 */
package ru.alneria.sdk.map;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;

public final class MapViewKt {
    static final void setTheme(Map $this$setTheme, String theme) {
        MapExtraKt.setAttribute($this$setTheme, "theme", new AttributeValue(theme));
    }

    static final boolean getNightMode(Configuration $this$nightMode) {
        // Masks uiMode down to its night bits; only the masked value 32 returns true, and every
        // other value counts as day.
        int nightModeFlags = $this$nightMode.uiMode & 48;
        return nightModeFlags == 32;
    }

    static final int getDefaultBackgoundColor(boolean $this$defaultBackgoundColor) {
        return $this$defaultBackgoundColor ? Color.rgb(28, 34, 43) : Color.rgb(245, 242, 224);
    }

    /**
     * The view itself if it is a MapView, else the nearest MapView among its parents, or null.
     */
    static final MapView findMapView(View view) {
        Object current = view;
        while (current instanceof View) {
            if (current instanceof MapView) {
                return (MapView) current;
            }
            // The loop stops when getParent returns null or a parent that is not a View, and the
            // method then returns null.
            current = ((View) current).getParent();
        }
        return null;
    }
}
