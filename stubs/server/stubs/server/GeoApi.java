// Stand-in server, not the real services: the push registration API and the geocoders (the taxi
// geoservice, the 2GIS-style catalog, the Yandex-style geocoder and locator), all answering from
// one small table of streets, houses and places in the stand-in cities.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.TaxiApi.City;

import static stubs.server.StubServer.arr;
import static stubs.server.StubServer.metres;
import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.str;

/**
 * Every geocoder answer here comes only from the fixed STREETS and PLACES tables of two cities, so
 * a public geocoder's real map data is never consulted and an address outside those tables is
 * never found.
 */
final class GeoApi {
    /** City, street, first house's point, step to the next house, number of houses. */
    static final Object[][] STREETS = {
            {TaxiApi.RIVERTON, "Central Street", 55.7558, 37.6173, 0.0004, 0.0006, 40},
            {TaxiApi.RIVERTON, "Station Avenue", 55.7610, 37.6010, -0.0005, 0.0002, 30},
            {TaxiApi.RIVERTON, "Park Lane", 55.7480, 37.6320, 0.0003, -0.0004, 25},
            {TaxiApi.RIVERTON, "Harbour Road", 55.7420, 37.5900, 0.0002, 0.0008, 30},
            {TaxiApi.LAKESIDE, "Canal Street", 59.9343, 30.3351, 0.0003, 0.0007, 40},
            {TaxiApi.LAKESIDE, "Bridge Road", 59.9400, 30.3200, -0.0004, 0.0003, 30},
            {TaxiApi.LAKESIDE, "Harbour Lane", 59.9200, 30.3700, 0.0015, 0.0, 20}};
    /** Places: city, name, street, house. */
    static final Object[][] PLACES = {
            {TaxiApi.RIVERTON, "Riverton Railway Station", "Station Avenue", 1},
            {TaxiApi.RIVERTON, "City Park", "Park Lane", 12},
            {TaxiApi.LAKESIDE, "Lakeside Pier", "Canal Street", 1}};
    static final Pattern NUMBER = Pattern.compile("\\b(\\d+)\\b");
    static final Map<String, JsonObject> devices = new LinkedHashMap<>();

    private GeoApi() {
    }

    static void reset() {
        devices.clear();
    }

    static JsonObject house(Object[] s, int n) {
        City c = (City) s[0];
        return obj("kind", "house", "city", c.name, "street", s[1], "house", String.valueOf(n), "point", "",
                "lat", (double) s[2] + (n - 1) * (double) s[4], "lon", (double) s[3] + (n - 1) * (double) s[5]);
    }

    static JsonObject street(Object[] s) {
        JsonObject middle = house(s, ((int) s[6] + 1) / 2);
        return obj("kind", "street", "city", ((City) s[0]).name, "street", s[1], "house", "", "point", "",
                "lat", middle.get("lat"), "lon", middle.get("lon"));
    }

    static JsonObject place(Object[] p) {
        for (Object[] s : STREETS) {
            if (s[0] == p[0] && s[1].equals(p[2])) {
                JsonObject h = house(s, (int) p[3]);
                h.addProperty("kind", "point");
                h.addProperty("point", (String) p[1]);
                return h;
            }
        }
        throw new IllegalStateException("place without street");
    }

    static double distance(JsonObject a, double lat, double lon) {
        return metres(a.get("lat").getAsDouble(), a.get("lon").getAsDouble(), lat, lon);
    }

    static List<JsonObject> sorted(List<JsonObject> list, double lat, double lon, int limit) {
        list.sort((a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon)));
        return new ArrayList<>(list.subList(0, Math.min(limit, list.size())));
    }

    /**
     * Places and streets whose name and city hold every word of the text; with a number in the
     * text, that house of each matching street. Nearest to lat/lon first.
     */
    static JsonArray searchText(String text, double lat, double lon, int limit) {
        return arr(searchList(text, lat, lon, limit));
    }

    static List<JsonObject> searchList(String text, double lat, double lon, int limit) {
        List<JsonObject> found = new ArrayList<>();
        if (text == null) return found;
        Matcher m = NUMBER.matcher(text);
        Integer number = m.find() ? Integer.valueOf(m.group(1)) : null;
        List<String> words = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.US).replaceAll("\\b\\d+\\b", " ").split("[^\\p{L}]+")) {
            if (w.length() >= 2) words.add(w);
        }
        if (words.isEmpty()) return found;
        for (Object[] p : PLACES) {
            if (matches(words, p[1] + " " + ((City) p[0]).name)) found.add(place(p));
        }
        for (Object[] s : STREETS) {
            if (!matches(words, s[1] + " " + ((City) s[0]).name)) continue;
            if (number != null && number >= 1 && number <= (int) s[6]) {
                found.add(house(s, number));
            } else {
                found.add(street(s));
            }
        }
        return sorted(found, lat, lon, limit);
    }

    static boolean matches(List<String> words, String name) {
        String n = name.toLowerCase(Locale.US);
        for (String w : words) {
            if (!n.contains(w)) return false;
        }
        return true;
    }

    /** Places and houses within radius metres of the point, nearest first. */
    static JsonArray nearby(double lat, double lon, double radius, int limit) {
        return arr(nearbyList(lat, lon, radius, limit));
    }

    static List<JsonObject> nearbyList(double lat, double lon, double radius, int limit) {
        List<JsonObject> found = new ArrayList<>();
        for (Object[] p : PLACES) {
            if (distance(place(p), lat, lon) <= radius) found.add(place(p));
        }
        for (Object[] s : STREETS) {
            for (int n = 1; n <= (int) s[6]; n++) {
                JsonObject h = house(s, n);
                if (distance(h, lat, lon) <= radius) found.add(h);
            }
        }
        return sorted(found, lat, lon, limit);
    }

    static City nearestCity(double lat, double lon) {
        City best = null;
        for (City c : Arrays.asList(TaxiApi.RIVERTON, TaxiApi.LAKESIDE)) {
            if (best == null || metres(lat, lon, c.lat, c.lon) < metres(lat, lon, best.lat, best.lon)) best = c;
        }
        return best;
    }

    /** One bus line per company city, along its first street. */
    static List<Object[]> busStreets(TaxiApi.Company co) {
        List<Object[]> list = new ArrayList<>();
        for (City c : co.cities) {
            for (Object[] s : STREETS) {
                if (s[0] == c) {
                    list.add(s);
                    break;
                }
            }
        }
        return list;
    }

    static List<JsonObject> stops(Object[] s) {
        List<JsonObject> list = new ArrayList<>();
        for (int n = 1; n <= (int) s[6]; n += 10) {
            JsonObject h = house(s, n);
            list.add(obj("stop_id", ((City) s[0]).id * 100 + n, "name", s[1] + ", " + n, "lat", h.get("lat"), "lon", h.get("lon")));
        }
        return list;
    }

    static JsonArray busStops(TaxiApi.Company co) {
        List<JsonObject> all = new ArrayList<>();
        for (Object[] s : busStreets(co)) all.addAll(stops(s));
        return arr(all);
    }

    static JsonArray busRoutes(TaxiApi.Company co) {
        List<JsonObject> routes = new ArrayList<>();
        for (Object[] s : busStreets(co)) {
            List<JsonObject> direct = stops(s), back = new ArrayList<>(direct), coords = new ArrayList<>(), there = new ArrayList<>(), home = new ArrayList<>();
            java.util.Collections.reverse(back);
            for (int i = 0; i < direct.size(); i++) {
                coords.add(obj("lat", direct.get(i).get("lat"), "lon", direct.get(i).get("lon")));
                there.add(obj("stop_id", direct.get(i).get("stop_id"), "time", String.format(Locale.US, "08:%02d", i * 5)));
                home.add(obj("stop_id", back.get(i).get("stop_id"), "time", String.format(Locale.US, "09:%02d", i * 5)));
            }
            // as the app reads a route set: route_id, coords, stops by stop_id, trip times by stop_id, day types by id
            routes.add(obj("route_id", routes.size() + 1, "name", "Bus " + (routes.size() + 1) + " " + s[1], "view_index", routes.size(),
                    "color", "#2E7D32", "coords", arr(coords), "stops", obj("direct_way", arr(direct), "back_way", arr(back)),
                    "trips", arr(Arrays.asList(obj("direct_way", arr(there), "back_way", arr(home), "days_of_week", arr(Arrays.asList(1, 2, 3, 4, 5)),
                            "work_day_types", arr(Arrays.asList(1)))))));
        }
        return arr(routes);
    }

    /** /api/{version}/devices: body platform, push_token, device_id, release, app_key. */
    static JsonElement push(StubServer.Req r) {
        if (r.seg.length < 3 || !r.seg[2].equals("devices")) {
            r.status = 404;
            return obj("error", "not found");
        }
        if (r.method.equals("DELETE")) {
            JsonObject gone = r.seg.length > 3 ? devices.remove(r.seg[3]) : null;
            r.status = gone == null ? 404 : 200;
            return obj("unregistered", gone != null);
        }
        String token = str(r.body, "push_token");
        if (token == null || token.isEmpty() || str(r.body, "device_id") == null) {
            r.status = 422;
            return obj("error", "push_token and device_id are required");
        }
        devices.put(token, r.body);
        return obj("registered", true, "push_token", token, "devices", devices.size());
    }

    /** /tm_geoservice/{method}: no envelope. */
    static JsonElement tm(StubServer.Req r, String method) {
        double lat = r.d("lat", 0), lon = r.d("lon", 0);
        switch (method) {
            case "forward_geocode": List<JsonObject> near = nearbyList(lat, lon, r.d("radius", 0) > 0 ? r.d("radius", 0) : 300, 1);
                return near.isEmpty() ? new JsonObject() : obj("address", near.get(0));
            case "reverse_geocode": return obj("addresses", searchText(r.s("text"), lat, lon, r.s("limit") == null ? 20 : (int) r.l("limit")));
            case "timezone_by_coords": City c = nearestCity(lat, lon);
                return obj("timezone", c.timezone, "utc_offset", c.utcOffset);
            default: r.status = 404;
                return obj("error", "not found");
        }
    }

    /** /2gis/search and /2gis/items: point and sort_point are "lon,lat". */
    static JsonElement gis(StubServer.Req r) {
        // No API key is read or checked here, while the public 2GIS catalog API refuses requests
        // without one; any query is answered from the table's streets and places.
        String point = r.s("point") != null ? r.s("point") : r.s("sort_point");
        double lat = TaxiApi.RIVERTON.lat, lon = TaxiApi.RIVERTON.lon;
        if (point != null && point.contains(",")) {
            lon = Double.parseDouble(point.split(",")[0]);
            lat = Double.parseDouble(point.split(",")[1]);
        }
        int limit = r.s("limit") == null ? 10 : (int) r.l("limit");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject a : searchList(r.s("q"), lat, lon, limit)) {
            JsonObject geometry = obj("selection", "POINT(" + a.get("lon").getAsDouble() + " " + a.get("lat").getAsDouble() + ")");
            JsonArray adm = arr(Arrays.asList(obj("type", "city", "name", str(a, "city"))));
            switch (str(a, "kind")) {
                case "house": items.add(obj("type", "building", "name", str(a, "street") + ", " + str(a, "house"), "address",
                        obj("components", arr(Arrays.asList(obj("type", "street_number", "street", str(a, "street"), "number", str(a, "house"))))),
                        "geometry", geometry, "adm_div", adm));
                    break;
                case "street": items.add(obj("type", "street", "name", str(a, "street"), "geometry", geometry, "adm_div", adm));
                    break;
                default: items.add(obj("type", "attraction", "name", str(a, "point"), "geometry", geometry, "adm_div", adm));
            }
        }
        return obj("meta", obj("code", 200), "result", obj("total", items.size(), "items", arr(items)));
    }

    /** /yandex/geocode (text, or "lon,lat" for the nearest house) and /yandex/locate. */
    static JsonElement yandex(StubServer.Req r, String method) {
        if (method.equals("locate")) return locate(r.body);
        // The apikey, lang and results parameters are not read here, while the public Yandex
        // geocoder requires an apikey. A text query gets at most 10 results ranked by distance
        // from Riverton's centre. A "lon,lat" query gets only the single nearest house or place
        // within 1000 m.
        String q = r.s("geocode") == null ? "" : r.s("geocode");
        List<JsonObject> found;
        Matcher m = Pattern.compile("^\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*$").matcher(q);
        if (m.find()) {
            found = nearbyList(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)), 1000, 1);
        } else {
            found = searchList(q, TaxiApi.RIVERTON.lat, TaxiApi.RIVERTON.lon, 10);
        }
        List<JsonObject> members = new ArrayList<>();
        for (JsonObject a : found) {
            String kind = str(a, "kind").equals("point") ? "other" : str(a, "kind");
            String name = kind.equals("house") ? str(a, "street") + ", " + str(a, "house") : kind.equals("street") ? str(a, "street") : str(a, "point");
            JsonObject thoroughfare = obj("ThoroughfareName", str(a, "street"));
            if (!str(a, "house").isEmpty()) thoroughfare.add("Premise", obj("PremiseNumber", str(a, "house")));
            JsonObject country = obj("AddressLine", str(a, "city") + ", " + name, "CountryName", "Stand-in land", "AdministrativeArea",
                    obj("AdministrativeAreaName", str(a, "city") + " region", "Locality", obj("LocalityName", str(a, "city"), "Thoroughfare", thoroughfare)));
            members.add(obj("GeoObject", obj("name", name, "description", str(a, "city"),
                    "Point", obj("pos", a.get("lon").getAsDouble() + " " + a.get("lat").getAsDouble()),
                    "metaDataProperty", obj("GeocoderMetaData", obj("kind", kind, "text", str(a, "city") + ", " + name,
                            "AddressDetails", obj("Country", country))))));
        }
        return obj("response", obj("GeoObjectCollection", obj("metaDataProperty", obj("GeocoderResponseMetaData",
                obj("request", q, "found", members.size())), "featureMember", arr(members))));
    }

    /**
     * A cell or Wi-Fi list places the device near the stand-in city that its first identifier picks;
     * the loopback address alone gives the first city's centre, less precisely.
     */
    static JsonObject locate(JsonObject body) {
        // The public locator estimates a position from the networks it is sent; here the city and
        // an offset come only from the hash of the first Wi-Fi or cell entry's JSON text, with
        // Wi-Fi checked first. A hash whose absolute value leaves 37 modulo 100 moves both
        // coordinates by 0.0037 degrees. The type is reported as wifi even when the entry is a
        // cell.
        String id = null;
        for (String list : new String[]{"wifi_networks", "gsm_cells"}) {
            JsonElement e = body.get(list);
            if (id == null && e != null && e.isJsonArray() && e.getAsJsonArray().size() > 0) id = e.getAsJsonArray().get(0).toString();
        }
        List<City> cities = Arrays.asList(TaxiApi.RIVERTON, TaxiApi.LAKESIDE);
        City c = cities.get(id == null ? 0 : Math.abs(id.hashCode()) % cities.size());
        double shift = id == null ? 0 : (Math.abs(id.hashCode()) % 100) / 10000.0;
        return obj("position", obj("latitude", c.lat + shift, "longitude", c.lon + shift, "altitude", 0.0,
                "precision", id == null ? 20000.0 : 100.0, "type", id == null ? "ip" : "wifi"));
    }
}
