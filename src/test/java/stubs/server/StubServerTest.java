package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in server over raw HTTPS, trusting only its own certificate. */
public class StubServerTest {
    private static String base;
    private static HttpClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("stub.stepMillis", "0");
        base = "https://127.0.0.1:" + StubServer.start(0) + "/";
        KeyStore trust = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(StubServer.trustStore())) {
            trust.load(in, StubServer.PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        client = HttpClient.newBuilder().sslContext(ssl).build();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
        System.clearProperty("stub.stepMillis");
    }

    private static JsonObject call(String method, String path, String token, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).header("key", "north-taxi")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) b.header("Authorization", token);
        HttpResponse<String> r = client.send(b.build(), HttpResponse.BodyHandlers.ofString());
        JsonObject o = JsonParser.parseString(r.body().isEmpty() ? "{}" : r.body()).getAsJsonObject();
        o.addProperty("http", r.statusCode());
        return o;
    }

    private static String api(String method) {
        return "taxi_caller_api/v1/" + method;
    }

    @Test
    public void signsInOrdersAndPays() throws Exception {
        HttpRequest noKey = HttpRequest.newBuilder(URI.create(base + api("get_config"))).build();
        assertEquals(403, client.send(noKey, HttpResponse.BodyHandlers.ofString()).statusCode());

        assertEquals(103, call("POST", api("register?phone="), null, null).get("code").getAsInt());
        assertEquals(0, call("POST", api("register?phone=%2B79005550001&name=Ann"), null, null).get("code").getAsInt());
        String code = StubServer.lastSmsCode("79005550001");
        String wrong = code.equals("0000") ? "1111" : "0000";
        assertEquals(101, call("POST", api("sign_in?phone=79005550001&password=" + wrong), null, null).get("code").getAsInt());
        JsonObject signed = call("POST", api("sign_in?phone=79005550001&password=" + code), null, null);
        String token = signed.getAsJsonObject("data").get("token").getAsString();
        int clientId = signed.getAsJsonObject("data").get("client_id").getAsInt();

        assertEquals(110, call("GET", api("check_promo_code?promo_code=NOPE"), token, null).get("code").getAsInt());
        String order = "{\"addresses\":[{\"lat\":55.7558,\"lon\":37.6173},{\"lat\":55.751,\"lon\":37.628}],\"crew_group\":1}";
        assertEquals(135, call("POST", api("create_order"), token, "{\"crew_group\":1}").get("code").getAsInt());
        long id = call("POST", api("create_order?order_uuid=u1"), token, order).getAsJsonObject("data").get("order_id").getAsLong();
        String state = "";
        for (int i = 0; i < 6 && !state.equals("finished"); i++) {
            state = call("GET", api("get_order_state?key=" + id), token, null).getAsJsonObject("data").get("state").getAsString();
        }
        assertEquals("finished", state);

        String owner = "north-taxi-" + clientId;
        JsonObject auth = call("POST", "payment_gate/cards", null, "{\"data\":{\"type\":\"cards\",\"attributes\":{\"owner_id\":\"" + owner
                + "\",\"card_number\":\"4111111111111111\",\"card_expiry\":\"12/39\",\"card_cvv\":\"123\"}}}").getAsJsonObject("data");
        String confirm = PaymentGate.authorizations.get(auth.get("id").getAsString()).get("confirm_code").getAsString();
        JsonObject card = call("PATCH", "payment_gate/authorizations/" + auth.get("id").getAsString(), null,
                "{\"data\":{\"attributes\":{\"confirm_code\":\"" + confirm + "\"}}}").getAsJsonObject("data");
        assertTrue(card.getAsJsonObject("attributes").get("authorized").getAsBoolean());
        JsonObject refill = call("POST", "payment_gate/owners/" + owner + "/cards/" + card.get("id").getAsString() + "/balance_payments",
                null, "{\"data\":{\"attributes\":{\"amount\":\"300\",\"receiver_id\":\"" + clientId + "\"}}}");
        assertEquals("success", refill.getAsJsonObject("data").getAsJsonObject("attributes").get("status").getAsString());
        JsonObject info = call("GET", api("get_client_infos"), token, null).getAsJsonObject("data").getAsJsonArray("clients").get(0).getAsJsonObject();
        assertEquals(300.0, info.get("balance").getAsDouble(), 0.001);
        assertNotEquals(0, call("GET", api("get_orders_history"), token, null).getAsJsonObject("data").getAsJsonArray("orders").size());
    }
}
