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

    /** While the offers come in, the change-bid button stays with the order's bid (420) as the screen polls on; it opens the bid's amount, and
     * 470 typed after reading the offers becomes the server's auction_cost, which the button then shows and the next driver offers from; an
     * offer is still accepted. */
    @Test
    public void changesTheBid() throws Exception {
        TestApp.signIn();
        long id = auctionOrder();
        System.setProperty("stub.stepMillis", "0");
        TestApp.state(id);  // Ivan offers 420
        System.setProperty("stub.stepMillis", "600000");
        Activity a = TestApp.crewScreen(id);
        TestApp.await(() -> a.findViewById(R.id.auction_drivers_recycler) != null
                && TestApp.rows(a.findViewById(R.id.auction_drivers_recycler), -1).contains("4.5 · 420\n"));
        TestApp.idle(3000);  // the client reads the offers while the screen polls the order
        String change = a.getString(R.string.aucion_change_bnt_msg, "");
        TestApp.apart(a, R.id.order_acceleration_client);
        String button = TestApp.texts(a.findViewById(R.id.order_acceleration_client));
        assertTrue(button, button.contains(change + "420.00"));
        TestApp.tap(a.findViewById(R.id.order_acceleration_client), change);
        android.widget.EditText amount = TestApp.editText(a.findViewById(R.id.select_crew_activity_main_container));
        assertTrue(TestApp.texts(a.findViewById(R.id.select_crew_activity_main_container)), amount != null);
        amount.setText("470");
        TestApp.idle(500);  // the panel fades in (300 ms)
        TestApp.tap(a, a.getString(R.string.fragment_referral_code_checked_button));
        TestApp.await(() -> !amount.isShown());  // the server took the bid
        assertEquals(470, TestApp.state(id).getAsJsonObject("bill").get("sum").getAsDouble(), 0.001);
        TestApp.await(() -> TestApp.texts(a.findViewById(R.id.order_acceleration_client)).contains(change + "470.00"));
        TestApp.stepOnEachPoll();  // Anna offers from it
        String[] rows = {""};
        TestApp.await(() -> (rows[0] = TestApp.rows(a.findViewById(R.id.auction_drivers_recycler), -1)).contains("A104BC"));
        assertTrue(rows[0], rows[0].contains("Toyota Camry, A104BC\n4.8 · 500\n"));
        System.setProperty("stub.stepMillis", "600000");
        TestApp.layout(a);
        TestApp.tap(a, a.getString(R.string.auction_drivers_accept_btn));
        TestApp.await(a, "crew_assigned\n");
        assertEquals("crew_assigned", TestApp.state(id).get("state").getAsString());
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
