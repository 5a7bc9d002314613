/*
 * Sets a Geocoder's package-private service field to the given geoservice client and does nothing
 * else.
 */
package geocoder;

import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

public final class GeocoderInjector {

    public static void inject(final Geocoder geocoder, TMGeoserviceApiService tmGeoserviceApiService) {
        geocoder.service = tmGeoserviceApiService;
    }
}
