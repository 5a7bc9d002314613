// Stand-in server, not the real service: the taxi API's orders. Preliminary cost from the route's
// points, orders whose state moves one step per poll (in_queue, crew_assigned,
// moving_to_source_address, crew_at_place, client_inside, finished; a card ride that the client pays in
// the app waits in calc_completed until the gate has its payment), auction orders that get one crew's
// offer per step until the client accepts one (set_crew), chat, cancel, payment split, feedback, history
// and special-transport bundles.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stubs.server.TaxiApi.Client;
import stubs.server.TaxiApi.Company;

import static stubs.server.StubServer.arr;
import static stubs.server.StubServer.flag;
import static stubs.server.StubServer.metres;
import static stubs.server.StubServer.num;
import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.str;
import static stubs.server.TaxiApi.EMPTY_FIELD;
import static stubs.server.TaxiApi.err;
import static stubs.server.TaxiApi.ok;

/**
 * Orders, bundles and invoices are kept only in static in-memory maps that reset() clears. Crews,
 * their positions, costs, routes and the driver's chat answers are all computed locally from
 * TaxiApi's crew table; no real driver or dispatcher takes part. Only get_order_state and
 * get_orders_state move an order on.
 */
final class OrderApi {
    static final List<String> STATES = Arrays.asList("in_queue", "crew_assigned", "moving_to_source_address",
            "crew_at_place", "client_inside", "finished");
    static final int ORDER_NOT_FOUND = 104, NO_CREW = 106, CANNOT_CANCEL = 112, ADDRESS_ERROR = 135,
            NO_FUNDS = 122, INVOICE_REJECTED = 162, CANCEL_REFUSED = 169, ORDER_BLOCKED = 179, CHAT_CLOSED = 129;
    static final String TIME = "yyyyMMddHHmmss", ISO = "yyyy-MM-dd'T'HH:mm:ssXXX";

    static final class Order {
        long id;
        String uuid, state = "in_queue", abortReason;
        Client client;
        Company company;
        JsonObject request, payment = new JsonObject(), bill, feedback, crew;
        JsonArray addresses;
        int crewGroup;
        /** The crew the client chose (create_order's crew_id) while it was free; 0: the nearest free crew of the group. */
        int chosenCrew;
        double cost, km, cashlessCharged, bonusCharged, penalty;
        int minutes, driverCalls;
        long created, sourceTime, lastStep, finished;
        boolean prior, closed, hiddenInHistory, reported;
        final List<JsonObject> chat = new ArrayList<>();
        /** An auction order's offers: the crews of its group, one more each step while it waits in the queue. */
        final List<JsonObject> offers = new ArrayList<>();
        final Map<Integer, String> photos = new LinkedHashMap<>();
    }

    static final Map<Long, Order> orders = new LinkedHashMap<>();
    static final Map<String, Order> ordersByUuid = new LinkedHashMap<>();
    static final Map<Long, JsonObject> bundles = new LinkedHashMap<>();
    /** The calls connect_to_driver has put through for a bundle's orders, by order id. */
    static final Map<Long, Integer> bundleDriverCalls = new LinkedHashMap<>();
    /** Removed bundles and their clients: a removed bundle has no orders left. */
    static final Map<Long, Integer> removedBundles = new LinkedHashMap<>();
    static final List<JsonObject> invoices = new ArrayList<>();
    static long nextOrderId = 5000, nextMessageId = 1;

    private OrderApi() {
    }

    static void reset() {
        orders.clear();
        ordersByUuid.clear();
        bundles.clear();
        bundleDriverCalls.clear();
        removedBundles.clear();
        invoices.clear();
    }

    static String fmt(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    static long parseTime(String text, long def) {
        try {
            return text == null || text.isEmpty() ? def : new SimpleDateFormat(TIME, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return def;
        }
    }

    static int finishedCount(Client c) {
        int n = 0;
        for (Order o : orders.values()) {
            if (o.client == c && o.state.equals("finished")) n++;
        }
        return n;
    }

    static Set<Integer> busyCrews() {
        Set<Integer> ids = new HashSet<>();
        for (Order o : orders.values()) {
            if (o.crew != null && !o.state.equals("finished") && !o.state.equals("aborted")) ids.add(o.crew.get("crew_id").getAsInt());
        }
        return ids;
    }

    /** The titles of get_order_cancel_reasons' reasons, numbered from 1. */
    static final String[] CANCEL_REASONS = {"Plans changed", "Waiting too long", "Ordered by mistake"};

    static JsonElement handle(StubServer.Req r, String method, Company co, Client cl) {
        Order o = orders.get(r.l("order_id"));
        if (o != null && cl != null && o.client != cl) o = null;
        switch (method) {
            case "calculate_preliminary_cost": return cost(r.body, co);
            case "get_crews_info": return crewsInfo(r, co);
            case "create_order": return create(r, co, cl);
            case "get_order_state": return orderState(r, co, cl);
            case "get_orders_state": return ordersState(cl, co);
            case "get_cancel_order_penalty_sum": o = orders.get(r.l("order_id"));
                return o == null ? err(ORDER_NOT_FOUND, "order not found") : ok(obj("cancel_order_penalty_sum", penalty(o)));
            case "get_order_cancel_reasons": return ok(obj("order_cancel_reasons", arr(Arrays.asList(
                    obj("id", 1, "number", 1, "name", "Plans changed", "title", "Plans changed", "description", "Plans changed"),
                    obj("id", 2, "number", 2, "name", "Waiting too long", "title", "Waiting too long", "description", "Waiting too long"),
                    obj("id", 3, "number", 3, "name", "Ordered by mistake", "title", "Ordered by mistake", "description", "Ordered by mistake")))));
            case "get_orders_history": return history(r, cl, co);
            case "delete_history_order": if (o == null) return err(ORDER_NOT_FOUND, "order not found");
                o.hiddenInHistory = true;
                return ok(null);
            case "send_invoice": return invoice(r, cl);
            case "fetch_order_bundle_types": return ok(obj("order_bundle_types", arr(Arrays.asList(
                    obj("id", 1, "name", "Freight van", "can_change_duration", true, "default_duration", 120, "requirements", new JsonArray()),
                    obj("id", 2, "name", "Crane", "can_change_duration", false, "default_duration", 240, "requirements", new JsonArray())))));
            case "fetch_order": return bundleCheck(r.body, co);
            case "create_order_bundle": return createBundle(r, co, cl);
            case "fetch_order_bundles": return ok(obj("order_bundles", arr(bundlesOf(cl, false))));
            case "fetch_bundle_sources": return ok(obj("order_bundles", arr(bundlesOf(cl, true))));
            case "fetch_bundle_orders": return bundleOrders(r.l("order_bundle_id"), cl, co);
            case "get_order_route": JsonObject of = o != null ? null : bundles.get(r.l("order_id") / 10);  // a bundle's order (bundleOrders' id): its addresses' route
                if (of != null && of.get("client_id").getAsInt() == cl.id && route(of.getAsJsonArray("addresses")).size() > 1) return ok(obj("route", route(of.getAsJsonArray("addresses"))));
                break;
            case "remove_order_bundle": JsonObject b = bundles.get(r.l("order_bundle_id"));
                if (b == null || b.get("client_id").getAsInt() != cl.id) return err(ORDER_NOT_FOUND, "bundle not found");
                bundles.remove(r.l("order_bundle_id"));
                removedBundles.put(r.l("order_bundle_id"), cl.id);
                JsonObject done = ok(obj("success", true));
                done.addProperty("success", true);
                return done;
            default:
        }
        if (o == null && cl != null && method.equals("connect_to_driver")) {  // a bundle's order: its id is the bundle's * 10 + its vehicle's place
            JsonObject b = bundles.get(r.l("order_id") / 10);
            int i = (int) (r.l("order_id") % 10) - 1;
            if (b != null && b.get("client_id").getAsInt() == cl.id && i >= 0 && i < b.getAsJsonArray("vehicles").size()) {
                if ("completed".equals(str(b, "state"))) return err(ORDER_BLOCKED, "order closed");
                bundleDriverCalls.merge(r.l("order_id"), 1, Integer::sum);
                return ok(obj("phone", b.getAsJsonArray("vehicles").get(i).getAsJsonObject().get("driver_phone")));
            }
        }
        if (method.equals("get_client_agreement") || method.equals("get_order_route") || method.equals("get_order_frame_url")
                || method.equals("get_order_photo") || method.equals("get_chat_messages")) {
            if (o == null) return err(ORDER_NOT_FOUND, "order not found");
        } else if (o == null && !method.equals("set_crew") && !method.equals("update_order_payment") && !method.equals("send_order_feedback")) {
            return err(ORDER_NOT_FOUND, "order not found");
        }
        switch (method) {
            case "update_order": return update(o, r.body);
            case "update_order_payment": return payment(o != null ? o : latest(cl), r.body);
            case "set_crew": return setCrew(o != null ? o : latest(cl), (int) r.l("crew_id"));
            case "delete_order": o.closed = true;
                return ok(null);
            case "delete_order_draft": if (o.crew != null) return err(CANNOT_CANCEL, "crew already assigned");
                abort(o, "draft deleted");
                o.closed = true;
                return ok(null);
            case "cancel_order": if (!cancellable(o)) return err(CANNOT_CANCEL, "order cannot be cancelled");
                int reason = (int) num(r.body, "order_cancel_reason_id");  // a reason of get_order_cancel_reasons, by number
                abort(o, reason >= 1 && reason <= 3 ? CANCEL_REASONS[reason - 1] : str(r.body, "client_comment"));
                return ok(null);
            case "cancel_order_with_penalty": return cancelWithPenalty(o, r.body);
            case "notify_driver": if (o.crew == null) return err(NO_CREW, "no crew");
                // Both chat lines are written at once, the driver's answer included, so the chat
                // shows a reply that no driver sent.
                message(o, "client", "I am coming out");
                message(o, "driver", "OK, waiting for you");
                return ok(null);
            case "connect_to_driver": if (o.state.equals("finished") || o.state.equals("aborted")) return err(ORDER_BLOCKED, "order closed");
                if (o.crew == null) return err(NO_CREW, "no crew");
                o.driverCalls++;  // the office puts a call through between the client and the driver
                return ok(obj("phone", o.crew.get("driver_phone")));
            case "get_order_route": JsonArray route = route(o.addresses);
                return route.size() < 2 ? err(116, "no route") : ok(obj("route", route));
            case "get_order_frame_url": return ok(obj("order_frame_url", "https://" + StubServer.HOST + "/track/" + o.id));
            case "get_client_agreement": return ok(obj("client_agreement", agreementPdf(o)));
            case "get_chat_messages": return chat(o, r);
            case "send_chat_message": return sendMessage(o, str(r.body, "text"));
            case "mark_chat_message_read": for (JsonObject m : o.chat) {
                    if (str(m, "sender_type").equals("driver") && m.get("id").getAsLong() <= r.l("message_id")) m.addProperty("status", "read");
                }
                return ok(null);
            case "send_order_feedback": return feedback(o != null ? o : latest(cl), r.body);
            case "send_order_photo": if (r.s("photo") == null || r.s("photo").isEmpty()) return err(EMPTY_FIELD, "photo is empty");
                o.photos.put((int) r.l("number"), r.s("photo"));
                if (o.feedback != null) o.feedback.getAsJsonArray("photos").add(obj("number", (int) r.l("number"), "available", true));
                return ok(null);
            case "get_order_photo": String photo = o.photos.get((int) r.l("number"));
                return photo == null ? err(TaxiApi.NOT_FOUND, "no photo") : ok(obj("photo", photo));
            default: r.status = 404;
                return err(1, "unknown method " + method);
        }
    }

    static Order latest(Client c) {
        Order last = null;
        for (Order o : orders.values()) {
            if (o.client == c) last = o;
        }
        return last;
    }

    /** Points of the addresses that carry coordinates. */
    static List<double[]> points(JsonArray addresses) {
        List<double[]> list = new ArrayList<>();
        if (addresses != null) {
            for (JsonElement e : addresses) {
                JsonObject a = e.getAsJsonObject();
                if (num(a, "lat") != 0 || num(a, "lon") != 0) list.add(new double[]{num(a, "lat"), num(a, "lon")});
            }
        }
        return list;
    }

    /** The route through the points, with one extra point every 500 m of a leg. */
    static JsonArray route(JsonArray addresses) {
        List<double[]> p = points(addresses);
        List<JsonObject> out = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            if (i > 0) {
                // The extra points lie on the straight line between two addresses and do not
                // follow streets, so a map drawing this route cuts across blocks.
                int n = (int) (metres(p.get(i - 1)[0], p.get(i - 1)[1], p.get(i)[0], p.get(i)[1]) / 500);
                for (int k = 1; k < n; k++) {
                    double f = (double) k / n;
                    out.add(obj("lat", p.get(i - 1)[0] + f * (p.get(i)[0] - p.get(i - 1)[0]), "lon", p.get(i - 1)[1] + f * (p.get(i)[1] - p.get(i - 1)[1])));
                }
            }
            out.add(obj("lat", p.get(i)[0], "lon", p.get(i)[1]));
        }
        return arr(out);
    }

    /** Road kilometres: the straight legs times 1.3. */
    static double km(JsonArray addresses) {
        List<double[]> p = points(addresses);
        double m = 0;
        for (int i = 1; i < p.size(); i++) {
            m += metres(p.get(i - 1)[0], p.get(i - 1)[1], p.get(i)[0], p.get(i)[1]);
        }
        return m * 1.3 / 1000;
    }

    static double price(int crewGroup, double km, int minutes, double extras) {
        Object[] g = TaxiApi.crewGroup(crewGroup);
        double sum = (double) g[2] + km * (double) g[3] + minutes * (double) g[4] + extras;
        return Math.max((double) g[2], Math.round(sum));
    }

    /** Minutes until the nearest free crew of the group reaches the first point. */
    static int arrival(Company co, double lat, double lon, int crewGroup) {
        for (JsonElement e : TaxiApi.crews(co, lat, lon)) {
            JsonObject c = e.getAsJsonObject();
            if ("free".equals(str(c, "state")) && (crewGroup == 0 || c.get("crew_group_id").getAsInt() == crewGroup)) {
                return c.get("source_time_min").getAsInt();
            }
        }
        return 30;
    }

    static JsonObject cost(JsonObject body, Company co) {
        JsonArray addresses = body.has("addresses") && body.get("addresses").isJsonArray() ? body.getAsJsonArray("addresses") : null;
        List<double[]> p = points(addresses);
        if (p.isEmpty()) {
            return err(ADDRESS_ERROR, "source address is empty");
        }
        double km = km(addresses);
        int minutes = (int) Math.ceil(km / 25 * 60);
        double extras = TaxiApi.requirementsCost(body);
        List<Integer> groups = new ArrayList<>();
        if (body.has("crew_groups_ids") && body.get("crew_groups_ids").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("crew_groups_ids")) groups.add(e.getAsInt());
        }
        int main = (int) num(body, "crew_group");
        if (main == 0) main = groups.isEmpty() ? 1 : groups.get(0);
        if (!groups.contains(main)) groups.add(0, main);
        long start = parseTime(str(body, "source_time"), System.currentTimeMillis());
        List<JsonObject> costs = new ArrayList<>();
        for (int g : groups) {
            long at = Math.max(start, System.currentTimeMillis() + arrival(co, p.get(0)[0], p.get(0)[1], g) * 60000L);
            costs.add(obj("crew_group_id", g, "cost", price(g, km, minutes, extras), "estimated_source_time", fmt(at, TIME),
                    "tariff_kind", "normal", "tariff_comment", ""));
        }
        JsonObject first = costs.get(0);
        return ok(obj("cost", first.get("cost"), "costs", arr(costs), "route", flag(body, "need_route") ? route(addresses) : new JsonArray(),
                "duration_minutes", minutes, "estimated_source_time", first.get("estimated_source_time"), "crew_group_id", main,
                "tariff_kind", "normal", "tariff_comment", "", "is_prize", false));
    }

    static JsonObject crewsInfo(StubServer.Req r, Company co) {
        Order o = orders.get(r.l("order_id"));
        if (o != null) {
            return ok(obj("crews_info", o.crew == null ? new JsonArray() : arr(Arrays.asList(crewNow(o)))));
        }
        List<double[]> p = points(r.body.has("addresses") && r.body.get("addresses").isJsonArray() ? r.body.getAsJsonArray("addresses") : null);
        TaxiApi.City where = TaxiApi.nearestCity(co, p.isEmpty() ? 0 : p.get(0)[0], p.isEmpty() ? 0 : p.get(0)[1]);
        double lat = p.isEmpty() ? where.lat : p.get(0)[0], lon = p.isEmpty() ? where.lon : p.get(0)[1];
        int group = (int) num(r.body, "crew_group");
        JsonArray out = new JsonArray();
        for (JsonElement e : TaxiApi.crews(co, lat, lon)) {
            JsonObject c = e.getAsJsonObject();
            if (group == 0 || c.get("crew_group_id").getAsInt() == group) out.add(c);
        }
        return ok(obj("crews_info", out));
    }

    static JsonObject create(StubServer.Req r, Company co, Client cl) {
        String uuid = r.s("order_uuid");
        if (uuid != null && ordersByUuid.containsKey(uuid)) {
            return ok(obj("order_id", ordersByUuid.get(uuid).id, "can_create_order", true));
        }
        JsonObject body = r.body;
        JsonArray addresses = body.has("addresses") && body.get("addresses").isJsonArray() ? body.getAsJsonArray("addresses") : new JsonArray();
        List<double[]> p = points(addresses);
        if (p.isEmpty()) {
            return obj("code", ADDRESS_ERROR, "descr", "source address is empty", "data",
                    obj("incorrect_field", "SourceAddress", "message", "Set the pick-up address", "can_create_order", false));
        }
        int group = (int) num(body, "crew_group");
        if (group == 0) group = 1;
        if (group > TaxiApi.CREW_GROUPS.length) {
            return obj("code", ADDRESS_ERROR, "descr", "unknown crew group", "data",
                    obj("incorrect_field", "CrewGroup", "message", "Choose a car class", "can_create_order", false));
        }
        Order o = new Order();
        o.km = km(addresses);
        o.minutes = (int) Math.ceil(o.km / 25 * 60);
        o.cost = price(group, o.km, o.minutes, TaxiApi.requirementsCost(body));
        if (flag(body, "is_auction") && body.has("auction_cost")) o.cost = num(body, "auction_cost");  // the client's price
        if (flag(body, "cashless") && cl.balance < o.cost) {
            return obj("code", NO_FUNDS, "descr", "not enough money on the account", "data",
                    obj("message", "Not enough money on the account", "can_create_order", false));
        }
        o.id = ++nextOrderId;
        o.uuid = uuid;
        o.client = cl;
        o.company = co;
        o.request = body;
        o.addresses = addresses;
        o.crewGroup = group;
        for (JsonElement e : TaxiApi.crews(co, p.get(0)[0], p.get(0)[1])) {
            JsonObject c = e.getAsJsonObject();
            if (num(body, "crew_id") != 0 && num(c, "crew_id") == num(body, "crew_id") && "free".equals(str(c, "state"))) o.chosenCrew = (int) num(c, "crew_id");
        }
        o.created = System.currentTimeMillis();
        o.sourceTime = flag(body, "source_time_is_now")
                ? o.created : parseTime(str(body, "source_time"), o.created);
        o.prior = o.sourceTime > o.created + 30 * 60000L;
        o.lastStep = o.created;
        for (String k : new String[]{"cashless", "client_use_bonus", "client_use_bank_card", "bonus_sum"}) {
            if (body.has(k)) o.payment.add(k, body.get(k));
        }
        if (num(body, "bonus_sum") > 0) o.payment.addProperty("client_use_bonus", true);  // a bonus sum asks for bonuses
        if (str(body, "promo_code") != null && !str(body, "promo_code").isEmpty()) TaxiApi.checkPromo(cl, str(body, "promo_code"));
        orders.put(o.id, o);
        if (uuid != null) ordersByUuid.put(uuid, o);
        return ok(obj("order_id", o.id, "can_create_order", true));
    }

    /** Moves the order one state on, at most once per stub.stepMillis; a prior order waits until 30 min before. */
    static void step(Order o) {
        long now = System.currentTimeMillis();
        if (o.state.equals("calc_completed") && PaymentGate.paid(o.id) > 0 && PaymentGate.paid(o.id) >= num(o.bill, "bank_card_sum")) {
            o.state = "finished";  // the app's payment of the bill has arrived
            o.finished = now;
            settle(o);
            PaymentGate.orderFinished(o.id);
        }
        int i = STATES.indexOf(o.state);
        if (i < 0 || i == STATES.size() - 1 || now - o.lastStep < Long.getLong("stub.stepMillis", 2000)
                || (o.prior && now < o.sourceTime - 30 * 60000L)) {
            return;
        }
        if (i == 0 && flag(o.request, "is_auction")) {
            offer(o, now);
            return;
        }
        if (i == 0 && setCrew(o, o.chosenCrew).get("code").getAsInt() != 0) return;
        o.lastStep = now;
        o.state = STATES.get(i + 1);
        if (o.state.equals("finished") && paidInApp(o)) {
            o.state = "calc_completed";  // the cost is known: the ride waits, with its bill, for the client's payment in the app
            settle(o);
        } else if (o.state.equals("crew_at_place")) {
            message(o, "driver", "I am waiting at the pick-up point, " + o.crew.get("car_color").getAsString() + " "
                    + o.crew.get("car_mark").getAsString() + " " + o.crew.get("car_number").getAsString());
        } else if (o.state.equals("finished")) {
            o.finished = now;
            settle(o);
            PaymentGate.orderFinished(o.id);
        }
    }

    /** A card ride that the gate does not charge by itself (no auto_payment card): the client pays it in the app. */
    static boolean paidInApp(Order o) {
        JsonElement auto = o.request.get("auto_payment");
        return flag(o.payment, "client_use_bank_card") && !flag(o.payment, "cashless")
                && (auto == null || !auto.isJsonObject() || str(auto.getAsJsonObject(), "card_id") == null || str(auto.getAsJsonObject(), "card_id").isEmpty());
    }

    /** The next free crew of the auction order's group that has made no offer yet offers auction_cost (then 30 more each), for 5 minutes. */
    static void offer(Order o, long now) {
        // Offers come one per step from the same free crews that the crew list shows, not from
        // drivers bidding. Each later offer is 30 higher: with auction_cost 300, the first three
        // crews offer 300, 330 and 360.
        List<double[]> p = points(o.addresses);
        for (JsonElement e : TaxiApi.crews(o.company, p.get(0)[0], p.get(0)[1])) {
            JsonObject c = e.getAsJsonObject();
            boolean offered = false;
            for (JsonObject x : o.offers) offered |= x.get("crew_id").equals(c.get("crew_id"));
            if (!offered && "free".equals(str(c, "state")) && c.get("crew_group_id").getAsInt() == o.crewGroup) {
                double base = o.request.has("auction_cost") ? num(o.request, "auction_cost") : o.cost;
                c.addProperty("driver_cost", base + 30 * o.offers.size());
                c.addProperty("offer_time", fmt(now, TIME));
                c.addProperty("auction_start_time", fmt(now, TIME));
                c.addProperty("auction_end_time", fmt(now + 5 * 60000L, TIME));
                o.offers.add(c);
                o.lastStep = now;
                return;
            }
        }
    }

    /** Crew 0 picks the nearest free crew of the order's group; an auction order takes only a crew that offered, at its price. */
    static JsonObject setCrew(Order o, int crewId) {
        if (o == null) return err(ORDER_NOT_FOUND, "order not found");
        if (flag(o.request, "is_auction") && crewId != 0) {
            JsonObject offer = null;
            for (JsonObject x : o.offers) if (x.get("crew_id").getAsInt() == crewId) offer = x;
            if (offer == null || o.crew != null) return err(NO_CREW, "the crew made no offer");
            o.cost = num(offer, "driver_cost");
        }
        List<double[]> p = points(o.addresses);
        for (JsonElement e : TaxiApi.crews(o.company, p.get(0)[0], p.get(0)[1])) {
            JsonObject c = e.getAsJsonObject();
            boolean wanted = crewId != 0 ? c.get("crew_id").getAsInt() == crewId
                    : "free".equals(str(c, "state")) && c.get("crew_group_id").getAsInt() == o.crewGroup;
            if (wanted) {
                o.crew = c;
                if (o.state.equals("in_queue") && crewId != 0) {
                    o.state = "crew_assigned";
                    o.lastStep = System.currentTimeMillis();
                }
                return ok(null);
            }
        }
        return err(NO_CREW, "no free crew");
    }

    /** The crew's position for the order's state: on its way, at the pick-up, en route, at the end. */
    static JsonObject crewNow(Order o) {
        JsonObject c = o.crew.deepCopy();
        List<double[]> p = points(o.addresses);
        double[] start = {num(c, "lat"), num(c, "lon")}, from = p.get(0), to = p.get(p.size() - 1);
        double[] at;
        switch (o.state) {
            case "crew_assigned": at = mix(start, from, 0.3); break;
            case "moving_to_source_address": at = mix(start, from, 0.7); break;
            case "crew_at_place": at = from; break;
            case "client_inside": at = mix(from, to, 0.5); break;
            case "calc_completed": case "finished": at = to; break;
            default: at = start;
        }
        c.addProperty("lat", at[0]);
        c.addProperty("lon", at[1]);
        c.addProperty("state", o.state.equals("finished") ? "free" : "busy");
        return c;
    }

    static double[] mix(double[] a, double[] b, double f) {
        return new double[]{a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1])};
    }

    /** Charges the bill by the payment choice, undoing what an earlier settlement charged. */
    static void settle(Order o) {
        Client c = o.client;
        JsonObject pay = o.payment;
        boolean cashless = flag(pay, "cashless");
        boolean useBonus = flag(pay, "client_use_bonus");
        boolean card = flag(pay, "client_use_bank_card");
        double sum = o.cost;
        double bonus = useBonus ? Math.min(c.bonus + o.bonusCharged, pay.has("bonus_sum") ? Math.min(num(pay, "bonus_sum"), sum) : sum) : 0;
        double cashlessSum = cashless ? (pay.has("cashless_sum") ? num(pay, "cashless_sum") : sum - bonus) : 0;
        double cardSum = !cashless && card ? (pay.has("bank_card_sum") ? num(pay, "bank_card_sum") : sum - bonus) : 0;
        double cash = Math.max(0, sum - bonus - cashlessSum - cardSum);
        if (bonus != o.bonusCharged) TaxiApi.addOperation(c, true, o.bonusCharged - bonus, o.id, "order_payment");
        if (cashlessSum != o.cashlessCharged) TaxiApi.addOperation(c, false, o.cashlessCharged - cashlessSum, o.id, "order_payment");
        o.bonusCharged = bonus;
        o.cashlessCharged = cashlessSum;
        o.bill = obj("sum", sum, "cash_sum", cash, "cashless_sum", cashlessSum, "bank_card_sum", cardSum, "bonus_sum", bonus,
                "trip_time", o.minutes * 60L, "trip_distance", Math.round(o.km * 10) / 10.0, "cashless", cashless,
                "client_use_bonus", useBonus, "client_use_bank_card", card, "is_final", flag(pay, "is_final"));
    }

    static JsonObject payment(Order o, JsonObject body) {
        if (o == null) return err(ORDER_NOT_FOUND, "order not found");
        for (Map.Entry<String, JsonElement> e : body.entrySet()) o.payment.add(e.getKey(), e.getValue());
        if (num(body, "cashless_sum") > o.client.balance + o.cashlessCharged) return err(NO_FUNDS, "not enough money on the account");
        if (o.state.equals("finished") || o.state.equals("calc_completed")) settle(o);
        return ok(null);
    }

    static JsonObject update(Order o, JsonObject body) {
        if (!cancellable(o) || o.state.equals("client_inside")) {
            return obj("code", CANNOT_CANCEL, "descr", "order cannot be changed", "data", obj("message", "The order cannot be changed now"));
        }
        if (body.has("addresses") && body.get("addresses").isJsonArray()) {
            if (points(body.getAsJsonArray("addresses")).isEmpty()) {
                return obj("code", ADDRESS_ERROR, "descr", "source address is empty", "data",
                        obj("message", "Set the pick-up address", "incorrect_field", "SourceAddress", "can_create_order", false));
            }
            o.addresses = body.getAsJsonArray("addresses");
        }
        if (body.has("crew_group")) o.crewGroup = (int) num(body, "crew_group");
        for (Map.Entry<String, JsonElement> e : body.entrySet()) o.request.add(e.getKey(), e.getValue());
        o.km = km(o.addresses);
        o.minutes = (int) Math.ceil(o.km / 25 * 60);
        o.cost = price(o.crewGroup, o.km, o.minutes, TaxiApi.requirementsCost(o.request));
        if (flag(o.request, "is_auction") && o.crew == null && o.request.has("auction_cost")) o.cost = num(o.request, "auction_cost");
        return ok(null);
    }

    static boolean cancellable(Order o) {
        return STATES.indexOf(o.state) >= 0 && !o.state.equals("finished");
    }

    static double penalty(Order o) {
        int i = STATES.indexOf(o.state);
        return i <= 0 ? 0 : i < 3 ? 50 : i == 3 ? 100 : 0;
    }

    static void abort(Order o, String reason) {
        o.state = "aborted";
        o.abortReason = reason == null ? "cancelled by client" : reason;
    }

    static JsonObject cancelWithPenalty(Order o, JsonObject body) {
        if (!cancellable(o) || o.state.equals("client_inside")) return err(CANCEL_REFUSED, "order cannot be cancelled");
        double sum = penalty(o);
        if (sum > 0) {
            o.penalty = sum;
            TaxiApi.addOperation(o.client, false, -sum, o.id, "cancel_order_penalty");
        }
        abort(o, str(body, "client_comment"));
        return ok(obj("cancel_order_penalty_sum", sum));
    }

    static JsonObject state(Order o) {
        Client c = o.client;
        int unread = 0;
        long driverRead = 0;
        for (JsonObject m : o.chat) {
            if (str(m, "sender_type").equals("driver") && !"read".equals(str(m, "status"))) unread++;
            if (str(m, "sender_type").equals("client")) driverRead = m.get("id").getAsLong();
        }
        int i = STATES.indexOf(o.state);
        return obj("order_id", o.id, "state", o.state, "vtm_key", o.company.key, "client_id", c.id, "client_name", c.name(),
                "client_type", "individual", "source_time", fmt(o.sourceTime, TIME), "source_time_iso8601", fmt(o.sourceTime, ISO),
                "create_time", fmt(o.created, TIME), "addresses", o.addresses, "crew_group", o.crewGroup,
                "comment", str(o.request, "comment"), "phone_to_dial", str(o.request, "phone_to_dial"),
                "passenger", str(o.request, "passenger"), "is_prior", o.prior, "is_really_prior", o.prior && i == 0,
                "is_taxophone_order", true, "crew_info", o.crew == null ? null : crewNow(o),
                "route", route(o.addresses), "bill", o.bill != null ? o.bill : obj("sum", o.cost),
                "abort_reason", o.abortReason, "use_cancel_order_penalty", penalty(o) > 0, "is_prize", false,
                "client_can_chat_with_driver", o.crew != null, "chat_client_unread_messages_count", unread,
                "chat_driver_max_read_message_id", driverRead, "orders_count", 1, "waiting_minute_cost", 5.0,
                "free_waiting_time", 180, "waiting_start_time", i == 3 ? fmt(o.lastStep, TIME) : null,
                "finish_time_iso8601", o.finished > 0 ? fmt(o.finished, ISO) : null, "feedback", o.feedback,
                "attribute_values", o.request.get("attribute_values"), "fiscal_operations", o.bill == null ? new JsonArray()
                        : arr(Arrays.asList(obj("kind", "order_payment", "url", StubServer.address() + "/receipt/" + o.id))),
                "auto_payment", o.request.get("auto_payment"), "order_ownership", "normal", "is_auction", flag(o.request, "is_auction"),
                "auction_drivers", o.crew == null ? arr(o.offers) : new JsonArray());
    }

    static JsonObject orderState(StubServer.Req r, Company co, Client cl) {
        String key = r.s("key");
        Order o = null;
        for (Order x : orders.values()) {
            boolean match = r.b("by_phone") ? x.client.phone.equals(TaxiApi.digits(key)) || TaxiApi.digits(key).equals(TaxiApi.digits(str(x.request, "phone_to_dial")))
                    : String.valueOf(x.id).equals(key);
            if (match && x.company == co && (cl == null || x.client == cl)) o = x;
        }
        if (o == null) return err(ORDER_NOT_FOUND, "order not found");
        step(o);
        return ok(state(o));
    }

    /** The client's open orders: active ones, finished ones without feedback, aborted ones once. */
    static JsonObject ordersState(Client cl, Company co) {
        List<JsonObject> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.client != cl || o.company != co || o.closed || o.reported) continue;
            step(o);
            if (o.state.equals("aborted")) o.reported = true;
            if (!o.state.equals("finished") || o.feedback == null) list.add(state(o));
        }
        return ok(obj("orders", arr(list)));
    }

    static JsonObject message(Order o, String sender, String text) {
        JsonObject m = obj("id", nextMessageId++, "order_id", o.id, "text", text, "message", text, "sender_type", sender,
                "recipient_type", sender.equals("client") ? "driver" : "client", "time", fmt(System.currentTimeMillis(), TIME),
                "status", sender.equals("client") ? "read" : "sent");
        o.chat.add(m);
        return m;
    }

    static JsonObject chat(Order o, StubServer.Req r) {
        if (o.crew == null) return err(CHAT_CLOSED, "chat is not open before a crew is assigned");
        long newest = r.l("newest_id"), oldest = r.l("oldest_id");
        int limit = r.s("limit") == null ? Integer.MAX_VALUE : (int) r.l("limit");
        List<JsonObject> out = new ArrayList<>();
        for (int i = o.chat.size() - 1; i >= 0 && out.size() < limit; i--) {
            JsonObject m = o.chat.get(i);
            long id = m.get("id").getAsLong();
            if ((newest == 0 || id > newest) && (oldest == 0 || id < oldest)) {
                if ("sent".equals(str(m, "status")) && r.b("mark_delivered")) m.addProperty("status", "delivered");
                out.add(0, m);
            }
        }
        return ok(obj("messages", arr(out)));
    }

    static JsonObject sendMessage(Order o, String text) {
        if (text == null || text.trim().isEmpty()) return err(EMPTY_FIELD, "message is empty");
        if (o.state.equals("finished") || o.state.equals("aborted")) return err(ORDER_NOT_FOUND, "order is closed");
        if (o.crew == null) return err(CHAT_CLOSED, "chat is not open before a crew is assigned");
        JsonObject m = message(o, "client", text.trim());
        message(o, "driver", text.trim().endsWith("?") ? "I will answer in a minute" : "OK");
        return ok(obj("message_id", m.get("id")));
    }

    static JsonObject feedback(Order o, JsonObject body) {
        if (o == null) return err(ORDER_NOT_FOUND, "order not found");
        int rating = (int) num(body, "rating");
        if (rating < 1 || rating > 5) return err(EMPTY_FIELD, "rating must be 1 to 5");
        o.feedback = obj("rating", rating, "text", str(body, "text"), "attributes", body.get("attribute_values"), "photos", new JsonArray());
        return ok(null);
    }

    static JsonObject history(StubServer.Req r, Client cl, Company co) {
        String states = r.s("order_states");
        int count = r.s("count") == null ? 50 : (int) r.l("count");
        List<JsonObject> list = new ArrayList<>();
        List<Order> all = new ArrayList<>(orders.values());
        for (int i = all.size() - 1; i >= 0 && list.size() < count; i--) {
            Order o = all.get(i);
            boolean active = STATES.indexOf(o.state) >= 0 && !o.state.equals("finished");
            if (o.client != cl || o.company != co || o.hiddenInHistory || (active && !r.b("active_orders"))
                    || (states != null && !states.isEmpty() && !Arrays.asList(states.split(",")).contains(o.state))) continue;
            JsonObject pay = o.payment;
            boolean card = flag(pay, "client_use_bank_card");
            list.add(obj("order_id", o.id, "state", o.state, "source_time", fmt(o.sourceTime, TIME), "create_time", fmt(o.created, TIME),
                    "finish_time", o.finished > 0 ? fmt(o.finished, TIME) : null, "finish_time_iso8601", o.finished > 0 ? fmt(o.finished, ISO) : null,
                    "sum", o.bill != null ? o.bill.get("sum").getAsDouble() : o.penalty, "addresses", o.addresses, "client_id", cl.id,
                    "client_name", cl.name(), "order_ownership", "normal", "is_prize", false, "pay_system", card ? "card" : null));
        }
        return ok(obj("orders", arr(list)));
    }

    /** Body: client_id, invoice_sum. The same sum again within a minute is refused (162). */
    static JsonObject invoice(StubServer.Req r, Client cl) {
        double sum = r.d("invoice_sum", 0);
        if (sum <= 0) return err(EMPTY_FIELD, "invoice sum is empty");
        for (JsonObject i : invoices) {
            if (i.get("client_id").getAsInt() == cl.id && num(i, "invoice_sum") == sum
                    && System.currentTimeMillis() - i.get("time").getAsLong() < 60000) return err(INVOICE_REJECTED, "invoice already requested");
        }
        invoices.add(obj("client_id", cl.id, "invoice_sum", sum, "time", System.currentTimeMillis()));
        return ok(obj("invoice_id", invoices.size()));
    }

    /** A one-page PDF naming the order, Base64-encoded. */
    static String agreementPdf(Order o) {
        String text = "(Ride agreement for order " + o.id + ", " + o.company.name + ") Tj";
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 100] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + (text.length() + 29) + " >>\nstream\nBT /F1 10 Tf 10 50 Td " + text + " ET\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return Base64.getEncoder().encodeToString(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    static JsonObject bundleCheck(JsonObject body, Company co) {
        JsonArray addresses = body.has("addresses") && body.get("addresses").isJsonArray() ? body.getAsJsonArray("addresses") : null;
        boolean success = !points(addresses).isEmpty();
        // Availability is not checked against any crew schedule here. The start is simply at least
        // 30 minutes from now, and at most two vehicles are offered across all special-transport
        // groups.
        long start = Math.max(parseIso(str(body, "start_time_iso8601")), System.currentTimeMillis() + 30 * 60000L);
        int duration = num(body, "duration") > 0 ? (int) num(body, "duration") : 120;
        List<JsonObject> vehicles = new ArrayList<>();
        // the vehicles the request names: each a crew of its group (its crew, when named) at the times it names
        JsonArray asked = body.has("vehicles") && body.get("vehicles").isJsonArray() ? body.getAsJsonArray("vehicles").deepCopy() : null;
        if (success) {
            List<double[]> p = points(addresses);
            for (JsonElement g : TaxiApi.crewGroups().getAsJsonObject("data").getAsJsonArray("crew_groups")) {
                if (!g.getAsJsonObject().get("special_transport").getAsBoolean()) continue;  // the company's special-transport groups
                for (JsonElement e : TaxiApi.crews(co, p.get(0)[0], p.get(0)[1])) {
                    JsonObject c = e.getAsJsonObject();
                    c.add("crew_group_id", g.getAsJsonObject().get("id"));  // the nearest crews serve the group
                    if (vehicles.size() >= 2) continue;
                    JsonObject v = vehicle(c, start, duration);
                    JsonObject a = null;
                    for (JsonElement n : asked == null ? new JsonArray() : asked) {
                        JsonObject o = n.getAsJsonObject();
                        if (a == null && num(o, "crew_group_id") == num(c, "crew_group_id") && (!o.has("crew_id") || num(o, "crew_id") == num(c, "crew_id"))) a = o;
                    }
                    if (asked != null && a == null) continue;
                    if (a != null) {
                        asked.remove(a);
                        for (String t : new String[] {"start_time_iso8601", "finish_time_iso8601"}) {
                            if (str(a, t) != null) v.addProperty(t, str(a, t));
                        }
                    }
                    vehicles.add(v);
                }
            }
        }
        return ok(obj("success", success, "duration", duration, "start_time_iso8601", fmt(start, ISO),
                "nearest_available_time_iso8601", fmt(start, ISO), "priority", 1, "can_use_manual_select_mode", true,
                "incorrect_data", !success, "incorrect_data_message", success ? null : "Set the addresses", "vehicles", arr(vehicles)));
    }

    static JsonObject vehicle(JsonObject crew, long start, int minutes) {
        return obj("crew_id", crew.get("crew_id"), "car_id", crew.get("car_id"), "crew_group_id", crew.get("crew_group_id"),
                "car_mark", crew.get("car_mark"), "car_model", crew.get("car_model"), "car_color", crew.get("car_color"),
                "car_number", crew.get("car_number"), "driver_name", crew.get("driver_name"), "driver_id", crew.get("driver_id"),
                "driver_phone", crew.get("driver_phone"), "available", true, "start_time_iso8601", fmt(start, ISO), "finish_time_iso8601", fmt(start + minutes * 60000L, ISO));
    }

    static long parseIso(String text) {
        try {
            return text == null ? 0 : new SimpleDateFormat(ISO, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    static JsonObject createBundle(StubServer.Req r, Company co, Client cl) {
        JsonObject check = bundleCheck(r.body, co).getAsJsonObject("data");
        if (!check.get("success").getAsBoolean()) return err(124, "special transport unavailable");
        List<JsonObject> named = new ArrayList<>();  // the checked vehicles that the request names
        JsonArray asked = r.body.has("vehicles") && r.body.get("vehicles").isJsonArray() ? r.body.getAsJsonArray("vehicles") : new JsonArray();
        for (JsonElement v : check.getAsJsonArray("vehicles")) {
            for (JsonElement a : asked) {
                if (num(a.getAsJsonObject(), "crew_id") == num(v.getAsJsonObject(), "crew_id")) named.add(v.getAsJsonObject());
            }
        }
        long id = bundles.size() + 1L + nextOrderId;
        nextOrderId = id;
        JsonObject b = obj("id", id, "client_id", cl.id, "vtm_key", co.key, "comment", str(r.body, "comment"),
                "order_bundle_type_id", (int) num(r.body, "order_bundle_type_id"), "duration", check.get("duration"),
                "start_time_iso8601", check.get("start_time_iso8601"), "state", "new", "addresses", r.body.get("addresses"),
                "requirements", r.body.has("requirements") ? r.body.get("requirements") : new JsonArray(), "vehicles", arr(named));
        bundles.put(id, b);
        return ok(obj("order_bundle_id", id, "nearest_available_time_iso8601", check.get("nearest_available_time_iso8601"),
                "vehicles", arr(named)));
    }

    /** A bundle is confirmed once fetched and completed when its time has passed. */
    static List<JsonObject> bundlesOf(Client cl, boolean past) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : bundles.values()) {
            if (b.get("client_id").getAsInt() != cl.id) continue;
            long end = parseIso(str(b, "start_time_iso8601")) + (long) num(b, "duration") * 60000L;
            b.addProperty("state", System.currentTimeMillis() > end ? "completed" : "confirmed");
            b.addProperty("finish_time_iso8601", fmt(end, ISO));
            if (past == b.get("state").getAsString().equals("completed")) list.add(b);
        }
        return list;
    }

    /** The receipt page of a paid order: GET /receipt/<order id>. */
    static JsonElement receipt(StubServer.Req r, String id) {
        Order o = id.matches("\\d+") ? orders.get(Long.parseLong(id)) : null;
        if (o == null || o.bill == null) {
            r.status = 404;
            return obj("descr", "no receipt");
        }
        return new com.google.gson.JsonPrimitive("<html><body><h1>Receipt</h1><p>Order " + o.id + "</p><p>Sum "
                + o.bill.get("sum").getAsDouble() + "</p></body></html>");
    }

    static JsonObject bundleOrders(long id, Client cl, Company co) {
        JsonObject b = bundles.get(id);
        if (b == null && Integer.valueOf(cl.id).equals(removedBundles.get(id))) return ok(obj("orders", new JsonArray()));
        if (b == null || b.get("client_id").getAsInt() != cl.id) return err(ORDER_NOT_FOUND, "bundle not found");
        List<JsonObject> list = new ArrayList<>();
        long start = parseIso(str(b, "start_time_iso8601"));
        for (JsonElement v : b.getAsJsonArray("vehicles")) {
            JsonObject c = v.getAsJsonObject();
            boolean started = System.currentTimeMillis() >= start;
            list.add(obj("order_id", id * 10 + list.size() + 1, "source_time_iso8601", fmt(start, ISO),
                    "state", started ? "client_inside" : "crew_assigned", "duration_minutes", (int) num(b, "duration"),
                    "crew_info", obj("crew_id", c.get("crew_id"), "crew_group_id", c.get("crew_group_id"), "car_id", c.get("car_id"),
                            "driver_id", c.get("driver_id"), "car_mark", c.get("car_mark"), "car_model", c.get("car_model"),
                            "car_color", c.get("car_color"), "car_number", c.get("car_number"), "driver_name", c.get("driver_name"))));
        }
        return ok(obj("orders", arr(list)));
    }
}
