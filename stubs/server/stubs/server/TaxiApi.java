// Stand-in server, not the real service: the taxi API's companies, sign-in, client accounts,
// catalogue (crew groups, requirements, crews), config, news, promo codes, route transport and
// road events. Order calls are passed to OrderApi.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import static stubs.server.StubServer.arr;
import static stubs.server.StubServer.flag;
import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.str;

/**
 * Answers the taxi API's calls from static in-memory state: handle picks the company by a key
 * found in a request header, named by the stub.keyHeader property or else any header, and replies
 * 403 with code 4 when none matches. Calls that need no sign-in are answered first; most others
 * need a client found by the Authorization token. Clients live in the phone and token maps:
 * register makes one and prints a random four-digit code, sign_in swaps that client's token, and
 * reset empties the maps, the road events and the companies' news. Replies are mostly wrapped by
 * ok or err as code, descr and data.
 */
final class TaxiApi {
    // Codes the app checks: 4 service/company error, 100-103 sign-in (101 wrong SMS code, 102 no
    // code asked for this phone, 103 a required field empty), 109 no permission, 110 not found.
    static final int NO_COMPANY = 4, WRONG_CODE = 101, NO_CODE = 102, EMPTY_FIELD = 103, NOT_FOUND = 110;

    static final class City {
        final int id;
        final String name, timezone;
        final double lat, lon;
        final int radius, utcOffset;

        City(int id, String name, double lat, double lon, int radius, String timezone, int utcOffset) {
            this.id = id;
            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.radius = radius;
            this.timezone = timezone;
            this.utcOffset = utcOffset;
        }
    }

    static final class Company {
        final int id;
        final String key, name;
        final List<City> cities;
        /** The company's screen settings (flags by name) that get_customization hands out. */
        final JsonObject customization = new JsonObject();
        /** The news the company publishes (get_news); null: its two standing items. */
        List<JsonObject> news;

        Company(int id, String key, String name, City... cities) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.cities = Arrays.asList(cities);
            customization.addProperty("orders_count", 50);
            customization.addProperty("max_searched_items_count", 10);  // address search: rows shown, typed chars before a search
            customization.addProperty("min_chars_for_search", 3);
            customization.addProperty("min_searching_meters", 300);  // the pin's nearby search radius
        }
    }

    static final class Client {
        final int id;
        final String phone;
        String code, token;
        double balance, bonus;
        final JsonObject profile = new JsonObject();
        final List<JsonObject> operations = new ArrayList<>();
        final Map<String, Boolean> promos = new LinkedHashMap<>();
        final List<JsonObject> employees = new ArrayList<>();

        Client(int id, String phone) {
            this.id = id;
            this.phone = phone;
        }

        String name() {
            return str(profile, "name");
        }
    }

    static final City RIVERTON = new City(10, "Riverton", 55.7558, 37.6173, 30000, "Europe/Moscow", 180);
    static final City LAKESIDE = new City(11, "Lakeside", 59.9343, 30.3351, 25000, "Europe/Moscow", 180);
    static final List<Company> COMPANIES = Arrays.asList(
            new Company(1, "north-taxi", "North Taxi", RIVERTON, LAKESIDE),
            new Company(2, "city-cab", "City Cab", RIVERTON));
    // Crew groups: id, name, least cost, cost per km, cost per minute, seats.
    static final Object[][] CREW_GROUPS = {
            {1, "Economy", 99.0, 12.0, 3.0, 4}, {2, "Comfort", 149.0, 16.0, 4.0, 4}, {3, "Minivan", 199.0, 20.0, 5.0, 7}};
    static final Object[][] REQUIREMENTS = {{1, "Child seat", 50.0}, {2, "Pet in the car", 30.0}, {3, "Air conditioning", 0.0}};
    static final Object[] ACCELERATION = {10, "Raise the price by 50", 50.0};
    static final String[] CARS = {"Kia Rio", "Hyundai Solaris", "Skoda Octavia", "Toyota Camry", "VW Caravelle", "Lada Vesta"};
    static final String[] DRIVERS = {"Ivan", "Pavel", "Sergey", "Anna", "Oleg", "Maria"};

    static final Map<String, Client> clientsByPhone = new LinkedHashMap<>();
    static final Map<String, Client> clientsByToken = new LinkedHashMap<>();
    static final List<JsonObject> roadEvents = new ArrayList<>();
    /** The options (e.g. language) each app installation sent, by its client_id. */
    static final Map<String, JsonElement> clientOptions = new LinkedHashMap<>();
    static final Random random = new Random();
    static int nextClientId = 1000;

    private TaxiApi() {
    }

    /** Whether get_crew_groups also lists a special-transport group (the bundles' crews). */
    static boolean specialGroup;

    static void reset() {
        specialGroup = false;
        clientsByPhone.clear();
        clientsByToken.clear();
        roadEvents.clear();
        clientOptions.clear();
        for (Company co : COMPANIES) co.news = null;
    }

    static String smsCode(String phone) {
        Client c = clientsByPhone.get(digits(phone));
        return c == null ? null : c.code;
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    static JsonObject ok(JsonObject data) {
        return obj("code", 0, "descr", "OK", "data", data == null ? new JsonObject() : data);
    }

    static JsonObject err(int code, String descr) {
        return obj("code", code, "descr", descr, "data", new JsonObject());
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /** The company whose key the request carries, or null. */
    static Company company(StubServer.Req r) {
        String name = System.getProperty("stub.keyHeader");
        for (Company c : COMPANIES) {
            if (name != null) {
                if (c.key.equals(r.header(name))) return c;
            } else {
                for (List<String> values : r.headers.values()) {
                    if (values.contains(c.key)) return c;
                }
            }
        }
        return null;
    }

    static Client client(StubServer.Req r) {
        String token = r.header("Authorization");
        return token == null ? null : clientsByToken.get(token);
    }

    static City city(Company co, String idOrName) {
        for (City c : co.cities) {
            if (String.valueOf(c.id).equals(idOrName) || c.name.equalsIgnoreCase(String.valueOf(idOrName))) return c;
        }
        return co.cities.get(0);
    }

    /** The company city nearest to a point. */
    static City nearestCity(Company co, double lat, double lon) {
        City best = co.cities.get(0);
        for (City c : co.cities) {
            if (StubServer.metres(lat, lon, c.lat, c.lon) < StubServer.metres(lat, lon, best.lat, best.lon)) best = c;
        }
        return best;
    }

    static JsonElement handle(StubServer.Req r, String method) {
        if (method.equals("get_group")) return group();
        Company co = company(r);
        if (co == null) {
            r.status = 403;
            return err(NO_COMPANY, "company key missing or unknown");
        }
        Client cl = client(r);
        switch (method) {
            case "ping": return ok(obj("server_time", now("yyyyMMddHHmmss")));
            case "get_server_time": return ok(obj("server_time", now("yyyyMMddHHmmss")));
            case "get_config": return config(co);
            case "get_customization": {
                JsonObject o = ok(co.customization.deepCopy());
                o.addProperty("timestamp", 1);
                return o;
            }
            case "send_client_options": {
                if (r.s("client_id") == null || !r.body.has("options")) return err(EMPTY_FIELD, "client_id or options missing");
                clientOptions.put(r.s("client_id"), r.body.get("options"));
                return ok(obj("client_id", r.s("client_id"), "options", r.body.get("options")));
            }
            case "register": return register(r);
            case "request_session": return requestSession(r);
            case "sign_in": return signIn(r);
            case "check_token": return cl != null ? ok(obj("client_id", cl.id)) : err(WRONG_CODE, "unknown token");
            case "logout": return logout(cl);
            case "get_crew_groups": return companyGroups(co, crewGroups());
            case "fetch_requirements": return requirements();
            case "get_crews_list": return ok(obj("crews_info", crews(co, co.cities.get(0).lat, co.cities.get(0).lon)));
            case "get_crew_tracks": return crewTracks(r, co);
            case "get_car_photo": case "get_car_photo_by_id": return photo(r, "car_photo", 107);
            case "get_driver_photo": return photo(r, "driver_photo", 119);
            case "search_addresses": return ok(obj("addresses", GeoApi.searchText(r.s("text"), r.d("lat", co.cities.get(0).lat),
                    r.d("lon", co.cities.get(0).lon), 20)));
            case "search_nearby_addresses": return ok(obj("addresses", GeoApi.nearby(r.d("lat", 0), r.d("lon", 0), r.d("radius", 300), 10)));
            case "get_news": return news(co);
            case "check_promo_code": return checkPromo(cl, r.s("promo_code"));
            case "get_promo_codes": return promoCodes(cl);
            case "get_route_stops": return ok(obj("route_stops", GeoApi.busStops(co)));
            case "get_route_set": return ok(obj("routes", GeoApi.busRoutes(co), "routes_version", 1));
            case "get_routes_version": return ok(obj("routes_version", 1));
            case "get_work_calendar": return ok(obj("work_calendar_day_types", arr(Arrays.asList(
                    obj("name", "Working day", "work_calendar_day_type_id", 1), obj("name", "Day off", "work_calendar_day_type_id", 2)))));
            case "get_road_event_types": return roadEventTypes();
            case "send_road_event": return sendRoadEvent(r);
            case "get_road_events": return ok(obj("road_events", arr(roadEvents)));
            default:
        }
        if (cl == null && !method.equals("get_crews_info") && !method.startsWith("get_cancel_order")
                && !method.equals("get_order_cancel_reasons") && !method.equals("calculate_preliminary_cost")) {
            return err(109, "not signed in");
        }
        switch (method) {
            case "get_client_infos": case "get_clients": return ok(obj("clients", arr(Arrays.asList(clientInfo(cl, co)))));
            case "update_client_profile": return updateProfile(cl, r.body);
            case "change_employee": return changeEmployee(cl, r);
            case "change_family_account": return changeFamily(cl, r.body);
            case "get_account_history": return accountHistory(cl, r);
            default: return OrderApi.handle(r, method, co, cl);
        }
    }

    static JsonObject group() {
        List<JsonObject> companies = new ArrayList<>();
        for (Company co : COMPANIES) {
            List<JsonObject> cities = new ArrayList<>();
            for (City c : co.cities) {
                double d = c.radius / 111000.0;
                cities.add(obj("id", c.id, "name", c.name, "visible", true, "position_in_list", cities.size(),
                        "latitude", c.lat, "longitude", c.lon, "radius", c.radius, "ranges", arr(Arrays.asList(
                                obj("lat", c.lat - d, "lon", c.lon - 2 * d), obj("lat", c.lat + d, "lon", c.lon - 2 * d),
                                obj("lat", c.lat + d, "lon", c.lon + 2 * d), obj("lat", c.lat - d, "lon", c.lon + 2 * d)))));
            }
            companies.add(obj("id", co.id, "name", co.name, "title", co.name, "tm_key", co.key, "city_based", true,
                    "logo_url", null, "timestamp", 1, "cities", arr(cities)));
        }
        return ok(obj("group", obj("title", "Stand-in taxi group", "options",
                obj("use_yandex_metrika", false, "yandex_metrika_api_key", null), "tm_keys", arr(companies))));
    }

    static JsonObject config(Company co) {
        JsonObject o = ok(obj("tariffs", "https://" + StubServer.HOST + "/tariffs/" + co.key, "phone", "+70000000000" + co.id,
                "url", "https://" + StubServer.HOST + "/" + co.key, "email", "support@" + co.key + ".example",
                "descr", co.name + " (stand-in)", "icons_path", null));
        // The app files a config under its "timestamp" and looks it up by the company id.
        o.addProperty("timestamp", co.id);
        return o;
    }

    static JsonObject register(StubServer.Req r) {
        String phone = digits(r.s("phone"));
        if (phone.length() < 10) return err(EMPTY_FIELD, "phone is empty");
        Client c = clientsByPhone.get(phone);
        if (c == null) {
            c = new Client(++nextClientId, phone);
            c.profile.addProperty("name", r.s("name"));
            c.profile.addProperty("email", r.s("email"));
            c.promos.put("REF" + c.id, true);
            clientsByPhone.put(phone, c);
        } else if (r.s("name") != null && !r.s("name").isEmpty()) {
            c.profile.addProperty("name", r.s("name"));
        }
        c.code = String.format(Locale.US, "%04d", random.nextInt(10000));
        System.out.println("[stub] SMS code for +" + phone + ": " + c.code);
        return ok(obj("phone", phone, "code_length", 4));
    }

    static JsonObject requestSession(StubServer.Req r) {
        Client c = clientsByPhone.get(digits(r.s("phone")));
        if (c == null) return err(NO_CODE, "unknown phone");
        return ok(obj("client_id", c.id, "has_code", c.code != null));
    }

    /** The SMS code stays the client's password until the next register call. */
    static JsonObject signIn(StubServer.Req r) {
        String phone = digits(r.s("phone"));
        String code = r.s("password");
        if (phone.isEmpty() || code == null || code.isEmpty()) return err(EMPTY_FIELD, "phone or code is empty");
        Client c = clientsByPhone.get(phone);
        if (c == null || c.code == null) return err(NO_CODE, "no code was sent to this phone");
        if (!c.code.equals(code.trim())) return err(WRONG_CODE, "wrong code");
        if (c.token != null) clientsByToken.remove(c.token);
        c.token = UUID.randomUUID().toString();
        clientsByToken.put(c.token, c);
        if (r.s("name") != null && !r.s("name").isEmpty()) c.profile.addProperty("name", r.s("name"));
        return ok(obj("token", c.token, "client_id", c.id, "phone", c.phone, "name", c.name()));
    }

    static JsonObject logout(Client c) {
        if (c == null) return err(109, "not signed in");
        clientsByToken.remove(c.token);
        c.token = null;
        return ok(null);
    }

    static JsonObject clientInfo(Client c, Company co) {
        JsonObject o = obj("id", c.id, "client_type", "individual", "employee_id", 0, "employee_name", "", "phone", c.phone, "balance", c.balance,
                "bonus_balance", c.bonus, "use_cashless", true, "can_use_bonus", true, "use_cashless_account", true,
                "can_replenish_balance_by_bank_card", true, "can_use_promo_codes", true, "can_use_referral_codes", true,
                "can_use_tips", true, "can_use_family_account", true, "can_use_special_transport", true,
                "use_route_transport", true, "use_auction_orders", str(co.customization, "auction_crew_group") != null, "taxophone_can_view_balance", true,
                "use_cashless_account_history", true, "use_bonus_account_history", true,
                "payment_gate_owner_id", co.key + "-" + c.id, "referral_code", "REF" + c.id,
                "finished_orders_count", OrderApi.finishedCount(c), "rating", 5.0,
                "employees", arr(c.employees), "favourite_addresses", new JsonArray());
        for (Map.Entry<String, JsonElement> e : c.profile.entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    /** Stores every field the app sends (name, email, settings flags, favourite addresses, ...). */
    static JsonObject updateProfile(Client c, JsonObject body) {
        JsonObject fields = body.has("profile") && body.get("profile").isJsonObject() ? body.getAsJsonObject("profile") : body;
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            if (!e.getKey().equals("id") && !e.getKey().equals("balance") && !e.getKey().equals("bonus_balance")) {
                c.profile.add(e.getKey(), e.getValue());
            }
        }
        return ok(null);
    }

    /** Body: action add/edit/delete, employee_id, name, phone. Answers the employee id. */
    static JsonObject changeEmployee(Client c, StubServer.Req r) {
        String action = r.s("action") == null ? (r.s("employee_id") == null ? "add" : "edit") : r.s("action");
        long id = r.l("employee_id");
        JsonObject found = null;
        for (JsonObject e : c.employees) {
            if (e.get("id").getAsLong() == id) found = e;
        }
        if (action.startsWith("add")) {
            if (digits(r.s("phone")).isEmpty()) return err(EMPTY_FIELD, "phone is empty");
            found = obj("id", c.id * 100 + c.employees.size() + 1, "name", r.s("name"), "phone", digits(r.s("phone")));
            c.employees.add(found);
        } else if (found == null) {
            return err(NOT_FOUND, "no such employee");
        } else if (action.startsWith("del")) {
            c.employees.remove(found);
        } else {
            if (r.s("name") != null) found.addProperty("name", r.s("name"));
            if (r.s("phone") != null) found.addProperty("phone", digits(r.s("phone")));
        }
        return ok(obj("employee_id", found.get("id")));
    }

    static JsonObject changeFamily(Client c, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            String k = e.getKey();
            c.profile.add(k.startsWith("family_account_") || k.startsWith("notify_") || k.equals("card_id") ? k
                    : "family_account_" + k, e.getValue());
        }
        return ok(null);
    }

    static void addOperation(Client c, boolean bonus, double sum, long orderId, String kind) {
        if (bonus) c.bonus += sum; else c.balance += sum;
        c.operations.add(obj("id", c.operations.size() + 1, "create_time", now("yyyyMMddHHmmss"), "sum", Math.abs(sum),
                "oper_type", sum >= 0 ? "receipt" : "expense", "order_id", orderId, "kind", kind,
                "account", bonus ? "bonus" : "cashless", "cancelled_oper_id", 0, "cancelled_by_oper_id", 0));
    }

    /** kind is "bonus" or "cashless"; filter 1 keeps receipts, 2 expenses, 0 all. Newest first. */
    static JsonObject accountHistory(Client c, StubServer.Req r) {
        String kind = String.valueOf(r.s("kind")).toLowerCase(Locale.US);
        int filter = (int) r.l("filter");
        List<JsonObject> list = new ArrayList<>();
        for (int i = c.operations.size() - 1; i >= 0; i--) {
            JsonObject op = c.operations.get(i);
            String type = str(op, "oper_type");
            if (kind.contains(str(op, "account")) && (filter == 0 || (filter == 1) == type.equals("receipt"))) list.add(op);
        }
        int from = (int) Math.min(r.l("offset"), list.size());
        int limit = (int) r.l("limit");
        List<JsonObject> page = list.subList(from, limit > 0 ? Math.min(list.size(), from + limit) : list.size());
        return ok(obj("operations", arr(page), "total", list.size()));
    }

    static JsonObject crewGroups() {
        List<JsonObject> list = new ArrayList<>();
        for (Object[] g : CREW_GROUPS) {
            list.add(obj("id", g[0], "name", g[1], "min_cost", g[2], "index", list.size(), "crew_group_type", "normal",
                    "img_path", "", "cars", g[5] + " seats", "tariff_info", String.format(Locale.US, "%.0f + %.0f/km + %.0f/min", g[2], g[3], g[4]),
                    "min_cost_for_km_text_format", String.format(Locale.US, "%.0f", g[3]), "crew_map_icon", 0,
                    "use_auction_orders", false, "special_transport", false, "use_client_agreement", (int) g[0] == 2));
        }
        if (specialGroup) {
            list.add(obj("id", 4, "name", "Special transport", "min_cost", 0, "index", list.size(), "crew_group_type", "normal",
                    "img_path", "", "cars", "", "tariff_info", "", "min_cost_for_km_text_format", "0", "crew_map_icon", 0,
                    "use_auction_orders", false, "special_transport", true, "use_client_agreement", false));
        }
        JsonObject o = ok(obj("crew_groups", arr(list)));
        o.addProperty("timestamp", 1);
        return o;
    }

    /** The company's options on its crew groups: a partner group (partner_crew_group: partner or frame_partner, with its page's
     * partner_html_content, partner_frame_url and partner_site), and the group auction_crew_group taking auction orders up to
     * auction_max_cost, the client's price moved by auction_sum_increment. */
    static JsonObject companyGroups(Company co, JsonObject groups) {
        JsonObject o = co.customization;
        JsonArray list = groups.getAsJsonObject("data").getAsJsonArray("crew_groups");
        if (str(o, "partner_crew_group") != null) {
            list.add(obj("id", 5, "name", "Partner", "min_cost", 0, "index", list.size(), "crew_group_type", "normal", "img_path", "", "cars", "",
                    "tariff_info", "", "min_cost_for_km_text_format", "0", "crew_map_icon", 0, "use_auction_orders", false, "special_transport", false,
                    "crew_group_properties", str(o, "partner_crew_group"), "html_content", str(o, "partner_html_content"),
                    "link_to_partner_frame", str(o, "partner_frame_url"), "link_to_partner_site", str(o, "partner_site")));
        }
        for (JsonElement g : list) {
            if (str(o, "auction_crew_group") != null && g.getAsJsonObject().get("id").getAsInt() == o.get("auction_crew_group").getAsInt()) {
                g.getAsJsonObject().addProperty("use_auction_orders", true);
                g.getAsJsonObject().add("max_cost", o.get("auction_max_cost"));
                g.getAsJsonObject().add("auction_orders_sum_increment", o.get("auction_sum_increment"));
            }
        }
        return groups;
    }

    static Object[] crewGroup(int id) {
        for (Object[] g : CREW_GROUPS) {
            if ((int) g[0] == id) return g;
        }
        return CREW_GROUPS[0];
    }

    static JsonObject requirements() {
        List<JsonObject> list = new ArrayList<>();
        for (Object[] q : REQUIREMENTS) {
            list.add(obj("id", q[0], "name", q[1], "cost", q[2], "can_use_in_orders", true, "crew_groups", arr(java.util.Arrays.asList(1, 2, 3)), "value", obj("type", "bool", "default_value", obj("bool_value", false))));
        }
        // the acceleration the client may add to a live order: it raises the price
        list.add(obj("id", ACCELERATION[0], "name", ACCELERATION[1], "cost", ACCELERATION[2], "is_acceleration", true, "can_use_in_orders", true,
                "crew_groups", arr(java.util.Arrays.asList(1, 2, 3)), "value", obj("type", "bool", "default_value", obj("bool_value", false))));
        // the tips the client may give the driver after the ride, in the finish screen's amounts
        list.add(obj("id", 9, "name", "Tips", "cost", 0.0, "is_tips", true, "value", obj("type", "num_list", "type_num_list_values", arr(List.of(50.0, 100.0, 200.0)),
                "default_value", obj("num_value", 0.0))));
        JsonObject o = ok(obj("crew_props", arr(list)));
        o.addProperty("timestamp", 1);
        return o;
    }

    /** Requirements the app switched on (attribute_values with bool_value true) raise the cost. */
    static double requirementsCost(JsonObject order) {
        double sum = 0;
        JsonElement values = order.get("attribute_values");
        if (values == null || !values.isJsonArray()) return 0;
        for (JsonElement v : values.getAsJsonArray()) {
            JsonObject o = v.getAsJsonObject();
            if (flag(o, "bool_value")) {
                for (Object[] q : REQUIREMENTS) {
                    if (((Integer) q[0]).longValue() == (long) StubServer.num(o, "id")) sum += (double) q[2];
                }
                if (((Integer) ACCELERATION[0]).longValue() == (long) StubServer.num(o, "id")) sum += (double) ACCELERATION[2];
            }
        }
        return sum;
    }

    /** The company's fleet; crew n stands at a fixed offset from the city nearest to lat/lon. */
    static List<JsonObject> fleet(Company co, double lat, double lon) {
        City city = nearestCity(co, lat, lon);
        List<JsonObject> list = new ArrayList<>();
        for (int i = 0; i < CARS.length; i++) {
            int crewId = co.id * 100 + i + 1;
            double a = i * Math.PI / 3;
            list.add(obj("crew_id", crewId, "car_id", crewId + 5000, "driver_id", crewId + 9000, "crew_group_id", i % 3 + 1,
                    "lat", city.lat + 0.01 * (i + 1) * Math.sin(a), "lon", city.lon + 0.015 * (i + 1) * Math.cos(a),
                    "car_mark", CARS[i].split(" ")[0], "car_model", CARS[i].split(" ")[1], "car_color", i % 2 == 0 ? "white" : "grey",
                    "car_number", String.format(Locale.US, "A%03dBC", crewId), "driver_name", DRIVERS[i],
                    "driver_phone", "+7999000" + crewId, "rating", 4.5 + i % 5 / 10.0, "passenger_places", (int) crewGroup(i % 3 + 1)[5],
                    "favourite_kind", "usual", "platform_crew_id", co.key + "-" + crewId));
        }
        return list;
    }

    /** Free crews sorted by distance from lat/lon, with distance in metres and minutes to come. */
    static JsonArray crews(Company co, double lat, double lon) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : fleet(co, lat, lon)) {
            boolean busy = OrderApi.busyCrews().contains(c.get("crew_id").getAsInt());
            double d = StubServer.metres(lat, lon, c.get("lat").getAsDouble(), c.get("lon").getAsDouble());
            c.addProperty("state", busy ? "busy" : "free");
            c.addProperty("distance", Math.round(d));
            c.addProperty("source_time_min", (int) Math.ceil(d / 400) + 1);
            list.add(c);
        }
        list.sort((a, b) -> Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble()));
        return arr(list);
    }

    /**
     * Crews with their last positions as a track (a point per minute, the newest last), filtered by
     * crew group and by max_distance metres from lat/lon when given.
     */
    static JsonObject crewTracks(StubServer.Req r, Company co) {
        double lat = r.d("lat", co.cities.get(0).lat), lon = r.d("lon", co.cities.get(0).lon);
        double max = r.d("max_distance", 0);
        long group = r.l("crew_group_id");
        int limit = r.s("chunk_size") == null ? Integer.MAX_VALUE : (int) r.l("chunk_size");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : crews(co, lat, lon)) {
            JsonObject c = e.getAsJsonObject();
            if ((group != 0 && c.get("crew_group_id").getAsLong() != group) || (max > 0 && c.get("distance").getAsDouble() > max)
                    || list.size() >= limit) continue;
            List<JsonObject> track = new ArrayList<>();
            for (int i = 2; i >= 0; i--) {
                track.add(obj("lat", c.get("lat").getAsDouble() - i * 0.0003, "lon", c.get("lon").getAsDouble() - i * 0.0003,
                        "time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(System.currentTimeMillis() - i * 60000L))));
            }
            c.add("track", arr(track));
            list.add(c);
        }
        return ok(obj("crews_tracks", arr(list)));
    }

    /** A small SVG of the car or driver, as a data URL, for a crew of the fleet; else code 107/119. */
    static JsonObject photo(StubServer.Req r, String field, int missing) {
        long n = (r.s("crew_id") != null ? r.l("crew_id") : r.s("car_id") != null ? r.l("car_id") : r.l("driver_id")) % 1000;
        if (n <= 100 || n % 100 > CARS.length) return err(missing, "no photo");
        String label = field.startsWith("car") ? CARS[(int) (n % 100 - 1)] : DRIVERS[(int) (n % 100 - 1)];
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='160' height='90'><text x='8' y='50'>" + label + "</text></svg>";
        return ok(obj(field, "data:image/svg+xml;base64," + java.util.Base64.getEncoder().encodeToString(svg.getBytes())));
    }

    static JsonObject news(Company co) {
        if (co.news != null) return ok(obj("version", 1, "news", arr(co.news)));
        List<JsonObject> items = Arrays.asList(
                obj("id", co.id * 10 + 1, "version", 1, "header", co.name + " works around the clock", "body",
                        "Order a car at any time of the day.", "is_action", false, "picture_url", null, "vtm_key", co.key),
                obj("id", co.id * 10 + 2, "version", 1, "header", "Code WELCOME", "body",
                        "Enter WELCOME to get 100 bonus points.", "is_action", true, "picture_url", null, "vtm_key", co.key));
        return ok(obj("version", 1, "news", arr(items)));
    }

    /**
     * WELCOME is a promo code worth 100 bonus points once per client; REF<id> is a client's
     * referral code, worth 50 to both the one who enters it and its owner. Anything else: code 110.
     */
    static JsonObject checkPromo(Client c, String code) {
        if (code == null || code.trim().isEmpty()) return err(EMPTY_FIELD, "promo code is empty");
        String key = code.trim().toUpperCase(Locale.US);
        Client owner = key.startsWith("REF") ? byId(key.substring(3)) : null;
        boolean known = key.equals("WELCOME") || owner != null;
        if (!known) return err(NOT_FOUND, "unknown promo code");
        String kind = owner != null ? "referral" : "promo";
        double bonus = owner != null ? 50 : 100;
        boolean activated = c != null && c.promos.containsKey(key);
        if (c != null && !activated && owner != c) {
            c.promos.put(key, true);
            addOperation(c, true, bonus, 0, owner != null ? "referral" : "promo_code");
            if (owner != null) addOperation(owner, true, bonus, 0, "referrer");
        }
        return ok(promo(key, kind, bonus, activated));
    }

    static JsonObject promo(String key, String kind, double bonus, boolean activated) {
        return obj("code", key, "kind", kind, "name", kind.equals("promo") ? "Welcome bonus" : "Invitation", "bonus", bonus,
                "amount", bonus, "is_activated", activated, "trips_left", 0, "valid_until", null, "type", "bonus");
    }

    static JsonObject promoCodes(Client c) {
        List<JsonObject> list = new ArrayList<>();
        for (String key : c.promos.keySet()) {
            if (!key.equals("REF" + c.id)) list.add(promo(key, key.startsWith("REF") ? "referral" : "promo", key.startsWith("REF") ? 50 : 100, true));
        }
        return list.isEmpty() ? err(NOT_FOUND, "no promo codes") : ok(obj("promo_codes", arr(list)));
    }

    static Client byId(String id) {
        for (Client c : clientsByPhone.values()) {
            if (String.valueOf(c.id).equals(id)) return c;
        }
        return null;
    }

    static JsonObject roadEventTypes() {
        return ok(obj("road_event_types", arr(Arrays.asList(obj("id", 1, "name", "Accident"),
                obj("id", 2, "name", "Road works"), obj("id", 3, "name", "Traffic jam")))));
    }

    /** Body: type id (type_id or road_event_type_id), lat, lon, comment. 128 for an unknown type. */
    static JsonObject sendRoadEvent(StubServer.Req r) {
        long type = r.s("type_id") != null ? r.l("type_id") : r.l("road_event_type_id");
        if (type < 1 || type > 3) return err(128, "road event type not found");
        JsonObject e = obj("id", roadEvents.size() + 1, "type_id", type, "road_event_type_id", type, "lat", r.d("lat", 0),
                "lon", r.d("lon", 0), "comment", r.s("comment"), "time", now("yyyyMMddHHmmss"));
        roadEvents.add(e);
        return ok(obj("road_event_id", e.get("id")));
    }
}
