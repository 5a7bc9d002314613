// Stand-in server, not the real payment gate: bank cards bound with a confirmation code that it
// logs (or, for a company whose register_card_type is "webform", on the gate's own web page), order
// payments and holds, balance top-ups, tips and Google Pay transactions, as JSON:API resources
// under /payment_gate/. No money moves; a top-up credits the client's balance here.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import static stubs.server.StubServer.arr;
import static stubs.server.StubServer.flag;
import static stubs.server.StubServer.obj;
import static stubs.server.StubServer.str;

final class PaymentGate {
    static final Map<String, JsonObject> cards = new LinkedHashMap<>();
    static final Map<String, JsonObject> authorizations = new LinkedHashMap<>();
    static final Map<String, JsonObject> payments = new LinkedHashMap<>();
    static final Random random = new Random();
    static int nextId = 1;
    static String lastCode;

    private PaymentGate() {
    }

    static void reset() {
        cards.clear();
        authorizations.clear();
        payments.clear();
    }

    static JsonObject error(StubServer.Req r, int status, String detail) {
        r.status = status;
        return obj("errors", arr(List.of(obj("status", String.valueOf(status), "detail", detail))));
    }

    static JsonObject attributes(JsonObject body) {
        JsonObject data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : new JsonObject();
        return data.has("attributes") && data.get("attributes").isJsonObject() ? data.getAsJsonObject("attributes") : new JsonObject();
    }

    static JsonObject resource(JsonObject stored) {
        JsonObject attrs = stored.deepCopy();
        attrs.remove("id");
        attrs.remove("type");
        attrs.remove("owner");
        attrs.remove("confirm_code");
        attrs.remove("deleted");
        return obj("id", stored.get("id"), "type", stored.get("type"), "attributes", attrs);
    }

    static JsonObject single(JsonObject stored) {
        return obj("data", resource(stored), "meta", obj("confirmation", str(stored, "status").equals("waiting_confirm") ? "code" : null,
                "confirmation_path", null));
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    static JsonElement handle(StubServer.Req r) {
        String[] s = r.seg;
        String path = String.join("/", java.util.Arrays.copyOfRange(s, 1, s.length));
        if (r.method.equals("POST") && path.equals("cards")) return bind(r);
        if (r.method.equals("PATCH") && s.length == 3 && s[1].equals("authorizations")) return confirmCard(r, s[2]);
        if (s.length == 3 && s[1].equals("forms")) return form(r, s[2]);
        if (s.length < 4 || !s[1].equals("owners")) return error(r, 404, "Not Found");
        String owner = s[2];
        String what = s[3];
        JsonObject card = s.length > 4 && what.equals("cards") ? cards.get(s[4]) : null;
        if (card != null && !str(card, "owner").equals(owner)) card = null;
        if (what.equals("cards") && s.length == 4) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject c : cards.values()) {
                if (str(c, "owner").equals(owner) && (!c.get("deleted").getAsBoolean() || r.b("include_deleted"))) list.add(resource(c));
            }
            return obj("data", arr(list));
        }
        if (what.equals("agreement")) {
            return obj("meta", obj("text", "Stand-in card agreement for " + (r.s("taxi_id") == null ? "the taxi service" : r.s("taxi_id"))
                    + ": the card is charged only for the rides, tips and top-ups that you confirm."));
        }
        if (what.equals("devices")) {
            JsonObject info = attributes(r.body).size() > 0 ? attributes(r.body)
                    : r.body.has("data") ? r.body.getAsJsonObject("data").getAsJsonObject("info") : new JsonObject();
            JsonObject record = info == null ? new JsonObject() : info.deepCopy();
            record.addProperty("owner_id", owner);
            record.addProperty("ip", StubServer.HOST);
            record.addProperty("created_at", TaxiApi.now("yyyy-MM-dd'T'HH:mm:ssXXX"));
            record.addProperty("updated_at", TaxiApi.now("yyyy-MM-dd'T'HH:mm:ssXXX"));
            record.add("info", info);
            return record;
        }
        if (what.equals("cards")) {
            if (card == null) return error(r, 404, "Not Found");
            if (s.length == 5) {
                if (r.method.equals("DELETE")) card.addProperty("deleted", true);
                else card.addProperty("family_available", flag(attributes(r.body), "family_available"));
                r.status = 204;
                return null;
            }
            if (!card.get("authorized").getAsBoolean() || card.get("deleted").getAsBoolean()) return error(r, 422, "card is not authorized");
            String type = s[5];
            return pay(r, owner, type.equals("order_verifications") ? "order_payments" : type, str(card, "id"));
        }
        if (what.startsWith("gpay_") && s.length == 4) {
            JsonObject a = attributes(r.body);
            if (str(a, "payment_token") == null && str(a, "token") == null) return error(r, 422, "Google Pay token is missing");
            return pay(r, owner, what, "gpay");
        }
        JsonObject p = s.length > 4 ? payments.get(s[4]) : null;
        if (what.equals("orders") && s.length == 6) {
            for (JsonObject x : payments.values()) {
                if (str(x, "owner").equals(owner) && s[4].equals(str(x, "order_id"))) p = x;
            }
        }
        if (p == null || !str(p, "owner").equals(owner)) return error(r, 404, "Not Found");
        if (r.method.equals("DELETE")) {
            p.addProperty("status", "canceled");
            r.status = 204;
            return null;
        }
        if (r.method.equals("PATCH")) {
            for (Map.Entry<String, JsonElement> e : attributes(r.body).entrySet()) p.add(e.getKey(), e.getValue());
        }
        if (s.length == 6 && s[5].equals("confirm")) {
            JsonObject meta = r.body.has("meta") ? r.body.getAsJsonObject("meta") : new JsonObject();
            if (!"waiting_confirm".equals(str(p, "status")) || !String.valueOf(str(p, "confirm_code")).equals(str(meta, "confirm_code"))) {
                return error(r, 422, "wrong confirmation code");
            }
            complete(p);
        }
        return single(p);
    }

    /** Body: data.attributes of a CardForGate (owner_id, card_number, card_expiry MM/YY, card_cvv, ...). */
    static JsonObject bind(StubServer.Req r) {
        JsonObject a = attributes(r.body);
        if (flag(a, "app2app")) {
            // Bound by the bank's app, which confirms through the deep link; no number here.
            JsonObject card = obj("id", java.util.UUID.randomUUID().toString(), "type", "cards", "owner", str(a, "owner_id"), "number", "SberPay",
                    "brand", "sberpay", "payment_system", "sber_pay", "authorized", false, "family_available", false,
                    "aggregator_type", "sber_pay", "deleted", false);
            cards.put(str(card, "id"), card);
            JsonObject auth = obj("id", "auth-" + nextId++, "type", "authorizations", "card_id", str(card, "id"),
                    "confirmation", "app2app", "authorization_path", str(a, "app_deeplink") + "?card=" + str(card, "id"), "confirm_code", "");
            authorizations.put(str(auth, "id"), auth);
            return obj("data", resource(auth));
        }
        if (str(a, "owner_id") == null || str(a, "owner_id").isEmpty()) return error(r, 422, "owner_id is required");
        if (String.valueOf(str(a, "card_number")).isEmpty() && webform(str(a, "taxi_id"))) {
            // The card's data is typed on the gate's page, whose address the app opens.
            JsonObject auth = obj("id", "auth-" + nextId++, "type", "authorizations", "confirmation", "web_form",
                    "owner", str(a, "owner_id"), "taxi_id", str(a, "taxi_id"));
            auth.addProperty("authorization_path", "https://" + r.header("Host") + "/payment_gate/forms/" + str(auth, "id"));
            authorizations.put(str(auth, "id"), auth);
            return obj("data", resource(auth));
        }
        String invalid = invalid(a);
        if (invalid != null) return error(r, 422, invalid);
        JsonObject card = newCard(a);
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        JsonObject auth = obj("id", "auth-" + nextId++, "type", "authorizations", "card_id", str(card, "id"), "confirmation", "code",
                "confirm_code", code);
        authorizations.put(str(auth, "id"), auth);
        lastCode = code;
        System.out.println("[stub] confirmation code for card " + card.get("number").getAsString() + ": " + code);
        return obj("data", resource(auth));
    }

    static boolean webform(String taxiId) {
        for (TaxiApi.Company c : TaxiApi.COMPANIES) {
            if (c.key.equals(taxiId)) return "webform".equals(str(c.customization, "register_card_type"));
        }
        return false;
    }

    /** Why the card data in a (card_number, card_expiry MM/YY, card_cvv) cannot be bound, or null. */
    static String invalid(JsonObject a) {
        String number = String.valueOf(str(a, "card_number")).replaceAll("[^0-9]", "");
        String expiry = String.valueOf(str(a, "card_expiry"));
        if (number.length() < 13 || !luhn(number)) return "card number is invalid";
        if (!expiry.matches("(0[1-9]|1[0-2])/?\\d{2}")) return "card expiry is invalid";
        int month = Integer.parseInt(expiry.substring(0, 2)), year = 2000 + Integer.parseInt(expiry.substring(expiry.length() - 2));
        if (java.time.YearMonth.of(year, month).isBefore(java.time.YearMonth.now())) return "card has expired";
        if (!String.valueOf(str(a, "card_cvv")).matches("\\d{3,4}")) return "card cvv is invalid";
        return null;
    }

    /** A new unauthorized card of a's owner and taxi from valid card data, stored. */
    static JsonObject newCard(JsonObject a) {
        String number = str(a, "card_number").replaceAll("[^0-9]", "");
        String brand = number.startsWith("4") ? "visa" : number.startsWith("5") ? "mastercard" : number.startsWith("2") ? "mir" : "card";
        JsonObject card = obj("id", java.util.UUID.randomUUID().toString(), "type", "cards", "owner", str(a, "owner_id"), "taxi_id", str(a, "taxi_id"),
                "number", number.substring(0, 6) + "X".repeat(number.length() - 10) + number.substring(number.length() - 4),
                "brand", brand, "payment_system", brand, "authorized", false, "family_available", false, "aggregator_type", null, "deleted", false);
        cards.put(str(card, "id"), card);
        return card;
    }

    /**
     * The gate's card page of a web_form authorization: GET gives the form, its POST (form fields card_number,
     * card_holder, card_expiry, card_cvv) binds and authorizes the card, or shows the form again with the reason.
     */
    static JsonElement form(StubServer.Req r, String id) {
        JsonObject auth = authorizations.get(id);
        if (auth == null || !"web_form".equals(str(auth, "confirmation"))) return error(r, 404, "Not Found");
        String reason = "";
        if (r.method.equals("POST")) {
            JsonObject a = obj("owner_id", str(auth, "owner"), "taxi_id", str(auth, "taxi_id"), "card_number", r.s("card_number"),
                    "card_expiry", r.s("card_expiry"), "card_cvv", r.s("card_cvv"));
            reason = invalid(a);
            if (reason == null) {
                JsonObject card = newCard(a);
                card.addProperty("authorized", true);
                authorizations.remove(id);
                return new com.google.gson.JsonPrimitive("<html><body><p>The card " + str(card, "number")
                        + " is bound. Go back to the app.</p></body></html>");
            }
            r.status = 422;
        }
        return new com.google.gson.JsonPrimitive("<html><body><form method=\"post\" action=\"/payment_gate/forms/" + id + "\">"
                + "<p>" + reason + "</p><input name=\"card_number\" placeholder=\"Card number\"><input name=\"card_holder\" placeholder=\"Holder\">"
                + "<input name=\"card_expiry\" placeholder=\"MM/YY\"><input name=\"card_cvv\" placeholder=\"CVV\">"
                + "<button type=\"submit\">Bind the card</button></form></body></html>");
    }

    static JsonObject confirmCard(StubServer.Req r, String id) {
        JsonObject auth = authorizations.get(id);
        if (auth == null) return error(r, 404, "Not Found");
        if (!str(auth, "confirm_code").equals(str(attributes(r.body), "confirm_code"))) return error(r, 422, "wrong confirmation code");
        JsonObject card = cards.get(str(auth, "card_id"));
        card.addProperty("authorized", true);
        authorizations.remove(id);
        return obj("data", resource(card));
    }

    /** A payment of type (order_payments, balance_payments, tips, gpay_...) from a card or Google Pay. */
    static JsonObject pay(StubServer.Req r, String owner, String type, String source) {
        JsonObject a = attributes(r.body);
        double amount;
        try {
            amount = Double.parseDouble(String.valueOf(str(a, "amount")));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) return error(r, 422, "amount is required");
        JsonObject p = a.deepCopy();
        p.addProperty("id", "pay-" + nextId++);
        p.addProperty("type", type);
        p.addProperty("owner", owner);
        p.addProperty("source", source);
        p.addProperty("amount", String.format(Locale.US, "%.2f", amount));
        p.addProperty("commission", "0.00");
        p.addProperty("created", TaxiApi.now("yyyy-MM-dd'T'HH:mm:ssXXX"));
        boolean hold = r.seg[r.seg.length - 1].equals("order_verifications");
        OrderApi.Order order = OrderApi.orders.get((long) StubServer.num(a, "order_id"));
        p.addProperty("status", hold ? "holded" : type.contains("order") && order != null && !order.state.equals("finished") ? "waiting_order_end" : "success");
        payments.put(str(p, "id"), p);
        if (str(p, "status").equals("success")) complete(p);
        return single(p);
    }

    /** At the order's end: its payments waiting for it complete, and the bill's card part is charged to the order's auto_payment card (its status on the order). */
    static void orderFinished(long orderId) {
        for (JsonObject p : payments.values()) {
            if ("waiting_order_end".equals(str(p, "status")) && String.valueOf(orderId).equals(str(p, "order_id"))) complete(p);
        }
        OrderApi.Order o = OrderApi.orders.get(orderId);
        JsonElement auto = o.request.get("auto_payment");
        JsonObject card = auto != null && auto.isJsonObject() ? cards.get(str(auto.getAsJsonObject(), "card_id")) : null;
        double sum = o.bill.get("bank_card_sum").getAsDouble();
        if (card == null || sum <= 0) return;
        boolean usable = card.get("authorized").getAsBoolean() && !card.get("deleted").getAsBoolean();
        JsonObject p = obj("id", "pay-" + nextId++, "type", "order_payments", "owner", str(card, "owner"), "source", str(card, "id"),
                "amount", String.format(Locale.US, "%.2f", sum), "currency", str(auto.getAsJsonObject(), "currency"), "commission", "0.00",
                "order_id", String.valueOf(orderId), "created", TaxiApi.now("yyyy-MM-dd'T'HH:mm:ssXXX"), "status", usable ? "success" : "failed");
        payments.put(str(p, "id"), p);
        if (usable) complete(p);
        auto.getAsJsonObject().addProperty("status", str(p, "status"));
    }

    /** The sum of the order's order payments made or waiting for its end. */
    static double paid(long orderId) {
        double sum = 0;
        for (JsonObject p : payments.values()) {
            if ("order_payments".equals(str(p, "type")) && ("success".equals(str(p, "status")) || "waiting_order_end".equals(str(p, "status"))) && String.valueOf(orderId).equals(str(p, "order_id"))) {
                sum += Double.parseDouble(str(p, "amount"));
            }
        }
        return sum;
    }

    /** A finished top-up credits the receiving client's cashless balance. */
    static void complete(JsonObject p) {
        p.addProperty("status", "success");
        p.addProperty("finished", TaxiApi.now("yyyy-MM-dd'T'HH:mm:ssXXX"));
        if (str(p, "type").contains("balance")) {
            TaxiApi.Client c = TaxiApi.byId(str(p, "receiver_id"));
            if (c != null) TaxiApi.addOperation(c, false, Double.parseDouble(str(p, "amount")), 0, "replenish_balance");
        }
    }
}
