/*
 * Sends an address search with the given filters to Geocoder.reverseGeocode and turns the JSON
 * reply into suggestions tagged with the TAXI_MASTER provider. requestAddressesJson swaps a
 * missing response or body for an empty JsonObject, which parseAddresses reads as having no
 * entries, so failures reach the caller as an empty list. Each element of the reply's "addresses"
 * array becomes one SuggestedAddressWithPlace.
 */
package app.geocoder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import address.model.LocationPoint;
import address.model.SuggestedAddress;
import address.model.SuggestedAddressWithPlace;
import address.search.SearchFacade;
import app.rx.schedulers.DebugLogger;
import geocoder.Geocoder;

import retrofit2.Response;

public class AddressSearcher {
    /**
     * Passes every argument to the geocoder unchanged; on a null response or body it logs the fact
     * and returns an empty object instead of null.
     */
    private static JsonObject requestAddressesJson(String kind, String city, String street, boolean limitByAddress, boolean limitByCity, boolean limitByStreet, boolean useSoftLimit, int limit, double northeastLatitude, double northeastLongitude, double southwestLatitude, boolean stopOnError, String filter) {
        Response<JsonObject> response = Geocoder.getInstance().reverseGeocode(kind, city, street, limitByAddress, limitByCity, limitByStreet, useSoftLimit, limit, northeastLatitude, northeastLongitude, southwestLatitude, stopOnError, filter);
        if (response != null && response.body() != null) {
            return response.body();
        }
        DebugLogger.getInstance().debugWithTag(AddressSearcher.class, "geocoder_api", "response или response.body = null");
        return new JsonObject();
    }

    /**
     * Any exception, such as an element that isn't an object or an "addresses" value that isn't an
     * array, is logged and ends parsing, and the entries built before it are still returned. A
     * null object or a missing array gives an empty list.
     */
    static ArrayList<SuggestedAddress> parseAddresses(JsonObject jObject) {
        ArrayList<SuggestedAddress> addressList = new ArrayList<>();
        try {
            if (jObject != null) {
                JsonArray ja = jObject.getAsJsonArray("addresses");
                if (ja != null && ja.isJsonArray()) {
                    for (JsonElement je : ja) {
                        SuggestedAddress.AddressType type;
                        LocationPoint position;
                        String cityVal;
                        String streetVal;
                        String houseVal;
                        String pointDescription;
                        JsonObject oject = (JsonObject) je;
                        // Only "point", "street" and "house" map to their own types; a missing or
                        // other kind gives UNKNOWN, and such an entry keeps empty strings and a
                        // null position.
                        String kind = oject.get("kind") != null ? oject.get("kind").getAsString() : null;
                        if (kind != null) {
                            switch (kind) {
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
                        JsonElement cityObj = oject.get("city");
                        JsonElement streetObj = oject.get("street");
                        JsonElement houseObj = oject.get("house");
                        JsonElement pointObj = oject.get("point");
                        JsonElement latObj = oject.get("lat");
                        JsonElement lngObj = oject.get("lon");

                        // These empty defaults stay for unknown kinds; for known kinds, a field
                        // that is absent or JSON null also becomes an empty string.
                        cityVal = pointDescription = streetVal = houseVal = "";
                        double lat = 0.0d;
                        double lng = 0.0d;
                        position = null;
                        if (kind != null && (kind.equals("point") || kind.equals("street") || kind.equals("house"))) {
                            cityVal = cityObj != null && !cityObj.isJsonNull() ? cityObj.getAsString() : "";
                            streetVal = streetObj != null && !streetObj.isJsonNull() ? streetObj.getAsString() : "";
                            houseVal = houseObj != null && !houseObj.isJsonNull() ? houseObj.getAsString() : "";
                            pointDescription = pointObj != null && !pointObj.isJsonNull() ? pointObj.getAsString() : "";
                            // при ошибке разбора координата остаётся 0.0
                            if (latObj != null) {
                                try {
                                    lat = latObj.getAsDouble();
                                } catch (Exception e) {
                                    DebugLogger.getInstance().logException(e);
                                }
                            }
                            if (lngObj != null) {
                                try {
                                    lng = lngObj.getAsDouble();
                                } catch (Exception e) {
                                    DebugLogger.getInstance().logException(e);
                                }

                            }
                            // Built even when lat or lon is absent, leaving 0.0 for that
                            // coordinate.
                            position = new LocationPoint(lat, lng);
                        }
                        if (kind != null && kind.equals("point")) {
                            pointDescription = pointObj != null && !pointObj.isJsonNull() ? pointObj.getAsString() : "";
                        }

                        // Street suggestions drop the position, so only point and house entries
                        // carry coordinates.
                        addressList.add(new SuggestedAddressWithPlace(streetVal, houseVal, cityVal, pointDescription, type == SuggestedAddress.AddressType.STREET ? null : position, type, SearchFacade.SearchProvider.TAXI_MASTER, null));
                    }
                }
            }
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
        }
        return addressList;
    }

    /**
     * Fetches and parses in one call; the helpers above fold errors into an empty list.
     */
    public static ArrayList<SuggestedAddress> searchAddresses(String kind, String city, String street, boolean limitByAddress, boolean limitByCity, boolean limitByStreet, boolean useSoftLimit, int limit, double northeastLatitude, double northeastLongitude, double southwestLatitude, boolean stopOnError, String filter) {

        JsonObject object = requestAddressesJson(kind, city, street, limitByAddress, limitByCity, limitByStreet, useSoftLimit, limit, northeastLatitude, northeastLongitude, southwestLatitude, stopOnError, filter);

        if (object != null) {
            return parseAddresses(object);
        }
        return null;
    }


}
