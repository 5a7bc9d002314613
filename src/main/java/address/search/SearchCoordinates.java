/*
 * Formats the two configured 2GIS polygon corner points as query strings, and decides whether a
 * newly picked map position differs from the point already held in the current order draft.
 * Coordinates come from SearchSettings and the draft from the OrderManager singleton. Nothing is
 * cached, so each call reads the current state.
 */
package address.search;

import com.google.android.gms.maps.model.LatLng;

import app.address2.AddressBeforeCreating;
import order.OrderManager;
import app.order3.OrderDraft;
import app.util.MathUtils;

import java.util.Locale;

public class SearchCoordinates {
    /**
     * Returns "lon,lat" with six decimals, or null when either coordinate is exactly 0. Example:
     * lon 30.5 and lat 50.25 give "30.500000,50.250000". Locale.US keeps the dot separator
     * whatever the device locale is.
     */
    public static String getPolygonPoint1Coords() {
        double lon1 = SearchSettings.getTwogisPolygonPoint1Lon();
        double lat1 = SearchSettings.getTwogisPolygonPoint1Lat();

        return lat1 != 0 && lon1 != 0
                ? String.format(Locale.US, "%1$.6f,%2$.6f", lon1, lat1)
                : null;
    }

    public static String getPolygonPoint2Coords() {
        double lon2 = SearchSettings.getTwogisPolygonPoint2Lon();
        double lat2 = SearchSettings.getTwogisPolygonPoint2Lat();

        return lat2 != 0 && lon2 != 0
                ? String.format(Locale.US, "%1$.6f,%2$.6f", lon2, lat2)
                : null;
    }

    /**
     * A null position gives false, and a missing draft or a missing saved point gives true. A
     * stopErrorIndex of -1 selects the draft's first point; any other value selects
     * getNextPoint(stopErrorIndex).
     */
    public static boolean isDifferentFromSavedLocation(LatLng newPosition) {
        if (newPosition != null) {
            OrderDraft draft = OrderManager.getInstance().getOrderDraft();
            if (draft != null) {
                int stopErrorIndex = OrderManager.getInstance().getStopErrorIndex();
                // The new and saved coordinates both go through MathUtils rounding with 7 digits
                // before the exact != comparison.
                double targetLatitude = MathUtils.roundToDigits(newPosition.latitude, 7);
                double targetLongitude = MathUtils.roundToDigits(newPosition.longitude, 7);

                if (stopErrorIndex == -1) {
                    AddressBeforeCreating originPoint = draft.getFirstPoint();
                    if (originPoint != null) {
                        double savedLatitude = MathUtils.round(originPoint.getLatitude(), 7);
                        double savedLongitude = MathUtils.round(originPoint.getLongitude(), 7);
                        return targetLatitude != savedLatitude || targetLongitude != savedLongitude;
                    }
                } else {
                    AddressBeforeCreating stopPoint = draft.getNextPoint(stopErrorIndex);
                    if (stopPoint != null) {
                        double savedLatitude = MathUtils.round(stopPoint.getLatitude(), 7);
                        double savedLongitude = MathUtils.round(stopPoint.getLongitude(), 7);
                        return targetLatitude != savedLatitude || targetLongitude != savedLongitude;
                    }
                }

                return true;
            }
            return true;
        }
        return false;
    }
}
