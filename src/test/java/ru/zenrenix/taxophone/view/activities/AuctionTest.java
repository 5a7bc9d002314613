package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.wiring.ApiClient;
import auth.AuthManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.testing.TestApp;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AuctionTest {
    @After
    public void stop() {
        StubServer.stop();
    }

    /** An auction order gets two drivers' offers as the screen polls it; accepting the cheaper one assigns its crew on the server, and the screen follows it in place of the offers. */
    @Test
    public void acceptsAnOffer() throws Exception {
        TestApp.signIn();
        long id = auctionOrder();
        Activity a = TestApp.crewScreen(id);
        TestApp.stepOnEachPoll();
        String[] rows = {""};
        TestApp.await(() -> a.findViewById(R.id.auction_drivers_recycler) != null
                && (rows[0] = TestApp.rows(a.findViewById(R.id.auction_drivers_recycler), -1)).contains("A104BC"));
        assertTrue(rows[0], rows[0].contains("Kia Rio, A101BC\n4.5 · 420\n") && rows[0].contains("Toyota Camry, A104BC\n4.8 · 450\n"));
        TestApp.layout(a);
        System.setProperty("stub.stepMillis", "600000");
        TestApp.tap(a, a.getString(R.string.auction_drivers_accept_btn));  // the first row: Ivan's 420
        String texts = TestApp.await(a, "crew_assigned\n");
        JsonObject state = TestApp.state(id);
        assertEquals("crew_assigned", state.get("state").getAsString());
        assertEquals(101, state.getAsJsonObject("crew_info").get("crew_id").getAsInt());
        assertTrue(texts, texts.contains("Kia Rio, A101BC\n") && !texts.contains(a.getString(R.string.auction_drivers_title)));
        assertTrue(a.findViewById(R.id.auction_drivers_recycler) == null);
    }

    /** An auction order across town at the client's price 420, as the order screen sends it; gives its id. */
    private static long auctionOrder() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        System.setProperty("stub.stepMillis", "600000");
        JsonObject body = JsonParser.parseString("{\"addresses\":[{\"address\":\"Birch st 3\",\"lat\":55.7558,\"lon\":37.6173},"
                + "{\"address\":\"Maple st 40\",\"lat\":55.7758,\"lon\":37.6573}],\"crew_group\":1,\"source_time_is_now\":true,"
                + "\"is_auction\":true,\"auction_cost\":420}").getAsJsonObject();
        return ApiClient.getInstance().createOrder(AuthManager.getInstance().getAccessToken(), java.util.UUID.randomUUID().toString(), body)
                .body().getAsJsonObject("data").get("order_id").getAsLong();
    }
}
