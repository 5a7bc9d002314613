/*
 * Turns a Gson JSON object into a City. id, name and visible are read directly, the center comes
 * from the top-level latitude, longitude and radius, and the ranges come from an array of lat/lon
 * objects. position_in_list is optional. The two helpers return null on a parse error or
 * NullPointerException, so a bad center or range leaves that field null without failing the whole
 * city.
 */
package group;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import city.City;

import geo.GeoPoint2;
import geo.Polygon2;

class CityDeserializer implements JsonDeserializer<City> {

    /**
     * Missing fields default to zero: {"latitude": 55.7} gives coordinates (55.7, 0.0, 0).
     */
    private City.Coordinates parseRange(JsonObject e) {
        try {
            JsonElement jsonElementLatitude = e.get("latitude");
            JsonElement jsonElementLongitude = e.get("longitude");
            JsonElement jsonElementRadius = e.get("radius");
            return new City.Coordinates(
                    jsonElementLatitude != null ? jsonElementLatitude.getAsDouble() : 0.0d,
                    jsonElementLongitude != null ? jsonElementLongitude.getAsDouble() : 0.0d,
                    jsonElementRadius != null ? jsonElementRadius.getAsInt() : 0
            );
        } catch (JsonParseException | NullPointerException unused) {
            return null;
        }
    }

    private Polygon2 parsePolygon(JsonArray jsonArray) {
        try {
            // One point per array element; an element without lat or lon raises a
            // NullPointerException that nulls the whole polygon. A missing ranges key reaches here
            // as null and fails on size() the same way.
            GeoPoint2[] p = new GeoPoint2[jsonArray.size()];
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject asJsonObject = jsonArray.get(i).getAsJsonObject();
                p[i] = new GeoPoint2(
                        asJsonObject.get("lat").getAsDouble(),
                        asJsonObject.get("lon").getAsDouble()
                );
            }
            return new Polygon2(p);
        } catch (JsonParseException | NullPointerException unused) {
            return null;
        }
    }

    @Override
    public City deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        City city = new City();
        // These three fields are required: if one is absent, get returns null and the resulting
        // NullPointerException leaves deserialize.
        city.setId(jsonObject.get("id").getAsInt());
        city.setName(jsonObject.get("name").getAsString());
        city.setVisible(jsonObject.get("visible").getAsBoolean());
        city.setCenter(parseRange(jsonObject));
        city.setRanges(parsePolygon(jsonObject.getAsJsonArray("ranges")));

        JsonElement jsonElementPos = jsonObject.get("position_in_list");
        // Only a primitive value is applied, so a missing or non-primitive position leaves the
        // City's default in place.
        if (jsonElementPos != null && jsonElementPos.isJsonPrimitive()) {
            city.setPositionInList(jsonElementPos.getAsInt());
        }
        return city;
    }
}
