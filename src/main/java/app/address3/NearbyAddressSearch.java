/*
 * Asks the backend for addresses around a coordinate and turns the reply into suggestion objects.
 * searchNearby formats the point's latitude and longitude as strings. fetchNearbyResponse packs
 * them with the radius and the three provider flags into a JSON request and returns the reply body
 * or null. parseNearbyAddresses then reads data.addresses into SuggestedAddressWithPlace entries
 * tagged with the TAXI_MASTER provider; parse failures end in an empty or partial list rather than
 * an exception.
 */
package app.address3;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import address.model.LocationPoint;
import address.model.SuggestedAddress;
import address.model.SuggestedAddressWithPlace;
import address.search.SearchFacade;
import app.rx.schedulers.DebugLogger;
import app.wiring.ApiClient;

import retrofit2.Response;

public class NearbyAddressSearch {

    /**
     * The result is never null, because parseNearbyAddresses catches whatever it cannot read and
     * returns the list built so far.
     */
    public static ArrayList<SuggestedAddress> searchNearby(LocationPoint location,
                                                          double radius,
                                                          boolean searchInGoogle,
                                                          boolean searchInTm,
                                                          boolean searchIn2Gis) {
        return parseNearbyAddresses(fetchNearbyResponse(radius,
                String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude()),
                searchInGoogle,
                searchInTm,
                searchIn2Gis));
    }

    private static JsonObject fetchNearbyResponse(double radius,
                                                 String latitude,
                                                 String longitude,
                                                 boolean searchInGoogle,
                                                 boolean searchInTm,
                                                 boolean searchIn2Gis) {
        // The lat and lon keys carry the coordinates parsed back from their string form with
        // Float.valueOf, while radius keeps its double value; the three flags map to
        // search_in_google, search_in_tm and search_in_2gis.
        JsonObject json = new JsonObject();
        json.addProperty("radius", radius);
        json.addProperty("lat", Float.valueOf(latitude));
        json.addProperty("lon", Float.valueOf(longitude));
        json.addProperty("search_in_google", Boolean.valueOf(searchInGoogle));
        json.addProperty("search_in_tm", Boolean.valueOf(searchInTm));
        json.addProperty("search_in_2gis", Boolean.valueOf(searchIn2Gis));

        // A null Response and an empty body both fall through to the debug log and a null return.
        Response<JsonObject> response = ApiClient.getInstance().searchNearbyAddresses(json);
        if (response != null && response.body() != null) {
            return response.body();
        }

        DebugLogger.getInstance().debugWithTag(NearbyAddressSearch.class,
                "TAXI_MASTER",
                "response или response.body null");
        return null;
    }

    /**
     * Package-private so a ready JsonObject can be parsed directly. A null response is not checked
     * first: getAsJsonObject then throws inside the try, the exception is logged and the empty
     * list is returned. A missing data object or addresses array also gives an empty list.
     */
    static ArrayList<SuggestedAddress> parseNearbyAddresses(JsonObject response) {
        ArrayList<SuggestedAddress> result = new ArrayList<>();

        try {
            JsonObject data = response.getAsJsonObject("data");
            if (data == null) {
                return result;
            }

            JsonArray addresses = data.getAsJsonArray("addresses");
            if (addresses == null) {
                return result;
            }

            // Street, house and point may be absent and are then null. Any other missing field, or a
            // non-object element, throws and stops the loop, and the entries already added are kept.
            for (JsonElement address : addresses) {
                JsonObject addressObj = (JsonObject) address;
                String city = addressObj.get("city").getAsString();
                String street = optString(addressObj, "street");
                String house = optString(addressObj, "house");
                String point = optString(addressObj, "point");
                String kind = addressObj.get("kind").getAsString();
                double lat = addressObj.get("lat").getAsDouble();
                double lon = addressObj.get("lon").getAsDouble();

                // Kind text point, street or house selects the matching AddressType; any other
                // text leaves the type null, and the entry is still added.
                SuggestedAddress.AddressType type = null;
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
                            break;
                    }
                }

                // The provider is fixed to TAXI_MASTER and the last argument is null, where the
                // text search passes the place_id.
                LocationPoint locationPoint = new LocationPoint(lat, lon);
                SuggestedAddressWithPlace suggestedAddress = new SuggestedAddressWithPlace(street,
                        house,
                        city,
                        point,
                        locationPoint,
                        type,
                        SearchFacade.SearchProvider.TAXI_MASTER,
                        null);
                result.add(suggestedAddress);
            }
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
        }

        return result;
    }

    /**
     * Returns null both when the key is absent and when it holds JSON null; any other element is
     * read with getAsString, which throws for arrays and objects.
     */
    private static String optString(JsonObject jsonObject, String name) {
        JsonElement value = jsonObject.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
