/*
 * Turns a coordinate into one address suggestion. The latitude and longitude go to
 * Geocoder.forwardGeocode together with timeTracking, and the reply's "address" object is read
 * into a SuggestedAddressWithPlace tagged TM_GEO_SERVICE. A missing response, a missing "address"
 * object or any parse failure yields null.
 */
package app.geocoder;

import com.google.gson.JsonObject;

import address.model.LocationPoint;
import address.model.SuggestedAddress;
import address.model.SuggestedAddressWithPlace;
import address.search.SearchFacade;
import app.address3.NearbyAddressSearch;
import app.rx.schedulers.DebugLogger;
import geocoder.Geocoder;

import retrofit2.Response;

public class ReverseGeocoder {

    /**
     * position must be non-null, since its coordinates are read before any request.
     */
    public static SuggestedAddress reverseGeocode(LocationPoint position, int timeTracking) {
        return parseAddress(requestAddressJson(position.getLatitude(), position.getLongitude(), timeTracking));
    }

    private static JsonObject requestAddressJson(double lat, double lon, int timeTracking) {
        Response<JsonObject> response = Geocoder.getInstance().forwardGeocode(lat, lon, timeTracking);
        if (response != null && response.body() != null) {
            return response.body();
        }
        DebugLogger.getInstance().debugWithTag(NearbyAddressSearch.class, "geocoder_api", "response или response.body = null");
        return null;
    }

    /**
     * Absent fields default to an empty string or 0.0, but a field present as JSON null makes
     * Gson's getAsString or getAsDouble throw; this is logged and gives null. Unlike
     * AddressSearcher, the position is kept for every type, streets included.
     */
    static SuggestedAddress parseAddress(JsonObject jObject) {
        if (jObject == null) return null;
        try {
            JsonObject ao = jObject.getAsJsonObject("address");
            if (ao != null) {
                SuggestedAddress.AddressType type;
                LocationPoint position;
                // A missing kind becomes an empty string, which the switch maps to UNKNOWN.
                String kind = ao.get("kind") != null ? ao.get("kind").getAsString() : "";
                String address = kind;
                String city = ao.get("city") != null ? ao.get("city").getAsString() : "";
                String streetVal = ao.get("street") != null ? ao.get("street").getAsString() : "";
                String houseVal = ao.get("house") != null ? ao.get("house").getAsString() : "";
                String pointDescription = ao.get("point") != null ? ao.get("point").getAsString() : "";
                double lat = ao.get("lat") != null ? ao.get("lat").getAsDouble() : 0.0d;
                double lng = ao.get("lon") != null ? ao.get("lon").getAsDouble() : 0.0d;

                if (address != null) {
                    switch (address) {
                        case "point":
                            type = SuggestedAddress.AddressType.POINT;
                            break;
                        case "street":
                            type = SuggestedAddress.AddressType.STREET;
                            break;
                        case "house":
                            type = SuggestedAddress.AddressType.HOUSE;
                            break;
                        default:
                            type = SuggestedAddress.AddressType.UNKNOWN;
                            break;
                    }
                } else type = SuggestedAddress.AddressType.UNKNOWN;

                position = new LocationPoint(lat, lng);
                return new SuggestedAddressWithPlace(streetVal, houseVal, city, pointDescription, position, type, SearchFacade.SearchProvider.TM_GEO_SERVICE, null);
            }
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
        }
        return null;
    }
}
