// Stand-in server for development and tests, not the real service. It plays the taxi API, the
// payment gate, the push registration API and the geocoders, keeps all state in memory and answers
// over HTTPS on 127.0.0.1 with a self-signed certificate that it makes on first start.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Entry point: main() for the start command, start()/stop()/reset() for tests.
 * System properties: stub.port (8443), stub.dir (target/stub-server: server key store and the
 * trust store "truststore.jks", password "changeit", that the app's JVM names in
 * javax.net.ssl.trustStore), stub.keyHeader (the header that carries the company key; when unset,
 * any header whose value is a known company key counts), stub.stepMillis (least time between two
 * order state steps, 2000).
 */
public final class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final String PASSWORD = "changeit";

    private static HttpsServer server;
    private static ExecutorService pool;

    private StubServer() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--make-certs")) {
            System.out.println(ensureCerts());
            return;
        }
        int port = start();
        System.out.println("[stub] listening on https://" + HOST + ":" + port + "/, trust store " + trustStore());
    }

    public static int start() throws Exception {
        return start(Integer.getInteger("stub.port", 8443));
    }

    /** Starts once; port 0 picks a free port. Returns the bound port. */
    public static synchronized int start(int port) throws Exception {
        if (server != null) {
            return server.getAddress().getPort();
        }
        ensureCerts();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir(), "server.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(HOST, port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool();
        s.setExecutor(pool);
        s.createContext("/", StubServer::handle);
        s.start();
        server = s;
        return s.getAddress().getPort();
    }

    /** Where the running server answers, e.g. https://127.0.0.1:8443. */
    static String address() {
        return "https://" + HOST + ":" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    /** Forgets every client, order, card and payment; the companies and streets stay. */
    public static synchronized void reset() {
        TaxiApi.reset();
        OrderApi.reset();
        PaymentGate.reset();
        GeoApi.reset();
    }

    /** An order's state as the server keeps it, read without a poll (a poll may move it on); null for an unknown order. */
    public static synchronized String orderState(long id) {
        OrderApi.Order o = OrderApi.orders.get(id);
        return o == null ? null : o.state;
    }

    /** How many calls connect_to_driver has put through between an order's client and its driver. */
    public static synchronized int driverCalls(long id) {
        OrderApi.Order o = OrderApi.orders.get(id);
        return o != null ? o.driverCalls : OrderApi.bundleDriverCalls.getOrDefault(id, 0);
    }

    /** Lists a special-transport crew group (get_crew_groups) from now on, as for a company with bundles. */
    public static synchronized void specialTransportGroup() {
        TaxiApi.specialGroup = true;
    }

    /** Moves every bundle's work into the past, as when its time is over: the server lists it among the finished ones (fetch_bundle_sources). */
    public static synchronized void bundlesDone() {
        for (com.google.gson.JsonObject b : OrderApi.bundles.values()) {
            b.addProperty("start_time_iso8601", OrderApi.fmt(System.currentTimeMillis() - 24 * 3600000L, OrderApi.ISO));
        }
    }

    /** Sets one screen setting of a company (a get_customization field, e.g. register_card_type). */
    public static synchronized void customize(String companyKey, String name, Object value) {
        for (TaxiApi.Company c : TaxiApi.COMPANIES) {
            if (c.key.equals(companyKey)) c.customization.add(name, json(value));
        }
    }

    /** Sets one field of a signed-up client's info (a get_client_info field, e.g. client_type), as the company's office does. */
    public static synchronized void customizeClient(String phone, String name, Object value) {
        if (name.equals("bonus_balance")) TaxiApi.clientsByPhone.get(TaxiApi.digits(phone)).bonus = ((Number) value).doubleValue();  // the bonus account the rides draw on
        else TaxiApi.clientsByPhone.get(TaxiApi.digits(phone)).profile.add(name, json(value));
    }

    /** The invoices clients asked for with send_invoice (client_id, invoice_sum, time), oldest first. */
    public static synchronized List<JsonObject> invoices() {
        return new java.util.ArrayList<>(OrderApi.invoices);
    }

    /** Sets the news a company publishes (get_news) until the next reset; none for a company without news. */
    public static synchronized void news(String companyKey, JsonObject... items) {
        for (TaxiApi.Company c : TaxiApi.COMPANIES) {
            if (c.key.equals(companyKey)) c.news = java.util.Arrays.asList(items);
        }
    }

    /** The confirmation code the payment gate last asked for to bind a card (also logged). */
    public static synchronized String lastCardCode() {
        return PaymentGate.lastCode;
    }

    /** The options an app installation last sent with send_client_options, or null. */
    public static synchronized JsonElement clientOptions(String clientId) {
        return TaxiApi.clientOptions.get(clientId);
    }

    /** The SMS code last sent to a phone (also logged), for tests that sign in. */
    public static synchronized String lastSmsCode(String phone) {
        return TaxiApi.smsCode(phone);
    }

    static File dir() {
        File d = new File(System.getProperty("stub.dir", "target/stub-server"));
        d.mkdirs();
        return d;
    }

    public static File trustStore() {
        return new File(dir(), "truststore.jks");
    }

    /**
     * Makes the server's key pair (keytool, a self-signed certificate for 127.0.0.1) and a trust
     * store that holds only that certificate, unless both exist. Returns the trust store.
     */
    public static synchronized File ensureCerts() throws Exception {
        File p12 = new File(dir(), "server.p12");
        File trust = trustStore();
        if (p12.exists() && trust.exists()) {
            return trust;
        }
        p12.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=ip:" + HOST + ",dns:localhost",
                "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyStore ts = KeyStore.getInstance("JKS");
        ts.load(null, null);
        ts.setCertificateEntry("stub", keys.getCertificate("stub"));
        try (OutputStream out = new FileOutputStream(trust)) {
            ts.store(out, PASSWORD.toCharArray());
        }
        return trust;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        JsonElement out;
        try {
            synchronized (StubServer.class) {
                out = dispatch(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            r.status = 500;
            out = obj("code", 1, "descr", String.valueOf(e));
        }
        System.out.println("[stub] " + r.method + " " + ex.getRequestURI().getPath() + " -> " + r.status);
        if (out == null || r.status == 204) {
            ex.sendResponseHeaders(r.status, -1);
        } else {
            // A string is a web page (the payment gate's card form)
            byte[] bytes = (out.isJsonPrimitive() ? out.getAsString() : out.toString()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", out.isJsonPrimitive() ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
            ex.sendResponseHeaders(r.status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    /** One lock for all areas: the state is shared and the traffic small. */
    private static JsonElement dispatch(Req r) {
        String[] s = r.seg;
        switch (s[0]) {
            case "taxi_caller_api": return TaxiApi.handle(r, s.length > 2 ? s[2] : "");
            case "payment_gate": return PaymentGate.handle(r);
            case "api": return GeoApi.push(r);
            case "tm_geoservice": return GeoApi.tm(r, s.length > 1 ? s[1] : "");
            case "2gis": return GeoApi.gis(r);
            case "yandex": return GeoApi.yandex(r, s.length > 1 ? s[1] : "");
            case "receipt": return OrderApi.receipt(r, s.length > 1 ? s[1] : "");
            default: r.status = 404;
                return obj("descr", "no such service");
        }
    }

    /** One request: path segments, query parameters, headers and the JSON body. */
    static final class Req {
        final String method;
        final String[] seg;
        final Map<String, String> query = new HashMap<>();
        final Map<String, List<String>> headers;
        final JsonObject body;
        int status = 200;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            seg = path.replaceAll("^/+|/+$", "").split("/");
            String raw = ex.getRequestURI().getRawQuery();
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            boolean posted = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded");
            for (String form : new String[] {raw, posted ? text : null}) {  // the query, then a posted form's fields
                for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    query.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            headers = ex.getRequestHeaders();
            JsonElement parsed = text.startsWith("{") ? JsonParser.parseString(text) : null;
            body = parsed != null ? parsed.getAsJsonObject() : new JsonObject();
        }

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        /** A parameter from the query, else from the body's top level; null when absent. */
        String s(String key) {
            if (query.containsKey(key)) {
                return query.get(key);
            }
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        double d(String key, double def) {
            String v = s(key);
            try {
                return v == null || v.isEmpty() ? def : Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        long l(String key) {
            return (long) d(key, 0);
        }

        boolean b(String key) {
            return "true".equalsIgnoreCase(s(key));
        }
    }

    // ---- JSON helpers shared by the service files ----

    /** An object from key/value pairs; values are strings, numbers, booleans, JSON or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add((String) kv[i], json(kv[i + 1]));
        }
        return o;
    }

    static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object item : items) {
            a.add(json(item));
        }
        return a;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static boolean flag(JsonObject o, String key) {
        return "true".equalsIgnoreCase(str(o, key));
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
        } catch (RuntimeException bad) {
            return 0;
        }
    }

    /** Metres between two points on the sphere. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
