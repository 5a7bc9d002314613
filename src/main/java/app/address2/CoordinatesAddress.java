/*
 * Builds an address known only by its map position: the title is the coordinates-only resource
 * text and the subtitle is null, so isOnlyCoordinates holds whenever a coordinate is nonzero, and
 * the source is "map".
 */
package app.address2;

import android.content.Context;

import order_map.GeoPosition;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class CoordinatesAddress extends AddressBeforeCreating {

    public CoordinatesAddress(GeoPosition geoPosition){
        Context context = TaxophoneApplication.instance();

        setTitle(context.getString(R.string.address_view_only_coordinates));
        setSubtitle(null);
        setLatitude(geoPosition.getLatitude());
        setLongitude(geoPosition.getLongitude());
        setObtainedFrom("map");
    }

}
